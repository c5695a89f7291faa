/*
 * Draws a partial rating by layering the left part of a front image over a back image, then
 * scaling the result to the view size. fixBitmaps rebuilds the cached bitmapFinal whenever the
 * drawables, the percent or the size change, and onDraw only draws that bitmap at the origin.
 */
package gr.cyravio.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import gr.cyravio.statics.nvkBitmaps;

public class nvkRatingView extends View
{
	public Drawable drawableBack, drawableFront;
	/**
	 * Fraction of the back image's width covered by the front; 0.5 on a 100 px wide back shows the
	 * front's left 50 px.
	 */
	public float percent;
	private int thisWidth;
	private int thisHeight;
	private Bitmap bitmapFinal;
	public nvkRatingView(Context context) 
	{
		super(context);
		fixBitmaps();
	}
	public nvkRatingView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		fixBitmaps();
	}
	public nvkRatingView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		fixBitmaps();
	}
	public void SetDrawables(Drawable drawableBack, Drawable drawableFront, float percent)
	{
		this.drawableBack = drawableBack;
		this.drawableFront = drawableFront;
		this.percent = percent;
		fixBitmaps();
	}
	private void fixBitmaps()
	{
		Bitmap bitmapBack = null;
		if (drawableBack != null)
			bitmapBack = nvkBitmaps.getBitmapFromDrawable(drawableBack);
		if (bitmapBack != null && drawableFront != null)
		{
			Bitmap bitmapFront = nvkBitmaps.getBitmapFromDrawable(drawableFront);
			// A zero width is raised to 1 because createBitmap rejects a 0 width. The crop also
			// uses the back's height, so the front must cover that area or createBitmap throws.
			int width = (int) (bitmapBack.getWidth() * percent);
			if (width == 0) width = 1;
			Bitmap bitmapFrontFixed = Bitmap.createBitmap(bitmapFront, 0, 0, width, bitmapBack.getHeight());
			bitmapFinal = Bitmap.createBitmap(
					(bitmapBack.getWidth() == 0 ? 1 : bitmapBack.getWidth()), 
					(bitmapBack.getHeight() == 0 ? 1 : bitmapBack.getHeight()), 
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmapFinal);
			canvas.drawBitmap(bitmapBack, new Matrix(), null);
			canvas.drawBitmap(bitmapFrontFixed, new Matrix(), null);
			// Before the first onSizeChanged the size is 0x0 and the result is scaled to 1x1;
			// onSizeChanged rebuilds it at the real size.
			bitmapFinal = Bitmap.createScaledBitmap(
					bitmapFinal, 
					thisWidth == 0 ? 1 : thisWidth, 
					thisHeight == 0 ? 1 : thisHeight, false);
		}
		else
			bitmapFinal = null;
	}
	public void SetPercent(float percent)
	{
		this.percent = percent;
		fixBitmaps();
	}
	private final Paint paint = new Paint();
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmapFinal != null)
			canvas.drawBitmap(bitmapFinal, 0, 0, paint);
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		thisWidth = w; thisHeight = h;
		fixBitmaps();
	}
}
