/*
 * Holds a subcategory's name and image string, plus a list of Category entries that starts out
 * empty.
 */
package gr.cyravio.pc1.structures;

import java.util.ArrayList;

public class SubcategoryObject {
	
	public String subCatName;
	public String subCatImage;
	public ArrayList<Category> subcats = new ArrayList<Category>();

}
