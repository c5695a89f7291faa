package gr.cyravio.pc1.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.statics.UrlParser;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the search screen rests on, with the screen opened by its pc1gr:// link in a plain
 * activity (no app start).
 */
@RunWith(RobolectricTestRunner.class)
public class QuickSearchRulesTest {

	/**
	 * Set fresh in openSearch before each test and shared by the helpers below.
	 */
	FragmentActivity activity;
	List<String> requests;

	@Before
	public void openSearch() {
		activity = AppDriver.screenHost();
		requests = AppDriver.recordRequests();
		UrlParser.ParseSchemeString("pc1gr://search");
		assertTrue(AppDriver.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof QuickSearchFragment
				&& activity.findViewById(R.id.etSearchText) != null, 10000));
		// the search screen downloads the categories on resume; let it finish
		AppDriver.idleUntil(() -> false, 1000);
		// Each test starts from an empty field, where the recent searches show and no suggestion
		// has been asked for.
		text().setText("");
	}

	EditText text() {
		return (EditText) activity.findViewById(R.id.etSearchText);
	}

	List<String> quickSearches() {
		List<String> qs = new ArrayList<String>();
		// Read under the list's own lock, so a request recorded while this loop runs does not
		// change the list mid-iteration.
		synchronized (requests) {
			for (String r : requests)
				if (r.contains("/qs/qs.php"))
					qs.add(r.substring(r.indexOf("query=") + 6, r.indexOf(' ')));
		}
		return qs;
	}

	ListView suggestions() {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	/** Searches with the keyboard's search action and waits for the results grid, whose first row shows this text. */
	GridView search(String query, String firstRowHas) {
		text().setText(query);
		text().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		GridView grid = (GridView) activity.findViewById(R.id.listResults);
		assertTrue(AppDriver.idleUntil(() -> grid.getAdapter() != null && grid.getCount() > 0 && grid.isShown() && rows(grid).get(0).contains(firstRowHas), 20000));
		return grid;
	}

	static List<String> rows(AdapterView<?> list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts.add(String.join(" ", AppDriver.visibleTexts(list.getAdapter().getView(i, null, list))));
		return texts;
	}

	@Test
	public void suggestionsAreAskedForFromTheFourthCharacterOncePerPause() {
		// Three characters: no request, the recent searches stay
		text().setText("Glo");
		// A pause longer than the typing delay: had three characters been enough, a request would
		// have gone out by now.
		AppDriver.idleUntil(() -> false, 1500);
		assertEquals(List.of(), quickSearches());
		assertEquals(View.GONE, suggestions().getVisibility());

		// Typing on without a pause asks once, for the last text
		text().setText("Glob");
		text().setText("Globe");
		assertTrue(AppDriver.idleUntil(() -> suggestions().getCount() > 0, 20000));
		assertEquals(List.of("Globe"), quickSearches());

		// The next text waits for the gap between requests and is then asked for
		text().setText("Globex");
		assertTrue(AppDriver.idleUntil(() -> quickSearches().size() == 2, 20000));
		assertEquals("Globex", quickSearches().get(1));

		// A text asked for before comes from what was kept
		AppDriver.idleUntil(() -> false, 2500);
		text().setText("Globe");
		assertTrue(suggestions().getCount() > 0);
		AppDriver.idleUntil(() -> false, 1500);
		assertEquals(2, quickSearches().size());

		// No hits: the "no results" text; a longer text of the same start is not asked for
		text().setText("Qwxz");
		assertTrue(AppDriver.idleUntil(() -> activity.findViewById(R.id.empty_results_list).isShown(), 20000));
		assertEquals("Qwxz", quickSearches().get(2));
		AppDriver.idleUntil(() -> false, 2500);
		text().setText("Qwxzy");
		AppDriver.idleUntil(() -> false, 1500);
		assertEquals(3, quickSearches().size());
		assertTrue(activity.findViewById(R.id.empty_results_list).isShown());
	}

	@Test
	public void theResultsArePagedBy25() throws Exception {
		String reply;
		try (InputStream in = new URL("http://www.shop.example/android/search.php?q=0").openStream()) {
			reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The limit -1 keeps trailing empty pieces, so pieces minus one is the number of "<p>";
		// e.g. "a<p>b<p>" gives 3 pieces, 2 results.
		int all = reply.split("<p>", -1).length - 1;
		// More than one page of 25 but under two, so a single scroll to the end loads all that is
		// left.
		assertTrue(all > 25 && all < 50);

		GridView grid = search("0", "100101");
		assertEquals(25, grid.getCount());
		// Row 24 is the last of the first page; reaching it asks for the next page.
		grid.setSelection(24);
		assertTrue(AppDriver.idleUntil(() -> grid.getCount() == all, 5000));
		grid.setSelection(all - 1);
		// Waits at the end to show that no further page is asked for once all results are in.
		AppDriver.idleUntil(() -> false, 500);
		assertEquals(all, grid.getCount());

		// searching again starts the paging over: scrolling down shows all the results once more
		search("0", "100101");
		// The same grid object is reused by the new search; its count drops back to the first page
		// of 25.
		assertTrue(AppDriver.idleUntil(() -> grid.getCount() == 25, 20000));
		grid.setSelection(24);
		assertTrue(AppDriver.idleUntil(() -> grid.getCount() == all, 5000));
	}

	@Test
	public void recentSearchesAreKeptNewestFirstAndOnce() {
		search("Initech", "Initech");
		search("Umbrella", "Umbrella");
		search("Initech", "Initech");
		text().setText("");
		ListView recent = (ListView) activity.findViewById(R.id.recentSearchesList);
		// Header first and the clear row last; the repeated "Initech" moves to the top and appears
		// only once.
		List<String> expected = List.of("Πρόσφατες αναζητήσεις", "Umbrella", "Initech", "Καθαρισμός πρόσφατων αναζητήσεων");
		assertEquals(expected, rows(recent));

		// Kept for the next time the screen opens
		UrlParser.ParseSchemeString("pc1gr://history");
		AppDriver.idleUntil(() -> "history".equals(AppDriver.currentTag()), 10000);
		UrlParser.ParseSchemeString("pc1gr://search");
		assertTrue(AppDriver.idleUntil(() -> "search".equals(AppDriver.currentTag()) && activity.findViewById(R.id.recentSearchesList) != null, 10000));
		text().setText("");
		assertEquals(expected, rows((ListView) activity.findViewById(R.id.recentSearchesList)));

		// Cleared from its last row
		ListView again = (ListView) activity.findViewById(R.id.recentSearchesList);
		// Position 3 is the last of the four rows, the clear row.
		again.performItemClick(null, 3, 3);
		assertEquals(0, again.getCount());
		// Clearing also empties the stored copy, not only the list on screen.
		assertEquals("", activity.getSharedPreferences("qrecent_searches_data", 0).getString("qsdata", ""));
	}
}
