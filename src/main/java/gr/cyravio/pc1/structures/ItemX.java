/*
 * Holds the full details of one product as public fields: text and price strings, ratings, user
 * comments, image links with date lists, related items and an optional combo of choices. All types
 * here are Serializable, so an item writes out with its AlsoItems; comboList starts null until
 * assigned.
 */
package gr.cyravio.pc1.structures;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ItemX  implements Serializable {
	 private static final long serialVersionUID = -5789113233485659068L; 

	public String Id;
	public String Title;
	public String Description;
	public String Price;
	public String PriceOld;
	public String Discount;
	public String Category;
	public String Availability;
	public String RatingCount;
	public String RatingNumber;
	public String Developer;
	public String UserRatingHeader;
	public ArrayList<String> userComments = new ArrayList<String>();
	public String RatingImage;
	
	public ArrayList<String> imageUrls = new ArrayList<String>();
	public ArrayList<String> imageUrlsDates = new ArrayList<String>();
	public ArrayList<String> imageBigUrls = new ArrayList<String>();
	public ArrayList<String> imageBigUrlsDates = new ArrayList<String>();
	public ArrayList<ItemX> AlsoItems = new ArrayList<ItemX>();
	public String AvailabilityImage;
	public Integer imageCount;
	public String supercode;
	public String subcode;
	public String Subcat2;
	
	public boolean isSupercode;
	public boolean WarrantyBanner;
	
	/**
	 * As an inner, non-static class, each ComboItem holds a reference to its enclosing ItemX,
	 * which is serialized along with it.
	 */
	public class ComboItem implements Serializable {
		private static final long serialVersionUID = 1L;
		
		public String id;
		public String text;
		public boolean isAvailable;
		
		public ComboItem() {
			isAvailable=false;
		}
	}
	
	public List<ComboItem> comboList;
	public String comboTitle;
	public String supercodeList;
	
	
}
