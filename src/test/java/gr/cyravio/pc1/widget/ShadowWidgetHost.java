package gr.cyravio.pc1.widget;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Host part, not app code: Android's widget host takes updateAppWidget(id, null) (the widget back at
 * its initial layout until the next update brings views); Robolectric's widget manager throws on it.
 * This shadow keeps the shown views for a null update, as the next update replaces them anyway, and
 * keeps the last views of each widget for a host view (AppWidgetHostView) to show.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetHost extends ShadowAppWidgetManager {

	/**
	 * Static, so it is shared by every widget and every test in the JVM, and nothing here removes
	 * an entry: views from an earlier test stay until the same id is updated again.
	 */
	private static final Map<Integer, RemoteViews> shown = new HashMap<Integer, RemoteViews>();

	@Implementation
	@Override
	protected void updateAppWidget(int appWidgetId, RemoteViews views) {
		// Returning before super means Robolectric's manager never sees the null, and the last
		// views given for this id stay in place.
		if (views == null) return;
		shown.put(appWidgetId, views);
		super.updateAppWidget(appWidgetId, views);
	}

	/** The views the widget was last given. */
	public static RemoteViews getShownViews(int appWidgetId) {
		return shown.get(appWidgetId);
	}
}
