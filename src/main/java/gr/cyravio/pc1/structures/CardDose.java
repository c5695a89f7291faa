/*
 * Pairs a value with display text; index is -1 until set.
 */
package gr.cyravio.pc1.structures;

public class CardDose {
	public String value;
	public String text;
	public int index;

	public CardDose() {
		value="";
		text="";
		index=-1;
	}
}
