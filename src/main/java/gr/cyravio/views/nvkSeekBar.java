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
            // Rotating by -90 and then shifting by the height draws the horizontal bar upright
            // inside a tall view.
            canvas.rotate(-90);
            canvas.translate(getHeight(),0);
        }

        super.onDraw(canvas);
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
                    // The vertical value is negated; a touch at y 50 of height 200 with max 100
                    // gives -25, which setProgress clamps to 0.
                    progress = -(int) (getMax() * event.getY() / getHeight());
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
