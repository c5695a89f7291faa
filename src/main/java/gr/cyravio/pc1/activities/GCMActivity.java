/*
 * Handles a tapped notification. It expects a serialized notification object in its intent and
 * finishes at once without one. Otherwise it makes sure the library is initialized and restores
 * extra POST parameters from the "settings" preferences. It then records an analytics event and
 * sends an asynchronous POST asking for the notification's link. The reply reaches
 * NotificationResponse, which either shows a no-connection message or turns the reply into an
 * Intent with UrlParser and starts it. The activity finishes in every case.
 */
package gr.cyravio.pc1.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import gr.cyravio.objects.nvkRemote;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.objects.Analytics;
import gr.cyravio.pc1.objects.ApplicationClass;
import gr.cyravio.pc1.statics.InvokeControlsInterface;
import gr.cyravio.pc1.statics.UrlParser;
import gr.cyravio.pc1.structures.NotificationObject;
import gr.cyravio.statics.nvkActivities;
import gr.cyravio.statics.nvkDialogs;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkGeneral;
import gr.cyravio.statics.nvkStrings;

import java.util.Map;

public class GCMActivity extends Activity
{
	/**
	 * A static reference to "this" activity
	 */
	private static Activity staticThis;
	/**
	 * The notificaiton object used
	 */
	private NotificationObject no = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        nvkActivities.ActivityOpened(this);
        setContentView(R.layout.splash_base);

        // Default preferences are set before the library is initialized, and both steps are
        // skipped when it already is.
        if(!nvkGeneral.isLibraryInitialized())
        {
			//set default preferences
			InvokeControlsInterface.SetInitialValues();
			//initialize the library
			nvkGeneral.InitializeLibrary(this.getApplicationContext());
        }

        // Saved extra POST parameters are reapplied on every creation. A missing key yields an
        // empty string.
        InvokeControlsInterface.ImportExtraPostParams(ApplicationClass.context.getSharedPreferences("settings", 0).getString("extra_post_params",""));

        
        //get the object passed
        try
   	    {
        	Intent intent =  getIntent();
       	    // getSerializableExtra gives null for a missing extra, and a failed cast is swallowed,
       	    // so both cases reach the finish below.
       	    no = (NotificationObject)intent.getSerializableExtra("notification_object");
   	    }
	    catch(Exception ex)
	    {
	    }
	    if(no == null)
	    {
	    	finish();
	    }	    
	    //we have notification object, get url!!
	    else
	    {
	    	//if reach here, send analytics event
        	new Analytics().SendEvent(this, "Notification", "Προβολή ειδοποίησης", "ID: " + no.id, System.currentTimeMillis());
        	
		    // The request body starts from the library's default pairs, then adds action get_link
		    // and the notification id.
		    Map<String,String> NameValuePairs = nvkRemote.GetDefaultNameValuePairs();
	        NameValuePairs.put("action","get_link");    
	        NameValuePairs.put("id",no.id);
	    	nvkRemote remoteInstance = new nvkRemote();
	    	String myUrl = "http://shop.example/android/mobile_notifications/notification_controller.php";
	    	// The call returns at once, so the splash layout stays on screen until the response
	    	// arrives.
	    	remoteInstance.GetServerResponse_Async(myUrl,GCMActivity.this,"NotificationResponse","POST",NameValuePairs);

	    }
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
		try { System.gc(); } catch(Exception ex){}
        // Only when the activity is finishing is it unregistered and its exit transition replaced
        // by zero animations.
        if(this.isFinishing())
        {
            nvkActivities.ActivityClosed(this);
		    this.overridePendingTransition(0,0);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Re-registers this as the current activity each time it comes to the foreground.
        nvkActivities.currentActivity = this;
		try { System.gc(); } catch(Exception ex){}
    }

    /**
    * Called with the server's response.
    * */
	public void NotificationResponse(String response)
	{
		try
		{
			//check response
			if(nvkStrings.NullToEmpty(response).equals("#!DOWNLOADER_ERROR!#"))
			{
				// A response equal to the error marker shows the no-network message and ends here.
				// NullToEmpty turns a null response into an empty string, which fails the
				// comparison and goes on to parsing.
				nvkDialogs.MessageBox(this,R.string.network_no_connection,R.string.network_no_network);
				finish();
				return;
	    	}

	    	//got link, do action
			Intent intent = UrlParser.ParseUrlString(response);
			
			// A null intent means the parser produced no action; nothing is launched, but the
			// activity still finishes below.
			if(intent != null)
			{
				try
				{
					//execute action
					this.startActivity(intent);
				}
				catch(Exception ex)
				{
					// A failed launch is only logged, so the finish call after the outer block
					// still runs.
					nvkErrorHandler.PrintError(ex);
				}
			}
		}
		catch(Exception ex)
		{
			nvkErrorHandler.PrintError(ex);
		}
		//remove activity
		finish();
	}
    
	/**
	 * Remotely finishes the activity (uses the static reference to the activity)
	 */
	public static void RemoteFinish()
	{
		try
		{
			// Any exception from the static reference is logged rather than thrown to the caller.
			staticThis.finish();
		}
		catch(Exception ex)
		{
			nvkErrorHandler.PrintError(ex);
		}
	}
}
