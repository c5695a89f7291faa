/*
 * Holds one scroll item: id, title, two image links, a target link, Bar and an ExternalBrowser
 * flag; strings start empty.
 */
package gr.cyravio.pc1.structures;

public class MainScreenScrollItem {
	public String Id;
	public String Title;
	public String ImageUrl;
	public String LandscapeImageURL;
	public String LinkUrl;
	public int Bar;
	public boolean ExternalBrowser;
	
	public MainScreenScrollItem() {
		Id="";
		Title="";
		ImageUrl = "";
		LandscapeImageURL = "";
		LinkUrl = "";	
		Bar=0; 	
		ExternalBrowser=false;
	}
}
