/*
 * Pairs a category id with its title, both defaulting to empty strings.
 */
package gr.cyravio.pc1.structures;

public class PushCategoryObject {

	public String Id = "";
	public String Title = "";
	
}
