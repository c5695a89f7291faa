/*
 * Shows one product's detail page: it reads the item id and feed URL from the fragment arguments,
 * gets the item XML from a one-hour file cache or downloads it, parses it into an ItemX, and fills
 * the title, prices, images, description, related items, variant spinner and user comments. The
 * flow runs onAttach, then onCreateView with the content hidden, then onViewCreated, which wires
 * listeners in ManageViews and calls prepareXML. prepareXML either parses the cache at once or
 * downloads and comes back through XmlDownloaded, and parseXML then shows the content. Basket,
 * wishlist, rating, sharing and the zoomable image popup all read the parsed returnedItemInfo.
 */
package gr.cyravio.pc1.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import gr.cyravio.objects.nvkImageDownloader;
import gr.cyravio.objects.nvkRemote;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.objects.ApplicationClass;
import gr.cyravio.pc1.objects.DBHelper;
import gr.cyravio.pc1.objects.subFragment;
import gr.cyravio.pc1.parsers.CommentsParser;
import gr.cyravio.pc1.parsers.ItemXParser;
import gr.cyravio.pc1.parsers.WishlistParser;
import gr.cyravio.pc1.statics.Breadcrumbs;
import gr.cyravio.pc1.statics.Compatibility;
import gr.cyravio.pc1.statics.ExtendedFragmentManager;
import gr.cyravio.pc1.statics.LayoutManager;
import gr.cyravio.pc1.statics.MemoryManagement;
import gr.cyravio.pc1.statics.UrlParser;
import gr.cyravio.pc1.structures.ItemX;
import gr.cyravio.pc1.structures.WishlistDataObject;
import gr.cyravio.pc1.views.ExtendedSpinner;
import gr.cyravio.statics.nvkAnimations;
import gr.cyravio.statics.nvkDialogs;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkKeyboard;
import gr.cyravio.statics.nvkLocalFiles;
import gr.cyravio.statics.nvkMedia;
import gr.cyravio.statics.nvkMetrics;
import gr.cyravio.statics.nvkStrings;
import gr.cyravio.views.nvkImageView;
import gr.cyravio.views.nvkScrollView;
import gr.cyravio.views.nvkSpinner;
import gr.cyravio.views.nvkTextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A detail page for one item, built around the shared returnedItemInfo. Every view lookup goes
 * through activity or view, so any method that touches widgets must run after onCreateView has
 * inflated the layout and onAttach has stored the arguments.
 */
@SuppressLint("NewApi")
public class DetailedItemXScreen extends subFragment {

	/*
	 * private static fields
	 */
	private static Dialog						pd;
	/**
	 * Static, so this flag is shared by every instance of this class. It is set once the share
	 * dialog is shown and cleared again by the dialog's cancel and dismiss listeners.
	 */
	private static boolean						isShareDialogVisible		= false;
	/**
	 * Page number of the extra comments already requested. It is static, so it is reset to 0 in
	 * onCreateView, and each tap on the "more comments" button increments it before the request.
	 */
	private static int							commentPage					= 0;
	private static final int					MAX_COMMENTS_PAGE			= 5;
	/**
	 * Base comments URL for the current item, rebuilt from itemId in onAttach and again before
	 * each extra-page request, because another instance may have overwritten this static value in
	 * between.
	 */
	private static String						extraCommentsURL			= "";

	/*
	 * the rest
	 */
	View										view;
	/**
	 * Host activity, stored in onCreateView. Most widget lookups go through it rather than through
	 * view.
	 */
	private Activity							activity;
	Context										context;
	/**
	 * Quantity field read by addItemToBasket. CheckQ holds its value at 99 or below.
	 */
	EditText									quantityBox;
	/**
	 * Local cache file holding this item's XML. It is set by prepareXML, read by parseXML and
	 * deleted by RatingDialogDismissed so that the next load downloads it again.
	 */
	public File									file						= null;
	/**
	 * Item id from the "passedArgument" argument. parseXML replaces it with the parsed Id, so
	 * sharing, comments and the wishlist use the id the server returned.
	 */
	String										itemId						= null;
	/**
	 * Full feed URL from the "passedPreURL" argument, downloaded by prepareXML when the cache is
	 * stale.
	 */
	public String								preURL;
	/* Flags */
	private boolean								cameFromOnPaused			= false;
	/**
	 * Refers to this fragment. Inside an anonymous listener the keyword this means the listener,
	 * so the comments callback needs this field as its target.
	 */
	private Object								thisObject					= this;
	/* other */
	public ItemX								returnedItemInfo;
	private ViewPager							viewpager;
	/**
	 * Loading dialog shown while the item XML downloads. XmlDownloaded dismisses it on both
	 * success and error.
	 */
	private Dialog								DownloaderProgressDialog	= null;
	/**
	 * Title passed in the arguments. When it is not empty it is preferred over the parsed title
	 * for the breadcrumb.
	 */
	private String								thisFragmentTitle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		/* basic */
		updateBreadcrumbsOnCreate = false;
		// Resetting the flag here means a freshly created view is never treated as coming back
		// from a pause.
		cameFromOnPaused = false;
		activity = getActivity();
		// The application context outlives this fragment, and the adapters use it to build image
		// and bullet views.
		context = activity.getApplicationContext();
		super.onCreateView(inflater, container, savedInstanceState);
		// The static page counter is set back to 0 so a new item starts its extra comments again
		// at page 1.
		commentPage = 0;

		view = inflater.inflate(R.layout.itemdetails_screen, container, false);

		/* hide all data */
		view.findViewById(R.id.item_details_scroll).setVisibility(View.INVISIBLE);
		// Both containers stay invisible until data arrives. parseXML reveals the scroll view, and
		// the availability-image callback reveals the graphics container once it has resized the
		// pager.
		view.findViewById(R.id.item_details_graphics_container).setVisibility(View.INVISIBLE);

