package gr.cyravio.pc1.structures;

public class NewsletterItemObject {
	public String ListParams;
	public String ImageUrl;
	public String Id;
	public int Width;
	public int Height;
	public int TextWidth;
	public int TextHeight;
	
	/**
	 * The size fields start at 0. The string fields stay null.
	 */
	public NewsletterItemObject() {
		Width=0;
		Height=0;
		TextWidth=0;
		TextHeight=0;
		
	}
}
