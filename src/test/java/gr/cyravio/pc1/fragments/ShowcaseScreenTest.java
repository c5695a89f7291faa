package gr.cyravio.pc1.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.pc1.statics.UrlParser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShowcaseScreenTest {

	@Test
	public void theShowcaseShowsSlidesSuggestedProductsAndCategoriesAndOpensItsLists() {
		NewMain main = AppDriver.startApp();
		View container = main.findViewById(R.id.fragment_container);

		// A link to the category's showcase, as a notification or a page hands it to the app
		AppDriver.deliverNewIntent(main, UrlParser.ParseUrlString("https://app.catalog.example/linksx.php?id=200&title=%CE%A5%CF%80%CE%BF%CE%BB%CE%BF%CE%B3%CE%B9%CF%83%CF%84%CE%AD%CF%82"));
		assertTrue(AppDriver.idleUntil(() -> SubcategoryScreenTest.current(main) instanceof ShowcaseScreen && container.findViewById(R.id.listx_scroll_layout).isShown(), 30000));
		assertTrue(AppDriver.visibleTexts(container).toString(), AppDriver.visibleTexts(container).containsAll(List.of("Laptop Acme Book 15 Μαύρο", "Laptop Globex Air 13", "Desktop Acme Gamer X")));
		ViewPager slides = (ViewPager) container.findViewById(R.id.listx_slides);
		// The slide pager's adapter holds exactly two pages.
		assertEquals(2, slides.getAdapter().getCount());

		container.findViewById(R.id.listx_option_categories).performClick();
		assertTrue(AppDriver.visibleTexts(container.findViewById(R.id.listx_categories_list)).containsAll(List.of("Laptops", "Gaming PC", "PC γραφείου")));

		// A tap on the first slide follows its link (itemx.php?id=100101) through UrlParser
		slides.setCurrentItem(0, false);
		AppDriver.idleUntil(() -> true, 0);
		// Earlier intents are cleared, so the next one read is the one the slide starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// ViewPager children need not be in page order, so the page on screen is the child whose
		// left edge equals the pager's scroll offset.
		for (int i = 0; i < slides.getChildCount(); i++)
			if (slides.getChildAt(i).getLeft() == slides.getScrollX()) slides.getChildAt(i).performClick();
		Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The slide starts an activity with its link instead of changing the screen itself, so the
		// intent's data is checked and then handed back.
		assertTrue(String.valueOf(link), link.getDataString().startsWith("pc1gr://item/Laptop/100101/"));
		AppDriver.deliverNewIntent(main, link);
		assertTrue(AppDriver.idleUntil(() -> SubcategoryScreenTest.current(main) instanceof DetailedItemXScreen, 30000));
		assertEquals("100101", SubcategoryScreenTest.current(main).getArguments().getString("passedArgument"));

		// "Show all": the category's products; "Show filters": the same list with its filters open
		main.onBackPressed();
		assertTrue(AppDriver.idleUntil(() -> SubcategoryScreenTest.current(main) instanceof ShowcaseScreen && container.findViewById(R.id.listx_show_all_items) != null && container.findViewById(R.id.listx_show_all_items).isShown(), 30000));
		container.findViewById(R.id.listx_show_all_items).performClick();
		// listContents holds the loaded products, and the category has 9.
		assertTrue(AppDriver.idleUntil(() -> ItemsListScreenTest.list(main) != null && ItemsListScreenTest.list(main).listContents.size() == 9, 30000));
		main.onBackPressed();
		assertTrue(AppDriver.idleUntil(() -> SubcategoryScreenTest.current(main) instanceof ShowcaseScreen && container.findViewById(R.id.listx_show_filters) != null && container.findViewById(R.id.listx_show_filters).isShown(), 30000));
		container.findViewById(R.id.listx_show_filters).performClick();
		// The filter panel lives inside the fragment container, not in a separate dialog window.
		assertTrue(AppDriver.idleUntil(() -> ItemsListScreenTest.list(main) != null && container.findViewById(R.id.filter_dialog_base).isShown(), 30000));
		assertTrue(AppDriver.visibleTexts(container.findViewById(R.id.filter_dialog_base)).contains("Κατασκευαστής"));
	}
}
