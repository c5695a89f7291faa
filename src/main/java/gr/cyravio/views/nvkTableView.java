package gr.cyravio.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import gr.cyravio.controls.R;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkMetrics;

import java.util.ArrayList;

public class nvkTableView extends ScrollView {
	private static final int DEFAULT_CELL_WIDTH = -1;								//Share the width of the view between the columns, minus the margins
	private static final int DEFAULT_CELL_HEIGHT = 100;
	private static final int DEFAULT_CELL_MARGIN = 0;
	private static final int DEFAULT_COLUMNS = 1;
	private static final boolean DEFAULT_HAS_PULL_TO_REFRESH = false;

	public static String PULL_TO_REFRESH_TEXT = "";									//Set this to have localization of this text
	public static String RELEASE_TO_REFRESH_TEXT = "";								//Set this to have localization of this text
	public static String REFRESHING_TEXT = "";										//Set this to have localization of this text
	public static String PAGING_TEXT = "";											//Set this to have localization of this text

	private static final String PULL_TO_REFRESH_TAG = "#PULL_TO_REFRESH_TAG#";
	private static final String PAGING_TAG = "#PAGING_TAG#";

	public int cellWidth = DEFAULT_CELL_WIDTH;
	public int cellHeight = DEFAULT_CELL_HEIGHT;
	public int cellMargin = DEFAULT_CELL_MARGIN;

	private int mCellWidth;															//Internal value -> the valid cell width for the current device
	private int mCellHeight;														//Internal value -> the valid cell height for the current device
	private int mCellMargin;														//Internal value -> the valid margin of all the cells for the current device

	public int columns = DEFAULT_COLUMNS;

	public Listeners listeners = null;

	public boolean allowToggleExtenedTextViewRefresh = false;
	
	public interface Listeners {
		public void onItemAdded(int index);
		public void onScrollChanged(nvkTableView tableView, int l, int t, int oldl, int oldt);
		public void onLayoutReady();
		public void onBottomReached();
		public void onPullToRefresh();
		public void onMultiItemsAdded();
	}
	
	//PullToRefresh variables
	public boolean hasPullToRefresh = DEFAULT_HAS_PULL_TO_REFRESH;					//Enables the pull to refresh gesture
	public boolean allowPullToRefresh = true;										//The option to override the default behavior and block temporaly the pull to refresh
	public int heightPullToRefresh = 150;
	public int triggerHeightPullToRefresh = 50;
	private Bitmap arrowDown, arrowUp;
	public Runnable runnablePullToRefresh = null;
	private LinearLayout.LayoutParams paramsPullPullToRefresh;
	private boolean textIsPullPullToRefresh = true;
	private int pointerDownYPullToRefresh = 0;

	//Paging variables
	public boolean hasPaging = false;													//In case you set it to true, the paging added after addElement is visible
	public boolean allowPaging = true;
	public Runnable runnablePaging = null;

	private Context context;
	private RelativeLayout container;
	private LinearLayout viewPullToRefreshContainer = null;
	private View viewPullToRefresh = null;
	private ImageView viewPullToRefreshImage = null;
	private TextView viewPullToRefreshText = null;
	private View viewPaging = null;
	private int currentColumn = 0;
	private int currentRow = 1;
	private int pointerDownY = 0;
	private int pointerDiffY = 0;



	public nvkTableView(Context con) {
		super(con);
		context = con;
		resetVariables();
	}

	public nvkTableView(Context con, AttributeSet attrs) {
		super(con, attrs);
		context = con;
		resetVariables();
		initializeProperties(con, attrs);
	}

	public nvkTableView(Context con, AttributeSet attrs, int defStyle) {
		super(con, attrs, defStyle);
		context = con;
		resetVariables();
		initializeProperties(con, attrs);
	}

