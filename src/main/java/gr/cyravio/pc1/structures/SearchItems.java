/*
 * Names a list of SearchResult values as its own type, adding no behavior.
 */
package gr.cyravio.pc1.structures;

import java.util.ArrayList;

public class SearchItems extends ArrayList<SearchResult> {
	private static final long serialVersionUID = 1L;
}
