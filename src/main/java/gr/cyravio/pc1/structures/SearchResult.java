/*
 * Holds one search result as plain strings behind getters and setters, and can be serialized
 * whole; nothing is validated or derived from another field.
 */
package gr.cyravio.pc1.structures;

import java.io.Serializable;

/**
 * A serializable search result, filled by SRParser. Its string fields start empty, not null.
 */
public class SearchResult implements Serializable {

	/**
	 * Serialized copies carry this number, and reading one back fails if the number differs, so
	 * change it only along with field changes that break older copies.
	 */
	private static final long serialVersionUID = 1L;
	private String perNumber = "";
	private String title = "";
	/**
	 * Prices stay text as given and are never parsed. A setter can still store null over the empty
	 * default.
	 */
	private String price = "";
	private String priceOld = "";
	private String category = "";
	private String subCategory = "";
	private String iconURL = "";
	private String iconURLDate = "";

	public SearchResult() {

	}

	public String getPerNumber() {
		return perNumber;
	}

	public void setPerNumber(String perNumber) {
		this.perNumber = perNumber;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getPriceOld() {
		return priceOld;
	}

	public void setPriceOld(String priceOld) {
		this.priceOld = priceOld;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getSubCategory() {
		return subCategory;
	}

	public void setSubCategory(String subCategory) {
		this.subCategory = subCategory;
	}

	public String getIconURL() {
		return iconURL;
	}

	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}

	public void setIconURLDate(String iconURLDate) {
		this.iconURLDate = iconURLDate;
	}
}
