/*
 * Pairs a display text with a value and a position index; the no-argument constructor leaves empty
 * strings and index -1.
 */
package gr.cyravio.pc1.structures;

import gr.cyravio.pc1.statics.GlobalStorage;

public class Area {
public String value;
public String text;
public int index;

public Area() {
	value="";
	text="";
	index=-1;
}
public Area(String text, String value) {
	this.text=text;
	this.value=value;
	try {
		// For example, index becomes 3 when GlobalStorage.Areas holds three entries; on any
		// exception index stays at its default 0.
		this.index=GlobalStorage.Areas.size();
	} catch (Exception e) {}
}
public Area(String text, String value,int index) {
	this.text=text;
	this.value=value;
	this.index=index;
}
}
