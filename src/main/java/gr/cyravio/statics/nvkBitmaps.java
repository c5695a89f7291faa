package gr.cyravio.statics;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;

/**
 * Static class helper functions for decoding, converting and releasing bitmaps
 */
public class nvkBitmaps {

	/**
	 * Decodes a file into a bitmap that is at least reqWidth x reqHeight, using the largest power of 2
	 * inSampleSize that keeps both sides at or above the requested ones. The other options (e.g.
	 * inPreferredConfig) are kept.
	 * @param options
	 * @param file
	 * @param reqWidth
	 * @param reqHeight
	 * @return Bitmap, or null if the file cannot be decoded
	 */
	public static Bitmap decodeSampledBitmap(BitmapFactory.Options options, File file, int reqWidth, int reqHeight) {
		// First pass reads only the image size.
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this returns no bitmap and only fills outWidth and
		// outHeight.
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);

		int sampleSize = 1;
		// A zero or negative requested side skips sampling and decodes at full size.
		if (reqWidth > 0 && reqHeight > 0) {
			// Example: 2000x1500 for 400x300 gives 4 (500x375).
			while ((options.outWidth / (sampleSize * 2)) >= reqWidth && (options.outHeight / (sampleSize * 2)) >= reqHeight)
				sampleSize *= 2;
		}

		// inSampleSize stays set on the caller's options object after the call.
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	/**
	 * Returns the bitmap of a drawable: the drawable's own bitmap for a BitmapDrawable, otherwise the
	 * drawable drawn on a new bitmap of its intrinsic size (1x1 when it has none).
	 * @param drawable
	 * @return Bitmap
	 */
	public static Bitmap getBitmapFromDrawable(Drawable drawable) {
		// A BitmapDrawable whose bitmap is null falls through and is drawn like any other
		// drawable.
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
			return ((BitmapDrawable) drawable).getBitmap();

		// Drawables without an intrinsic size, such as a ColorDrawable, report -1. The floor of 1
		// keeps createBitmap from rejecting a zero or negative size.
		int width = Math.max(1, drawable.getIntrinsicWidth());
		int height = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// This changes the bounds of the drawable passed in, and it keeps them after the call.
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Returns the bitmap of a drawable resource, loaded through nvkGeneral.ApplicationContext.
	 * @param resourceId
	 * @return Bitmap
	 */
	@SuppressWarnings("deprecation")
	public static Bitmap getBitmapFromDrawable(int resourceId) {
		// ApplicationContext is dereferenced here, so it must be set before this is called.
		return getBitmapFromDrawable(nvkGeneral.ApplicationContext.getResources().getDrawable(resourceId));
	}

	/**
	 * Decodes a file into a bitmap.
	 * @param file
	 * @return Bitmap, or null on any failure
	 */
	public static Bitmap getBitmapFromFile(File file) {
		// decodeFile returns null for a file it cannot read. The catch covers exceptions thrown on
		// the way, such as a null file.
		try {
			return BitmapFactory.decodeFile(file.getAbsolutePath());
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
			return null;
		}
	}

	/**
	 * Decodes a file and shows it in the ImageView. A file that cannot be decoded leaves the view as
	 * it is.
	 * @param view
	 * @param file
	 */
	public static void setBitmapFromFile(ImageView view, File file) {
		Bitmap bitmap = getBitmapFromFile(file);
		if (view != null && bitmap != null)
			view.setImageBitmap(bitmap);
	}

	/**
	 * Walks the view tree and detaches every image and background drawable, so their bitmaps can be
	 * freed. Bitmaps are not recycled, since resource bitmaps are shared through the resource cache.
	 * @param view
	 */
	@SuppressWarnings("deprecation")
	public static void RecycleViewDrawables(View view) {
		if (view == null) return;

		// Children are cleared first, then the group's own image and background.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				RecycleViewDrawables(group.getChildAt(i));
		}

		if (view instanceof ImageView) {
			Drawable drawable = ((ImageView) view).getDrawable();
			// Clearing the callback stops the drawable from referring back to this view.
			if (drawable != null) drawable.setCallback(null);
			((ImageView) view).setImageDrawable(null);
		}

		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
			view.setBackgroundDrawable(null);
		}
	}

	/**
	 * Returns what the activity's window shows, drawn on a new bitmap.
	 * @param activity
	 * @return Bitmap
	 */
	public static Bitmap takeScreenShot(Activity activity) {
		View view = activity.getWindow().getDecorView();
		// Before the first layout the decor view is 0x0. The floor of 1 gives a 1x1 bitmap instead
		// of an exception.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Returns a blurred copy of a bitmap: a box blur of the given radius (in pixels), run once across
	 * and once down.
	 * @param bitmap
	 * @param radius
	 * @return Bitmap
	 */
	public static Bitmap BlurImage(Bitmap bitmap, int radius) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Each pass reads one buffer and writes the other, so a pass never reads its own output.
		// The second pass writes the result back into pixels.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		int[] temp = new int[width * height];
		// For rows, a line is width pixels that are 1 apart, and lines start width apart. For
		// columns these swap: a line is height pixels that are width apart, and lines start 1
		// apart.
		boxBlur(pixels, temp, width, height, radius, 1, width);	// rows
		boxBlur(temp, pixels, height, width, radius, width, 1);	// columns

		Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		blurred.setPixels(pixels, 0, width, 0, 0, width, height);
		return blurred;
	}

	/**
	 * One blur pass: each of the lines (count, each length long) is averaged over 2*radius+1
	 * neighbours. step is the distance between two pixels of a line, lineStep between two lines.
	 */
	private static void boxBlur(int[] in, int[] out, int length, int count, int radius, int step, int lineStep) {
		for (int line = 0; line < count; line++) {
			int start = line * lineStep;
			for (int i = 0; i < length; i++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				// At the edges the window is cut to the image, and n counts only the pixels inside
				// it. For example, radius 2 at i = 0 averages pixels 0..2 with n = 3. Radius 0
				// copies each pixel.
				for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
					int c = in[start + k * step];
					// Alpha is read with >>> so the top byte stays 0..255 instead of being
					// sign-extended.
					a += c >>> 24; r += (c >> 16) & 0xFF; g += (c >> 8) & 0xFF; b += c & 0xFF;
					n++;
				}
				// Integer division rounds each channel down: reds 10, 11 and 13 give 34 / 3 = 11.
				out[start + i * step] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
			}
		}
	}
}
