/*
 * Checks adding a product to the basket from its product screen and the count shown on the
 * header's basket badge. The quantity field limits what is typed, the badge sums every addition,
 * and a sold-out product disables both the field and the basket icon.
 */
package gr.cyravio.pc1.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.activities.NewMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 9 from the product screen: the basket icon with a quantity of at most 99, and the header's badge. */
@RunWith(RobolectricTestRunner.class)
public class ProductAddToBasketTest {

	@Test
	public void theQuantityIsAddedToTheBasketAndTheBadgeCountsIt() {
		NewMain main = AppDriver.startApp();
		TextView badge = (TextView) main.findViewById(R.id.basket_badge);
		// The badge starts hidden because the basket is empty at app start.
		assertFalse(badge.isShown());
		ProductScreens.open(main, "100104", "Laptop Initech Pro 14");

		EditText quantity = (EditText) main.findViewById(R.id.item_details_quantity);
		// Typing 150 is limited by the field itself, which holds 99 before the basket icon is
		// tapped.
		quantity.setText("150");
		assertEquals("99", quantity.getText().toString());
		main.findViewById(R.id.item_details_basket_icon).performClick();
		assertEquals(main.getString(R.string.detailed_item_added_to_basket), ShadowToast.getTextOfLatestToast());
		assertTrue(AppDriver.idleUntil(() -> badge.isShown() && badge.getText().toString().equals("99"), 10000));

		// the same product again: its quantity is added to
		quantity.setText("2");
		main.findViewById(R.id.item_details_basket_icon).performClick();
		// The second addition is added to the same product: 99 + 2 = 101, so the badge sum goes
		// past the field's limit of 99.
		assertTrue(AppDriver.idleUntil(() -> badge.getText().toString().equals("101"), 10000));

		// a sold-out product can not be added
		ProductScreens.open(main, "100105", "Laptop Globex Student 15");
		// On a sold-out product the price field shows the exhausted text instead of a price.
		assertEquals(main.getString(R.string.detailed_item_exhausted), ((TextView) main.findViewById(R.id.item_details_price)).getText().toString());
		View basketIcon = main.findViewById(R.id.item_details_basket_icon);
		assertFalse(basketIcon.isEnabled());
		assertFalse(main.findViewById(R.id.item_details_quantity).isEnabled());
	}
}
