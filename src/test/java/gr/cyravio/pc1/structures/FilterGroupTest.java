package gr.cyravio.pc1.structures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The listx.php filter parameters that the product list builds from the checked filters. */
public class FilterGroupTest {

	@Test
	public void theCheckedFiltersOfAGroupGoAsOneParameterAndAWholeGroupAsNone() {
		FilterGroup maker = group("fid-412", "145130", "145131", "145132");
		// With no filter chosen the group sends no parameter at all.
		assertEquals("", maker.returnSelectedFilters());

		// The list checks a filter the way its panel does: the group is no longer "all"
		maker.setChecked(false);
		maker.getFilter(0).switchCheck();
		maker.getFilter(2).switchCheck();
		// "&key=" followed by the checked filters' keys in list order, joined by '|'.
		assertEquals("&fid-412=145130|145132", maker.returnSelectedFilters());

		// "Clear": the whole group again, no single filter
		maker.setChecked(true);
		maker.uncheckFilters();
		assertEquals("", maker.returnSelectedFilters());
	}

	@Test
	public void aLinksFilterParameterChecksThatFilterOfItsGroupOnly() {
		FilterGroup maker = group("fid-412", "145130", "145131");
		FilterGroup price = group("fid-95", "106601", "106603");
		// "subcode=-145130" holds a maker key but not under "fid-412=", so maker stays whole.
		String url = "&fid-95=106603&subcode=-145130";
		maker.SetCheckedByUrl(url);
		price.SetCheckedByUrl(url);

		assertTrue(maker.isChecked());
		assertEquals("", maker.returnSelectedFilters());
		assertFalse(price.isChecked());
		assertEquals("&fid-95=106603", price.returnSelectedFilters());

		// two filters of a group, joined by '|' as the list sends them, are both checked again
		FilterGroup both = group("fid-412", "145130", "145131", "145132");
		// The group's value ends at the next '&', so orderby is not read as a filter.
		both.SetCheckedByUrl("&fid-412=145130|145132&orderby=1");
		assertFalse(both.isChecked());
		assertEquals("&fid-412=145130|145132", both.returnSelectedFilters());
	}

	static FilterGroup group(String key, String... values) {
		FilterGroup group = new FilterGroup();
		group.setFilterKey(key);
		for (String value : values) {
			Filter filter = new Filter();
			filter.setFilterKey(value);
			filter.setFilterName(value);
			group.addFilter(filter);
		}
		return group;
	}
}
