/*
 * Loads an image into an ImageView through Picasso, taking either a numeric drawable resource id
 * or any other string such as a URL or path. The SetRemoteImage overloads fill in defaults (no
 * placeholder, fade on, no callback or runnable, SCALE.DEFAULT) and turn int placeholders into
 * drawables, all ending in the seven-argument version that builds the request. That version always
 * adds a transformation that rescales the bitmap to a width taken from the view or the screen,
 * divided by the two public static denominators. Results reach the view directly, or through a
 * Target that hands a Message to a Handler.Callback (arg1 1 with the bitmap, 0 on failure) and
 * posts the runnable on the view.
 */
package gr.cyravio.statics;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import gr.cyravio.objects.nvkPicassoDrawable;

import java.io.File;

public final class nvkPicasso{
	/**
	 * Divides the view width to get the target bitmap width, e.g. a 800 px wide view with 2 gives
	 * 400 px; values of zero or less are reset to 1 when a bitmap is transformed.
	 */
	public static int IMAGE_VIEW_SIZE_DENOMINATOR = 1;
	/**
	 * Divides nvkMetrics.screenMinDimension when the view width gives no usable width; values of
	 * zero or less are reset to 2 when a bitmap is transformed.
	 */
	public static int IMAGE_MIN_SCREEN_SIZE_DENOMINATOR = 2;
	
	/**
	 * DEFAULT adds no sizing call, while the others map to Picasso's fit(), centerCrop() and
	 * centerInside().
	 */
	public enum SCALE {DEFAULT, FIT, CENTER_CROP, CENTER_INSIDE};

