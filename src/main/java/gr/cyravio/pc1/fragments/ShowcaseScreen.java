package gr.cyravio.pc1.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import gr.cyravio.objects.nvkImageDownloader;
import gr.cyravio.objects.nvkRemote;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.pc1.objects.subFragment;
import gr.cyravio.pc1.parsers.LinkCategoryParser;
import gr.cyravio.pc1.parsers.LinkCategoryParser.SlideItem;
import gr.cyravio.pc1.parsers.LinkCategoryParser.SuggestedItem;
import gr.cyravio.pc1.statics.Breadcrumbs;
import gr.cyravio.pc1.statics.Compatibility;
import gr.cyravio.pc1.statics.ExtendedFragmentManager;
import gr.cyravio.pc1.statics.ExtendedFragmentManager.FRAGMENT;
import gr.cyravio.pc1.statics.LayoutManager;
import gr.cyravio.pc1.statics.MemoryManagement;
import gr.cyravio.pc1.statics.UrlParser;
import gr.cyravio.statics.nvkDialogs;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkLocalFiles;
import gr.cyravio.statics.nvkMetrics;
import gr.cyravio.statics.nvkStrings;
import gr.cyravio.views.nvkGridView;
import gr.cyravio.views.nvkGridView.STYLE;
import gr.cyravio.views.nvkTextView;
import gr.cyravio.views.nvkViewPager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * [FRAGMENT CLASS]
 * Displays an ItemLister content with products.
 * (ex. A list of products from a specific category)
 */

@SuppressLint("NewApi")
public class ShowcaseScreen extends subFragment {
	/**
	 * ===[Constants]===
	 * - NEXT_SLIDE_DELAY : Time delay between slide moves on the slideshow
	 */
	private static final long NEXT_SLIDE_DELAY = 5000L;
	private static final int SLIDE_PICTURE_WORKING_WIDTH = 680;
	private static final int SLIDE_PICTURE_ACTUAL_HEIGHT = 300;

/* ===Static Constants=== */
	/** Screen Column View Width */
	public static int gridColumns = 0;
	
/* ===Objects=== */
	private Activity activity;
	private Context context;
	
/* ===Views=== */
	private View viewBase;
	private nvkTextView viewOptionSuggested;
	private nvkTextView viewOptionCategories;
	private nvkTextView viewFilters;
	private nvkTextView viewShowAll;
	
	private LinearLayout viewCategories;
	
	private nvkViewPager viewSlides;
	private nvkGridView viewSuggested;
	
/* ===Adapters=== */
	private SuggestedAdapter suggestedAdapter;
	private SlidesAdapter slidesAdapter;
	
/* ===Other Objects=== */
	private Dialog DownloaderProgressDialog;
	private LinkCategoryParser fragmentContents;
	
	/** XML File */
	public File file;
	
	/**
	 * ===[Arguments Passed]===<br>
	 * The URL that defines which ItemLister to load.<br>
	 */
	public String preURL;
	
	/**
	 * Argument passed from previously opened fragment.
	 * (It is the ID of the ItemLister)
	 */
	public String subCat;
	
	/** Thread handler to scroll to the next slide */
	private Handler handlerSlide;
	
	/** Slide Runnable */
	private Runnable runnableSlideNext;
	
	/** Title of the fragment. */
	private String thisFragmentTitle;

/* ===States=== */
	public boolean firstTimeThisInstance = false;

	/** Defines if the screen has just resumed from an OnPaused state */
	private boolean cameFromOnPaused = false;
	
	/** Defines the column number of the Suggested products */
	private int viewSuggestedColumns;
	
	/** Defines if the Suggested products are shown instead of the Categories */
	public boolean showingSuggested = true;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Retrieves the ID and URL stored in the bundle
		Bundle passedInfo = this.getArguments();
		this.subCat = passedInfo.getString("passedArgument");
		this.preURL = passedInfo.getString("passedPreURL");
		this.thisFragmentTitle = passedInfo.getString("passedFragmentTitle");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Blocks breadcrumb update on create
		super.updateBreadcrumbsOnCreate = false;
		
		// Fragment did not resume from an OnPaused state
		this.cameFromOnPaused = false;
		
		// Initializes local objects
		this.activity = getActivity();
		this.context = this.activity.getApplicationContext();
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Inflates the XML layout file the Fragment is based on.
		this.viewBase = inflater.inflate(R.layout.showcase_base, container, false);

