/*
 * Holds one wishlist entry as strings, with quantity defaulting to "1". The image URL is derived
 * from the id whenever the id comes through the five-argument constructor or setId.
 */
package gr.cyravio.pc1.structures;

public class WishlistItemObject {
	
	/**
	 * Assigning id directly skips the image derivation that setId performs.
	 */
	public String id;
	public String title;
	public String price;
	public String category;
	public String subCat2;
	public String developer;
	public String image;
	public String quantity = "1";
	public Boolean isExpired = false;
	public String productStatus = null;
	public String availability = "";
	public boolean isSelected = false;
	
	public WishlistItemObject() {
		
	}
	
	public WishlistItemObject(String id, String title, String quantity, String price, String productStatus) {
		this.id = id;
		this.title = title;
		this.quantity = quantity;
		this.price = price;
		this.productStatus = productStatus;
		fixImage(id);
	}
	
	public void setId(String id) {
		this.id = id;
		fixImage(id);
	}
	
	private void fixImage(String id) {
		// The id needs at least three characters: an id of "12345" yields the folder "123" and the
		// file "12345.jpg". A shorter or null id throws out of the constructor or setId.
		this.image = "http://www.store.example/images/"+id.substring(0, 3)+"/SMALL/"+id+".jpg";
	}
}
