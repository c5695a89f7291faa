/*
 * A serializable key and display name with a checked flag that starts false; switchCheck flips the
 * flag and setFilterIsChecked sets it directly.
 */
package gr.cyravio.pc1.structures;

import java.io.Serializable;

/**
 * One child filter of a FilterGroup. It starts unchecked.
 */
public class Filter implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized filters readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String filterKey;
	private String filterName;
	private boolean filterIsChecked = false;

	public Filter() {

	}

	public String getFilterKey() {
		return filterKey;
	}

	public void setFilterKey(String filterKey) {
		this.filterKey = filterKey;
	}

	public String getFilterName() {
		return filterName;
	}

	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}

	public boolean getFilterIsChecked() {
		return filterIsChecked;
	}

	public void setFilterIsChecked(boolean filterIsChecked) {
		this.filterIsChecked = filterIsChecked;
	}

	/**
	 * Calling it twice leaves the flag as it was.
	 */
	public void switchCheck() {
		this.filterIsChecked = !this.filterIsChecked;
	}
}
