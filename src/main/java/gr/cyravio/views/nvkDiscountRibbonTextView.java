/*
 * Text view drawn over a discount ribbon background, with its text shifted and turned 45 degrees
 * to lie along the ribbon.
 */
package gr.cyravio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import gr.cyravio.controls.R;
import gr.cyravio.statics.nvkMetrics;

public class nvkDiscountRibbonTextView extends TextView
{
	private int	OffsetY	= nvkMetrics.DIPS_10 + nvkMetrics.DIPS_02;

	public nvkDiscountRibbonTextView(Context context)
	{
		super(context);

		setBackgroundResource(R.drawable.discount_ribbon);
	}

	public nvkDiscountRibbonTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		setBackgroundResource(R.drawable.discount_ribbon);
	}

	public nvkDiscountRibbonTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		setBackgroundResource(R.drawable.discount_ribbon);
	}

	private int	OffsetX	= nvkMetrics.DIPS_10 + nvkMetrics.DIPS_02;

	/**
	 * The background is drawn before onDraw, so only the text is moved: it is shifted right and up
	 * by the offsets, then turned about the view's centre. restore puts the canvas back for any
	 * later drawing.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.save();

		canvas.translate(OffsetX, -OffsetY);
		canvas.rotate(45, getWidth() / 2, getHeight() / 2);
		super.onDraw(canvas);

		canvas.restore();
	}
}
