/*
 * Collects wishlist items and keeps a running total of quantity times price as each item is added.
 */
package gr.cyravio.pc1.structures;

import gr.cyravio.statics.nvkErrorHandler;

import java.util.ArrayList;

public class WishlistDataObject {
	
	public ArrayList<WishlistItemObject> items;
	public Float totalPrice;
	public int totalItems;
	public String status;
	public boolean isResultOK;
	
	public WishlistDataObject() {
		items = new ArrayList<WishlistItemObject>();
		isResultOK = false;
		totalPrice = 0F;
		totalItems = 0;
	}
	
	public void addItem(WishlistItemObject obj) {
		try {
			// For example, quantity "2" and price "4.5" add 9.0. Any parse failure, including a
			// null string, marks the item expired, but it is still appended.
			Float priceItemTemp = (Integer.parseInt(obj.quantity) * Float.parseFloat(obj.price));
    		totalPrice = totalPrice + priceItemTemp;
		} catch (Exception e) {
			obj.isExpired = true;
			nvkErrorHandler.PrintError(e);
		}
		items.add(obj);
	}
}
