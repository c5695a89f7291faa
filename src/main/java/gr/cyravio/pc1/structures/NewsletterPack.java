/*
 * Adds nothing to ArrayList besides a fixed version id, so it serializes as a plain list of its
 * items.
 */
package gr.cyravio.pc1.structures;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A serializable list of NewsletterItemObject.
 */
public class NewsletterPack extends ArrayList<NewsletterItemObject> implements Serializable 
{ 
	
	private static final long serialVersionUID = -2861474026200714735L;
}
