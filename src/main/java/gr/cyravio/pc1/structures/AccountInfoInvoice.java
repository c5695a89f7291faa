/*
 * Holds one set of invoice details of an account as public mutable fields, and makes shallow
 * copies of itself through Object.clone.
 */
package gr.cyravio.pc1.structures;

import gr.cyravio.statics.nvkErrorHandler;

public class AccountInfoInvoice implements Cloneable {


	public String title;
	public String address;
	public String profession;
	public String afm;
	public String doy;
	public String company;
	public String phone;

	public boolean isDummy=false;
	public boolean isDefault=false;

	// Standard Cloning code
	@Override
	protected Object clone() throws CloneNotSupportedException {
	    return super.clone();
	}
	/**
	 * Returns the copy, or null after passing the exception to nvkErrorHandler if cloning fails.
	 */
	public AccountInfoInvoice copyClass()
	{
		AccountInfoInvoice x=null;
		try {
			x= (AccountInfoInvoice) this.clone();
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
		return x;
		
	}

	
}
