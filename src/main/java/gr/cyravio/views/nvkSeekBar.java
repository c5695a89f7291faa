package gr.cyravio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class nvkSeekBar extends SeekBar {

    public boolean isVertical = false;

    @SuppressWarnings("unused")
    public nvkSeekBar (Context context) {
        super(context, null);
    }

    public nvkSeekBar (Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (isVertical) {
            // Rotating by -90 and then shifting back by the height draws the horizontal bar upright
            // inside a tall view, its start at the bottom.
            canvas.rotate(-90);
            canvas.translate(-getHeight(),0);
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A vertical bar lays out its track along the height.
        if (isVertical) super.onSizeChanged(h, w, oldh, oldw);
        else super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent (MotionEvent event) {

        // A disabled bar consumes no touches, so the events go to the parent.
        if (!isEnabled()) return false;

        // Compensating for Vertical Seekbar by Reversing the Axis'
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:

            case MotionEvent.ACTION_UP:

            case MotionEvent.ACTION_DOWN:
                int progress;
                if (isVertical) {
                    // The vertical value runs from the bottom up; a touch at y 50 of height 200
                    // with max 100 gives 75.
                    progress = getMax() - (int) (getMax() * event.getY() / getHeight());
                } else {
                    progress = (int) (getMax() * event.getX() / getWidth());
                }
                setProgress(progress);
                // Called again so the bar recomputes its drawable bounds after the progress
                // changes.
                onSizeChanged(getWidth(), getHeight(), 0, 0);

                break;

            default:

                break;
        }

        return true;
    }
}
