/*
 * Shows a paged list of shop items from downloaded XML, both as a grid and as a swipeable preview
 * pager, with an expandable filter panel and a sort-order dialog. onAttach reads the launch
 * arguments. onViewCreated wires the views through ManageViews, then either reuses restored items
 * or calls prepareXML, which downloads the filters XML and then the list XML before parseXML fills
 * listContents. Scrolling the grid or paging the preview to the end calls TriggerAppend, which
 * loads the next page into the same listContents list that both adapters read. Applying or
 * clearing filters rewrites preURL, deletes the cached list file and reloads from the first page.
 * The chosen order lives in the static ListOrder, which all instances share.
 */
package gr.cyravio.pc1.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;

import gr.cyravio.objects.nvkImageDownloader;
import gr.cyravio.objects.nvkRemote;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.pc1.objects.subFragment;
import gr.cyravio.pc1.parsers.FiltersParser;
import gr.cyravio.pc1.parsers.LinkxParser;
import gr.cyravio.pc1.statics.Breadcrumbs;
import gr.cyravio.pc1.statics.ExtendedFragmentManager;
import gr.cyravio.pc1.statics.ExtendedFragmentManager.FRAGMENT;
import gr.cyravio.pc1.statics.LayoutManager;
import gr.cyravio.pc1.statics.MemoryManagement;
import gr.cyravio.pc1.statics.UrlParser;
import gr.cyravio.pc1.structures.FilterGroup;
import gr.cyravio.pc1.structures.ListItem;
import gr.cyravio.pc1.structures.ListItems;
import gr.cyravio.statics.nvkAnimations;
import gr.cyravio.statics.nvkCompatibility;
import gr.cyravio.statics.nvkDialogs;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkLocalFiles;
import gr.cyravio.statics.nvkMedia;
import gr.cyravio.statics.nvkMetrics;
import gr.cyravio.statics.nvkStrings;
import gr.cyravio.views.nvkTextView;
import gr.cyravio.views.nvkViewPager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The fragment also listens to grid scrolling so it can request the next page when the last row
 * comes into view.
 */
public class ItemsListScreen extends subFragment implements AbsListView.OnScrollListener {

	/**
	 * Index of the selected sort order, sent as orderby on list requests and shown as the checked
	 * row in the order dialog; being static, it outlives any single instance.
	 */
	public static int ListOrder = 0;
	/**
	 * Order that was in force when an instance last paused, or -1 right after the user picks a new
	 * order; prepareXML and onViewCreated compare it with ListOrder, so a changed order skips the
	 * cache and any restored items.
	 */
	private static int lastListOrder = 0;
	/**
	 * Static so that the order dialog reopens when the view is rebuilt.
	 */
	private static boolean dialogOrderIsVisible = false;
	/**
	 * While true, prepareXML skips the one-hour cache check; onViewCreated sets it back to false
	 * after the first load.
	 */
	public boolean firstTimeThisInstance = false;
	/**
	 * Set in onPause and read in onResume to decide whether the fragment must be reattached.
	 */
	private boolean cameFromOnPaused = false;
	/**
	 * Footer in the activity layout, visible while a further page is loading.
	 */
	private LinearLayout progressFooter;
	/**
	 * Single item list read by both the grid adapter and the preview adapter; clearing it makes
	 * parseXML reparse from page zero, and because parseXML replaces the reference, it also
	 * rebuilds both adapters.
	 */
	public ArrayList<ListItem> listContents = new ArrayList<ListItem>();
	/**
	 * Last selected preview page, kept so that a rebuilt pager returns to the same item.
	 */
	private int previewPosition = 0;

	private Activity activity;
	private Context context;
	private View view;
	private GridView viewList;
	private nvkViewPager viewPreview;

	private ListItemAdapter listItemAdapter;
	private PreviewAdapter previewAdapter;

	/**
	 * preURL is the current list request, including any filter parameters; linkId is the id passed
	 * in and reused when filters rebuild the URL.
	 */
	public String preURL, linkId;
	/**
	 * initialPreURL keeps the URL as first passed, so UncheckAllFilters can drop the filter
	 * parameters.
	 */
	private String thisFragmentTitle, initialPreURL;
	/**
	 * Cache file for the first page of the list.
	 */
	public File file;
	/**
	 * fileAppend is the cache file of the most recently requested extra page; filtersFile caches
	 * the filters XML.
	 */
	private File fileAppend, filtersFile;
	/**
	 * Number of the last requested page; 0 is the first page.
	 */
	private Integer page = 0;
	/**
	 * First visible grid position when the last append fired, so one scroll position triggers at
	 * most one append.
	 */
	private int priorFirst = -1;
	/**
	 * filtersActive selects the filter cache name and disables cache reuse; appendTriggered blocks
	 * further appends while a page loads; finalPage is true once no more pages are expected.
	 */
	private Boolean filtersActive, appendTriggered = false, finalPage = false;

	/**
	 * filtersAreVisible tracks the filter panel; showFiltersOnLoad opens the panel once the list
	 * has been parsed.
	 */
	private boolean filtersAreVisible = false, showFiltersOnLoad = false;
	/**
	 * Query fragment built from the selected filters; an empty string means no filter is applied.
	 */
	public String filtersUrlParam = "";

	private ExpandableListView filtersListView;
	private FilterAdapter filtersAdapter;
	private ArrayList<FilterGroup> filtersList;
	/**
	 * Set to true once fillFilterList rebuilds from an existing filter list; ApplyFilters then
	 * reloads even when no filter is selected.
	 */
	private boolean filtersChanged;

	/**
	 * Loading dialog opened by prepareXML and dismissed when the list is parsed or a download
	 * fails.
	 */
	private Dialog DownloaderProgressDialog;

	/**
	 * Whether the feed offers filters; it drives the filter icon and also disables cache reuse in
	 * prepareXML.
	 */
	private boolean hasFilters = false;

	/**
	 * Bundle.getBoolean yields false for absent keys, while string arguments such as
	 * filtersUrlParam can come back null. initialPreURL copies preURL before any filter changes
	 * it.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Bundle passedInfo = getArguments();
		this.linkId = passedInfo.getString("passedArgument");
		this.preURL = passedInfo.getString("passedPreURL");
		this.filtersActive = passedInfo.getBoolean("filters");
		this.hasFilters = passedInfo.getBoolean("hasFilters");
		this.showFiltersOnLoad = passedInfo.getBoolean("passedShowFiltersOnLoad");
		this.filtersUrlParam = passedInfo.getString("filtersUrlParam");
		this.thisFragmentTitle = nvkStrings.NullToEmpty(passedInfo.getString("passedFragmentTitle"));
		this.initialPreURL = this.preURL;
	}

	/**
	 * Cache names come from the MD5 of preURL, with a separate prefix when filtersActive; if
	 * building a name fails, the field stays null and the empty catch hides the error.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		updateBreadcrumbsOnCreate = false;
		cameFromOnPaused = false;
		activity = getActivity();
		context = activity.getApplicationContext();
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.itemslist_base, container, false);
		try {
			// "###" is replaced by the hash, so each request URL maps to its own cache file.
			file = new File(nvkLocalFiles.CacheDirectory + (filtersActive ? "pc1_filter-listx###.xml" : "pc1_listx###.xml").replace("###", nvkLocalFiles.MD5Filename(preURL)));
		} catch (Exception e) {}
		try {
			filtersFile = new File(nvkLocalFiles.CacheDirectory + "pc1_filtersx###.xml".replace("###", nvkLocalFiles.MD5Filename(preURL)));
		} catch (Exception e) {}
		// After measuring, the pager gets height 0 and weight 1 so that it takes whatever vertical
		// space remains in its LinearLayout.
		Runnable runnableFixViewPagerHeight = new Runnable() {

			@Override
			public void run() {
				LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) view.findViewById(R.id.itempreview_viewpager).getLayoutParams();
				llp.height = 0;
				llp.weight = 1f;
				view.findViewById(R.id.itempreview_viewpager).setLayoutParams(llp);
			}

		};
		// The same runnable is handed to both measurements, so the pager height is reset whichever
		// view finishes measuring.
		nvkMetrics.MeasureView(view.findViewById(R.id.listItems), runnableFixViewPagerHeight);
		nvkMetrics.MeasureView(view.findViewById(R.id.itempreview_viewpager), runnableFixViewPagerHeight);
		return view;
	}

	/**
	 * Wires every view and listener of the inflated layout from the current field values, so it
	 * can run again after a state restore; any exception stops the rest of the wiring and is only
	 * logged.
	 */
	private void ManageViews() {
		try {
			View viewDialog = view.findViewById(R.id.filter_dialog_base);
			viewDialog.setVisibility(filtersAreVisible ? View.VISIBLE : View.INVISIBLE);
			// The filter panel consumes all touches, so taps do not reach the list underneath it.
			viewDialog.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});

