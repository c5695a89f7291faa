package gr.cyravio.pc1.statics;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.os.StrictMode;
import android.view.View;

@SuppressLint("NewApi")
public class Compatibility {
	/**
	 * Read once when the class loads; all version branches below compare against this value.
	 */
	public final static int AndroidAPIVersion = Build.VERSION.SDK_INT;
	/*	
	SDK_INT	Android 4.2 API Level 17	android.os.Build.VERSION_CODES.JELLY_BEAN_MR1
			Android 4.0.3 API Level 15	android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
			Android 4.0 API Level 14	android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH
			Android 3.2 API Level 13	android.os.Build.VERSION_CODES.HONEYCOMB_MR2
			Android 3.1 API Level 12	android.os.Build.VERSION_CODES.HONEYCOMB_MR1
			Android 3.0 API Level 11	android.os.Build.VERSION_CODES.HONEYCOMB
			Android 2.3.3 API Level 10	android.os.Build.VERSION_CODES.GINGERBREAD_MR1
			Android 2.3 API Level 9	android.os.Build.VERSION_CODES.GINGERBREAD
			Android 2.2 API Level 8	android.os.Build.VERSION_CODES.FROYO
			Android 2.1 API Level 7	android.os.Build.VERSION_CODES.ECLAIR_MR1
			Android 2.0.1 API Level 6	android.os.Build.VERSION_CODES.ECLAIR_0_1
			Android 2.0 API Level 5	android.os.Build.VERSION_CODES.ECLAIR
			Android 1.6 API Level 4	android.os.Build.VERSION_CODES.DONUT
			Android 1.5 API Level 3	android.os.Build.VERSION_CODES.CUPCAKE
			Android 1.1 API Level 2	android.os.Build.VERSION_CODES.BASE_1_1
			Android 1.0 API Level 1	android.os.Build.VERSION_CODES.BASE
	 */
	
	public static void setBackground(View view, Drawable drawable)
	{
		try
		{
			// setBackground is called only from API 16 on; older devices use
			// setBackgroundDrawable.
			if (AndroidAPIVersion >= 16)
				view.setBackground(drawable);
			else
				view.setBackgroundDrawable(drawable);
		}
		catch (Exception ex) { }
	}
	
	public static void setTappedBackground(View view)
	{
		try
		{
			if (AndroidAPIVersion <= 10)
				view.setBackgroundColor(Color.parseColor("#55FEAA0C"));
			else
				view.setBackgroundColor(Color.parseColor("#550092f4"));
		}
		catch (Exception ex) { }
	}
	
	/**
	 * Lets the calling thread do network work on the main thread and gives it a Looper. Each step
	 * is in its own try, so one failure does not skip the rest.
	 */
	public static void AllowNetworkOnMainThread()
	{
        try {
	        // Loads AsyncTask on the calling thread before any task is created.
	        Class.forName("android.os.AsyncTask");
        } catch (Exception ex) { }
        
	    try {
	        if (AndroidAPIVersion >= 9) { // Compatibility.AndroidAPIVersion > Build.VERSION_CODES.FROYO
			    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			    StrictMode.setThreadPolicy(policy);
	        }
	    } catch (Exception ex) { }
	    
	    try {
	    	Looper.prepare();
	    } catch (Exception ex) { }
	}
	
	/**
	 * From API 11 the task runs on the thread pool. On every API level params is passed as
	 * given.
	 */
	public static void StartAsyncTask(Object task, Object[] params)
	{
        try {
            if (AndroidAPIVersion >= 11) {
                ((AsyncTask)task).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } else {
            	((AsyncTask)task).execute(params);
            }
        } catch (Exception ex) { }
	}
}
