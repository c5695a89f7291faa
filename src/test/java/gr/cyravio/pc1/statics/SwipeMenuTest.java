package gr.cyravio.pc1.statics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.pc1.fragments.AccountScreen;
import gr.cyravio.pc1.fragments.LoginDialog;
import gr.cyravio.pc1.fragments.RegisterDialog;
import gr.cyravio.pc1.fragments.WebViewScreen;
import gr.cyravio.pc1.statics.ExtendedFragmentManager.FRAGMENT;
import gr.cyravio.statics.nvkGeneral;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The side menu from the app's start: it opens and closes with the menu button and the MENU key,
 * and each entry does what SwipeMenu.onMenuItemSelected says (Contact: the company page in the web
 * screen; About: the version-news page in the web overlay; Exit: the app ends).
 */
@RunWith(RobolectricTestRunner.class)
public class SwipeMenuTest {

	/** What a browser would get for the address: the page the server serves there. */
	static String fetch(String address) throws Exception {
		// The whole body is read as UTF-8; an error status throws.
		try (InputStream in = new URL(address).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}

	private static int mainScreenMargin(NewMain main) {
		// The front layout's left margin is how far the main screen is slid aside.
		return ((RelativeLayout.LayoutParams) main.findViewById(R.id.new_front_layout).getLayoutParams()).leftMargin;
	}

	/** Opens the menu with its button and taps the entry, as a person does. */
	private static void select(NewMain main, FRAGMENT entry) {
		// The button is pressed only while the menu is closed; then the wait is for the right
		// handle to appear.
		if (!SwipeMenu.isShowingMenu) {
			main.findViewById(R.id.menu_button).performClick();
			AppDriver.idleUntil(() -> main.findViewById(R.id.new_front_right_handle).getVisibility() == View.VISIBLE, 5000);
		}
		ListView list = (ListView) main.findViewById(R.id.listMenu);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A fresh row is built only to read its tag, which holds the FRAGMENT entry; enums
			// compare by identity.
			View row = list.getAdapter().getView(i, null, list);
			if (row.getTag() == entry) {
				// Position and id are both passed as i, so row ids must equal positions.
				list.performItemClick(row, i, i);
				return;
			}
		}
		// An entry missing from the menu fails the test.
		throw new AssertionError("no menu entry " + entry);
	}

