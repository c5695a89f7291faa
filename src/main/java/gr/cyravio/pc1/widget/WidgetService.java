/*
 * Hands the list host a new WidgetListProvider built from the application context and binding
 * intent.
 */
package gr.cyravio.pc1.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService
{
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent)
	{
		return (new WidgetListProvider(this.getApplicationContext(), intent));
	}
}