		// Slide-show runnable handler initializes
		handlerSlide = new Handler();
		runnableSlideNext = new Runnable() {
			public void run() {
				try {
					// Wraps to the first slide after the last, e.g. with 3 slides the order is
					// 0,1,2,0. With no slides the modulo by zero throws, and the catch stops the
					// loop instead of crashing.
					viewSlides.setCurrentItem((viewSlides.getCurrentItem()+1) % slidesAdapter.getCount(), true);
					// Re-posts itself, so one post keeps the slideshow advancing until
					// removeCallbacks is called in onPause or in the touch listener.
					handlerSlide.postDelayed(this, NEXT_SLIDE_DELAY);
				} catch (Exception e) {
					// Any failure, such as a null pager or adapter after onPause, ends the loop
					// for good; only a new post restarts it.
					handlerSlide.removeCallbacks(runnableSlideNext);
				}
			}
		};

		if (savedInstanceState != null) {
			// Saved instance exists. Maybe there's a new orientation change.
			
			// Restores showingSuggested boolean
			if (savedInstanceState.containsKey("showingSuggested")) {
				this.showingSuggested = savedInstanceState.getBoolean("showingSuggested");
			}
		}

		return this.viewBase;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save current activity instance
		outState.putBoolean("showingSuggested", this.showingSuggested);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		this.viewBase = view;
		this.ManageViews();
		try {
			this.prepareXML(); // Prepares (downloads) the XML contents to display
		} catch (Exception e) {}
		super.onViewCreated(view, savedInstanceState);
	}
	
