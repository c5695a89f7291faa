/*
 * Names a list of Wizard values as its own type, adding no behavior.
 */
package gr.cyravio.pc1.structures;

import java.util.ArrayList;

public class Wizards extends ArrayList<Wizard>{
	private static final long serialVersionUID = 1L;
}
