/*
 * Computes screen, density and text metrics once and keeps them in public static fields, so layout
 * code anywhere in the process can read pixel values directly. Initialize converts a fixed set of
 * dp values to pixels and then either measures text from an activity or falls back to theme
 * attributes and Paint bounds. setDefaultMetrics and Initialize call each other only when their
 * key fields are still zero, so either can come first. The display methods fill size, orientation,
 * density and tablet flags, and getDisplayMetrics also picks the list image size from the DIPS
 * fields, so Initialize should run before it.
 */
package gr.cyravio.statics;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import gr.cyravio.controls.R;

import java.util.ArrayList;
import java.util.List;

public class nvkMetrics {

	public nvkMetrics() {
	}

	/**
	 * Pixel size of the screen, filled by the display metrics methods; on the API 13 path it is
	 * rebuilt from the configuration's dp size rather than read as raw pixels.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static int screenWidthDp;
	public static int screenHeightDp;

	/**
	 * Pixel heights returned by GetListItemHeight; no method here assigns them, so a caller must
	 * set at least one before isInitialized can return true.
	 */
	public static int LIST_ITEM_HEIGHT_PORTRAIT = 0;
	public static int LIST_ITEM_HEIGHT_LANDSCAPE = 0;
	/**
	 * Pixel edge of list item images, chosen in getDisplayMetrics from the tablet flag,
	 * orientation and screen width.
	 */
	public static int LIST_ITEM_IMAGE_SIZE = 0;
	/**
	 * Text sizes in pixels, already multiplied by TEXT_SIZE_FACTOR once they are read.
	 */
	public static float TEXT_SIZE_DEFAULT = 0;
	public static float TEXT_SIZE_SMALL = 0;
	public static float TEXT_SIZE_MEDIUM = 0;
	public static float TEXT_SIZE_LARGE = 0;
	public static float TEXT_SIZE_SMALL_MEDIUM = 0;
	public static float TEXT_SIZE_MEDIUM_LARGE = 0;

	/**
	 * Text multiplication factor for small, medium and large text sizes.
	 */
	public static float TEXT_SIZE_FACTOR=1;
	
	/**
	 * Default, small, medium and large text heights
	 */
	public static float TEXT_HEIGHT_DEFAULT = 0;
	public static float TEXT_HEIGHT_SMALL = 0;
	public static float TEXT_HEIGHT_MEDIUM = 0;
	public static float TEXT_HEIGHT_LARGE = 0;
	
	
	/**
	 * Text multiplication factors for specific labels on tablets.
	 */
	public static float TABLET_TEXT_TITLE_FACTOR = 1;
	public static float TABLET_TEXT_CATEGORY_FACTOR = 1;
	public static float TABLET_TEXT_AVAILABILITY_FACTOR = 1;
	public static float TABLET_TEXT_CODE_FACTOR = 1;
	public static float TABLET_TEXT_PRICE_FACTOR = 1;
	public static float TABLET_TEXT_QUANTITY_FACTOR = 1;

	/**
	 * Image size multiplication factor for tablets (enter factor >1)
	 */
	public static float TABLET_IMAGE_SIZE_FACTOR = 1;

	/**
	 * Each DIPS_n holds n dp converted to whole pixels, and stays 0 until Initialize runs.
	 */
	public static int DIPS_01 = 0;
	public static int DIPS_02 = 0;
	public static int DIPS_03 = 0;
	public static int DIPS_04 = 0;
	public static int DIPS_05 = 0;
	public static int DIPS_06 = 0;
	public static int DIPS_07 = 0;
	public static int DIPS_08 = 0;
	public static int DIPS_09 = 0;
	public static int DIPS_10 = 0;
	public static int DIPS_15 = 0;
	public static int DIPS_20 = 0;
	public static int DIPS_25 = 0;
	public static int DIPS_30 = 0;
	public static int DIPS_35 = 0;
	public static int DIPS_40 = 0;
	public static int DIPS_48 = 0;
	public static int DIPS_50 = 0;
	public static int DIPS_60 = 0;
	public static int DIPS_64 = 0;
	public static int DIPS_70 = 0;
	public static int DIPS_80 = 0;
	public static int DIPS_90 = 0;
	public static int DIPS_100 = 0;
	public static int DIPS_200 = 0;
	public static int DIPS_250 = 0;
	public static int DIPS_300 = 0;
	public static int DIPS_480 = 0;
	public static int DIPS_800 = 0;
	