/* ======================================== Custom ======================================= */
	
	/**
	 * Sets the fragment layout views for dynamic screen display customization.
	 */
	private void ManageViews() {
		// Calculates grid columns
		this.viewSuggestedColumns = 
				nvkMetrics.isPortrait 				? 1 : 
				nvkMetrics.screenWidth < 800 		? 1 : 
				/* else */ 							  2;
		
		// ===== [Slides Start] =====
		int slidesHeight = (int)(SLIDE_PICTURE_ACTUAL_HEIGHT / ((float)SLIDE_PICTURE_WORKING_WIDTH / nvkMetrics.screenWidth));
		// Caps the slide height so it never fills the screen: a third of the height in portrait,
		// 40% in landscape.
		if (nvkMetrics.isPortrait) {
			if (slidesHeight > nvkMetrics.screenHeight / 3) {
				slidesHeight = nvkMetrics.screenHeight / 3;
			}
		} else {
			if (slidesHeight > nvkMetrics.screenHeight * 0.4) {
				slidesHeight = (int)(nvkMetrics.screenHeight * 0.4);
			}
		}
			
		// Sets slides view item height
		viewSlides = (nvkViewPager)this.viewBase.findViewById(R.id.listx_slides);
		// The cast assumes the pager's parent in showcase_base is a LinearLayout; any other parent
		// type throws a ClassCastException here.
		LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)viewSlides.getLayoutParams();
			llp.height = slidesHeight;
			viewSlides.setLayoutParams(llp);
		
		// Sets Pager Flipping Style
	    if (Build.VERSION.SDK_INT >= 11) {
	    	// Page transformers apply only from API 11, which is why the call is gated. Pages are
	    	// tilted in proportion to their offset, e.g. 30 degrees for a page one full width
	    	// away.
	    	viewSlides.setPageTransformer(true, new ViewPager.PageTransformer() {
				@Override
				public void transformPage(View page, float position) {
					float rotationY = -30.0f * position;
					try { page.setRotationY(rotationY); } 
					catch (Exception e) { }
				}
			});
	    }
		
		// Sets touch listener that keeps the parent from intercepting the slides
		viewSlides.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Ensures the Scroll View will not take over the sliding behavior. 
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		
		// Sets slide change listener
		viewSlides.setOnPageChangeListener(new OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int arg0) {}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// Ensures the Scroll View will not take over the sliding behavior.
				viewSlides.getParent().requestDisallowInterceptTouchEvent(true);
			}
			@Override
			public void onPageSelected(int arg0) {}
		});
		// ===== [Slides End] =====
		
		
		this.viewSuggested = (nvkGridView)this.viewBase.findViewById(R.id.listx_suggested);
			this.viewSuggested.style = STYLE.WRAP_CONTENTS;
			this.viewSuggested.setNumColumns(this.viewSuggestedColumns);

		this.viewCategories = (LinearLayout)this.viewBase.findViewById(R.id.listx_categories_list);
		
		this.viewOptionSuggested = (nvkTextView)this.viewBase.findViewById(R.id.listx_option_suggested);
			this.viewOptionSuggested.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, (int)(nvkMetrics.TEXT_SIZE_DEFAULT * (nvkMetrics.isTablet ? 1.3 : 1.0)));
			this.viewOptionSuggested.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ShowcaseScreen.this.showingSuggested = true;
					ShowcaseScreen.this.ManageOptionButtons();
				}
			});
		this.viewOptionCategories = (nvkTextView)this.viewBase.findViewById(R.id.listx_option_categories);
			this.viewOptionCategories.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, (int)(nvkMetrics.TEXT_SIZE_DEFAULT * (nvkMetrics.isTablet ? 1.3 : 1.0)));
			this.viewOptionCategories.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ShowcaseScreen.this.showingSuggested = false;
					ShowcaseScreen.this.ManageOptionButtons();
				}
			});
		this.viewFilters = (nvkTextView)this.viewBase.findViewById(R.id.listx_show_filters);
			this.viewFilters.setText(this.getString(R.string.listx_show_filters));
		this.viewShowAll = (nvkTextView)this.viewBase.findViewById(R.id.listx_show_all_items);
			this.viewShowAll.setText(this.getString(R.string.listx_show_all_items));
			
		this.ManageOptionButtons();
	}
	
	/**
	 * Dynamically changes the buttons on the ManageOptions dynamically.
	 */
	@SuppressWarnings("deprecation")
	private void ManageOptionButtons() {
		Compatibility.setBackground(this.viewOptionSuggested, getResources().getDrawable(this.showingSuggested  ? R.drawable.button : R.drawable.button_disabled));
		Compatibility.setBackground(this.viewOptionCategories, getResources().getDrawable(!this.showingSuggested ? R.drawable.button : R.drawable.button_disabled));
		this.viewSuggested.setVisibility(this.showingSuggested ? View.VISIBLE : View.GONE);
		this.viewCategories.setVisibility(this.showingSuggested ? View.GONE : View.VISIBLE);
		
		final View gridBorder = this.viewBase.findViewById(R.id.listx_lineBorder);
		// The divider is shown only when the two-column grid is visible.
		gridBorder.setVisibility(this.viewSuggestedColumns == 2 && this.showingSuggested ? View.VISIBLE : View.GONE);
		// Deferred to the next message-queue turn, after layout, so the grid has a measured height
		// to copy.
		gridBorder.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)gridBorder.getLayoutParams();
					rlp.height = ShowcaseScreen.this.viewSuggested.getMeasuredHeight();
					gridBorder.setLayoutParams(rlp);
				} catch (Exception e) {
					// Retries on the next queue turn while the grid view still exists, until the
					// layout params can be read.
					if (ShowcaseScreen.this.viewSuggested != null) gridBorder.postDelayed(this, 0);
				}
			}
		}, 0);
		
		try {
			// Before the XML is parsed, fragmentContents is null; the catch leaves the button
			// enabled state as it was.
			this.viewOptionSuggested.setEnabled(this.fragmentContents.SuggestedItems.size() > 0);
			this.viewOptionSuggested.setTextColor(this.viewOptionSuggested.isEnabled() ? Color.BLACK : Color.GRAY);
		} catch (Exception e) {}

		try {
			this.viewOptionCategories.setEnabled(this.fragmentContents.Categories.size() > 0);
			this.viewOptionCategories.setTextColor(this.viewOptionCategories.isEnabled() ? Color.BLACK : Color.GRAY);
		} catch (Exception e) {}
	}
	
