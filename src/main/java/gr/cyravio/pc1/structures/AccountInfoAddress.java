/*
 * Holds one delivery address of an account as public mutable fields, and makes shallow copies of
 * itself through Object.clone.
 */
package gr.cyravio.pc1.structures;

import gr.cyravio.statics.nvkErrorHandler;

public class AccountInfoAddress implements Cloneable {
	
	public String title;
	public String area = "4";
	public String city;
	public String tk;
	public String address;
	public String addressno;
	public String phone;
	public String phone2;
	public String comment;
	public boolean countryGreece = true;
	public boolean isDefault = false;
	
	
	public boolean isDummy=false;
	
	// Standard Cloning code
	@Override
	protected Object clone() throws CloneNotSupportedException {
	    return super.clone();
	}
	/**
	 * Returns the copy, or null after passing the exception to nvkErrorHandler if cloning fails;
	 * the copy's strings are shared with the source.
	 */
	public AccountInfoAddress copyClass()
	{
		AccountInfoAddress x=null;
		try {
			x= (AccountInfoAddress) this.clone();
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
		return x;
		
	}

	
}
