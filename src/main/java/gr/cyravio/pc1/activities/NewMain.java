/*
 * Hosts the shop's fragment screens in one activity. It sets up shared static state (current
 * activity, fragment manager, swipe menu) in onCreate, and on a first run it also restores
 * orientation, list order, logo and header colour from shared preferences. A self-reposting
 * runnable waits until display metrics and the fragment container have a size. It then sizes the
 * header, refreshes the basket badge, and shows either the deep-link intent held in PendingIntent
 * or the home fragment. onResume starts an asynchronous auto-login on the first run. The static
 * FirstRun flag links the lifecycle methods: onCreate and onResume read it, onResume clears it,
 * and onPause sets it again when the activity finishes.
 */
package gr.cyravio.pc1.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import gr.cyravio.objects.nvkImageDownloader;
import gr.cyravio.objects.nvkRemote;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.fragments.Basket;
import gr.cyravio.pc1.fragments.Checkout;
import gr.cyravio.pc1.fragments.DetailedItemXScreen;
import gr.cyravio.pc1.fragments.HistoryFragment;
import gr.cyravio.pc1.fragments.ItemsListScreen;
import gr.cyravio.pc1.fragments.LoginDialog;
import gr.cyravio.pc1.fragments.MainScreen;
import gr.cyravio.pc1.fragments.NetworkUnavailable;
import gr.cyravio.pc1.fragments.OrdersScreen;
import gr.cyravio.pc1.fragments.PreferenceFragment;
import gr.cyravio.pc1.fragments.ShowcaseScreen;
import gr.cyravio.pc1.fragments.WishlistFragment;
import gr.cyravio.pc1.objects.ApplicationClass;
import gr.cyravio.pc1.objects.DBHelper;
import gr.cyravio.pc1.statics.Breadcrumbs;
import gr.cyravio.pc1.statics.ExtendedFragmentManager;
import gr.cyravio.pc1.statics.LayoutManager;
import gr.cyravio.pc1.statics.MemoryManagement;
import gr.cyravio.pc1.statics.MyLocation;
import gr.cyravio.pc1.statics.SwipeMenu;
import gr.cyravio.pc1.structures.AccountInfo;
import gr.cyravio.statics.nvkActivities;
import gr.cyravio.statics.nvkAnimations;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkGeneral;
import gr.cyravio.statics.nvkLocalFiles;
import gr.cyravio.statics.nvkMetrics;
import gr.cyravio.statics.nvkStrings;
import gr.cyravio.views.nvkTextView;

import java.util.Map;

public class NewMain extends FragmentActivity {

	/**
	 * Static variables
	 */
	private static final String[] PERMISSIONS = new String[] {
		Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
		Manifest.permission.CAMERA, Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE,
		Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
		(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS : ""),
	};
	public static final int PERMISSIONS_REQUEST = 189;
	/**
	 * Static, so it outlives re-creation of the activity (for example on rotation) within the same
	 * process. It is true at process start and after a finishing onPause, and false after the
	 * first onResume.
	 */
	private static boolean FirstRun = true;
	/**
	 * Most recent instance, reassigned in onCreate and onResume; RemoteFinish finishes whichever
	 * instance it holds.
	 */
	public static Activity staticThis;
	/**
	 * Deep-link intent saved by a first-run onCreate until the layout runnable can show it;
	 * onNewIntent and the runnable both reset it to null.
	 */
	public static Intent PendingIntent = null;
	/**
	 * Counts runs of the layout runnable while nvkMetrics is not initialized; the runnable stops
	 * reposting once this is above 20, and resets it to 0 as soon as the metrics are ready.
	 */
	private static int metricsErrorRetries = 0;
	/**
	 * Public Variables
	 */
	public String autologinUsername = null, autologinPassword = null;
	/**
	 * Private Variables
	 */
	private long lastBackPressTime = 0;
	/**
	 * Basket badge
	 */
	ImageButton basketButton, filterButton;
	/**
	 * These views are looked up again in each method that uses them, so they stay null until
	 * enableFilters, disableFilters or UpdateBasketBadge has run; FixBasketBadgeWidth depends on
	 * basketBadge already being set.
	 */
	nvkTextView basketBadge;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		nvkActivities.currentActivity = this;

