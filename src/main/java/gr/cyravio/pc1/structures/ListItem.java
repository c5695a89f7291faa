/*
 * Holds the summary fields of one product entry in a list, all strings except the isSupercode
 * flag; serializable.
 */
package gr.cyravio.pc1.structures;

import java.io.Serializable;

public class ListItem implements Serializable  {
	

	 /**
	  * Fixed version id for serialized forms.
	  */
	 private static final long serialVersionUID = 1776387545128086084L; 

	public String id;
	public String title;
	public String category; 
	public String subCat2; 
	public String price;
	public String priceOld;
	public String image;
	public String normalImage;
	public String imageDate; 
	public String RatingImage;
	public String availability;
	public String supercodeList;
	public String developer;
	public String subcode;
	public boolean isSupercode;

}
