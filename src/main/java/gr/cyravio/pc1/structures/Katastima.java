/*
 * Holds one store's contact details, hours, coordinates and a distance, and orders stores by that
 * distance so an ascending sort puts the nearest first.
 */
package gr.cyravio.pc1.structures;

public class Katastima implements Comparable<Object> {
	public String Name;
	public String Description;
	public String Address;
	public String TK;
	public String Phone;
	public String Fax;
	public String Email;
	public String Contact;
	public String Hours;
	public String ServiceHours;
	public String Coordinates;
	public double Distance;

	public Katastima() {
		Name = "";
		Description = "";
		Address = "";
		TK = "";
		Phone = "";
		Fax = "";
		Email = "";
		Contact = "";
		Hours = "";
		ServiceHours = "";
		Coordinates = "";
		Distance=0;
	}


	/**
	 * Copies each field from k; a null k throws NullPointerException.
	 */
	public Katastima(Katastima k) {
		Name = k.Name;
		Description = k.Description;
		Address = k.Address;
		TK = k.TK;
		Phone = k.Phone;
		Fax = k.Fax;
		Email = k.Email;
		Contact = k.Contact;
		Hours = k.Hours;
		ServiceHours = k.ServiceHours;
		Coordinates = k.Coordinates;
		Distance=k.Distance;
	}

	 @Override
	    public int compareTo(Object  anotherKatastima) {
	        double x = ((Katastima)anotherKatastima).Distance;
	        // For example, 1.5 against 2.0 gives -1 and equal distances give 0; a non-Katastima
	        // argument throws ClassCastException.
	        return (this.Distance < x) ? -1 : (this.Distance == x) ? 0 : 1;
	    }

}
