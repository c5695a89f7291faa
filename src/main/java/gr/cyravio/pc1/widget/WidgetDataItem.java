/*
 * Holds one entry parsed from the server JSON, plus the icon bitmap decoded once it has loaded.
 */
package gr.cyravio.pc1.widget;

import android.graphics.Bitmap;

import java.io.Serializable;

public class WidgetDataItem implements Serializable
{
	private static final long serialVersionUID = -8742260259408621401L;

	public String id;
	public String type;
	public String text;
	public String icon;
	public Bitmap bitmap;
	public String link;
	public String numerics;
}
