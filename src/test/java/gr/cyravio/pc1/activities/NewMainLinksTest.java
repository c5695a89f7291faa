package gr.cyravio.pc1.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.statics.ExtendedFragmentManager;

import java.net.URLEncoder;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * pc1gr:// links from the app's start: a link that starts the app (NewMain's intent) and links
 * that come while it runs (onNewIntent) open their screens with their title and argument, leave
 * the app for outside pages, open the map, tell about an unknown screen, and run remote commands
 * (the offer codes and parameters they set then go with every request; close_application ends
 * the app).
 */
@RunWith(RobolectricTestRunner.class)
public class NewMainLinksTest {

	/**
	 * URLEncoder gives form encoding, with spaces as "+", unlike the Uri.encode of the map test.
	 * The passed title must still come back as typed.
	 */
	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static Intent link(String address) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(address));
	}

	@Test
	public void linksOpenTheirScreensLeaveTheAppAndRunCommands() throws Exception {
		AppDriver.waitForServer();
		List<String> requests = AppDriver.recordRequests();

		// A link starts the app on the product it names
		String title = "Laptop Acme Book 15";
		// An item link is title / id / page address, each as one encoded segment, so the address's
		// own slashes stay inside its segment.
		NewMain main = Robolectric.buildActivity(NewMain.class, link("pc1gr://item/" + enc(title) + "/100101/"
				+ enc("http://www.shop.example/android/itemx.php?id=100101"))).setup().get();
		// The tag alone is not enough: this waits for the product's loaded text, whose name ends
		// in Μαύρο.
		assertTrue(AppDriver.idleUntil(() -> AppDriver.currentTag() != null && AppDriver.currentTag().startsWith("item#")
				&& AppDriver.visibleTexts(main.findViewById(R.id.fragment_container)).contains(title + " Μαύρο"), 30000));
		Bundle item = ExtendedFragmentManager.currentFragment.getArguments();
		assertEquals("100101", item.getString("passedArgument"));
		assertEquals(title, item.getString("passedFragmentTitle"));

		// While it runs, each screen's tag opens that screen
		for (String tag : new String[] { "basket", "orders", "history", "preferences", "newsletter", "specials", "crazy", "home" }) {
			AppDriver.deliverNewIntent(main, link("pc1gr://" + tag));
			assertTrue(tag, AppDriver.idleUntil(() -> tag.equals(AppDriver.currentTag()), 20000));
		}
		// about shows the in-app browser overlay rather than a tagged screen. The overlay is
		// closed before the next links.
		AppDriver.deliverNewIntent(main, link("pc1gr://about"));
		assertTrue(AppDriver.idleUntil(() -> main.findViewById(R.id.new_front_webbrowser_base).getVisibility() == View.VISIBLE, 10000));
		main.findViewById(R.id.new_front_webbrowser_close).performClick();

		// web-ext opens outside, map opens the map, both leaving the screen as it is
		AppDriver.deliverNewIntent(main, link("pc1gr://web-ext/" + enc("https://www.example.org/deals?x=1")));
		Intent outside = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("https://www.example.org/deals?x=1", outside.getDataString());
		AppDriver.deliverNewIntent(main, link("pc1gr://map/23.72,37.98/" + enc("Κατάστημα Αθήνας") + "/" + enc("Οδός Παραδείγματος 1")));
		// Nothing is awaited here. It only runs the looper for 200 ms so the map activity can be
		// started.
		AppDriver.idleUntil(() -> false, 200);
		Activity map = AppDriver.followStartedActivity();
		assertEquals(MapActivity.class, map.getClass());
		assertEquals("Κατάστημα Αθήνας", MapActivity.selectedShopName);
		// The map link leaves the current screen as it was: "home", from the last step of the
		// loop.
		assertEquals("home", AppDriver.currentTag());

		// An unknown screen is told to the user
		AppDriver.deliverNewIntent(main, link("pc1gr://nosuchscreen/x"));
		AlertDialog notFound = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notFound.isShowing());
		assertEquals(main.getString(R.string.fragment_title_not_found), shadowOf(notFound).getMessage().toString());
		notFound.dismiss();

		// A chain of commands: an offer code and a parameter, then the product they apply to
		long until = System.currentTimeMillis() + 86400000L;
		// One link can chain commands, each a /command/name/value part.
		AppDriver.deliverNewIntent(main, link("pc1gr://command/add_offer/SPRING#" + until + "/command/add_url_params/src=widget"));
		AppDriver.deliverNewIntent(main, link("pc1gr://item/x/100102/" + enc("http://www.shop.example/android/itemx.php?id=100102")));
		// The offer code and the parameter must both travel on the product's request. The first
		// pattern also needs that request's 200 reply in the log.
		assertTrue(requests.toString(), AppDriver.idleUntil(() -> requests.toString().matches(
				"(?s).*itemx\\.php\\?id=100102&[^ ]*offer=SPRING[^ ]* HTTP/1.1 200.*") && requests.toString().matches("(?s).*id=100102&[^ ]*src=widget.*"), 20000));

		// close_application ends the app
		assertTrue(AppDriver.endsProcess(() -> AppDriver.deliverNewIntent(main, link("pc1gr://command/close_application")), 10000));
		assertTrue(main.isFinishing());
	}
}
