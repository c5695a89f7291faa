package gr.cyravio.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 *
 * Note: In order to take advantage of this class in interaction with the nvkScrollView, the nvkGridView height attribute
 * must be set to wrap_content, with its weight set to 1. However, this construction does not yield accurate results
 * (excessive padding) when wrapping 1-row contents in it. For this case, we provide STYLE.WRAP_CONTENTS
 * which forces the gridview to get the actual height needed.
 *
 */
public class nvkGridView extends GridView{
  /**
   * Measuring mode used by onMeasure; NORMAL keeps the parent's height spec, the other two measure
   * against an AT_MOST spec and write the result into the layout params.
   */
  public static enum STYLE{
    NORMAL,
    FULL_HEIGHT,
    WRAP_CONTENTS
  }
  public STYLE style = STYLE.NORMAL;
  public boolean keep_contents = false;

  public static interface Events{
    public void Measured();
  }
  public Events events;

  public int extraHeight;

  public nvkGridView(Context context) {
    super(context);
  }
  public nvkGridView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  public nvkGridView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if(style == STYLE.FULL_HEIGHT){
      // Instead of letting the parent dictate how the gridview views draw, we force them to expand
      // This must be done in order to make the Wrapping take all the gridview's contents.
      int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
      super.onMeasure(widthMeasureSpec, expandSpec);
      ViewGroup.LayoutParams params = getLayoutParams();
      // Writes the full content height into the layout params so later layout passes keep it;
      // getLayoutParams() must be non-null here, so the view has to be attached to a parent first.
      params.height = getMeasuredHeight();
    }
    else if(style == STYLE.WRAP_CONTENTS){
      // Instead of letting the parent dictate how the gridview views draw, we force them to expand
      // This must be done in order to make the Wrapping take all the gridview's contents.
      super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
      ViewGroup.LayoutParams params = getLayoutParams();
      // extraHeight is added only in this mode, so a caller can add room for a single-row grid;
      // with extraHeight 0 the result matches FULL_HEIGHT.
      params.height = getMeasuredHeight() + extraHeight;
    }
    else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // Called after every measure pass in every style, so the listener may run many times per
    // layout.
    if(events != null){
      events.Measured();
    }
  }

  /**
   * Returns the column count; on API 11 and above this is whatever getNumColumns() reports, and on
   * older APIs it returns -1 when no width can be measured.
   */
  public int getColumnsCount(){
    int columns_count = 0;

    // Use getNumColumns() instead if possible, for increased accuracy
    // numColumns exists from API11 and beyond
    if(Build.VERSION.SDK_INT >= 11){
      columns_count = getNumColumns();
    }
    else{
      ListAdapter adapter = getAdapter();
      int item_0_index = 0;
      int items_count = (adapter == null) ? getChildCount() : adapter.getCount();
      if(items_count > 0 && getChildCount() > 0){
        // Reads child 0 only once child views exist, since getChildAt returns null before layout.
        int item_0_width = getChildAt(item_0_index).getMeasuredWidth();
        if(item_0_width > 0){
          // Estimate from the first child's width, e.g. a 480 px grid with 150 px items gives 3
          // columns; spacing is not counted.
          columns_count = getWidth() / item_0_width;
        }
      }

      if(columns_count <= 0){
        // No measurable columns
        columns_count = -1;
      }
    }

    return columns_count;
  }

  /**
   * Returns ceil(items / columns); 0 when the column count is 0 or there are no items.
   */
  public int getRowCount(){
    int rows_count = 0;

    // How many columns can be inlined in screen width?
    int columns_count = getColumnsCount();
    // Guards only against 0, so a -1 column count from the old-API path gets through to the
    // division below.
    if(columns_count != 0){
      // Get the items count accurately
      ListAdapter adapter = getAdapter();
      int items_count = (adapter == null) ? getChildCount() : adapter.getCount();

      if(items_count != 0){
        // Determine row count, accounting for overflow items
        int full_rows_count = (int) Math.floor((float) items_count / columns_count);
        int overflow_items_count = items_count % columns_count;
        rows_count = full_rows_count + ((overflow_items_count > 0) ? 1 : 0);
      }
    }

    return rows_count;
  }

  @Override
  public int computeVerticalScrollOffset() {
    return super.computeVerticalScrollOffset();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    // When keep_contents is false, a detached grid drops its adapter, listener and children, so
    // reattaching it needs a new adapter and listener.
    if(!keep_contents){
      try{ setAdapter(null); }
      catch(Exception ex){}

      events = null;

      try{ removeAllViews(); }
      catch(Exception ex){}
    }
  }


}