		return view;
	}

	/**
	 * Wires every static listener and size tweak before any data is loaded. It must run before
	 * prepareXML, because parseXML relies on the pager, the quantity box and the tabs found here.
	 * Any failing lookup aborts the rest of the setup and is only logged.
	 */
	private void ManageViews() {

		try {
			/* show hide description tab */
			final nvkTextView viewShowDescription = (nvkTextView) activity.findViewById(R.id.item_details_show_desription);
			final nvkTextView viewShowRelated = (nvkTextView) activity.findViewById(R.id.item_details_show_related);
			// Both tabs share one handler, which tells them apart by the id of the tapped view.
			viewShowDescription.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShowDescriptionOrRelated(v);
				}
			});

			viewShowRelated.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShowDescriptionOrRelated(v);
				}
			});

			/* Limit quantity to 2 digits */
			quantityBox = (EditText) activity.findViewById(R.id.item_details_quantity);
			// The watcher keeps the typed quantity at 99 or below, see CheckQ.
			quantityBox.addTextChangedListener(new CheckQ());

			/* do not focus at the start */
			quantityBox.clearFocus();

			/* autosize text views */
			final nvkTextView viewFpa = (nvkTextView) activity.findViewById(R.id.item_details_fpa);
			// The VAT label shrinks its text to fit, from TEXT_SIZE_SMALL down to a quarter of it.
			viewFpa.isAutoSize = true;
			viewFpa.maxTextSize = nvkMetrics.TEXT_SIZE_SMALL;
			viewFpa.minTextSize = nvkMetrics.TEXT_SIZE_SMALL / 4.0F;

			/* manage text sizes */
			final float customTextSize = (float) (nvkMetrics.TEXT_SIZE_MEDIUM * 0.9);
			((nvkTextView) activity.findViewById(R.id.item_details_show_desription)).setTextSize(
					TypedValue.COMPLEX_UNIT_PX, (int) (customTextSize * (nvkMetrics.isTablet ? 1.3 : 1)));
			((nvkTextView) activity.findViewById(R.id.item_details_show_related)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int) (customTextSize * (nvkMetrics.isTablet ? 1.3 : 1)));
			((nvkTextView) activity.findViewById(R.id.item_details_user_rating_header)).setTextSize(
					TypedValue.COMPLEX_UNIT_PX, customTextSize);

			/* rating listener */
			activity.findViewById(R.id.item_details_add_rating).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					RateProduct();
				}
			});

			/* Warranty big picture */
			activity.findViewById(R.id.item_details_warranty_bar).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The warranty banner opens a fixed image inside the app's WebViewScreen.
					WebViewScreen.Show("http://www.shop.example/images/iphone/2years_support_Iphone.jpg");
				}
			});

			/* add to basket listener */
			activity.findViewById(R.id.item_details_basket_icon).setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					addItemToBasket();
				}
			});

			/* share listener */
			activity.findViewById(R.id.item_details_share_button).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ShowShareChooser();
				}
			});

			/* wish list listener */
			activity.findViewById(R.id.item_details_wish_list).setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					addItemToWishlist();
				}
			});

			/* Popup image close button */
			activity.findViewById(R.id.item_details_image_popup_close).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					try {
						Compatibility.setTappedBackground(view);
						activity.findViewById(R.id.item_details_image_popup_layout).setVisibility(View.GONE);
					}
					catch (Exception err) {}
				}
			});

			/* viewpager */
			viewpager = (ViewPager) activity.findViewById(R.id.item_details_viewpager);

			/* image swiping 3D settings for api >= 11 */
			if (Build.VERSION.SDK_INT >= 11) {
				// The page transformer tilts each page around its vertical axis by -30 degrees per
				// page of offset. A page one position to the right (position 1) turns -30 degrees
				// and the page to the left turns +30, which gives the swipe a 3D look.
				// setRotationY exists only from API 11, hence the version check.
				viewpager.setPageTransformer(true, new ViewPager.PageTransformer() {

					public void transformPage(View view, float position) {
						float rotation = -30f * position;
						try {
							view.setRotationY(rotation);
						}
						catch (Exception err) {}
					}
				});
			}

			/* H-Scrolling with the scrollview */
			viewpager.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent arg1) {
					// Stops the surrounding scroll view from taking over horizontal swipes that
					// start on the pager. Returning false lets the pager still handle the touch
					// itself.
					view.getParent().requestDisallowInterceptTouchEvent(true);
					return false;
				}
			});
			viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int arg0) {}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
					// The parent is told again on every scroll step, so a vertical component of
					// the drag does not hand the gesture back to the scroll view halfway through.
					viewpager.getParent().requestDisallowInterceptTouchEvent(true);
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {}
			});

			/* allow edittext to get focus on the scrollview */
			((nvkScrollView) view.findViewById(R.id.item_details_scroll)).allowEditTextToGetFocus = true;

			/* set proper size to images */
			nvkImageView viewImageFixer = (nvkImageView) view.findViewById(R.id.item_details_availability);
			// Each icon recomputes its height from its aspect ratio when measured, so icons scale
			// with the width they are given. The same two flags are set on the availability,
			// share, wishlist and basket icons.
			viewImageFixer.AlowChangeBoundsOnMeasure = true;
			viewImageFixer.ChangeHeightByAspect = true;
			viewImageFixer = (nvkImageView) view.findViewById(R.id.item_details_share_button);
			viewImageFixer.AlowChangeBoundsOnMeasure = true;
			viewImageFixer.ChangeHeightByAspect = true;
			viewImageFixer = (nvkImageView) view.findViewById(R.id.item_details_wish_list);
			viewImageFixer.AlowChangeBoundsOnMeasure = true;
			viewImageFixer.ChangeHeightByAspect = true;
			viewImageFixer = (nvkImageView) view.findViewById(R.id.item_details_basket_icon);
			viewImageFixer.AlowChangeBoundsOnMeasure = true;
			viewImageFixer.ChangeHeightByAspect = true;
		}
		catch (Exception err) {
			nvkErrorHandler.PrintError(err);
		}
	}

	/**
	 * Tries the dedicated Facebook app through an explicit component first. If building or
	 * starting that intent throws, for instance because the app is not installed, control falls to
	 * the second block, which opens the web share page in WebViewScreen. The early return keeps
	 * both from running.
	 */
	private void FacebookSharing() {
		/* use dedicated applications */
		try {
			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			if (shareIntent != null) {
				shareIntent.setType("text/plain");
				shareIntent.setPackage("com.facebook.katana");
				shareIntent.setComponent(new ComponentName("com.facebook.katana",
						"com.facebook.katana.activity.composer.ImplicitShareIntentHandler"));
				shareIntent.putExtra(Intent.EXTRA_TEXT, "http://www.shop.example/showitem.php?ID=" + itemId);
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "http://www.shop.example/showitem.php?ID=" + itemId);
				shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				// The flags start the share activity in its own task, outside this app's back
				// stack.
				shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				getActivity().startActivity(shareIntent);
				return;
			}
		}
		catch (Exception err) {}

		/* use WebView */
		try {
			WebViewScreen.Show("http://www.facebook.com/share.php?u=http://www.shop.example/showitem.php?ID=" + itemId);
		}
		catch (Exception err) {}
	}

	/**
	 * Opens the public tweet-compose page in WebViewScreen, prefilled with the item title and the
	 * item's page link. It needs returnedItemInfo, so it only works after parseXML has run.
	 */
	private void TwitterSharing() {
		/* use WebView */
		try {
			WebViewScreen.Show("https://twitter.com/intent/tweet?text=" + returnedItemInfo.Title
					+ " -> http://www.shop.example/showitem.php?ID=" + itemId);
		}
		catch (Exception err) {}
	}

	@Override
	public void onResume() {
		super.onResume();

		/* focus on a dummy edittext */
		try {
			// Putting focus on a hidden dummy field keeps the quantity box from grabbing focus and
			// raising the keyboard when the page comes back.
			activity.findViewById(R.id.item_details_dummy_edittext).requestFocus();
		}
		catch (Exception err) {}

		/* Hide keyboard */
		nvkKeyboard.HideKeyboard(view);

		/* called from onPause */
		if (cameFromOnPaused) {
			cameFromOnPaused = false;
			ExtendedFragmentManager.ReattachFragment(this);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		// Listeners and view settings come first, then the data load, which may run synchronously
		// from cache and already needs those views. A failure in prepareXML is printed and does
		// not stop the super call.
		ManageViews();
		try {
			prepareXML();
		}
		catch (Exception err) {
			err.printStackTrace();
		}
		super.onViewCreated(view, savedInstanceState);
	}

	/* get passed argument */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The three arguments are read here, before any view exists, so prepareXML and the comment
		// URLs can use them. A missing title becomes an empty string, which later makes the
		// breadcrumb fall back to the parsed title.
		Bundle passedInfo = getArguments();
		itemId = passedInfo.getString("passedArgument");
		preURL = passedInfo.getString("passedPreURL");
		thisFragmentTitle = nvkStrings.NullToEmpty(passedInfo.getString("passedFragmentTitle"));

		/* set comments url */
		extraCommentsURL = "http://www.shop.example/android/comments.php?id=" + itemId;
	}

	@Override
	public void onPause() {
		super.onPause();

		/* hide shown data so no old infos appear */
		try {
			// The view is hidden before its drawables are recycled, so recycled bitmaps are never
			// drawn.
			view.setVisibility(View.INVISIBLE);
		}
		catch (Exception err) {}

		/* release the drawables of the layout */
		try {
			MemoryManagement.RecycleDrawables(view);
		}
		catch (Exception err) {}

		/* mark for resume */
		cameFromOnPaused = true;
	}

	/**
	 * Builds a full-screen translucent dialog around a centred box that holds three share buttons.
	 * A tap outside the box dismisses it, while an empty listener on the box swallows taps inside
	 * so they never reach the outer dismiss handler. Each button closes the dialog first and then
	 * starts its share path.
	 */
	private void ShowShareChooser() {
		try {
			final Dialog dialogShare = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
			final LinearLayout viewDialog = (LinearLayout) ((LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_share_chooser, null,
					false);

			/* resize container */
			viewDialog.findViewById(R.id.dialog_share_chooser_base).getLayoutParams().width = (int) (nvkMetrics.screenMinDimension * 0.8);

			/* cancel when outside tapped */
			viewDialog.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialogShare.dismiss();
				}
			});

			/* do not cancel when inside base is tapped */
			viewDialog.findViewById(R.id.dialog_share_chooser_base).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {}
			});

			/* share buttons */
			viewDialog.findViewById(R.id.dialog_share_chooser_facebook).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialogShare.dismiss();
					FacebookSharing();
				}
			});

			viewDialog.findViewById(R.id.dialog_share_chooser_twitter).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialogShare.dismiss();
					TwitterSharing();
				}
			});

			viewDialog.findViewById(R.id.dialog_share_chooser_email).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialogShare.dismiss();
					SendEmailToFriend();
				}
			});

			dialogShare.setContentView(viewDialog);
			dialogShare.setCancelable(true);
			dialogShare.show();
			// The window attributes are changed after show(), to make the dialog window fill the
			// screen so that the outer layout can catch taps anywhere.
			WindowManager.LayoutParams param = dialogShare.getWindow().getAttributes();
			param.gravity = Gravity.CENTER_VERTICAL | Gravity.TOP;
			param.width = ViewGroup.LayoutParams.MATCH_PARENT;
			param.height = ViewGroup.LayoutParams.MATCH_PARENT;
			dialogShare.getWindow().setAttributes(param);

			dialogShare.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					isShareDialogVisible = false;
				}
			});

			dialogShare.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					isShareDialogVisible = false;
				}
			});

			isShareDialogVisible = true;
		}
		catch (Exception err) {
			nvkErrorHandler.PrintError(err);
		}
	}

	/**
	 * Chooses between the cached XML and a fresh download. File.lastModified returns 0 for a
	 * missing file, so a first visit always downloads. A file that exists is reused while it is
	 * younger than 60*60*1000 = 3,600,000 ms, one hour. A 59-minute-old file is parsed at once,
	 * and a 61-minute-old file is downloaded again to the same path.
	 */
	public void prepareXML() throws FileNotFoundException {
		/*
		 * Check if there are old files to avoid downloading each time
		 */
		file = new File(nvkLocalFiles.CacheDirectory + "pc1_item_details###.xml".replace("###", itemId));

		if (System.currentTimeMillis() - file.lastModified() > 60 * 60 * 1000) {
			/*
			 * show progress dialog
			 */
			DownloaderProgressDialog = nvkDialogs.ProgressDialog(getActivity(), R.layout.dialog_loading);
			/*
			 * Download itemX
			 */
			new nvkRemote().DownloadFile_Async(file.toString(), preURL, this, "XmlDownloaded");
		}
		else
			parseXML();
	}

	/**
	 * Callback for the item download. The error marker sends the user to the no-network fragment.
	 * Any other response means the file was written, so it is parsed from the cache path. The
	 * dialog is dismissed in both branches, and its own try guards against it being null or
	 * already gone.
	 */
	public void XmlDownloaded(String response) {
		if (nvkStrings.NullToEmpty(response).equals("#!DOWNLOADER_ERROR!#")) {
			try {
				DownloaderProgressDialog.dismiss();
			}
			catch (Exception err) {}
			ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.NO_NETWORK, null, null);
		}
		else {
			parseXML();
			try {
				DownloaderProgressDialog.dismiss();
			}
			catch (Exception err) {}
		}
	}

	/**
	 * Reads the cached XML into returnedItemInfo and fills every data-driven widget in order:
	 * title, code, image pager, rating, prices, discount, availability, warranty banner,
	 * description, related list, variant spinner and comments. It then updates the breadcrumb and
	 * reveals the scroll view. Any exception, such as a null parse result or a price string that
	 * does not parse as a number, stops the fill at that point, is logged, and leaves the rest of
	 * the page hidden.
	 */
	public void parseXML() {
		try {
			/* get xml */
			InputStream XMLFile = new BufferedInputStream(new FileInputStream(file));
			/* Parse information from XML */
			ItemXParser itemXParser = new ItemXParser();
			// The parser receives both the stream and the file, which it may need for more than
			// reading.
			returnedItemInfo = itemXParser.returnItem(XMLFile, file);
			/* if the id has changed */
			if (returnedItemInfo != null)
				itemId = returnedItemInfo.Id;

			/* as we get the info, visualize them */
			/* title */
			nvkTextView viewTitle = (nvkTextView) activity.findViewById(R.id.item_details_title);
			viewTitle.setText(returnedItemInfo.Title);

			/* per */
			nvkTextView viewPer = (nvkTextView) activity.findViewById(R.id.item_details_per);
			int textSize = (int) (nvkMetrics.TEXT_SIZE_DEFAULT * (nvkMetrics.isTablet ? nvkMetrics.TABLET_TEXT_CODE_FACTOR
					: 1));
			viewPer.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			// The item code line shows the parsed Id, at the default size scaled by the tablet
			// factor.
			viewPer.setText(returnedItemInfo.Id);

			/* images */
			viewpager = (ViewPager) activity.findViewById(R.id.item_details_viewpager);
			// The pager gets one page per imageCount, each built by ImageAdapter from
			// imageBigUrls.
			viewpager.setAdapter(new ImageAdapter(returnedItemInfo.imageCount, returnedItemInfo.imageBigUrls));

			/* rating image */
			ImageView viewRating = (ImageView) activity.findViewById(R.id.item_details_rating_image);
			// A rating image whose URL names grade 0 means no rating, so it is hidden. The
			// download still runs either way.
			viewRating.setVisibility(returnedItemInfo.RatingImage.contains("product_grade0.png") ? View.GONE
					: View.VISIBLE);
			try {
				new nvkImageDownloader().DownloadImage(viewRating, returnedItemInfo.RatingImage, false, true, 0, 0, true);
			}
			catch (Exception err) {}

			/* rating count */
			nvkTextView viewRatingCount = (nvkTextView) view.findViewById(R.id.item_details_rating_count);
			// A count of "0" hides the label. Any other value is shown in brackets, so "12"
			// appears as "(12)".
			if (nvkStrings.NullToEmpty(returnedItemInfo.RatingCount).equals("0"))
				viewRatingCount.setVisibility(View.GONE);
			else {
				viewRatingCount.setText("(" + returnedItemInfo.RatingCount + ")");
				viewRatingCount.setVisibility(View.VISIBLE);
			}

			/* price old */
			if (!returnedItemInfo.PriceOld.equals("")) {
				nvkTextView viewPriceOld = (nvkTextView) activity.findViewById(R.id.item_details_price_old);
				viewPriceOld.isAutoSize = true;
				viewPriceOld.maxTextSize = (int) (nvkMetrics.TEXT_SIZE_SMALL * (nvkMetrics.isTablet ? nvkMetrics.TABLET_TEXT_PRICE_FACTOR
						: 1));
				// The old price parses as a float and is shown with two decimals and the euro
				// sign, then struck through. "24.5" becomes "24.50€". A value of 0 or less leaves
				// the label untouched.
				float price = Float.parseFloat(returnedItemInfo.PriceOld);
				if (price > 0) {
					viewPriceOld.setText(String.format("%.2f", price) + "\u20ac");
					viewPriceOld.setPaintFlags(viewPriceOld.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				}
			}

			/* price */
			nvkTextView viewPrice = (nvkTextView) activity.findViewById(R.id.item_details_price);
			viewPrice.isAutoSize = true;
			viewPrice.maxTextSize = (int) (nvkMetrics.TEXT_SIZE_LARGE * (nvkMetrics.isTablet ? nvkMetrics.TABLET_TEXT_PRICE_FACTOR
					: 1));
			if (!returnedItemInfo.Price.equals("")) {
				// A price of 0 or less marks the item as exhausted. The exhausted text replaces
				// the price, and the VAT label, the basket icon and the quantity box are turned
				// off so nothing can be ordered. A positive price such as "19.9" is shown as
				// "19.90€".
				float price = Float.parseFloat(returnedItemInfo.Price);
				/* check if item is exhausted */
				if (price <= 0) {
					viewPrice.setText(getString(R.string.detailed_item_exhausted));
					viewPrice.setTextSize(12);
					/* disable some things */
					activity.findViewById(R.id.item_details_fpa).setVisibility(View.GONE);
					activity.findViewById(R.id.item_details_basket_icon).setEnabled(false);
					activity.findViewById(R.id.item_details_quantity).setEnabled(false);
				}
				else
					viewPrice.setText(String.format("%.2f", price) + "\u20ac");
			}
			else {
				/* no price means the item is exhausted */
				viewPrice.setText(getString(R.string.detailed_item_exhausted));
				viewPrice.setTextSize(12);
			}

			/* percent off */
			nvkTextView viewDiscount = (nvkTextView) activity.findViewById(R.id.item_details_discount);
			if (nvkStrings.NullToEmpty(returnedItemInfo.Discount).equals(""))
				viewDiscount.setVisibility(View.GONE);
			else {
				viewDiscount.setVisibility(View.VISIBLE);
				// The discount string's "###" placeholder takes the parsed discount value. An
				// empty or null discount hides the label.
				viewDiscount.setText(getString(R.string.detailed_item_dicount_value).replace("###",
						returnedItemInfo.Discount));
			}

			/* availability */
			nvkImageDownloader nvkID = new nvkImageDownloader();
			// Runs once the availability image has loaded and the layout below the pager has its
			// final size. The counter array lets the inner runnable change its count from inside
			// the closure.
			nvkID.onFinishRunnable = new Runnable() {
				@Override
				public void run() {
					/* a primitive way to redraw the viewpager */
					final int[] refresh = new int[] { 0 };
					final ViewGroup viewBelowViewPager = (ViewGroup) view.findViewById(R.id.item_details_below_viewpager);
					viewBelowViewPager.postDelayed(new Runnable() {

						@Override
						public void run() {
							// Each pass sets the pager height to its parent's measured height
							// minus the section below it, so a 1000px parent with a 400px lower
							// section gives a 600px pager. The pass reposts every 100ms, and the
							// counter stops it after ten passes, so the size follows late layout
							// changes for about a second. The graphics container becomes visible
							// on the first pass.
							refresh[0]++;
							if (refresh[0] <= 10) {
								try {
									viewpager.getLayoutParams().height = ((View) viewpager.getParent()).getMeasuredHeight()
											- viewBelowViewPager.getMeasuredHeight();
									viewpager.requestLayout();
									for (int i = 0; i < viewBelowViewPager.getChildCount(); i++)
										viewBelowViewPager.getChildAt(i).requestLayout();

									/* repost */
									viewBelowViewPager.postDelayed(this, 100);
									/* restore visibility */
									view.findViewById(R.id.item_details_graphics_container).setVisibility(View.VISIBLE);
								}
								catch (Exception err) {}
							}
						}
					}, 0);
				}
			};
			nvkID.DownloadImage((ImageView) activity.findViewById(R.id.item_details_availability),
					returnedItemInfo.AvailabilityImage);

			/* warranty bar */
			activity.findViewById(R.id.item_details_warranty_bar).setVisibility(
					returnedItemInfo.WarrantyBanner ? View.VISIBLE : View.GONE);

			/* description */
			WebView viewDescription = (WebView) activity.findViewById(R.id.item_details_decription);
			// Tablets get larger WebView text for the description.
			if (nvkMetrics.isTablet)
				viewDescription.getSettings().setTextSize(WebSettings.TextSize.LARGER);
			viewDescription.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					try {
						Intent intent = UrlParser.ParseUrlString(url);
						if (intent != null)
							startActivity(intent);
					}
					catch (Exception err) {}
					return true;
				}
			});
			// With a null base URL the description HTML is rendered from the string itself, as
			// UTF-8.
			viewDescription.loadDataWithBaseURL(null, returnedItemInfo.Description, "text/html", "utf-8", null);

			/* Also Items ListView */
			ViewGroup item;
			int listItemLayout = LayoutManager.getLayoutResource("Lists.list_item");
			final nvkTextView viewShowRelated = (nvkTextView) activity.findViewById(R.id.item_details_show_related);
			// The related tab starts disabled and grey, and is enabled and turned black only when
			// there is at least one related item.
			viewShowRelated.setEnabled(false);
			viewShowRelated.setTextColor(Color.GRAY);
			if (returnedItemInfo.AlsoItems.size() != 0) {
				LinearLayout viewRelatedList = (LinearLayout) activity.findViewById(R.id.item_details_related_list);
				viewShowRelated.setEnabled(true);
				viewShowRelated.setTextColor(Color.BLACK);
				for (int i = 0; i < returnedItemInfo.AlsoItems.size(); i++) {
					// Each related item gets its own row, inflated from the list-item layout
					// looked up by name.
					item = (ViewGroup) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
							.inflate(listItemLayout, null);
					final ItemX alsoItem = returnedItemInfo.AlsoItems.get(i);
					if (alsoItem != null) {
						/* apply details to viewgroup */
						String price;
						// Prices are formatted as in the main price: "7.5" gives "7.50€", a
						// missing or empty price gives the exhausted text, and a missing old price
						// gives an empty string.
						if (alsoItem.Price != null && !alsoItem.Price.equals(""))
							price = String.format("%.2f", Float.parseFloat(alsoItem.Price)) + "\u20ac";
						else
							price = getString(R.string.detailed_item_exhausted);

						String old_price = alsoItem.PriceOld;
						if (old_price != null && !old_price.equals(""))
							old_price = String.format("%.2f", Float.parseFloat(old_price)) + "\u20ac";
						else
							old_price = "";

						// Only the first image URL of each related item is used for its row.
						LayoutManager.ApplyListItemLayout(item, alsoItem.imageUrls.get(0), alsoItem.Title,
								alsoItem.Category, null, alsoItem.Id, price, old_price, null);

						/* supercode if present */
						item.findViewById(R.id.list_item_is_supercode).setVisibility(
								alsoItem.isSupercode ? View.VISIBLE : View.INVISIBLE);

						/* onclick listener */
						item.findViewById(R.id.list_item_is_supercode).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								nvkMedia.visualizeClickEvent(v);
								try {
									// The supercode badge opens its linked list only if the link
									// is not empty and UrlParser maps it to an intent.
									if (!nvkStrings.NullToEmpty(alsoItem.supercodeList).equals("")) {
										/* check if url is supported in the app */
										Intent intent = UrlParser.ParseUrlString(alsoItem.supercodeList);
										if (intent != null)
											startActivity(intent);
									}
								}
								catch (Exception err) {
									nvkErrorHandler.PrintError(err);
								}
							}
						});
					}

					// A row tap opens the related item in a new item fragment, with the same three
					// arguments this fragment reads in onAttach. The click listener is attached
					// even when the list entry is null, and it fails inside its own try block if
					// tapped.
					item.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {
								/* navigate to related item */
								Bundle fragData = new Bundle();
								fragData.putString("passedPreURL",
										"http://www.shop.example/android/itemx.php?id=" + alsoItem.Id);
								fragData.putString("passedArgument", alsoItem.Id);
								fragData.putString("passedFragmentTitle", alsoItem.Title);
								ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.ITEM, fragData,
										alsoItem.Title);
							}
							catch (Exception err) {
								nvkErrorHandler.PrintError(err);
							}
						}
					});
					viewRelatedList.addView(item);
				}
			}

			/* combo box */
			view.findViewById(R.id.item_details_combo_container).setVisibility(
					returnedItemInfo.comboList != null && returnedItemInfo.comboList.size() > 0 ? View.VISIBLE
							: View.GONE);

			nvkTextView viewComboTitle = (nvkTextView) view.findViewById(R.id.item_details_combo_title);

			viewComboTitle.isAutoSize = true;
			viewComboTitle.maxTextSize = nvkMetrics.TEXT_SIZE_MEDIUM;
			viewComboTitle.minTextSize = nvkMetrics.TEXT_SIZE_SMALL / 4.0F;
			viewComboTitle.setText(returnedItemInfo.comboTitle);
			viewComboTitle.Refresh();

			final nvkTextView textCombo = (nvkTextView) view.findViewById(R.id.item_details_combo_text);
			textCombo.isAutoSize = true;
			textCombo.maxTextSize = nvkMetrics.TEXT_SIZE_MEDIUM;
			textCombo.minTextSize = nvkMetrics.TEXT_SIZE_SMALL / 4.0F;

			final nvkSpinner spinnerCombo = (nvkSpinner) view.findViewById(R.id.item_details_combo);

			ArrayList<nvkSpinner.SpinnerItem> listCombo = new ArrayList<nvkSpinner.SpinnerItem>();
			if (returnedItemInfo.comboList != null) {
				for (int i = 0; i < returnedItemInfo.comboList.size(); i++) {
					final ItemX.ComboItem cItem = returnedItemInfo.comboList.get(i);
					// Each variant becomes a spinner entry that carries its id. Unavailable
					// variants are wrapped in a light-grey font tag and passed 1 instead of 0 as
					// the last value. The entry whose id equals the current item's Id is marked
					// selected, and its text goes into the combo label.
					nvkSpinner.SpinnerItem newItem = spinnerCombo.new SpinnerItem(Html.fromHtml(cItem.isAvailable ? cItem.text
							: "<font color='#dcdcdc'>" + cItem.text + "</font>"), cItem.id, cItem.id
							.equals(returnedItemInfo.Id), cItem.isAvailable ? 0 : 1);
					listCombo.add(newItem);

					if (newItem.isSelected) {
						textCombo.setText(newItem.text);
						textCombo.Refresh();
					}
				}
			}

			spinnerCombo.setItems(listCombo, new nvkSpinner.nvkSpinnerListener() {

				@Override
				public void onItemsSelected(List<nvkSpinner.SpinnerItem> selected) {
					/* navigate to related item */
					try {
						// Picking a variant pops this fragment off the back stack before opening
						// the chosen id, so stepping through variants does not pile up item pages.
						// The first selected entry's tag is used as the new item id.
						ExtendedFragmentManager.PopBackStack();
						Bundle fragData = new Bundle();
						fragData.putString("passedPreURL",
								"http://www.shop.example/android/itemx.php?id=" + selected.get(0).tag);
						fragData.putString("passedArgument", selected.get(0).tag.toString());
						fragData.putString("passedFragmentTitle", "");
						ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.ITEM, fragData, "");
					}
					catch (Exception err) {
						nvkErrorHandler.PrintError(err);
					}
				}
			});

			// Tapping anywhere in the variant container opens the spinner.
			view.findViewById(R.id.item_details_combo_container).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					spinnerCombo.performClick();
				}
			});

			/* User Comments */
			VisualizeUserComments(returnedItemInfo.UserRatingHeader, returnedItemInfo.userComments);

			/* Update Breadcrumbs with the title */
			Breadcrumbs
					.UpdateBreadcrumb(
							getTag(),
							!nvkStrings.NullToEmpty(thisFragmentTitle).equals("") ? thisFragmentTitle
									: returnedItemInfo.Title, getArguments());

			/* unhide scrollview */
			view.findViewById(R.id.item_details_scroll).setVisibility(View.VISIBLE);

			/* Scroll to top after activity loading */
			ScrollToTop();

			/* focus on a dummy edittext */
			view.findViewById(R.id.item_details_dummy_edittext).requestFocus();

		}
		catch (Exception itemxError) {
			nvkErrorHandler.PrintError(itemxError);
		}
	}

	/**
	 * Same navigation as the variant spinner listener: pop this page, then open the item id held
	 * in the selected entry's first string value, with an empty title.
	 */
	public void ExtendedSpinner_SelectionChanged(ExtendedSpinner extendedSpinner) {
		/* manage button click */
		ExtendedFragmentManager.PopBackStack(); // this DetailedItemScreen

		/* navigate to different item */
		Bundle fragData = new Bundle();
		fragData.putString("passedPreURL", "http://www.shop.example/android/itemx.php?id="
				+ extendedSpinner.SelectedItem.stringValue1);
		fragData.putString("passedArgument", extendedSpinner.SelectedItem.stringValue1);
		fragData.putString("passedFragmentTitle", "");
		ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.ITEM, fragData, "");
	}

	/** Scrolls the Details ScrollView to top */
	private void ScrollToTop() {
		try {
			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						nvkScrollView viewScroll = (nvkScrollView) view.findViewById(R.id.item_details_scroll);
						if (viewScroll.getScrollY() > 0) {
							viewScroll.fullScroll(View.FOCUS_UP);
							/* focus on a dummy edittext */
							view.findViewById(R.id.item_details_dummy_edittext).requestFocus();
							viewScroll.postDelayed(this, 200);
						}
					}
					catch (Exception err) {}
				}
			}, 200);
		}
		catch (Exception err) {}
	}

	/**
	 * Appends up to five comment views to the comments container, and adds a "more comments"
	 * button when the list holds more than five. parseXML calls it for the first page and
	 * ParseExtraComments for each later one, so views pile up in the same container. An empty list
	 * adds nothing and leaves the header and container as they were.
	 */
	private void VisualizeUserComments(String listHeader, final ArrayList<String> commentsList) {
		/* User comments + submit comment + load more comments */
		if (commentsList.size() > 0) {
			/* first get the layout to work with */
			final LinearLayout userRatingContainer = (LinearLayout) activity
					.findViewById(R.id.item_details_user_rating_container);
			final nvkTextView userRatingHeader = (nvkTextView) activity
					.findViewById(R.id.item_details_user_rating_header);
			/* add headaer */
			if (listHeader != null) {
				userRatingHeader.setText(listHeader);
				// A header that is null or only whitespace hides the whole comments container.
				userRatingContainer.setVisibility(listHeader.trim().length() > 0 ? View.VISIBLE : View.GONE);
			}
			else
				userRatingContainer.setVisibility(View.GONE);

			/* limit comments to 5 */
			for (int i = 0; i < commentsList.size(); i++) {
				// Only entries at indices 0 to 4 get a view, so a list of 8 shows five comments
				// and then the button.
				if (i > 4)
					break;
				/* create a TextView */
				nvkTextView userRatingComment = new nvkTextView(activity);
				userRatingContainer.addView(userRatingComment, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) userRatingComment.getLayoutParams();
				llp.setMargins(nvkMetrics.DIPS_05, 0, nvkMetrics.DIPS_05, nvkMetrics.DIPS_05);
				userRatingComment.setLayoutParams(llp);
				userRatingComment.setText(commentsList.get(i));
				userRatingComment.setPadding(nvkMetrics.DIPS_06, nvkMetrics.DIPS_06, nvkMetrics.DIPS_06,
						nvkMetrics.DIPS_06);
				userRatingComment.setPadding(nvkMetrics.DIPS_06, nvkMetrics.DIPS_06, nvkMetrics.DIPS_06,
						nvkMetrics.DIPS_06);
				userRatingComment.setBackgroundColor(Color.parseColor("#FAFAFA"));
			}

			// More than five entries is taken to mean another page exists. The button raises
			// commentPage, requests that page with a "p" parameter (the first tap asks for p=1),
			// and removes itself so it cannot be tapped twice. thisObject is passed as the
			// callback target because this inside the listener means the listener.
			if (commentsList.size() > 5) {
				Button moreComments = new Button(activity);
				userRatingContainer.addView(moreComments, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				moreComments.setText(R.string.detailed_item_more_comments);
				moreComments.setPadding(nvkMetrics.DIPS_05, nvkMetrics.DIPS_15, nvkMetrics.DIPS_05, nvkMetrics.DIPS_15);

				moreComments.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						/* increment page */
						commentPage++;
						/* download more comments */
						try {
							extraCommentsURL = "http://www.shop.example/android/comments.php?id=" + itemId;
							new nvkRemote().GetServerResponse_Async(extraCommentsURL + "&p=" + String.valueOf(commentPage),
									thisObject, "ParseExtraComments");
							/* remove the button from the list */
							userRatingContainer.removeView(view);
						}
						catch (Exception err) {}
					}
				});
			}
		}
	}

	/**
	 * Callback for an extra comments page. The error marker is ignored silently. Otherwise the
	 * response text is parsed as XML and its comments are appended through VisualizeUserComments,
	 * which adds another button if this page also has more than five.
	 */
	public void ParseExtraComments(String response) {
		try {
			if (nvkStrings.NullToEmpty(response).equals("#!DOWNLOADER_ERROR!#"))
				return;

			/* Parse the partial response */
			InputStream XMLFile = new BufferedInputStream(nvkRemote.ConvertResponseToInputStream(response));
			/* Parse information from XML */
			CommentsParser commentsParser = new CommentsParser();
			ItemX commentsInfo = commentsParser.returnItem(XMLFile);
			VisualizeUserComments(commentsInfo.UserRatingHeader, commentsInfo.userComments);
		}
		catch (Exception err) {
			nvkErrorHandler.PrintError(err);
		}
	}

	/**
	 * Opens the rating dialog for the item's supercode, with the sender email taken from the
	 * logged-in username when that is a valid email. Otherwise it uses the stored account email if
	 * that is non-empty and valid, and otherwise passes null. The dialog receives this fragment,
	 * which has RatingDialogDismissed.
	 */
	public void RateProduct() {
		try {
			String senderEmail = null;

			if (ApplicationClass.Username != null && nvkStrings.isValidEmail(ApplicationClass.Username))
				senderEmail = ApplicationClass.Username;
			if (senderEmail == null
					&& !activity
							.getSharedPreferences("accountdata", Context.MODE_PRIVATE)
							.getString("email", "").equals("")
					&& nvkStrings.isValidEmail(activity.getSharedPreferences(
							"accountdata", Context.MODE_PRIVATE).getString("email",
							"")))
				senderEmail = activity.getSharedPreferences("accountdata",
						Context.MODE_PRIVATE).getString("email", "");

			new RatingDialog(returnedItemInfo.supercode, senderEmail, this).show(ExtendedFragmentManager.fragmentManager,
					"rate");

		}
		catch (Exception err) {
			nvkErrorHandler.PrintError(err);
		}
	}

	/**
	 * Opens the send-to-a-friend dialog. The sender name is the stored first and last name,
	 * trimmed, or null when both are empty. The sender email is picked the same way as in
	 * RateProduct. The payload is the item id, followed by ":" and the parsed price when the price
	 * parses, so id 123 with price "19.9" gives "123:19.9", and an unparseable price gives plain
	 * "123".
	 */
	public void SendEmailToFriend() {
		try {
			/* get user info */
			String senderName = null;
			String fullName = (activity.getSharedPreferences("accountdata", Context.MODE_PRIVATE).getString("firstName", "")
					+ " " + activity.getSharedPreferences("accountdata", Context.MODE_PRIVATE).getString("lastName", "")).trim();
			if (!fullName.equals(""))
				senderName = fullName;
			String senderEmail = null;
			if (ApplicationClass.Username != null && nvkStrings.isValidEmail(ApplicationClass.Username))
				senderEmail = ApplicationClass.Username;
			if (senderEmail == null
					&& !activity
							.getSharedPreferences("accountdata", Context.MODE_PRIVATE)
							.getString("email", "").equals("")
					&& nvkStrings.isValidEmail(activity.getSharedPreferences(
							"accountdata", Context.MODE_PRIVATE).getString("email",
							"")))
				senderEmail = activity.getSharedPreferences("accountdata",
						Context.MODE_PRIVATE).getString("email", "");

			String fixedPrice = "";
			try {
				fixedPrice = String.valueOf(Float.parseFloat(returnedItemInfo.Price));
			}
			catch (Exception err) {}

			/* send via sendemail dialog */
			new SendEmailDialog("itemx", itemId + (fixedPrice.length() > 0 ? (":" + fixedPrice) : ""), senderName,
					senderEmail, null).show(ExtendedFragmentManager.fragmentManager, "send_email");

		}
		catch (Exception err) {
			nvkErrorHandler.PrintError(err);
		}
	}

	/**
	 * Keeps the quantity box at 99 or less. When a parsed value exceeds 99 the whole text is
	 * replaced with "99", which fires the watcher again, but 99 passes the check, so the cycle
	 * ends. An empty box is left alone.
	 */
	private class CheckQ implements TextWatcher {
		@Override
		public void afterTextChanged(Editable ItemQString) {
			// check if value is above 99
			if (!ItemQString.toString().equals("")) {
				Integer quantity = Integer.parseInt(ItemQString.toString());
				if (quantity > 99)
					ItemQString.replace(0, ItemQString.length(), "99");
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	}

	/**
	 * Adapter for the Big Image Viewpager
	 * 
	 */
	public class ImageAdapter extends PagerAdapter {

		/**
		 * Page count fixed at construction from the item's imageCount, and independent of the URL
		 * list's size.
		 */
		private int						totalViews;
		private ArrayList<String>		urls;

		public ImageAdapter(Integer imageCount, ArrayList<String> imageList) {
			totalViews = imageCount.intValue();
			urls = imageList;
		}

		@Override
		public int getCount() {
			return totalViews;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}

		/**
		 * Builds one pager page: a vertical layout holding the weighted big image and, when there
		 * is more than one URL, a row of dot bullets with the current position's dot lit. With
		 * three images, page 1 shows off, on, off. Tapping the image opens the zoom popup. If
		 * construction throws, whatever was built is still returned, which may be null.
		 */
		@Override
		public Object instantiateItem(View pager, final int position) {
			final int FiveDips = nvkMetrics.DIPS_05;
			LinearLayout vpBase = null;
			try {
				/* create base container layout */
				vpBase = new LinearLayout(context);
				vpBase.setOrientation(LinearLayout.VERTICAL);

				/* create big image */
				final nvkImageView bigImg = new nvkImageView(context);
				// Height 0 with weight 1 makes the image fill whatever height the bullet row
				// leaves.
				vpBase.addView(bigImg, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
				LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) bigImg.getLayoutParams();
				llp.weight = 1;
				llp.bottomMargin = FiveDips;
				bigImg.setLayoutParams(llp);
				bigImg.AlowChangeBoundsOnMeasure = true;
				bigImg.StretchInBoundsWithAspect = true;

				new nvkImageDownloader().DownloadImage(bigImg, urls.get(position), false);

				bigImg.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						/* Run Popup fix */
						FixPopupBigImages();
					}
				});

				/* create bullets if there are more images */
				if (urls.size() > 1) {
					LinearLayout viewBulletsContainer = new LinearLayout(context);
					vpBase.addView(viewBulletsContainer, new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					viewBulletsContainer.setOrientation(LinearLayout.HORIZONTAL);
					viewBulletsContainer.setGravity(Gravity.CENTER_HORIZONTAL);
					// The bullet count comes from imageCount, while the condition above checks the
					// URL list's size.
					for (int i = 0; i < returnedItemInfo.imageCount.intValue(); i++) {
						nvkTextView viewBullet = new nvkTextView(context);
						viewBulletsContainer.addView(viewBullet);
						llp = (LinearLayout.LayoutParams) viewBullet.getLayoutParams();
						llp.width = FiveDips * 2;
						llp.height = FiveDips * 2;
						llp.gravity = Gravity.CENTER_HORIZONTAL;
						llp.setMargins(FiveDips, FiveDips, FiveDips, 0);
						viewBullet.setLayoutParams(llp);
						viewBullet.setBackgroundResource(i == position ? R.drawable.itemdetails_bullet_on
								: R.drawable.itemdetails_bullet_off);
					}
				}
				((ViewPager) pager).addView(vpBase, 0);
			}
			catch (Exception imageError) {
				nvkErrorHandler.PrintError(imageError);
			}
			return vpBase;
		}

		@Override
		public void destroyItem(View pager, int position, Object view) {
			// Drawables are recycled before the page leaves the pager, to free its bitmap memory.
			MemoryManagement.RecycleDrawables((View) view);
			((ViewPager) pager).removeView((View) view);
		}

	}

	/**
	 * Opens the full-screen image popup from the layout. It starts at image 0, wires previous and
	 * next buttons that fade between images, sizes the image to the popup frame once that is
	 * measured, and enables pinch zoom and drag panning on the frame. Each call replaces the
	 * listeners and restarts at the first image.
	 */
	private void FixPopupBigImages() {
		try {
			/* Use the create layout in xml for the popup */
			final ViewGroup viewPopupBase = (ViewGroup) activity.findViewById(R.id.item_details_image_popup_layout);
			final ViewGroup viewPopupFrame = (ViewGroup) viewPopupBase
					.findViewById(R.id.item_details_image_popup_layout_frame);
			final ImageView viewImage = (ImageView) viewPopupBase.findViewById(R.id.item_details_image_popup_image);
			final View viewPrevious = viewPopupBase.findViewById(R.id.item_details_image_popup_previous);
			final View viewNext = viewPopupBase.findViewById(R.id.item_details_image_popup_next);

			/* index of the shown image, starting from the first one */
			final int[] currentImage = new int[] { 0 };

			// At image 0 there is no previous image, and with one image or none there is no next
			// image either.
			viewPrevious.setVisibility(View.GONE);
			viewNext.setVisibility(returnedItemInfo.imageBigUrls.size() <= 1 ? View.GONE : View.VISIBLE);

			viewPrevious.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// The index moves down and is clamped at 0. The buttons are recomputed
						// only when the move was real: going back from index 1 of three hides
						// previous and shows next. The new image loads after the 300ms fade-out
						// ends and then fades in.
						currentImage[0]--;
						if (currentImage[0] < 0)
							currentImage[0] = 0;
						else {
							viewPrevious.setVisibility(currentImage[0] > 0 ? View.VISIBLE : View.GONE);
							viewNext.setVisibility(currentImage[0] >= returnedItemInfo.imageBigUrls.size() - 1 ? View.GONE
									: View.VISIBLE);
							/* change images */
							nvkAnimations.FadeOut(viewImage, 300).setAnimationListener(new Animation.AnimationListener() {

								@Override
								public void onAnimationStart(Animation animation) {}

								@Override
								public void onAnimationRepeat(Animation animation) {}

								@Override
								public void onAnimationEnd(Animation animation) {
									try {
										new nvkImageDownloader().DownloadImage(viewImage,
												returnedItemInfo.imageBigUrls.get(currentImage[0]), false);
										nvkAnimations.FadeIn(viewImage, 300, 300);
									}
									catch (Exception err) {
										nvkErrorHandler.PrintError(err);
									}
								}
							});
						}
					}
					catch (Exception err) {
						nvkErrorHandler.PrintError(err);
					}
				}
			});

			viewNext.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// Mirror of the previous handler, clamped at the last index. With three
						// images, stepping from 1 to 2 hides next and keeps previous visible.
						currentImage[0]++;
						if (currentImage[0] > returnedItemInfo.imageBigUrls.size() - 1)
							currentImage[0] = returnedItemInfo.imageBigUrls.size() - 1;
						else {
							viewPrevious.setVisibility(currentImage[0] > 0 ? View.VISIBLE : View.GONE);
							viewNext.setVisibility(currentImage[0] >= returnedItemInfo.imageBigUrls.size() - 1 ? View.GONE
									: View.VISIBLE);
							/* change images */
							nvkAnimations.FadeOut(viewImage, 300).setAnimationListener(new Animation.AnimationListener() {

								@Override
								public void onAnimationStart(Animation animation) {}

								@Override
								public void onAnimationRepeat(Animation animation) {}

								@Override
								public void onAnimationEnd(Animation animation) {
									try {
										new nvkImageDownloader().DownloadImage(viewImage,
												returnedItemInfo.imageBigUrls.get(currentImage[0]), false);
										nvkAnimations.FadeIn(viewImage, 300, 300);
									}
									catch (Exception err) {
										nvkErrorHandler.PrintError(err);
									}
								}
							});
						}
					}
					catch (Exception err) {
						nvkErrorHandler.PrintError(err);
					}
				}
			});

			// Delayed by 100ms so the popup frame has been measured after being made visible. The
			// image is then sized exactly to the frame, which is the baseline ScaleListener scales
			// from.
			viewImage.postDelayed(new Runnable() {

				@Override
				public void run() {
					try {
						/* set imageview's padding */
						viewImage.setPadding(nvkMetrics.DIPS_05, nvkMetrics.DIPS_05, nvkMetrics.DIPS_05,
								nvkMetrics.DIPS_05);

						/* Downloand the first big image */
						new nvkImageDownloader().DownloadImage(viewImage, returnedItemInfo.imageBigUrls.get(currentImage[0]),
								false);

						/* set layout params */
						viewImage.getLayoutParams().width = viewPopupFrame.getMeasuredWidth();
						viewImage.getLayoutParams().height = viewPopupFrame.getMeasuredHeight();
						viewImage.requestLayout();
					}
					catch (Exception err) {
						nvkErrorHandler.PrintError(err);
					}
				}
			}, 100);

			// The scale detector sees every touch on the frame before the drag handling, so
			// pinching resizes the image while a one-finger move pans it.
			final ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(ApplicationClass.context,
					new ScaleListener(viewPopupFrame, viewImage));

			viewPopupFrame.setOnTouchListener(new View.OnTouchListener() {

				int	downX, downY;

				@Override
				public boolean onTouch(View view, final MotionEvent event) {
					scaleGestureDetector.onTouchEvent(event);

					final int action = MotionEventCompat.getActionMasked(event);
					FrameLayout.LayoutParams flp = null;

					switch (action) {
						case MotionEvent.ACTION_DOWN:
							// The touch-down point is the reference for the first move step.
							downX = (int) event.getX();
							downY = (int) event.getY();
							break;

						case MotionEvent.ACTION_MOVE:
							flp = (FrameLayout.LayoutParams) viewImage.getLayoutParams();

							/* manage x */
							flp.leftMargin = flp.leftMargin + (int) event.getX() - downX;

							/* manage y */
							flp.topMargin = flp.topMargin + (int) event.getY() - downY;

							// Margins are clamped so the image cannot be dragged past the frame's
							// edges: the range is from minus the size difference up to 0. A
							// 600px-wide image in a 400px frame can move its left margin between
							// -200 and 0, and the same rule applies vertically.
							if (flp.leftMargin > 0)
								flp.leftMargin = 0;
							else if (flp.leftMargin < -Math.abs(viewImage.getMeasuredWidth()
									- viewPopupFrame.getMeasuredWidth()))
								flp.leftMargin = -Math.abs(viewImage.getMeasuredWidth() - viewPopupFrame.getMeasuredWidth());

							if (flp.topMargin > 0)
								flp.topMargin = 0;
							else if (flp.topMargin < -Math.abs(viewImage.getMeasuredHeight()
									- viewPopupFrame.getMeasuredHeight()))
								flp.topMargin = -Math.abs(viewImage.getMeasuredHeight() - viewPopupFrame.getMeasuredHeight());

							viewImage.setLayoutParams(flp);

							downX = (int) event.getX();
							downY = (int) event.getY();
							break;

						case MotionEvent.ACTION_UP:
							break;
					}
					// Returning true claims the whole gesture, so taps on the frame do not pass
					// through the popup.
					return true;
				}
			});

			/* clear the close button background */
			Compatibility.setBackground(activity.findViewById(R.id.item_details_image_popup_close), null);

			/* make visible */
			viewPopupBase.setVisibility(View.VISIBLE);
		}
		catch (Exception err) {
			nvkErrorHandler.PrintError(err);
		}
	}

	/**
	 * Resizes the target view to the container's measured size times a running scale factor. The
	 * factor multiplies each gesture step and is clamped to 0.1–5.0, so a 400x300 container at
	 * factor 1.5 gives a 600x450 target. A new listener, and so a factor of 1, is created each
	 * time the popup opens.
	 */
	private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

		private float	scaleFactor	= 1.f;
		private View	viewContainer, viewTarget;

		public ScaleListener(View viewContainer, View viewTarget) {
			this.viewContainer = viewContainer;
			this.viewTarget = viewTarget;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Returning true accepts every pinch, so onScale receives the gesture.
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			try {
				scaleFactor *= detector.getScaleFactor();
				scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 5.0f));

				FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) viewTarget.getLayoutParams();
				flp.width = (int) (viewContainer.getMeasuredWidth() * scaleFactor);
				flp.height = (int) (viewContainer.getMeasuredHeight() * scaleFactor);
				viewTarget.setLayoutParams(flp);
			}
			catch (Exception err) {
				nvkErrorHandler.PrintError(err);
			}
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {}
	}

	/**
	 * Pages of zoomable and draggable big images for the popup
	 */
	public class popupPageAdapter extends PagerAdapter {

		private ArrayList<String>	urls;

		public popupPageAdapter(ArrayList<String> imageList) {
			urls = imageList;
		}

		@Override
		public int getCount() {
			return urls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}

		@Override
		public Object instantiateItem(View pager, int position) {
			/* add one popup base */
			final ViewPager viewPager = (ViewPager) pager;
			final FrameLayout viewPopBase = new FrameLayout(context);
			viewPager.addView(viewPopBase, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			/* add one big image to the flayout */
			final ImageView bigImgPopup = new ImageView(context);
			new nvkImageDownloader().DownloadImage(bigImgPopup, urls.get(position), false);
			// Measured sizes are 0 until layout has run, so the runnable retries every 200ms until
			// the pager has a non-zero width and height, and only then adds the image at exactly
			// that size.
			viewPopBase.post(new Runnable() {

				@Override
				public void run() {
					if (viewPager.getMeasuredWidth() > 0 && viewPager.getMeasuredHeight() > 0)
						viewPopBase.addView(bigImgPopup, new FrameLayout.LayoutParams(viewPager.getMeasuredWidth(),
								viewPager.getMeasuredHeight()));
					else
						viewPager.postDelayed(this, 200);
				}
			});

			final ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(ApplicationClass.context,
					new ScaleListener(viewPager, bigImgPopup));

			// The touch listener is set on the whole pager, so each page instantiation replaces
			// the previous one and drags the image of the most recently built page.
			viewPager.setOnTouchListener(new View.OnTouchListener() {

				int	downX, downY;

				@Override
				public boolean onTouch(View view, final MotionEvent event) {
					scaleGestureDetector.onTouchEvent(event);

					final int action = MotionEventCompat.getActionMasked(event);
					FrameLayout.LayoutParams flp = null;

					switch (action) {
						case MotionEvent.ACTION_DOWN:
							downX = (int) event.getX();
							downY = (int) event.getY();
							break;

						case MotionEvent.ACTION_MOVE:
							flp = (FrameLayout.LayoutParams) bigImgPopup.getLayoutParams();

							/* manage x */
							flp.leftMargin = flp.leftMargin + (int) event.getX() - downX;

							/* manage y */
							flp.topMargin = flp.topMargin + (int) event.getY() - downY;

							bigImgPopup.setLayoutParams(flp);

							downX = (int) event.getX();
							downY = (int) event.getY();
							break;

						case MotionEvent.ACTION_UP:
							break;
					}
					return true;
				}
			});

			return viewPopBase;
		}

		@Override
		public void destroyItem(View pager, int position, Object view) {
			((ViewPager) pager).removeView((View) view);
		}
	}

	/* manage description - related layouts visibility */
	private void ShowDescriptionOrRelated(View v) {
		nvkTextView viewShowDescription = (nvkTextView) activity.findViewById(R.id.item_details_show_desription);
		final nvkTextView viewShowRelated = (nvkTextView) activity.findViewById(R.id.item_details_show_related);

		boolean isDescription = v.getId() == viewShowDescription.getId();

		viewShowDescription.setBackgroundResource(isDescription ? R.drawable.button : R.drawable.button_disabled);
		viewShowRelated.setBackgroundResource(isDescription ? R.drawable.button_disabled : R.drawable.button);

		/* manage visibility */
		activity.findViewById(R.id.item_details_decription).setVisibility(isDescription ? View.VISIBLE : View.GONE);
		activity.findViewById(R.id.item_details_related_list).setVisibility(!isDescription ? View.VISIBLE : View.GONE);
		LinearLayout commentsContainer = (LinearLayout) activity.findViewById(R.id.item_details_user_rating_container);
		// Comments show only on the description tab and only when the container has more than one
		// child, which a comment view added by VisualizeUserComments provides.
		commentsContainer.setVisibility(commentsContainer.getChildCount() > 1 && isDescription ? View.VISIBLE : View.GONE);
		activity.findViewById(R.id.item_details_add_rating).setVisibility(!isDescription ? View.GONE : View.VISIBLE);
	}

	/* Add item to user's basket (order) */
	public void addItemToBasket() {
		try {
			DBHelper dbHelper = new DBHelper(context);
			Float price = Float.parseFloat(returnedItemInfo.Price.toString());
			Integer qty = Integer.parseInt(quantityBox.getText().toString());
			dbHelper.addItemToOrder(returnedItemInfo.Id, returnedItemInfo.Title, price, qty,
					returnedItemInfo.imageUrls.get(0), returnedItemInfo.Availability, 0);
			Toast.makeText(context, R.string.detailed_item_added_to_basket, Toast.LENGTH_SHORT).show();
		}
		catch (Exception err) {
			nvkErrorHandler.PrintError(err);
			Toast.makeText(context, R.string.detailed_item_basket_error, Toast.LENGTH_LONG).show();
		}
	}

	/* Add item to user's wishlist */
	public void addItemToWishlist() {
		try {
			// First check if user is logged in
			if (ApplicationClass.Username != null && ApplicationClass.Password != null) {
				String preUrl = "https://www.shop.example/android/wishlist.php?ins=" + itemId;
				// The credentials go in the POST body, not in the URL
				Map<String, String> name_value_pairs = nvkRemote.GetDefaultNameValuePairs();
				name_value_pairs.put("email", ApplicationClass.Username);
				name_value_pairs.put("password", ApplicationClass.Password);
				/*
				 * Progress dialog to show user that app is working
				 */
				pd = nvkDialogs.ProgressDialog(getActivity(), R.layout.dialog_loading);
				// Download server response for wish list
				new nvkRemote().DownloadFile_Async(nvkLocalFiles.FilesDirectory + "pc1_wishlist.xml", preUrl, this,
						"parseXMLWishlist", "POST", name_value_pairs);
			}
			else {
				if (ExtendedFragmentManager.currentFragment != null && !LoginDialog.isDialogAlreadyOpened) {
					/* open login dialog */
					final LoginDialog loginDialog = new LoginDialog();
					LoginDialog.dialogCaller = this;
					loginDialog.show(ExtendedFragmentManager.fragmentManager, "dialog");
				}
			}
		}
		catch (Exception err) {
			nvkErrorHandler.PrintError(err);
		}
	}

	/**
	 * Callback for the wishlist request. The error marker closes the progress dialog and shows the
	 * add-error toast. Otherwise the saved reply file is parsed, and on success the toast shows
	 * the added message and the new total, with the none text when the total is 0. A reply that
	 * the parser reports as failed shows the add-error toast.
	 */
	public void parseXMLWishlist(String response) {
		if (response.equals("#!DOWNLOADER_ERROR!#")) {
			try {
				if (pd.isShowing())
					pd.dismiss();
			}
			catch (Exception err) {}
			try {
				Toast.makeText(activity, activity.getResources().getString(R.string.wishlist_error_add_item),
						Toast.LENGTH_LONG).show();
			}
			catch (Exception err) {}
		}
		else
			try {
				InputStream XMLFile = new BufferedInputStream(new FileInputStream(new File(
						nvkLocalFiles.FilesDirectory + "pc1_wishlist.xml")));
				WishlistParser wlp = new WishlistParser();
				WishlistDataObject wldo = wlp.parse(XMLFile);
				if (pd.isShowing())
					pd.dismiss();
				String toastMessage = "";
				if (wldo.isResultOK) {
					toastMessage = getString(R.string.wishlist_item_added) + "\n" //
							+ getString(R.string.wishlist_item_total) + " "//
							+ (wldo.totalItems == 0 ? getString(R.string.wishlist_item_none) : String.valueOf(wldo.totalItems));
				}
				else
					toastMessage = getString(R.string.wishlist_error_add_item);
				Toast.makeText(activity, toastMessage, Toast.LENGTH_LONG).show();
			}
			catch (Exception err) {
				nvkErrorHandler.PrintError(err);
			}
	}

	/**
	 * Called after a successful login from the dialog opened by addItemToWishlist. Running the add
	 * again now finds the username and password set.
	 */
	public void LoginSuccess() {
		/* retry adding to the wishlist after login */
		addItemToWishlist();
	}

	/**
	 * Lets the host handle the back key: if the image popup is showing, it is hidden and true
	 * reports the key as consumed. Otherwise false lets normal back navigation go on.
	 */
	public boolean SendBackKey() {
		try {
			/* if the image popup is on, hide it */
			final View viewZoomed = view.findViewById(R.id.item_details_image_popup_layout);
			if (viewZoomed.getVisibility() == View.VISIBLE) {
				viewZoomed.setVisibility(View.GONE);
				return true;
			}
		}
		catch (Exception err) {}
		return false;
	}

	/**
	 * Deleting the cached XML makes the next prepareXML see lastModified as 0 and download again,
	 * so a new rating shows up. The current fragment is then reattached, with each step in its own
	 * try so a failure in one does not skip the other.
	 */
	public void RatingDialogDismissed() {
		/* delete cache file */
		try {
			file.delete();
		}
		catch (Exception err) {}

		/* reattach */
		try {
			ExtendedFragmentManager.ReattachFragment(ExtendedFragmentManager.currentFragment);
		}
		catch (Exception err) {}
	}
}