/* ===Default Methods=== */
	@Override
	public void onResume() {
		super.onResume();
		// Re-attaches the Fragment if coming from an OnPaused state
		if (this.cameFromOnPaused) {
			this.cameFromOnPaused = false;
			// onPause clears every view and field, so the fragment must be re-attached to rebuild
			// its views and reload its content.
			ExtendedFragmentManager.ReattachFragment(this);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Removes menu filters
		try { ((NewMain)this.activity).disableFilters(); } catch (Exception e) {}
		
		try {
			// Stops the slide-show automatic advance
			this.handlerSlide.removeCallbacks(this.runnableSlideNext);
		} catch (Exception e) {}
		
		// Recycles drawables
		try { MemoryManagement.RecycleDrawables(this.viewBase); } catch (Exception e) {}
		
		// Everything built in onCreateView and parseXML is released here. A resumed instance
		// therefore depends entirely on re-attachment in onResume.
		try { this.viewSuggested.setAdapter(null); } catch (Exception e) {}
		try { this.suggestedAdapter = null; } catch (Exception e) {}
		
		try { this.viewSlides.setAdapter(null); } catch (Exception e) {}
		try { this.slidesAdapter = null; } catch (Exception e) {}
		
		try { this.viewCategories.removeAllViews(); } catch (Exception e) {}
		try { this.viewCategories = null; } catch (Exception e) {}
		
		try { ((ViewGroup)this.viewBase).removeAllViews(); } catch (Exception e) {}
		try { this.viewBase = null; } catch (Exception e) {}
		
		try { this.viewSlides = null; } catch (Exception e) {}
		try { this.viewSuggested = null; } catch (Exception e) {}
		
		try { this.viewOptionSuggested = null; } catch (Exception e) {}
		try { this.viewOptionCategories = null; } catch (Exception e) {}
		
		try { this.viewFilters = null; } catch (Exception e) {}
		try { this.viewShowAll = null; } catch (Exception e) {}
		
		try { this.fragmentContents = null; } catch (Exception e) {}
		try { this.activity = null; } catch (Exception e) {}
		try { this.context = null; } catch (Exception e) {}
		
		try { this.handlerSlide = null; } catch (Exception e) {}
		try { this.runnableSlideNext = null; } catch (Exception e) {}

		// Marks that the fragment paused
		this.cameFromOnPaused = true;
	}

/* ===Other Custom Methods=== */
	/** Prepares (downloads) the XML contents to display. */
	public void prepareXML() {
		try {
			// Every subCat value has its own cache file.
			this.file = new File(nvkLocalFiles.CacheDirectory + "pc1_linksx###.xml".replace("###", this.subCat));
			// Redownloads file if it is more than 1 hour old.
			if ((System.currentTimeMillis() - this.file.lastModified()) > (60 * 60 * 1000)) {
	 			// Creates a progress dialog and downloads the XML file through the nvkRemote class.
				this.DownloaderProgressDialog = nvkDialogs.ProgressDialog(this.getActivity(), R.layout.dialog_loading);
				// The result arrives through the method named "XmlDownloaded" on this fragment, so
				// renaming that method breaks the callback.
				new nvkRemote().DownloadFile_Async(this.file.toString(), this.preURL, this, "XmlDownloaded");
			} else {
				this.parseXML(); // Uses current file to parse the contents of the page.
			}
		} catch (Exception e) { 
			nvkErrorHandler.PrintError(e);
		}
	}
	
	/** 
	 * Starts the parsing operation on the XML file, after it has been downloaded.<br>
	 * Parameter: 'String Response'<br>
	 */
	public void XmlDownloaded(String response) {
		// The downloader signals failure with this sentinel string rather than an exception. A
		// null response counts as success.
		if (nvkStrings.NullToEmpty(response).equals("#!DOWNLOADER_ERROR!#")) { // Downloader encountered an error.
 			try { this.DownloaderProgressDialog.dismiss(); } catch (Exception e) {}
			ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.NO_NETWORK, null, null);
		} else { // Downloader process finished successfully.
			// Parsing happens before the dialog is dismissed, so the loading indicator covers the
			// view setup.
			if (this.viewBase != null) this.parseXML(); // Starts parsing the downloaded XML file.
			try { this.DownloaderProgressDialog.dismiss(); } catch (Exception e) {}
		}
	}
	
	/** 
	 * Starts parsing the XML file.
	 */
	public void parseXML() {
		try {
			InputStream XMLFile = new BufferedInputStream(new FileInputStream(this.file));
			this.fragmentContents = new LinkCategoryParser().parse(XMLFile, this.file);
			if (this.fragmentContents == null) {
				// Nothing was parsed, so this screen has nothing to show and is closed.
				ExtendedFragmentManager.PopBackStack();
			} else {
				// The filters row is hidden by default and is shown again below only when the link
				// type is "1".
				this.viewBase.findViewById(R.id.listx_show_filters_layout).setVisibility(View.GONE);
					this.viewShowAll.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							ShowcaseScreen.this.OpenProductList(false);
						}
					});
				
					// Hides menu filters
					try { ((NewMain)this.activity).disableFilters(); } catch (Exception e) {}
					
					// Argument synchronization check
					if (!(this.fragmentContents.CurrentCategory == null || this.fragmentContents.CurrentCategory.linkType == null)) {
						if (this.fragmentContents.CurrentCategory.linkType.equals("1")) {
							// Shows the Filters option
							this.viewBase.findViewById(R.id.listx_show_filters_layout).setVisibility(View.VISIBLE);
								this.viewFilters.setOnClickListener(new OnClickListener() {
									public void onClick(View view) {
										ShowcaseScreen.this.OpenProductList(true);
									}
								});
							// Shows menu filters
							try { ((NewMain)this.activity).enableFilters(); } catch (Exception e) {}
						}
					}
					
					// Creates an instance of the custom ArrayAdapter for the Suggested item list
					this.suggestedAdapter = new SuggestedAdapter(this.context, LayoutManager.getLayoutResource("Lists.list_item"), this.fragmentContents.SuggestedItems);
					this.viewSuggested.setAdapter(this.suggestedAdapter);
					
					// Creates an instance of the custom PagerAdapter for the Slides list
					this.slidesAdapter = new SlidesAdapter(this.fragmentContents.Slides);
					this.viewSlides.setAdapter(this.slidesAdapter);
					// Starts the automatic advance. Each parse adds another post, so repeated
					// parses without a pause can run several loops at once.
					this.handlerSlide.postDelayed(this.runnableSlideNext, NEXT_SLIDE_DELAY);
					// Replaces the earlier touch listener, so from here on touches restart the
					// timer and no longer call requestDisallowInterceptTouchEvent. The page-scroll
					// listener still blocks the parent during swipes.
					this.viewSlides.setOnTouchListener(new OnTouchListener() {
						public boolean onTouch(View v, MotionEvent e) {
							try {
								ShowcaseScreen.this.handlerSlide.removeCallbacks(ShowcaseScreen.this.runnableSlideNext);
								ShowcaseScreen.this.handlerSlide.postDelayed(ShowcaseScreen.this.runnableSlideNext, NEXT_SLIDE_DELAY);
							} catch (Exception ex) { }
							return false;
						}
					});
					this.viewSlides.setVisibility(this.fragmentContents.Slides.size() > 0 ? View.VISIBLE : View.GONE);
					
					this.FillCategories();

					// Falls back to the other tab when the chosen one would be empty. If both
					// lists are empty, this leaves Categories showing.
					if (this.showingSuggested && this.fragmentContents.SuggestedItems.size() == 0) {
						this.showingSuggested = false;
					} else if (!this.showingSuggested && this.fragmentContents.Categories.size() == 0) {
						this.showingSuggested = true;
					}
					this.ManageOptionButtons();

					this.viewBase.findViewById(R.id.listx_scroll_layout).setVisibility(View.VISIBLE);
					
					// Updates breadcrumbs
					Breadcrumbs.UpdateBreadcrumb(this.getTag(), (!nvkStrings.NullToEmpty(this.thisFragmentTitle).equals("") ? this.thisFragmentTitle : this.fragmentContents.pageTitle), this.getArguments());
			}
		} catch (Exception e) {
			// Any parse or view failure is reported and this screen is left.
			nvkErrorHandler.PostError(e);
			ExtendedFragmentManager.PopBackStack();
		}
	}

	/**
	 * Open a list of products, based on the current list of subcategories
	 * @param showFiltersOnLoad - Open screen with filters
	 */
    public void OpenProductList(boolean showFiltersOnLoad) {
		try {
			Bundle fragmentData = new Bundle();
			fragmentData.putString("passedPreURL", "http://www.shop.example/android/listx.php?id=" + this.fragmentContents.CurrentCategory.linkId);
			fragmentData.putString("passedArgument", this.fragmentContents.CurrentCategory.linkId);
			fragmentData.putString("passedFragmentTitle", this.fragmentContents.CurrentCategory.linkName);
				fragmentData.putBoolean("passedShowFiltersOnLoad", showFiltersOnLoad);
			// A timestamp is added to each request, so every open gets distinct arguments.
			fragmentData.putString("passedUnique", String.valueOf(System.currentTimeMillis()));
			ExtendedFragmentManager.ShowFragment(FRAGMENT.ITEMS_LIST, fragmentData, this.fragmentContents.CurrentCategory.linkName);
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e); 
		}
    }
    
	/** Populates the ListView of Categories for display. */
	@SuppressWarnings("deprecation")
	private void FillCategories() {
		try {
			float customTextSize = (float)(nvkMetrics.TEXT_SIZE_MEDIUM * 0.9);
			this.viewCategories.removeAllViews();
			// Rows are rebuilt from scratch; the earlier removeAllViews stops duplicates on a
			// second parse.
			for (int i = 0; i < this.fragmentContents.Categories.size(); i++) {
				final LinkCategoryParser.CategoryItem curItem = this.fragmentContents.Categories.get(i);
				final RelativeLayout categoryRow = (RelativeLayout)((android.view.LayoutInflater)this.activity.getSystemService("layout_inflater")).inflate(R.layout.showcase_related_category_list_item, null);
					((nvkTextView)categoryRow.findViewById(R.id.listx_category_title)).setText(curItem.linkName);
					((nvkTextView)categoryRow.findViewById(R.id.listx_category_title)).setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, customTextSize);
				new nvkImageDownloader().DownloadImage((ImageView)categoryRow.findViewById(R.id.listx_category_image), curItem.linkImg, false);
				this.viewCategories.addView(categoryRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				// Catalog Categories' click listener
				categoryRow.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						try {
							Compatibility.setTappedBackground(v);
							Bundle fragmentData = new Bundle();
							fragmentData.putString("passedPreURL", "http://www.shop.example/android/listx.php?id=" + curItem.linkId);
							fragmentData.putString("passedArgument", curItem.linkId);
							fragmentData.putString("passedFragmentTitle", curItem.linkName);
							ExtendedFragmentManager.ShowFragment(FRAGMENT.ITEMS_LIST, fragmentData, curItem.linkName);
						} catch (Exception e) {
							nvkErrorHandler.PrintError(e); 
						}
					}
				});
			}
		} catch (Exception e) {}
		
		// An explicit collection hint after inflating many rows and starting image loads.
		try { System.gc(); } catch (Exception e) {}
	}
	
