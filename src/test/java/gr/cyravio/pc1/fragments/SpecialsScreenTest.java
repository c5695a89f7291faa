/*
 * Opens the two offer screens from the home screen by tapping the parent view of each icon image.
 * Each screen's rows are counted through its list adapter and its visible texts are checked. Then
 * a product is tapped, and the product screen must receive that product's id as passedArgument.
 * Two back presses lead from the product, through the offer screen, back to home before the second
 * screen is opened.
 */
package gr.cyravio.pc1.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.activities.NewMain;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The two offer screens behind the home screen's buttons (NewMain.openSpecial, openCrazy). */
@RunWith(RobolectricTestRunner.class)
public class SpecialsScreenTest {

	@Test
	public void theSpecialOfferAndTheCrazySundaysListTheServersItemsAndATapOpensTheProduct() {
		NewMain main = AppDriver.startApp();
		View container = main.findViewById(R.id.fragment_container);

		// The special offer: the server's running offer that ends first
		((View) main.findViewById(R.id.mainscreen_icon_specials_image).getParent()).performClick();
		// rows returns -1 until the list and its adapter exist, so this holds only once exactly
		// one offer is loaded.
		assertTrue(AppDriver.idleUntil(() -> SubcategoryScreenTest.current(main) instanceof SpecialsScreen && rows(container, R.id.specials_list) == 1, 30000));
		List<String> texts = AppDriver.visibleTexts(container);
		assertTrue(texts.toString(), texts.containsAll(List.of("Κινητό Acme Phone 6 128GB", "128GB - Acme", "449.00€", "399.00€")));
		// The last visible text is the offer's remaining time, so only its start is fixed.
		assertTrue(texts.toString(), texts.get(texts.size() - 1).startsWith("Λήγει σε "));
		SubcategoryScreenTest.tap((ListView) container.findViewById(R.id.specials_list), "Κινητό Acme Phone 6 128GB");
		assertTrue(AppDriver.idleUntil(() -> SubcategoryScreenTest.current(main) instanceof DetailedItemXScreen, 30000));
		assertEquals("110101", SubcategoryScreenTest.current(main).getArguments().getString("passedArgument"));

		main.onBackPressed();
		// The first back leaves the product and the second leaves the special offer, so the wait
		// below finds the home screen and its crazy icon.
		main.onBackPressed();
		assertTrue(AppDriver.idleUntil(() -> "home".equals(AppDriver.currentTag()) && main.findViewById(R.id.mainscreen_icon_crazy_image) != null, 30000));

		// Crazy Sundays: every product with a crazy price, the normal price struck through
		((View) main.findViewById(R.id.mainscreen_icon_crazy_image).getParent()).performClick();
		// The crazy screen lists five products.
		assertTrue(AppDriver.idleUntil(() -> SubcategoryScreenTest.current(main) instanceof CrazyScreen && rows(container, R.id.crazy_list) == 5, 30000));
		texts = AppDriver.visibleTexts(container);
		assertTrue(texts.toString(), texts.containsAll(List.of("Laptop Acme Book 15 Μαύρο", "599.00€", "549.00€", "Διαθεσιμότητα: Άμεσα διαθέσιμο")));
		SubcategoryScreenTest.tap((ListView) container.findViewById(R.id.crazy_list), "Mini PC Globex Nano");
		assertTrue(AppDriver.idleUntil(() -> SubcategoryScreenTest.current(main) instanceof DetailedItemXScreen, 30000));
		assertEquals("100402", SubcategoryScreenTest.current(main).getArguments().getString("passedArgument"));
	}

	static int rows(View container, int listId) {
		ListView list = (ListView) container.findViewById(listId);
		// -1 stands for a list not yet shown or not yet filled, so callers can tell it apart from
		// an empty list's 0.
		return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount();
	}
}