	/**
	 * This method is used to initialize the custom properties of the view
	 * @param context
	 *            the context of the view
	 * @param attrs
	 *            the attribute that hold the properties of the view
	 */
	private void initializeProperties(Context context, AttributeSet attrs) {
		try {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.nvkTableView);          
			for (int i = 0; i < a.getIndexCount(); i++) {
	            int attr = a.getIndex(i);
	           
	            // XML dimensions are passed through nvkMetrics as strings, so the percentage
	            // convention (-5 or less) also applies to values given in XML.
	            if (attr == R.styleable.nvkTableView_cellWidth) cellWidth = (int)nvkMetrics.ConvertXMLDimension(a.getString(attr));
	            else if (attr == R.styleable.nvkTableView_cellHeight) cellHeight = (int)nvkMetrics.ConvertXMLDimension(a.getString(attr));
	            else if (attr == R.styleable.nvkTableView_cellMargin) cellMargin = (int)nvkMetrics.ConvertXMLDimension(a.getString(attr));
	            else if (attr == R.styleable.nvkTableView_columns) columns = a.getInteger(attr, 1);
	            else if (attr == R.styleable.nvkTableView_hasPullToRefresh) hasPullToRefresh = a.getBoolean(attr, false);
			}
			a.recycle();
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
			return;
		}


