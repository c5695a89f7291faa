/*
 * Checks the home screen. Its category list, read from the main list's adapter, must hold the
 * server's seven categories in order. The version news overlay must show over the first home,
 * close on Back, record in the "settings" preferences that it was seen, and stay hidden when home
 * opens again.
 */
package gr.cyravio.pc1.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.pc1.statics.SwipeMenu;
import gr.cyravio.pc1.structures.Category;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void homeShowsTheServersCategoriesAndTheVersionNewsOncePerVersion() {
		NewMain main = AppDriver.startApp();
		assertEquals(List.of("Υπολογιστές", "Κινητή τηλεφωνία", "Περιφερειακά", "Gaming", "Εικόνα & Ήχος", "Δικτυακά", "Όλα τα προϊόντα"), categories(main));

		// The first start of this version shows its news over home; Back closes them
		View overlay = main.findViewById(R.id.new_front_webbrowser_base);
		assertTrue(AppDriver.idleUntil(() -> overlay.isShown(), 10000));
		// The news page is loaded by its address, and this first showing offers a close button.
		assertEquals("https://www.store.example/android/app_version_news.php", shadowOf((WebView) main.findViewById(R.id.new_front_webbrowser_web)).getLastLoadedUrl());
		assertTrue(main.findViewById(R.id.new_front_webbrowser_close).isShown());
		main.onBackPressed();
		assertTrue(AppDriver.idleUntil(() -> !overlay.isShown(), 10000));
		// The key carries the installed version's digits, 2.3.1 here, so the news show once for
		// each version.
		assertEquals(1, main.getSharedPreferences("settings", 0).getInt("version_news_231", 0));

		// Home again: the news are not shown a second time for this version
		Object firstHome = SubcategoryScreenTest.current(main);
		main.eShopGoHome(null);
		assertTrue(AppDriver.idleUntil(() -> SubcategoryScreenTest.current(main) != firstHome && SubcategoryScreenTest.current(main).isResumed() && categories(main).size() == 7, 30000));
		assertNotSame(firstHome, SubcategoryScreenTest.current(main));
		// The overlay's static visibility flag must agree with the hidden view.
		assertFalse(SwipeMenu.WebOverlayFrame.isVisible);
		assertFalse(overlay.isShown());
	}

	static List<String> categories(NewMain main) {
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = ((ListView) main.findViewById(R.id.main_list)).getAdapter();
		// While the list has no adapter, the helper returns an empty list instead of throwing.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			names.add(((Category) adapter.getItem(i)).catName);
		return names;
	}
}
