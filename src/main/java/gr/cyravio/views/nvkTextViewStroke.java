/*
 * Draws text with an outline by running the superclass draw twice: first in stroke_color with a
 * stroke paint of stroke_width, then in the original text color with a fill paint on top.
 */
package gr.cyravio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.widget.TextView;

public class nvkTextViewStroke extends TextView {
	public int stroke_color = Color.BLACK;
    public float stroke_width = 0;

    public nvkTextViewStroke(Context context) {
        super(context);
    }
    public nvkTextViewStroke(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public nvkTextViewStroke(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        // Draw the outline first, then the filled text on top of it
        int text_color = getTextColors().getDefaultColor();
        Paint paint = getPaint();
        setTextColor(stroke_color);
        paint.setStrokeWidth(stroke_width);
        paint.setStyle(Style.STROKE);
        super.onDraw(canvas);
        setTextColor(text_color);
        // Resets the shared paint to width 0 and FILL so the second pass, and any later drawing,
        // fills the glyphs.
        paint.setStrokeWidth(0);
        paint.setStyle(Style.FILL);
        super.onDraw(canvas);
    }
}
