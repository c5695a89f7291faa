package gr.cyravio.views;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import gr.cyravio.statics.nvkErrorHandler;

import java.util.ArrayList;

public class nvkHorizontalScrollView extends HorizontalScrollView{

  public boolean keep_contents = false;
  public boolean canOverScroll = false;
  public boolean centerContents = false;
  public boolean dispatchTouch = false;

  public ArrayList<Integer> parentIds = new ArrayList<Integer>();

  public static final String startDummyTag = "#NVK_DUMMY_START#";
  public static final String endDummyTag = "#NVK_DUMMY_END#";
  public static final String realContainerTag = "#NVK_REAL_CONTAINER#";
  private Context context = null;
  private LinearLayout viewScrollLayout = null;
  private LinearLayout viewRealContainer = null;
  private View viewDummyStart = null;
  private View viewDummyEnd = null;

  public nvkHorizontalScrollView(Context context){
    super(context);
    this.context = context;
  }

  public nvkHorizontalScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }

  public nvkHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
  }

  /**
   * Wraps the first child's content in a container with a dummy view on each side, so the user can
   * drag past the ends. Calling it again rebuilds the wrapper, because old dummies are dropped and
   * the items of a tagged real container are moved into the new one.
   */
  public void CreateOverScrolledDummyViews(){
    try{
      canOverScroll = true;

      // Resulting child hierarchy ---------------------------------------------------------
      // HorizontalScrollView
      //   ScrollLayout
      //     DummyStart
      //     RealContainer
      //       UserItems (custom layout content)
      //     DummyEnd

      // Create the structure of a fullscreen Scroll(X)View
      viewRealContainer = new LinearLayout(context);
      viewRealContainer.setOrientation(LinearLayout.HORIZONTAL);
      viewRealContainer.setTag(realContainerTag);

      // The cast assumes the single child is a LinearLayout; any other type throws and is passed
      // to the error handler.
      viewScrollLayout = (LinearLayout) getChildAt(0);
      if(viewScrollLayout != null){
        // Move everything inside the scroll layout into the real container
        for(int i = viewScrollLayout.getChildCount() - 1; i >= 0; i--){
          View viewItem = viewScrollLayout.getChildAt(i);
          viewScrollLayout.removeView(viewItem);

          // Maintain order in target position
          if(viewItem.getTag() == null){
            viewRealContainer.addView(viewItem, 0);
          }else if(viewItem.getTag().equals(startDummyTag)){
            // Ignore
          }
          else if(viewItem.getTag().equals(endDummyTag)){
            // Ignore
          }
          else{
            // A real container left by an earlier call is emptied into the new one, so repeated
            // calls do not nest containers.
            if(viewItem.getTag().equals(realContainerTag)){
              ViewGroup viewGroup = (ViewGroup) viewItem;
              // Move everything inside realContainer into the one in this iteration
              for(int n = viewGroup.getChildCount() -1; n >= 0; n--){
                View viewGroupItem = viewGroup.getChildAt(n);
                viewGroup.removeView(viewGroupItem);
                viewRealContainer.addView(viewGroupItem, 0);
              }
            }
            else{
              // A child with any other tag is inserted at 0 like untagged items, so order is kept.
              viewRealContainer.addView(viewItem, 0);
            }
          }
        }
        viewScrollLayout.removeAllViews();
      }
      else{
        viewScrollLayout = new LinearLayout(context);
        viewScrollLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(viewScrollLayout);
      }

      // After removeAllViews this lookup always fails on the existing-layout path, so a new dummy
      // is created.
      viewDummyStart = viewScrollLayout.findViewWithTag(startDummyTag);
      if(viewDummyStart == null){
        viewDummyStart = new View(context);
        viewDummyStart.setTag(startDummyTag);
        // Dummy width is the scroll view's measured width, which is 0 before the first measure, so
        // before layout there is no overscroll room.
        viewScrollLayout.addView(viewDummyStart, 0, new LinearLayout.LayoutParams(getMeasuredWidth(), 2));
      }
      viewScrollLayout.addView(viewRealContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

      viewDummyEnd = viewScrollLayout.findViewWithTag(endDummyTag);
      if(viewDummyEnd == null){
        viewDummyEnd = new View(context);
        viewDummyEnd.setTag(endDummyTag);
        viewScrollLayout.addView(viewDummyEnd, viewScrollLayout.getChildCount(), new LinearLayout.LayoutParams(getMeasuredWidth(), 2));
      }

      // Scroll past the start dummy once laid out
      post(new Runnable() {
        @Override
        public void run() {
          smoothScrollTo(viewDummyStart.getMeasuredWidth(), 0);
        }
      });
    }
    catch(Exception ex){
      nvkErrorHandler.PrintError(ex);
    }
  }

  // Centers content if it is horizontally smaller than the scrollview width
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if(centerContents && viewRealContainer != null){
      viewRealContainer.setGravity(viewRealContainer.getMeasuredWidth() < getMeasuredWidth() ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT);
    }

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  // On release over a dummy view, scrolls back to the edge of the real content
  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    if(ev.getAction() == MotionEvent.ACTION_UP && canOverScroll){
      if(viewDummyStart != null && viewDummyEnd != null && viewRealContainer != null) {
        // On release, a scroll inside the start dummy snaps back to where the real content begins.
        if(getScrollX() < viewDummyStart.getMeasuredWidth()){
          post(new Runnable(){
            @Override
            public void run(){
              smoothScrollTo(viewDummyStart.getMeasuredWidth(), 0);
            }
          });
        }
        else if(getScrollX() + getMeasuredWidth() > viewDummyStart.getMeasuredWidth() + viewRealContainer.getMeasuredWidth()){
          post(new Runnable(){
            @Override
            public void run(){
              smoothScrollTo(viewDummyStart.getMeasuredWidth() + viewRealContainer.getMeasuredWidth() - getMeasuredWidth(), 0);
            }
          });
        }
      }
    }
    // Always passes the event on, so the normal fling and scroll handling still runs after the
    // snap is queued.
    return super.onTouchEvent(ev);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // parentIds hold view ids looked up from the root view; each matching pager, list, scroll view
    // or grid is asked not to intercept touches, and ids of other view types are ignored.
    if(dispatchTouch && parentIds != null){
      // Find parent if required by parentIds list
      for(int i = 0; i < parentIds.size(); i++){
        View parentObject = getRootView().findViewById(parentIds.get(i));

        if(parentObject != null){
          // Keep a parent ViewPager from intercepting swipes within this view
          if (parentObject instanceof ViewPager) {
            ((ViewPager) parentObject).requestDisallowInterceptTouchEvent(true);
          }

          // Keep a parent ListView from intercepting swipes within this view
          else if(parentObject instanceof ListView){
            ((ListView) parentObject).requestDisallowInterceptTouchEvent(true);
          }

          // Keep a parent ScrollView from intercepting swipes within this view
          else if(parentObject instanceof ScrollView){
            ((ScrollView) parentObject).requestDisallowInterceptTouchEvent(true);
          }

          // Keep a parent GridView from intercepting swipes within this view
          else if(parentObject instanceof GridView){
            ((GridView) parentObject).requestDisallowInterceptTouchEvent(true);
          }
        }
      }
    }

    return super.onInterceptTouchEvent(event);
  }
  /**
   * Scrolls horizontally just enough to bring a descendant on screen; child must be a descendant
   * of this view, or the offset walk climbs past it.
   */
  public void ScrollToDeepChild(View child, final boolean smooth){
    Point childOffset= new Point();
    getDeepChildOffset(child.getParent(), child, childOffset);
    final Rect childRect = new Rect(childOffset.x, childOffset.y, childOffset.x + child.getWidth(), childOffset.y + child.getHeight());
    final int deltax = computeScrollDeltaToGetChildRectOnScreen(childRect);

    // Scroll to the deep child
    post(new Runnable() {
      @Override
      public void run() {
        if(smooth){
          smoothScrollBy(deltax, 0);
        }
        else{
          scrollBy(deltax, 0);
        }
      }
    });
  }
  /**
   * Adds up left and top offsets from child up to this view; a null parent or a non-ViewGroup
   * parent before reaching this view throws.
   */
  private void getDeepChildOffset(final ViewParent nextParent, final View nextChild, final Point accumulatedOffset) {
    final ViewGroup parent = (ViewGroup) nextParent;
    accumulatedOffset.x += nextChild.getLeft();
    accumulatedOffset.y += nextChild.getTop();
    if (parent != this) {
      getDeepChildOffset(parent.getParent(), parent, accumulatedOffset);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    // Clearing parentIds to null leaves any later dispatchTouch intercept with no parents to
    // notify unless keep_contents was set.
    if(!keep_contents){
      if(parentIds != null) parentIds.clear();
      context = null;
      parentIds = null;
      viewScrollLayout = null;
      viewRealContainer = null;
      viewDummyStart = null;
      viewDummyEnd = null;

      try{ removeAllViews(); }
      catch(Exception ex){}
    }
  }
}
