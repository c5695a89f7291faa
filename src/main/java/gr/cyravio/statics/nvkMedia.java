package gr.cyravio.statics;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

public class nvkMedia {
	
	// Mutex to prevent multiple runs of this event
	public static boolean visualizeClickEventRunning = false;

	/**
	 * Show a cool visual effect on the view that is clicked
	 * @param view
	 */
	public static void visualizeClickEvent(View view) {
		visualizeClickEvent(view, 0);
	}
	
	/**
	 * Show a cool visual effect on the view that was clicked and played the provided
	 * sound resource
	 * @param view - View that was clicked
	 * @param SoundResourceId - Sound resource to be played 
	 */
	public static void visualizeClickEvent(final View view, int SoundResourceId) {
		
		// Prevent multiple runs of this event
		if(visualizeClickEventRunning == false) {
			// The flag is a plain, non-volatile boolean, so it acts as a lock only for calls made
			// on the UI thread.
			visualizeClickEventRunning = true;   	
			try {
				// Cache previous values so that we can repaint
	    		final Drawable previousBackground = view.getBackground();
	    		
	    		// Padding is saved because a background drawable can carry its own padding, and
	    		// replacing the background changes it.
	    		final int previousPaddingTop = view.getPaddingTop();
	    		final int previousPaddingBottom = view.getPaddingBottom();
	    		final int previousPaddingLeft = view.getPaddingLeft();
	    		final int previousPaddingRight = view.getPaddingRight();
	    		
	    		// Visualize our item
	    		view.setBackgroundResource(0);
	    		// The highlight colours include alpha 0x55, so the tint is semi-transparent. API
	    		// level 10 and below get the orange tone.
	    		view.setBackgroundColor(Color.parseColor((nvkCompatibility.AndroidAPIVersion <= 10) ? "#55FEAA0C" : "#550092f4"));
	    		view.invalidate();
	    		
	    		// Play a sound warn the user for the click
				if(SoundResourceId != 0)
					PlaySoundResource(SoundResourceId);
	    		
				// Post a runnable that is going to inverse the changes made
				view.post(new Runnable() {
					@Override
					public void run() {
			    		try {
				    		view.invalidate();
				    		if(previousBackground == null)
				    			view.setBackgroundColor(Color.TRANSPARENT);
				    		else
				    			nvkCompatibility.setBackground(view, previousBackground);
				    		
				    		view.setPadding(previousPaddingLeft, previousPaddingTop, previousPaddingRight, previousPaddingBottom);
							view.invalidate();
			    		} catch (Exception ex) {nvkErrorHandler.PrintError(ex);}
			    		
			    		// Release the mutex
			    		visualizeClickEventRunning = false;
					}
				});
    		} catch (Exception ex) {nvkErrorHandler.PrintError(ex);}
		}
	}
	
	/**
	 * Add a color filter to the selected imageview so that it turns to red
	 * @param view - Image to appear red colored briefly
	 */
	public static void ImageClickEffect(final ImageView view) {
		if(view != null) {
			try {
				view.setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
				// Clearing the filter is posted, so the red tint lasts only until the next UI
				// message.
				view.post(new Runnable() {
					@Override
					public void run() {
						try {
							view.clearColorFilter();
						} catch (Exception ignore) {}
					}
				});
			} catch (Exception ex) {}
		}
	}
	
	/**
	 * Plays the sound resource supplied to the method. The resource must be an actual 
	 * sound file (mp3, haac e.t.c.)
	 * @param resourceId - Id of the raw sound resource to be played
	 */
	public static void PlaySoundResource(int resourceId) {
		try {
			// MediaPlayer.create returns null on failure. The resulting NullPointerException is
			// caught and only logged.
			final MediaPlayer mp = MediaPlayer.create(nvkGeneral.ApplicationContext, resourceId);
        	// The player is released only when playback completes. A playback error does not
        	// release it here.
        	mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Release the media player
					mp.release();
				}
			});
        	mp.start();
		} catch (Exception ex) {nvkErrorHandler.PrintError(ex);}
	}
	
	/**
	 * Plays the file that is provided. User should
	 * check the base Android API for proper mime type
	 * to provide to this method
	 * @param fileSound - File to be played from the disk. 
	 */
	public static void PlaySoundFile(final File fileSound) {
		try {
			// Load the MediaPlayer
			final MediaPlayer mp = MediaPlayer.create(nvkGeneral.ApplicationContext,  Uri.fromFile(fileSound));
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Release the media player
					mp.release();
				}
			});
			
			// Start the MediaPlayer
			mp.start();
		} catch (Exception ex) {nvkErrorHandler.PrintError(ex);}
	}
	
	/**
	 * Mute the system sound stream
	 */
	@SuppressWarnings("deprecation")
	public static void MuteSounds() {
		try {
			AudioManager amanager =(AudioManager)nvkGeneral.ApplicationContext.getSystemService(Context.AUDIO_SERVICE);
			// Only STREAM_SYSTEM is affected. Media and ringer streams keep their current state.
			amanager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
		} catch (Exception ex) {nvkErrorHandler.PrintError(ex);}
	}
	
	/**
	 * Unmute the system sound stream after a call to {@link nvkMedia#MuteSounds()}
	 */
	@SuppressWarnings("deprecation")
	public static void UnmuteSounds() {
		try {
			AudioManager amanager =(AudioManager)nvkGeneral.ApplicationContext.getSystemService(Context.AUDIO_SERVICE);
			amanager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
		} catch (Exception ex) {nvkErrorHandler.PrintError(ex);}
	}
	
}
