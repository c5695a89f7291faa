/*
 * Runs the search screen in one long test, reached through main.popSearch. The recent searches
 * start empty. The side list of top categories opens subcategories. Typing "Lapt" gives five
 * product suggestions and a category row, with brand and category chips. The category row opens a
 * list, and a brand chip narrows the suggestions to two. The keyboard's search action gives a
 * results grid that keeps the brand. Recent searches are listed, tapped again and cleared, and a
 * typed top category opens its showcase. The helpers read views inside the fragment container,
 * turn adapter rows into strings, tap chips, and check that a tap opened a screen before coming
 * back to search.
 */
package gr.cyravio.pc1.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.activities.NewMain;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuickSearchFragmentTest {

	/**
	 * Lookups go through the fragment container, so they find views of the current screen only.
	 */
	static View screen(NewMain main) {
		return main.findViewById(R.id.fragment_container);
	}

	static View view(NewMain main, int id) {
		return screen(main).findViewById(id);
	}

	/** The texts of each row of a list or grid, one string a row. */
	static List<String> rows(AdapterView<?> list) {
		// Each row comes from adapter.getView with no recycled view, so rows that are off screen
		// are included. A row's texts are joined by single spaces.
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts.add(String.join(" ", AppDriver.visibleTexts(list.getAdapter().getView(i, null, list))));
		return texts;
	}

	static void tapChip(ViewGroup chips, String label) {
		// Only CheckBox children whose text equals the label exactly are clicked, so the "/"
		// separators are skipped. With no match, nothing happens.
		for (int i = 0; i < chips.getChildCount(); i++)
			if (chips.getChildAt(i) instanceof CheckBox && ((CheckBox) chips.getChildAt(i)).getText().toString().equals(label))
				chips.getChildAt(i).performClick();
	}

	static void opens(NewMain main, String tag, String text) {
		// The tag is matched as a prefix, so "list#" or "item#" matches screens whose tags carry a
		// suffix after it.
		assertTrue(AppDriver.idleUntil(() -> AppDriver.currentTag().startsWith(tag) && AppDriver.visibleTexts(screen(main)).contains(text), 20000));
		main.onBackPressed();
		assertTrue(AppDriver.idleUntil(() -> "search".equals(AppDriver.currentTag()) && view(main, R.id.etSearchText) != null, 10000));
		// A condition that never holds turns the call into a fixed 300 ms pause after the return
		// to search.
		AppDriver.idleUntil(() -> false, 300);
	}

	@Test
	public void suggestionsWhileTypingFullResultsAndRecentSearches() {
		NewMain main = AppDriver.startApp();
		main.popSearch(null);
		assertTrue(AppDriver.idleUntil(() -> "search".equals(AppDriver.currentTag()) && view(main, R.id.etSearchText) != null, 10000));
		// No searches have been made yet, so the recent list has no rows.
		assertEquals(0, ((ListView) view(main, R.id.recentSearchesList)).getCount());

		// The side list of the server's top categories; a tap opens that category's subcategories
		ListView categories = (ListView) view(main, R.id.main_list);
		// The categories come from the server, so this waits up to 20 s for the expected one.
		assertTrue(AppDriver.idleUntil(() -> rows(categories).contains("Κινητή τηλεφωνία"), 20000));
		SubcategoryScreenTest.tap(categories, "Κινητή τηλεφωνία");
		opens(main, "subcategory", "Smartphones");

		// Suggestions of products and categories, with the brand and category chips
		((EditText) view(main, R.id.etSearchText)).setText("Lapt");
		ListView suggestions = (ListView) view(main, android.R.id.list);
		// Six rows: five products and, last, one category row.
		assertTrue(AppDriver.idleUntil(() -> suggestions.getCount() == 6, 20000));
		// A product row reads title, category in brackets, id, price, a second price when there is
		// one, or the out-of-stock text.
		assertEquals(List.of("Laptop Acme Book 15 Μαύρο (Laptops) 100101 649.00€ 599.00€", "Laptop Acme Book 15 Ασημί (Laptops) 100102 609.00€",
				"Laptop Globex Air 13 (Laptops) 100103 899.00€", "Laptop Initech Pro 14 (Laptops) 100104 1299.00€ 1199.00€",
				"Laptop Globex Student 15 (Laptops) 100105 449.00€ Εξαντλήθηκε", "Laptops (κατηγορία)"), rows(suggestions));
		// The brand chips are separated by "/" text views, which appear in the visible texts.
		assertEquals(List.of("Acme", "/", "Globex", "/", "Initech"), AppDriver.visibleTexts(view(main, R.id.wrapperDevelopers)));
		assertEquals(List.of("Laptops"), AppDriver.visibleTexts(view(main, R.id.wrapperCategories)));

		// A category opens its product list
		suggestions.performItemClick(null, 5, 5);
		opens(main, "list#", "Laptop Acme Book 15 Μαύρο");

		// A brand chip narrows the suggestions; a product opens the product screen
		tapChip((ViewGroup) view(main, R.id.wrapperDevelopers), "Globex");
		ListView narrowed = (ListView) view(main, android.R.id.list);
		assertTrue(AppDriver.idleUntil(() -> narrowed.getCount() == 2, 5000));
		assertEquals(List.of("Laptop Globex Air 13 (Laptops) 100103 899.00€", "Laptop Globex Student 15 (Laptops) 100105 449.00€ Εξαντλήθηκε"), rows(narrowed));
		// The badge counts the chosen brands: one, Globex.
		assertEquals("1", ((android.widget.TextView) view(main, R.id.tvBadgeDevelopers)).getText().toString());
		narrowed.performItemClick(null, 0, 0);
		opens(main, "item#", "Laptop Globex Air 13");

		// The keyboard's search action: the full results, with the chosen brand; a result opens its product
		((EditText) view(main, R.id.etSearchText)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AdapterView<?> grid = (AdapterView<?>) view(main, R.id.listResults);
		assertTrue(AppDriver.idleUntil(() -> grid.getAdapter() != null && grid.getCount() == 2, 20000));
		// Grid rows show the category without brackets, unlike the suggestion rows.
		assertEquals(List.of("Laptop Globex Air 13 Laptops 100103 899.00€", "Laptop Globex Student 15 Laptops 100105 449.00€ Εξαντλήθηκε"), rows(grid));
		grid.performItemClick(null, 1, 1);
		opens(main, "item#", "Laptop Globex Student 15");
		// The grid still holds its two results after returning from the product.
		assertEquals(2, ((AdapterView<?>) view(main, R.id.listResults)).getCount());

		// Recent searches: listed newest first, tapped to search again, cleared
		((EditText) view(main, R.id.etSearchText)).setText("");
		ListView recent = (ListView) view(main, R.id.recentSearchesList);
		// Row 0 is a header and the last row clears the list. The searches sit newest first
		// between them.
		assertEquals(List.of("Πρόσφατες αναζητήσεις", "Lapt", "Laptop Globex Air 13", "Καθαρισμός πρόσφατων αναζητήσεων"), rows(recent));
		// Position 2 is "Laptop Globex Air 13": tapping it puts that text back in the field and
		// searches again, giving one result.
		recent.performItemClick(null, 2, 2);
		AdapterView<?> again = (AdapterView<?>) view(main, R.id.listResults);
		assertTrue(AppDriver.idleUntil(() -> again.getAdapter() != null && again.getCount() == 1 && again.getVisibility() == View.VISIBLE, 20000));
		assertEquals("Laptop Globex Air 13", ((EditText) view(main, R.id.etSearchText)).getText().toString());
		((EditText) view(main, R.id.etSearchText)).setText("");
		// Position 3, the last row, empties the list and the "qrecent_searches_data" preferences.
		recent.performItemClick(null, 3, 3);
		assertEquals(0, recent.getCount());
		assertEquals(0, main.getSharedPreferences("qrecent_searches_data", 0).getAll().size());

		// A top category opens its showcase
		((EditText) view(main, R.id.etSearchText)).setText("Υπολ");
		ListView more = (ListView) view(main, android.R.id.list);
		assertTrue(AppDriver.idleUntil(() -> rows(more).contains("Υπολογιστές (κατηγορία)"), 20000));
		// The category row's position is found from the row texts, since the number of suggestions
		// for "Υπολ" is not fixed here.
		more.performItemClick(null, rows(more).indexOf("Υπολογιστές (κατηγορία)"), 0);
		assertTrue(AppDriver.idleUntil(() -> AppDriver.currentTag().startsWith("showcase#"), 20000));
		// The showcase receives the category id, 200, as passedArgument.
		assertEquals("200", main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getArguments().getString("passedArgument"));
	}
}
