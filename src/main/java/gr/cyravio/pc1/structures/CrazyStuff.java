package gr.cyravio.pc1.structures;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A list of CrazyItem. CrazyItem itself is not Serializable.
 */
public class CrazyStuff extends ArrayList<CrazyItem> implements Serializable 
{ 
	
	private static final long serialVersionUID = -5116011949177678640L;

	
	


}
