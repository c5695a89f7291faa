package gr.cyravio.pc1.statics;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import gr.cyravio.objects.nvkRemote;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.pc1.fragments.Basket;
import gr.cyravio.pc1.fragments.Checkout;
import gr.cyravio.pc1.fragments.ContactFragment;
import gr.cyravio.pc1.fragments.CrazyScreen;
import gr.cyravio.pc1.fragments.DetailedItemXScreen;
import gr.cyravio.pc1.fragments.HistoryFragment;
import gr.cyravio.pc1.fragments.ItemsListScreen;
import gr.cyravio.pc1.fragments.MainScreen;
import gr.cyravio.pc1.fragments.NetworkUnavailable;
import gr.cyravio.pc1.fragments.NewsLetterScreen;
import gr.cyravio.pc1.fragments.OrdersScreen;
import gr.cyravio.pc1.fragments.PreferenceFragment;
import gr.cyravio.pc1.fragments.QuickSearchFragment;
import gr.cyravio.pc1.fragments.ShowcaseScreen;
import gr.cyravio.pc1.fragments.SpecialsScreen;
import gr.cyravio.pc1.fragments.SpecificOrder;
import gr.cyravio.pc1.fragments.SubcategoryScreen;
import gr.cyravio.pc1.fragments.ThankyouFragment;
import gr.cyravio.pc1.fragments.WebViewScreen;
import gr.cyravio.pc1.fragments.WishlistFragment;
import gr.cyravio.pc1.objects.ApplicationClass;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkStrings;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows the app's screens in R.id.fragment_container of NewMain and keeps the back stack.
 * <br><br>
 * Static screens use their base tag ("home", "basket", ...). Dynamic screens (their content
 * depends on the arguments) use "base#key", where the key is built from the arguments, so the
 * same arguments always give the same tag (Breadcrumbs and History find the screen again) and
 * different arguments give different tags.
 */
public class ExtendedFragmentManager {

	/**
	 * tag is both the fragment tag and the name matched (ignoring case) by getFragmentByTag. A tag
	 * must not contain TAG_SEPARATOR.
	 */
	public static enum FRAGMENT {
		HOME("home"), NO_NETWORK("network"), SEARCH("search"), BASKET("basket"), CHECKOUT("checkout"), THANK_YOU("thankyou"),
		ITEM("item"), ITEMS_LIST("list"), SHOWCASE("showcase"), SUBCATEGORY("subcategory"), SPECIFIC_ORDER("order"), WEB("web"),
		ORDERS("orders"), WISHLIST("wishlist"), HISTORY("history"), PREFERENCES("preferences"), CONTACT("contact"),
		NEWSLETTER("newsletter"), SPECIALS("specials"), CRAZY("crazy"), ABOUT("about"),
		// Menu actions only (SwipeMenu handles them), they have no screen
		ACCOUNT(""), LOGIN(""), REGISTER(""), EXIT_APPLICATION(""), DEBUG("");

		/**
		 * The entries with "" are never returned by getFragmentByTag, which gives up on an empty
		 * base tag before it compares any entry.
		 */
		private final String tag;

		FRAGMENT(String tag) {
			this.tag = tag;
		}
	}

	/**
	 * Separates the base tag from the instance key of a dynamic screen
	 */
	private static final String TAG_SEPARATOR = "#";

	/**
	 * These statics are set only by the constructor. Until an instance exists, the static methods
	 * fail inside their catch blocks or throw.
	 */
	public static FragmentActivity activity;
	public static FragmentManager fragmentManager;
	/**
	 * The top, non-dialog screen (set by NewMain.onAttachFragment and subFragment.onResume)
	 */
	public static Fragment currentFragment;

	/**
	 * Each call overwrites the statics, so every static method uses the most recently constructed
	 * activity and manager.
	 */
	public ExtendedFragmentManager(FragmentActivity passedActivity) {
		activity = passedActivity;
		fragmentManager = passedActivity.getSupportFragmentManager();
	}

