/*
 * Records one navigation step as a tag, a title and a Bundle of arguments; the Bundle reference is
 * stored as given, not copied.
 */
package gr.cyravio.pc1.structures;

import android.os.Bundle;

import gr.cyravio.statics.nvkStrings;

public class BreadcrumbItem {
	public String tag;
	public String title;
	public Bundle bundle;
	
	public BreadcrumbItem(String tag, String title, Bundle b) {
		this.tag=nvkStrings.NullToEmpty(tag);
		this.title=nvkStrings.NullToEmpty(title);
		this.bundle=b;
	}
	
	
}
