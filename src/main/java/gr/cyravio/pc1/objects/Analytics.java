/*
 * Sends Google Analytics screen views and events. Each call gets the GoogleAnalytics instance,
 * builds a tracker from the analytics_tracker XML config, sends one hit and dispatches it at once.
 * Any failure goes to nvkErrorHandler.PrintError rather than to the caller.
 */
package gr.cyravio.pc1.objects;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import gr.cyravio.pc1.R;
import gr.cyravio.statics.nvkErrorHandler;

public class Analytics {

	public void SendScreenView(Context context, String screen) {
		try {
			// A null context falls back to ApplicationClass.context, which is set in
			// ApplicationClass.onCreate. A call made before that fails and lands in the catch
			// below.
			GoogleAnalytics gaInstance = GoogleAnalytics.getInstance(context != null ? context : ApplicationClass.context);
			// A dispatch period of 0 turns off timed dispatch, so hits leave only through the
			// dispatchLocalHits call below.
			gaInstance.setLocalDispatchPeriod(0);
			Tracker gaTracker = gaInstance.newTracker(R.xml.analytics_tracker);
			gaTracker.setScreenName(screen);
			gaTracker.send(new HitBuilders.AppViewBuilder().build());
			gaInstance.dispatchLocalHits();
			gaTracker.setScreenName(null);
			Log.d("Analytics", "Send: " + screen);
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}

	public void SendEvent(Context context, String category, String action, String label, long quantity) {
		try {
			GoogleAnalytics gaInstance = GoogleAnalytics.getInstance(context != null ? context : ApplicationClass.context);
			gaInstance.setLocalDispatchPeriod(0);
			Tracker gaTracker = gaInstance.newTracker(R.xml.analytics_tracker);
			// The caller's quantity becomes the event value.
			gaTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(quantity).build());
			gaInstance.dispatchLocalHits();
			Log.d("Analytics", "Send: " + category + " - " + action + " - " + label);
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}

}
