/*
 * Stand-in for Google's GCM client library (gcm.jar): a plain replacement that lets the project's
 * code run. Google's messaging service is not rebuilt. This receiver hands REGISTRATION and
 * RECEIVE broadcasts on to the app's GCM intent service.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "GCMBroadcastReceiver";

	@Override
	public final void onReceive(Context context, Intent intent) {
		String className = getGCMIntentServiceClassName(context);
		Log.v(TAG, "onReceive " + intent.getAction() + " -> " + className);
		Intent serviceIntent = new Intent(intent);
		serviceIntent.setClassName(context, className);
		context.startService(serviceIntent);
	}

	/**
	 * The service that gets the intents; "<package>.GCMIntentService" unless overridden.
	 */
	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
