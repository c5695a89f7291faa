/*
 * Holds one category and subcategory entry as public string fields, plus an isDummy flag that the
 * no-argument constructor sets to false.
 */
package gr.cyravio.pc1.structures;

public class Category {
	
	public String cat;
	public String catName;
	public String subCat;
	public String subCatName;
	public String subCatImg;
	public String groupName;
	public String linkId;
	public String sublinks;
	public String icon;
	public String subcats;
	public String hn;
	public String hs;
	public String hp;
	public String hpdate;
	public String subCatImgDate;
	public String subtitle;
	
	public boolean isDummy;
	
	public Category() {
		isDummy=false;
	}
	public Category(boolean isDummy) {
		this.isDummy=isDummy;
	}
	

}
