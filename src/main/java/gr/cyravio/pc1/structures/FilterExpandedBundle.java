/*
 * Adds only a fixed version id to ArrayList; serializing it also needs each held row to be
 * Serializable, as FilterExpandedRow is.
 */
package gr.cyravio.pc1.structures;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A serializable list of FilterExpandedRow.
 */
public class FilterExpandedBundle extends ArrayList<FilterExpandedRow> implements Serializable 
{ 
	private static final long serialVersionUID = 1L;
}