		// Initializa app data
		new ExtendedFragmentManager(this);
		staticThis = this;
		nvkMetrics.getDisplayMetrics();
		// Setup the content view
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The no-title feature requested just above is only accepted before content is set, so
		// that call must stay before setContentView.
		setContentView(LayoutManager.getLayoutResource("NewMain"));
		// Removes the window background so that only the layout's own background is drawn.
		getWindow().setBackgroundDrawable(null);
		// Tell the activity manager that we are on air
		nvkActivities.ActivityOpened(this);
		// On first run, apply the stored preferences
		if (FirstRun) {
			// A fresh launch gets the full retry budget for the metrics polling.
			metricsErrorRetries = 0;
			MyLocation.init(this);
			// Get desired layout orientation from the preferences
			int userOrient = getSharedPreferences("preferences_data", 0).getInt("ScreenLockState", 0);
			// Stored values map 0 to sensor-driven, 1 to portrait and 2 to landscape; any other
			// value leaves the manifest orientation in place.
			if (userOrient == 0) { // Unlocked
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			} else if (userOrient == 1) { // Portrait
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (userOrient == 2) {// Landscape
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			// Get items list order from the preferences
			ItemsListScreen.ListOrder = getSharedPreferences("preferences_data", 0).getInt("ListOrder", 0);
		}
		// Start a repetitive task that waits for the layout metrics
		try {
			// Starts the polling; the runnable reposts itself until the layout is ready, and
			// onPause removes it.
			handlerGetLayoutMetrics.post(runnableGetLayoutMetrics);
		} catch (Exception e) {}

		/**
		 * Get and Set the LOGO
		 */
		String LogoUrl = getSharedPreferences("settings", 0).getString("logo_url" + (nvkMetrics.isPortrait ? "" : "_vertical"), "");
		// Portrait reads "logo_url" and landscape reads "logo_url_vertical". An empty value skips
		// the download, so the layout's default image stays.
		if (!LogoUrl.equals("")) {
			ImageView vHomeLogo = (ImageView) findViewById(R.id.home_logo);
			new nvkImageDownloader().DownloadImage(vHomeLogo, LogoUrl, false);
		}
		/**
		 * Hide the search button for now
		 */
		findViewById(R.id.search_button).setVisibility(View.GONE);
		/**
		 * Get the Header bar background color
		 */
		String LogoBgColor = getSharedPreferences("settings", 0).getString("logo_color", "");
		final RelativeLayout vHeaderBar = (RelativeLayout) findViewById(R.id.header_bar);
		if (!LogoBgColor.equals("")) {
			// A non-empty stored colour must be in a form Color.parseColor accepts, such as
			// "#RRGGBB".
			vHeaderBar.setBackgroundColor(Color.parseColor(LogoBgColor));
		}
		/**
		 * Get the breadcrumb state from the preferences
		 */
		Breadcrumbs.ShowBreadcrumb = getSharedPreferences("preferences_data", 0).getBoolean("Breadcrumb", true);
		// Size of the history list, 50 when the preference was never saved.
		HistoryFragment.HISTORY_ENTRIES = getSharedPreferences("preferences_data", 0).getInt("history_size", 50);

		View baseView = findViewById(R.id.main_container);
		if (baseView != null) {
			// Posted so the badge update runs after a layout pass, when the badge has measured
			// sizes for FixBasketBadgeWidth.
			baseView.post(new Runnable() {
				@Override
				public void run() {
					UpdateBasketBadge();
				}
			});
		}
		SwipeMenu.initializeMenu(this);
		HistoryFragment.LoadHistoryData();

		// On a first run with a data URI not relaunched from recents, the intent is stashed and
		// the splash is forced to fade; the runnable shows it later. On a first run without one
		// and with metrics ready, home is shown now. On a re-creation, only a network-unavailable
		// screen is shown again. A first run with metrics not ready shows nothing here, and the
		// runnable shows home later.
		if (FirstRun && getIntent() != null && getIntent().getData() != null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
			PendingIntent = getIntent();
			FadeOutProgress(true);
		} else if (FirstRun && nvkMetrics.isInitialized()) {
			// If we are on a first run situation
			ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.HOME, null, null);
		} else if (ExtendedFragmentManager.currentFragment != null) {
			if (ExtendedFragmentManager.currentFragment instanceof NetworkUnavailable) {
				ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.NO_NETWORK, null, null);
			}
		}
	}

	public void performShowMenu(View v) {
		SwipeMenu.toggleMenu();
	}

	/**
	 * Handle key up event
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key flips the debug toggle and opens or closes the swipe menu. The debug text
		// is visible only when DEBUG_MODE and the toggle are both true. The event is reported as
		// handled; other keys fall through to the default handling.
		boolean reValue = true;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			ApplicationClass.debugViewToggle = !ApplicationClass.debugViewToggle;
			try {
				ExtendedFragmentManager.activity.findViewById(R.id.new_front_debug_text).setVisibility(!ApplicationClass.DEBUG_MODE || !ApplicationClass.debugViewToggle ? View.GONE : View.VISIBLE);
			} catch (Exception e) {}
			SwipeMenu.toggleMenu();
		} else {
			reValue = super.onKeyUp(keyCode, event);
		}
		return reValue;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Returning false keeps the system options menu from being shown.
		return false;
	}

	/**
	 * Handler for the onPause methods. It stops the handler waiting for the layout metrics.
	 * It also checks if the application is finished and if so, hides the layout, recycles the drawables and trims the cache.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		/**
		 * Stop the runnable waiting for the layout metrics
		 */
		try {
			// Stops the metrics polling so it cannot run while the activity is paused.
			handlerGetLayoutMetrics.removeCallbacks(runnableGetLayoutMetrics);
		} catch (Exception e) {}
		// Read before the finishing branch so the posted runnable can capture the final value.
		final int prefUserSize = getSharedPreferences("preferences_data", 0).getInt("CacheSize", PreferenceFragment.PREFERRED_CACHE_SIZE);
		// Disables the transition animation for leaving this activity.
		overridePendingTransition(0, 0);
		// isFinishing is true only when the activity is going away for good. Resetting
		// currentFragment and FirstRun makes the next launch take the first-run paths again.
		if (isFinishing()) {
			ExtendedFragmentManager.currentFragment = null;
			FirstRun = true;
			try {
				findViewById(R.id.new_front_menu).setVisibility(View.INVISIBLE);
			} catch (Exception e) {}
			try {
				findViewById(R.id.new_front_layout).setVisibility(View.INVISIBLE);
			} catch (Exception e) {}
			// Recycling drawables and trimming the cache to the preferred size are posted, so they
			// run after onPause returns.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					try {
						MemoryManagement.RecycleDrawables(findViewById(R.id.main_container));
					} catch (Exception e) {}
					nvkLocalFiles.ClearCacheBySize(prefUserSize);
				}
			});
			nvkActivities.ActivityClosed(this);
			setIntent(null);
		}

		try {
			System.gc();
		} catch (Exception e) {}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		MemoryManagement.onApplicationLowMemory(this);
	}

	@Override
	protected void onPostResume() {
		try {
			super.onPostResume();
			// A null fragment list from the support fragment manager is handed to
			// ExtendedFragmentManager.AttachOnMemoryError.
			if (ExtendedFragmentManager.fragmentManager.getFragments() == null) {
				ExtendedFragmentManager.AttachOnMemoryError();
			}
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		nvkActivities.currentActivity = this;
		staticThis = this;
		// Auto-login runs only on the first resume. It needs both the stored username and the
		// password returned by DecryptAscii to be non-empty.
		if (FirstRun) {
			autologinUsername = getSharedPreferences("accountdata", 0).getString("username", "");
			String encrypted_password = getSharedPreferences("accountdata", 0).getString("password", "");
			autologinPassword = nvkStrings.DecryptAscii(encrypted_password);
			if (!autologinUsername.equals("") && !autologinPassword.equals("")) {
				Map<String, String> name_value_pairs = nvkRemote.GetDefaultNameValuePairs();
				name_value_pairs.put("uuid", nvkGeneral.UniqueDeviceId);
				name_value_pairs.put("username", autologinUsername);
				name_value_pairs.put("password", autologinPassword);
				name_value_pairs.put("os", "android");
				name_value_pairs.put("app_version", nvkGeneral.getVersionInt(ApplicationClass.context));
				// The reply is delivered to this activity with the name "AutoLoginResponse", which
				// matches the method below, so the two names must change together.
				new nvkRemote().GetServerResponse_Async("https://www.eshop.example/android/login.php", this, "AutoLoginResponse", "POST", name_value_pairs);
			}
		}
		// Cleared after the first resume, so later resumes skip auto-login and onCreate skips its
		// first-run branch.
		FirstRun = false;

		/**
		 * If the web overlay was visible, then reopen its Url page
		 */
		if (SwipeMenu.WebOverlayFrame.isVisible && !SwipeMenu.WebOverlayFrame.Url.equals("")) {
			SwipeMenu.ShowWebOverlay(SwipeMenu.WebOverlayFrame.Url, SwipeMenu.WebOverlayFrame.isVersionNews);
		}

		try {
			System.gc();
		} catch (Exception e) {}
	}

	public void AutoLoginResponse(String response) {
		try {
			// Starts logged out and becomes true only after the reply parses into an AccountInfo
			// with an empty message.
			ApplicationClass.isLoggedIn = false;
			// NullToEmpty makes a null response compare as empty, so only the exact downloader
			// error marker skips parsing.
			if (!nvkStrings.NullToEmpty(response).equals("#!DOWNLOADER_ERROR!#")) {
				AccountInfo accountInfo = new AccountInfo().createFromXML(nvkRemote.ConvertResponseToInputStream(response));
				// A non-null result with a non-empty message leaves the user logged out with no
				// toast. The menu items are still refreshed in that case.
				if (accountInfo != null && nvkStrings.NullToEmpty(accountInfo.message).length() == 0) {
					ApplicationClass.Username = autologinUsername;
					ApplicationClass.Password = autologinPassword;
					ApplicationClass.isLoggedIn = true;
					accountInfo.SaveDataLocally();
					if (LoginDialog.isDialogAlreadyOpened) {
						LoginDialog.RemoteFinish();
					}
					Toast.makeText(this, getString(R.string.login_successful_login) + " " + ApplicationClass.Username, Toast.LENGTH_SHORT).show();
				}
				try {
					SwipeMenu.updateMenuItems();
					if (SwipeMenu.isShowingMenu) {
						SwipeMenu.toggleMenu();
					}
				} catch (Exception e) {}
			}
		} catch (Exception e) {
			// Any exception while parsing or saving leaves the user logged out and shows the login
			// error toast.
			nvkErrorHandler.PrintError(e);
			ApplicationClass.isLoggedIn = false;
			try {
				Toast.makeText(this, getString(R.string.login_error), Toast.LENGTH_SHORT).show();
			} catch (Exception err) {}
		}
	}

	/**
	 * OnAttachFragment Event
	 */
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// Dialog fragments do not replace currentFragment, so back handling and the filter buttons
		// keep targeting the screen beneath the dialog.
		if (!(fragment instanceof DialogFragment)) {
			ExtendedFragmentManager.currentFragment = fragment;
		}
	}

	/**
	 * Handle the new Intents for the application
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent is handled right away, so any stashed one is dropped. The splash overlay
		// and progress are hidden, and sv is made visible.
		PendingIntent = null;
		nvkActivities.currentActivity = this;
		if (intent != null && intent.getData() != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
			ExtendedFragmentManager.ShowFragmentByIntent(intent);
			try {
				findViewById(R.id.new_front_white_overlay).setVisibility(View.GONE);
			} catch (Exception e) {}
			try {
				findViewById(R.id.new_front_splash_progress).setVisibility(View.GONE);
			} catch (Exception e) {}
			try {
				findViewById(R.id.sv).setVisibility(View.VISIBLE);
			} catch (Exception e) {}
		}
	}

	public void FadeOutProgress(boolean force) {
		try {
			findViewById(R.id.sv).setVisibility(View.VISIBLE);
		} catch (Exception e) {}
		try {
			// The fade runs only when forced or on MainScreen's first run. The progress view is
			// hidden in the completion callback passed to FadeOut.
			if (force || MainScreen.FirstTimeRun) {
				final View viewSplash = findViewById(R.id.new_front_white_overlay);
				final View viewSplashProgress = findViewById(R.id.new_front_splash_progress);
				nvkAnimations.FadeOut(viewSplash, 1000, 1000, new Runnable() {
					@Override
					public void run() {
						try {
							viewSplashProgress.setVisibility(View.GONE);
						} catch (Exception e) {}
					}
				});
			}
		} catch (Exception e) {}
	}

	public boolean networkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as available; a null active network counts as
		// unavailable.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	public void enableFilters() {
		basketButton = (ImageButton) findViewById(R.id.kalathi_button);
		filterButton = (ImageButton) findViewById(R.id.filter_button);
		filterButton.setVisibility(View.VISIBLE);
		basketBadge = (nvkTextView) findViewById(R.id.basket_badge);
	}

	public void disableFilters() {
		basketButton = (ImageButton) findViewById(R.id.kalathi_button);
		filterButton = (ImageButton) findViewById(R.id.filter_button);
		filterButton.setVisibility(View.GONE);
		basketBadge = (nvkTextView) findViewById(R.id.basket_badge);
		// The badge shows only when it has text and the basket button is visible. Its minimum
		// width is raised to its measured height, so a 20x30 badge gets a minimum width of 30.
		basketBadge.setVisibility(basketBadge.getText().toString().length() <= 0 || basketButton.getVisibility() != View.VISIBLE ? View.GONE : View.VISIBLE);
		if (basketBadge.getMeasuredWidth() < basketBadge.getMeasuredHeight()) {
			basketBadge.setMinimumWidth(basketBadge.getMeasuredHeight());
		}
		basketBadge.invalidate();
	}

	public void UpdateBasketBadge() {
		try {
			// Update basket quantity
			DBHelper dbHelper = new DBHelper(this);
			int totQnt = dbHelper.getTotalQuantity();
			basketButton = (ImageButton) findViewById(R.id.kalathi_button);
			basketBadge = (nvkTextView) findViewById(R.id.basket_badge);
			// A total of 0 or less gives empty text, which hides the badge below.
			basketBadge.setText(totQnt > 0 ? String.valueOf(totQnt) : "");
			FixBasketBadgeWidth();
			basketBadge.setVisibility(basketBadge.getText().toString().length() <= 0 || basketButton.getVisibility() != View.VISIBLE ? View.GONE : View.VISIBLE);
			basketBadge.invalidate();
			// The width is fixed again after the next layout pass, because the measured sizes used
			// just above predate the new text.
			basketBadge.post(new Runnable() {
				@Override
				public void run() {
					FixBasketBadgeWidth();
				}
			});
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}

	private void FixBasketBadgeWidth() {
		try {
			if (basketBadge.getMeasuredWidth() < basketBadge.getMeasuredHeight()) {
				// Sets both the layout width and the minimum width to the height, keeping
				// one-digit counts at least square.
				basketBadge.getLayoutParams().width = basketBadge.getMeasuredHeight();
				basketBadge.setMinWidth(basketBadge.getMeasuredHeight());
			}
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}

	public void onPointSelect() {

	}

	public void popFilter(View v) {
		try {
			// The filter button opens the filter dialog on a product list and opens the product
			// list from a showcase; for any other screen it does nothing.
			if (ExtendedFragmentManager.currentFragment instanceof ItemsListScreen) {
				((ItemsListScreen) ExtendedFragmentManager.currentFragment).ShowFilterDialog();
			} else if (ExtendedFragmentManager.currentFragment instanceof ShowcaseScreen) {
				((ShowcaseScreen) ExtendedFragmentManager.currentFragment).OpenProductList(true);
			}
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}

	/**
	 * Casts the current fragment to ItemsListScreen; if another screen is current, the
	 * ClassCastException is caught and printed.
	 */
	public void sendFiltersToHell(View v) {
		try {
			((ItemsListScreen) ExtendedFragmentManager.currentFragment).sendFiltersToHell(v);
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}

	public void popSearch(View v) {
		ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.SEARCH, null, null);
	}

	public void displayBasket(View v) {
		ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.BASKET, null, null);
	}

	public void checkNetwork(View v) {
		final FragmentManager fragmentManager = ExtendedFragmentManager.fragmentManager;
		// Looks up the network-unavailable screen by the tag "network".
		NetworkUnavailable f = (NetworkUnavailable) fragmentManager.findFragmentByTag("network");
		f.checkNetworkAvailability(v);
	}

	public void openNewsletter(View v) {
		ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.NEWSLETTER, null, null);
	}

	public void openSpecial(View v) {
		ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.SPECIALS, null, null);
	}

	public void openCrazy(View v) {
		ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.CRAZY, null, null);
	}

	public void eShopGoHome(View v) {
		ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.HOME, null, null);
	}

	@Override
	public void onBackPressed() {
		if (SwipeMenu.isShowingMenu) {
			SwipeMenu.toggleMenu();
		} else {
			// If we have a current Fragment on screen, then do a back press for the fragment
			boolean performNormalBackPress = (ExtendedFragmentManager.currentFragment == null);
			if (!performNormalBackPress) {
				if (ExtendedFragmentManager.currentFragment.getClass() == MainScreen.class) {
					performNormalBackPress = !((MainScreen) ExtendedFragmentManager.currentFragment).SendBackKey();
				} else if (ExtendedFragmentManager.currentFragment.getClass() == DetailedItemXScreen.class) {
					performNormalBackPress = !((DetailedItemXScreen) ExtendedFragmentManager.currentFragment).SendBackKey();
				} else if (ExtendedFragmentManager.currentFragment.getClass() == ItemsListScreen.class) {
					performNormalBackPress = !((ItemsListScreen) ExtendedFragmentManager.currentFragment).SendBackKey();
				} else if (ExtendedFragmentManager.currentFragment.getClass() == Checkout.class) {
					performNormalBackPress = !((Checkout) ExtendedFragmentManager.currentFragment).SendBackKey();
				} else {
					performNormalBackPress = true;
				}
			}
			if (performNormalBackPress) {
				// With one back-stack entry, a press shows a toast and records the time. A second
				// press within 2000 ms exits. For example, presses at 0 and 1500 ms exit, while
				// presses at 0 and 2500 ms show the toast again.
				if (ExtendedFragmentManager.fragmentManager.getBackStackEntryCount() == 1) {
					if (System.currentTimeMillis() - lastBackPressTime > 2000) {
						Toast.makeText(this, getString(R.string.bak_to_close), Toast.LENGTH_SHORT).show();
						lastBackPressTime = System.currentTimeMillis();
						// Don't continue the event because we ask for clicking again
						return;
					} else {
						ApplicationClass.ExitApplication();
					}
				}
				super.onBackPressed();
			}
		}
	}

	public void DeleteAllUserData() {
		// Keep the username for the logout request
		String logoutUsername = ApplicationClass.Username;
		ApplicationClass.Username = null;
		ApplicationClass.Password = null;
		ApplicationClass.isLoggedIn = false;
		// The "version_news_" flag for the current app version is read before "settings" is
		// cleared and written back afterwards, so it survives the wipe.
		int V = getSharedPreferences("settings", 0).getInt("version_news_" + nvkGeneral.getVersionInt(ApplicationClass.context), 0);
		getSharedPreferences("accountdata", 0).edit().clear().commit();
		getSharedPreferences("preferences_data", 0).edit().clear().commit();
		getSharedPreferences("settings", 0).edit().clear().commit();
		getSharedPreferences("settings", 0).edit().putInt("version_news_" + nvkGeneral.getVersionInt(ApplicationClass.context), V).commit();
		// Called with 0 here, whereas onPause passes the preferred cache size.
		nvkLocalFiles.ClearCacheBySize(0);
		DBHelper db = new DBHelper(this);
		db.emptyOrders();
		// Each open screen is refreshed in its own try, so a screen missing from the fragment
		// manager does not stop the rest.
		try {
			((OrdersScreen) ExtendedFragmentManager.fragmentManager.findFragmentByTag("orders")).performUpdateData();
		} catch (Exception e) {}
		try {
			((WishlistFragment) ExtendedFragmentManager.fragmentManager.findFragmentByTag("wishlist")).performUpdateData(true);
		} catch (Exception e) {}
		try {
			((Basket) ExtendedFragmentManager.fragmentManager.findFragmentByTag("basket")).performUpdateData();
		} catch (Exception e) {}
		try {
			if (SwipeMenu.isShowingMenu) {
				SwipeMenu.toggleMenu();
			}
			SwipeMenu.updateMenuItems();
		} catch (Exception e) {}
		UpdateBasketBadge();
		Checkout.resetCheckout();
		try {
			if (ExtendedFragmentManager.currentFragment instanceof Checkout) {
				// A checkout on screen is popped after resetCheckout, so it does not keep showing
				// reset data.
				ExtendedFragmentManager.PopBackStack();
			}
		} catch (Exception e) {}
		Toast.makeText(this, R.string.login_user_data_deleted, Toast.LENGTH_SHORT).show();
		// The logout request is sent with no callback target, so its reply is not handled.
		new nvkRemote().GetServerResponse_Async("https://www.eshop.example/android/logout.php?username=" + logoutUsername, (Object) null, (String) null);
	}

	public static void RemoteFinish() {
		staticThis.finish();
	}

	/**
	 * Handler for the repetitive check of the layout metrics
	 */
	final Handler handlerGetLayoutMetrics = new Handler();
	/**
	 * Each run first removes its own queued copies so that only one is pending. If metrics never
	 * initialize, 21 runs repost, and the 22nd returns because the count is over 20. Reposts use
	 * post with no delay, so a new check runs on a later pass of the main thread's message queue.
	 */
	final Runnable runnableGetLayoutMetrics = new Runnable() {
		@Override
		public void run() {
			try {
				handlerGetLayoutMetrics.removeCallbacks(this);
				if (isFinishing() || metricsErrorRetries > 20) { return; }
				metricsErrorRetries++;
				if (!nvkMetrics.isInitialized()) {
					handlerGetLayoutMetrics.post(this);
					return;
				}
				metricsErrorRetries = 0;

				View viewFragmentContainer = findViewById(R.id.fragment_container);
				// The counter was reset just above, so waiting for a non-zero container height has
				// no retry limit.
				if (viewFragmentContainer == null || (viewFragmentContainer != null && viewFragmentContainer.getHeight() == 0)) {
					handlerGetLayoutMetrics.post(this);
				} else {
	    			// In landscape, the header's minimum height is the full content view height.
	    			// In portrait, it is nvkMetrics.DIPS_48 minus DIPS_04.
	    			if (!nvkMetrics.isPortrait) {
	    				findViewById(R.id.header_bar).setMinimumHeight(getWindow().getDecorView().findViewById(android.R.id.content).getHeight());
	    			} else {
	    				findViewById(R.id.header_bar).setMinimumHeight(nvkMetrics.DIPS_48 - nvkMetrics.DIPS_04);
	    			}
    				UpdateBasketBadge();
					// A stashed deep link takes precedence; home is shown only when no fragment is
					// on screen.
					if (PendingIntent != null) {
						ExtendedFragmentManager.ShowFragmentByIntent(PendingIntent);
						PendingIntent = null;
					} else if (ExtendedFragmentManager.currentFragment == null) {
						ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.HOME, null, null);
					}
				}
			} catch (Exception e) {
				nvkErrorHandler.PrintError(e);
			}
		}
	};

}
