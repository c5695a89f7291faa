/*
 * Names a list of WizardListItem values as its own type, adding no behavior.
 */
package gr.cyravio.pc1.structures;

import java.util.ArrayList;

public class WizardListItems extends ArrayList<WizardListItem>{
	private static final long serialVersionUID = 1L;

}