	public static void SetRemoteImage(ImageView image_view, String image_url){
		SetRemoteImage(image_view, image_url, (Drawable)null);
	}
	public static void SetRemoteImage(ImageView image_view, String image_url, int placeholder){
		SetRemoteImage(image_view, image_url, placeholder, true);
	}
	public static void SetRemoteImage(ImageView image_view, String image_url, int placeholder, boolean fade){
		SetRemoteImage(image_view, image_url, placeholder, fade, (Handler.Callback)null);
	}
	public static void SetRemoteImage(ImageView image_view, String image_url, int placeholder, boolean fade, Runnable runnable){
		SetRemoteImage(image_view, image_url, placeholder, fade, null, runnable);
	}
	public static void SetRemoteImage(ImageView image_view, String image_url, int placeholder, boolean fade, Handler.Callback callback){
		SetRemoteImage(image_view, image_url, placeholder, fade, callback, null);
	}
	public static void SetRemoteImage(ImageView image_view, String image_url, int placeholder, boolean fade, Handler.Callback callback, Runnable runnable){
		SetRemoteImage(image_view, image_url, image_view.getContext().getResources().getDrawable(placeholder), fade, callback, runnable);
	}
	public static void SetRemoteImage(ImageView image_view, String image_url, int placeholder, boolean fade, Handler.Callback callback, Runnable runnable, SCALE scale){
		SetRemoteImage(image_view, image_url, image_view.getContext().getResources().getDrawable(placeholder), fade, callback, runnable, scale);
	}
	/**
	 * The id becomes its decimal string, which the seven-argument version parses back into a
	 * resource id.
	 */
	public static void SetRemoteImage(ImageView image_view, int image, int placeholder, boolean fade , Handler.Callback callback, Runnable runnable, SCALE scale){
		SetRemoteImage(image_view, image + "", image_view.getContext().getResources().getDrawable(placeholder), fade, callback, runnable, scale);
	}
	public static void SetRemoteImage(ImageView image_view, String image_url, Drawable placeholder){
		SetRemoteImage(image_view, image_url, placeholder, true);
	}
	public static void SetRemoteImage(ImageView image_view, String image_url, Drawable placeholder, boolean fade){
		SetRemoteImage(image_view, image_url, placeholder, fade, (Handler.Callback)null);
	}
	public static void SetRemoteImage(ImageView image_view, String image_url, Drawable placeholder, boolean fade, Runnable runnable){
		SetRemoteImage(image_view, image_url, placeholder, fade, null, runnable);
	}
	public static void SetRemoteImage(ImageView image_view, String image_url, Drawable placeholder, boolean fade, Handler.Callback callback){
		SetRemoteImage(image_view, image_url, placeholder, fade, callback, null);
	}
	public static void SetRemoteImage(final ImageView image_view, String image_url, Drawable placeholder, boolean fade, final Handler.Callback callback, final Runnable runnable){
		SetRemoteImage(image_view, image_url, placeholder, fade, callback, runnable, SCALE.DEFAULT);
	}
	public static void SetRemoteImage(final ImageView image_view, String image_url, Drawable placeholder, boolean fade, final Handler.Callback callback, final Runnable runnable, SCALE scale){
		// One Message is shared by both Target callbacks; arg1 and obj are set just before it is
		// handed on.
		final Message msg = new Message();
		
		Picasso picasso = Picasso.with(image_view.getContext());
		RequestCreator request = null;
		
		int image_resource_id = 0;
		// A string that parses as a nonzero int is loaded as a resource id; a URL, a path, "0" or
		// null fails or yields 0 and is loaded by string instead.
		try{
			image_resource_id = Integer.parseInt(image_url);
		}
		catch(Exception e){}
		
		if(image_resource_id != 0){
			request = picasso.load(image_resource_id);
		}
		else{
			request = picasso.load(image_url);	
		}
		
		if(placeholder != null){
			request.placeholder(placeholder);
		}
		
		switch (scale) {
			case FIT:
				request.fit();
				break;
	
			case CENTER_CROP:
				request.centerCrop();
				break;
	
			case CENTER_INSIDE:
				request.centerInside();
				break;

			default:
				break;
		}
		
		// Picasso fades by default, so only the opt-out needs a call.
		if(!fade){
			request.noFade();
		}
		
		request.transform(new Transformation() {
		    @Override 
		    public Bitmap transform(Bitmap source) {
		    	Bitmap result = null;
		    	
		        try{	        
		        	// Writes the correction back into the shared static field, so the divisions
		        	// below cannot divide by zero.
		        	if(IMAGE_VIEW_SIZE_DENOMINATOR <= 0){
		        		IMAGE_VIEW_SIZE_DENOMINATOR = 1;
		        	}
		        	
		        	if(IMAGE_MIN_SCREEN_SIZE_DENOMINATOR <= 0){
		        		IMAGE_MIN_SCREEN_SIZE_DENOMINATOR = 2;
		        	}
					
			        // A view not yet laid out has width 0, and a width smaller than the
			        // denominator also divides to 0, so both fall back to the screen-based width.
			        int targetWidth = image_view.getWidth()/IMAGE_VIEW_SIZE_DENOMINATOR;
			        if(targetWidth <= 0){
			        	targetWidth = nvkMetrics.screenMinDimension/IMAGE_MIN_SCREEN_SIZE_DENOMINATOR;
			        }

			        double aspectRatio = (double) source.getHeight() / (double) source.getWidth();
			        // Keeps the source aspect ratio, truncating the height: a 1200x800 source with
			        // a 600 px target gives 600x400.
			        int targetHeight = (int) (targetWidth * aspectRatio);
			        result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
		        	
			        // createScaledBitmap can hand back the source itself when the size already
			        // matches, and only a distinct source may be recycled.
			        if (result != source) {
		        		source.recycle();
			        }
		        }
		        catch(Exception e){
		        	// On any exception the error is reported and null is returned as the result.
		        	nvkErrorHandler.PrintError(e);
		        }
		        
		        return result;
		    }

		    @Override 
		    public String key() { 
		        // Picasso adds this fixed string to the cache key for this transformation.
		        return "transformation desiredWidth"; 
		    }
		});
		
		// With no hooks the request goes straight into the view; otherwise a Target receives the
		// bitmap and sets the view only when there is no callback, so a callback has to display it.
		if(runnable == null && callback == null){
			request.into(image_view);
		}
		else{
			request.into(new Target(){
				@Override
				public void onPrepareLoad(Drawable placeholder_drawable) {
					image_view.setTag(this); //Picasso holds a Target only weakly, so the view keeps it until it loads
				}

				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loaded_from) {
					// With a callback the view is not set here, so the callback gets the bitmap in
					// obj and must display it.
					msg.arg1 = 1;
					msg.obj = bitmap;
					if(callback == null)
						image_view.setImageBitmap(bitmap);
					else
						callback.handleMessage(msg);
					// Posting runs the runnable on the view's UI thread after the callback has
					// returned.
					if(runnable != null)
						image_view.post(runnable);
				}
				
				@Override
				public void onBitmapFailed(Drawable drawable) {
					// Failure is marked with arg1 0 and whatever drawable Picasso passes to
					// onBitmapFailed.
					msg.arg1 = 0;
					msg.obj = drawable;
					if(callback != null)
						callback.handleMessage(msg);
					if(runnable != null)
						image_view.post(runnable);
				}
			});
		}
	};

	/**
	 * This will load a remote image and on completion fade out smoothly in addition with the previous image, not the placeholder image. 
	 * If no previous image is set in image view it will fade to nothing.
	 * @param image_view
	 * @param image_url
	 * @param runnable will execute once the image is loaded or has failed to load
	 */
	public static void SetRemoteImageWithFading(final ImageView image_view, String image_url, final Handler.Callback callback, final Runnable runnable) {
		final Message msg = new Message();
		
		// Captured before the load starts, so it is the image shown at call time rather than any
		// later one.
		final Drawable previous_drawable = image_view.getDrawable();
		
		// Unlike SetRemoteImage, no placeholder, scale or resizing transformation is applied here.
		Picasso.with(image_view.getContext()).load(image_url).noFade().into(new Target(){
			@Override
			public void onPrepareLoad(Drawable placeholder_drawable) {
				image_view.setTag(this); //Picasso holds a Target only weakly, so the view keeps it until it loads
			}
			
			@Override
			public void onBitmapFailed(Drawable placeholder_drawable) {
				msg.arg1 = 0;
				msg.obj = placeholder_drawable;
				if(callback != null)
					callback.handleMessage(msg);
				if(runnable != null)
					image_view.post(runnable);
			}
			
			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loaded_from) {
				image_view.setImageDrawable(new nvkPicassoDrawable(image_view.getContext(), bitmap, previous_drawable));//Includes the previous image, not the placeholder, in the fading transition
				// The view is already showing the new image by the time the callback runs.
				msg.arg1 = 1;
				msg.obj = bitmap;
				if(callback != null)
					callback.handleMessage(msg);
				if(runnable != null)
					image_view.post(runnable);
			}
		});
	}
	
	public static void ClearCache(){
		try{
			// The name is appended with no separator added, so the path depends on how
			// CacheDirectory ends.
			File file_picasso_cache = new File(nvkLocalFiles.CacheDirectory + "picasso-cache");
			// Nothing happens when the folder is missing; when present it is deleted with its
			// contents and recreated empty.
			if(file_picasso_cache.exists() && file_picasso_cache.isDirectory()){
				nvkLocalFiles.DeleteDirectory(file_picasso_cache);
				file_picasso_cache.mkdir();
			}
		}
		catch(Exception e){
			nvkErrorHandler.PrintError(e);
		}
	}
}
