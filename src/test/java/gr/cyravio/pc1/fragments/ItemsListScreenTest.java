package gr.cyravio.pc1.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.pc1.structures.ListItem;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemsListScreenTest {

	/**
	 * One long pass over the catalogue list: paging, sorting, filtering, the view switch and
	 * opening a product.
	 */
	@Test
	public void theListPagesSortsFiltersSwitchesToPreviewAndOpensAProduct() {
		NewMain main = AppDriver.startApp();
		View container = main.findViewById(R.id.fragment_container);
		// Every request the app makes from here on is recorded, so the paging and sort requests
		// can be checked by address.
		List<String> requests = AppDriver.recordRequests();

		// The whole catalogue (31 products on the server): a first page of 25, then the rest
		SubcategoryScreenTest.tap((ListView) main.findViewById(R.id.main_list), "Όλα τα προϊόντα");
		assertTrue(AppDriver.idleUntil(() -> container.findViewById(R.id.common_gridview) != null && AppDriver.visibleTexts(container).contains("Όλα τα προϊόντα"), 30000));
		SubcategoryScreenTest.tap((GridView) container.findViewById(R.id.common_gridview), "Όλα τα προϊόντα");
		assertTrue(AppDriver.idleUntil(() -> list(main) != null && list(main).listContents.size() == 25, 30000));
		GridView rows = (GridView) container.findViewById(R.id.listItems);
		assertTrue(AppDriver.visibleTexts(rows).containsAll(List.of("Laptop Acme Book 15 Μαύρο", "599.00€", "649.00€")));
		// the 5th, priced 0.00 by the server, shows as sold out, as its preview page does
		List<String> soldOut = AppDriver.visibleTexts(rows.getAdapter().getView(4, null, rows));
		assertTrue(soldOut.toString(), soldOut.containsAll(List.of("Laptop Globex Student 15", main.getString(R.string.detailed_item_exhausted))));

		// Selecting the last row of the first page loads the next, which is requested as page=1.
		rows.setSelection(24);
		assertTrue(AppDriver.idleUntil(() -> list(main).listContents.size() == 31, 30000));
		assertTrue(requests.toString(), has(requests, "listx.php?subcat=5000&cat=280&page=1&orderby=0"));
		// 6 on the second page: the last one, so the end of the list asks for no third
		rows.setSelection(30);
		// Only lets the app run for a second, so a stray request would show up.
		AppDriver.idleUntil(() -> false, 1000);
		assertFalse(requests.toString(), has(requests, "page=2"));

		// Sort by price, low to high: the list loads again from its first page in that order
		main.findViewById(R.id.orderby_button).performClick();
		ViewGroup orders = (ViewGroup) container.findViewById(R.id.order_dialog_list);
		assertTrue(orders.isShown());
		orders.getChildAt(1).performClick();
		assertTrue(AppDriver.idleUntil(() -> list(main).listContents.size() == 25 && "Θήκη Acme Phone 6".equals(list(main).listContents.get(0).title), 30000));
		assertFalse(orders.isShown());
		// The sorted reload asks for no page, as a first page.
		assertTrue(requests.toString(), has(requests, "listx.php?subcat=5000&cat=280&orderby=1"));
		// and pages on in that order, its next page not taken from the cache of the other order
		rows.setSelection(24);
		assertTrue(AppDriver.idleUntil(() -> list(main).listContents.size() == 31, 30000));
		assertTrue(requests.toString(), has(requests, "listx.php?subcat=5000&cat=280&page=1&orderby=1"));
		// 31 distinct titles: no page from the other order was mixed in.
		assertEquals(31, list(main).listContents.stream().map(item -> item.title).distinct().count());
		// The product priced 0.00 comes last in the low-to-high order.
		assertEquals("Laptop Globex Student 15", list(main).listContents.get(30).title);

		// Filter by maker: only Globex products, and the banner tells filters are on
		View panel = container.findViewById(R.id.filter_dialog_base);
		View banner = container.findViewById(R.id.filters_banner);
		filterBy(main, "Globex");
		for (ListItem item : list(main).listContents)
			assertEquals(item.title, "Globex", item.developer);
		// A filtered list is requested by id= rather than subcat=, and keeps the sort.
		assertTrue(requests.toString(), has(requests, "listx.php?id=5000&fid-412=145131&orderby=1"));
		assertTrue(AppDriver.idleUntil(() -> banner.isShown() && !panel.isShown(), 10000));

		// The banner's "clear" reloads the list without them, in the same order
		banner.findViewById(R.id.item_list_clear_filters).performClick();
		assertTrue(AppDriver.idleUntil(() -> list(main).listContents.size() == 25 && !banner.isShown(), 30000));
		// The cleared list keeps the price order.
		assertEquals("Θήκη Acme Phone 6", list(main).listContents.get(0).title);

		// A tap on the banner clears them too: the list opens again without filters
		filterBy(main, "Globex");
		assertTrue(AppDriver.idleUntil(() -> banner.isShown(), 10000));
		banner.performClick();
		assertTrue(AppDriver.idleUntil(() -> list(main) != null && list(main).listContents.size() == 25, 30000));
		assertFalse(main.findViewById(R.id.filters_banner).isShown());

		// List / preview switch, kept as the user's choice
		main.findViewById(R.id.itempreview_view_preview).performClick();
		assertTrue(main.findViewById(R.id.itempreview_viewpager).isShown());
		assertEquals(25, ((android.support.v4.view.ViewPager) main.findViewById(R.id.itempreview_viewpager)).getAdapter().getCount());
		// The default is true, so false here means the choice was written.
		assertFalse(main.getSharedPreferences("preferences_data", 0).getBoolean("show_list", true));
		main.findViewById(R.id.itempreview_view_list).performClick();
		assertTrue(main.findViewById(R.id.listItems).isShown());

		// A tap opens the product
		GridView shown = (GridView) main.findViewById(R.id.listItems);
		String title = list(main).listContents.get(0).title;
		AppDriver.idleUntil(() -> shown.getChildCount() > 0, 10000);
		// The breadcrumb is taken before opening the product, to compare with it after going back.
		List<String> trail = SubcategoryScreenTest.crumbs(main);
		SubcategoryScreenTest.tap(shown, title);
		assertTrue(AppDriver.idleUntil(() -> SubcategoryScreenTest.current(main) instanceof DetailedItemXScreen, 30000));
		assertEquals(title, SubcategoryScreenTest.current(main).getArguments().getString("passedFragmentTitle"));

		// Back to the list: the breadcrumb is the list's again, without the product
		assertTrue(AppDriver.idleUntil(() -> SubcategoryScreenTest.crumbs(main).contains(title), 30000));
		main.onBackPressed();
		assertTrue(SubcategoryScreenTest.crumbs(main).toString(), AppDriver.idleUntil(() -> list(main) != null && SubcategoryScreenTest.crumbs(main).equals(trail), 30000));
	}

	/** Checks one filter of the first group (the maker) in the filter panel and applies it. */
	static void filterBy(NewMain main, String maker) {
		main.findViewById(R.id.filter_button).performClick();
		View panel = main.findViewById(R.id.filter_dialog_base);
		assertTrue(AppDriver.idleUntil(() -> panel.isShown(), 10000));
		ExpandableListView filters = (ExpandableListView) panel.findViewById(R.id.filter_dialog_filter_list);
		filters.expandGroup(0);
		AppDriver.idleUntil(() -> AppDriver.visibleTexts(filters).contains(maker), 10000);
		SubcategoryScreenTest.tap(filters, maker);
		panel.findViewById(R.id.filter_dialog_apply_filters).performClick();
		// The filtered list holds ten products.
		assertTrue(AppDriver.idleUntil(() -> list(main).listContents.size() == 10, 30000));
	}

	static ItemsListScreen list(NewMain main) {
		android.support.v4.app.Fragment f = SubcategoryScreenTest.current(main);
		// Null until the list is resumed, so waits retry through screen changes.
		return f instanceof ItemsListScreen && f.isResumed() ? (ItemsListScreen) f : null;
	}

	static boolean has(List<String> requests, String address) {
		// Iterates under the list's own lock, so an add made under the same lock waits for the
		// loop.
		synchronized (requests) {
			for (String r : requests)
				if (r.contains(address)) return true;
		}
		return false;
	}
}
