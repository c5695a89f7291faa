/*
 * Holds the travel-mode string "driving" as one shared constant for other code.
 */
package gr.cyravio.objects;

public class nvkMapDirections {

	public static final String MODE_DRIVING = "driving";
	
}
