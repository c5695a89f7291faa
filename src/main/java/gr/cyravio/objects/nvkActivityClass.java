/*
 * Base activity that registers itself with nvkActivities on create and resume and deregisters when
 * it finishes. It also tells subclasses when screen metrics or a view's size become available.
 * Both waits are runnables that re-post themselves with zero delay and check each time whether the
 * activity is finishing. They share one retry counter, capped at 100 runs, which each start
 * resets, and subclasses supply the two onMetricsApplied callbacks.
 */
package gr.cyravio.objects;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;

import gr.cyravio.statics.nvkActivities;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkMetrics;

import java.lang.reflect.Field;

/////////////////////////////////////////////////////////////////////////////////////////////////////////
//
// CLASS
//
/////////////////////////////////////////////////////////////////////////////////////////////////////////
public abstract class nvkActivityClass extends Activity
{
	/**
	 * Set once nvkMetrics.setDefaultMetrics has been requested, so repeated runs of the wait loop
	 * trigger it only once.
	 */
	private boolean metricsTriggered = false;
	/**
	 * Shared by the onCreate wait and MeasureView; after 100 runs without success a loop stops
	 * silently and its callback is never called.
	 */
	private int metricsRetries = 0;

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// ACTIVITY CREATED EVENT
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		nvkActivities.ActivityOpened(this);

		try {
			// On a thread that already has a Looper, such as the main thread, prepare() throws;
			// the empty catch lets onCreate continue, and the Handler below binds to that thread's
			// Looper.
			Looper.prepare();
		} catch (Exception e) {
		}

		this.metricsRetries = 0;
		final Handler handlerGetLayoutMetrics = new Handler();
		final Runnable runnableGetLayoutMetrics = new Runnable()
		{
			public void run()
			{
				try
				{
					// If recreating or hiding finish
					if (isFinishing()) return;

					// If Requesting target view metrics with "while(true)", stop after 100 retries
					metricsRetries++;
					if (metricsRetries > 100) return;

					// Check if metrics are set
					if (nvkMetrics.isInitialized()==false)
					{
						// Trigger Metrics
						if (metricsTriggered==false)
						{
							metricsTriggered = true;
							nvkMetrics.setDefaultMetrics(nvkActivityClass.this);
						}

						// Re-queues this runnable behind other pending messages instead of looping
						// in place, so the thread keeps processing while metrics are set up.
						handlerGetLayoutMetrics.postDelayed(this,0);
					}
					else
					{
						onMetricsApplied();
						// Cleared after the callback so a later run of this loop would request
						// metrics again.
						metricsTriggered = false;
					}
				}
				catch (Exception e)
				{
					nvkErrorHandler.PrintError(e);
				}
			}
		};

		try { 
			handlerGetLayoutMetrics.post(runnableGetLayoutMetrics);
		} catch (Exception e) {}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		nvkActivities.ActivityOpened(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Deregisters only on a real finish; a pause from going to the background keeps the
		// activity registered, and onResume registers it again.
		if (isFinishing()) nvkActivities.ActivityClosed(this);
	}
	protected abstract void onMetricsApplied();

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// Measure View Device Size on Runtime
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	public void MeasureView(final View view)
	{
		this.metricsRetries = 0;
		view.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// If recreating or hiding finish
					if (isFinishing()) return;

					// If Requesting target view metrics with "while(true)", stop after 100 retries
					metricsRetries++;
					if (metricsRetries > 100) return;

					// Check if metrics are set
					if ((view.getMeasuredWidth() != 0) && (view.getMeasuredHeight() != 0))
						onMetricsApplied(view);
					else
						view.postDelayed(this, 0);
				}
				catch (Exception e)
				{
					nvkErrorHandler.PrintError(e);
				}
			}
		});
	};
	protected abstract void onMetricsApplied(View view);

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// Apply Theme xml to Window Bar
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	public void ApplyCustomTitleTheme(int LayoutId)
	{
		try
		{
			// Android applies a custom title only when FEATURE_CUSTOM_TITLE was requested before
			// setContentView; errors are printed, not thrown.
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, LayoutId);
		}
		catch (Exception e)
		{
			nvkErrorHandler.PrintError(e);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// Show Overflow Menu on Older Android Versions that use the "Show permanent hardware menu key"
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	public void AlwaysShowOverflowMenu()
	{
		try
		{
			ViewConfiguration config = ViewConfiguration.get(this);
			// Reads the private static flag behind ViewConfiguration.hasPermanentMenuKey; forcing
			// it to false makes the framework treat the device as having no menu key, so the
			// overflow button is shown. If the field is absent, getDeclaredField throws and the
			// catch prints it.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null)
			{
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		}
		catch (Exception e)
		{
			nvkErrorHandler.PrintError(e);
		}
	}
}
