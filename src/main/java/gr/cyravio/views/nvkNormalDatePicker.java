/*
 * DatePicker that can keep its ancestors from taking over a gesture: with
 * DisallowParentsTouchEvents set, each touch-down asks the parent not to intercept the rest of
 * that gesture.
 */
package gr.cyravio.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.DatePicker;

import gr.cyravio.controls.R;

public class nvkNormalDatePicker extends DatePicker
{
	public boolean DisallowParentsTouchEvents = false;
	/**
	 * No attributes are read here, so DisallowParentsTouchEvents stays false unless set in code.
	 */
	public nvkNormalDatePicker(Context context) {
		super(context);
	}
	public nvkNormalDatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeProperties(context, attrs);
	}
	public nvkNormalDatePicker(Context context, AttributeSet attrs,	int defStyle) {
		super(context, attrs, defStyle);
		initializeProperties(context, attrs);
	}
	private void initializeProperties(Context context, AttributeSet attrs)
	{
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.nvkNormalDatePicker);
		DisallowParentsTouchEvents = a.getBoolean(R.styleable.nvkNormalDatePicker_disallowParentsTouchEvents, DisallowParentsTouchEvents);
		a.recycle();
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && DisallowParentsTouchEvents)
		{
			ViewParent p = getParent();
			if (p != null)
				p.requestDisallowInterceptTouchEvent(true);
		}
		// Returning false lets the child views still receive every event.
		return false;
	}
}
