/*
 * One banner with link, image and title, all empty strings by default.
 */
package gr.cyravio.pc1.structures;

public class MainScreenBanner {
	
	
	public String link;
	public String image;
	public String title;
	
	public MainScreenBanner() {
		link="";
		image="";
		title="";
		
	}
}
