/*
 * Holds a payment option's value, text and index, which defaults to -1.
 */
package gr.cyravio.pc1.structures;

public class PaymentOption {

	public String value = "";
	public String text = "";
	public int index = -1;
	
}
