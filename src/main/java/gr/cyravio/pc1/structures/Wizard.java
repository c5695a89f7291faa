/*
 * Holds a wizard's id, title, step counters and steps, starting with empty strings, zero counts
 * and an empty list.
 */
package gr.cyravio.pc1.structures;

import java.util.ArrayList;

public class Wizard {
	public String Id;
	public String Title;
	public int TotalSteps;
	public int CurrentStep;
	public ArrayList<WizardStep> Step;

	public Wizard() {
		Id = "";
		Title = "";
		TotalSteps = 0;
		CurrentStep = 0;
		Step = new ArrayList<WizardStep>();
	}
}
