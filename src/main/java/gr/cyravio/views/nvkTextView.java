/*
 * A TextView that can shrink its font until the text fits its width, hide itself when empty, show
 * HTML text with links, rotate itself and take a shared typeface. XML attributes are read once
 * into public fields, and the text, size and measure callbacks all run refitText while isAutoSize,
 * allowRefresh and the static allowRefreshAll all hold. AutoSizeGroup and Refresh queue work on
 * one static handler that every instance shares. A group resize first refits each view, then pins
 * all of them to the smallest size that resulted.
 */
package gr.cyravio.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import gr.cyravio.controls.R;
import gr.cyravio.statics.nvkErrorHandler;

public class nvkTextView extends TextView {
	private Context context;
	private static final float DEFAULT_MIN_TEXT_SIZE = 8;
	private static final float DEFAULT_MAX_TEXT_SIZE = 35;
	private static final float DEFAULT_ROTATION_ANGLE = 0;
	/**
	 * Created when the class is initialised, so it posts to the looper of that thread. It is
	 * shared by every instance, so clearing it in AutoSizeGroup also drops pending Refresh posts
	 * from other views.
	 */
	private static final Handler handler = new Handler();
	/**
	 * refitText applies these with COMPLEX_UNIT_PX, so both bounds are pixel sizes.
	 */
	public float minTextSize = DEFAULT_MIN_TEXT_SIZE;
	public float maxTextSize = DEFAULT_MAX_TEXT_SIZE;
	/**
	 * Scales the measured text width before it is compared with the space available; with 1.2,
	 * text measuring 200 px counts as 240 px, so the font shrinks further.
	 */
	public float multiplierTextSize = 1;
	public float rotationAngle = DEFAULT_ROTATION_ANGLE;
	public boolean isAutoSize = false;
	public boolean hideIfEmpty = false;
	public boolean allowRefresh = true;
	public boolean autoHTMLLinks = false;
	public boolean checkForPaddings = false;
	/**
	 * Static switch that stops auto-fitting for every instance at once.
	 */
	public static boolean allowRefreshAll = true;
	public static Typeface globalFontTypeface = null;
	/**
	 * The shared typeface is applied only while this is false, so setting it true keeps the view's
	 * own typeface.
	 */
	public boolean globalFontApplied = false;
	