	/**
	 * Optional hook run by RunExtraMetricsRunnable each time setDefaultMetrics gets past its early
	 * checks.
	 */
	public static Runnable EXTRA_METRICS_RUNNABLE=null;
	
	/**
	 * Top offset of the window's visible frame, recorded by setDefaultMetrics.
	 */
	public static int statusbarHeight=0;
	
	public static final boolean isInitialized() {
		// All four checks must pass; for example, sizes measured but no list item height assigned
		// still gives false.
		boolean init = TEXT_SIZE_DEFAULT > 0 && screenWidth > 0
				&& DIPS_10 > 0
				&& (LIST_ITEM_HEIGHT_PORTRAIT > 0 || LIST_ITEM_HEIGHT_LANDSCAPE > 0);
		return init;
	}

	public static void Initialize(Activity activity) {
		// applyDimension returns a float and the cast truncates, so at density 1.5 one dp gives 1
		// pixel while ten dp give 15.
		DIPS_01 = ConvertDipToPixels(1);
		DIPS_02 = ConvertDipToPixels(2);
		DIPS_03 = ConvertDipToPixels(3);
		DIPS_04 = ConvertDipToPixels(4);
		DIPS_05 = ConvertDipToPixels(5);
		DIPS_06 = ConvertDipToPixels(6);
		DIPS_07 = ConvertDipToPixels(7);
		DIPS_08 = ConvertDipToPixels(8);
		DIPS_09 = ConvertDipToPixels(9);
		DIPS_10 = ConvertDipToPixels(10);
		DIPS_15 = ConvertDipToPixels(15);
		DIPS_20 = ConvertDipToPixels(20);
		DIPS_25 = ConvertDipToPixels(25);
		DIPS_30 = ConvertDipToPixels(30);
		DIPS_35 = ConvertDipToPixels(35);
		DIPS_40 = ConvertDipToPixels(40);
		DIPS_48 = ConvertDipToPixels(48);
		DIPS_50 = ConvertDipToPixels(50);
		DIPS_60 = ConvertDipToPixels(60);
		DIPS_64 = ConvertDipToPixels(64);
		DIPS_70 = ConvertDipToPixels(70);
		DIPS_80 = ConvertDipToPixels(80);
		DIPS_90 = ConvertDipToPixels(90);
		DIPS_100 = ConvertDipToPixels(100);
		DIPS_200 = ConvertDipToPixels(200);
		DIPS_250 = ConvertDipToPixels(250);
		DIPS_300 = ConvertDipToPixels(300);
		DIPS_480 = ConvertDipToPixels(480);
		DIPS_800 = ConvertDipToPixels(800);


		// An activity allows real measurement; without one, theme sizes are computed only while
		// TEXT_SIZE_LARGE is still 0, so repeated calls with null keep the first values.
		if (activity != null) {
			setDefaultMetrics(activity);
		} else if (TEXT_SIZE_LARGE == 0) {
			TEXT_SIZE_SMALL = getTextSizes(android.R.attr.textAppearanceSmall);
			// The factor is applied once, after reading, so it must be set before this call; a 14
			// px size with factor 1.2 becomes 16.8.
			TEXT_SIZE_SMALL*=TEXT_SIZE_FACTOR;
			TEXT_SIZE_DEFAULT = getTextSizes(android.R.attr.textAppearance);
			TEXT_SIZE_DEFAULT*=TEXT_SIZE_FACTOR;
			TEXT_SIZE_MEDIUM = getTextSizes(android.R.attr.textAppearanceMedium);
			TEXT_SIZE_MEDIUM*=TEXT_SIZE_FACTOR;
			TEXT_SIZE_LARGE = getTextSizes(android.R.attr.textAppearanceLarge);
			TEXT_SIZE_LARGE*=TEXT_SIZE_FACTOR;

			// The in-between sizes are plain averages, so small 14 and medium 18 give 16.
			TEXT_SIZE_SMALL_MEDIUM = (TEXT_SIZE_MEDIUM + TEXT_SIZE_SMALL) / 2;
			TEXT_SIZE_MEDIUM_LARGE = (TEXT_SIZE_LARGE + TEXT_SIZE_MEDIUM) / 2;


			// Heights are computed only once and need an application context for the TextView
			// below.
			if (TEXT_HEIGHT_LARGE==0 &&nvkGeneral.ApplicationContext!=null){
				Paint p= new Paint();
				Rect bounds = new Rect();
				p.getTextBounds("#yY@", 0, "#yY@".length(), bounds);//Sample text covering capitals, descenders and symbols
				// This first height uses a new Paint with its own default size, not a text
				// appearance.
				TEXT_HEIGHT_DEFAULT = bounds.height();
				TEXT_HEIGHT_DEFAULT*=TEXT_SIZE_FACTOR;

				// The TextView only resolves each appearance into a text size and typeface, which
				// are copied into the shared Paint before its bounds are measured again.
				TextView t = new TextView(nvkGeneral.ApplicationContext);
				t.setTextAppearance(nvkGeneral.ApplicationContext, android.R.style.TextAppearance_Large);
				p.setTextSize(t.getTextSize());
				p.setTypeface(t.getTypeface());
				p.getTextBounds("#yY@", 0, "#yY@".length(), bounds);
				TEXT_HEIGHT_LARGE = bounds.height();
				TEXT_HEIGHT_LARGE*=TEXT_SIZE_FACTOR;


				t.setTextAppearance(nvkGeneral.ApplicationContext, android.R.style.TextAppearance_Medium);
				p.setTextSize(t.getTextSize());
				p.setTypeface(t.getTypeface());
				p.getTextBounds("#yY@", 0, "#yY@".length(), bounds);
				TEXT_HEIGHT_MEDIUM = bounds.height();
				TEXT_HEIGHT_MEDIUM*=TEXT_SIZE_FACTOR;


				t.setTextAppearance(nvkGeneral.ApplicationContext, android.R.style.TextAppearance_Small);
				p.setTextSize(t.getTextSize());
				p.setTypeface(t.getTypeface());
				p.getTextBounds("#yY@", 0, "#yY@".length(), bounds);
				TEXT_HEIGHT_SMALL = bounds.height();
				TEXT_HEIGHT_SMALL*=TEXT_SIZE_FACTOR;
			}

		}


	}

