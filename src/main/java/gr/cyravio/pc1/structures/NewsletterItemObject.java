/*
 * Holds one newsletter item: list parameters, an image link, an id, and image and text sizes that
 * start at zero.
 */
package gr.cyravio.pc1.structures;

import java.io.Serializable;

public class NewsletterItemObject implements Serializable {
	private static final long serialVersionUID = 1L;
	public String ListParams;
	public String ImageUrl;
	public String Id;
	public int Width;
	public int Height;
	public int TextWidth;
	public int TextHeight;
	
	public NewsletterItemObject() {
		Width=0;
		Height=0;
		TextWidth=0;
		TextHeight=0;
		
	}
}
