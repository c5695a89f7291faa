/*
 * Tests the product screen in two ways. The first test opens a product through the running app and
 * checks its texts, image pager and zoom popup, paged comments, related list, description links,
 * combo selector and warranty banner, several of which load new screens whose state later steps
 * rely on. The second feeds a fixed XML page straight into CommentsParser with no app or server.
 * findList is a helper that finds the choice list inside the combo dialog.
 */
package gr.cyravio.pc1.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.pc1.parsers.CommentsParser;
import gr.cyravio.pc1.structures.ItemX;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 6: the product screen (itemx.php) and its "more comments" (comments.php). */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailTest {

	@Test
	public void theProductScreenShowsTheServersProductAndItsParts() {
		NewMain main = AppDriver.startApp();
		ProductScreens.open(main, "100101", "Laptop Acme Book 15 Μαύρο");
		View screen = main.findViewById(R.id.fragment_container);
		List<String> texts = AppDriver.visibleTexts(screen);
		for (String shown : new String[] { "100101", "649.00€", "599.00€",
				main.getString(R.string.detailed_item_dicount_value).replace("###", "8") })
			assertTrue(shown + " in " + texts, texts.contains(shown));
		WebView description = (WebView) main.findViewById(R.id.item_details_decription);
		// The description is loaded into the WebView as data, so its HTML is read from the
		// shadow's last loadDataWithBaseURL call.
		assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("Ελαφρύ laptop για δουλειά"));

		// the image pager with a bullet per image; a tap opens the zoom popup, which steps through them
		ViewPager pager = (ViewPager) main.findViewById(R.id.item_details_viewpager);
		assertEquals(3, pager.getAdapter().getCount());
		ViewGroup page = (ViewGroup) pager.getChildAt(0);
		// Each page holds the image as child 0 and a row of bullets as child 1, with one bullet
		// per image, so 3 again.
		assertEquals(3, ((ViewGroup) page.getChildAt(1)).getChildCount());
		page.getChildAt(0).performClick();
		AppDriver.idleUntil(() -> false, 300);
		assertTrue(main.findViewById(R.id.item_details_image_popup_layout).isShown());
		// On the first image there is nothing before it, so previous is hidden until next is
		// tapped.
		assertFalse(main.findViewById(R.id.item_details_image_popup_previous).isShown());
		main.findViewById(R.id.item_details_image_popup_next).performClick();
		assertTrue(main.findViewById(R.id.item_details_image_popup_previous).isShown());
		main.findViewById(R.id.item_details_image_popup_close).performClick();
		assertFalse(main.findViewById(R.id.item_details_image_popup_layout).isShown());

		// five comments and "more": the next page is appended
		ViewGroup comments = (ViewGroup) main.findViewById(R.id.item_details_user_rating_container);
		// Apart from the comments the container holds two other views, the last being the "more"
		// button.
		int shownComments = comments.getChildCount() - 2;
		assertEquals(5, shownComments);
		Button more = (Button) comments.getChildAt(comments.getChildCount() - 1);
		assertEquals(main.getString(R.string.detailed_item_more_comments), more.getText().toString());
		more.performClick();
		// More than six texts means the next page has been appended, and the seventh must have the
		// name (score/10): text form of a comment.
		assertTrue(AppDriver.idleUntil(() -> AppDriver.visibleTexts(comments).size() > 6, 30000));
		assertTrue(AppDriver.visibleTexts(comments).toString(), AppDriver.visibleTexts(comments).get(6).matches(".+ \\(\\d+/10\\): .+"));

		// related products
		main.findViewById(R.id.item_details_show_related).performClick();
		assertTrue(AppDriver.visibleTexts(main.findViewById(R.id.item_details_related_list)).size() > 0);
		// Showing the related products hides the comments, and the description button switches
		// back before the link check.
		assertFalse(comments.isShown());
		main.findViewById(R.id.item_details_show_desription).performClick();

		// a link in the description goes through UrlParser to the product it names
		assertTrue(shadowOf(description).getWebViewClient().shouldOverrideUrlLoading(description, "https://app.catalog.example/itemx.php?id=100103"));
		Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		AppDriver.deliverNewIntent(main, link);
		ProductScreens.waitFor(main, "Laptop Globex Air 13");
		main.onBackPressed();
		ProductScreens.waitFor(main, "Laptop Acme Book 15 Μαύρο");

		// back on it, "more comments" asks for this product's comments, not the linked one's
		List<String> requests = AppDriver.recordRequests();
		ViewGroup commentsAgain = (ViewGroup) main.findViewById(R.id.item_details_user_rating_container);
		commentsAgain.getChildAt(commentsAgain.getChildCount() - 1).performClick();
		assertTrue(AppDriver.idleUntil(() -> requests.toString().contains("/android/comments.php?"), 30000));
		// The request must name the original product and page 1, not the linked product opened in
		// between.
		assertTrue(requests.toString(), requests.toString().contains("/android/comments.php?id=100101&p=1&"));

		// the combo selector reloads the screen for the chosen item
		main.findViewById(R.id.item_details_combo_container).performClick();
		Dialog choices = ShadowDialog.getLatestDialog();
		ListView list = findList(choices.getWindow().getDecorView());
		// The dialog's list creates its row views asynchronously, so the loop waits until there
		// are rows to search.
		AppDriver.idleUntil(() -> list.getChildCount() > 0, 5000);
		for (int i = 0; i < list.getChildCount(); i++)
			if (AppDriver.visibleTexts(list.getChildAt(i)).contains("Ασημί"))
				list.getChildAt(i).performClick();
		ProductScreens.waitFor(main, "Laptop Acme Book 15 Ασημί");
		// This variant has no warranty banner, so the banner check moves to another product.
		assertFalse(main.findViewById(R.id.item_details_warranty_bar).isShown());

		// the warranty banner opens its picture in the web screen
		ProductScreens.open(main, "110101", "Κινητό Acme Phone 6 128GB");
		main.findViewById(R.id.item_details_warranty_bar).performClick();
		// (a picture is given to the WebView wrapped in a page)
		assertTrue(AppDriver.idleUntil(() -> shadowOf((WebView) main.findViewById(R.id.webbrowser_web)).getLastLoadDataWithBaseURL().data
				.contains("<img src=\"http://www.shop.example/images/iphone/2years_support_Iphone.jpg\""), 10000));
	}

	/**
	 * Depth-first search returning the first ListView met in the tree, or null when there is none.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView) return (ListView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findList(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		return null;
	}

	/**
	 * Two scored comments with one whitespace-only comment between them, plus a header and a
	 * rating number.
	 */
	private static final String REVIEWS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><reviews><rating_image>http://www.shop.example/images/product_grade4.png</rating_image>"
			+ "<rating_number>4</rating_number><users_rating><users_rating_header>Σχόλια χρηστών</users_rating_header>"
			+ "<comment>Σοφία (9/10): Καλό</comment><comment>  </comment><comment>Νίκος (6/10): Μέτριο</comment></users_rating></reviews>";

	@Test
	public void aCommentsPageGivesItsHeaderAndItsNonBlankComments() {
		ItemX comments = new CommentsParser().returnItem(new ByteArrayInputStream(REVIEWS.getBytes(StandardCharsets.UTF_8)));
		assertEquals("Σχόλια χρηστών", comments.UserRatingHeader);
		// a blank comment is dropped
		assertEquals(Arrays.asList("Σοφία (9/10): Καλό", "Νίκος (6/10): Μέτριο"), comments.userComments);
		// The rating number is kept as the text "4", not parsed to a number.
		assertEquals("4", comments.RatingNumber);
	}
}