	public static void setDefaultMetrics(Activity activity) {
		try {
			// If the dp table is still empty, Initialize(null) fills it and the theme text sizes;
			// it skips setDefaultMetrics because the activity is null, so the two methods cannot
			// recurse.
			if (DIPS_10==0)
				Initialize(null);
			if (screenWidth==0)
				getDisplayMetrics();
			if (activity == null)
				return;

			// The cast assumes the content root is a ViewGroup; any failure here falls through to
			// the catch below.
			final ViewGroup viewRoot = (ViewGroup) activity.getWindow()
					.getDecorView().findViewById(android.R.id.content);

			final TextView viewTextDefault = new TextView(activity);
			viewTextDefault.setText("Ay");
			viewTextDefault.setVisibility(View.INVISIBLE);
			// The views are INVISIBLE rather than GONE, so they still take part in layout and get
			// a measured height; each is 100 px wide and wraps its content.
			viewRoot.addView(viewTextDefault, 100, ViewGroup.LayoutParams.WRAP_CONTENT);

			final TextView viewTextSmall = new TextView(activity);
			viewTextSmall.setText("Ay");
			viewTextSmall
					.setTextAppearance(activity, android.R.style.TextAppearance_Small);
			viewTextSmall.setVisibility(View.INVISIBLE);
			viewRoot.addView(viewTextSmall, 100, ViewGroup.LayoutParams.WRAP_CONTENT);

			final TextView viewTextMedium = new TextView(activity);
			viewTextMedium.setText("Ay");
			viewTextMedium.setTextAppearance(activity,
					android.R.style.TextAppearance_Medium);
			viewTextMedium.setVisibility(View.INVISIBLE);
			viewRoot.addView(viewTextMedium, 100, ViewGroup.LayoutParams.WRAP_CONTENT);

			final TextView viewTextLarge = new TextView(activity);
			viewTextLarge.setText("Ay");
			viewTextLarge.setTextAppearance(activity,
					android.R.style.TextAppearance_Large);
			viewTextLarge.setVisibility(View.INVISIBLE);
			viewRoot.addView(viewTextLarge, 100, ViewGroup.LayoutParams.WRAP_CONTENT);


			// The sizes are read in a posted runnable so the probe views can be laid out first,
			// which means the text fields keep their old values until it runs.
			viewRoot.post(new Runnable() {

				@Override
				public void run() {

					TEXT_SIZE_DEFAULT = viewTextDefault.getTextSize();
					TEXT_HEIGHT_DEFAULT = viewTextDefault.getMeasuredHeight();
					// Each probe view is removed as soon as its values are read, so none remains
					// in the content view.
					viewRoot.removeView(viewTextDefault);

					TEXT_SIZE_SMALL = viewTextSmall.getTextSize();
					TEXT_HEIGHT_SMALL = viewTextSmall.getMeasuredHeight();
					viewRoot.removeView(viewTextSmall);

					TEXT_SIZE_MEDIUM = viewTextMedium.getTextSize();
					TEXT_HEIGHT_MEDIUM = viewTextMedium.getMeasuredHeight();
					viewRoot.removeView(viewTextMedium);

					TEXT_SIZE_LARGE = viewTextLarge.getTextSize();
					TEXT_HEIGHT_LARGE = viewTextLarge.getMeasuredHeight();
					viewRoot.removeView(viewTextLarge);

					// The factor is applied after reading, because getTextSize and
					// getMeasuredHeight return unscaled values.
					TEXT_SIZE_DEFAULT*=TEXT_SIZE_FACTOR;
					TEXT_HEIGHT_DEFAULT*=TEXT_SIZE_FACTOR;
					TEXT_SIZE_SMALL*=TEXT_SIZE_FACTOR;
					TEXT_HEIGHT_SMALL*=TEXT_SIZE_FACTOR;
					TEXT_SIZE_MEDIUM*=TEXT_SIZE_FACTOR;
					TEXT_HEIGHT_MEDIUM*=TEXT_SIZE_FACTOR;
					TEXT_SIZE_LARGE*=TEXT_SIZE_FACTOR;
					TEXT_HEIGHT_LARGE*=TEXT_SIZE_FACTOR;

					TEXT_SIZE_SMALL_MEDIUM = (TEXT_SIZE_MEDIUM + TEXT_SIZE_SMALL) / 2;
					TEXT_SIZE_MEDIUM_LARGE = (TEXT_SIZE_LARGE + TEXT_SIZE_MEDIUM) / 2;
				}

			});
			// This runs synchronously, before the posted runnable, so the hook sees the text sizes
			// from before this measurement.
			RunExtraMetricsRunnable();
			
			Rect rectangle = new Rect();
			// Whatever the window reports as the top of its visible area is stored as the status
			// bar height.
			activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
			statusbarHeight = rectangle.top;
			
			

		} catch (Exception e) {
			// Any exception is logged, and fields already assigned keep their values.
			nvkErrorHandler.PrintError(e);
		}

	}

