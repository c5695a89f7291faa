/*
 * Groups orders in a mutable list alongside a message string, both starting empty.
 */
package gr.cyravio.pc1.structures;

import java.util.ArrayList;

public class Orders {

	public ArrayList<Order> ListOrders = new ArrayList<Order>();
	public String Message = "";
	
}
