/*
 * Exercises the screen history in two ways. First it goes through the running app: the screens
 * opened must come back as history rows, and those rows can be filtered, reopened and cleared.
 * Then it calls HistoryFragment's static methods directly and reads what they write to the
 * "history" preferences. Helpers read that file's numbered slots and the rows the list has laid
 * out, and tap a row by its visible text. The second test shrinks the static HISTORY_ENTRIES and
 * restores it in a finally block, because the value outlives the test.
 */
package gr.cyravio.pc1.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.pc1.objects.ApplicationClass;
import gr.cyravio.pc1.statics.ExtendedFragmentManager;
import gr.cyravio.pc1.statics.SwipeMenu;
import gr.cyravio.pc1.structures.BreadcrumbItem;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 23: the history of the screens opened (HistoryFragment). */
@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

	@Test
	public void theScreensOpenedAreListedAndATapReopensOne() {
		NewMain main = AppDriver.startApp();
		// Two products and then the basket are opened, so the history should list them newest
		// first, above the home screen the app started on.
		ProductScreens.open(main, "100101", "Laptop Acme Book 15 Μαύρο");
		ProductScreens.open(main, "100103", "Laptop Globex Air 13");
		ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.BASKET, null, null);
		AppDriver.idleUntil(() -> "basket".equals(AppDriver.currentTag()), 10000);

		// the side menu's "History"
		main.performShowMenu(null);
		AppDriver.idleUntil(() -> SwipeMenu.isShowingMenu, 10000);
		ListView menu = (ListView) main.findViewById(R.id.listMenu);
		tap(menu, main.getString(R.string.menu_history));
		assertTrue(AppDriver.idleUntil(() -> "history".equals(AppDriver.currentTag()), 10000));
		ListView list = (ListView) main.findViewById(R.id.history_list);
		// Four rows are awaited before reading: the basket, the two products and home.
		AppDriver.idleUntil(() -> list.getChildCount() >= 4, 10000);
		assertEquals(Arrays.asList("Καλάθι", "Προϊόν: Laptop Globex Air 13", "Προϊόν: Laptop Acme Book 15 Μαύρο", "Αρχική"), rows(list));

		// products only
		main.findViewById(R.id.history_view_items).performClick();
		AppDriver.idleUntil(() -> list.getChildCount() == 2, 10000);
		assertEquals(Arrays.asList("Προϊόν: Laptop Globex Air 13", "Προϊόν: Laptop Acme Book 15 Μαύρο"), rows(list));
		main.findViewById(R.id.history_view_all).performClick();
		AppDriver.idleUntil(() -> list.getChildCount() == 4, 10000);

		// a tap reopens the screen with its arguments
		tap(list, "Προϊόν: Laptop Acme Book 15 Μαύρο");
		ProductScreens.waitFor(main, "Laptop Acme Book 15 Μαύρο");
		// The reopened product shows the id 100101 it was opened with, so the entry kept its
		// arguments and not only its title.
		assertEquals("100101", ((android.widget.TextView) main.findViewById(R.id.item_details_per)).getText().toString());

		// clear
		ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.HISTORY, null, null);
		AppDriver.idleUntil(() -> "history".equals(AppDriver.currentTag()) && main.findViewById(R.id.history_list) != null, 10000);
		ListView again = (ListView) main.findViewById(R.id.history_list);
		AppDriver.idleUntil(() -> again.getChildCount() > 0, 10000);
		main.findViewById(R.id.history_clear).performClick();
		AppDriver.idleUntil(() -> again.getChildCount() == 0, 10000);
		assertEquals(0, again.getChildCount());
		assertTrue(main.getSharedPreferences("history", 0).getAll().isEmpty());
	}

	@Test
	public void theHistoryKeepsTheNewestEntriesUpToItsSizeAndReadsThemBack() {
		int size = HistoryFragment.HISTORY_ENTRIES;
		try {
			// With room for five entries, seven products leave 7,6,5,4,3. Item#5 again moves up,
			// giving 5,7,6,4,3. The basket pushes 3 out, giving basket,5,7,6,4, and the second
			// basket changes nothing.
			HistoryFragment.HISTORY_ENTRIES = 5;
			HistoryFragment.LoadHistoryData();
			for (int i = 1; i <= 7; i++)
				HistoryFragment.AddHistoryItem(new BreadcrumbItem("item#" + i, "Προϊόν " + i, product(String.valueOf(i))));
			// the same product again moves to the top; a static screen is kept once
			HistoryFragment.AddHistoryItem(new BreadcrumbItem("item#5", "Προϊόν 5", product("5")));
			HistoryFragment.AddHistoryItem(new BreadcrumbItem("basket", "", null));
			HistoryFragment.AddHistoryItem(new BreadcrumbItem("basket", "", null));
			assertEquals(Arrays.asList("basket", "item#5", "item#7", "item#6", "item#4"), storedTags());
			// No sixth slot is written, so the limit also holds in storage.
			assertEquals("", stored().getString("item_6_tag", ""));

			// read back (as at the next start), the entries keep their arguments
			HistoryFragment.LoadHistoryData();
			// After the stored entries are read back, re-adding item#7 moves it from the third
			// slot to the top without dropping the others.
			HistoryFragment.AddHistoryItem(new BreadcrumbItem("item#7", "Προϊόν 7", product("7")));
			assertEquals(Arrays.asList("item#7", "basket", "item#5", "item#6", "item#4"), storedTags());
			// Slot 3 now holds item#5, whose stored bundle string equals the one it was added
			// with.
			assertEquals(product("5").toString(), stored().getString("item_3_bundle", ""));
		} finally {
			HistoryFragment.HISTORY_ENTRIES = size;
		}
	}

	private static SharedPreferences stored() {
		return ApplicationClass.context.getSharedPreferences("history", 0);
	}

	/**
	 * Reads slots 1 to 5, matching the limit the test sets; a missing slot reads as an empty
	 * string.
	 */
	private static List<String> storedTags() {
		java.util.ArrayList<String> tags = new java.util.ArrayList<String>();
		for (int i = 1; i <= 5; i++)
			tags.add(stored().getString("item_" + i + "_tag", ""));
		return tags;
	}

	private static Bundle product(String id) {
		Bundle b = new Bundle();
		b.putString("passedPreURL", "http://www.shop.example/android/itemx.php?id=" + id);
		b.putString("passedArgument", id);
		b.putString("passedFragmentTitle", "Προϊόν " + id);
		return b;
	}

	/**
	 * Only rows currently laid out are read, each as its visible texts joined by spaces.
	 */
	private static List<String> rows(ListView list) {
		java.util.ArrayList<String> texts = new java.util.ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			texts.add(String.join(" ", AppDriver.visibleTexts(list.getChildAt(i))));
		return texts;
	}

	/**
	 * Uses the row's own click listener if it has one, otherwise an item click at the adapter
	 * position, which is the first visible position plus the child index. A text found in no row
	 * throws, listing the rows seen.
	 */
	private static void tap(ListView list, String text) {
		AppDriver.idleUntil(() -> list.getChildCount() > 0, 10000);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (AppDriver.visibleTexts(row).contains(text)) {
				if (row.hasOnClickListeners()) row.performClick();
				else list.performItemClick(row, list.getFirstVisiblePosition() + i, list.getItemIdAtPosition(list.getFirstVisiblePosition() + i));
				return;
			}
		}
		throw new AssertionError(text + " not in " + rows(list));
	}
}
