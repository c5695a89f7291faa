/*
 * Horizontally scrolling tab strip whose single child stacks a row of text tabs above a thin
 * indicator bar. AddView appends tabs, and SetCurrentTab records the selection, scrolls the tab
 * into view, animates the indicator's margin and width to match it and recolors the tabs. Index
 * helpers reach the row either through viewTabsContainer or by walking children from the scroll
 * view, and both reach the same row.
 */
package gr.cyravio.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import gr.cyravio.statics.nvkAnimations;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkLayouts;
import gr.cyravio.statics.nvkMetrics;
import gr.cyravio.statics.nvkViews;

public class nvkScrollTab extends HorizontalScrollView
{
	public nvkScrollTab(Context context) 
	{
		super(context, null);
		Initialize(context);
	}
	public nvkScrollTab(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		Initialize(context);
	}
	public nvkScrollTab(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		Initialize(context);
	}
	private Context context;
	private int paddingHorizontal;
	private int paddingVertical;
	private LinearLayout viewTabsContainer;
	public int selectedColor = Color.BLACK, unselectedColor = Color.parseColor("#777777"), indicatorColor = Color.BLACK;
	private View viewIndicator;
	private void Initialize(Context context)
	{
		try {
			this.context = context;
			paddingHorizontal = nvkMetrics.DIPS_15;
			paddingVertical = nvkMetrics.DIPS_10;
			// HorizontalScrollView may host only one direct child, so existing children are
			// removed first.
			removeAllViews();
			LinearLayout viewContainer = new LinearLayout(context);
			viewContainer.setOrientation(LinearLayout.VERTICAL);
			addView(viewContainer, nvkLayouts.newLayoutParams_Wrap_Wrap());
			viewTabsContainer = new LinearLayout(context);
			viewTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
			viewTabsContainer.setGravity(Gravity.CENTER);
			viewContainer.addView(viewTabsContainer, nvkLayouts.newLayoutParams_Wrap_Wrap());
			viewIndicator = new View(context);
			viewContainer.addView(viewIndicator, new LinearLayout.LayoutParams(nvkMetrics.DIPS_10, nvkMetrics.DIPS_04));
			// indicatorColor is applied only here, so changing the field later does not recolor
			// the bar.
			viewIndicator.setBackgroundColor(indicatorColor);
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}
	private int selectedTab = 0;
	public int GetCurrentTab()
	{
		return selectedTab;
	}
	public void SetCurrentTab(int tab)
	{
		// Stored even when out of range; then no scrolling, animation or highlight happens.
		selectedTab = tab;
		try {
			if (tab < viewTabsContainer.getChildCount())
			{
				final View view = viewTabsContainer.getChildAt(tab);
				// A tab starting left or right of the visible window is scrolled to its left edge;
				// one cut off on the right is scrolled until its right edge meets the view's.
				nvkViews.measureView(view);
				if (view.getLeft() < this.getScrollX())
					this.smoothScrollTo(Math.abs(view.getLeft()), 0);
				else if (view.getLeft() > this.getScrollX() + this.getWidth())
					this.smoothScrollTo(Math.abs(view.getLeft()), 0);
				else if (view.getRight() > this.getScrollX() + this.getWidth())
					this.smoothScrollTo(Math.abs(view.getRight() - this.getWidth()), 0);
				final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewIndicator.getLayoutParams();
				final int 
					start_left = lp.leftMargin, end_left = view.getLeft(),
					start_width = viewIndicator.getMeasuredWidth(), end_width = view.getMeasuredWidth();
				// Progress comes in msg.arg1 as thousandths: from margin 0 and width 30 toward a
				// tab at 200 and 80 wide, 500 gives margin 100 and width 55.
				nvkAnimations.ValueAnimation(viewIndicator, 0, 100, 500, new Handler.Callback() 
				{
					@Override
					public boolean handleMessage(Message msg) 
					{
						int prc = msg.arg1;
						lp.leftMargin = start_left + (end_left - start_left) * prc / 1000;
						lp.width = start_width + (end_width - start_width) * prc / 1000;
						viewIndicator.setLayoutParams(lp);
						return true;
					}
				});
			}
			for (int i = 0; i < viewTabsContainer.getChildCount(); i++)
			{
				View view = viewTabsContainer.getChildAt(i);
				if (view instanceof TextView) ((TextView) view).setTextColor(i == selectedTab ? selectedColor : unselectedColor);
			}
		} catch (Exception e) { nvkErrorHandler.PrintError(e); }
	}
	/**
	 * Consumes only ACTION_MOVE, so dragging no longer scrolls the strip; EnableUserScroll removes
	 * the listener.
	 */
	public void DisableUserScroll() { setOnTouchListener(new OnTouchListener() { @Override public boolean onTouch(View v, MotionEvent event) { return event.getAction() == MotionEvent.ACTION_MOVE; } }); }
	public void EnableUserScroll() { setOnTouchListener(null); }
	public void SetItemOnClickListener(int item, OnClickListener ocl)
	{
		// Reaches the same row as viewTabsContainer through the tree Initialize built; a bad index
		// ends in a caught, printed error.
		try {
			((LinearLayout) ((LinearLayout) this.getChildAt(0)).getChildAt(0)).getChildAt(item).setOnClickListener(ocl);
		} catch (Exception e) { nvkErrorHandler.PrintError(e); }
	}
	public View GetItemView(int index)
	{
		View view = null;
		try {
			// Stays null when the index is out of range.
			view = ((LinearLayout) ((LinearLayout) this.getChildAt(0)).getChildAt(0)).getChildAt(index);
		} catch (Exception e) { nvkErrorHandler.PrintError(e); }
		return view;
	}
	public int GetViewIndex(View view)
	{
		try {
			for (int i = 0; i < viewTabsContainer.getChildCount(); i++)
				if (viewTabsContainer.getChildAt(i).equals(view))
					return i;
		} catch (Exception e) { nvkErrorHandler.PrintError(e); }
		return -1;
	}
	public TextView AddView(String text)
	{
		TextView view = null;
		try {
			view = new TextView(context);
			viewTabsContainer.addView(view, nvkLayouts.newLayoutParams_Wrap_Wrap());
			// The text is parsed as HTML, and each tab is set to two lines, a minimum height and
			// the shared padding.
			view.setText(Html.fromHtml(text));
			view.setMinHeight(nvkMetrics.DIPS_40);
			view.setLines(2);
			nvkMetrics.setTextSize(view, nvkMetrics.TEXT_SIZE_SMALL_MEDIUM);
			view.setGravity(Gravity.CENTER);
			view.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
		} catch (Exception e) { nvkErrorHandler.PrintError(e); }
		return view;
	}
	public void ClearViews()
	{
		try {
			// Only the tabs are removed; selectedTab and the indicator keep their state.
			viewTabsContainer.removeAllViews();
		} catch (Exception e) { nvkErrorHandler.PrintError(e); }
	}
}
