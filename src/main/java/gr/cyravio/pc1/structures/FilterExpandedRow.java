/*
 * Holds one row of an expanded filter list: a title, a key, a filter string, the category it falls
 * under, and checked and category flags, all serializable.
 */
package gr.cyravio.pc1.structures;

import java.io.Serializable;

public class FilterExpandedRow implements Serializable 
{ 
	private static final long serialVersionUID = 1L;
	private String filterTitle;
	private String filterKey;
	private String filterString;
	private String underCategory;
	/**
	 * Primitive, so it starts false.
	 */
	private boolean isChecked;
	/**
	 * Boxed Boolean defaulting to false; setIsCategory can store null, and isCategory then returns
	 * null, which throws if unboxed to boolean.
	 */
	private Boolean isCategory=false;

	public String getFilterTitle() {
		return filterTitle;
	}

	public void setFilterTitle(String filterTitle) {
		this.filterTitle = filterTitle;
	}

	public String getFilterKey() {
		return filterKey;
	}

	public void setFilterKey(String filterKey) {
		this.filterKey = filterKey;
	}

	public String getFilterString() {
		return filterString;
	}

	public void setFilterString(String filterString) {
		this.filterString = filterString;
	}

	public Boolean isCategory() {
		return isCategory;
	}

	public void setIsCategory(Boolean isCategory) {
		this.isCategory = isCategory;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public String getUnderCategory() {
		return underCategory;
	}

	public void setUnderCategory(String underCategory) {
		this.underCategory = underCategory;
	}

	


}
