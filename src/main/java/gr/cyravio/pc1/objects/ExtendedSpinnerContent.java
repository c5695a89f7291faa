/*
 * Public holder for display text, an HTML variant, a tag and three spare slots each of int,
 * String, float and boolean, all starting empty, zero or false.
 */
package gr.cyravio.pc1.objects;

public class ExtendedSpinnerContent
{
	public String Text = "";
	public String HtmlText = "";
	public String Tag = "";
	public int intValue1 = 0;
	public int intValue2 = 0;
	public int intValue3 = 0;
	public String stringValue1 = "";
	public String stringValue2 = "";
	public String stringValue3 = "";
	public float floatValue1 = 0;
	public float floatValue2 = 0;
	public float floatValue3 = 0;
	public boolean booleanValue1 = false;
	public boolean booleanValue2 = false;
	public boolean booleanValue3 = false;
}