	/**
	 * Skips initializeProperties, so every field keeps its declared default.
	 */
	public nvkTextView(Context context) {
		super(context);
		this.context = context;
	}
	public nvkTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initializeProperties(context, attrs);
	}
	public nvkTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initializeProperties(context, attrs);
	}	
	private void initializeProperties(Context context, AttributeSet attrs) {
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.nvkTextView);
	    // Each attribute falls back to the default constant or the field's current value when it
	    // is absent from the XML.
	    final Float  minV = attributes.getFloat(R.styleable.nvkTextView_minTextSize, DEFAULT_MIN_TEXT_SIZE);
	    final Float  maxV = attributes.getFloat(R.styleable.nvkTextView_maxTextSize, DEFAULT_MAX_TEXT_SIZE);
	    final Float  mulV = attributes.getFloat(R.styleable.nvkTextView_multiplierTextSize, 1);
	    final Float  rotA = attributes.getFloat(R.styleable.nvkTextView_rotationAngle, DEFAULT_ROTATION_ANGLE);
	    final Boolean isa = attributes.getBoolean(R.styleable.nvkTextView_isAutoSize, isAutoSize);
	    final Boolean hie = attributes.getBoolean(R.styleable.nvkTextView_hideIfEmpty, hideIfEmpty);
	    final Boolean ar = attributes.getBoolean(R.styleable.nvkTextView_allowRefresh, allowRefresh);
	    final Boolean ahl = attributes.getBoolean(R.styleable.nvkTextView_autoHtmlLinks, autoHTMLLinks);
	    final Boolean cfp = attributes.getBoolean(R.styleable.nvkTextView_checkForPaddings, checkForPaddings);	    
	    final String htmlText = attributes.getString(R.styleable.nvkTextView_htmlText);
	    if (minV != null) minTextSize = minV;
	    if (maxV != null) maxTextSize = maxV;
	    if (mulV != null) multiplierTextSize = mulV;
	    if (rotA != null) rotationAngle = rotA;
	    if (isa != null) isAutoSize = isa;
	    if (hie != null) hideIfEmpty = hie;
	    if (ar != null) allowRefresh = ar;
	    if (ahl != null) autoHTMLLinks = ahl;
	    if (cfp != null) checkForPaddings = cfp;
		// Goes through the String overload below, so the attribute text is parsed as HTML.
		if (htmlText != null) setText(htmlText);
		// Linkify runs after the text is set so that it scans the final text for links.
		if (autoHTMLLinks) {
			Linkify.addLinks(this, Linkify.ALL);
		    setMovementMethod(LinkMovementMethod.getInstance());			
		}
	    attributes.recycle();
		if (globalFontTypeface != null && !globalFontApplied) {
			setTypeface(globalFontTypeface);
			measure(-1, -2);
		}
	}
	/**
	 * Returns without change unless auto-fitting is enabled and the width is positive, so a view
	 * not yet laid out (width 0) is fitted later from onSizeChanged or onMeasure.
	 */
	private void refitText(String text, int textWidth) {
	    if (isAutoSize && allowRefresh && allowRefreshAll && textWidth > 0) {
	    	int drawablesSize = 0;
	    	Drawable[] drawables = getCompoundDrawables();
	    	if (drawables != null) {
		    	// getCompoundDrawables returns left, top, right, bottom, so indexes 0 and 2 are
		    	// the drawables that take horizontal space.
		    	if (drawables.length >= 1 && drawables[0] != null) {
		    		drawablesSize += drawables[0].getIntrinsicWidth();
		    	}
		    	if (drawables.length >= 3 && drawables[2] != null) {
		    		drawablesSize += drawables[2].getIntrinsicWidth();
		    	}
	    	}
	        int availableWidth = textWidth - getPaddingLeft() - getPaddingRight() - getCompoundPaddingLeft() - getCompoundPaddingRight() - drawablesSize;
	        // Shrink from the maximum size one pixel at a time until the text fits
	        float trySize = maxTextSize;
	        // Starts from the largest size so the first size that fits is the biggest one; for
	        // example, max 35, min 8, with text 300 px wide at 35 and 250 px available, it steps
	        // 34, 33 and on until the width is at most 250.
	        setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
	        // The measured width is truncated to int before it is compared, so a fraction over the
	        // limit still counts as fitting.
	        while ((trySize > minTextSize) && ((int) (getPaint().measureText(text) * multiplierTextSize) > availableWidth)) {
	        	trySize -= 1;
	        	// Once the next step would reach or pass the minimum, the size is clamped to
	        	// minTextSize and the loop stops; with min 8 the steps run down to 9, then 8 is
	        	// set directly.
	        	if (trySize > minTextSize) {
	        		setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
	        	} else {
	        		trySize = minTextSize;
		        	break;
	        	}
	        }
	        // Applies the final size, which covers the clamped case where the loop broke without
	        // calling setTextSize.
	        setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
	    }
	}
	/**
	 * When the text is not empty and auto-fitting is on, the refit replaces the superclass call;
	 * empty text only updates visibility when hideIfEmpty is set.
	 */
	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
		if (globalFontTypeface != null && !globalFontApplied) {
			setTypeface(globalFontTypeface);
			measure(-1, -2);
		}
		if (hideIfEmpty) setVisibility(text.length() > 0 ? VISIBLE : GONE);
		if (text.length() > 0 && isAutoSize && allowRefresh && allowRefreshAll) {
			refitText(text.toString(), getWidth());
		} else {
			super.onTextChanged(text, start, before, after);
		}
	}
	/**
	 * The refit runs only when the width changes; a change in height alone goes to the superclass.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (allowRefreshAll && allowRefresh && isAutoSize && w != oldw) {
            refitText(getText().toString(), w);
		} else {
			super.onSizeChanged(w, h, oldw, oldh);
		}
		// If the font's line height does not fit between the current paddings, the spare height is
		// split equally; for h 40, paddings 10 and 10 and a line height of 30, newPadding is -10
		// and both paddings become 5.
		if (checkForPaddings) {
			int textHeight = getPaint().getFontMetricsInt(null);
			int newPadding = h - getPaddingBottom() - getPaddingTop() - textHeight;
			if (newPadding < 0) {
				setPadding(getPaddingLeft(), (h - textHeight)/2, getPaddingRight(), (h - textHeight)/2);
			}
		}		
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Refits against the width from the spec, after the superclass has measured.
		if (allowRefreshAll && allowRefresh && isAutoSize) {
			refitText(getText().toString(), MeasureSpec.getSize(widthMeasureSpec));		
		}
	}


	/**
	 * Parses the string as HTML; if parsing or setting throws, the current text stays as it was.
	 */
	public void setText(String htmlText) { 
      try {
    	  setText(Html.fromHtml(htmlText)); 
      } catch (Exception ex) { } 
    } 
	/**
	 * Passing false only clears the flag; links already added and the movement method stay.
	 */
	public void setAutoHtmlLinks(boolean ahl) {
		autoHTMLLinks = ahl;
		if (autoHTMLLinks) {
			Linkify.addLinks(this, Linkify.ALL);
		    setMovementMethod(LinkMovementMethod.getInstance());			
		}
	}
	/**
	 * Re-setting each view's text triggers onTextChanged and its refit. After 100 ms the smallest
	 * resulting size is applied to all of them; for example, sizes 20, 16 and 18 all become 16.
	 */
	public static void AutoSizeGroup(final nvkTextView[] group) {
		if (group == null || group.length == 0) return;
		try {
			for (int i = 0; i < group.length; i++) group[i].setText(group[i].getText().toString());
			// Cancels every pending post on the shared handler, so repeated calls within 100 ms
			// leave only the last group's pass.
			handler.removeCallbacksAndMessages(null);
			// After the views have refitted, apply the smallest size to the whole group
			handler.postDelayed(new Runnable() {
				public void run() {
					try {
						// Starts from a high value so that the first view's size always replaces
						// it.
						float minTextSize = 1000;
						for (int i = 0; i < group.length; i++) {
							if (minTextSize > group[i].getTextSize()) minTextSize = group[i].getTextSize(); 
						}
						for (int i = 0; i < group.length; i++) {
							group[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
							// Setting the minimum and maximum to the same size makes later refits
							// keep the group's size.
							group[i].minTextSize = minTextSize;
							group[i].maxTextSize = minTextSize;
							group[i].requestLayout();
						}
					} catch (Exception ex) {
						nvkErrorHandler.PrintError(ex);
					}
				}
			} ,100);
		} catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
		}
	}
	/**
	 * A non-zero rotationAngle is applied again on every visibility change.
	 */
	@Override
    protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if(rotationAngle != 0) Rotate(rotationAngle);
    }	
	public void Rotate(float angle) {
		// API levels below 11 have no setRotation, so a 1 ms RotateAnimation with fill-after holds
		// the rotated state instead; that constructor pivots at the view's top-left corner.
		if(Build.VERSION.SDK_INT < 11) {
			RotateAnimation ra = new RotateAnimation(
					0, angle);
			ra.setDuration(1);
			ra.setFillAfter(true);
			startAnimation(ra);
		} else {
			setRotation(angle);
		}
	}
	/**
	 * Runs on the shared handler and re-sets the text as a string, which parses it as HTML and
	 * triggers onTextChanged and its refit.
	 */
	public void Refresh() {
		handler.post(new Runnable() {
			public void run() {
				setText(getText().toString());
			}
		});
	}
}
