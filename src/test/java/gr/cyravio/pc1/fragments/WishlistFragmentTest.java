/*
 * Drives the running app through a logged-in user's whole wishlist: it opens the wishlist while
 * logged out, logs in through the dialog that appears, adds three products from their product
 * screens, checks the list and total that come back, moves two checked rows to the basket, then
 * opens and deletes the last row. Each step waits with AppDriver.idleUntil on what the screen
 * shows rather than sleeping a fixed time, because the screens fill themselves from network
 * replies. The helpers screen, list and text all read inside the fragment container, so they see
 * whichever fragment is current when they are called. Requests are recorded from the start so the
 * closing checks cover every wishlist call.
 */
package gr.cyravio.pc1.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.pc1.objects.DBHelper;
import gr.cyravio.pc1.statics.ExtendedFragmentManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WishlistFragmentTest {

	static View screen(NewMain main) {
		return main.findViewById(R.id.fragment_container);
	}

	/** Opens a product's screen and taps its wishlist heart. */
	static void addFromProductScreen(NewMain main, String id, String title) {
		// The product screen is opened the way the app opens it, through ExtendedFragmentManager
		// with a bundle holding a product URL built from the id and the bare id.
		Bundle data = new Bundle();
		data.putString("passedPreURL", "http://www.shop.example/android/itemx.php?id=" + id);
		data.putString("passedArgument", id);
		ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.ITEM, data, null);
		// The title showing up means the product's details have loaded, so the heart below is
		// tapped on a filled screen.
		assertTrue(AppDriver.idleUntil(() -> AppDriver.visibleTexts(screen(main)).contains(title), 20000));
		// Clearing older toasts makes the wait below end only on the toast from this tap, not on
		// one left over from the previous product.
		ShadowToast.reset();
		main.findViewById(R.id.item_details_wish_list).performClick();
		// The toast is the only sign that the add finished; callers read its text afterwards, as
		// the test does after the third add.
		assertTrue(AppDriver.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 20000));
	}

	static ListView list(NewMain main, int rows) {
		// A current wishlist fragment is not enough, since the ListView can exist before the reply
		// fills it, so the wait also needs exactly rows children; ListView children are only the
		// rows on screen, which covers these short lists.
		assertTrue(AppDriver.idleUntil(() -> "wishlist".equals(AppDriver.currentTag()) && screen(main).findViewById(R.id.lstWishlistItems) != null
				&& ((ListView) screen(main).findViewById(R.id.lstWishlistItems)).getChildCount() == rows, 20000));
		return (ListView) screen(main).findViewById(R.id.lstWishlistItems);
	}

	/**
	 * Also works for buttons, since Button extends TextView, which the checks of btnAddAll's label
	 * rely on.
	 */
	static String text(NewMain main, int id) {
		return ((TextView) screen(main).findViewById(id)).getText().toString();
	}

	@Test
	public void aLoggedInUsersWishlistFromTheServer() throws Exception {
		// The empty-list check right after login expects this account to start with no wishlist
		// items.
		String email = OrdersScreenTest.newUser();
		NewMain main = AppDriver.startApp();
		// Recording starts before the first wishlist request, so loading, adding and deleting all
		// end up in requests.
		List<String> requests = AppDriver.recordRequests();

		// Logged out: the login panel, and the login dialog opens by itself
		OrdersScreenTest.tapMenu(main, R.string.wishlist);
		// Logged out, the wishlist shows its login panel and also adds a fragment tagged "dialog";
		// waiting for both keeps the panel checks from running before the dialog is up.
		assertTrue(AppDriver.idleUntil(() -> "wishlist".equals(AppDriver.currentTag()) && main.getSupportFragmentManager().findFragmentByTag("dialog") != null, 10000));
		assertEquals(View.VISIBLE, screen(main).findViewById(R.id.requiredLogInWrapper).getVisibility());
		assertTrue(AppDriver.visibleTexts(screen(main)).contains(main.getString(R.string.wishlist_required_login_msg)));
		OrdersScreenTest.logInWithDialog(main, email);
		// After login the same screen reloads; the empty-text view turning visible is the sign
		// that the reload finished.
		assertTrue(AppDriver.idleUntil(() -> screen(main).findViewById(R.id.tvNoItems).getVisibility() == View.VISIBLE, 20000));
		assertEquals("Η λίστα επιθυμιών σας είναι άδεια", text(main, R.id.tvNoItems));
		assertEquals(View.GONE, screen(main).findViewById(R.id.requiredLogInWrapper).getVisibility());

		// Added from the product screen
		addFromProductScreen(main, "110201", "Θήκη Acme Phone 6");
		addFromProductScreen(main, "120202", "Ποντίκι Acme M3 ασύρματο");
		addFromProductScreen(main, "110202", "Φορτιστής USB-C 20W");
		// The third toast joins the added message and the total label with a newline, followed by
		// the count " 3".
		assertEquals(main.getString(R.string.wishlist_item_added) + "\n" + main.getString(R.string.wishlist_item_total) + " 3", ShadowToast.getTextOfLatestToast());

		// The list from the server, with the total
		OrdersScreenTest.tapMenu(main, R.string.wishlist);
		ListView list = list(main, 3);
		List<String> texts = AppDriver.visibleTexts(screen(main));
		// The three prices add up to the total checked next: 14.90 + 17.90 + 19.90 = 52.70€.
		assertTrue(texts.toString(), texts.containsAll(List.of("Θήκη Acme Phone 6", "Ποντίκι Acme M3 ασύρματο", "Φορτιστής USB-C 20W", "14.90€", "17.90€", "19.90€")));
		assertEquals("52.70€", text(main, R.id.totalPrice));

		// Two selected go to the basket and leave the wishlist
		((CheckBox) list.getChildAt(0).findViewById(R.id.list_item_check)).setChecked(true);
		((CheckBox) list.getChildAt(2).findViewById(R.id.list_item_check)).setChecked(true);
		// With any row checked the bottom button shows the add-selected label; once nothing
		// checked is left it goes back to the add-all label.
		assertEquals(main.getString(R.string.wishlist_btnAddSelected), text(main, R.id.btnAddAll));
		// Rows 0 and 2 go to the basket and leave the wishlist, so only the middle row remains,
		// and the local basket counts one of each, 2 in all.
		screen(main).findViewById(R.id.btnAddAll).performClick();
		list = list(main, 1);
		assertEquals(2, new DBHelper(main).getTotalQuantity());
		assertTrue(AppDriver.visibleTexts(list).contains("Ποντίκι Acme M3 ασύρματο"));
		// With one row left, the total drops to that row's own price.
		assertEquals("17.90€", text(main, R.id.totalPrice));
		assertEquals(main.getString(R.string.wishlist_add_all_products), text(main, R.id.btnAddAll));

		// An item opens its product screen
		View item = (View) list.getChildAt(0).findViewById(R.id.list_item_check).getParent();
		while (!(item.getParent() instanceof ViewPager))
			item = (View) item.getParent();
		item.performClick();
		// Product screens carry a tag that starts with "item#"; the title check makes sure the
		// remaining product is the one that opened.
		assertTrue(AppDriver.idleUntil(() -> AppDriver.currentTag().startsWith("item#") && AppDriver.visibleTexts(screen(main)).contains("Ποντίκι Acme M3 ασύρματο"), 20000));
		// Back returns to the wishlist, which list(main, 1) below waits for before its row is
		// used.
		main.onBackPressed();

		// Removed through the row's menu
		list(main, 1).getChildAt(0).findViewById(R.id.basket_item_menu_delete).performClick();
		// Deleting the only row brings back the empty message.
		assertTrue(AppDriver.idleUntil(() -> screen(main).findViewById(R.id.tvNoItems).getVisibility() == View.VISIBLE, 20000));
		assertEquals("Η λίστα επιθυμιών σας είναι άδεια", text(main, R.id.tvNoItems));

		// Loading, adding and removing sent the password in the body, never in the URL
		assertTrue(requests.toString(), requests.toString().contains("wishlist.php?del="));
		assertFalse(requests.toString(), requests.toString().contains("password="));
	}
}
