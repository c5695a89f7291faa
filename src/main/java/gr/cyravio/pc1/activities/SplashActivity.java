/*
 * Shows the splash screen and runs the app's startup work once per launch. That work ensures the
 * account preferences exist, fades in the splash, and deletes the cached main screen XML. It
 * clears the cache when the stored app version changes, registers for GCM push, and starts an
 * asynchronous download of the main screen XML. The download calls back XmlDownloaded, which
 * parses the file and stores its push categories in GlobalStorage. It then either downloads a new
 * splash image, with ReportFinishedTask as the callback, or moves on at once. ReportFinishedTask
 * opens NewMain and finishes the splash, and the static FirstTimeRun flag and staticThis reference
 * are shared by all instances.
 */
package gr.cyravio.pc1.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gcm.GCMRegistrar;

import gr.cyravio.objects.nvkRemote;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.objects.ApplicationClass;
import gr.cyravio.pc1.parsers.MainScreenContents;
import gr.cyravio.pc1.services.GCMIntentService;
import gr.cyravio.pc1.statics.GlobalStorage;
import gr.cyravio.pc1.structures.AccountInfo;
import gr.cyravio.statics.nvkActivities;
import gr.cyravio.statics.nvkDialogs;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkGeneral;
import gr.cyravio.statics.nvkLocalFiles;
import gr.cyravio.statics.nvkStrings;
import gr.cyravio.views.nvkTextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class SplashActivity extends Activity {

	/**
	 * Static, so it outlives a recreated instance; only onPause sets it back to true, and only
	 * when the activity is finishing.
	 */
	private static boolean FirstTimeRun = true;
	/**
	 * Set in each onCreate, so it always holds the most recently created instance; RemoteFinish
	 * relies on onCreate having run first.
	 */
	private static Activity staticThis;
	public static Dialog splashDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		staticThis = this;
		
		setContentView(R.layout.splash_base);
		
		// Paired with ActivityClosed in onPause, which runs only when the activity is finishing.
		nvkActivities.ActivityOpened(this);
		
		try {
			// Shows a splash image saved by an earlier launch; a missing or zero-length file
			// leaves the layout's default image in place.
			File f = new File(nvkLocalFiles.FilesDirectory + "splash_image.png");
			if (f.exists() && f.length() > 0l) {
				ImageView imgView = (ImageView)this.findViewById(R.id.splashscreen_splash);
				imgView.setImageURI(Uri.fromFile(f));
			}
		} catch (Exception e) {}
		
		
		// A recreated instance sees false here, so the startup work and its download are not
		// started twice.
		if (FirstTimeRun) {
			FirstTimeRun = false;
			StartUpProceduce();
		}

	}
	
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		
		try {
			System.gc();			
		} catch (Exception e) {}
		
		// Pausing without finishing, for example when another activity covers this one, keeps the
		// flag false; finishing resets it so a later launch in the same process runs startup
		// again.
		FirstTimeRun = this.isFinishing();
		
		
		if (this.isFinishing()) {
			overridePendingTransition(0, R.anim.activity_transition_leave);
			
			nvkActivities.ActivityClosed(this, false);
		}
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		nvkActivities.currentActivity = this;
		
		
		try {
			System.gc();			
		} catch (Exception e) {}
		
	}
	
	
	/**
	 * Proceduces that need to be executed just when the application has started.
	 */
	private void StartUpProceduce() {
		
		//Make sure the user account shared preferences exist
		AccountInfo.CreateEmptyUserAccountSharedPreferences();
		
		// The fade reloads the cached splash image itself before starting.
		FadeInSplash();
		
		//Remove the mainscreen xml cache file
		try {
			// Removes last launch's copy so only the fresh download below, written to the same
			// path, is parsed.
			new File(nvkLocalFiles.FilesDirectory + "mainscreen.xml").delete();
		} catch (Exception e) {}
		
		
		//Check if the app's version has changed, to perform cache eliminations
		String last_version = this.getSharedPreferences("settings", 0).getString("application_version", "");
		// A missing preference reads as the empty default and differs from any non-empty version,
		// so the cache is cleared and the new version stored.
		if (!last_version.equals(nvkGeneral.getVersionInt(ApplicationClass.context))) {
			nvkLocalFiles.ClearCacheBySize(0);

			this.getSharedPreferences("settings", 0).edit().putString("application_version", nvkGeneral.getVersionInt(ApplicationClass.context)).commit();

		}

		
		//Push support:
		try {
			// checkDevice and checkManifest throw when GCM is unsupported or misconfigured; each
			// failure is swallowed separately so registration is still attempted.
			GCMRegistrar.checkDevice(this);
		 } catch (Exception e) {}
		 
		try {
			GCMRegistrar.checkManifest(this);
		 } catch (Exception e) {}
		 
		
		
		try {
			GCMIntentService.RegistrationId = GCMRegistrar.getRegistrationId(this);
			// An empty id means the device is not yet registered, so registration is requested;
			// otherwise the stored id is sent to the server.
			if (GCMIntentService.RegistrationId.equals("")) {
				GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			} else {
				GCMIntentService.SendRegistrationIdToServer(this);
			}
			
		 } catch (Exception e) {}
		
		
		
		//Download the Main Screen Contents
		nvkRemote dwnLoader = new nvkRemote();
		// Names XmlDownloaded on this activity as the method to call when the download ends.
		dwnLoader.DownloadFile_Async(nvkLocalFiles.FilesDirectory + "mainscreen.xml", "https://www.shop.example/android/catsx.php", this, "XmlDownloaded");
		
	}
	
	
	/**
	 * Receives the downloaded path, or the marker string when the download failed. Every
	 * parse ends in ReportFinishedTask: a successful one at once or after the splash image
	 * download, a failed one after the file is deleted.
	 */
	public void XmlDownloaded(String _filename) {
		
		// NullToEmpty turns a null argument into an empty string instead of throwing on equals.
		if (nvkStrings.NullToEmpty(_filename).equals("#!DOWNLOADER_ERROR!#")) {
			
			nvkDialogs.MessageBox(this, R.string.network_no_connection, R.string.network_no_network, R.string.OK, new Runnable() {
				
				@Override
				public void run() {
					// The dialog's single button exits the whole application.
					ApplicationClass.ExitApplication();
				}
			});
			
		} else {
			
			File XMLFile = null;
			try {
				
				XMLFile = new File(_filename);
				InputStream in;
				
				in = new BufferedInputStream(new FileInputStream(XMLFile));
				MainScreenContents mainscreenContents = new MainScreenContents().parse(in);
				
				if (mainscreenContents != null) {
					
					GlobalStorage.pushCategories = mainscreenContents.pushCategories;
					
					// An empty or "0" id means no splash: the cached image is deleted and the id
					// reset. Example: stored "5", received "5" goes straight on; received "6"
					// stores "6" and downloads.
					if (!mainscreenContents.splashId.equals("") && !mainscreenContents.splashId.equals("0")) {
						if (!mainscreenContents.splashUrl.equals("")) {
							if (!mainscreenContents.splashId.equals(this.getSharedPreferences("settings", 0).getString("splash_id", "0"))) {
								
								// The new id is saved before the image download has finished.
								this.getSharedPreferences("settings", 0).edit().putString("splash_id", mainscreenContents.splashId).commit();
								
								
								nvkRemote remote = new nvkRemote();
								// ReportFinishedTask is the callback, so the app moves on once
								// this download ends; the path it receives is ignored.
								remote.DownloadFile_Async(nvkLocalFiles.FilesDirectory + "splash_image.png", mainscreenContents.splashUrl, this, "ReportFinishedTask");
								
							} else {
								ReportFinishedTask(null);
							}
						} else {
							ReportFinishedTask(null);
						}
					} else {
						
						try {
							new File(nvkLocalFiles.FilesDirectory + "splash_image.png").delete();
						} catch (Exception e) {}
						
						this.getSharedPreferences("settings", 0).edit().putString("splash_id", "0").commit();
						ReportFinishedTask(null);
					}
					
					//The downloaded file is kept when it was parsed successfully
					return;
					
				} else {
					// A null parse result is reported with the file's text, then falls through to
					// delete the file and move on.
					nvkErrorHandler.PostError(new Exception("SplashScreen: Invalid XML file."), nvkLocalFiles.ReadFileContents(XMLFile));
				}
				
			}  catch (Exception e){
				try {
					nvkErrorHandler.PostError(new Exception("SplashScreen: Invalid XML file."), nvkLocalFiles.ReadFileContents(XMLFile));
				} catch (Exception ex) {
					nvkErrorHandler.PrintError(ex);
					return;
				}
			}
			
			try {
				// Drops the unparseable file so it is not left in the files directory.
				XMLFile.delete();
			} catch (Exception e) {}
			
			// Moves on without the file: the main screen downloads it again
			ReportFinishedTask(null);
		}
		
		
	}
	
	
	/**
	 * Fades in the splash screen
	 */
	private void FadeInSplash()
	{
		try {
			
			// Skips the animation when the activity is already closing.
			if (!this.isFinishing()) {
				
				RelativeLayout _splashscreen_base = (RelativeLayout) findViewById(R.id.splashscreen_base);
				
				ImageView imgView = (ImageView)this.findViewById(R.id.splashscreen_splash);
				
				
				try {
					File f = new File(nvkLocalFiles.FilesDirectory + "splash_image.png");
					if (f.exists() && f.length() > 0l) {
						imgView.setImageURI(Uri.fromFile(f));
					}			
				} catch (Exception e) {}
				
				
				// Fades opacity from 0 to 1 over 1500 ms, played once.
				AlphaAnimation fade_alpha = new AlphaAnimation(0, 1);
				fade_alpha.setDuration(1500);
				fade_alpha.setRepeatCount(0);
				
				
				fade_alpha.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
						try {
							nvkTextView splarscreen_version_text = (nvkTextView)findViewById(R.id.splashscreen_version);
							String version_string = "version ";
							
							// Example: versionName "2.1" gives the text "version 2.1 ".
							String apkVersion = SplashActivity.this.getPackageManager().getPackageInfo(SplashActivity.this.getPackageName(), 0).versionName;
							version_string = version_string + apkVersion;
							splarscreen_version_text.setText(version_string + " ");
						} catch (Exception e) {}
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {}
				});
				
				
				// Cancels any running animation on the base layout so the fade starts from fully
				// transparent.
				_splashscreen_base.clearAnimation();
				_splashscreen_base.startAnimation(fade_alpha);
				
			}
			

		} catch (Exception e) {}
	}
	
	
	/**
	 * Removes the cached splash image, resets its id and moves on to the main screen.
	 */
	public void SplashDownloadFailed() {
		try {
			new File(nvkLocalFiles.FilesDirectory + "splash_image.png").delete();
		} catch (Exception e) {}
		this.getSharedPreferences("settings", 0).edit().putString("splash_id", "0").commit();
		ReportFinishedTask(null);
	}
	
	
	/**
	 * Proceduces that need to be executed when the splash screen activity ends
	 */
	public void ReportFinishedTask(String _filename) {
		
		// Uses staticThis rather than this, so the latest instance opens NewMain and finishes when
		// called from a callback.
		Intent intent = new Intent(staticThis, NewMain.class);
		// Finishing removes the splash from the back stack; onPause then sees isFinishing and
		// resets FirstTimeRun.
		staticThis.startActivity(intent);
		staticThis.finish();
	}
	
	
	public static void RemoteFinish() {
		// Lets other classes close the splash without holding a reference to it.
		staticThis.finish();
	}
	
}
