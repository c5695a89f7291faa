/*
 * Holds one selectable wizard option. Only ImageUrl and Checked get defaults; the other fields
 * start null.
 */
package gr.cyravio.pc1.structures;

public class WizardListItem {
	public String Key;
	public String Value;
	public String Title;
	public String Description;
	public String Price;
	public String ImageUrl;
	public boolean Checked;
	public WizardListItem() {
		ImageUrl = "";
		Checked = false;
	}
}
