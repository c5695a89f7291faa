/*
 * Holds process-wide static state: the application context, login fields, debug flags, share
 * options and the metrics callback. It also runs startup work. onCreate stores the context before
 * anything else, then starts the libraries, removes unfinished downloads and rebuilds DBHelper's
 * basket ID strings. On a configuration change it rereads the display metrics. If the list item
 * height for the new orientation is still zero, it polls until that height appears and then tells
 * metricsInterface.
 */
package gr.cyravio.pc1.objects;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.Log;

import gr.cyravio.pc1.fragments.PreferenceFragment;
import gr.cyravio.pc1.statics.InvokeControlsInterface;
import gr.cyravio.statics.nvkActivities;
import gr.cyravio.statics.nvkGeneral;
import gr.cyravio.statics.nvkLocalFiles;
import gr.cyravio.statics.nvkMetrics;

import java.util.ArrayList;

public class ApplicationClass extends Application {

	public static boolean DEBUG_MODE = false;
	public static boolean debugViewToggle = true;
	public static String Username = null;
	public static String Password = null;
	public static boolean isLoggedIn = false;
	public static String[] ShareOptions = null;
	public static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		// This must come first, because ExitApplication, InitializeCriticalStatics and the
		// Analytics fallback all read this static.
		ApplicationClass.context = this;
		InvokeControlsInterface.SetInitialValues();
		nvkGeneral.InitializeLibrary(this);
		// No download runs yet when the process starts, so a ".downloading" file left by a killed
		// process is removed; otherwise the downloaders would wait for it for good.
		nvkLocalFiles.DeleteIncompleteDownloads(null);
		// Fills DBHelper.BasketGetParameter and PromoGetParameter from the stored basket, so they
		// are ready before any screen reads them.
		new DBHelper(this).FixBasketGETParameter(true);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		nvkMetrics.getDisplayMetrics();
		// A height of zero for the current orientation means that orientation has not been
		// measured yet.
		if ((nvkMetrics.isPortrait && nvkMetrics.LIST_ITEM_HEIGHT_PORTRAIT == 0) ||
				(!nvkMetrics.isPortrait && nvkMetrics.LIST_ITEM_HEIGHT_LANDSCAPE == 0))
			MeasureListItemHeight();
	}

	/**
	 * Polls on a Handler bound to the calling thread's looper. The errors list only counts runs.
	 * The 10th run fires nvkMetrics.EXTRA_METRICS_RUNNABLE once. A run that still finds a zero
	 * height reposts itself after 200 ms. A run that finds a nonzero height clears the count and
	 * calls metricsInterface. The 21st run gives up without the callback, so polling lasts about 4
	 * seconds at most.
	 */
	private void MeasureListItemHeight() {
		final ArrayList<String> errors = new ArrayList<String>();
		final Handler handlerMetrics = new Handler();
		final Runnable runnableMetrics = new Runnable() {

			@Override
			public void run() {
				// Drops any other pending post of this runnable, so only one polling chain runs.
				handlerMetrics.removeCallbacks(this);
				errors.add("Recheck");

				Log.i("MeasureListItemHeight", "LINE HEIGHT CHECK " + String.valueOf(errors.size()));

				if (errors.size() == 10) {
					Log.i("MeasureListItemHeight", "METRICS RUNNABLE TRIGGERED");
					nvkMetrics.EXTRA_METRICS_RUNNABLE.run();
				}

				if (errors.size() > 20) {
					Log.e("MeasureListItemHeight", "ERROR EXCEED");
					errors.clear();
				} else if ((nvkMetrics.isPortrait && nvkMetrics.LIST_ITEM_HEIGHT_PORTRAIT == 0) ||
						(!nvkMetrics.isPortrait && nvkMetrics.LIST_ITEM_HEIGHT_LANDSCAPE == 0)) {
					Log.e("MeasureListItemHeight", "NO METRICS");
					try {
						handlerMetrics.postDelayed(this, 200);
					} catch (Exception e) {
					}
					return;
				} else {
					errors.clear();
					Log.i("MeasureListItemHeight", "List item measured");
					if (metricsInterface != null)
						metricsInterface.ListItemMeasured();
				}
			}

		};
		handlerMetrics.post(runnableMetrics);
	}

	public static void ExitApplication() {
		// The cache limit comes from "preferences_data", with
		// PreferenceFragment.PREFERRED_CACHE_SIZE as the default.
		SharedPreferences sharedPrefsData = context.getSharedPreferences("preferences_data", Activity.MODE_PRIVATE);
		nvkLocalFiles.ClearCacheBySize(sharedPrefsData.getInt("CacheSize", PreferenceFragment.PREFERRED_CACHE_SIZE));
		nvkActivities.ExitApplication();
	}

	public static void InitializeCriticalStatics(Activity activity) {
		// Extra POST parameters are read from the "settings" preferences, or an empty string if
		// none are saved.
		InvokeControlsInterface.ImportExtraPostParams(context.getSharedPreferences("settings", MODE_PRIVATE).getString("extra_post_params", ""));
		// An empty string is taken to mean the basket string was never built, so it is rebuilt
		// from the database. With an empty basket it stays empty and is rebuilt on every call.
		if (DBHelper.BasketGetParameter.length() == 0)
			new DBHelper(ApplicationClass.context).FixBasketGETParameter(true);
		nvkGeneral.InitializeCriticalStatics(activity);
	}

	/**
	 * Set by callers who want to know when measuring succeeds; when it is null, nobody is
	 * notified.
	 */
	public static MetricsInterface metricsInterface;

	public interface MetricsInterface {
		public void ListItemMeasured();
	}

}