			// Clearing filters unchecks everything, then reloads the list without filter
			// parameters.
			view.findViewById(R.id.item_list_clear_filters).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					UncheckAllFilters();
					PrepareToReparse();
				}
			});

			// The banner lives in the activity layout and is visible only while a filter parameter
			// is set; nothing changes when filtersUrlParam is null.
			LinearLayout filtersBanner = (LinearLayout) activity.findViewById(R.id.filters_banner);
			if(filtersBanner != null && filtersUrlParam != null)
				filtersBanner.setVisibility(filtersUrlParam.trim().equals("") ? View.GONE : View.VISIBLE);

			filtersListView = (ExpandableListView) view.findViewById(R.id.filter_dialog_filter_list);
			filtersListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			// An adapter is set here only for a restored filter list; otherwise fillFilterList
			// builds it later.
			if(filtersList != null){
				filtersAdapter = new FilterAdapter(filtersList);
				filtersListView.setAdapter(filtersAdapter);
			}

			view.findViewById(R.id.filter_dialog_apply_filters).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					ApplyFilters();
				}
			});
			view.findViewById(R.id.filter_dialog_uncheck_filters).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					UncheckAllFilters();
				}
			});

			// Fill order dialog
			final View viewDialogOrder = view.findViewById(R.id.order_dialog_base);
			// A touch anywhere outside the box closes the order dialog.
			viewDialogOrder.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					viewDialogOrder.setVisibility(View.GONE);
					dialogOrderIsVisible = false;
					return true;
				}
			});
			// The box consumes its own touches, so a tap inside it does not reach the outer
			// handler that closes the dialog.
			viewDialogOrder.findViewById(R.id.order_dialog_box).setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			final LinearLayout viewOrderListContainer = (LinearLayout) viewDialogOrder.findViewById(R.id.order_dialog_list);
			// Emptying the container first keeps a repeat call from adding the order rows a second
			// time.
			viewOrderListContainer.removeAllViews();

			String[] orderEntries = getResources().getStringArray(R.array.prefs_list_order_entries);
			// Each order row's index in the container is the order value it selects.
			for (int i = 0; i < orderEntries.length; i++) {
				CheckedTextView viewOrderText = new CheckedTextView(this.activity);
				viewOrderListContainer.addView(viewOrderText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				viewOrderText.setText(orderEntries[i]);
				viewOrderText.setTextColor(Color.BLACK);
				viewOrderText.setMinHeight(nvkMetrics.DIPS_40);
				viewOrderText.setGravity(Gravity.CENTER);
				viewOrderText.setChecked(ListOrder == i);
				viewOrderText.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The order is taken from the row's position in its parent; for example,
						// tapping the third row sets ListOrder to 2.
						ListOrder = ((ViewGroup) v.getParent()).indexOfChild(v);
						// -1 never equals a real ListOrder, so prepareXML downloads fresh data
						// instead of reading the cache.
						lastListOrder = -1;
						listContents.clear();
						page = 0;
						finalPage = false;
						priorFirst = -1;
						appendTriggered = false;
						// Rechecks every row so that only the chosen order shows as checked.
						for (int j = 0; j < viewOrderListContainer.getChildCount(); j++)
							((CheckedTextView) viewOrderListContainer.getChildAt(j)).setChecked(ListOrder == j);
						viewDialogOrder.setVisibility(View.GONE);
						dialogOrderIsVisible = false;
						prepareXML();
					}
				});
			}
			viewDialogOrder.setVisibility(dialogOrderIsVisible ? View.VISIBLE : View.GONE);

			// Content
			progressFooter = (LinearLayout) activity.findViewById(R.id.item_loadinggg);
			viewList = (GridView) view.findViewById(R.id.listItems);

			// One column in portrait, or in landscape narrower than 800; otherwise the layout's
			// own column setting stays.
			if (nvkMetrics.isPortrait)
				viewList.setNumColumns(1);
			else if (nvkMetrics.screenWidth < 800)
				viewList.setNumColumns(1);

			this.listItemAdapter = new ListItemAdapter(this.context, LayoutManager.getLayoutResource("Lists.list_item"), this.listContents);
			viewList.setAdapter(listItemAdapter);
			// The fragment receives scroll events so that it can load further pages.
			viewList.setOnScrollListener(this);
			viewList.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
					onListItemClick((GridView) parent, clickedView, position, id);
				}
			});

			view.findViewById(R.id.lineBorder).setVisibility(View.GONE);

			view.findViewById(R.id.itempreview_view_preview).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					nvkMedia.visualizeClickEvent(v);
					ShowLayout(false);
				}
			});
			viewPreview = (nvkViewPager) view.findViewById(R.id.itempreview_viewpager);
			viewPreview.setClipToPadding(false);
			// Before layout the width is zero, so the pager spacing is computed later from the
			// measured width.
			if (view.getMeasuredWidth() <= 0) {
				// A one-element array lets the repeating runnable keep its retry count.
				final int[] retries = new int[1];
				view.postDelayed(new Runnable() {

					@Override
					public void run() {
						try {
							retries[0]++;
							// Polls every 100 ms for at most 20 tries, about two seconds; for
							// example, a width of 1000 px gives a page margin of 10 px and side
							// padding of 40 px.
							if (retries[0] <= 20) {
								if (view.getMeasuredWidth() <= 0)
									view.postDelayed(this, 100);
								else {
									viewPreview.setPageMargin((int) (view.getMeasuredWidth() * 0.01f));
									viewPreview.setPadding((int) (view.getMeasuredWidth() * 0.04f), 0, (int) (view.getMeasuredWidth() * 0.04f), 0);
								}
							}
						} catch (Exception e) {
							nvkErrorHandler.PrintError(e);
						}
					}
				}, 0);

			} else {
				// When the width is already known, fixed dp spacing is used instead of width
				// fractions.
				viewPreview.setPageMargin(nvkMetrics.DIPS_10);
				viewPreview.setPadding(nvkMetrics.DIPS_25, nvkMetrics.DIPS_10, nvkMetrics.DIPS_25, nvkMetrics.DIPS_10);
			}

			viewPreview.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrollStateChanged(int state) {}

				@Override
				public void onPageSelected(int position) {
					try {
						previewPosition = position;
						ShowHidePreviewNavigationButtons();
						// Selecting the last loaded page, for example position 24 of 25 items,
						// requests the next page when more exist and none is pending.
						if (listContents.size() != 0 && !finalPage && position >= listContents.size() - 1 && !appendTriggered)
							TriggerAppend();
					} catch (Exception e) {
						nvkErrorHandler.PrintError(e);
					}
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					// Keeps the parent from taking over horizontal swipes while the pager scrolls.
					viewPreview.getParent().requestDisallowInterceptTouchEvent(true);
				}
			});
			previewAdapter = new PreviewAdapter();
			viewPreview.setAdapter(previewAdapter);

			// The saved position is restored only while it still lies inside the list, or when the
			// list is empty; at position 0 the arrow state is set here directly.
			if (previewAdapter != null && listContents != null && (listContents.size() == 0 || previewPosition < listContents.size())) {
				viewPreview.setCurrentItem(this.previewPosition);
				if (previewPosition == 0)
					ShowHidePreviewNavigationButtons();
			}

			nvkTextView viewPrevious = (nvkTextView) view.findViewById(R.id.itempreview_previous);
			viewPrevious.isAutoSize = true;
			viewPrevious.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Previous is ignored on the first item or when the list is empty.
					if (listContents.size() > 0 && viewPreview.getCurrentItem() > 0)
						viewPreview.setCurrentItem(viewPreview.getCurrentItem() - 1, true);
				}
			});
			nvkTextView viewNext = (nvkTextView) view.findViewById(R.id.itempreview_next);
			viewNext.isAutoSize = true;
			viewNext.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Next moves forward unless the final page is loaded and the preview already
					// shows the last item.
					if (!finalPage || (finalPage && previewPosition < listContents.size() - 1))
						viewPreview.setCurrentItem(previewPosition + 1, true);
				}
			});
			nvkTextView.AutoSizeGroup(new nvkTextView[] { viewPrevious, viewNext });

			view.findViewById(R.id.itempreview_view_list).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					nvkMedia.visualizeClickEvent(v);
					ShowLayout(true);
				}
			});
			// A saved preference picks the list or the preview layout, with the list as the
			// default.
			boolean showList = context.getSharedPreferences("preferences_data", 0).getBoolean("show_list", true);
			view.findViewById(R.id.itemslist_list_layout).setVisibility(showList ? View.VISIBLE : View.GONE);
			view.findViewById(R.id.itemslist_preview_layout).setVisibility(showList ? View.GONE : View.VISIBLE);

			ShowHideFilterIcon();
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}

	/**
	 * Each restored field has its own try, so an absent or failing key leaves that one field
	 * unchanged and the others are still read.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (savedInstanceState != null) {
			try {
				this.thisFragmentTitle = savedInstanceState.getString("thisFragmentTitle");
			} catch (Exception e) {}
			try {
				this.initialPreURL = savedInstanceState.getString("initialPreUrl");
			} catch (Exception e) {}
			try {
				this.preURL = savedInstanceState.getString("PreUrl");
			} catch (Exception e) {}
			try {
				this.page = savedInstanceState.getInt("page", 0);
			} catch (Exception e) {}
			try {
				this.filtersFile = new File(savedInstanceState.getString("filtersFile"));
			} catch (Exception e) {}
			try {
				this.file = new File(savedInstanceState.getString("file"));
			} catch (Exception e) {}
			try {
				this.linkId = savedInstanceState.getString("linkId");
			} catch (Exception e) {}
			try {
				this.filtersUrlParam = savedInstanceState.getString("filtersUrlParam");
			} catch (Exception e) {}
			try {
				this.finalPage = savedInstanceState.getBoolean("finalPage");
			} catch (Exception e) {}
			try {
				this.hasFilters = savedInstanceState.getBoolean("hasFilters");
			} catch (Exception e) {}
			try {
				this.filtersAreVisible = savedInstanceState.getBoolean("filtersAreVisible");
			} catch (Exception e) {}
			try {
				this.showFiltersOnLoad = savedInstanceState.getBoolean("showFiltersOnLoad");
			} catch (Exception e) {}
			try {
				this.listContents = (ArrayList<ListItem>) savedInstanceState.getSerializable("listContents");
			} catch (Exception e) {}
			try {
				this.filtersList = (ArrayList<FilterGroup>) savedInstanceState.getSerializable("filtersList");
			} catch (Exception e) {}
			Breadcrumbs.UpdateBreadcrumb(getTag(), this.thisFragmentTitle, getArguments());
		}

		ManageViews();

		// Restored items are reused only when the order has not changed; otherwise paging state is
		// reset and the list is fetched again.
		if (this.listContents != null && this.listContents.size() > 0 && lastListOrder == ListOrder) {
			try {
				Breadcrumbs.UpdateBreadcrumb(getTag(), thisFragmentTitle, getArguments());
				this.listItemAdapter.notifyDataSetChanged();
				this.previewAdapter.notifyDataSetChanged();
			} catch (Exception e) {}
		} else
			try {
				// Clearing the list and resetting the paging state makes parseXML treat the next
				// result as page zero.
				listContents.clear();
				page = 0;
				finalPage = false;
				priorFirst = -1;
				appendTriggered = false;
				prepareXML();
			} catch (Exception e) {}
		try {
			// Rebuilds the filter panel from the restored list, or from the cached filters file
			// when the feed has filters.
			fillFilterList();
		} catch (Exception e) {}
		this.firstTimeThisInstance = false;
	}

	/**
	 * Writes the same keys that onViewCreated reads; each put has its own try, so a null file,
	 * whose toString throws, does not skip the remaining values.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		try {
			outState.putString("thisFragmentTitle", this.thisFragmentTitle);
		} catch (Exception e) {}
		try {
			outState.putString("initialPreUrl", this.initialPreURL);
		} catch (Exception e) {}
		try {
			outState.putString("PreUrl", this.preURL);
		} catch (Exception e) {}
		try {
			outState.putInt("page", this.page);
		} catch (Exception e) {}
		try {
			outState.putString("filtersFile", this.filtersFile.toString());
		} catch (Exception e) {}
		try {
			outState.putString("linkId", this.linkId);
		} catch (Exception e) {}
		try {
			outState.putString("file", this.file.toString());
		} catch (Exception e) {}
		try {
			outState.putString("filtersUrlParam", this.filtersUrlParam);
		} catch (Exception e) {}
		try {
			outState.putBoolean("finalPage", this.finalPage);
		} catch (Exception e) {}
		try {
			outState.putBoolean("hasFilters", this.hasFilters);
		} catch (Exception e) {}
		try {
			outState.putBoolean("filtersAreVisible", this.filtersAreVisible);
		} catch (Exception e) {}
		try {
			outState.putBoolean("showFiltersOnLoad", this.showFiltersOnLoad);
		} catch (Exception e) {}
		try {
			outState.putSerializable("listContents", this.listContents);
		} catch (Exception e) {}
		try {
			outState.putSerializable("filtersList", this.filtersList);
		} catch (Exception e) {}
		super.onSaveInstanceState(outState);
	}

	/**
	 * After a pause the fragment is reattached so that its view is rebuilt; the order button in
	 * the activity is shown again and opens the order dialog.
	 */
	@Override
	public void onResume() {
		super.onResume();

		ShowHideFilterIcon();

		if (this.cameFromOnPaused) {
			this.cameFromOnPaused = false;
			ExtendedFragmentManager.ReattachFragment(this);
		}

		try {
			View viewOrderByButton = getActivity().findViewById(R.id.orderby_button);
			viewOrderByButton.setVisibility(View.VISIBLE);
			viewOrderByButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ShowOrderByDialog();
				}
			});
		} catch (Exception e) {}
	}

	/**
	 * Hides the filter icon and order button, recycles view drawables and stops downloads; the
	 * current order is remembered so that returning with the same order can reuse the cached
	 * items.
	 */
	@Override
	public void onPause() {
		super.onPause();
		try {
			((NewMain) activity).disableFilters();
		} catch (Exception e) {}
		try {
			MemoryManagement.RecycleDrawables(this.view);
		} catch (Exception e) {}
		this.cameFromOnPaused = true;
		lastListOrder = ListOrder;

		try {
			activity.findViewById(R.id.orderby_button).setVisibility(View.GONE);
		} catch (Exception e) {}

		nvkRemote.StopAllDownloads();
	}

	/**
	 * Only the visibility changes here; the dialog rows were built by ManageViews.
	 */
	public void ShowOrderByDialog() {
		try {
			view.findViewById(R.id.order_dialog_base).setVisibility(View.VISIBLE);
			dialogOrderIsVisible = true;
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}

	/**
	 * The left arrow is enabled past the first item. The right arrow is disabled only when
	 * finalPage is set and previewPosition is at or past the last index; for example, with 10
	 * items on the final page, position 9 disables it.
	 */
	private void ShowHidePreviewNavigationButtons() {
		try {
			nvkCompatibility.setBackground(view.findViewById(R.id.itempreview_previous), previewPosition > 0 ? R.drawable.button_arrow_left : R.drawable.button_arrow_left_disabled);
			nvkCompatibility.setBackground(view.findViewById(R.id.itempreview_next), finalPage && (!finalPage || previewPosition >= listContents.size() - 1) ? R.drawable.button_arrow_right_disabled : R.drawable.button_arrow_right);
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}

	/**
	 * Persists the choice so that the next ManageViews call opens the same layout.
	 */
	private void ShowLayout(boolean list) {
		try {
			context.getSharedPreferences("preferences_data", 0).edit().putBoolean("show_list", list).commit();
			view.findViewById(R.id.itemslist_list_layout).setVisibility(list ? View.VISIBLE : View.GONE);
			view.findViewById(R.id.itemslist_preview_layout).setVisibility(list ? View.GONE : View.VISIBLE);
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}

	private void ShowHideFilterIcon() {
		try {
			if (this.hasFilters)
				((NewMain) activity).enableFilters();
			else
				((NewMain) activity).disableFilters();
		} catch (Exception e) {}
	}

	/**
	 * The cached first page is parsed directly only when it is under one hour old (3600000 ms) and
	 * no filters, no first-time flag and no order change apply. File.lastModified returns 0 for a
	 * file that does not exist, which forces a download. Otherwise the loading dialog opens and
	 * the filters XML is fetched first, with FiltersXmlDownloaded named as its callback.
	 */
	public void prepareXML() {
		try {
			if (System.currentTimeMillis() - file.lastModified() <= 3600000L && !filtersActive && !firstTimeThisInstance && !hasFilters && lastListOrder == ListOrder)
				this.parseXML();
			else {
				this.DownloaderProgressDialog = nvkDialogs.ProgressDialog(getActivity(), R.layout.dialog_loading);
				new nvkRemote().DownloadFile_Async(filtersFile.toString(), "http://www.shop.example/android/filtersx.php?id=" + linkId, this, "FiltersXmlDownloaded");
			}
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}

	/**
	 * On the downloader error marker, closes the dialog and shows the no-network screen. Otherwise
	 * it deletes the old list cache and downloads the list with the current orderby appended.
	 */
	public void FiltersXmlDownloaded(String response) {
		if (nvkStrings.NullToEmpty(response).equals("#!DOWNLOADER_ERROR!#")) {
			try {
				this.DownloaderProgressDialog.dismiss();
			} catch (Exception e) {}
			ExtendedFragmentManager.ShowFragment(FRAGMENT.NO_NETWORK, null, null);
		} else {
			if (this.file.exists())
				try {
					this.file.delete();
				} catch (Exception e) {// Something weird happened, deleting of the listx file failed.
					nvkErrorHandler.PrintError(e);
				}

			new nvkRemote().DownloadFile_Async(file.toString(), preURL + "&orderby=" + String.valueOf(ListOrder), this, "XmlDownloaded");
		}
	}

	/**
	 * Parses the freshly downloaded list before dismissing the loading dialog; the error marker
	 * shows the no-network screen instead.
	 */
	public void XmlDownloaded(String response) {
		if (nvkStrings.NullToEmpty(response).equals("#!DOWNLOADER_ERROR!#")) {
			try {
				this.DownloaderProgressDialog.dismiss();
			} catch (Exception e) {}
			ExtendedFragmentManager.ShowFragment(FRAGMENT.NO_NETWORK, null, null);
		} else {
			this.parseXML();
			try {
				this.DownloaderProgressDialog.dismiss();
			} catch (Exception e) {}
		}
	}

	/**
	 * Parses only when listContents is empty, so repeat calls with items present just refresh
	 * filters and the title. On any failure the error is posted and this screen is popped from the
	 * back stack.
	 */
	public void parseXML() {
		try {
			String parserTitle = "";
			if (this.listContents.isEmpty()) {
				page = 0;
				LinkxParser linkxParser = new LinkxParser();
				InputStream XMLFile = new BufferedInputStream(new FileInputStream(this.file));
				this.listContents = linkxParser.returnListItems(XMLFile, this.file);
				// A page holds 25 items, and a 26th means more follow. For example, 26 items are
				// trimmed to 25 with finalPage false, 25 items also leave finalPage false, and 10
				// items set finalPage true.
				if (this.listContents.size() == 26) {
					this.listContents.remove(25);
					this.finalPage = false;
				} else
					this.finalPage = this.listContents.size() < 25;

				// Both adapters are rebuilt because listContents now points to a new list.
				previewAdapter = new PreviewAdapter();
				viewPreview.setAdapter(previewAdapter);
				listItemAdapter = new ListItemAdapter(this.context, LayoutManager.getLayoutResource("Lists.list_item"), this.listContents);
				((GridView) view.findViewById(R.id.listItems)).setAdapter(listItemAdapter);

				// Check if there are filters and show filters button.
				this.hasFilters = linkxParser.hasFilters;
				ShowHideFilterIcon();

				// The grid is hidden behind the panel, and filtersAreVisible is cleared first so
				// that ShowFilterDialog opens the panel instead of closing it.
				if (this.showFiltersOnLoad) {
					((GridView) view.findViewById(R.id.listItems)).setVisibility(View.INVISIBLE);
					filtersAreVisible = false;
					ShowFilterDialog();
				}
				parserTitle = linkxParser.pageTitle;
				this.listItemAdapter.notifyDataSetChanged();
				this.previewAdapter.notifyDataSetChanged();
			}

			try {
				fillFilterList();
			} catch (Exception e) {}

			// Checks the filters that filtersUrlParam already names, so the panel matches the
			// current request.
			CheckPredefinedFilters();

			// The feed's title is used only when no title was passed in.
			if (nvkStrings.NullToEmpty(thisFragmentTitle).equals(""))
				thisFragmentTitle = parserTitle;

			Breadcrumbs.UpdateBreadcrumb(getTag(), thisFragmentTitle, getArguments());
		} catch (Exception e) {
			nvkErrorHandler.PostError(e);
			ExtendedFragmentManager.PopBackStack();
		}
	}

	/**
	 * On API 11 and above, the grid reports its own column count. On older versions the count is
	 * the grid width divided by the width of the first child, for example 720 / 360 = 2, or
	 * AUTO_FIT when nothing is measured yet.
	 */
	private int getNumColumnsCompat() {
		int numColumns = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			numColumns = getNumColumnsCompat11();
		} else {
			int columnWidth = 0;
			int children = ((GridView) view.findViewById(R.id.listItems)).getChildCount();
			if (children > 0) {
				columnWidth = ((GridView) view.findViewById(R.id.listItems)).getChildAt(0).getMeasuredWidth();
				if (columnWidth > 0)
					numColumns = ((GridView) view.findViewById(R.id.listItems)).getWidth() / columnWidth;
			}
			if (numColumns <= 0)
				numColumns = GridView.AUTO_FIT;
		}
		return numColumns;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private int getNumColumnsCompat11() {
		return ((GridView) view.findViewById(R.id.listItems)).getNumColumns();
	}

	/**
	 * Resets the paging flags, then opens the item screen for the tapped item's subcode with its
	 * title.
	 */
	public void onListItemClick(GridView listview, View view, int position, long id) {
		priorFirst = -1;
		appendTriggered = false;
		finalPage = false;
		try {
			ListItem selectedListItem = this.listContents.get(position);
			Bundle fragmentData = new Bundle();
			fragmentData.putString("passedPreURL", "http://www.shop.example/android/itemx.php?id=" + selectedListItem.subcode);
			fragmentData.putString("passedArgument", selectedListItem.subcode);
			fragmentData.putString("passedFragmentTitle", selectedListItem.title);
			ExtendedFragmentManager.ShowFragment(FRAGMENT.ITEM, fragmentData, this.listContents.get(position).title);
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}

	/**
	 * Opens a new list screen for the same id, built from the plain list URL without any filter
	 * parameters.
	 */
	public void sendFiltersToHell(View view) {
		try {
			Bundle fragmentData = new Bundle();
			fragmentData.putString("passedPreURL", "http://www.shop.example/android/listx.php?id=" + linkId);
			fragmentData.putString("passedArgument", linkId);
			fragmentData.putString("passedFragmentTitle", this.thisFragmentTitle);
			ExtendedFragmentManager.ShowFragment(FRAGMENT.ITEMS_LIST, fragmentData, this.thisFragmentTitle);
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}

	public void onScrollStateChanged(AbsListView listView, int scrollState) {}

	/**
	 * The guard is set before anything else, so scroll and page events arriving during the load do
	 * not request the same page twice.
	 */
	private void TriggerAppend() {
		try {
			this.appendTriggered = true;
			this.page += 1;
			// Each page of each order gets its own cache file: the page number and the order follow the hash
			// of preURL.
			this.fileAppend = new File(nvkLocalFiles.CacheDirectory + (this.filtersActive ? "pc1_filter-listx###.xml" : "pc1_listx###.xml").replace("###", nvkLocalFiles.MD5Filename(this.preURL) + "page" + this.page.toString() + "order" + ListOrder));
			// The footer shows until parseAppendXML finishes or the download reports an error.
			this.progressFooter.setVisibility(View.VISIBLE);
			// A page cached under one hour ago is parsed directly, unless filtersActive; otherwise
			// it is downloaded with the page number and orderby.
			if (System.currentTimeMillis() - fileAppend.lastModified() <= 3600000L && !filtersActive)
				try {
					parseAppendXML();
				} catch (Exception e) {
					e.printStackTrace();
				}
			else
				new nvkRemote().DownloadFile_Async(fileAppend.toString(), preURL + "&page=" + page.toString() + "&orderby=" + String.valueOf(ListOrder), this, "AppendXmlDownloaded");
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}

	/**
	 * More is wanted when the last visible position reaches the end, for example first 20 plus 5
	 * visible with 25 total; priorFirst stops the same scroll position from firing twice.
	 */
	public void onScroll(AbsListView absListView, int firstVisible, int visibleCount, int totalCount) {
		if (totalCount != 0) {
			boolean bWantMore = false;
			if (firstVisible + visibleCount >= totalCount)
				bWantMore = true;
			try {
				if (!this.finalPage && bWantMore && firstVisible != this.priorFirst && !appendTriggered) {
					this.priorFirst = firstVisible;
					TriggerAppend();
				}
			} catch (Exception e) {
				nvkErrorHandler.PrintError(e);
			}
		}
	}

	/**
	 * On the error marker only the footer is hidden, and appendTriggered is left set.
	 */
	public void AppendXmlDownloaded(String response) {
		if (nvkStrings.NullToEmpty(response).equals("#!DOWNLOADER_ERROR!#"))
			try {
				this.progressFooter.setVisibility(View.GONE);
			} catch (Exception e) {}
		else
			parseAppendXML();
	}

	/**
	 * Here finalPage is true unless exactly 26 items arrive; 26 are trimmed to 25 and appended to
	 * the shared list, then both adapters refresh and the append guard is cleared.
	 */
	public void parseAppendXML() {
		try {
			InputStream XMLFile = new BufferedInputStream(new FileInputStream(this.fileAppend));
			LinkxParser linkxParser = new LinkxParser();
			ListItems appendListItems = linkxParser.returnListItems(XMLFile, this.fileAppend);
			finalPage = appendListItems.size() != 26;
			if (appendListItems.size() == 26)
				appendListItems.remove(25);

			for (ListItem lItem : appendListItems)
				this.listContents.add(lItem);

			this.listItemAdapter.notifyDataSetChanged();
			this.previewAdapter.notifyDataSetChanged();
			this.progressFooter.setVisibility(View.GONE);
			this.appendTriggered = false;
			// The right arrow uses the pager's current item, so it follows the same rule as
			// ShowHidePreviewNavigationButtons.
			nvkCompatibility.setBackground(view.findViewById(R.id.itempreview_next), finalPage && (!finalPage || viewPreview.getCurrentItem() >= listContents.size() - 1) ? R.drawable.button_arrow_right_disabled : R.drawable.button_arrow_right);
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}

	/**
	 * Toggles the panel, refilling the filter list before showing it.
	 */
	public void ShowFilterDialog() {
		try {
			if (!filtersAreVisible) {
				fillFilterList();
				SlideFilters(true);
			} else
				SlideFilters(false);
		} catch (Exception e) {}
	}

	/**
	 * An existing filter list gets a new adapter. Otherwise, when the feed has filters, the list
	 * is parsed from the cached filters file; with neither, the panel is left as it is.
	 */
	public void fillFilterList() {
		try {
			if (filtersList != null && filtersList.size() > 0) {
				filtersAdapter = new FilterAdapter(filtersList);
				filtersChanged = true;
				filtersListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				filtersListView.setAdapter(filtersAdapter);
				filtersListView.setOnChildClickListener(new OnChildClickListener() {

					public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
						// Checking a child that was unchecked clears the group's own check; the
						// child is then toggled either way.
						if (!filtersList.get(groupPosition).getFilter(childPosition).getFilterIsChecked())
							filtersList.get(groupPosition).setChecked(false);
						filtersList.get(groupPosition).getFilter(childPosition).switchCheck();
						filtersAdapter.notifyDataSetChanged();
						return false;
					}
				});
			} else if (hasFilters)
				try {
					FiltersParser fp = new FiltersParser();
					filtersList = fp.parse(new BufferedInputStream(new FileInputStream(filtersFile)));
					filtersAdapter = new FilterAdapter(filtersList);
					filtersListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
					filtersListView.setIndicatorBounds(8, 30);
					filtersListView.setAdapter(filtersAdapter);
					filtersListView.setOnChildClickListener(new OnChildClickListener() {

						public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
							if (!filtersList.get(groupPosition).getFilter(childPosition).getFilterIsChecked())
								filtersList.get(groupPosition).setChecked(false);
							filtersList.get(groupPosition).getFilter(childPosition).switchCheck();
							filtersAdapter.notifyDataSetChanged();
							return false;
						}
					});

				} catch (Exception e) {
					nvkErrorHandler.PrintError(e);
				}
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}

	/**
	 * Each group marks the filters that the current filter parameter string names.
	 */
	private void CheckPredefinedFilters() {
		try {
			if (filtersList != null) {
				for (int index = 0; index < filtersList.size(); index++)
					filtersList.get(index).SetCheckedByUrl(this.filtersUrlParam);
			}
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}

	/**
	 * Concatenates every group's selected-filter fragment. With nothing selected and
	 * filtersChanged false, it only closes the panel; otherwise it rebuilds preURL from linkId,
	 * the filters and the order, then reloads.
	 */
	private void ApplyFilters() {
		try {
			filtersUrlParam = "";
			for (int index = 0; index < filtersList.size(); index++)
				filtersUrlParam += filtersList.get(index).returnSelectedFilters();

			if (filtersUrlParam.equals("") && !filtersChanged) {
				SlideFilters(false);
				return;
			}

			preURL = "http://www.shop.example/android/listx.php?id=" + linkId + filtersUrlParam + "&orderby=" + String.valueOf(ListOrder);

			PrepareToReparse();
			SlideFilters(false);
			ExtendedFragmentManager.updateDebug(preURL);
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}

	/**
	 * Restores the unfiltered URL with the current order; each group is marked checked as a whole
	 * and its children are unchecked.
	 */
	private void UncheckAllFilters() {
		try {
			filtersUrlParam = "";
			preURL = initialPreURL + "&orderby=" + String.valueOf(ListOrder);
			Iterator<FilterGroup> itFilter = filtersList.iterator();
			while (itFilter.hasNext()) {
				FilterGroup fg = itFilter.next();
				fg.setChecked(true);
				fg.uncheckFilters();
			}
			filtersAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}

	/**
	 * Deleting the cache file makes its lastModified 0, so prepareXML downloads again; clearing
	 * the list makes parseXML rebuild the adapters from page zero.
	 */
	private void PrepareToReparse() {
		try {
			file.delete();
		} catch (Exception e) {}
		try {
			listContents.clear();
			prepareXML();
			activity.findViewById(R.id.filters_banner).setVisibility(this.filtersUrlParam.trim().equals("") ? View.GONE : View.VISIBLE);
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}

	/**
	 * Returns true when the back key closed a panel the user opened; a panel opened on load is not
	 * consumed, and both flags are cleared instead.
	 */
	public boolean SendBackKey() {
		boolean retVal = false;
		if (this.filtersAreVisible && !this.showFiltersOnLoad) {
			retVal = true;
			try {
				SlideFilters(false);
			} catch (Exception e) {}
		} else {
			showFiltersOnLoad = false;
			filtersAreVisible = false;
		}
		return retVal;
	}

	/**
	 * Closing always drops showFiltersOnLoad, so the panel will not reopen on the next parse.
	 */
	public void SlideFilters(boolean ShowIt) {
		filtersAreVisible = ShowIt;
		if (!filtersAreVisible)
			showFiltersOnLoad = false;

		try {
			final View viewDialog = view.findViewById(R.id.filter_dialog_base);
			viewDialog.bringToFront();
			// Fades from 0 to 1 when showing and from 1 to 0 when hiding, over 300 ms.
			AlphaAnimation alpha = new AlphaAnimation(filtersAreVisible ? 0f : 1f, !filtersAreVisible ? 0f : 1f);
			alpha.setDuration(300);
			alpha.setRepeatCount(0);
			alpha.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationStart(Animation animation) {}

				public void onAnimationRepeat(Animation animation) {}

				// Visibility is set only after the fade; closing also shows the grid and pager
				// again, which parseXML hid when the panel was opened on load.
				public void onAnimationEnd(Animation animation) {
					viewDialog.setVisibility(filtersAreVisible ? View.VISIBLE : View.GONE);
					if (!filtersAreVisible) {
						view.findViewById(R.id.listItems).setVisibility(View.VISIBLE);
						viewPreview.setVisibility(View.VISIBLE);
					}
				}
			});

			// Clearing the animation first replaces any fade that is still running.
			viewDialog.clearAnimation();
			viewDialog.startAnimation(alpha);
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}

	/**
	 * Grid adapter over listContents that binds through LayoutManager's view holder.
	 */
	private class ListItemAdapter extends ArrayAdapter<ListItem> {

		private int layoutResource;
		private LayoutInflater layoutInflater;

		public ListItemAdapter(Context context, int layoutResource, ArrayList<ListItem> passedListItems) {
			super(context, layoutResource, passedListItems);
			this.layoutResource = layoutResource;
			try {
				// The divider in the activity is visible only when the grid shows more than one
				// column.
				activity.findViewById(R.id.lineBorder).setVisibility(getNumColumnsCompat() > 1 ? View.VISIBLE : View.GONE);
			} catch (Exception e) {}
			this.layoutInflater = (LayoutInflater) ItemsListScreen.this.activity.getSystemService("layout_inflater");
		}

		public View getView(int position, View contentView, ViewGroup parent) {
			LayoutManager.ListItemLayoutViewHolder holder;
			// Recycled rows keep their holder in the view tag, so lookups happen only on
			// inflation.
			if (contentView == null)
				holder = new LayoutManager.ListItemLayoutViewHolder();
			else
				holder = (LayoutManager.ListItemLayoutViewHolder) contentView.getTag();

			if (contentView == null) {
				contentView = layoutInflater.inflate(this.layoutResource, parent, false);
				holder.viewIcon = (ImageView) contentView.findViewById(R.id.list_item_icon);
				holder.viewTitle = (nvkTextView) contentView.findViewById(R.id.list_item_product_title);
				holder.viewCategory = (nvkTextView) contentView.findViewById(R.id.list_item_product_category);
				holder.viewCode = (nvkTextView) contentView.findViewById(R.id.list_item_per_number);
				holder.viewPriceOld = (nvkTextView) contentView.findViewById(R.id.list_item_price_old);
				holder.viewPrice = (nvkTextView) contentView.findViewById(R.id.list_item_price);
				contentView.setTag(holder);
			}

			try {
				final ListItem selectedListItem = listContents.get(position);

				String price = selectedListItem.price;
				// An empty, "0" or "0.00" price is shown as the exhausted text instead of a number.
				if (price == null || price.equals("") || price.equals("0") || price.equals("0.00"))
					price = getString(R.string.detailed_item_exhausted);
				else
					price = new StringBuilder(String.valueOf(String.format("%.2f", Float.parseFloat(price)))).append("€").toString();

				// The old price is blank when it is absent or zero; otherwise it is formatted with
				// two decimals in the default locale, for example "12.5" becomes "12.50€".
				String old_price = selectedListItem.priceOld;
				if (old_price == null || old_price.equals("") || old_price.equals("0") || old_price.equals("0.00"))
					old_price = "";
				else
					old_price = new StringBuilder(String.valueOf(String.format("%.2f", Float.parseFloat(old_price)))).append("€").toString();

				// The category line joins subCat2 with " - " only when subCat2 is not empty, for
				// example "Games - PC".
				LayoutManager.ApplyListItemLayout_ViewContent(holder, selectedListItem.image, selectedListItem.title, new StringBuilder(String.valueOf(selectedListItem.category)).append(selectedListItem.subCat2.length() > 0 ? " - " : "").append(selectedListItem.subCat2).toString(), null, selectedListItem.id, price, old_price, null);
				// The badge opens the intent that UrlParser builds from supercodeList, if any.
				contentView.findViewById(R.id.list_item_is_supercode).setVisibility(selectedListItem.isSupercode ? View.VISIBLE : View.INVISIBLE);

				contentView.findViewById(R.id.list_item_is_supercode).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						nvkMedia.visualizeClickEvent(v);
						try {
							if (!nvkStrings.NullToEmpty(selectedListItem.supercodeList).equals("")) {
								Intent intent = UrlParser.ParseUrlString(selectedListItem.supercodeList);
								if (intent != null)
									ItemsListScreen.this.startActivity(intent);
							}
						} catch (Exception e) {
							nvkErrorHandler.PrintError(e);
						}
					}
				});
			} catch (Exception e) {
				nvkErrorHandler.PrintError(e);
			}
			// Every bind plays a 200 ms flip on the row.
			nvkAnimations.FlipFromMiddle(contentView, 200, null);
			return contentView;
		}
	}

	/**
	 * Builds one pager page per item in listContents, inflated fresh each time; no pager state is
	 * saved.
	 */
	public class PreviewAdapter extends PagerAdapter {

		private LayoutInflater layoutInflater = (LayoutInflater) ItemsListScreen.this.activity.getSystemService("layout_inflater");
		private int layoutResource = LayoutManager.getLayoutResource("ItemsListScreen.preview_layout");

		public boolean isViewFromObject(View view, Object object) {
			// Pages are the inflated views themselves, so the key returned by instantiateItem is
			// compared directly.
			return view == (View) object;
		}

		public int getCount() {
			// The count follows the shared list, so notifyDataSetChanged after an append adds
			// pages.
			return listContents == null ? 0 : listContents.size();
		}

		public void startUpdate(ViewGroup container) {}

		public Object instantiateItem(ViewGroup pager, int position) {
			// Binds one preview page; a failure while binding is logged, and the partly built view
			// is still returned.
			final ListItem selectedListItem = listContents.get(position);

			final LinearLayout contentView = (LinearLayout) layoutInflater.inflate(layoutResource, pager, false);
			final ImageView viewLoading = (ImageView) contentView.findViewById(R.id.list_item_loading);
			final ImageView viewIcon = (ImageView) contentView.findViewById(R.id.list_item_icon);
			ImageView viewRatingImage = (ImageView) contentView.findViewById(R.id.list_item_rating_image);
			ImageView viewIsSupercode = (ImageView) contentView.findViewById(R.id.list_item_is_supercode);

			nvkTextView viewTitle = (nvkTextView) contentView.findViewById(R.id.list_item_product_title);
			nvkTextView viewAvailability = (nvkTextView) contentView.findViewById(R.id.list_item_product_availability);
			nvkTextView viewCategory = (nvkTextView) contentView.findViewById(R.id.list_item_product_category);
			nvkTextView viewDeveloper = (nvkTextView) contentView.findViewById(R.id.list_item_product_developer);
			nvkTextView viewCode = (nvkTextView) contentView.findViewById(R.id.list_item_per_number);
			nvkTextView viewPriceOld = (nvkTextView) contentView.findViewById(R.id.list_item_price_old);
			nvkTextView viewPrice = (nvkTextView) contentView.findViewById(R.id.list_item_price);

			try {
				viewIsSupercode.setVisibility(selectedListItem.isSupercode ? View.VISIBLE : View.INVISIBLE);

				viewIsSupercode.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						nvkMedia.visualizeClickEvent(v);
						try {
							if (!nvkStrings.NullToEmpty(selectedListItem.supercodeList).equals("")) {
								Intent intent = UrlParser.ParseUrlString(selectedListItem.supercodeList);
								if (intent != null)
									startActivity(intent);
							}
						} catch (Exception e) {
							nvkErrorHandler.PrintError(e);
						}
					}
				});

				String price = selectedListItem.price;
				if (price == null || price.equals("") || price.equals("0") || price.equals("0.00"))
					price = getString(R.string.detailed_item_exhausted);
				else
					price = new StringBuilder(String.valueOf(String.format("%.2f", Float.parseFloat(price)))).append("€").toString();
				String old_price = selectedListItem.priceOld;
				if (old_price == null || old_price.equals("") || old_price.equals("0") || old_price.equals("0.00"))
					old_price = "";
				else
					old_price = new StringBuilder(String.valueOf(String.format("%.2f", Float.parseFloat(old_price)))).append("€").toString();

				// The spinner turns until the image download calls onFinishRunnable, which hides
				// it and fades the image in.
				nvkAnimations.RotateInfinately(viewLoading, 1000);

				// The tag is cleared before a new download so that the recycled view starts
				// without the earlier image's tag.
				viewIcon.setTag(null);
				if (selectedListItem.normalImage != null) {
					new nvkImageDownloader().DownloadImage(viewIcon, selectedListItem.normalImage, false).onFinishRunnable = new Runnable() {

						@Override
						public void run() {
							try {
								viewLoading.clearAnimation();
								viewLoading.setVisibility(View.GONE);
								nvkAnimations.FadeIn(viewIcon, 400);
							} catch (Exception e) {}
						}
					};

					viewIcon.setVisibility(View.VISIBLE);
				} else {
					viewIcon.setVisibility(View.INVISIBLE);
					viewLoading.clearAnimation();
					viewLoading.setVisibility(View.GONE);
				}

				// The rating image is hidden when its name marks grade zero, and downloaded only
				// when a name is present.
				viewRatingImage.setVisibility(nvkStrings.NullToEmpty(selectedListItem.RatingImage).contains("product_grade0.png") ? View.GONE : View.VISIBLE);
				if (!nvkStrings.NullToEmpty(selectedListItem.RatingImage).equals(""))
					try {
						new nvkImageDownloader().DownloadImage(viewRatingImage, selectedListItem.RatingImage, false, true, 0, 0, true);
					} catch (Exception e) {}
				if (selectedListItem.id == null || selectedListItem.id.trim().equals("")) {
					viewCode.setVisibility(View.GONE);
				} else {
					viewCode.isAutoSize = true;
					// Sizes scale by the tablet factors only on tablets.
					viewCode.maxTextSize = (int) (nvkMetrics.TEXT_SIZE_LARGE * (nvkMetrics.isTablet ? nvkMetrics.TABLET_TEXT_TITLE_FACTOR : 1.0f));
					viewCode.setText(selectedListItem.id);
					viewCode.setVisibility(View.VISIBLE);
				}

				if (selectedListItem.title == null || selectedListItem.title.trim().equals("")) {
					viewTitle.setVisibility(View.GONE);
				} else {
					viewTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (nvkMetrics.TEXT_SIZE_LARGE * (nvkMetrics.isTablet ? nvkMetrics.TABLET_TEXT_TITLE_FACTOR : 1.0f)));
					viewTitle.setText(selectedListItem.title);
					viewTitle.setVisibility(View.VISIBLE);
				}

				if (nvkStrings.NullToEmpty(selectedListItem.developer).length() > 0) {
					viewDeveloper.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (nvkMetrics.TEXT_SIZE_DEFAULT * (nvkMetrics.isTablet ? nvkMetrics.TABLET_TEXT_CATEGORY_FACTOR : 1.0f)));
					viewDeveloper.setText(selectedListItem.developer);
					viewDeveloper.setVisibility(View.VISIBLE);
				} else
					viewDeveloper.setVisibility(View.GONE);

				String categoryText = new StringBuilder(String.valueOf(nvkStrings.NullToEmpty(selectedListItem.category))).append(nvkStrings.NullToEmpty(selectedListItem.subCat2).length() > 0 ? " - " : "").append(nvkStrings.NullToEmpty(selectedListItem.subCat2)).toString();
				if (categoryText.length() > 0) {
					viewCategory.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (nvkMetrics.TEXT_SIZE_DEFAULT * (nvkMetrics.isTablet ? nvkMetrics.TABLET_TEXT_CATEGORY_FACTOR : 1.0f)));
					viewCategory.setText(categoryText);
					viewCategory.setVisibility(View.VISIBLE);
				} else
					viewCategory.setVisibility(View.GONE);

				if (nvkStrings.NullToEmpty(selectedListItem.availability).length() > 0) {
					viewAvailability.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (nvkMetrics.TEXT_SIZE_DEFAULT * (nvkMetrics.isTablet ? nvkMetrics.TABLET_TEXT_CATEGORY_FACTOR : 1.0f)));
					viewAvailability.setText(selectedListItem.availability);
					viewAvailability.setVisibility(View.VISIBLE);
				} else
					viewAvailability.setVisibility(View.GONE);

				if (!old_price.trim().equals("")) {
					viewPriceOld.isAutoSize = true;
					viewPriceOld.maxTextSize = (int) (nvkMetrics.TEXT_SIZE_LARGE * (nvkMetrics.isTablet ? nvkMetrics.TABLET_TEXT_PRICE_FACTOR : 1.0f));
					// The old price is struck through beside the current price.
					viewPriceOld.setPaintFlags(viewPriceOld.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					viewPriceOld.setText(old_price);
					viewPriceOld.setVisibility(View.VISIBLE);
				} else {
					viewPriceOld.isAutoSize = false;
					viewPriceOld.setVisibility(View.GONE);
				}

				viewPrice.isAutoSize = true;
				viewPrice.maxTextSize = (int) (nvkMetrics.TEXT_SIZE_LARGE * (nvkMetrics.isTablet ? nvkMetrics.TABLET_TEXT_PRICE_FACTOR : 1.0f));
				viewPrice.setText(price);
				viewPrice.setVisibility(View.VISIBLE);

				// Tapping the image resets the paging flags and opens the item screen, as a grid
				// tap does.
				viewIcon.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							nvkMedia.visualizeClickEvent(contentView.findViewById(R.id.list_item_icon_overlay));
							appendTriggered = false;
							finalPage = false;
							try {
								Bundle fragmentData = new Bundle();
								fragmentData.putString("passedPreURL", "http://www.shop.example/android/itemx.php?id=" + selectedListItem.subcode);
								fragmentData.putString("passedArgument", selectedListItem.subcode);
								fragmentData.putString("passedFragmentTitle", selectedListItem.title);
								ExtendedFragmentManager.ShowFragment(FRAGMENT.ITEM, fragmentData, selectedListItem.title);
							} catch (Exception e) {
								nvkErrorHandler.PrintError(e);
							}
						} catch (Exception e) {}
					}
				});

				((ViewPager) pager).addView(contentView, 0);
			} catch (Exception e) {
				nvkErrorHandler.PrintError(e);
			}

			return contentView;
		}

		/**
		 * Both overloads cover the ViewGroup and View forms of PagerAdapter.destroyItem.
		 */
		public void destroyItem(ViewGroup pager, int position, Object view) {
			destroyItemPagerAdapter(pager, view);
		}

		public void destroyItem(View pager, int position, Object view) {
			destroyItemPagerAdapter(pager, view);
		}

		/**
		 * Recycles drawables, empties the page, removes it from the pager, then asks the VM for
		 * garbage collection.
		 */
		private void destroyItemPagerAdapter(View pager, Object view) {
			MemoryManagement.RecycleDrawables((View) view);
			((ViewGroup) view).removeAllViews();
			((ViewPager) pager).removeView((View) view);
			try {
				System.gc();
			} catch (Exception e) {}
		}
		
		public void finishUpdate(ViewGroup container) {}
		public void restoreState(Parcelable state, ClassLoader loader) {}
		/**
		 * Returning null means the pager restores nothing; the items come back from the fragment's
		 * saved bundle.
		 */
		public Parcelable saveState() {
			return null;
		}
	}

	/**
	 * Groups and children come from the list passed in, while the group count reads the fragment's
	 * filtersList; every construction here passes that same list.
	 */
	private class FilterAdapter extends BaseExpandableListAdapter {

		private ArrayList<FilterGroup> filtersBundle;

		public FilterAdapter(ArrayList<FilterGroup> filters) {
			this.filtersBundle = filters;
		}

		public long getChildId(int groupPosition, int childPosition) {
			// Every id is 0, and hasStableIds returns false.
			return 0;
		}

		public int getChildrenCount(int groupPosition) {
			int retVal = 0;
			try {
				// A missing group yields zero children.
				retVal = this.filtersBundle.get(groupPosition).filterCount();
			} catch (Exception e) {}
			return retVal;
		}

		public Object getChild(int groupPosition, int childPosition) {
			return this.filtersBundle.get(groupPosition).getFilter(childPosition);
		}

		public int getGroupCount() {
			int retVal = 0;
			try {
				retVal = filtersList.size();
			} catch (Exception e) {}
			return retVal;
		}

		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) ItemsListScreen.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.itemslist_filter_row, parent, false);
			}
			try {
				nvkTextView filter = (nvkTextView) convertView.findViewById(R.id.filter_row);
				filter.setText(this.filtersBundle.get(groupPosition).getFilter(childPosition).getFilterName());
				CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.filter_checked);
				checkBox.setChecked(this.filtersBundle.get(groupPosition).getFilter(childPosition).getFilterIsChecked());
			} catch (Exception e) {
				nvkErrorHandler.PrintError(e);
			}
			return convertView;
		}

		public Object getGroup(int groupPosition) {
			try {
				return this.filtersBundle.get(groupPosition);
			} catch (Exception e) {}
			// Returns 0 when the group index is out of range.
			return 0;
		}

		public long getGroupId(int groupPosition) {
			return 0;
		}

		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) ItemsListScreen.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.itemslist_filter_cat_row, parent, false);
			}
			try {
				ImageView im = (ImageView) convertView.findViewById(R.id.filter_list_image_selector);
				// The arrow image reflects whether the group is expanded.
				im.setImageResource(isExpanded ? R.drawable.itemlist_arrow_filter_list_grey : R.drawable.itemlist_arrow_filter_list_down_grey);
				nvkTextView filter = (nvkTextView) convertView.findViewById(R.id.filter_category);
				filter.setText(this.filtersBundle.get(groupPosition).getFilterTitle());
				CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.filter_checked);
				checkBox.setChecked(this.filtersBundle.get(groupPosition).isChecked());
				// Checking a group checkbox unchecks all of its children and refreshes; unchecking
				// only records the state.
				checkBox.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						filtersBundle.get(groupPosition).setChecked(cb.isChecked());
						if (cb.isChecked()) {
							filtersBundle.get(groupPosition).uncheckFilters();
							filtersAdapter.notifyDataSetChanged();
						}
					}
				});
			} catch (Exception e) {
				nvkErrorHandler.PrintError(e);
			}
			return convertView;
		}

		public boolean hasStableIds() {
			return false;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
}
