/*
 * A ScrollView that keeps focus away from chosen child types, can scroll to a nested descendant,
 * and reports scroll changes and pulls past the top to an optional listener. Touch tracking for
 * the pull lives in onInterceptTouchEvent, which keeps the gesture's start and pull distance in
 * two fields between calls. One flag, read from XML, stops ancestors from intercepting touches. On
 * detach the view empties itself unless keep_contents is set.
 */
package gr.cyravio.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;

import gr.cyravio.controls.R;

@SuppressWarnings("UnusedDeclaration")
public class nvkScrollView extends ScrollView {

    public interface nvkScrollListener {
        void onScrollChanged(nvkScrollView scrollView, int l, int t, int oldl, int oldt);
        void onOverScroll(nvkScrollView scrollView, int y, int direction);
    }

    /**
     * While a flag is false, requestChildFocus ignores focus moving to a view of that type or any
     * subclass of it.
     */
    public boolean allowEditTextToGetFocus = false;
    public boolean allowTextViewToGetFocus = false;
    public boolean allowWebViewToGetFocus = false;
    public boolean allowListViewToGetFocus = false;
    public boolean allowGridViewToGetFocus = false;
    public boolean allowHorizontalScrollViewToGetFocus = false;
    /**
     * When true, every ACTION_DOWN seen here asks the parent to stop intercepting the rest of the
     * gesture.
     */
    public boolean DisallowParentsTouchEvents = false;
    public boolean keep_contents = false;

    public nvkScrollListener scrollListener = null;
    /**
     * These carry the gesture's start y and the latest downward pull distance between calls, and
     * are reset on each ACTION_DOWN.
     */
    private int downY = 0;
    private int offsetY = 0;

    /**
     * No attributes are read here, so every flag keeps its field default.
     */
    public nvkScrollView(Context context) {
        super(context);
    }

    public nvkScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeProperties(context, attrs);
    }

    public nvkScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeProperties(context, attrs);
    }

    /**
     * Only disallowParentsTouchEvents comes from XML, with the current field value as the default.
     */
    private void initializeProperties (Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.nvkScrollView);
        DisallowParentsTouchEvents = typedArray.getBoolean(R.styleable.nvkScrollView_disallowParentsTouchEvents, DisallowParentsTouchEvents);
        typedArray.recycle();
    }

    @Override public void requestChildFocus(View child, View focused) {
        // For a blocked type, super is not called, so ScrollView's own handling of the newly
        // focused child, which includes scrolling it into view, does not run.
        if ((focused instanceof EditText && !allowEditTextToGetFocus)
                || (focused instanceof WebView && !allowWebViewToGetFocus)
                || (focused instanceof GridView && !allowGridViewToGetFocus)
                || (focused instanceof ListView && !allowListViewToGetFocus)
                || (focused instanceof HorizontalScrollView && !allowHorizontalScrollViewToGetFocus)) {
            //do nothing - don't give the focus
        } else {
            super.requestChildFocus(child, focused);
        }
    }

    /**
     * The child must be a descendant of this view. The delta is computed now from the current
     * layout and scroll position; only the vertical scroll is posted to run later.
     */
    public void scrollToDeepChild(View child, final boolean smooth) {
        Point childOffset = new Point();
        getDeepChildOffset(child.getParent(), child, childOffset);
        Rect childRect = new Rect(childOffset.x, childOffset.y,
                childOffset.x + child.getWidth(),
                childOffset.y + child.getHeight());

        final int deltay = computeScrollDeltaToGetChildRectOnScreen(childRect);

        post(new Runnable() {
            public void run() {
                if (smooth) {
                    nvkScrollView.this.smoothScrollBy(0, deltay);
                } else {
                    nvkScrollView.this.scrollBy(0, deltay);
                }
            }
        });
    }

    /**
     * Offsets add up going parent by parent until this view is reached; a child at top 20 inside a
     * layout at top 300 gives y 320.
     */
    private void getDeepChildOffset(ViewParent nextParent, View nextChild, Point accumulatedOffset) {
        ViewGroup parent = (ViewGroup) nextParent;
        accumulatedOffset.x += nextChild.getLeft();
        accumulatedOffset.y += nextChild.getTop();
        if (parent == this) {
            // we do nothing
        } else {
            getDeepChildOffset(parent.getParent(), parent, accumulatedOffset);
        }
    }

    public void setScrollViewListener(nvkScrollListener scrollViewListener) {
        this.scrollListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (this.scrollListener != null) {
            this.scrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && this.DisallowParentsTouchEvents) {
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }

        // Pull tracking runs only when a listener is set.
        if (this.scrollListener != null)
        {
            try {
                int scrollY = getScrollY();
                switch (ev.getAction()) {

                    case MotionEvent.ACTION_DOWN: {
                        downY = (int) ev.getY();
                        offsetY = 0;
                        break;
                    }

                    case MotionEvent.ACTION_MOVE: {
                        int curY = (int) ev.getY();
                        // With the view at its top and the finger below its start, the pull is
                        // reported; down at 100 and now at 160 gives an offset of 60.
                        if (scrollY <= 0 && (downY - curY) < 0) {
                            offsetY = Math.abs(downY - curY);
                            scrollListener.onOverScroll(this, offsetY, MotionEvent.ACTION_MOVE);
                            // Returning false here leaves the move with the children instead of
                            // scrolling.
                            return false;
                        }

                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        // offsetY keeps the last pull reported during the gesture and is reported
                        // again on release.
                        if (scrollY <= 0 && offsetY > 0) {
                            scrollListener.onOverScroll(this, offsetY, MotionEvent.ACTION_UP);
                            // Returning true takes the gesture from the children, which then get
                            // ACTION_CANCEL instead of the release.
                            if (offsetY > 30) return true; //prevent scroll, when overscroll is visible
                        }
                        return false;
                    }
                }
            } catch (Exception ignored) { }
        }

        // Other moves and every ACTION_DOWN fall through to the normal ScrollView interception.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Children are kept only when keep_contents is true.
        if (!keep_contents) {
            try {
                removeAllViews();
            } catch (Exception ignored) { }
        }
    }

}
