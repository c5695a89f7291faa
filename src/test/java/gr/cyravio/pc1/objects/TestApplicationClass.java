package gr.cyravio.pc1.objects;

import android.provider.Settings;

/**
 * Robolectric starts this instead of ApplicationClass (its "Test" + name rule). A device always has
 * an ANDROID_ID, Robolectric has none, so it is given one before the app reads it.
 */
public class TestApplicationClass extends ApplicationClass {

	@Override
	public void onCreate() {
		// Set before super.onCreate(); the push test queries this same value as uuid.
		Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		super.onCreate();
	}
}