/* ======================================= Child Classes ======================================== */
	public class SlidesAdapter extends PagerAdapter {

/* ===Array Lists=== */
		/** Slides to display on the slideshow. */ 
		private ArrayList<SlideItem> adapterSlides;

	    public SlidesAdapter(ArrayList<SlideItem> passedSlides) {
	    	// Stores the slides to display
	    	this.adapterSlides = passedSlides;
	    }
	
	    // Returns the amount of images we have defined
	    @Override
	    public int getCount() {
	    	// A null list counts as empty, so the pager shows no pages instead of failing.
	    	return (this.adapterSlides == null ? 0 : this.adapterSlides.size());
	    }

	    // Checks whether the page view belongs to the given object
	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        return view == ((View) object);
	    }

	    @Override
	    public void finishUpdate(ViewGroup container) {}

	    @Override
	    public void restoreState(Parcelable state, ClassLoader loader) {}

	    @Override
	    public Parcelable saveState() {
	        return null;
	    }
	    
	    @Override
	    public void startUpdate(ViewGroup container) {}

	    @Override
	    public void destroyItem(ViewGroup pager, int position, Object view) {
	    	this.destroyItemPagerAdapter(pager, view);
	    }

	    /**
	     * The deprecated View-based overload is also routed to the shared cleanup, so either
	     * callback path releases the page.
	     */
	    @Override
	    public void destroyItem(View pager, int position, Object view) {
	    	this.destroyItemPagerAdapter(pager, view);
	    }

	    private void destroyItemPagerAdapter(View pager, Object view) {
	    	// Drawables are recycled before the page is detached, so a destroyed slide keeps no
	    	// bitmaps alive.
	    	MemoryManagement.RecycleDrawables((View)view);
	        ((ViewGroup)view).removeAllViews();
	        ((ViewPager)pager).removeView((View)view);
			try { System.gc(); } catch (Exception e) {}
	    }
	    
	    // Returns the page to be added
	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {
	    	final int FiveDips = nvkMetrics.DIPS_05;
	    	final int OneDip = nvkMetrics.DIPS_01;
	    	
	    	final SlideItem curItem = this.adapterSlides.get(position);
	    	final RelativeLayout vpBase = new RelativeLayout(ShowcaseScreen.this.context);
	    	
	    	try {
	    		// Creates a new portal slide with this 'position' index
			    	ImageView viewImage = new ImageView(ShowcaseScreen.this.context);
				// The LinearLayout params passed here are converted by the RelativeLayout parent,
				// which is why the cast to RelativeLayout.LayoutParams below works.
				vpBase.addView(viewImage, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
					RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)viewImage.getLayoutParams();
						rlp.topMargin = FiveDips;
						rlp.bottomMargin = FiveDips;
					viewImage.setLayoutParams(rlp);
				viewImage.setScaleType(ScaleType.CENTER_CROP);
				// A placeholder image is shown until the download completes. A failed download
				// leaves the placeholder in place.
				viewImage.setImageResource(R.drawable.loading);
				try { new nvkImageDownloader().DownloadImage(viewImage, curItem.ImageUrl, false); } catch (Exception e) { }
				
				// Adds slide bullets container
				final LinearLayout viewBulletsContainer = new LinearLayout(ShowcaseScreen.this.context);
				vpBase.addView(viewBulletsContainer, new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
					RelativeLayout.LayoutParams rlp1 = (RelativeLayout.LayoutParams)viewBulletsContainer.getLayoutParams();
						rlp1.topMargin = FiveDips;
					viewBulletsContainer.setLayoutParams(rlp1);
					viewBulletsContainer.setOrientation(LinearLayout.HORIZONTAL);
					// The bullets are drawn over the top-right corner of the image.
					viewBulletsContainer.setGravity(Gravity.TOP + Gravity.RIGHT);
					
				// Every page draws its own full set of bullets and lights the one at its own
				// position, so no shared indicator has to be updated when the page changes.
				for (int i = 0; i < this.adapterSlides.size(); i++) {
					final nvkTextView viewBullet = new nvkTextView(ShowcaseScreen.this.context);
					viewBulletsContainer.addView(viewBullet);
					LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)viewBullet.getLayoutParams();
						llp.width = FiveDips * 2;
						llp.height = FiveDips * 2;
						llp.gravity = Gravity.CENTER_HORIZONTAL;
						llp.setMargins(OneDip, OneDip, OneDip, 0);
					viewBullet.setLayoutParams(llp);
					viewBullet.setBackgroundResource(i == position ? R.drawable.itemdetails_bullet_on : R.drawable.itemdetails_bullet_off);
				}
				
				// Adds url click listener
				vpBase.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						try {
							Compatibility.setTappedBackground(viewBulletsContainer);
							
							// Parses the Activity URL and opens it, if it is not null
							Intent intent = UrlParser.ParseUrlString(curItem.TargetUrl);
							// Only URLs that UrlParser turns into an Intent open anything; other
							// taps do nothing.
							if (intent != null) ShowcaseScreen.this.startActivity(intent);
							
						} catch (Exception e) { }
					}
				});
				
				// The new prepared slide is added on the pager
		        ((ViewPager)container).addView(vpBase, 0);
		        
			} catch (Exception e) { 
				nvkErrorHandler.PrintError(e); 
			}
	        
	        // The page is returned even if building it failed partway, so a half-built slide still
	        // counts as instantiated.
	        return vpBase;
	    }
	}

	/**
	 * Custom ArrayAdapter for Suggested products.
	 */
    private class SuggestedAdapter extends ArrayAdapter<SuggestedItem> {
    	
    /* ===Array Lists=== */
		/** Suggested products to display on screen. */
    	private ArrayList<SuggestedItem> adapterSuggestedItems;
    	
    /* ===Inflaters and Layouts=== */
    	/** The layout assigned to this adapter on constructing. */
    	private int layoutResource;

    	/** Inflater. */
    	private LayoutInflater layoutInflater;
    	
    /* ===Constructor=== */
    	public SuggestedAdapter(Context context, int layoutResource, ArrayList<SuggestedItem> passedItems) {
    		super(context, layoutResource, passedItems);
    		this.layoutResource = layoutResource;
    		this.adapterSuggestedItems = passedItems;
    		this.layoutInflater = (LayoutInflater)ShowcaseScreen.this.activity.getSystemService("layout_inflater");
		}
    	
    	/**
		 * Converts the view the parent's Product to its screen representation.<br>
		 * - Parameter: 'int Position'<br>
		 * - Parameter: 'View ContentView'<br>
		 * - Parameter: 'ViewGroup Parent'<br>
		 * - Returns: 'View ReturnView'
		 */
    	@Override
    	public View getView(final int position, View contentView, ViewGroup parent) {
    		LayoutManager.ListItemLayoutViewHolder holder;
    		// A recycled view carries its holder in its tag, so the lookups below run only once
    		// per view.
    		if (contentView == null) { // List Item is not recycled, thus it is created from scratch 
    			holder = new LayoutManager.ListItemLayoutViewHolder();
    		} else { // 'ContentView' is a recycled view, therefore the 'ViewHolder' can be extracted.
    			holder = (LayoutManager.ListItemLayoutViewHolder)contentView.getTag();
    		}
    		if (contentView == null) { // List Item is not recycled, thus it is created from scratch
    			contentView = this.layoutInflater.inflate(this.layoutResource, parent, false); // Inflates the View
				holder.viewIcon = (ImageView)contentView.findViewById(R.id.list_item_icon);
				holder.viewTitle = (nvkTextView)contentView.findViewById(R.id.list_item_product_title);
				holder.viewCategory = (nvkTextView)contentView.findViewById(R.id.list_item_product_category);
				holder.viewCode = (nvkTextView)contentView.findViewById(R.id.list_item_per_number);
				holder.viewPriceOld = (nvkTextView)contentView.findViewById(R.id.list_item_price_old);
				holder.viewPrice = (nvkTextView)contentView.findViewById(R.id.list_item_price);
				contentView.setTag(holder); // Saves the new 'ViewHolder'
    		}
        	
    	/* ===[Content Definitions]=== */
    		try { // Retrieves the moving product based on the 'Position' iteration
    			final SuggestedItem curItem = this.adapterSuggestedItems.get(position);
    			
    			// Product's click listener
	    		contentView.setOnClickListener(new OnClickListener() {
	    			public void onClick(View v) {
	    				try {
	    					Compatibility.setTappedBackground(v);
	    					Bundle fragmentData = new Bundle();
							fragmentData.putString("passedPreURL", "http://www.shop.example/android/itemx.php?id=" + curItem.Id);
							fragmentData.putString("passedArgument", curItem.Id);
							fragmentData.putString("passedFragmentTitle", curItem.Title);
							ExtendedFragmentManager.ShowFragment(FRAGMENT.ITEM, fragmentData, curItem.Title);
						} catch (Exception e) {
							nvkErrorHandler.PrintError(e); 
						}
	    			}
	    		});

	    		// Generates the appropriate 'price' display string
	    		String price = curItem.Price;
    			// A missing, empty or "0" price shows the exhausted text instead of an amount.
    			if (price == null || price.equals("") || price.equals("0")) {
    				price = ShowcaseScreen.this.getString(R.string.detailed_item_exhausted);
    			} else {
    				// Formats to two decimals plus a euro sign, e.g. "12.5" becomes "12.50€". A
    				// non-numeric price throws, and the catch below leaves the row unfilled.
    				price = String.format("%.2f", Float.parseFloat(price)) + "\u20ac";
    			}
    			
	    		// Generates the appropriate 'old price' display string
	    		String old_price = curItem.PriceOld;
    			// With no old price the field stays empty, so no strike price is shown.
    			if (old_price == null || old_price.equals("")) {
    				old_price = "";
    			} else {
    				old_price =  String.format("%.2f", Float.parseFloat(old_price)) + "\u20ac";
    			}
	    		
	    		// Parses product to view contents based on its properties
	    		LayoutManager.ApplyListItemLayout_ViewContent(
		    			holder, 
		    			curItem.Image, 
		    			curItem.Title, 
		    			curItem.Category,
		    			null,
		    			curItem.Id, 
		    			price,
		    			old_price,
		    			null);
			} catch (Exception e) {
				nvkErrorHandler.PostError(e);
			}
    		
    		return contentView;
    	}
    }
}
