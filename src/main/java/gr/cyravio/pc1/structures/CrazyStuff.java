package gr.cyravio.pc1.structures;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A list of CrazyItem. An item's image and image view are left out when it is serialized.
 */
public class CrazyStuff extends ArrayList<CrazyItem> implements Serializable 
{ 
	
	private static final long serialVersionUID = -5116011949177678640L;

	
	


}
