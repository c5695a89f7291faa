/*
 * Handles Google Cloud Messaging callbacks for the app. When registration succeeds, the token is
 * stored in the static RegistrationId. It is then posted on a background thread to the
 * notification server, together with device details and the categories the user has turned off.
 * onMessage builds a NotificationObject from the push extras and drops the message when its id or
 * text is empty or its category is switched off. Otherwise it may download an image into the
 * cache, posts a big-picture or plain notification that opens GCMActivity, and wakes the screen
 * for five seconds.
 */
package gr.cyravio.pc1.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import gr.cyravio.objects.nvkRemote;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.activities.GCMActivity;
import gr.cyravio.pc1.fragments.PreferenceFragment;
import gr.cyravio.pc1.objects.ApplicationClass;
import gr.cyravio.pc1.statics.Files;
import gr.cyravio.pc1.statics.InvokeControlsInterface;
import gr.cyravio.pc1.structures.NotificationObject;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkGeneral;
import gr.cyravio.statics.nvkLocalFiles;
import gr.cyravio.statics.nvkStrings;

import java.net.URLEncoder;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class GCMIntentService extends GCMBaseIntentService
{ 
	/**
	 * Handed to the base class in the constructor so registration and incoming messages are tied
	 * to this sender.
	 */
	public static final String SENDER_ID="YOUR_GCM_SENDER_ID";
	private static final String TAG="GCM::Service";  
	/**
	 * Empty means no current registration; onRegistered sets it and onUnregistered clears it, and
	 * both Send methods do nothing while it is blank after trimming.
	 */
	public static String RegistrationId = "";
	public static boolean ManualUnregistration = false;
	
	public GCMIntentService(){
		super(SENDER_ID);
		Log.i(TAG, "GOOGLE_CLOUD_MESSAGING Intent Service initialized");
	}
	
	@Override
	protected void onRegistered(Context context, String registrationId){
		Log.i(TAG, "GOOGLE_CLOUD_MESSAGING registered "+registrationId);
		RegistrationId = registrationId;
		// The new token is forwarded to the server right away, so the server-side record follows
		// every re-registration.
		SendRegistrationIdToServer(context);
	}
	
	@Override
	protected void onUnregistered(Context context, String registrationId){
		Log.i(TAG, "GOOGLE_CLOUD_MESSAGING unregistered "+registrationId);
		RegistrationId = "";
	}
		
	/**
	 * The context argument is not used for the request; the post goes out with
	 * ApplicationClass.context. The method returns as soon as the worker thread is started.
	 */
	public static void SendRegistrationIdToServer(Context context)
	{
		// Send the registration ID to the push notification server

		if (RegistrationId.trim().length()>0)
		{
			Thread threadGCMPost;
			threadGCMPost = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Gives the new worker thread a Looper before the nvkRemote call; any
						// failure here is ignored and the post still goes ahead.
						Looper.prepare();
					} catch (Exception e) {}
					
					// Starts from nvkRemote's default pairs and adds action "upd" with the token,
					// so the server can update the record for this device.
					Map<String, String> name_value_pairs = nvkRemote.GetDefaultNameValuePairs(); 
					name_value_pairs.put("action", "upd");
					name_value_pairs.put("token", RegistrationId);
					
					name_value_pairs.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
					// Three build fields joined with semicolons, e.g. device;model;product in that
					// order.
					name_value_pairs.put("model", Build.DEVICE+";"+Build.MODEL+";"+Build.PRODUCT);
					name_value_pairs.put("manufacturer", Build.MANUFACTURER);
					
					// Sends the categories the user has denied in PreferenceFragment, on
					// registration as well as on removal.
					name_value_pairs.put("categories", PreferenceFragment.getDeniedNotificationCategoriesString()); 
					
					try {
						new nvkRemote().GetServerResponse_Async("https://www.store.example/android/mobile_notifications/notification_controller.php", ApplicationClass.context, null, "POST", name_value_pairs);
					} catch (Exception ex) {
						nvkErrorHandler.PrintError(ex);
					}
					
					Log.i(TAG, "Update server with the users GOOGLE_CLOUD_MESSAGING_RegistrationId");
					Log.i(TAG, "uuid: "+nvkGeneral.UniqueDeviceId);
					Log.i(TAG, "key: "+RegistrationId);
				}
			});
			threadGCMPost.start();
		}
	}
	
	/**
	 * Posts action "del" with the default pairs and denied categories but no token field. Call it
	 * while RegistrationId is still set: once onUnregistered has cleared it, this returns without
	 * posting.
	 */
	public static void SendUnRegistrationIdToServer()
	{
		if (RegistrationId.trim().length()>0)
		{
			Thread threadGCMPost;
			threadGCMPost = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Looper.prepare();
					} catch (Exception e) {}
					
					Map<String, String> name_value_pairs = nvkRemote.GetDefaultNameValuePairs();
					name_value_pairs.put("action", "del");
					name_value_pairs.put("categories", PreferenceFragment.getDeniedNotificationCategoriesString());
					
					try {
						new nvkRemote().GetServerResponse_Async("https://www.store.example/android/mobile_notifications/notification_controller.php", ApplicationClass.context, null, "POST", name_value_pairs);
					} catch (Exception ex) {
						nvkErrorHandler.PrintError(ex);
					}
				}
			});
			threadGCMPost.start();
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onMessage(Context context, Intent data) {
		try {
			// When nvkGeneral reports it is not initialized, initial values are set and the
			// library is initialized with this context before anything below uses it.
			if (nvkGeneral.isLibraryInitialized()==false)
			{
				InvokeControlsInterface.SetInitialValues();
				nvkGeneral.InitializeLibrary(context);
			}
			
			// Reloads the extra post parameters saved under "extra_post_params" in the settings
			// preferences, or an empty string when none are saved.
			InvokeControlsInterface.ImportExtraPostParams(ApplicationClass.context.getSharedPreferences(Files.SP_SETTINGS, 0).getString("extra_post_params", ""));
			
			NotificationObject no = new NotificationObject();
			// Push extras use short keys (tlt, msg, cat, img). Missing extras pass through
			// NullToEmpty before the equals checks below.
			no.id = nvkStrings.NullToEmpty(data.getStringExtra("id"));
			no.title = nvkStrings.NullToEmpty(data.getStringExtra("tlt"));
			no.message = nvkStrings.NullToEmpty(data.getStringExtra("msg"));
			no.category = nvkStrings.NullToEmpty(data.getStringExtra("cat"));
			no.image_url = nvkStrings.NullToEmpty(data.getStringExtra("img"));
			
			// An image value of "0" is treated the same as no image, which selects the plain
			// notification branch further down.
			if (no.image_url.equals("0"))
				no.image_url = "";
			
			Log.i("EDEALS_NOTIFICATION", "Id: "+no.id+"\nTitle: "+no.title+"\nMessage: "+no.message+"\nCategory: "+no.category+"\nImage: "+no.image_url);
			

			// Check for NULL/empties here
			if (no.id.equals("")==false && no.message.equals("")==false)
			{
				// Each category has its own flag, e.g. category "5" reads "notification_5". A
				// category with no stored flag defaults to true and is shown.
				boolean PopUpNotification = context.getSharedPreferences(Files.SP_PREFERENCES, 0).getBoolean("notification_"+no.category, true);
				
				if (PopUpNotification==true)
				{
					// Runs synchronously before the notification is built. The image is fetched by
					// notification id, and the cache file name is the URL-encoded image URL, the
					// same path decoded in the big-picture branch.
					if (no.image_url.equals("") == false)
					new nvkRemote().DownloadFile_Sync(nvkLocalFiles.CacheDirectory+URLEncoder.encode(no.image_url, "utf-8"), "https://www.store.example/android/mobile_notifications/get_notification_image.php?id="+URLEncoder.encode(no.id, "utf-8"));
	
					Intent intent = new Intent(context, GCMActivity.class);
					intent.putExtra("notification_object", no);
					
					// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so a
					// newer notification replaces the extras and a tap opens the latest
					// NotificationObject.
					PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					
					if (no.image_url.equals("") == false)
					{
						NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
						
						builder.setSmallIcon(R.drawable.appicon)
						.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.appicon))
						.setContentTitle(no.title)
						.setContentText(no.message);
						
						// If the cached file is missing or cannot be decoded,
						// BitmapFactory.decodeFile returns null and the big picture is left empty.
						Notification notification = new NotificationCompat.BigPictureStyle(builder)
						.bigPicture(BitmapFactory.decodeFile(nvkLocalFiles.CacheDirectory+URLEncoder.encode(no.image_url, "utf-8")))
						.bigLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.appicon))
						.setBigContentTitle(no.title)
						.setSummaryText(no.message)
						.build();
							
						// Lights are added to the defaults, but flags is overwritten, not OR-ed,
						// leaving only FLAG_AUTO_CANCEL.
						notification.defaults |= Notification.DEFAULT_LIGHTS;
						notification.flags = Notification.FLAG_AUTO_CANCEL;
						// This branch plays the bundled gcmpush sound; the plain branch uses the
						// system's default notification sound instead.
						notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.gcmpush);

						notification.contentIntent = pIntent;
						
						NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						// Both branches notify with the same id, R.string.app_name, so each push
						// replaces the previous notification instead of stacking.
						notificationManager.notify(R.string.app_name, notification);
					}
					else
					{
						NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
						.setSmallIcon(R.drawable.appicon)
						.setContentTitle(no.title)
						.setContentText(no.message);
							
						builder.setContentIntent(pIntent);
						builder.setAutoCancel(true);
						// InboxStyle is set with no lines added, so the expanded view shows only
						// the title and text.
						builder.setStyle(new NotificationCompat.InboxStyle());
				        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
					
						Notification notification = builder.build();
						notification.defaults |= Notification.DEFAULT_LIGHTS;
						notification.flags = Notification.FLAG_AUTO_CANCEL;
							
						NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						notificationManager.notify(R.string.app_name, notification);
					}

					PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
					// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when the
					// notification arrives.
					final PowerManager.WakeLock mWakelock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "GCM_PUSH");
					mWakelock.acquire();

					Timer timer = new Timer();
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							mWakelock.release();
						}
					};
					// The Timer releases the lock 5000 ms later on its own thread, so onMessage
					// does not wait for the release.
					timer.schedule(task, 5000);
				}
			} // Notification is completed with no empties
		} catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
		}
	}
	
	@Override
	protected void onError(Context context, String errorId) {
		// Errors are only logged; there is no retry and RegistrationId is left unchanged.
		Log.e(TAG, "onError: errorId="+errorId);
	}
}