	/**
	 * Waits for the dialog under the tag, checks its type, dismisses it and waits until it is
	 * gone, so the next menu tap starts with nothing on top.
	 */
	private static Fragment shownDialog(NewMain main, String tag, Class<? extends DialogFragment> type) {
		AppDriver.idleUntil(() -> type.isInstance(main.getSupportFragmentManager().findFragmentByTag(tag)), 10000);
		Fragment dialog = main.getSupportFragmentManager().findFragmentByTag(tag);
		assertTrue(String.valueOf(dialog), type.isInstance(dialog));
		((DialogFragment) dialog).dismiss();
		AppDriver.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag(tag) == null, 10000);
		return dialog;
	}

	private static void opensScreen(NewMain main, FRAGMENT entry, String tag) {
		select(main, entry);
		assertTrue(tag, AppDriver.idleUntil(() -> tag.equals(AppDriver.currentTag()), 20000));
	}

	@Test
	public void theMenuOpensAndClosesAndEachEntryDoesItsJob() throws Exception {
		NewMain main = AppDriver.startApp();
		View overlay = main.findViewById(R.id.new_front_webbrowser_base);
		WebView overlayWeb = (WebView) main.findViewById(R.id.new_front_webbrowser_web);

		// The version news of the first start is closed by its button
		assertTrue(AppDriver.idleUntil(() -> overlay.getVisibility() == View.VISIBLE, 10000));
		// The first start shows the version news by itself.
		main.findViewById(R.id.new_front_webbrowser_close).performClick();
		assertTrue(AppDriver.idleUntil(() -> overlay.getVisibility() == View.GONE, 5000));

		// The menu button slides the main screen aside and shows the entries; MENU slides it back
		int closed = mainScreenMargin(main);
		main.findViewById(R.id.menu_button).performClick();
		// Open means the main screen has slid past half the base width.
		assertTrue(AppDriver.idleUntil(() -> mainScreenMargin(main) > main.findViewById(R.id.base).getWidth() / 2, 5000));
		assertTrue(SwipeMenu.isShowingMenu);
		assertTrue(AppDriver.visibleTexts(main.findViewById(R.id.new_front_menu)).contains(main.getString(R.string.menu_preferences)));
		// MENU is sent as a down and up pair, as a key press arrives.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertTrue(AppDriver.idleUntil(() -> mainScreenMargin(main) == closed, 5000));
		assertFalse(SwipeMenu.isShowingMenu);

		// Each entry, in the menu's order
		select(main, FRAGMENT.REGISTER);
		// Dialogs are dismissed, but screens stay, so preferences is the current screen when
		// Contact opens.
		shownDialog(main, "dialog", RegisterDialog.class);
		select(main, FRAGMENT.LOGIN);
		shownDialog(main, "dialog", LoginDialog.class);
		select(main, FRAGMENT.ACCOUNT);
		shownDialog(main, "account", AccountScreen.class);
		opensScreen(main, FRAGMENT.ORDERS, "orders");
		opensScreen(main, FRAGMENT.WISHLIST, "wishlist");
		opensScreen(main, FRAGMENT.HISTORY, "history");
		opensScreen(main, FRAGMENT.PREFERENCES, "preferences");

		// Contact: the company page in the web screen, closed by its button
		select(main, FRAGMENT.CONTACT);
		assertTrue(AppDriver.idleUntil(() -> AppDriver.currentTag().startsWith("web#"), 10000));
		Fragment web = ExtendedFragmentManager.currentFragment;
		assertEquals(WebViewScreen.class, web.getClass());
		String company = shadowOf((WebView) web.getView().findViewById(R.id.webbrowser_web)).getLastLoadedUrl();
		assertEquals("http://www.shop.example/android/company", company);
		assertTrue(fetch(company).contains("info@shop.example"));
		web.getView().findViewById(R.id.webbrowser_close).performClick();
		// Closing the web screen returns to the screen before it.
		assertTrue(AppDriver.idleUntil(() -> "preferences".equals(AppDriver.currentTag()), 10000));

		// About: the version-news page in the web overlay, with the app's version; its link into
		// the shop closes the overlay and opens the screen in the app
		select(main, FRAGMENT.ABOUT);
		assertTrue(AppDriver.idleUntil(() -> overlay.getVisibility() == View.VISIBLE, 5000));
		String news = shadowOf(overlayWeb).getLastLoadedUrl();
		assertTrue(news, news.startsWith("http://www.shop.example/android/app_version_news.php?"));
		String page = fetch(news);
		assertTrue(page, page.contains(nvkGeneral.getVersionInt(main)));
		assertEquals(View.VISIBLE, main.findViewById(R.id.new_front_webbrowser_close).getVisibility());
		// The greedy (?s).* picks the last link starting with the app host; with no such link the
		// whole page is left and the next check fails.
		String link = page.replaceAll("(?s).*<a href=\"(https://app\\.[^\"]*)\".*", "$1");
		// A true return means the client handled the link itself: it hides the overlay and starts
		// a pc1gr activity.
		assertTrue(shadowOf(overlayWeb).getWebViewClient().shouldOverrideUrlLoading(overlayWeb, link));
		assertTrue(AppDriver.idleUntil(() -> overlay.getVisibility() == View.GONE, 5000));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("pc1gr", started.getScheme());
		AppDriver.deliverNewIntent(main, started);
		assertTrue(AppDriver.idleUntil(() -> "home".equals(AppDriver.currentTag()), 20000));

		// ... and About again is closed by its button
		select(main, FRAGMENT.ABOUT);
		assertTrue(AppDriver.idleUntil(() -> overlay.getVisibility() == View.VISIBLE, 5000));
		main.findViewById(R.id.new_front_webbrowser_close).performClick();
		assertTrue(AppDriver.idleUntil(() -> overlay.getVisibility() == View.GONE, 5000));

		// Exit ends the app
		assertTrue(AppDriver.endsProcess(() -> select(main, FRAGMENT.EXIT_APPLICATION), 10000));
		// Exit must end the process within 10 seconds and leave the activity finishing.
		assertTrue(main.isFinishing());
	}
}
