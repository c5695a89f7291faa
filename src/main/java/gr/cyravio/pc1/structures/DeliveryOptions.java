/*
 * Wraps a list of delivery options, created empty along with the object.
 */
package gr.cyravio.pc1.structures;

import java.util.ArrayList;

public class DeliveryOptions {
	public ArrayList<DeliveryOption> ListItems=new ArrayList<DeliveryOption>();

}
