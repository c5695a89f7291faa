/*
 * Wraps platform calls whose form depends on the Android API level, picking the newer or older
 * call from AndroidAPIVersion, and swallows or logs most failures. Initialize refreshes that
 * level, then relaxes the calling thread's StrictMode policy and prepares a Looper on it, so it
 * affects whichever thread calls it.
 */
package gr.cyravio.statics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

@SuppressLint("NewApi")
public class nvkCompatibility {
	/**
	 * Public and not final, so other code can overwrite it. Every version check in this class
	 * reads it except ColorStatusBar, which reads Build.VERSION.SDK_INT directly.
	 */
	@SuppressWarnings("deprecation")
	public static int AndroidAPIVersion = android.os.Build.VERSION.SDK_INT;
	
	/**
	 * True for any nonzero level, and the field initializer already stores the device's level.
	 */
	public static final boolean isInitialized(){
		return AndroidAPIVersion != 0;
	}
	
	@SuppressWarnings("deprecation")
	public static void Initialize(){
		AndroidAPIVersion = android.os.Build.VERSION.SDK_INT;
		AllowNetworkOnMainThread();
	}
	  
	/**
	 * Looks up the drawable through the view's resources with the deprecated getDrawable(int) and
	 * keeps the view's padding.
	 */
	public static void setBackground(View view,int bcgDrawableId){
		setBackground(view,view.getResources().getDrawable(bcgDrawableId),false);
	}
	
	public static void setBackground(View view,int bcgDrawableId, boolean ignorePadding){
		setBackground(view,view.getResources().getDrawable(bcgDrawableId),ignorePadding);
	}
	
	@SuppressLint({ "NewApi", "InlinedApi" })
	@SuppressWarnings("deprecation")
	public static void setBackground(View view, Drawable bcgDrawable){
		setBackground(view,bcgDrawable,false);
	}
	
	@SuppressLint({ "NewApi", "InlinedApi" })
	@SuppressWarnings("deprecation")
	public static void setBackground(View view, Drawable bcgDrawable, boolean ignorePadding){
		if(ignorePadding){
			try{
				if(AndroidAPIVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN)
					view.setBackground(bcgDrawable);
				else
					view.setBackgroundDrawable(bcgDrawable);
			}catch(Exception expd){}
		}else{
			try{
				int pl = view.getPaddingLeft(),pr = view.getPaddingRight(),pt = view.getPaddingTop(),pb = view.getPaddingBottom();
				try{
					if(AndroidAPIVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN)
						view.setBackground(bcgDrawable);
					else
						view.setBackgroundDrawable(bcgDrawable);
				}catch(Exception expb){}
				// Runs even if setting the background threw.
				view.setPadding(pl, pt, pr, pb);
			}catch(Exception ex){
				nvkErrorHandler.PrintError(ex);
			}
		}
	}
	
	@SuppressLint("NewApi")
	public static void AllowNetworkOnMainThread(){
		// make sure the AsyncTask class is loaded from this thread
		try{Class.forName("android.os.AsyncTask");}catch(Exception ex){}
		try{if(AndroidAPIVersion >= Build.VERSION_CODES.GINGERBREAD){
		    StrictMode.ThreadPolicy tp = new StrictMode.ThreadPolicy.Builder().permitAll().build(); 
			StrictMode.setThreadPolicy(tp);
	    }}catch(Exception ex){}
		try{Looper.prepare();}catch(Exception ex){}
	}
	
	@SuppressLint("NewApi")
	@SuppressWarnings("rawtypes")
	public static void StartAsyncTask(Object at,Object[] params){
		try{
			if (AndroidAPIVersion >= Build.VERSION_CODES.HONEYCOMB)
				((AsyncTask)at).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,params);
			else
				((AsyncTask)at).execute(params);
		}catch(Exception ex){}
	}
	
	@SuppressWarnings("deprecation")
	public static void RemoveGlobalLayoutListener(ViewTreeObserver obs,ViewTreeObserver.OnGlobalLayoutListener listener){
		if(AndroidAPIVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN)
	    	obs.removeOnGlobalLayoutListener(listener);
	    else
	    	obs.removeGlobalOnLayoutListener(listener);
	}

	@SuppressLint("NewApi")
	public static void UseHardwareAccelaration(View view,boolean hardware){
		if(AndroidAPIVersion >= android.os.Build.VERSION_CODES.HONEYCOMB)
			view.setLayerType(hardware?View.LAYER_TYPE_HARDWARE:View.LAYER_TYPE_SOFTWARE, null);
	}
	
	/**
	 * Does nothing below Lollipop. The status bar colour is drawn only when the window draws
	 * system bar backgrounds and its status bar is not translucent, which is why both flags are
	 * changed before setStatusBarColor.
	 */
	public static void ColorStatusBar(Activity activity, int color){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		try{
			Window window = activity.getWindow();
		
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(color);
		}catch(Exception ex){
			nvkErrorHandler.PrintError(ex);
		}
	}
}