	/**
	 * Resolves a theme attribute to its style resource and reads that style's textSize in pixels,
	 * or -1 if the style has none; returns 0 without an application context.
	 */
	private static int getTextSizes(int resourceId) {
		int sz = 0;
		if (nvkGeneral.ApplicationContext != null) {
			TypedValue outValue = new TypedValue();
			nvkGeneral.ApplicationContext.getTheme().resolveAttribute(
					resourceId, outValue, true);
			int[] attribute = new int[]{android.R.attr.textSize};
			TypedArray array = nvkGeneral.ApplicationContext.obtainStyledAttributes(outValue.resourceId, attribute);
			sz = array.getDimensionPixelSize(0, -1);
		}
		return sz;
	}

	public static void RunExtraMetricsRunnable(){
		// Exceptions from the hook are logged, so callers continue.
		if (EXTRA_METRICS_RUNNABLE != null) {
			try {
				EXTRA_METRICS_RUNNABLE.run();
			} catch (Exception e) {
				nvkErrorHandler.PrintError(e);
			}
		}
	}

	/**
	 * Converts a value in DiPs to pixels. Falls back to the raw value if the display metrics are unavailable.
	 */
	public static int ConvertDipToPixels(float dips) {
		int result = 0;
		try {
			// With no application context this throws, and the fallback below then returns the dp
			// value unchanged.
			result = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					dips, nvkGeneral.ApplicationContext.getResources().getDisplayMetrics());
		} catch (Exception e1) {
			try {
				result = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						dips, nvkGeneral.ApplicationContext.getResources().getDisplayMetrics());
			} catch (Exception e2) {
				// The last resort treats dips as pixels, so 2.7 becomes 2.
				result = (int) dips;
			}
		}
		return result;
	}

	/**
	 * Convert SP to Pixels.
	 */
	public static float ConvertSpToPixels(Float inSP) {

		// scaledDensity includes the user's font scale, so 14 sp at a scaled density of 3.0 gives
		// 42 px; a null argument fails when unboxed.
		float scaled = nvkGeneral.ApplicationContext.getResources().getDisplayMetrics().scaledDensity;
		return inSP * scaled;
	}

	/**
	 * Returns the display width of a string in a TextView, given the text is not wrapped.
	 */
	public static float getTextWidth(TextView tv, String sampletext) {
		float textWidth = 0;
		try {
			Paint paint = tv.getPaint();
			// measureText gives the advance width; any exception, such as a null view, returns 0.
			textWidth = paint.measureText(sampletext);
		} catch (Exception e) {
		}
		return textWidth;
	}

	/**
	 * Returns the display width of a string in a given text size and typeface, given the text is not wrapped.
	 *
	 * @param text The text content
	 * @param mTextPaint The Paint object used to draw the text
	 */
	public static float getTextWidth(String text, Paint mTextPaint) {
		float mTextWidth=0;
		try{
			if (mTextPaint == null)
				mTextPaint = new Paint();
			Rect bounds = new Rect();
			// getTextBounds gives the tight bounds of the drawn glyphs, which can differ from the
			// advance width of the other overload; a null Paint uses default settings.
			mTextPaint.getTextBounds(text, 0, text.length(), bounds);
			mTextWidth = bounds.width();
		}catch (Exception e){
			nvkErrorHandler.PrintError(e);
		}
		return mTextWidth;
	}

	/**
	 * Sets the text size of a TextView
	 *
	 * @param tv  The TextView for which to set a text size
	 * @param val The new text size to be applied, in pixels
	 */
	public static void setTextSize(TextView tv, float val) {

		// The size is applied as raw pixels, so the TEXT_SIZE fields can be passed as they are
		// without scaling by density again.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, val);
	}

	@TargetApi(13)
	public static boolean getDisplayMetrics_API13() {
		boolean metricsRetrieved = false;
		try {
			Configuration conf = nvkGeneral.ApplicationContext.getResources()
					.getConfiguration();
			// The strict comparison treats a square screen as landscape.
			isPortrait = conf.screenWidthDp < conf.screenHeightDp;
			screenWidthDp = conf.screenWidthDp;
			screenHeightDp = conf.screenHeightDp;
			// A 411 dp width at a density of 2.625 gives 1078.875, truncated to 1078 px.
			screenWidth = ConvertDipToPixels((float) screenWidthDp);
			screenHeight = ConvertDipToPixels((float) screenHeightDp);
			screenMinDimension = Math.min(screenWidth, screenHeight);
			screenMaxDimension = Math.max(screenWidth, screenHeight);

			// From API 17 screenDensity is derived from densityDpi (e.g. 320 gives 2.0), so it holds
			// the density scale like the other paths.
			if (Build.VERSION.SDK_INT >= 17)
				screenDensity = conf.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
			else
				screenDensity = Resources.getSystem().getDisplayMetrics().density;

			try {
				// Failing to read the tablet resource leaves isTablet unchanged and does not stop
				// this method from returning true.
				isTablet = nvkGeneral.ApplicationContext.getResources()
						.getBoolean(R.bool.isTablet);
			} catch (Exception ex) {
			}

			return true;
		} catch (Exception ex) {
		}

		// Reached only when reading the configuration failed, so callers fall back to raw display
		// metrics.
		return metricsRetrieved;
	}

	/**
	 * Retrieves the height, width and density metrics of the screen.<br/>
	 * Does not include any of the display function outputs of
	 * getDisplayMetrics().
	 */
	public static float[] getDisplayMetricsOnly() {
		float[] di = null;
		try {
			// Unlike getDisplayMetrics, this leaves LIST_ITEM_IMAGE_SIZE unchanged.
			if (Build.VERSION.SDK_INT >= 13 && getDisplayMetrics_API13()) {
				di = new float[]{screenWidth, screenHeight, screenDensity};
			} else {

				DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
				screenWidth = dm.widthPixels;
				screenHeight = dm.heightPixels;
				screenDensity = dm.density;
				// A zero width from the system metrics falls back to the default display's size.
				if (screenWidth == 0) {
					WindowManager wm = (WindowManager) nvkGeneral.ApplicationContext
							.getSystemService(Context.WINDOW_SERVICE);
					Display display = wm.getDefaultDisplay();
					screenWidth = display.getWidth();
					screenHeight = display.getHeight();
				}

				try {
					isTablet = nvkGeneral.ApplicationContext.getResources()
							.getBoolean(R.bool.isTablet);

				} catch (Exception ex) {
				}
				// Orientation uses the system metrics, even when the width came from the Display
				// fallback.
				isPortrait = dm.widthPixels < dm.heightPixels;
				screenMinDimension = Math.min(screenWidth, screenHeight);
				screenMaxDimension = Math.max(screenWidth, screenHeight);

				screenWidthDp = (int) ConvertPixelsToDp((float) screenWidth);
				screenHeightDp = (int) ConvertPixelsToDp((float) screenHeight);

				di = new float[]{screenWidth, screenHeight, screenDensity};
			}

		} catch (Exception ex) {

		}
		// Null if an exception stopped the method before the array was built.
		return di;
	}

	/**
	 * Retrieves the full display metrics of the screen.
	 */
	public static float[] getDisplayMetrics() {
		float[] di = null;
		try {
			// When the API 13 path succeeds, the fields are already set and only the image size
			// below remains.
			if (Build.VERSION.SDK_INT >= 13 && getDisplayMetrics_API13()) {
			} else {

				DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
				screenWidth = dm.widthPixels;
				screenHeight = dm.heightPixels;
				screenDensity = dm.density;
				if (screenWidth == 0) {
					WindowManager wm = (WindowManager) nvkGeneral.ApplicationContext
							.getSystemService(Context.WINDOW_SERVICE);
					Display display = wm.getDefaultDisplay();
					screenWidth = display.getWidth();
					screenHeight = display.getHeight();
				}
				isPortrait = dm.widthPixels < dm.heightPixels;
				screenMinDimension = Math.min(screenWidth, screenHeight);
				screenMaxDimension = Math.max(screenWidth, screenHeight);
				screenWidthDp = (int) ConvertPixelsToDp((float) screenWidth);
				screenHeightDp = (int) ConvertPixelsToDp((float) screenHeight);

				try {
					isTablet = nvkGeneral.ApplicationContext.getResources()
							.getBoolean(R.bool.isTablet);
				} catch (Exception e) {
				}

			}

			// GET THE SIZE OF THE LIST ITEM IMAGES
			if (isTablet) {
				// Tablets always get 150 dp; at density 2 that is 200 + 100 = 300 px.
				LIST_ITEM_IMAGE_SIZE = DIPS_100+DIPS_50;
			} else if (isPortrait) {
				// we're in a phone in portrait mode
				if (screenWidth <= 320) {
					LIST_ITEM_IMAGE_SIZE = DIPS_80;
				} else {
					LIST_ITEM_IMAGE_SIZE = DIPS_100;
				}
			} else {
				// In landscape, narrow screens of up to 480 px get the larger image, and wider
				// ones get 80 dp.
				if (screenWidth <= 480) {
					LIST_ITEM_IMAGE_SIZE = DIPS_100+DIPS_50;
				} else {
					LIST_ITEM_IMAGE_SIZE = DIPS_80;
				}
			}

			// The image sizes come from the DIPS fields, so if Initialize has not run they are all
			// 0.
			di = new float[]{screenWidth, screenHeight, screenDensity};

		} catch (Exception ex) {

		}
		return di;
	}

	/**
	 * Convert Pixels to DP.
	 */
	public static float ConvertPixelsToDp(float inPixels) {

		// Uses the system density, so 1080 px at 2.625 gives about 411.4 dp.
		float dp = inPixels / Resources.getSystem().getDisplayMetrics().density;
		return dp;
	}

	/**
	 * Convert Pixels to SP.
	 */
	public static float ConvertPixelsToSp(float inPixels) {

		DisplayMetrics objDisplayMetrics = nvkGeneral.ApplicationContext.getResources().getDisplayMetrics();

		// Dividing by scaledDensity removes both density and font scale, the reverse of
		// ConvertSpToPixels.
		float sp = inPixels / objDisplayMetrics.scaledDensity;

		return sp;
	}

	/**
	 * Convert a dimension value stored in the format "123px", "123dip", "123dp",
	 * "123sp" in any of the android folder to pixels
	 */
	@SuppressLint("DefaultLocale")
	public static float ConvertXMLDimension(String dimension) {
		Float val = 0f;
		String dim = nvkStrings.NullToEmpty(dimension);
		dim = dim.trim();
		String digits = dim;

		// Units are matched by substring in this order, and text with no known unit is taken as
		// pixels; unparseable text throws NumberFormatException.
		if (dim.contains("dp")) {
			// dp
			digits = dim.replace("dp", "");
			val = Float.parseFloat(digits);
			// The dp value is rounded before conversion, so 1.5dp is converted as 2 dp, while sp
			// values keep their fraction.
			val = (float) nvkMetrics.ConvertDipToPixels(Math.round(val));
		} else if (dim.contains("dip")) {
			// dip
			digits = dim.replace("dip", "");
			val = Float.parseFloat(digits);
			val = (float) nvkMetrics.ConvertDipToPixels(Math.round(val));
		} else if (dim.contains("sp")) {
			// sp
			digits = dim.replace("sp", "");
			val = Float.parseFloat(digits);
			val = nvkMetrics.ConvertSpToPixels(val);
		} else if (dim.contains("px")) {
			// px
			digits = dim.replace("px", "");
			val = Float.parseFloat(digits);
		} else {
			val = Float.parseFloat(digits);
		}

		return val;
	}

	/**
	 * Tries to measure a view n times, and executes a callback on success.<br/>
	 * The number of retries is by default limited to 150, and the delay
	 * between retries is 0 ms
	 *
	 * @param view      The view to measure
	 * @param callback  The callback to execute on success
	 */
	public static void MeasureView(final View view, final Runnable callback) {
		// With a 0 ms delay, the 150 retries are consecutive UI messages, not a timed wait.
		MeasureView(view, callback, 150, 0);
	}

	/**
	 * Tries to measure a view n times, and executes a callback on success.
	 *
	 * @param view       The view to measure
	 * @param callback   The callback to execute on success
	 * @param maxRetries The maximum number of times to attempt to measure
	 * @param retryDelay The time between retries, in ms
	 */
	public static void MeasureView(final View view, final Runnable callback, final int maxRetries, final int retryDelay) {
		// The list only counts attempts, since the anonymous runnable cannot change a local int;
		// each run adds one entry.
		final List<String> metricsRetries = new ArrayList<String>();
		view.post(new Runnable() {
			@Override
			public void run() {
				try {
					metricsRetries.add(null);
					// With maxRetries 2, runs one and two can succeed or repost, and a third run
					// gives a size of 3 and stops without calling the callback.
					if (metricsRetries.size() > maxRetries){
						metricsRetries.clear();
						Log.e("nvkMetrics.MeasureView", "Retries exceeded limit");
					}else if (view.getMeasuredWidth() != 0 && view.getMeasuredHeight() != 0) {
						metricsRetries.clear();
						try {
							// Exceptions from the callback are ignored without logging.
							callback.run();
						} catch (Exception e) {
						}
					}else {
						// Reposting the same runnable keeps the shared counter.
						view.postDelayed(this, retryDelay);
					}
				}catch (Exception e){
					nvkErrorHandler.PrintError(e);
				}
			}
		});
	}

	/**
	 * Retrieves the list item height on the current device depending on its
	 * orientation
	 */
	public static int GetListItemHeight() {
		// Uses the orientation from the last display metrics call, so the choice changes only when
		// those methods run again.
		return isPortrait ? LIST_ITEM_HEIGHT_PORTRAIT
				: LIST_ITEM_HEIGHT_LANDSCAPE;
	}
	
	/**
	 * Read from a boolean resource and left false if that resource cannot be read.
	 */
	public static boolean isTablet=false;
	public static boolean isPortrait=false;
	/**
	 * Density scale factor, for example 2.0 for 320 dpi.
	 */
	public static float screenDensity = 0;

	public static int screenMinDimension = 0;// width if the device is in portrait mode
	public static int screenMaxDimension = 0;// height if the device is in portrait mode
}