		try {
			// This picks up a container declared in XML, if there is one.
			if (container == null) container = (RelativeLayout)getChildAt(0);
		} catch (Exception e) {
		}

	}

	public void resetVariables() {
		// The arrows are loaded before any attributes are read. This method also restores all
		// pull-to-refresh state and the grid cursor to their starting values.
		arrowDown = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.pull_down_arrow)).getBitmap();
		arrowUp = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.pull_up_arrow)).getBitmap();
		// hasPullToRefresh is forced off here, so in the XML constructors only the attribute read
		// after this call can turn it back on.
		hasPullToRefresh = false;
		allowPullToRefresh = true;
		heightPullToRefresh = 150;
		triggerHeightPullToRefresh = 50;
		runnablePullToRefresh = null;
		paramsPullPullToRefresh = null;
		textIsPullPullToRefresh = true;
		allowToggleExtenedTextViewRefresh = false;

		container = null;
		viewPullToRefresh = null;

		currentColumn = 0;
		currentRow = 1;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (listeners != null) {
			listeners.onScrollChanged(this, l, t, oldl, oldt);
			
			getContainer();
			// Exclude the pull to refresh and paging views
			int children = container.getChildCount() - 2;
			if (children > 0) {
				// When the last row is full and the paging view is not GONE, it marks the end of the content.
				// Otherwise the last row is measured from the container bottom,
				// minus one cell height.
				if (((children % columns) == 0) && ((viewPaging == null) || (viewPaging.getVisibility() != GONE))) {
					// Last row is full: compare against the top of the paging view
					try { if ((getHeight() + getScrollY()) > viewPaging.getTop()) listeners.onBottomReached(); } catch (Exception e) { }
				} else {
					int diff = (container.getBottom() - mCellHeight) - (getHeight() + getScrollY());
					if (diff < 0) listeners.onBottomReached();
				}	
			}
		}

	}

	public void testBottomScroll() {
		// Re-runs the bottom-reached test at the current scroll position without an actual scroll.
		onScrollChanged(0, getScrollY(), 0, getScrollY());
	}

	public void HidePaging() {
		if (hasPaging  && (viewPaging != null)) {
			// The paging view is collapsed by setting its height to 0 while staying VISIBLE, so it
			// still counts as one of the two non-cell children in onScrollChanged.
			viewPaging.getLayoutParams().height = 0;
			viewPaging.requestLayout();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When disabled, the custom tracking is skipped and only the default ScrollView handling
		// runs.
		if (!isEnabled()) return super.onTouchEvent(ev); //Prevent clicks from the childs
		try {
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (hasPullToRefresh && allowPullToRefresh) {
						pointerDownY = (int)ev.getY();
					}

					break;
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_UP:
					// Without a consuming child the gesture arrives here directly, not through onInterceptTouchEvent
					if (hasPullToRefresh && allowPullToRefresh && ((paramsPullPullToRefresh.height > 0) || ((ev.getAction() == MotionEvent.ACTION_MOVE) && (pointerDownYPullToRefresh > 0) && ((int)ev.getY() > pointerDownYPullToRefresh)))) {
						onInterceptTouchEvent(ev);
						return true;
					}
					break;
			}
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean rc = false;
		try {
			if (!isEnabled()) return super.onInterceptTouchEvent(event); //Prevent clicks from the childs (replaces onTouch from the childs via onInterceptTouchEvent from the parent if enabled == false)

			int curY = (int)event.getY();

			final int action = event.getAction();
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: 
				if (hasPullToRefresh && allowPullToRefresh) {
					// A pull only starts when the list is already scrolled to the top. Storing -1
					// marks the gesture as not a pull for the rest of the touch.
					if (getScrollY() > 0) pointerDownYPullToRefresh = -1;
					else pointerDownYPullToRefresh = curY;
				}

				pointerDownY = curY;

				break;		  
			case MotionEvent.ACTION_MOVE:
				pointerDiffY = curY - pointerDownY;

				if (hasPullToRefresh && allowPullToRefresh && (pointerDownYPullToRefresh > 0)) {
					pointerDiffY = curY - pointerDownYPullToRefresh;

					if ((paramsPullPullToRefresh.height > 0) || (pointerDiffY > 0)) {
						// The header height follows the finger, clamped to the range 0 to
						// heightPullToRefresh.
						paramsPullPullToRefresh.height = (pointerDiffY > heightPullToRefresh ? heightPullToRefresh : (pointerDiffY > 0 ? pointerDiffY : 0));
						viewPullToRefresh.setLayoutParams(paramsPullPullToRefresh);

						// The label and arrow are swapped only when the state flips, tracked by
						// textIsPullPullToRefresh, not on every move event.
						if ((paramsPullPullToRefresh.height < heightPullToRefresh) && (!textIsPullPullToRefresh)) { viewPullToRefreshText.setText(PULL_TO_REFRESH_TEXT); viewPullToRefreshImage.setImageBitmap(arrowDown); textIsPullPullToRefresh = true; }
						else if ((paramsPullPullToRefresh.height >= heightPullToRefresh) && textIsPullPullToRefresh) { viewPullToRefreshText.setText(RELEASE_TO_REFRESH_TEXT); viewPullToRefreshImage.setImageBitmap(arrowUp); textIsPullPullToRefresh = false;  }

						// Returning false keeps the move with the children instead of letting
						// ScrollView start its own scroll while the header is being resized.
						return rc;
					}
				}

				break;
			case MotionEvent.ACTION_UP: 
				int currentViewHeight = paramsPullPullToRefresh.height;
				// A refresh is triggered only when the header was pulled to its full height on
				// release. Any shorter pull just collapses.
				boolean runRunnable = (currentViewHeight == heightPullToRefresh);
				if (currentViewHeight > 0) {
					viewPullToRefresh.clearAnimation();
					Animation animPull = new Animation() {
						@Override
						protected void applyTransformation(float interpolatedTime, Transformation t) {
							try {
								paramsPullPullToRefresh.height = (int)(((float)currentViewHeight) * (1.0f - interpolatedTime));
								viewPullToRefresh.setLayoutParams(paramsPullPullToRefresh);
							} catch (Exception exc) { }
						}
					};
					// The collapse time scales with how far the header was pulled. For example, a
					// height of 75 out of 150 gives 500 * 0.5 = 250ms.
					animPull.setDuration((int)(500.0f * (currentViewHeight / ((float)heightPullToRefresh))));
					animPull.setInterpolator(new DecelerateInterpolator(2.0f));
					animPull.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							// The view stays disabled during the collapse. After a refresh it is
							// not re-enabled here, so the code that runs runnablePullToRefresh
							// must call setEnabled(true) itself.
							setEnabled(false);

							if (currentViewHeight == heightPullToRefresh) {
								viewPullToRefreshText.setText(REFRESHING_TEXT);
								viewPullToRefreshImage.setImageBitmap(null);
								textIsPullPullToRefresh = true;
							}
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							viewPullToRefreshText.setText(PULL_TO_REFRESH_TEXT);
							viewPullToRefreshImage.setImageBitmap(arrowDown);
							textIsPullPullToRefresh = true;

							if (runRunnable) {
								try {
									if (listeners != null) listeners.onPullToRefresh();
									if (runnablePullToRefresh != null) runnablePullToRefresh.run();
									else setEnabled(true);
								} catch (Exception e) { nvkErrorHandler.PrintError(e); setEnabled(true); }
							} else {
								setEnabled(true);	
							}
						}
					});
					viewPullToRefresh.startAnimation(animPull);	
					// Returning true intercepts the release, so children do not receive it as a
					// click.
					return true;
				}

				break;
			}

			rc = super.onInterceptTouchEvent(event);
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
		
		return rc;
	}

	private void validateAttributes() {
		try {
			// The resolved sizes (mCell*) are recomputed before every insert, so changing
			// cellWidth, cellHeight or cellMargin affects only cells added afterwards, or all
			// cells after redrawElements.
			int containerWidth = container.getMeasuredWidth();
			if (containerWidth == 0) containerWidth = getMeasuredWidth();   					//Fail safe when the container is not measured yet
			int containerHeight = getMeasuredHeight();

			// Values of -5 or less are percentages
			if (cellMargin <= -5) mCellMargin = (int)((float)containerWidth * ((float)Math.abs(cellMargin) / 100.0f));
			else mCellMargin = cellMargin;

			if (cellWidth <= -5) mCellWidth = (int)((float)containerWidth * ((float)Math.abs(cellWidth) / 100.0f)); 
			else if (cellWidth == DEFAULT_CELL_WIDTH) mCellWidth = (containerWidth - ((columns + 1) * mCellMargin)) / columns;
			else mCellWidth = cellWidth;

			// A percentage height is taken from this view's own measured height, not from the
			// container. For example, -50 on an 800px view gives 400px rows.
			if (cellHeight <= -5) mCellHeight = (int)((float)containerHeight * ((float)Math.abs(cellHeight) / 100.0f));
			else mCellHeight = cellHeight;

		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}

	/**
	 * Method that resolves the container of the table view which may have been created on the fly (the container is by default a RelativeLayout)
	 */
	private void getContainer() {
		try {
			if (container != null) return;
			// If the first child is not a RelativeLayout, all children are removed and replaced by
			// a new RelativeLayout container.
			if (getChildAt(0) instanceof RelativeLayout) {
				container = (RelativeLayout)getChildAt(0);
			} else {
				try {
					removeAllViews();
					container = new RelativeLayout(context);
					addView(container, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}

	/**
	 * This method adds the Pull To Refresh
	 */
	private void addPullToRefresh() {
		try {
			getContainer();

			int i;
			// The header is found by its tag. The loop exits early if a header exists, so repeated
			// calls never add a second one.
			for (i=0; i<container.getChildCount(); i++) {
				try {
					if (container.getChildAt(i).getTag().toString().equals(PULL_TO_REFRESH_TAG)) break; // Exists so dont add another one
				} catch (Exception e) {
				}
			}
			if (i < container.getChildCount()) return;

			viewPullToRefreshContainer = new LinearLayout(context);
			// These ids are what the BELOW rules refer to, so they must stay unique among the
			// container's children.
			viewPullToRefreshContainer.setId(999);
			viewPullToRefreshContainer.setTag(PULL_TO_REFRESH_TAG);
			viewPullToRefreshContainer.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);						
			viewPullToRefreshContainer.setOrientation(LinearLayout.VERTICAL);						
			// The header is inserted at index 0, so later index-based child scans see it first.
			container.addView(viewPullToRefreshContainer, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			viewPullToRefreshContainer.bringToFront();

			viewPullToRefresh = new LinearLayout(context);
			viewPullToRefresh.setId(1000);
			viewPullToRefresh.setTag(PULL_TO_REFRESH_TAG);
			((LinearLayout)viewPullToRefresh).setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);						
			((LinearLayout)viewPullToRefresh).setOrientation(LinearLayout.VERTICAL);				
			viewPullToRefresh.setPadding(nvkMetrics.DIPS_20, 0, nvkMetrics.DIPS_20, nvkMetrics.DIPS_20);
			viewPullToRefreshContainer.addView(viewPullToRefresh, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0));
			// The header starts with height 0, and these params are the ones the touch handling
			// resizes.
			paramsPullPullToRefresh = (LinearLayout.LayoutParams)viewPullToRefresh.getLayoutParams();				

			viewPullToRefreshImage = new ImageView(context) { };
			viewPullToRefreshImage.setImageBitmap(arrowDown);
			viewPullToRefreshImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			((LinearLayout)viewPullToRefresh).addView(viewPullToRefreshImage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			viewPullToRefreshText = new TextView(context);
			viewPullToRefreshText.setText(PULL_TO_REFRESH_TEXT);
			viewPullToRefreshText.setTextColor(Color.BLACK);
			viewPullToRefreshText.setGravity(Gravity.CENTER);
			((LinearLayout)viewPullToRefresh).addView(viewPullToRefreshText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			// Place all the other children below the pull to refresh header
			for (i=0; i<container.getChildCount(); i++) {
				try {
					if (container.getChildAt(i).equals(viewPullToRefreshContainer)) continue;
					RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)container.getChildAt(i).getLayoutParams();
					rlp.addRule(RelativeLayout.BELOW, viewPullToRefreshContainer.getId());
					container.getChildAt(i).setLayoutParams(rlp);
				} catch (Exception i_e) { }				
			}
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}

	/**
	 * This method adds at the bottom of the container the paging when available
	 * Note: The paging is visible only if hasPaging == true
	 */
	private void addPaging() {
		try {
			getContainer();

			// Check whether the paging already exists and find the bottom of the cells
			boolean exists = false;
			// maxTop ends up as the lowest cell's top margin plus one row height, which is where
			// the paging view is placed.
			int maxTop = 0;
			for (int i=0; i<container.getChildCount(); i++) {
				try {
					View child = container.getChildAt(i);
					if ((child.getTag() != null) && child.getTag().toString().equals(PAGING_TAG)) exists = true;
					else maxTop = Math.max(maxTop, (mCellHeight + ((RelativeLayout.LayoutParams)child.getLayoutParams()).topMargin));
				} catch (Exception e) { }
			}

			if (!exists) {
				viewPaging = new LinearLayout(context);
				viewPaging.setId(2000);
				viewPaging.setTag(PAGING_TAG);
				((LinearLayout)viewPaging).setGravity(Gravity.CENTER);						
				((LinearLayout)viewPaging).setOrientation(LinearLayout.HORIZONTAL);				
				viewPaging.setPadding(nvkMetrics.DIPS_20, 0, nvkMetrics.DIPS_20, nvkMetrics.DIPS_20);
				container.addView(viewPaging, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

				TextView viewPagingText = new TextView(context);
				viewPagingText.setText(PAGING_TEXT);
				viewPagingText.setTextColor(Color.BLACK);
				viewPagingText.setGravity(Gravity.CENTER);
				((LinearLayout)viewPaging).addView(viewPagingText, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

				ImageView viewPagingProgress = new ImageView(context);
				viewPagingProgress.setImageResource(R.drawable.menu_icon_refresh);
				((LinearLayout)viewPaging).addView(viewPagingProgress, new RelativeLayout.LayoutParams(nvkMetrics.DIPS_30, nvkMetrics.DIPS_30));
				viewPagingProgress.clearAnimation();				//clear animation before create a new one!!			
				Animation rotation = AnimationUtils.loadAnimation(context, R.anim.rotate);
				// The progress icon spins indefinitely until the paging view is removed.
				rotation.setRepeatCount(Animation.INFINITE);
				viewPagingProgress.startAnimation(rotation);	
			}

			RelativeLayout.LayoutParams rlpPaging = (RelativeLayout.LayoutParams)viewPaging.getLayoutParams();
			rlpPaging.topMargin = maxTop;
			// The BELOW rule is added only when the paging view is first created, because an
			// existing view keeps its rule.
			if (!exists) rlpPaging.addRule(RelativeLayout.BELOW, viewPullToRefresh.getId());
			viewPaging.setLayoutParams(rlpPaging);

			viewPaging.bringToFront();

			// The paging view is always created, but it is shown only when hasPaging is true.
			viewPaging.setVisibility(hasPaging ? VISIBLE : GONE);
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}

	/**
	 * This method enables the PulToRefresh
	 */
	public void enablePullToRefresh() {
		// The header is created before the flag is set, so touch handling never sees the flag
		// without the header's params.
		addPullToRefresh();
		hasPullToRefresh = true;
	}

	/**
	 * This is the overloaded method of addElement for a single element, after which the paging is added
	 * @param view
	 *            The table cell that you are inserting
	 */
	public void addElement(View view) {
		addElement(view, false);
	}

	/**
	 * This method add an element in the table
	 * @param view
	 *            The table cell that you are inserting
	 * @param haveMore
	 *            The paging will not be added if you indicate that there are more items to be loaded.
	 */
	public void addElement(View view, final boolean haveMore) {
		try {
			if (viewPullToRefresh == null) addPullToRefresh();

			// The placement work is posted so it runs after the current layout pass, when the
			// measured widths used by validateAttributes are more likely to be set. Because of
			// this, onItemAdded and the other callbacks arrive asynchronously, in the order the
			// elements were added. It is posted on the table: the new cell is not attached yet and
			// would keep a runnable of its own until it is.
			post(new Runnable() {
				@Override
				public void run() {
					try {
						validateAttributes();

						// currentColumn runs from 1 to columns and currentRow starts at 1. The
						// first element lands at column 1, row 1, and the (columns+1)th element
						// wraps to column 1 of the next row.
						currentColumn++;
						if (currentColumn > columns) { 
							currentColumn = 1; 
							currentRow++; 
						}

						int containerWidth = container.getMeasuredWidth();
						if (containerWidth == 0) getMeasuredWidth();
						container.addView(view);
						RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)view.getLayoutParams();
						// Cells are positioned by absolute margins, not by relative rules between
						// siblings. For example, with a 10px margin and 320px cells, column 2
						// starts at 10 + 1*(320+10) = 340px.
						rlp.leftMargin = mCellMargin + ((currentColumn - 1) * (mCellWidth + mCellMargin));
						rlp.topMargin = mCellMargin + ((currentRow - 1) * (mCellHeight + mCellMargin));
						rlp.width = mCellWidth;
						rlp.height = mCellHeight;
						// Every cell is anchored below the pull-to-refresh header, so the header's
						// height pushes the whole grid down while it is being pulled.
						rlp.addRule(RelativeLayout.BELOW, viewPullToRefreshContainer.getId());
						view.setLayoutParams(rlp);

						// This keeps the header above the cells in drawing order, because each new
						// cell is added on top.
						viewPullToRefreshContainer.bringToFront();

						// Only the last element of a batch (haveMore == false) re-places the
						// paging view and fires onMultiItemsAdded plus a bottom check.
						// Intermediate elements fire only onItemAdded.
						if (!haveMore) addPaging();

						if (listeners != null) {
							if (haveMore) listeners.onItemAdded(container.indexOfChild(view));
							else listeners.onMultiItemsAdded();	
						}

						if (!haveMore) post(new Runnable() { @Override public void run() { testBottomScroll(); } }); //after the new cells are laid out
					} catch (Exception e) {
						nvkErrorHandler.PrintError(e);
					}
				}
			});
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}

	/**
	 * This method redraws all the items of the table
	 */
	public void redrawElements() {
		try {
			getContainer();

			//Add all the current elements in ArrayList
			ArrayList<View> elements = new ArrayList<View>();

			for (int i=0; i<container.getChildCount(); i++) {
				String s = "";
				if (container.getChildAt(i).getTag() != null) s = container.getChildAt(i).getTag().toString();
				if (s.equals(PULL_TO_REFRESH_TAG) || s.equals(PAGING_TAG)) continue;
				elements.add(container.getChildAt(i));
			}	

			//Remove all elements
			container.removeAllViews();
			// Clearing these references makes addElement rebuild the header and addPaging rebuild
			// the paging view, since removeAllViews detached the old ones.
			viewPullToRefresh = null;
			viewPaging = null;
			currentColumn = 0;
			currentRow = 1;

			//Add all the elements again
			for (int i=0; i<elements.size(); i++) {
				// Every element except the last is re-added with haveMore true. As a result, the
				// paging view is created once, and onMultiItemsAdded fires once, after the final
				// element.
				addElement(elements.get(i), i < elements.size() - 1);
			}

			//Clear local arraylist
			elements.clear();
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}

}
