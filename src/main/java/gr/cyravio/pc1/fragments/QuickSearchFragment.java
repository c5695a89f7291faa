/*
 * Drives a two-stage product search. While the user types, text of four or more characters is
 * debounced by a Timer and sent as a suggestion query whose JSON reply fills the list view. The
 * categories and developers in that reply become checkbox filters, which are cached per query in
 * cachedQData. Pressing search, or picking a recent query, starts a full search instead: its
 * downloaded result is parsed into searchItems and shown in the grid 25 items at a time as the
 * user scrolls. The static fields isPausedFromSearch, storeLastPauseQuery and BUNDLE_DATA_OBJECT
 * let onStart rebuild a full search that onPause saved. Recent queries are kept in shared
 * preferences as one marker-joined string.
 */
package gr.cyravio.pc1.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import gr.cyravio.pc1.R;
import gr.cyravio.pc1.adapters.QuickSearchAdapter;
import gr.cyravio.pc1.objects.XMLDownloaderTask;
import gr.cyravio.pc1.parsers.SRParser;
import gr.cyravio.pc1.statics.Breadcrumbs;
import gr.cyravio.pc1.statics.ExtendedFragmentManager;
import gr.cyravio.pc1.statics.ExtendedFragmentManager.FRAGMENT;
import gr.cyravio.pc1.statics.LayoutManager;
import gr.cyravio.pc1.statics.SlidingDrawerMain;
import gr.cyravio.pc1.structures.QResult;
import gr.cyravio.pc1.structures.QuickSearchRecentQueries;
import gr.cyravio.pc1.structures.SearchItems;
import gr.cyravio.pc1.structures.SearchResult;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkKeyboard;
import gr.cyravio.statics.nvkMetrics;
import gr.cyravio.statics.nvkStrings;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuickSearchFragment extends ListFragment {
	/**
	 * Static map from a full-search query to a Hashtable holding page under key 1, finalPage under
	 * key 2 and the SearchItems under key 3. onPause fills it; onStart and performSearchResults
	 * read it to rebuild the grid without downloading. Being static, it outlives this fragment
	 * instance.
	 */
	public static Hashtable<String, Object> BUNDLE_DATA_OBJECT = new Hashtable<String, Object>();
	private View view;
	/**
	 * Milliseconds hideFiltersLabel waits before runHideFilters scrolls each filter row past its
	 * label.
	 */
	private long AUTO_HIDE_FILTERS_DELAY = 1500;
	private EditText etSearchText;
	private ProgressBar searchProgress;
	private TextView tvEmptyItems;
	private LinearLayout wrapperQuickSFilters;
	private LinearLayout wrapperCategories;
	private LinearLayout wrapperDevelopers;
	private TextView tvBadgeCategories;
	private TextView tvBadgeDevelopers;
	private TextView tvQuickFilterLabel2;
	private TextView tvQuickFilterLabel1;
	private HorizontalScrollView hsvDevelopers;
	private HorizontalScrollView hsvCategories;
	private QuickSearchAdapter quickSearchAdapter;
	private QuickSearchRecentQueries quickSearchRecentQueries;
	private LinearLayout wrapperSearchList;
	private GridView gridViewSearch;
	private SlidingDrawerMain slidingDrawerMain;
	// emulate cache of datasets
	private Hashtable<String, ResultsFilterObject> cachedQData = new Hashtable<String, ResultsFilterObject>();
	/**
	 * Holds the pending SendQuery. A cancelled java.util.Timer cannot schedule again, so every
	 * cancel here is followed by a new Timer before the next schedule.
	 */
	private Timer timerScheduleQuery = null;
	/**
	 * Y position of the last ACTION_DOWN on the suggestion list or grid, compared with later moves
	 * to decide whether to slide the filter bar.
	 */
	private float mInitialY;
	private ImageView imShowFilters;
	/**
	 * True while full-search results are shown. initUIPerformSearch sets it; refreshSearch,
	 * onTextChangedSearch (for new text) and the full-search dialog's cancel clear it. Because it
	 * is static it survives recreation, which lets onStart restore the search.
	 */
	private static boolean isPausedFromSearch = false;
	/**
	 * Query of the current full search, used as the key into BUNDLE_DATA_OBJECT and cachedQData
	 * when restoring.
	 */
	private static String storeLastPauseQuery = null;
	/**
	 * Whether the filter bar is slid into view; initAnim sets it at the start of each slide.
	 */
	private static boolean isFiltersVisible = true;
	/**
	 * Debounce delay: a suggestion query is sent 500 ms after the last qualifying text change.
	 */
	private static final long QSEARCH_TIMER_BEFORE_SEND = 500;
	/**
	 * Minimum gap between suggestion requests: if the previous response was handled less than 2000
	 * ms earlier, SendQuery waits and retries instead of sending.
	 */
	private static final long QSEARCH_TIMER_BETWEEN_SEND = 2000;
	/**
	 * Both handlers are bound to the looper of the thread that constructs the fragment. SendQuery,
	 * which runs on the Timer's thread, posts through them to get back to that thread.
	 */
	private Handler handlerBetweenSearch = new Handler();
	private Handler handler = new Handler();
	/**
	 * Time the last suggestion response reached its completion runnable in executeSearch;
	 * SendQuery compares it against QSEARCH_TIMER_BETWEEN_SEND.
	 */
	private long timeRequestExecute = 0;
	/**
	 * Names of the checked filters joined by spaces with one leading space, for example " devA
	 * catB", or empty when nothing is checked. updateResultList rebuilds it, and the full-search
	 * URLs append it to the query.
	 */
	private String filtersString = "";
	private View lineBorderSearch;
	// recent queries
	private ListView recentSearchesList;
	/**
	 * Preferences holding key "qsdata": recent queries, newest first, each followed by the marker
	 * "#qsmk#".
	 */
	private SharedPreferences qRecentSearches;
	// component to store the last wrong query
	private String emptyQuery;
	// print fragment
	private XMLDownloaderTask xmlDownloaderTask;
	/**
	 * Download task for the full search. It is kept apart from xmlDownloaderTask, which fetches
	 * suggestions, so that cancelling one leaves the other running.
	 */
	private XMLDownloaderTask xmlDownloaderTaskSearch;
	private static final int SEARCH_RESULTS = 12;
	// default page
	private Integer page = 1;
	// default prior
	private int priorFirst = -1;
	// default triggered
	private Boolean appendTriggered = false;
	// next page flag
	private Boolean finalPage = true;
	// keep the data
	private SearchItems searchItems = null;
	// search adapter
	private SearchAdapter searchAdapter = null;
	// trigger filters o/c
	private View.OnTouchListener lstScrollListener;

	/**
	 * Inflates the layout once and keeps it in view; initViews looks up every child through that
	 * reference.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		view = inflater.inflate(R.layout.search_results_fragment, container, false);
		return view;
	}

	/**
	 * Order matters here. qRecentSearches must exist before initViews, because initViews calls
	 * getRecentQData. The listeners are attached only after initViews has found the views.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		slidingDrawerMain = new SlidingDrawerMain(getActivity());
		qRecentSearches = getActivity().getSharedPreferences("qrecent_searches_data", Context.MODE_PRIVATE);

		initViews();
		assignViewListeners();

		Breadcrumbs.UpdateBreadcrumb(getTag(), null, getArguments());
	}

	/**
	 * Chooses one of three paths. If a full search was active and its data was saved, the grid,
	 * filters and search text are restored. If a full search was active but no query was stored,
	 * the current text is searched in full. Otherwise the typing logic runs again on the current
	 * text.
	 */
	@Override
	public void onStart() {
		super.onStart();

		etSearchText.requestFocus();

		if (isPausedFromSearch) {
			if (storeLastPauseQuery != null) {
				if (BUNDLE_DATA_OBJECT.containsKey(storeLastPauseQuery)) {
					@SuppressWarnings("unchecked")
					Hashtable<Integer, Object> objData = (Hashtable<Integer, Object>) BUNDLE_DATA_OBJECT.get(storeLastPauseQuery);

					// Keys 1 to 3 match the ones onPause writes.
					page = (Integer) objData.get(1);
					finalPage = (Boolean) objData.get(2);
					searchItems = (SearchItems) objData.get(3);

					initUIPerformSearch(storeLastPauseQuery);
					// With false, parseXML reuses the restored searchItems without downloading. It
					// also resets page to 1 and recomputes finalPage from the item count.
					parseXML(false);

					if (cachedQData.containsKey(storeLastPauseQuery)) {
						ResultsFilterObject rfo = cachedQData.get(storeLastPauseQuery);
						updateFiltersUI(rfo.getResults(), rfo.getDatafilters(), rfo.getDataDevelopers(), storeLastPauseQuery);
						updateResultList(rfo.getResults(), rfo.getDatafilters(), rfo.getDataDevelopers(), true);
						wrapperQuickSFilters.setVisibility(View.VISIBLE);
					}

					// Setting the text fires the TextWatcher. Because isPausedFromSearch is set
					// and the text equals storeLastPauseQuery, onTextChangedSearch leaves the
					// restored screen alone for queries of four or more characters.
					etSearchText.setText(storeLastPauseQuery);
					etSearchText.setSelection(storeLastPauseQuery.length(), storeLastPauseQuery.length());
				}
			} else
				performSearchResults(etSearchText.getText().toString());
		} else
			onTextChangedSearch(etSearchText.getText().toString());

		nvkKeyboard.ShowKeyboard();
	}

	/**
	 * Cancels both downloads and the pending query timer so no callback works on views after
	 * pausing. Calling cancel on a task that was never created throws a NullPointerException,
	 * which the empty catch absorbs.
	 */
	@Override
	public void onPause() {
		super.onPause();

		try {
			xmlDownloaderTask.cancel(true);
		} catch (Exception ex) {
		}
		try {
			if (timerScheduleQuery != null)
				timerScheduleQuery.cancel();
		} catch (Exception ex) {
		}
		nvkKeyboard.HideKeyboard(etSearchText);
		try {
			xmlDownloaderTaskSearch.cancel(true);
		} catch (Exception ex) {
		}
		// searchItems is non-null only after a full search has been parsed or restored. The page
		// state is then saved under storeLastPauseQuery for onStart, and the grid adapter is
		// emptied and dropped.
		if (searchItems != null) {
			Hashtable<Integer, Object> objData = new Hashtable<Integer, Object>();
			objData.put(1, page);
			objData.put(2, finalPage);
			objData.put(3, searchItems);
			BUNDLE_DATA_OBJECT.put(storeLastPauseQuery, objData);
			if (searchAdapter != null) {
				searchAdapter.clear();
				searchAdapter.notifyDataSetChanged();

				searchAdapter = null;
			}
		}
		try {
			System.gc();
		} catch (Exception ex) {
		}
	}

	/**
	 * Registers this fragment as the current one with ExtendedFragmentManager, then forwards the
	 * resume to the drawer.
	 */
	@Override
	public void onResume() {
		super.onResume();

		ExtendedFragmentManager.currentFragment = this;

		try {
			// force garbage collector
			System.gc();
		} catch (Exception ex) {
			// do nothing
		}

		slidingDrawerMain.onResume();

	}

	/**
	 * Caches the views, sizes the labels and attaches empty adapters. The screen starts idle: the
	 * recent-queries list is visible, and the suggestion list, the grid and its border are hidden.
	 */
	private void initViews() {
		etSearchText = (EditText) view.findViewById(R.id.etSearchText);
		searchProgress = (ProgressBar) view.findViewById(R.id.searchProgress);
		tvEmptyItems = (TextView) view.findViewById(R.id.empty_results_list);
		wrapperQuickSFilters = (LinearLayout) view.findViewById(R.id.wrapperQuickSFilters);
		wrapperCategories = (LinearLayout) view.findViewById(R.id.wrapperCategories);
		wrapperDevelopers = (LinearLayout) view.findViewById(R.id.wrapperDevelopers);
		tvBadgeCategories = (TextView) view.findViewById(R.id.tvBadgeCategories);
		tvBadgeDevelopers = (TextView) view.findViewById(R.id.tvBadgeDevelopers);
		tvQuickFilterLabel2 = (TextView) view.findViewById(R.id.tvQuickFilterLabel2);
		tvQuickFilterLabel1 = (TextView) view.findViewById(R.id.tvQuickFilterLabel1);
		hsvDevelopers = (HorizontalScrollView) view.findViewById(R.id.hsvDevelopers);
		hsvCategories = (HorizontalScrollView) view.findViewById(R.id.hsvCategories);
		imShowFilters = (ImageView) view.findViewById(R.id.imShowFilters);
		recentSearchesList = (ListView) view.findViewById(R.id.recentSearchesList);
		gridViewSearch = (GridView) view.findViewById(R.id.listResults);
		wrapperSearchList = (LinearLayout) view.findViewById(R.id.wrapperSearchList);
		lineBorderSearch = view.findViewById(R.id.lineBorder);

		// Labels use 90% and badges 70% of the small text size, in pixels.
		tvQuickFilterLabel1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (nvkMetrics.TEXT_SIZE_SMALL * 0.9));
		tvQuickFilterLabel2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (nvkMetrics.TEXT_SIZE_SMALL * 0.9));
		tvBadgeDevelopers.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (nvkMetrics.TEXT_SIZE_SMALL * 0.7));
		tvBadgeCategories.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (nvkMetrics.TEXT_SIZE_SMALL * 0.7));
		quickSearchAdapter = new QuickSearchAdapter(getActivity(), R.layout.list_also, new ArrayList<QResult>());
		getListView().setAdapter(quickSearchAdapter);

		// Built from preferences; with no stored queries the list is empty.
		quickSearchRecentQueries = new QuickSearchRecentQueries(getActivity(), R.layout.quick_search_recent_queries_list_item, getRecentQData());
		recentSearchesList.setAdapter(quickSearchRecentQueries);

		getListView().setVisibility(View.GONE);
		recentSearchesList.setVisibility(View.VISIBLE);
		// One column in portrait, or in landscape narrower than 800 px; otherwise the grid keeps
		// the column count from its layout.
		if (nvkMetrics.isPortrait)
			gridViewSearch.setNumColumns(1);
		else if (nvkMetrics.screenWidth < 800)
			gridViewSearch.setNumColumns(1);
		wrapperSearchList.setVisibility(View.GONE);
		lineBorderSearch.setVisibility(View.GONE);
	}

	private void assignViewListeners() {
		etSearchText.addTextChangedListener(new TextWatcher() {
			// text changed listener
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Insertions also reach afterTextChanged, so onTextChangedSearch runs twice for
				// them with the same text. The second run cancels the timer the first one set,
				// which leaves a single pending SendQuery.
				if (count > 0)
					onTextChangedSearch(s.toString().trim());

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				onTextChangedSearch(s.toString().trim());
			}
		});

		etSearchText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search action with non-blank text starts a full search. Returning false
				// for anything else leaves the default editor handling in place.
				if (actionId == EditorInfo.IME_ACTION_SEARCH && etSearchText.getText().toString().trim().length() > 0) {
					performSearchResults(etSearchText.getText().toString().trim());
					return true;
				}
				return false;
			}
		});

		// recent queries listener
		recentSearchesList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Positions follow getRecentQData: 0 is the header, the last is the clear entry,
				// and the ones in between are queries.
				onItemQRecentListClick((ListView) arg0, arg1, arg2, arg3);
			}
		});
		// print search list click listener
		gridViewSearch.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				onGridItemSearchClick((GridView) arg0, arg1, arg2, arg3);
			}

		});

		gridViewSearch.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				// Every scroll event is forwarded; onScrollGridViewSearch decides whether another
				// page is appended.
				onScrollGridViewSearch((GridView) view, first, visible, total);
			}
		});

		// show filters on/off
		imShowFilters.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The toggle does nothing until at least one filter view exists.
				if (isFiltersON()) {
					isFiltersVisible = !isFiltersVisible;
					initAnim(isFiltersVisible);
				}
			}
		});

		// One touch listener is shared by the suggestion list and the grid. A vertical drag longer
		// than the filter bar's height slides the bar in when dragging down and out when dragging
		// up. Example: bar 120 px, finger down at y=300 and moved to y=450 gives a difference of
		// 150, above 120 and positive, so a hidden bar is shown. Returning false lets the list
		// scroll normally.
		lstScrollListener = new View.OnTouchListener() {
			// Read on the first move and read again while it is still 0, which covers a bar that
			// has not yet been measured.
			private int filtersHeight = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (isFiltersON()) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mInitialY = event.getY();
						break;
					case MotionEvent.ACTION_MOVE:
				        float y = event.getY();
				        float yDiff = y - mInitialY;
				         
				        if (filtersHeight == 0)
				        	filtersHeight = wrapperQuickSFilters.getMeasuredHeight();
				        
				        // Drags within the bar's height land in this empty branch and change
				        // nothing.
				        if (Math.abs(mInitialY - y) <= filtersHeight) {}
						else if (yDiff > 0 && !isFiltersVisible)
							// scroll down
							initAnim(true);
						else if (yDiff < 0 && isFiltersVisible)
							// scroll up
							initAnim(false);
					break;
					default:
						break;
					}
				}
				return false;
			}
		};

		getListView().setOnTouchListener(lstScrollListener);
		gridViewSearch.setOnTouchListener(lstScrollListener);
	}

	// hack
	private Runnable runHideFilters = new Runnable() {
		@Override
		public void run() {
			// Scrolls each filter row horizontally past its label and badge so the checkboxes come
			// first. While either label still has width 0 (not yet laid out), it reposts itself
			// with no delay until layout has happened.
			try {
				if (tvQuickFilterLabel1.getMeasuredWidth() != 0 && tvQuickFilterLabel2.getMeasuredWidth() != 0) {
					hsvDevelopers.smoothScrollTo(tvQuickFilterLabel1.getMeasuredWidth() + tvBadgeDevelopers.getMeasuredWidth(), 0);
					hsvCategories.smoothScrollTo(tvQuickFilterLabel2.getMeasuredWidth() + tvBadgeCategories.getMeasuredWidth(), 0);
				} else
					new Handler().postDelayed(runHideFilters, 0);
			} catch (Exception ex) {
			}
		}
	};

	/**
	 * Slides the filter bar by animating its top margin over 150 ms. Showing moves the margin from
	 * -height to 0, and hiding moves it from 0 to -height. Example: height 100 and
	 * interpolatedTime 0.25 while showing gives a margin of -75. Any running slide is cleared
	 * first, and isFiltersVisible is updated as soon as the slide starts, so a second toggle
	 * during the slide reverses it.
	 */
	private Animation initAnim(boolean showit) {
		wrapperQuickSFilters.clearAnimation();

		// The height is captured once, and every frame of this animation uses that value.
		final int filtersHeight = wrapperQuickSFilters.getMeasuredHeight();

		Animation animation = new Animation() {
			@SuppressLint("NewApi")
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				try {
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) wrapperQuickSFilters.getLayoutParams();

					if (showit)
						layoutParams.topMargin = (int) (-filtersHeight * (1 - interpolatedTime));
					else
						layoutParams.topMargin = (int) (-filtersHeight * (interpolatedTime));

					wrapperQuickSFilters.requestLayout();

				} catch (Exception ex) {
					nvkErrorHandler.PrintError(ex);
				}
			}
		};

		animation.setDuration(150);
		animation.setFillAfter(true);
		wrapperQuickSFilters.startAnimation(animation);
		// last thing
		isFiltersVisible = showit;

		return animation;
	}

	/**
	 * Switches the screen into full-search mode. It stops the suggestion download and timer, hides
	 * the suggestion list, the recent list, the filters, the spinner and the empty label, and
	 * shows the grid wrapper. The static fields then record that a full search for this query is
	 * active; onPause, onStart and the checkbox listeners read them.
	 */
	private void initUIPerformSearch(String query) {
		try {
			xmlDownloaderTask.cancel(true);
		} catch (Exception ex) {
		}
		if (timerScheduleQuery != null)
			timerScheduleQuery.cancel();

		searchProgress.setVisibility(View.GONE);
		tvEmptyItems.setVisibility(View.GONE);
		getListView().setVisibility(View.GONE);
		recentSearchesList.setVisibility(View.GONE);
		wrapperQuickSFilters.clearAnimation();
		wrapperQuickSFilters.setVisibility(View.GONE);
		wrapperSearchList.setVisibility(View.VISIBLE);

		// register a flag for parsing/download
		isPausedFromSearch = true;
		storeLastPauseQuery = query;
	}

	/**
	 * Either rebuilds the grid from the results saved under the query in BUNDLE_DATA_OBJECT, or
	 * downloads new ones with the query plus filtersString. Both paths add the query to recents
	 * and hide the keyboard.
	 */
	private void performSearchResults(String query) {
		initUIPerformSearch(query);
		// The key is the bare query, without filtersString.
		if (BUNDLE_DATA_OBJECT.containsKey(query)) {
			// parse the data
			@SuppressWarnings("unchecked")
			Hashtable<Integer, Object> objData = (Hashtable<Integer, Object>) BUNDLE_DATA_OBJECT.get(query);
			searchItems = (SearchItems) objData.get(3);
			parseXML(false);
			// last thing
			storeQueryToRecent(query);
			nvkKeyboard.HideKeyboard(etSearchText);
		} else {
			String encQuery = query;
			try {
				// naive try
				encQuery = URLEncoder.encode(query + filtersString, "UTF-8");
			} catch (Exception ex) {
			}

			String preUrl = "http://www.shop.example/android/search.php?q=" + encQuery;
			// last thing
			storeQueryToRecent(query);
			nvkKeyboard.HideKeyboard(etSearchText);
			prepareXML(preUrl);
		}

	}

	/**
	 * Returns the screen to its idle state. The recent list is shown, the filter rows and
	 * suggestion list are cleared, and both downloads and the timer are cancelled. emptyQuery and
	 * the full-search items are also dropped. storeLastPauseQuery keeps its value; only the flag
	 * is cleared.
	 */
	private void refreshSearch() {
		searchProgress.setVisibility(View.GONE);
		tvEmptyItems.setVisibility(View.GONE);
		wrapperQuickSFilters.clearAnimation();
		wrapperQuickSFilters.setVisibility(View.GONE);
		getListView().setVisibility(View.GONE);
		recentSearchesList.setVisibility(View.VISIBLE);
		try {
			wrapperCategories.removeAllViews();
			wrapperDevelopers.removeAllViews();
		} catch (Exception ex) {
		}
		try {
			quickSearchAdapter.clear();
			quickSearchAdapter.notifyDataSetChanged();
		} catch (Exception ex) {
		}
		try {
			xmlDownloaderTask.cancel(true);
		} catch (Exception ex) {
		}
		if (timerScheduleQuery != null)
			timerScheduleQuery.cancel();
		emptyQuery = null;
		lineBorderSearch.setVisibility(View.GONE);
		try {
			xmlDownloaderTaskSearch.cancel(true);
		} catch (Exception ex) {
		}
		searchItems = null;
		if (searchAdapter != null) {
			searchAdapter.clear();
			searchAdapter.notifyDataSetChanged();
		}
		searchAdapter = null;
		isPausedFromSearch = false;
	}

	/**
	 * Routes each text change. Text of 0 to 3 characters resets the screen. While a full search is
	 * shown, only text that differs from its query matters: the flag is cleared and the method
	 * runs again. Otherwise full-search mode is left and the suggestions come from one of three
	 * sources: the cache, the empty-prefix rule, or a new debounced request.
	 */
	private void onTextChangedSearch(String s) {
		if (s.length() == 0 || s.length() < 4)
			refreshSearch();
		else if (isPausedFromSearch && storeLastPauseQuery != null) {
			if (!s.equals(storeLastPauseQuery)) {
				isPausedFromSearch = false;
				// The recursive call takes the last branch, because isPausedFromSearch is now
				// false.
				onTextChangedSearch(s);
			}
		} else {
			try {
				xmlDownloaderTaskSearch.cancel(true);
			} catch (Exception ex) {
			}
			wrapperSearchList.setVisibility(View.GONE);
			wrapperQuickSFilters.setVisibility(View.VISIBLE);
			isPausedFromSearch = false;
			storeLastPauseQuery = null;
			if (searchAdapter != null) {
				searchAdapter.clear();
				searchAdapter.notifyDataSetChanged();
			}
			searchItems = null;
			searchAdapter = null;
			try {
				xmlDownloaderTask.cancel(true);
			} catch (Exception ex) {
			}
			if (timerScheduleQuery != null)
				timerScheduleQuery.cancel();

			// A new Timer is made on every pass through this branch, even when the cache answers,
			// so the cancel calls elsewhere always have a live instance to act on.
			timerScheduleQuery = new Timer();

			getListView().setVisibility(View.VISIBLE);
			recentSearchesList.setVisibility(View.GONE);

			tvQuickFilterLabel1.setVisibility(View.VISIBLE);
			tvQuickFilterLabel2.setVisibility(View.VISIBLE);
			// from cached
			if (cachedQData.containsKey(s)) {
				ResultsFilterObject rfo = cachedQData.get(s);
				ArrayList<QResult> res = rfo.getResults();

				if (res.isEmpty()) {
					emptyQuery = s;

					tvEmptyItems.setVisibility(View.VISIBLE);
					searchProgress.setVisibility(View.GONE);
					quickSearchAdapter.clear();
					quickSearchAdapter.notifyDataSetChanged();

					System.out.println("empty search.. from cached.. " + s);

					wrapperQuickSFilters.clearAnimation();
					wrapperQuickSFilters.setVisibility(View.GONE);
				} else {
					emptyQuery = null;

					updateFiltersUI(res, rfo.getDatafilters(), rfo.getDataDevelopers(), s);
					updateResultList(res, rfo.getDatafilters(), rfo.getDataDevelopers(), true);

					wrapperQuickSFilters.setVisibility(View.VISIBLE);
					tvEmptyItems.setVisibility(View.GONE);
					if (searchProgress.isShown())
						searchProgress.setVisibility(View.GONE);
				}
			} else if (emptyQuery != null && s.startsWith(emptyQuery)) {
				tvEmptyItems.setVisibility(View.VISIBLE);
				searchProgress.setVisibility(View.GONE);
				quickSearchAdapter.clear();
				quickSearchAdapter.notifyDataSetChanged();
				wrapperQuickSFilters.clearAnimation();
				wrapperQuickSFilters.setVisibility(View.GONE);
			} else {
				emptyQuery = null;
				// clean result list
				if (quickSearchAdapter.getCount() > 0) {
					quickSearchAdapter.clear();
					quickSearchAdapter.notifyDataSetChanged();
				}
				tvEmptyItems.setVisibility(View.GONE);

				wrapperQuickSFilters.clearAnimation();
				wrapperQuickSFilters.setVisibility(View.GONE);
				// SendQuery runs on the Timer's own thread after 500 ms, unless another keystroke
				// cancels this timer first.
				timerScheduleQuery.schedule(new SendQuery(s), QSEARCH_TIMER_BEFORE_SEND);
			}
		}
	}

	/**
	 * Reschedules the same query 500 ms later. SendQuery posts here when the previous response
	 * came less than 2000 ms earlier, so the query keeps retrying every 500 ms until the gap has
	 * passed. Example: response at t=0 and query due at t=600; the retries at about 1100 and 1600
	 * wait again, and the one at about 2100 sends.
	 */
	private void executeWaitBetweenSearch(String query) {
		if (timerScheduleQuery != null)
			timerScheduleQuery.cancel();

		timerScheduleQuery = new Timer();
		timerScheduleQuery.schedule(new SendQuery(query), QSEARCH_TIMER_BEFORE_SEND);
	}

	/**
	 * Starts the suggestion download, asking for the body as a string. On completion it stamps
	 * timeRequestExecute and parses the reply for this query. On cancellation it forgets the
	 * query's cache entry and emptyQuery, so a later retry is not answered from partial or
	 * empty-prefix state.
	 */
	private void executeSearch(final String query, final String preURL) {
		xmlDownloaderTask = new XMLDownloaderTask(getActivity(), new Runnable() {
			@Override
			public void run() {
				timeRequestExecute = System.currentTimeMillis();
				parseQuickSearch(query, preURL);
			}
		}, XMLDownloaderTask.ReturnType.stringContents);

		xmlDownloaderTask.setOnCancelledRunnable(new Runnable() {

			@Override
			public void run() {
				if (cachedQData.containsKey(query))
					cachedQData.remove(query);
				emptyQuery = null;
			}

		});
		xmlDownloaderTask.setProgressBarStatus(false);
		xmlDownloaderTask.execute(preURL);
	}

	/**
	 * Reads the JSON "suggestions" array. Entries whose "data" starts with the item-page prefix
	 * become item results; the id is the text after the last "=", and price, old price, category
	 * and developer are optional. Entries with the shop-page prefix become category results built
	 * from the "id" and "linkid" query parameters. Other entries are skipped. Any parse failure
	 * shows the empty label unless the task was cancelled, and drops the cache entry.
	 */
	private void parseQuickSearch(String query, String preURL) {
		// always set to gone
		tvEmptyItems.setVisibility(View.GONE);

		try {
			JSONObject jObject = new JSONObject(xmlDownloaderTask.getResultAsString());
			JSONArray jArray = jObject.getJSONArray("suggestions");

			quickSearchAdapter.clear();
			wrapperCategories.removeAllViews();
			wrapperDevelopers.removeAllViews();

			tvQuickFilterLabel1.setTextColor(getResources().getColor(R.color.gray));
			tvQuickFilterLabel2.setTextColor(getResources().getColor(R.color.gray));
			tvBadgeDevelopers.setText("");
			tvBadgeDevelopers.setVisibility(View.INVISIBLE);
			tvBadgeCategories.setText("");
			tvBadgeCategories.setVisibility(View.INVISIBLE);

			Hashtable<String, CheckBox> datafilters = new Hashtable<String, CheckBox>();
			Hashtable<String, CheckBox> dataDevelopers = new Hashtable<String, CheckBox>();
			ArrayList<QResult> results = new ArrayList<QResult>();

			for (int index = 0; index < jArray.length(); index++) {
				JSONObject localObject = jArray.getJSONObject(index);
				String data = localObject.getString("data");
				if (data.startsWith("http://www.shop.example/showitem.php?ID=") || data.startsWith("https://www.shop.example/showitem.php?ID=")) {

					// Example: data ending in "?ID=12345" yields per "12345".
					String per = data.substring(data.lastIndexOf("=") + 1, data.length());
					QResult qResult = new QResult();

					qResult.setqValue(localObject.getString("value"));
					qResult.setqData(per);
					qResult.setqCategory(null);
					qResult.setqPrice(null);
					qResult.setqPriceOld(null);
					// Each optional field has its own try block. getString throws when a key is
					// absent, which then leaves only that field null.
					try {
						qResult.setqPrice(localObject.getString("price"));
					} catch (Exception ex) {
					}
					try {
						qResult.setqPriceOld(localObject.getString("priceold"));
					} catch (Exception ex) {
					}
					try {
						String cat = localObject.getString("category");
						qResult.setqCategory(cat);

						// The map keeps one checkbox per distinct name. These boxes are never
						// added to a row; they only carry the names and unchecked state into
						// updateFiltersUI, which builds the visible ones.
						if (!datafilters.containsKey(cat)) {
							CheckBox c = initAddCheckBox(cat, false, query);
							datafilters.put(cat, c);
						}
					} catch (Exception ex) {
						// does not exists
					}

					try {
						String dev = localObject.getString("developer");
						qResult.setqDeveloper(dev);

						if (!dataDevelopers.containsKey(dev)) {
							CheckBox c = initAddCheckBox(dev, false, query);
							dataDevelopers.put(dev, c);
						}
					} catch (Exception ex) {
						// does not know
					}
					quickSearchAdapter.add(qResult);
					results.add(qResult);
				} else if (data.startsWith("http://www.shop.example/shop") || data.startsWith("https://www.shop.example/shop")) {
					try {
						Uri uri = Uri.parse(data);
						String catId = null, linkId = null;
						try {
							catId = uri.getQueryParameter("id");
						} catch (Exception ex) {
						}
						try {
							linkId = uri.getQueryParameter("linkid");
						} catch (Exception ex) {
						}
						// make sure
						catId = nvkStrings.NullToEmpty(catId);
						linkId = nvkStrings.NullToEmpty(linkId);

						QResult qResult = new QResult();
						qResult.setqValue(localObject.getString("value"));
						qResult.setqData(catId);
						qResult.setLinkid(linkId);
						qResult.setIsCategory(true);

						quickSearchAdapter.add(qResult);
						results.add(qResult);
					} catch (Exception ex) {
						// do nothing
					}
				}
			}
			// emptyQuery is set only when no entry was usable and the task was not cancelled; a
			// cancelled task's empty result must not trigger the prefix rule in
			// onTextChangedSearch.
			emptyQuery = null;
			if (results.isEmpty()) {
				if (!xmlDownloaderTask.isCancelled()) {
					tvEmptyItems.setVisibility(View.VISIBLE);
					emptyQuery = query;

					wrapperQuickSFilters.clearAnimation();
					wrapperQuickSFilters.setVisibility(View.GONE);
					quickSearchAdapter.clear();
				}
			} else
				wrapperQuickSFilters.setVisibility(View.VISIBLE);
			quickSearchAdapter.notifyDataSetChanged();

			// New results start both filter rows at their left edge; hideFiltersLabel then scrolls
			// past the labels after 1500 ms.
			try {
				hsvCategories.smoothScrollTo(0, 0);
				hsvDevelopers.smoothScrollTo(0, 0);
			} catch (Exception ex) {
			}
			hideFiltersLabel();
			// update filters
			updateFiltersUI(results, datafilters, dataDevelopers, query);
			recentSearchesList.setVisibility(View.GONE);
			getListView().setVisibility(View.VISIBLE);
			if (searchProgress.isShown())
				searchProgress.setVisibility(View.GONE);

		} catch (Exception ex) {
			if (!xmlDownloaderTask.isCancelled()) {
				tvEmptyItems.setVisibility(View.VISIBLE);
			}

			if (cachedQData.containsKey(query))
				cachedQData.remove(query);

			emptyQuery = null;

			nvkErrorHandler.PrintError(ex);
		}
	}

	/**
	 * True when at least one category or developer view exists in either row.
	 */
	private boolean isFiltersON() {
		return wrapperCategories.getChildCount() > 0 || wrapperDevelopers.getChildCount() > 0;
	}

	private void hideFiltersLabel() {
		new Handler().postDelayed(runHideFilters, AUTO_HIDE_FILTERS_DELAY);
	}

	/**
	 * Rebuilds both filter rows from the given maps, sorted by name, with a "/" separator after
	 * each checkbox. Each new checkbox copies the checked state of the old one. The last separator
	 * of each row is then removed, and the new maps with the results replace the cache entry for
	 * the query. Because the cached checkboxes are the ones shown in the rows, ticking a visible
	 * box changes the state the listeners later read.
	 */
	private void updateFiltersUI(ArrayList<QResult> qsItems, Hashtable<String, CheckBox> dataFiltersCached, Hashtable<String, CheckBox> dataDevelopersCached, String query) {
		try {
			wrapperCategories.removeAllViews();
			wrapperDevelopers.removeAllViews();

			Hashtable<String, CheckBox> datafilters = new Hashtable<String, CheckBox>();
			Hashtable<String, CheckBox> dataDevelopers = new Hashtable<String, CheckBox>();

			String[] keys = dataFiltersCached.keySet().toArray(new String[] {});
			// Hashtable key order is unspecified; sorting gives a stable alphabetical row, for
			// example "Audio", "Cables", "TV".
			Arrays.sort(keys);

			for (String key : keys) {
				CheckBox c = initAddCheckBox(key, dataFiltersCached.get(key).isChecked(), query);

				wrapperCategories.addView(c);
				wrapperCategories.addView(filterSeperator());
				datafilters.put(key, c);
			}
			keys = dataDevelopersCached.keySet().toArray(new String[] {});
			Arrays.sort(keys);

			for (String key : keys) {
				CheckBox c = initAddCheckBox(key, dataDevelopersCached.get(key).isChecked(), query);
				wrapperDevelopers.addView(c);
				wrapperDevelopers.addView(filterSeperator());
				dataDevelopers.put(key, c);
			}
			removeLastFilterSeperator();
			ResultsFilterObject rfo = new ResultsFilterObject(qsItems, datafilters, dataDevelopers);
			cachedQData.put(query, rfo);
		} catch (Exception ex) {
		}
	}

	/**
	 * Recomputes filtersString and the badge counts from the checked boxes, then refills the
	 * suggestion list. An item passes when its developer is checked or no developer is checked,
	 * and also its category is checked or no category is checked. Example: developer devA checked
	 * and no category checked shows only devA's items.
	 */
	private void updateResultList(ArrayList<QResult> qsItems, Hashtable<String, CheckBox> datafilters, Hashtable<String, CheckBox> dataDevelopers, boolean flagFrom) {
		try {
			quickSearchAdapter.clear();
			tvQuickFilterLabel1.setTextColor(getResources().getColor(R.color.gray));
			tvQuickFilterLabel2.setTextColor(getResources().getColor(R.color.gray));
			filtersString = "";
			boolean isAllFiltersFalse = true;

			Hashtable<String, Boolean> devsTrue = new Hashtable<String, Boolean>();
			Hashtable<String, Boolean> catsTrue = new Hashtable<String, Boolean>();

			Enumeration<String> keys;

			if (dataDevelopers.size() > 0) {
				// Example with devA and catB checked: " devA " trims to " devA", then " devA catB
				// " trims to " devA catB". The final trim and added space below give " devA catB".
				// With several names per group, their order follows the Hashtable's enumeration.
				filtersString += " ";

				keys = dataDevelopers.keys();
				while (keys.hasMoreElements()) {
					String dev = keys.nextElement();

					if (dataDevelopers.get(dev).isChecked()) {
						tvQuickFilterLabel1.setTextColor(getResources().getColor(R.color.red));

						devsTrue.put(dev, true);
						filtersString += dev + " ";
						isAllFiltersFalse = false;
					}
				}
				// The trailing space is dropped only when a name was appended; otherwise the
				// single space added above stays until the final trim.
				if (!isAllFiltersFalse)
					filtersString = filtersString.substring(0, filtersString.length() - 1);
			}
			isAllFiltersFalse = true;

			if (datafilters.size() > 0) {
				filtersString += " ";

				keys = datafilters.keys();
				while (keys.hasMoreElements()) {
					String cat = keys.nextElement();

					if (datafilters.get(cat).isChecked()) {
						tvQuickFilterLabel2.setTextColor(getResources().getColor(R.color.red));

						catsTrue.put(cat, true);
						filtersString += cat + " ";
						isAllFiltersFalse = false;
					}
				}
				if (!isAllFiltersFalse)
					filtersString = filtersString.substring(0, filtersString.length() - 1);
			}
			// trim plus one leading space normalises the string; with nothing checked it ends up
			// empty.
			filtersString = filtersString.trim();

			if (filtersString.length() > 0)
				filtersString = " " + filtersString;

			tvBadgeDevelopers.setText(String.valueOf(devsTrue.size()));
			tvBadgeDevelopers.setVisibility((devsTrue.size() == 0) ? View.INVISIBLE : View.VISIBLE);
			tvBadgeCategories.setText(String.valueOf(catsTrue.size()));
			tvBadgeCategories.setVisibility((catsTrue.size() == 0) ? View.INVISIBLE : View.VISIBLE);

			for (int i = 0; i < qsItems.size(); i++) {
				QResult res = qsItems.get(i);
				// A missing category or developer becomes "", which matches no checked filter
				// name.
				String cat = (qsItems.get(i).getqCategory() != null) ? qsItems.get(i).getqCategory() : "";
				String dev = (qsItems.get(i).getqDeveloper() != null) ? qsItems.get(i).getqDeveloper() : "";

				if (devsTrue.containsKey(dev) && catsTrue.isEmpty()) {
					// check dev only
					quickSearchAdapter.add(res);
				} else if (devsTrue.containsKey(dev) && catsTrue.containsKey(cat)) {
					// check dev and cat
					quickSearchAdapter.add(res);
				} else if (devsTrue.isEmpty() && catsTrue.containsKey(cat)) {
					// check cat only
					quickSearchAdapter.add(res);
				} else if (devsTrue.isEmpty() && catsTrue.isEmpty()) {
					// check all
					quickSearchAdapter.add(res);
				}
			}
			// end
			quickSearchAdapter.notifyDataSetChanged();
		} catch (Exception ex) {
		}
	}

	/**
	 * Builds a filter label: a checkbox whose button is replaced by a transparent drawable, tagged
	 * with the query it belongs to, with its checked state shown in bold. setChecked runs before
	 * the listener is attached, so the initial state triggers nothing. When ticked, the listener
	 * looks up cachedQData by tag and refilters the suggestions; during a full search it also
	 * downloads again with the new filters.
	 */
	private CheckBox initAddCheckBox(String title, Boolean defaultState, String query) {
		// add filter
		CheckBox cb = new CheckBox(getActivity());
		cb.setText(title);
		cb.setTag(query);
		LinearLayout.LayoutParams filterChParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		filterChParams.leftMargin = 0;
		filterChParams.rightMargin = 0;
		filterChParams.bottomMargin = 0;
		filterChParams.topMargin = 0;
		cb.setLayoutParams(filterChParams);
		// default actives
		cb.setChecked(defaultState);

		cb.setTextSize(TypedValue.COMPLEX_UNIT_PX, nvkMetrics.TEXT_SIZE_SMALL);

		if (defaultState) {
			cb.setText(Html.fromHtml("<strong>" + cb.getText().toString() + "</strong>"));
			cb.setTextColor(getResources().getColor(R.color.black));
		} else {
			cb.setText(Html.fromHtml(cb.getText().toString()));
			cb.setTextColor(getResources().getColor(R.color.black));
		}

		cb.setButtonDrawable(R.color.transparent);
		cb.setPadding(0, 0, 0, 0);

		cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Unchecking calls toString(), which drops the bold span, so parsing it again
					// yields plain text.
					buttonView.setText(Html.fromHtml("<strong>" + buttonView.getText() + "</strong>"));
					buttonView.setTextColor(getResources().getColor(R.color.black));
				} else {
					buttonView.setText(Html.fromHtml(buttonView.getText().toString()));
					buttonView.setTextColor(getResources().getColor(R.color.black));
				}

				// The tag is the query key. updateFiltersUI stores the cache entry for the same
				// query in which the visible boxes were created.
				final ResultsFilterObject rfo = cachedQData.get((String) buttonView.getTag());
				final ArrayList<QResult> qItems = rfo.getResults();

				// Posted with a 1 ms delay, so the refilter runs after this check-change callback
				// has returned.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						updateResultList(qItems, rfo.getDatafilters(), rfo.getDataDevelopers(), false);
						if (isPausedFromSearch) {
							// The URL uses the tag's query plus the filtersString that
							// updateResultList has just rebuilt.
							String encQuery = (String) buttonView.getTag();
							try {
								// naive try
								encQuery = URLEncoder.encode((String) buttonView.getTag() + filtersString, "UTF-8");
							} catch (Exception ex) {
							}

							String preUrl = "http://www.shop.example/android/search.php?q=" + encQuery;
							nvkKeyboard.HideKeyboard(etSearchText);
							prepareXML(preUrl);
						}

					}
				}, 1);
			}
		});

		return cb;
	}

	/**
	 * A "/" label with 10 px side margins, placed after every filter checkbox.
	 */
	private TextView filterSeperator() {
		// add seperator
		TextView tv = new TextView(getActivity());
		tv.setText("/");
		LinearLayout.LayoutParams filterSeperatorParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		filterSeperatorParams.leftMargin = 10;
		filterSeperatorParams.rightMargin = 10;
		filterSeperatorParams.bottomMargin = 0;
		filterSeperatorParams.topMargin = 0;
		tv.setLayoutParams(filterSeperatorParams);

		return tv;
	}

	private void removeLastFilterSeperator() {
		// remove last "/"
		if (wrapperCategories.getChildCount() > 1)
			wrapperCategories.removeViewAt(wrapperCategories.getChildCount() - 1);

		if (wrapperDevelopers.getChildCount() > 1)
			wrapperDevelopers.removeViewAt(wrapperDevelopers.getChildCount() - 1);
	}

	/**
	 * Puts "query#qsmk#" in front of the stored string unless that text is already in it, then
	 * rebuilds the recent-queries adapter. Example: "tv#qsmk#" plus "radio" becomes
	 * "radio#qsmk#tv#qsmk#".
	 */
	private void storeQueryToRecent(String query) {
		String qsData = qRecentSearches.getString("qsdata", "");

		if (!qsData.contains(query + "#qsmk#")) {
			// check if query was searched

			qRecentSearches.edit().putString("qsdata", query + "#qsmk#" + qsData).commit();

			quickSearchRecentQueries = new QuickSearchRecentQueries(getActivity(), R.layout.quick_search_recent_queries_list_item, getRecentQData());
			recentSearchesList.setAdapter(quickSearchRecentQueries);
		}
	}

	/**
	 * Builds the rows of the recent list: a header label first, the stored queries, then a clear
	 * label last. String.split drops trailing empty strings, so "radio#qsmk#tv#qsmk#" yields
	 * [header, radio, tv, clear]. Without the key (never saved, or after clearing) the list is
	 * empty.
	 */
	private ArrayList<String> getRecentQData() {
		ArrayList<String> data = new ArrayList<String>();
		String qsData = qRecentSearches.getString("qsdata", null);

		if (qsData != null) {
			String[] qs = qsData.split("#qsmk#");
			data.add(getResources().getString(R.string.quick_search_filter_recent_label));

			for (int i = 0; i < qs.length; i++)
				data.add(qs[i]);

			if (data.size() != 0)
				data.add(getResources().getString(R.string.quick_search_filter_clear_label));
		}

		return data;
	}

	private void onItemQRecentListClick(ListView listview, View view, int position, long id) {
		// first and last are special
		if (position != 0 && position != (quickSearchRecentQueries.getCount() - 1)) {
			try {
				wrapperCategories.removeAllViews();
				wrapperDevelopers.removeAllViews();

				wrapperQuickSFilters.clearAnimation();
				wrapperQuickSFilters.setVisibility(View.GONE);
			} catch (Exception ex) {
			}
			String q = quickSearchRecentQueries.getItem(position);

			// setText fires the TextWatcher first. performSearchResults then calls
			// initUIPerformSearch, which cancels whatever suggestion download or timer that
			// started.
			etSearchText.setText(q);
			etSearchText.setSelection(q.length(), q.length());

			performSearchResults(q);
		} else if (position != 0 && position == (quickSearchRecentQueries.getCount() - 1)) {
			// clear() removes every key in this preferences file, including "qsdata", so
			// getRecentQData returns nothing until the next query is stored.
			qRecentSearches.edit().clear().commit();
			quickSearchRecentQueries.clear();
			quickSearchRecentQueries.notifyDataSetChanged();
		}
	}

	@Override
	public void onListItemClick(ListView listview, View view, int position, long id) {
		// Category entries open a listing or a showcase screen. Item entries open the item screen,
		// and their title is added to recents.
		QResult selectedResult = (QResult) listview.getAdapter().getItem(position);

		if (selectedResult.isCategory()) {
			// its a shop category
			if (!selectedResult.getLinkid().equals("")) {
				Bundle data = new Bundle();
				data.putString("passedPreURL", "http://www.shop.example/android/listx.php?id=" + selectedResult.getLinkid());
				data.putString("passedArgument", selectedResult.getLinkid());
				data.putString("passedFragmentTitle", selectedResult.getqValue());

				ExtendedFragmentManager.ShowFragment(FRAGMENT.ITEMS_LIST, data, selectedResult.getqValue());
			} else {
				Bundle data = new Bundle();
				data.putString("passedPreURL", "http://www.shop.example/android/linksx.php?id=" + selectedResult.getqData());
				data.putString("passedArgument", selectedResult.getqData());
				data.putString("passedFragmentTitle", selectedResult.getqValue());

				ExtendedFragmentManager.ShowFragment(FRAGMENT.SHOWCASE, data, selectedResult.getqValue());
			}
		} else {
			Bundle data = new Bundle();
			data.putString("passedPreURL", "http://www.shop.example/android/itemx.php?id=" + selectedResult.getqData());
			data.putString("passedArgument", selectedResult.getqData());
			data.putString("passedFragmentTitle", selectedResult.getqValue());
			ExtendedFragmentManager.ShowFragment(FRAGMENT.ITEM, data, selectedResult.getqValue());
			storeQueryToRecent(selectedResult.getqValue());
		}
		// last thing
		nvkKeyboard.HideKeyboard(etSearchText);

	}

	// methods to detect bundle search
	private void prepareXML(String preUrl) {
		// Starts the full-search download; on success parseXML(true) parses the downloaded stream.
		// An error hides the grid. Cancelling the task's progress dialog leaves full-search mode
		// and runs the suggestion flow again for the current text.
		xmlDownloaderTaskSearch = new XMLDownloaderTask(getActivity(), new Runnable() {
			@Override
			public void run() {
				parseXML(true);
			}
		});

		xmlDownloaderTaskSearch.setOnErrorRunnable(new Runnable() {
			@Override
			public void run() {
				wrapperSearchList.setVisibility(View.GONE);
			}

		});

		xmlDownloaderTaskSearch.pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Clearing both static fields first makes onTextChangedSearch take its normal
				// branch instead of ignoring unchanged text.
				isPausedFromSearch = false;
				storeLastPauseQuery = null;

				onTextChangedSearch(etSearchText.getText().toString().trim());
			}

		});
		xmlDownloaderTaskSearch.execute(preUrl);
	}

	/**
	 * With true, parses the downloaded stream into searchItems; with false, reuses the current
	 * searchItems. In both cases a new adapter holds up to the first 25 items, page returns to 1,
	 * and finalPage is true when there are fewer than 25 in total. Example: 60 items show 25 at
	 * first, and scrolling adds 25–49, then 50–59. Exceptions are swallowed and leave the previous
	 * screen as it was.
	 */
	private void parseXML(boolean parsefromDownloadStream) {
		try {
			// parse the stream if result is from background download
			if (parsefromDownloadStream) {
				InputStream XMLFile = new BufferedInputStream(xmlDownloaderTaskSearch.getResultAsStream());
				SRParser srParser = new SRParser();

				searchItems = srParser.returnResults(XMLFile);
			}
			SearchItems si = new SearchItems();
			page = 1;
			priorFirst = -1;

			for (int i = 0; i < 25 && i < searchItems.size(); i++) {
				si.add(searchItems.get(i));
			}

			finalPage = searchItems.size() < 25;

			// create the adapter with the first page of results
			searchAdapter = new SearchAdapter(getActivity(), LayoutManager.getLayoutResource("Lists.list_item"), si);
			// attach the adapter to the grid
			gridViewSearch.setAdapter(searchAdapter);

			// No results replaces the grid with the "no results" label.
			if (searchAdapter.isEmpty()) {
				tvEmptyItems.setText(R.string.search_no_results);
				tvEmptyItems.setVisibility(View.VISIBLE);
				wrapperSearchList.setVisibility(View.GONE);
			} else {
				// clean empty label with grid view
				tvEmptyItems.setVisibility(View.GONE);
				wrapperSearchList.setVisibility(View.VISIBLE);
				wrapperQuickSFilters.setVisibility(View.VISIBLE);
			}

			// special case, once filters only present
			if (isFiltersON())
				wrapperQuickSFilters.setVisibility(View.VISIBLE);
			else {
				// This final check overrides the visibility set above: without filter views, the
				// bar is hidden even when there are results.
				wrapperQuickSFilters.clearAnimation();
				wrapperQuickSFilters.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Resets the paging fields, then opens the item screen using the result's number as the id and
	 * its title as the screen title.
	 */
	private void onGridItemSearchClick(GridView gridview, View view, int position, long id) {
		// init defaults on fragment switch
		page = 1;
		priorFirst = -1;
		appendTriggered = false;
		finalPage = false;
		// get selected result
		SearchResult selectedResult = (SearchResult) gridview.getAdapter().getItem(position);

		Bundle data = new Bundle();

		data.putString("passedPreURL", "http://www.shop.example/android/itemx.php?id=" + selectedResult.getPerNumber());
		data.putString("passedArgument", selectedResult.getPerNumber());
		data.putString("passedFragmentTitle", selectedResult.getTitle());

		ExtendedFragmentManager.ShowFragment(FRAGMENT.ITEM, data, selectedResult.getTitle());
	}

	/**
	 * Appends the next 25 items once the last row is visible. It does so only if more items
	 * remain, the first visible position has changed since the last append, and no append is
	 * running. onScroll fires repeatedly at the same position, and priorFirst stops those repeats
	 * from appending twice. Example with 60 items: page 2 adds indices 25–49, and page 3 adds
	 * 50–59 and sets finalPage. With exactly 25 items, the first append adds nothing and sets
	 * finalPage.
	 */
	private void onScrollGridViewSearch(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (searchAdapter != null) { // ensure list and adapter initialized
			// detect if last item is visible
			boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

			if (!finalPage && loadMore && firstVisibleItem != priorFirst && appendTriggered == false) {
				priorFirst = firstVisibleItem;
				// append remaining items
				appendTriggered = true;

				page++;
				int a = (page * 25);

				if (searchItems.size() > a) {
					for (int i = ((page - 1) * 25); i < a; i++)
						searchAdapter.add(searchItems.get(i));
				} else {
					for (int i = ((page - 1) * 25); i < searchItems.size(); i++)
						searchAdapter.add(searchItems.get(i));

					finalPage = true;
				}

				searchAdapter.notifyDataSetChanged();
				appendTriggered = false;
			}
		}
	}

	/**
	 * From API 11 the grid reports its own column count. Older versions estimate it as grid width
	 * divided by the first child's measured width, for example 800 / 390 = 2. The result is -1
	 * when there are no children or the width is 0.
	 */
	private int getNumColumnsCompat() {
		int columns = 0;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			return getNumColumnsCompat11();
		else {
			final int children = gridViewSearch.getChildCount();

			if (children > 0) {
				final int width = gridViewSearch.getChildAt(0).getMeasuredWidth();

				if (width > 0)
					columns = gridViewSearch.getWidth() / width;
			}

			return (columns > 0 ? columns : -1);
		}
	}

	/**
	 * GridView.getNumColumns exists only from API 11, and this method is reached only behind that
	 * version check.
	 */
	@SuppressLint("NewApi")
	private int getNumColumnsCompat11() {
		return gridViewSearch.getNumColumns();
	}

	// search adapter for the full results grid
	private class SearchAdapter extends ArrayAdapter<SearchResult> {
		/**
		 * The same list the ArrayAdapter was built with. The add() calls in onScrollGridViewSearch
		 * grow it, and getView reads it by position.
		 */
		private ArrayList<SearchResult> searchResults;
		/**
		 * Makes the first getView of each adapter post the column check once.
		 */
		private boolean borderFixed = false;
		private int layoutResource;

		public SearchAdapter(Context context, int layoutResource, ArrayList<SearchResult> passedResults) {
			super(context, layoutResource, passedResults);

			this.searchResults = passedResults;
			this.layoutResource = layoutResource;
		}

		/**
		 * Reuses or inflates the row and paints it translucent white. A price that is non-empty
		 * and not "0" is parsed as a float and shown with two decimals and a euro sign, for
		 * example "12.5" becomes "12.50€"; otherwise the exhausted label is shown. String.format
		 * uses the default locale, so the decimal separator can be a comma. A subcategory, if
		 * non-empty, is appended after " - ". Exceptions leave the row only partly filled.
		 */
		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			// Assign the view we are converting to a local variable
			View v = contentView;

			try {
				// First check to see if the view is null. if it is, we've never
				// been here before
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) QuickSearchFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(layoutResource, null);
				}

				v.setBackgroundColor(Color.parseColor("#CCFFFFFF"));

				SearchResult selectedResult = searchResults.get(position);

				if (selectedResult != null) {
					String price;
					String old_price;
					// if price is missing or zero show the exhausted label
					if (selectedResult.getPrice() != null && !selectedResult.getPrice().equals("") && !selectedResult.getPrice().equals("0"))
						price = String.format("%.2f", Float.parseFloat(selectedResult.getPrice())) + "€";
					else
						price = getString(R.string.detailed_item_exhausted);
					if (selectedResult.getPriceOld() != null && !selectedResult.getPriceOld().equals(""))
						old_price = String.format("%.2f", Float.parseFloat(selectedResult.getPriceOld())) + "€";
					else
						old_price = "";

					LayoutManager.ApplyListItemLayout((ViewGroup) v, selectedResult.getIconURL(), selectedResult.getTitle(), selectedResult.getCategory() + ((selectedResult.getSubCategory().length() > 0) ? " - " : "")
							+ selectedResult.getSubCategory(), null, selectedResult.getPerNumber(), price, old_price, null);
				}
			} catch (Exception ex) {
			}
			// Posting waits until the row is laid out, when the column count can be measured; the
			// border line shows only with two or more columns.
			if (!borderFixed) {
				borderFixed = true;

				v.post(new Runnable() {
					@Override
					public void run() {
						try {
							lineBorderSearch.setVisibility((getNumColumnsCompat() > 1) ? View.VISIBLE : View.GONE);
						} catch (Exception ex) {
						}
					}
				});
			}

			return v;
		}
	}

	// encapsulation class
	class ResultsFilterObject {
		/**
		 * Holds one query's suggestion results with its category and developer checkboxes, keyed
		 * by name. These are the live row views, so their checked state is the filter state.
		 */
		private Hashtable<String, CheckBox> datafilters = new Hashtable<String, CheckBox>();
		private Hashtable<String, CheckBox> dataDevelopers = new Hashtable<String, CheckBox>();

		private ArrayList<QResult> results;

		public ResultsFilterObject(ArrayList<QResult> results, Hashtable<String, CheckBox> datafilters, Hashtable<String, CheckBox> dataDevelopers) {
			this.results = results;
			this.datafilters = datafilters;
			this.dataDevelopers = dataDevelopers;
		}

		public ArrayList<QResult> getResults() {
			return results;
		}

		public void setResults(ArrayList<QResult> results) {
			this.results = results;
		}

		public Hashtable<String, CheckBox> getDatafilters() {
			return datafilters;
		}

		public void setDatafilters(Hashtable<String, CheckBox> datafilters) {
			this.datafilters = datafilters;
		}

		public Hashtable<String, CheckBox> getDataDevelopers() {
			return dataDevelopers;
		}

		public void setDataDevelopers(Hashtable<String, CheckBox> dataDevelopers) {
			this.dataDevelopers = dataDevelopers;
		}
	}

	/**
	 * Runs on the Timer's thread, so every view change and request start is posted back through a
	 * handler or a view. It throttles requests with QSEARCH_TIMER_BETWEEN_SEND before sending.
	 */
	public class SendQuery extends TimerTask {
		private String query;

		public SendQuery(String query) {
			this.query = query;
		}

		@Override
		public void run() {
			// Example: a response handled 800 ms ago is under 2000, so the query is rescheduled
			// rather than sent.
			if ((System.currentTimeMillis() - timeRequestExecute) < QSEARCH_TIMER_BETWEEN_SEND) {
				// do not send request, wait before sending
				handlerBetweenSearch.post(new Runnable() {
					@Override
					public void run() {
						executeWaitBetweenSearch(query);
					}
				});
			} else {
				searchProgress.post(new Runnable() {
					@Override
					public void run() {
						searchProgress.setVisibility(View.VISIBLE);
					}
				});

				tvEmptyItems.post(new Runnable() {
					@Override
					public void run() {
						tvEmptyItems.setVisibility(View.GONE);
					}
				});

				try {
					// ok, send request
					final String preURL = "https://www.shop.example/qs/qs.php?params=1&query=" + URLEncoder.encode(query, "UTF-8");
					// execute search
					handler.post(new Runnable() {
						@Override
						public void run() {
							executeSearch(query, preURL);
						}
					});
				} catch (Exception ex) {
				}
			}
		}
	}

}
