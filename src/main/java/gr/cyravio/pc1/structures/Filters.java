/*
 * A plain list of filter groups with no added behaviour.
 */
package gr.cyravio.pc1.structures;

import java.util.ArrayList;

public class Filters extends ArrayList<FilterGroup> { 
	private static final long serialVersionUID = 1L;

}
