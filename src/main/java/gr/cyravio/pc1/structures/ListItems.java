/*
 * A plain list of ListItem entries with no added behaviour.
 */
package gr.cyravio.pc1.structures;

import java.util.ArrayList;

public class ListItems extends ArrayList<ListItem> { 
	private static final long serialVersionUID = 1L;

}
