/*
 * Extends the GCM broadcast receiver only to name, as a fully qualified string, the intent service
 * that handles its messages.
 */
package gr.cyravio.pc1.objects;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver
{
	@Override
	protected String getGCMIntentServiceClassName(Context context) { return "gr.cyravio.pc1.services.GCMIntentService"; }
}
