/*
 * Seeds the local basket with two rows through DBHelper, then opens the basket from the header. It
 * checks that the server's price and availability are written back, that the quantity dialog
 * updates totals and the badge, and that checkout spots a changed price. It also views an item and
 * returns, and deletes the rows one by one until the basket is empty. It borrows CheckoutTest's
 * screen, row and text helpers, which wait on the current fragment tag and on a row showing a
 * given text.
 */
package gr.cyravio.pc1.fragments;

import static gr.cyravio.pc1.fragments.CheckoutTest.row;
import static gr.cyravio.pc1.fragments.CheckoutTest.screen;
import static gr.cyravio.pc1.fragments.CheckoutTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.pc1.objects.DBHelper;
import gr.cyravio.pc1.statics.ExtendedFragmentManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BasketTest {

	/**
	 * The full titles are what the row lookups search for.
	 */
	static final String LAPTOP = "Laptop Acme Book 15 Μαύρο", PHONE = "Κινητό Acme Phone 6 128GB";

	@Test
	public void basketEditWithAChangedPrice() throws Exception {
		NewMain main = AppDriver.startApp();
		DBHelper db = new DBHelper(main);
		// the laptop row holds the price and availability it was added with; the server's are now 599.00 and in stock
		db.addItemToOrder("100101", LAPTOP, 579.00f, 1, "http://www.shop.example/images/100/SMALL/100101.jpg", "Εξαντλημένο", 0);
		// The phone row is added at 399.00 as in stock, while the laptop row starts at 579.00 and
		// out of stock.
		db.addItemToOrder("110101", PHONE, 399.00f, 1, "http://www.shop.example/images/110/SMALL/110101.jpg", "Άμεσα διαθέσιμο", 0);

		// opening the basket writes the server's price and availability back
		main.findViewById(R.id.kalathi_button).performClick();
		View basket = screen("basket");
		ListView list = (ListView) basket.findViewById(android.R.id.list);
		// 998.00 is the laptop's server price of 599.00 plus the phone's 399.00, so the sync has
		// replaced the 579.00.
		assertTrue(AppDriver.idleUntil(() -> AppDriver.visibleTexts(basket).contains("Σύνολο: 998.00€"), 60000));
		assertTrue(AppDriver.visibleTexts(row(list, LAPTOP)).containsAll(Arrays.asList("599.00€", "Άμεσα διαθέσιμο", "x 1")));
		// getSingleBasketItem gives the stored price as a string.
		assertEquals(599f, Float.parseFloat(db.getSingleBasketItem("100101")), 0f);

		// quantity 3 for the phone through the 0-99 dialog
		row(list, PHONE).findViewById(R.id.basket_item_menu_quantity).performClick();
		// The latest dialog is the one the quantity button just opened.
		Dialog quantity = ShadowDialog.getLatestDialog();
		// Two presses of plus take the quantity from 1 to 3.
		quantity.findViewById(R.id.dialog_quantity_plus).performClick();
		quantity.findViewById(R.id.dialog_quantity_plus).performClick();
		quantity.findViewById(R.id.dialog_quantity_ok).performClick();
		// 599.00 + 3 × 399.00 = 1796.00.
		assertTrue(AppDriver.idleUntil(() -> AppDriver.visibleTexts(basket).contains("Σύνολο: 1796.00€"), 5000));
		assertTrue(AppDriver.visibleTexts(row(list, PHONE)).containsAll(Arrays.asList("1197.00€", "x 3")));
		// The badge counts units, not rows: 1 laptop + 3 phones = 4.
		assertEquals("4", text(main.getWindow().getDecorView(), R.id.basket_badge));

		// an older price in the basket: "checkout" finds the server's price, saves it and shows the alert
		db.changePrice("100101", "579.00");
		basket.findViewById(R.id.oloklirosh).performClick();
		// getLatestAlertDialog may be null until the server's reply arrives, so both null and
		// showing are checked.
		assertTrue(AppDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 60000));
		AlertDialog changed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.basket_ask_changed), shadowOf(changed).getMessage().toString());
		// The server's price is saved before the user answers the alert.
		assertEquals(599f, Float.parseFloat(db.getSingleBasketItem("100101")), 0f);
		// The negative answer keeps the user on the basket.
		changed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("basket", AppDriver.currentTag());

		// view the item, and back
		row(list, LAPTOP).findViewById(R.id.basket_item_menu_view_item).performClick();
		assertTrue(AppDriver.idleUntil(() -> ExtendedFragmentManager.currentFragment instanceof DetailedItemXScreen, 10000));
		assertEquals("100101", ExtendedFragmentManager.currentFragment.getArguments().getString("passedArgument"));
		main.onBackPressed();
		// After going back, the basket's view and list are fetched again rather than reusing the
		// earlier references.
		View basketAgain = screen("basket");
		ListView listAgain = (ListView) basketAgain.findViewById(android.R.id.list);

		// delete the phone; quantity 0 removes the laptop; the empty basket shows its text
		row(listAgain, PHONE).findViewById(R.id.basket_item_menu_delete).performClick();
		// With the phone deleted, only the laptop's 599.00 remains.
		assertTrue(AppDriver.idleUntil(() -> AppDriver.visibleTexts(basketAgain).contains("Σύνολο: 599.00€"), 10000));
		row(listAgain, LAPTOP).findViewById(R.id.basket_item_menu_quantity).performClick();
		Dialog zero = ShadowDialog.getLatestDialog();
		// One press of minus takes the laptop from 1 to 0, and OK then removes the row.
		zero.findViewById(R.id.dialog_quantity_minus).performClick();
		zero.findViewById(R.id.dialog_quantity_ok).performClick();
		assertTrue(AppDriver.idleUntil(() -> basketAgain.findViewById(R.id.empty).getVisibility() == View.VISIBLE, 5000));
		// An empty basket hides both the checkout button and the header badge.
		assertEquals(View.GONE, basketAgain.findViewById(R.id.oloklirosh).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.basket_badge).getVisibility());
		assertEquals(0, db.getBasketItems().getCount());
	}
}
