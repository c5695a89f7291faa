package gr.cyravio.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * A BitmapDrawable that cross-fades from the drawable that was shown before it (or from nothing)
 * to its own bitmap.
 */
public class nvkPicassoDrawable extends BitmapDrawable {

	/**
	 * The fade lasts 200 ms of uptime. The value is a float so that the elapsed time in draw
	 * divides without truncation.
	 */
	private static final float FADE_DURATION = 200f;

	private Drawable previous;
	private long startTime;
	private boolean animating;
	private int alpha = 0xFF;

	public nvkPicassoDrawable(Context context, Bitmap bitmap, Drawable previous) {
		super(context.getResources(), bitmap);
		// The previous drawable is only kept while the fade runs and is dropped when it ends.
		this.previous = previous;
		animating = true;
		startTime = SystemClock.uptimeMillis();
	}

	@Override
	public void draw(Canvas canvas) {
		if (!animating) {
			super.draw(canvas);
			return;
		}

		// 0 at creation and 1 after FADE_DURATION. For example, 100 ms in gives 0.5, so the bitmap
		// is drawn at half of the set alpha over the previous drawable.
		float normalized = (SystemClock.uptimeMillis() - startTime) / FADE_DURATION;
		if (normalized >= 1f) {
			animating = false;
			previous = null;
			super.draw(canvas);
			return;
		}

		if (previous != null) {
			previous.setBounds(getBounds());
			previous.draw(canvas);
		}
		super.setAlpha((int) (alpha * normalized));
		super.draw(canvas);
		// Restores the alpha set by the caller, so the faded value only applies to this one frame.
		super.setAlpha(alpha);
		// Asks for the next frame. Without it, the fade stops part way until something else
		// redraws the view.
		invalidateSelf();
	}

	@Override
	public void setAlpha(int alpha) {
		// Kept so that draw can scale it during the fade and restore it afterwards.
		this.alpha = alpha;
		if (previous != null)
			previous.setAlpha(alpha);
		super.setAlpha(alpha);
	}
}
