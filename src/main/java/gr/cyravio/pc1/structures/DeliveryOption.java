/*
 * One delivery choice: value, text, position, cost and whether it is delivery.
 */
package gr.cyravio.pc1.structures;

public class DeliveryOption {
	public String value;
	public String text;
	public int index;
	public float cost;
	public boolean isDelivery;
	
	public DeliveryOption() {
		isDelivery=false;
		value="";
		text="";
		index=-1;
		cost=0;
	}
}
