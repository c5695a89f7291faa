/*
 * Groups newsletter items under a header image, with tallest-height fields and an expanded flag;
 * the item list starts empty and heights start at zero.
 */
package gr.cyravio.pc1.structures;

import java.util.ArrayList;

public class NewsletterCategoryObject {
	public String HeaderImage;
	public int TallestImageHeight;
	public int TallestTextHeight;
	public int TallestHeight;
	public ArrayList<NewsletterItemObject> Items;
	public boolean isExpanded;
	
	public NewsletterCategoryObject() {
		Items = new ArrayList<NewsletterItemObject>();
		isExpanded=false;
		TallestImageHeight=0;
		TallestTextHeight=0;
		TallestHeight=0;
	}
	
}
