/*
 * Checks how FilterGroup turns its checked filters into the listx.php query parameter, how it
 * checks filters again from such a parameter, and that two filter lists survive Java
 * serialization. A group that is checked itself stands for all of its values and adds nothing; an
 * unchecked group writes "&key=" followed by its checked filters' values joined by '|'. The group
 * helper builds groups whose filters use each value as both key and name.
 */
package gr.cyravio.pc1.structures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/** The listx.php filter parameters that the product list builds from the checked filters. */
public class FilterGroupTest {

	@Test
	public void theCheckedFiltersOfAGroupGoAsOneParameterAndAWholeGroupAsNone() {
		FilterGroup maker = group("fid-412", "145130", "145131", "145132");
		// A group built fresh adds no parameter.
		assertEquals("", maker.returnSelectedFilters());

		// The list checks a filter the way its panel does: the group is no longer "all"
		maker.setChecked(false);
		// Checking filters 0 and 2 of 145130, 145131 and 145132 gives "145130|145132", in the
		// group's own order.
		maker.getFilter(0).switchCheck();
		maker.getFilter(2).switchCheck();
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
		// The URL gives only fid-95 a value, 106603; "subcode=-145130" is not an fid-412
		// parameter, so maker stays a whole group even though 145130 is one of its values.
		String url = "&fid-95=106603&subcode=-145130";
		maker.SetCheckedByUrl(url);
		price.SetCheckedByUrl(url);

		assertTrue(maker.isChecked());
		assertEquals("", maker.returnSelectedFilters());
		assertFalse(price.isChecked());
		assertEquals("&fid-95=106603", price.returnSelectedFilters());

		// two filters of a group, joined by '|' as the list sends them, are both checked again
		FilterGroup both = group("fid-412", "145130", "145131", "145132");
		// The trailing "&orderby=1" is left out of the group's values: only the two filters before
		// it are checked again.
		both.SetCheckedByUrl("&fid-412=145130|145132&orderby=1");
		assertFalse(both.isChecked());
		assertEquals("&fid-412=145130|145132", both.returnSelectedFilters());
	}

	@Test
	public void filterRowsAndCrazyItemsGoThroughSerialization() throws Exception {
		FilterExpandedBundle rows = new FilterExpandedBundle();
		FilterExpandedRow row = new FilterExpandedRow();
		row.setFilterKey("fid-412");
		rows.add(row);
		CrazyStuff items = new CrazyStuff();
		CrazyItem item = new CrazyItem();
		item.setId("100401");
		items.add(item);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(rows);
		out.writeObject(items);
		out.close();
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals("fid-412", ((FilterExpandedBundle) in.readObject()).get(0).getFilterKey());
		assertEquals("100401", ((CrazyStuff) in.readObject()).get(0).getId());
	}

	/**
	 * Each value becomes both the filter's key and its name, so the values passed in are what the
	 * expected parameters contain.
	 */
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
