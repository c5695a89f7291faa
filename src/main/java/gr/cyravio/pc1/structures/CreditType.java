/*
 * Pairs a value with display text; index is -1 until set.
 */
package gr.cyravio.pc1.structures;

public class CreditType {
	public String value;
	public String text;
	public int index;
	
	public CreditType() {
		value="";
		text="";
		index=-1;
	}
}
