/*
 * Holds one newsletter: id, title, offer code, two expiry strings and its categories; strings
 * start empty and the list empty, so none is null after construction.
 */
package gr.cyravio.pc1.structures;

import java.util.ArrayList;

public class NewsletterObject {
	public String Id;
	public String Title;
	public String OfferCode;
	public String ExpireDate;
	public String ExpireLong;
	public ArrayList<NewsletterCategoryObject> Categories;
	
	public NewsletterObject() {
		Id="";
		Title="";
		OfferCode="";
		ExpireDate="";
		ExpireLong="";
		Categories=new ArrayList<NewsletterCategoryObject>();
		
	}
}