	/**
	 * Replaces the screen in fragment_container and adds a back stack entry.
	 * A null fragment (unknown tag) goes to the not-found handling.
	 */
	public static void ShowFragment(FRAGMENT fragment, Bundle arguments, String title) {
		// Null comes from getFragmentByTag when a tag is unknown.
		if (fragment == null) {
			handleIntentNotFound();
			return;
		}

		try {
			switch (fragment) {
				case ABOUT:
					// Shown as an overlay, so it gets no back stack entry and no tag.
					SwipeMenu.ShowWebOverlay(RemoteFiles.PAGE_VERSION_NEWS + "?" + nvkRemote.BuildUrlFromNameValuePair(nvkRemote.GetDefaultNameValuePairs()), true);
					return;
				case ACCOUNT:
				case LOGIN:
				case REGISTER:
				case EXIT_APPLICATION:
				case DEBUG:
					// These return before CreateFragment, which has no screen for them.
					return;
				default:
					break;
			}

			// Do not stack a second no-network screen on the one already shown
			if (fragment == FRAGMENT.NO_NETWORK && fragmentManager.findFragmentById(R.id.fragment_container) instanceof NetworkUnavailable)
				return;

			// Non-null here, because every value without a case in CreateFragment has already
			// returned above. A new enum value needs a case in both switches; otherwise
			// setArguments throws and nothing is shown.
			Fragment newFragment = CreateFragment(fragment);
			newFragment.setArguments(arguments);
			String tag = BuildFragmentTag(fragment, arguments);

			// Home is the root: everything before it is dropped (as Breadcrumbs does)
			if (fragment == FRAGMENT.HOME) {
				try {
					// The pop is queued before the transaction below, so it runs first and home
					// becomes the only entry.
					fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				} catch (Exception e) { nvkErrorHandler.PrintError(e); }
			}

			// State loss is allowed, because screens are also opened from download callbacks
			fragmentManager.beginTransaction().replace(R.id.fragment_container, newFragment, tag).addToBackStack(tag).commitAllowingStateLoss();

			// These two screens switch off the breadcrumb update of subFragment
			if (fragment == FRAGMENT.HISTORY || fragment == FRAGMENT.THANK_YOU)
				Breadcrumbs.UpdateBreadcrumb(tag, title, arguments);

			updateDebug(tag + (arguments != null ? "\n" + nvkStrings.NullToEmpty(arguments.getString("passedPreURL")) : ""));
		} catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
		}
	}

	private static Fragment CreateFragment(FRAGMENT fragment) {
		switch (fragment) {
			case HOME: return new MainScreen();
			case NO_NETWORK: return new NetworkUnavailable();
			case SEARCH: return new QuickSearchFragment();
			case BASKET: return new Basket();
			case CHECKOUT: return new Checkout();
			case THANK_YOU: return new ThankyouFragment();
			case ITEM: return new DetailedItemXScreen();
			case ITEMS_LIST: return new ItemsListScreen();
			case SHOWCASE: return new ShowcaseScreen();
			case SUBCATEGORY: return new SubcategoryScreen();
			case SPECIFIC_ORDER: return new SpecificOrder();
			case WEB: return new WebViewScreen();
			case ORDERS: return new OrdersScreen();
			case WISHLIST: return new WishlistFragment();
			case HISTORY: return new HistoryFragment();
			case PREFERENCES: return new PreferenceFragment();
			case CONTACT: return new ContactFragment();
			case NEWSLETTER: return new NewsLetterScreen();
			case SPECIALS: return new SpecialsScreen();
			case CRAZY: return new CrazyScreen();
			default: return null;
		}
	}

	/**
	 * Base tag for static screens, "base#key" for dynamic ones. The key depends only on the
	 * arguments' keys and values (as text), so a bundle replayed from the history gives the
	 * same tag.
	 */
	private static String BuildFragmentTag(FRAGMENT fragment, Bundle arguments) {
		// An ITEM opened without arguments gets the plain "item" tag.
		if (!isDynamicFragment(fragment) || arguments == null)
			return fragment.tag;

		ArrayList<String> keys = new ArrayList<String>(arguments.keySet());
		// Sorting makes the key independent of the bundle's iteration order.
		Collections.sort(keys);
		String key = "";
		for (String k : keys)
			key += k + "=" + String.valueOf(arguments.get(k)) + ";";

		// toHexString treats a negative hash as unsigned, so the key never holds a minus sign (a
		// hash of -1 gives "ffffffff").
		return fragment.tag + TAG_SEPARATOR + Integer.toHexString(key.hashCode());
	}

	private static boolean isDynamicFragment(FRAGMENT fragment) {
		// Adding a screen here changes its tags and makes its default title come from its content
		// (WEB excepted).
		return fragment == FRAGMENT.ITEM || fragment == FRAGMENT.ITEMS_LIST || fragment == FRAGMENT.SHOWCASE
				|| fragment == FRAGMENT.SUBCATEGORY || fragment == FRAGMENT.SPECIFIC_ORDER || fragment == FRAGMENT.WEB;
	}

	/**
	 * Closes the current screen (asynchronous, so it can be called from onCreateView/onResume)
	 */
	public static void PopBackStack() {
		try {
			// The pop is queued and happens later, so the current screen is still in place when
			// this returns.
			fragmentManager.popBackStack();
		} catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
		}
	}

	/**
	 * Detaches and attaches the fragment, so its view is created again
	 */
	public static void ReattachFragment(Fragment fragment) {
		if (fragment == null) return;
		// The fragment goes through onDestroyView and onCreateView again. SpecialsScreen relies on
		// this after onPause.
		fragmentManager.beginTransaction().detach(fragment).attach(fragment).commitAllowingStateLoss();
	}

	public static void RemoveFragment(Fragment fragment) {
		if (fragment == null) return;
		fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
	}

	/**
	 * Accepts screen tags, stored tags and page names. Returns null for an unknown tag.
	 */
	public static FRAGMENT getFragmentByTag(String tag) {
		String baseTag = fixFragmentTag(tag);
		// Null, "" and a tag that starts with "#" give an empty base and therefore null.
		if (baseTag.length() == 0) return null;

		for (FRAGMENT fragment : FRAGMENT.values()) {
			if (fragment.tag.equalsIgnoreCase(baseTag))
				return fragment;
		}
		return null;
	}

	/**
	 * Returns the base tag: drops the instance key of dynamic screens and maps the server page
	 * names (lower case, without ".php") to screen tags. Unknown values come back unchanged,
	 * null as "".
	 */
	public static String fixFragmentTag(String tag) {
		String baseTag = nvkStrings.NullToEmpty(tag);
		int separator = baseTag.indexOf(TAG_SEPARATOR);
		if (separator >= 0)
			baseTag = baseTag.substring(0, separator);

		// Lower case is used only for the comparisons. An unknown value keeps its case, and the
		// later match ignores case. Example: "ITEMX#1a2b" becomes "item".
		String page = baseTag.toLowerCase();
		if (page.equals("itemx") || page.equals("showitem")) return FRAGMENT.ITEM.tag;
		if (page.equals("listx")) return FRAGMENT.ITEMS_LIST.tag;
		if (page.equals("linksx")) return FRAGMENT.SHOWCASE.tag;
		if (page.equals("subcatsx")) return FRAGMENT.SUBCATEGORY.tag;
		if (page.equals("status")) return FRAGMENT.SPECIFIC_ORDER.tag;
		if (page.equals("catsx")) return FRAGMENT.HOME.tag;
		if (page.equals("eshopspecials")) return FRAGMENT.SPECIALS.tag;
		if (page.equals("crazysundays")) return FRAGMENT.CRAZY.tag;
		if (page.equals("company")) return FRAGMENT.CONTACT.tag;
		if (page.equals("app_version_news")) return FRAGMENT.ABOUT.tag;

		return baseTag;
	}

	/**
	 * Default title of a screen; "" for the screens that take their title from their content
	 * and for unknown tags.
	 */
	public static String GetFragmentTitleByTag(String tag) {
		return GetFragmentTitleByTag(tag, false);
	}

	/**
	 * @param screenName - true: the name of the screen (e.g. for the history list), also for
	 *                   the screens that take their title from their content
	 */
	public static String GetFragmentTitleByTag(String tag, boolean screenName) {
		try {
			FRAGMENT fragment = getFragmentByTag(tag);
			if (fragment == null) return "";
			// WEB is dynamic but keeps its default title.
			if (!screenName && fragment != FRAGMENT.WEB && isDynamicFragment(fragment)) return "";

			int resourceId;
			switch (fragment) {
				case HOME: resourceId = R.string.fragment_title_home; break;
				case NO_NETWORK: resourceId = R.string.fragment_title_network; break;
				case SEARCH: resourceId = R.string.fragment_title_search; break;
				case BASKET: resourceId = R.string.fragment_title_basket; break;
				case CHECKOUT: resourceId = R.string.fragment_title_checkout; break;
				case THANK_YOU: resourceId = R.string.fragment_title_thankyou; break;
				case ITEM: resourceId = R.string.fragment_title_item; break;
				case ITEMS_LIST: resourceId = R.string.fragment_title_items_list; break;
				case SHOWCASE: resourceId = R.string.fragment_title_showcase; break;
				case SUBCATEGORY: resourceId = R.string.fragment_title_subcategory; break;
				case SPECIFIC_ORDER: resourceId = R.string.navbar_order; break;
				case WEB: resourceId = R.string.fragment_title_web; break;
				case ORDERS: resourceId = R.string.menu_orders; break;
				case WISHLIST: resourceId = R.string.wishlist; break;
				case HISTORY: resourceId = R.string.menu_history; break;
				case PREFERENCES: resourceId = R.string.menu_preferences; break;
				case CONTACT: resourceId = R.string.menu_contact; break;
				case NEWSLETTER: resourceId = R.string.fragment_title_newsletter; break;
				case SPECIALS: resourceId = R.string.fragment_title_specials; break;
				case CRAZY: resourceId = R.string.fragment_title_crazy; break;
				case ABOUT: resourceId = R.string.menu_about; break;
				default: return "";
			}
			// ApplicationClass.context must already be set; otherwise the exception is logged and
			// "" is returned.
			return nvkStrings.NullToEmpty(ApplicationClass.context.getString(resourceId));
		} catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
		}
		return "";
	}

	public static boolean isDynamicFragmentByTag(String tag) {
		return isDynamicFragment(getFragmentByTag(tag));
	}

	/**
	 * Icon of a screen, for the history list
	 */
	public static int GetFragmentResourceImageIdByTag(String tag) {
		FRAGMENT fragment = getFragmentByTag(tag);
		// Unknown and null tags get the app icon.
		if (fragment == null) return R.drawable.appicon;

		switch (fragment) {
			case ORDERS:
			case SPECIFIC_ORDER: return R.drawable.swipe_menu_orders;
			case WISHLIST: return R.drawable.swipe_menu_wishlist;
			case HISTORY: return R.drawable.swipe_menu_history;
			case PREFERENCES: return R.drawable.swipe_menu_preferences;
			case CONTACT: return R.drawable.swipe_menu_contact;
			case ABOUT: return R.drawable.swipe_menu_about;
			case SPECIALS: return R.drawable.notification_specials;
			case CRAZY: return R.drawable.notification_crazy;
			case ITEM: return R.drawable.notification_deals;
			case BASKET:
			case CHECKOUT:
			case THANK_YOU: return R.drawable.notification_eshop;
			case ITEMS_LIST:
			case SHOWCASE:
			case SUBCATEGORY: return R.drawable.ico_placeholder;
			default: return R.drawable.appicon;
		}
	}

	/**
	 * Shows the text in the debug view of the activity, if the layout has one
	 */
	public static void updateDebug(String text) {
		try {
			View debugView = activity.findViewById(R.id.new_front_debug_text);
			if (debugView instanceof TextView)
				((TextView) debugView).setText(nvkStrings.NullToEmpty(text));
		} catch (Exception e) { }
	}

	/**
	 * A link or a stored screen that can not be shown: tells the user and, when nothing is on
	 * screen yet, opens home.
	 */
	public static void handleIntentNotFound() {
		try {
			new AlertDialog.Builder(activity)
					.setTitle(R.string.app_name)
					.setMessage(R.string.fragment_title_not_found)
					.setPositiveButton(R.string.scheme_dialog_ok, null)
					.show();
		} catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
		}

		// Runs after the dialog was opened. A screen that is already visible stays; only an empty
		// container gets home.
		if (currentFragment == null)
			ShowFragment(FRAGMENT.HOME, null, null);
	}

	/**
	 * The URL the screen downloads, for a page of the server (see UrlParser.ParseUrlString).
	 * Never null.
	 */
	public static String buildFragmentPreURL(String tag, String pageArgument, String extraArguments) {
		FRAGMENT fragment = getFragmentByTag(tag);
		String argument = nvkStrings.NullToEmpty(pageArgument);
		String extra = nvkStrings.NullToEmpty(extraArguments);
		// The empty strings are computed first, so an unknown tag returns "", never null.
		if (fragment == null) return "";

		switch (fragment) {
			case ITEM: return RemoteFiles.PAGE_ITEM_DETAILS + "?id=" + argument;
			// Extra arguments replace the default query. Example: extra "id=5&sort=2" gives
			// "?id=5&sort=2"; an empty extra with argument "5" gives "?id=5".
			case ITEMS_LIST: return RemoteFiles.PAGE_ITEMS_LIST + "?" + (extra.length() > 0 ? extra : "id=" + argument);
			case SHOWCASE: return RemoteFiles.PAGE_SHOWCASE + "?id=" + argument;
			case SUBCATEGORY: return RemoteFiles.PAGE_SUBCATEGORIES + "?" + (extra.length() > 0 ? extra : "cat=" + argument);
			case SPECIFIC_ORDER: return RemoteFiles.PAGE_ORDER_STATUS + "?id=" + argument;
			case SPECIALS: return RemoteFiles.PAGE_SPECIALS;
			case CRAZY: return RemoteFiles.PAGE_CRAZY_SUNDAYS;
			case NEWSLETTER: return RemoteFiles.PAGE_NEWSLETTER;
			default: return "";
		}
	}

	/**
	 * After the activity lost its fragments, shows the last screen again (nothing when no
	 * screen was shown yet, as on every first launch).
	 */
	public static void AttachOnMemoryError() {
		if (currentFragment == null) return;

		// The stored arguments are reused, so the rebuilt tag equals the old one.
		FRAGMENT fragment = getFragmentByTag(currentFragment.getTag());
		Bundle arguments = currentFragment.getArguments();
		if (fragment == null) {
			fragment = FRAGMENT.HOME;
			// Home takes no arguments, so those of the unknown screen are dropped.
			arguments = null;
		}
		ShowFragment(fragment, arguments, null);
	}

	/**
	 * Opens the screen of a pc1gr:// link (http(s) links are converted first) and follows the
	 * intent that the link may lead to.
	 */
	public static void ShowFragmentByIntent(Intent intent) {
		try {
			if (intent == null || intent.getData() == null) return;
			String data = intent.getDataString();

			if (!data.startsWith("pc1gr://")) {
				FollowIntent(UrlParser.ParseUrlString(data));
				return;
			}

			String fragmentTag = data.substring("pc1gr://".length()).split("/")[0];
			// These hosts are actions and not screens, so they never go to the not-found handling.
			boolean isAction = fragmentTag.equalsIgnoreCase("command") || fragmentTag.equalsIgnoreCase("web-ext") || fragmentTag.equalsIgnoreCase("map");

			// A command or an outside link on a cold start must not leave the container empty
			if (isAction && currentFragment == null)
				ShowFragment(FRAGMENT.HOME, null, null);

			Intent nextIntent = UrlParser.ParseSchemeString(data);
			if (nextIntent != null) {
				FollowIntent(nextIntent);
				return;
			}

			// ParseSchemeString returns null also for an unknown screen
			if (!isAction && getFragmentByTag(fragmentTag) == null)
				handleIntentNotFound();
		} catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
		}
	}

	private static void FollowIntent(Intent nextIntent) {
		// An intent with no data that only targets NewMain would just reopen the app.
		if (nextIntent == null || (nextIntent.getData() == null && nextIntent.getComponent() != null
				&& nextIntent.getComponent().getClassName().equals(NewMain.class.getName()))) {
			// Nothing to open, or just the app itself
			handleIntentNotFound();
		} else if (nextIntent.getData() != null && "pc1gr".equalsIgnoreCase(nextIntent.getScheme())) {
			// A pc1gr link comes back through ShowFragmentByIntent, so it opens a screen of this
			// activity.
			ShowFragmentByIntent(nextIntent);
		} else {
			try {
				// Any other target goes to the system. A failure to start it is only logged.
				activity.startActivity(nextIntent);
			} catch (Exception ex) {
				nvkErrorHandler.PrintError(ex);
			}
		}
	}
}
