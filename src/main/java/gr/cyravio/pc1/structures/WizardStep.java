/*
 * Holds one wizard step's id, title, item count, value strings, selection, open flag and options.
 * Every string starts empty and the options list starts empty, so none of them is null.
 */
package gr.cyravio.pc1.structures;

import java.util.ArrayList;

public class WizardStep {
	public String Id;
	public String Title;
	public int TotalItems;
	public String Value;
	public String ValueEncoded;
	public String Selection;
	public boolean Opened;
	public ArrayList<WizardListItem> ListItems;

	public WizardStep() {
		Id = "";
		Title = "";
		TotalItems = 0;
		Value = "";
		ValueEncoded = "";
		Selection = "";
		Opened = false;
		ListItems = new ArrayList<WizardListItem>();
	}
}
