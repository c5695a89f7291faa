package gr.cyravio.statics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static methods and properties that are global to the library
 */
@SuppressLint("SimpleDateFormat")
public class nvkGeneral {
	
	////////////////////////////////////////////////////
	// INITIALIZATION PROPERTIES AND HELPER FUNCTIONS //
	////////////////////////////////////////////////////
	
	public static boolean DEBUG = false;

	/**
	 * Global application context. Every static class is using this property. It is important to be set.
	 */
	public static Context ApplicationContext;

	/**
	 * Application version name with only its digits kept. Set automatically by InitializeLibrary(). Not recommended to change it.
	 */
	public static String VersionInt = "";

	/**
	 * Application version name. Set automatically by InitializeLibrary(). Not recommended to change it.
	 */
	public static String VersionCode = "";

	/**
	 * Unique device identifier. Set automatically by InitializeLibrary(). Not recommended to change it.
	 */
	public static String UniqueDeviceId = "";

	/**
	 * Current device language. Set automatically by InitializeLibrary(). Not recommended to change it.
	 */
	public static String LanguageCode = "";

	/**
	 * Current date format. Set automatically by InitializeLibrary(). Not recommended to change it.
	 */
	public static String DateFormat = "";

	/**
	 * Current Time Zone (e.g. GMT+0200). Set automatically by InitializeLibrary(). Not recommended to change it.
	 */
	public static String TimeZone = "";

	private static boolean initializingLibrary = false;

	/**
	 * Return application version name with only its digits kept.<br />
	 * If not initialized, the call to InitializeLibrary() is done automatically.
	 * @param app
	 * @return String
	 */
	public static final String getVersionInt(Context app) {
		// The empty string marks "not initialized", so a version name with no digits triggers
		// initialization again on every call.
		if (VersionInt.equals("")) {
			InitializeLibrary(app);
		}
		return VersionInt;
	}

	/**
	 * Returns true if initialization steps needed by the library is already done or not.
	 * @return boolean
	 */
	public static final boolean isInitialized() {
		// Every field must be non-empty, so one failed lookup in InitializeLibrary leaves this
		// false.
		return (!VersionInt.equals("") && !VersionCode.equals("") && !UniqueDeviceId.equals("") && !LanguageCode.equals("") && !DateFormat.equals("") && !TimeZone.equals(""));
	}

	/**
	 * Returns true if initialization steps needed by the entire library (the small static library of GENERAL, ACTIVITIES, COMPATIBILITY, LOCAL_FILES and METRICS) are done. In case of a false result, check Error Log to see why this function returns false.
	 * @return boolean
	 */
	public static final boolean isLibraryInitialized() {
		// All checks are run rather than stopping at the first failure, so every missing part is
		// logged.
		boolean isInit = true;

		if (!isInitialized()) { Log.e("INVOKE CONTROLS", "GENERAL statics are not initialized"); isInit = false; }
		if (!nvkActivities.isInitialized()) { Log.e("INVOKE CONTROLS", "ACTIVITIES statics are not initialized"); isInit = false; }
		if (!nvkCompatibility.isInitialized()) { Log.e("INVOKE CONTROLS", "COMPATIBILITY statics are not initialized"); isInit = false; }
		if (!nvkLocalFiles.isInitialized()) { Log.e("INVOKE CONTROLS", "LOCAL_FILES statics are not initialized"); isInit = false; }
		if (!nvkMetrics.isInitialized()) { Log.e("INVOKE CONTROLS", "METRICS statics are not initialized"); isInit = false; }

		return isInit;
	}

	/**
	 * Initialize the ApplicationContext and VersionInt, VersionCode, UniqueDeviceId, LanguageCode, DateFormat and TimeZone properties.
	 * @param app
	 */
	public static void InitializeLibrary(Context app) {
		// Set first because each lookup below reads it. Each lookup has its own empty catch, so
		// one failure leaves only that field empty.
		ApplicationContext = app;

		try {
			// Only the digits of the version name are kept, for example "1.2.3" becomes "123".
			VersionInt = String.valueOf(nvkStrings.KeepOnlyDigits(ApplicationContext.getPackageManager().getPackageInfo(ApplicationContext.getPackageName(), 0).versionName));
		} catch (Exception e) {}

		try {
			VersionCode = String.valueOf(ApplicationContext.getPackageManager().getPackageInfo(ApplicationContext.getPackageName(), 0).versionName);
		} catch (Exception e) {}

		try {
			UniqueDeviceId = Settings.Secure.getString(ApplicationContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
			if (UniqueDeviceId == null) { UniqueDeviceId = ""; }
		} catch (Exception e) {}

		try {
			LanguageCode = ApplicationContext.getResources().getConfiguration().locale.getLanguage();
		} catch (Exception e) {}

		try {
			DateFormat = new SimpleDateFormat().toLocalizedPattern();
		} catch (Exception e) {}

		try {
			// The offset of the default zone is formatted with "Z", for example "+0200", giving
			// "GMT+0200".
			Calendar calendar = Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT"),Locale.getDefault());
			Date currentLocalTime = calendar.getTime();
			DateFormat date = new SimpleDateFormat("Z");
			TimeZone = "GMT" + date.format(currentLocalTime);
		} catch (Exception e) {}

		// With null, InitializeCriticalStatics uses the ApplicationContext set above. If any field
		// stayed empty it does not call InitializeLibrary again while this call is running.
		initializingLibrary = true;
		try {
			InitializeCriticalStatics(null);
		} finally {
			initializingLibrary = false;
		}
	}

	/**
	 * Initializes all the library statics in a correct way
	 * @param activity
	 */
	public static void InitializeCriticalStatics(Activity activity) {
		// nvkGeneral is initialized before the other statics, which may depend on its context.
		if (!initializingLibrary && !nvkGeneral.isInitialized()) { nvkGeneral.InitializeLibrary(activity != null ? activity.getApplicationContext() : nvkGeneral.ApplicationContext); }
		if (!nvkActivities.isInitialized()) { nvkActivities.Initialize(); }
		if (!nvkCompatibility.isInitialized()) { nvkCompatibility.Initialize(); }
		if (!nvkLocalFiles.isInitialized()) { nvkLocalFiles.Initialize(); }
		if (!nvkMetrics.isInitialized()) { nvkMetrics.Initialize(activity); }
	}

	
	/////////////
	// METHODS //
	/////////////

	/**
	 * Returns the memory available to Android, in MB.
	 * @return long
	 */
	public static long GetAvailableMemory() {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) ApplicationContext.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		// Converts bytes to MB, since 1048576 = 1024 * 1024. Integer division rounds down.
		return (mi.availMem / 1048576L);
	}

	/**
	 * Returns the stack of methods that lead to this point of execution.
	 * @return String
	 */
	public static String GetThreadStack() {
		String stack = "";
		// Built from the outermost frame inward. The list includes getStackTrace and this method
		// themselves.
		int len = Thread.currentThread().getStackTrace().length-1;
		for (int i=len; i>=0; i--) {
			StackTraceElement se = Thread.currentThread().getStackTrace()[i];
			try {
				stack += "\n -> " + se.getClassName() + "." + se.getMethodName() + " line " + String.valueOf(se.getLineNumber()); 
			} catch (Exception e) {
				break;
			}
		}
		
		return stack;
	}
	
	/**
	 * Returns true if Android has less than 200MB of memory available
	 * @return boolean
	 */
	public static boolean LowMemoryDevice() {
		long mb = GetAvailableMemory();
		
		// 200 MB is measured against available memory at the time of the call, not total device
		// memory.
		return mb < 200;
	}
}
