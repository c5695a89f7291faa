/*
 * Holds one order line: code, title, quantity and price, with empty or zero defaults.
 */
package gr.cyravio.pc1.structures;

public class OrderItem {

	public String Code = "";
	public String Title = "";
	public int Quantity = 0;
	public float Price = 0.0F;
	
}
