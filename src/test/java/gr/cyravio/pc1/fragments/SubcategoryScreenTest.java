/*
 * Drives the app from the home list, through category tiles, to a product list and then back
 * again. At each step it checks which screen fills the fragment container and what the breadcrumb
 * bar shows. Rows and tiles are found by their visible text rather than by position, and each wait
 * polls for up to 30 seconds until the expected texts appear.
 */
package gr.cyravio.pc1.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.activities.NewMain;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubcategoryScreenTest {

	@Test
	public void aCategoryOpensItsTilesATileWithoutLinkTheNextLevelOneWithLinkTheListAndBackStepsBack() {
		NewMain main = AppDriver.startApp();
		View container = main.findViewById(R.id.fragment_container);
		String home = main.getString(R.string.fragment_title_home);

		tap((ListView) main.findViewById(R.id.main_list), "Υπολογιστές");
		// The first level must be a SubcategoryScreen and add exactly one crumb after the home
		// title.
		assertTrue(AppDriver.idleUntil(() -> AppDriver.visibleTexts(container).containsAll(Arrays.asList("Laptops", "Desktops")), 30000));
		assertEquals(SubcategoryScreen.class, current(main).getClass());
		assertEquals(Arrays.asList(home, "Υπολογιστές"), crumbs(main));

		// Desktops has tiles of its own, so tapping it stays on the tile grid and only deepens the
		// crumbs.
		tap((GridView) container.findViewById(R.id.common_gridview), "Desktops");
		assertTrue(AppDriver.idleUntil(() -> AppDriver.visibleTexts(container).containsAll(Arrays.asList("Gaming PC", "PC γραφείου")), 30000));
		assertEquals(Arrays.asList(home, "Υπολογιστές", "Desktops"), crumbs(main));

		tap((GridView) container.findViewById(R.id.common_gridview), "Gaming PC");
		assertTrue(AppDriver.idleUntil(() -> AppDriver.visibleTexts(container).containsAll(Arrays.asList("Desktop Acme Gamer X", "Desktop Umbrella Titan")), 30000));
		// Gaming PC has no further tiles, so tapping it swaps in ItemsListScreen and adds its
		// crumb.
		assertEquals(ItemsListScreen.class, current(main).getClass());
		assertEquals(Arrays.asList(home, "Υπολογιστές", "Desktops", "Gaming PC"), crumbs(main));

		// Each back press pops one level: the crumb list shrinks by one entry and that level's
		// tiles show again.
		main.onBackPressed();
		assertTrue(AppDriver.idleUntil(() -> AppDriver.visibleTexts(container).contains("PC γραφείου"), 30000));
		assertEquals(Arrays.asList(home, "Υπολογιστές", "Desktops"), crumbs(main));
		main.onBackPressed();
		assertTrue(AppDriver.idleUntil(() -> AppDriver.visibleTexts(container).contains("Laptops"), 30000));
		assertEquals(Arrays.asList(home, "Υπολογιστές"), crumbs(main));
	}

	/** Taps the row or tile that shows the text (scrolled to it), as the adapter view hands a tap on. */
	static void tap(AdapterView<?> list, String text) {
		// At most getCount() passes. Each pass scans only the children currently laid out, so a
		// row far down the list is reached by scrolling, not by indexing the adapter.
		for (int shown = 0; shown < list.getCount(); shown++) {
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				if (AppDriver.visibleTexts(row).contains(text)) {
					// A child index is relative to the first visible row. For example, with the
					// first visible position at 4 and the match at child 2, the adapter position
					// is 6, which is what performItemClick and getItemIdAtPosition expect.
					int position = list.getFirstVisiblePosition() + i;
					list.performItemClick(row, position, list.getItemIdAtPosition(position));
					return;
				}
			}
			// Not found yet: select the next position so later rows get laid out, then run
			// AppDriver.idleUntil once with a condition that already holds and no wait, before
			// scanning again.
			list.setSelection(shown);
			AppDriver.idleUntil(() -> true, 0);
		}
		// Reached only after every position was tried. The message lists the texts that were
		// visible.
		throw new AssertionError(text + " is not shown: " + AppDriver.visibleTexts(list));
	}

	/**
	 * The current screen is whatever fragment the support manager holds in the container, not
	 * ExtendedFragmentManager's own record.
	 */
	static android.support.v4.app.Fragment current(NewMain main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** The breadcrumb bar's texts, or none while it is hidden. */
	static List<String> crumbs(NewMain main) {
		return AppDriver.visibleTexts(main.findViewById(R.id.new_front_nav_bar));
	}
}
