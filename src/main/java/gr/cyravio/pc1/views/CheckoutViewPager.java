package gr.cyravio.pc1.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The checkout wizard's pager. The user cannot swipe between steps: the steps change only
 * through setCurrentItem, called by the Next/Prev buttons after they validate the current step.
 */
public class CheckoutViewPager extends ViewPager {

	public CheckoutViewPager(Context context) {
		super(context);
	}

	public CheckoutViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returning false here and in onTouchEvent means the pager never takes a drag, while taps
	 * still reach the views inside each step.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}
}
