package gr.cyravio.objects;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import gr.cyravio.statics.nvkBitmaps;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkLocalFiles;
import gr.cyravio.statics.nvkMetrics;
import gr.cyravio.statics.nvkStrings;
import gr.cyravio.views.nvkImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("HandlerLeak") public class nvkImageDownloader {
	
	//Static fields default values
	private final static int DEFAULT_MAX_THREADS = 2;
	private final static int DEFAULT_MAX_RETRIES = 5;
	private final static int DEFAULT_CONNECTION_TIMEOUT = 12000; //12 χιλ
	private final static int DEFAULT_INITIAL_CONNECTION_TIMEOUT = 3500;
	private final static int DEFAULT_MAX_SIMULTANEOUSLY_DOWNLOADS = 300;
	private final static boolean DEFAULT_MANAGE_NON_UTF_URLS = false;
	private final static long DEFAULT_WAIT_FOR_RETRY = 1000; //1sec
	
	//Statis editable fields
	public static int MAX_THREADS = DEFAULT_MAX_THREADS;
	public static int MAX_RETRIES = DEFAULT_MAX_RETRIES;
	public static long WAIT_FOR_RETRY = DEFAULT_WAIT_FOR_RETRY;
	public static int CONNECTION_TIMEOUT = DEFAULT_CONNECTION_TIMEOUT;
	public static int INITIAL_CONNECTION_TIMEOUT = DEFAULT_INITIAL_CONNECTION_TIMEOUT;
	public static int MAX_SIMULTANEOUSLY_DOWNLOADS = DEFAULT_MAX_SIMULTANEOUSLY_DOWNLOADS;
	/**
	 * The pool size is fixed when created; later changes to MAX_THREADS apply only when the pool
	 * is recreated.
	 */
	private static ExecutorService executorService = Executors.newFixedThreadPool(MAX_THREADS);
	private static int runningDownloads = 0;
	private static ArrayList<nvkImageDownloader> downloaders = new ArrayList<nvkImageDownloader>();
	public static int IMAGE_VIEW_SIZE_DENOMINATOR = 2;//Image that will be displayed should be half the size of NvkImageView
	public static int IMAGE_SCREEN_SIZE_DENOMINATOR = 3;//Image that will be displayed should be 1/3 the size of Screen in weight and height
	
	//Internal Fields
	public int intTag;
	private static boolean initialized = false;
	private File localFile;
	private ImageView viewTarget = null;
	private String imageUrl = "";
	private boolean compressImageSize = true;
	private int preferredWidth = 0;
	private int preferredHeight = 0;
	private boolean fadeInEffect = false;
	private int  view_denominator = IMAGE_VIEW_SIZE_DENOMINATOR;
	private int screen_denominator = IMAGE_SCREEN_SIZE_DENOMINATOR;
	
	//Public Fields
	public Handler.Callback onFinishCallback = null;
	public Runnable onFinishRunnable = null;
	public int imageWidth = 0;
	public int imageHeight = 0;
	public int downloadingDrawableResourceId = 0;
	public boolean manageNonUTFUrls = false;
	public Bitmap downloadedBitmap = null;
	public int session_max_retries = MAX_RETRIES;
	
	
	/**
	 * Vaidate image results
	 */
	public enum ValidateResult{
		TARGET_LOST, IS_OK, DOES_NOT_EXIST, IS_CORRUPTED, IS_DOWLOADING
	}
	
	/**
	 * Initialize static fields
	 */
	private void InitializeStatics(){
		MAX_THREADS = DEFAULT_MAX_THREADS;
		// This resets this instance's session_max_retries to the current MAX_RETRIES. MAX_RETRIES
		// itself is not reset.
		session_max_retries = MAX_RETRIES;
		WAIT_FOR_RETRY = DEFAULT_WAIT_FOR_RETRY;
		CONNECTION_TIMEOUT = DEFAULT_CONNECTION_TIMEOUT;
		INITIAL_CONNECTION_TIMEOUT = DEFAULT_INITIAL_CONNECTION_TIMEOUT;
		MAX_SIMULTANEOUSLY_DOWNLOADS = DEFAULT_MAX_SIMULTANEOUSLY_DOWNLOADS;
		
		// A zero or negative denominator would divide by zero or give negative sizes when the
		// target size is computed.
		if(IMAGE_VIEW_SIZE_DENOMINATOR <= 0)
			IMAGE_VIEW_SIZE_DENOMINATOR = 2;
		
		if(IMAGE_SCREEN_SIZE_DENOMINATOR <= 0)
			IMAGE_SCREEN_SIZE_DENOMINATOR = 4;
		
		executorService = Executors.newFixedThreadPool(MAX_THREADS);
		
		initialized = true;
	}
	
	/**
	 * Stop the running thread to not influence the on screen view
	 */
	public void Stop(){
		try {
			if(thread != null)
				thread.interrupt();
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}

		try {
			synchronized (downloaders) { downloaders.remove(this); }
		} catch (Exception e) {
		}
		
		// Once set, every later DownloadImage, DownloadIt and CheckAgainLater call returns at
		// once. Only ResetCounters() clears it.
		threadStopped = true;
	}
	
	
	
	/**
	 * Stop all the pending imageloads and restart the thread pool
	 */
	public static void StopAllDownloads(){
		try {
			synchronized (downloaders) {
				// Stop() removes the downloader from this same list, so the index loop can skip
				// entries. The clear() below covers them.
				for (int i = 0; i < downloaders.size(); i++) {
					try {
						downloaders.get(i).Stop();
					} catch (Exception e) {
					}
				}
				
				downloaders.clear();
				
				// shutdownNow interrupts running tasks and a terminated executor rejects new work, so
				// a fresh pool is created for later downloads.
				runningDownloads -= executorService.shutdownNow().size();
				executorService = Executors.newFixedThreadPool(MAX_THREADS);
			}
			
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);		
		}
	}
	
	
	/**
	 * Thread Object in order to download the image file
	 */
	private class DownloadThread extends Thread{
		@Override
		public void run() {
			try {
				if(!DownloadProcess()){
					CheckAgainLater(true);
				}
				else{
					
					if(viewTarget != null){
						// ValidateImage sets the bitmap and calls the callbacks, so it must run on
						// the view's UI thread, not the pool thread.
						viewTarget.post(new Runnable(){ @SuppressWarnings("synthetic-access")
						@Override public void run() {
							try {
								switch (ValidateImage()) {
								case TARGET_LOST:
									Log.d("INVOKE CONTROLS.ExtendedImageDownloader", "Target lost for " + imageUrl);
									break;
									
								case DOES_NOT_EXIST:
									Log.d("INVOKE CONTROLS.ExtendedImageDownloader", "Image does not exists " + imageUrl);
									break;
									
								case IS_CORRUPTED:
									Log.d("INVOKE CONTROLS.ExtendedImageDownloader", "Image is corrupted " + imageUrl);
									CheckAgainLater(false);
									break;
									
								case IS_DOWLOADING:
									CheckAgainLater(false);
									break;
									
								default:
									break;
								}
							} catch (Exception e) {
								nvkErrorHandler.PrintError(e);
							}
						}});
					}
				}
			} catch (Exception e) {
				// Stops requested through Stop() arrive as the marker exception and are only
				// logged.
				String msg = e.getMessage()!=null ? e.getMessage().toString() : "";
				
				if(msg.contains("Thread interrupt command send")){
					Log.d("nvkImageDownloader", "Thread interrrted");
				}
				else{
					nvkErrorHandler.PrintError(e);
				}
			}
		}
	}

	
	
	private String initialTag = null;
	private int retryCounter = 0;
	private Looper threadLooper = null;
	private DownloadThread thread = null;
	private Runnable runnableRecheck;
	private boolean threadStopped = false;

	/**
	 * Download the image into the target view, retrying on failure
	 * @param viewTarget
	 * @param imageUrl
	 */
	public nvkImageDownloader DownloadImage(ImageView viewTarget, String imageUrl) { return DownloadImage(viewTarget, imageUrl, false); }
	public nvkImageDownloader DownloadImage(ImageView viewTarget, String imageUrl, Runnable onFinishRunnable) { this.onFinishRunnable = onFinishRunnable; return DownloadImage(viewTarget, imageUrl, false);}
	public nvkImageDownloader DownloadImage(ImageView viewTarget, String imageUrl, Handler.Callback onFinishCallback) { this.onFinishCallback = onFinishCallback; return DownloadImage(viewTarget, imageUrl, false);}
	public nvkImageDownloader DownloadImage(ImageView viewTarget, String imageUrl, boolean forceDownload) {  return DownloadImage(viewTarget, imageUrl, forceDownload, compressImageSize); }

	public nvkImageDownloader DownloadImage(ImageView viewTarget, String imageUrl, File downloadFile) { this.localFile = downloadFile; return DownloadImage(viewTarget, imageUrl); }
	public nvkImageDownloader DownloadImage(ImageView viewTarget, String imageUrl, boolean forceDownload, boolean compressImageSize) { return DownloadImage(viewTarget, imageUrl, forceDownload, compressImageSize, preferredWidth, preferredHeight); }
	public nvkImageDownloader DownloadImage(ImageView viewTarget, String imageUrl, boolean forceDownload, boolean compressImageSize, int preferredWidth, int preferredHeight) { return DownloadImage(viewTarget, imageUrl, forceDownload, compressImageSize, preferredWidth, preferredHeight, fadeInEffect); }
	public nvkImageDownloader DownloadImage(final ImageView viewTarget, final String imageUrl, final boolean forceDownload, final boolean compressImageSize, final int preferredWidth, final int preferredHeight, boolean fadeInEffect){
		try {
			// Removes any earlier registration so a recheck does not add the same downloader
			// twice.
			synchronized (downloaders) { if(downloaders.contains(this)) downloaders.remove(this); }
		} catch (Exception e2) {}
		
		//Do not continue if the downloader was stopped or there is no target
		if(threadStopped || viewTarget == null)
			return this;
		
		
		//In case that the Statics have not been initialized for some reason
		if(!initialized){
			InitializeStatics();
		}
		
		//Initialize local storage if not done already
		if(!nvkLocalFiles.isInitialized()){
			nvkLocalFiles.Initialize();
		}
		
		
		try {
			//In case that the viewTarget tag is initialised but now it is null or changed also stop all
			if(initialTag != null && viewTarget.getTag() != null){
				if(!initialTag.equals(viewTarget.getTag().toString())){ Log.d("INVOKE CONTROLS.ExtendedImageDownloader", "Target lost for " + imageUrl); return this;}
			}
		} catch (Exception e1) { nvkErrorHandler.PrintError(e1); }
		
		//Assign Actions in order to handle the main application thread
		retryCounter++;//Increase the call counter in order to use it further in recursive call
		//With this structure we can immediately recheck the integrity of the image
		if(retryCounter <= session_max_retries){
			if(retryCounter > 1){
				Log.e("INVOKE CONTROLS.ExtendedImageDownloader", "Rechecking number " + String.valueOf(retryCounter) + " for image " + imageUrl);
			}
			synchronized (downloaders) { downloaders.add(this); }
			
			try {
				//Basic actions
				viewTarget.setTag(imageUrl);//This way helps me check again if the target has changed after completing the image loading 
				this.viewTarget = viewTarget;
				this.imageUrl = imageUrl;
				this.compressImageSize = compressImageSize;
				this.preferredWidth = preferredWidth;
				this.preferredHeight = preferredHeight;
				
				// This matches the imageUrl tag set just above. Later checks compare the view's
				// tag with it to detect that the view was reused for another image.
				this.initialTag = viewTarget.getTag().toString();
			
				// Captures the current arguments so a delayed recheck repeats exactly this
				// request. It does not pass fadeInEffect.
				runnableRecheck = new Runnable() {
					@Override public void run() {
						try {
							DownloadImage(viewTarget, imageUrl, forceDownload, compressImageSize, preferredWidth, preferredHeight);
						} catch (Exception e) { nvkErrorHandler.PrintError(e); }
					}};
					
					try {
						// The view is marked recyclable so clearing it can release the previous
						// bitmap before the new one loads.
						if(this.viewTarget instanceof nvkImageView) ((nvkImageView)this.viewTarget).can_recycle = true;
						this.viewTarget.setImageBitmap(null);
						if(this.viewTarget instanceof nvkImageView) ((nvkImageView)this.viewTarget).can_recycle = true;
					} catch (Exception e1) { }
					
					//Create the file fullname based on the url
					if(localFile == null){
						// The cache name comes from the MD5 of the URL, so every downloader for
						// the same URL shares one file.
						localFile = new File(nvkLocalFiles.CacheDirectory + nvkLocalFiles.FILES_PREFIX + nvkLocalFiles.MD5Filename(imageUrl));
					}
					
					//Validate if the file already downloaded and correct then render it without starting a new thread
					if(!forceDownload){
						switch (ValidateImage()) {
						case TARGET_LOST:
						case IS_OK:
							break;
							
						case IS_DOWLOADING:
							CheckAgainLater(false);
							break;
							
						default: // DOES_NOT_EXIST and IS_CORRUPTED
							//Start the download
							DownloadIt();
							break;
						}
					}
					else{
						//However even if forced but already downloading do not allow to start a new thread!
						if(ValidateImage() == ValidateResult.IS_DOWLOADING){
							CheckAgainLater(false);
						}
						else{
							//Otherwise start the download
							DownloadIt();
						}
					}
					
			} catch (Exception e1) {
				nvkErrorHandler.PrintError(e1);
			}
		}
		
		return this;
	}

	/**
	 * Add the job in queue to retry later
	 */
	private void CheckAgainLater(boolean decreaseRetries) {
		try {
			synchronized (downloaders) { if(downloaders.contains(this)) downloaders.remove(this); }
		} catch (Exception e) {
			
		}
		
		if(threadStopped) return;
		
		// The log rounds down to whole seconds, so a wait under 1000 ms shows as 0.
		Log.e("INVOKE CONTROLS.ExtendedImageDownloader", "Will check again in " + String.valueOf((int)(WAIT_FOR_RETRY /1000)) + " secs for image " + imageUrl);
			
		try {
			// Runs runnableRecheck on the view's thread after WAIT_FOR_RETRY ms. This re-enters
			// DownloadImage, which counts as another retry.
			viewTarget.postDelayed(runnableRecheck, WAIT_FOR_RETRY);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Verify file Integrity
	 */
	private ValidateResult ValidateImage(){ return ValidateImage(false); }
	private ValidateResult ValidateImage(boolean fadeEffect){
		
		try {
			synchronized (downloaders) { if(downloaders.contains(this)) downloaders.remove(this); }
		} catch (Exception e) {}
		
		//In case that the viewTarget tag is initialised but now it is null or changed also stop all
		if(initialTag == null) return ValidateResult.TARGET_LOST;
		
		// Only a changed tag counts as a lost target; a view whose tag is now null still passes
		// this check and keeps receiving the image.
		if(viewTarget == null || (viewTarget != null && viewTarget.getTag() != null) && !initialTag.equals(viewTarget.getTag().toString())){ 
			return ValidateResult.TARGET_LOST;
		}
		
		ValidateResult retVal = ValidateResult.DOES_NOT_EXIST;

		FileInputStream fis = null;
		
		try { 
			//A missing file may still be in progress
			if(!localFile.exists()){
				// A sibling ".downloading" file means another download of the same URL is still
				// writing, so the caller waits instead of starting a second one.
				return new File(localFile.toString()+".downloading").exists() ? ValidateResult.IS_DOWLOADING : ValidateResult.DOES_NOT_EXIST;
			}
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			// RGB_565 uses 2 bytes per pixel, half of ARGB_8888, so there is no alpha channel.
			options.inPreferredConfig = Bitmap.Config.RGB_565;  
			
			//If I have set the preferred width height for dimensiosn first priority
			int preferred_width = preferredWidth > 0 ? preferredWidth : (viewTarget.getWidth() > 0 ? Math.min(viewTarget.getWidth() / view_denominator, nvkMetrics.screenWidth / screen_denominator) : nvkMetrics.screenWidth / screen_denominator);
			int preferred_height = preferredHeight > 0 ? preferredHeight : (viewTarget.getHeight() > 0 ? Math.min(viewTarget.getHeight() / view_denominator, nvkMetrics.screenHeight / screen_denominator) : nvkMetrics.screenHeight / screen_denominator);
			// If either target dimension is zero, sampling is skipped and the full-size image is
			// decoded.
			boolean isComptabile = preferred_width > 0 && preferred_height > 0;
			Bitmap bmp = null;
			
			//Try to create bitmap instance in case of instance exception return as corrupted
			if(compressImageSize && isComptabile){
				bmp = nvkBitmaps.decodeSampledBitmap(options, localFile, preferred_width, preferred_height);
			}
			else{
				fis = new FileInputStream(localFile);
				bmp = BitmapFactory.decodeStream(fis, null, options);
			}
			
			downloadedBitmap = bmp;
			
			if(fis!= null){
				try { fis.close(); } catch (Exception e) { }
			}

			
			// A null decode result marks the file as corrupted, and the callers then schedule a
			// recheck.
			retVal = bmp != null ? ValidateResult.IS_OK : ValidateResult.IS_CORRUPTED;
			
			//In case that the image is correct, then render it and update the UI
			if(retVal == ValidateResult.IS_OK){
				if(viewTarget instanceof nvkImageView) ((nvkImageView)viewTarget).RecycleImage();
				// A bitmap already recycled cannot be drawn, so the view is cleared instead.
				if(bmp.isRecycled()) viewTarget.setImageBitmap(null); else viewTarget.setImageBitmap(bmp);
				if(viewTarget instanceof nvkImageView) ((nvkImageView)viewTarget).can_recycle = true;
				//Store the dimensions and finish the download calling callback if needed
				try { imageWidth = bmp.getWidth(); imageHeight = bmp.getHeight();} catch (Exception e) {}
				
				if(fadeEffect){
					FadeIn();
				}
				
				//Call the finish callback if is set
				if(onFinishRunnable != null) 
					try { onFinishRunnable.run(); } catch (Exception e) { nvkErrorHandler.PrintError(e); }

				//Pass the bitmap and intTag to the callback
				if(onFinishCallback != null){
					// The callback receives the bitmap in obj and intTag in arg1.
					try {
						Message msg = new Message();
						msg.obj = bmp;
						msg.arg1 = intTag;
						onFinishCallback.handleMessage(msg);
					} catch (Exception e) { nvkErrorHandler.PrintError(e); }
				}
			}
		} catch (Exception e) { retVal = ValidateResult.IS_CORRUPTED; }
		
		if(fis!= null){
			try { fis.close(); } catch (Exception e) { }
		}

		try {
			synchronized (downloaders) { downloaders.remove(this); }
		} catch (Exception e) {}
		
				
		return retVal;
	}

	
	/**
	 * Perform the basic tasks of Downloading
	 * 
	 */
	private void DownloadIt(){
		if(threadStopped) return;
		
		if(downloadingDrawableResourceId != 0){
			try { viewTarget.setImageResource(downloadingDrawableResourceId); } catch (Exception e) {	}
		}
		
		// Global cap on running downloads. Over the cap the job is only re-queued and the counter
		// is not incremented.
		synchronized (downloaders) {
			if(runningDownloads >= MAX_SIMULTANEOUSLY_DOWNLOADS){
				CheckAgainLater(true);
				return;
			}
			else{
				runningDownloads++;
			}
		}
		
		thread = new DownloadThread();
		executorService.submit(thread);
	}
	
	
	/**
	 * Start Downloading the file
	 */
	private boolean DownloadProcess(){
		if(threadStopped){
			synchronized (downloaders) { runningDownloads--; }
			return false;
		}
		
		//Define and initialise the required objects
		boolean has_error = false;
		File localFileDownloading = null;
		
		URL url;
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		OutputStream fileWriter = null;
		
		try {
			localFileDownloading = new File(localFile.toString()+".downloading");
			
			//Connect to the URL to download the file
			url = new URL(manageNonUTFUrls ? nvkStrings.encodeFullUrl(imageUrl) : imageUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			// The first attempt uses the shorter timeout (3500 ms by default) so a slow host fails
			// fast. Retries get the longer one (12000 ms).
			urlConnection.setConnectTimeout(retryCounter <= 1 ?  INITIAL_CONNECTION_TIMEOUT :  CONNECTION_TIMEOUT);
			urlConnection.setReadTimeout(retryCounter <= 1 ? INITIAL_CONNECTION_TIMEOUT : CONNECTION_TIMEOUT);
			in = new BufferedInputStream(urlConnection.getInputStream());
			fileWriter= new FileOutputStream(localFileDownloading);

			byte data[] = new byte[1024];
			int count;
			
			// Reading stops early when Stop() sets threadStopped. The check below then turns this
			// into an error so the partial file is discarded.
			while ((count = in.read(data)) > 0 && !threadStopped) {
				fileWriter.write(data, 0, count);
			}

			fileWriter.flush();

			//Close streams and connection
			fileWriter.close();
			in.close();
			urlConnection.disconnect();
			
			// This message text is matched in DownloadThread.run and in the catch below to tell a
			// requested stop apart from a real error. Both places must keep the same wording.
			if(threadStopped) throw new Exception("Thread interrupt command send");
			
			// The data is written under the ".downloading" name and renamed only when complete, so
			// ValidateImage never decodes a half-written file.
			localFileDownloading.renameTo(localFile);
			
			// The counter is decremented on success here and on failure in the catch, balancing
			// the increment in DownloadIt.
			synchronized (downloaders) { runningDownloads--; }
			
		} catch (Exception e) {
			if(e instanceof SocketTimeoutException){
				Log.e("ImageDownloader", "Socket Timeout. Retrying...");
			}
			else{
				String msg = e.getMessage()!=null ? e.getMessage().toString() : "";
				if(msg.equals("Thread interrupt command send")){
					Log.e("ImageDownloader", "Thread interrupted");
				}
				else{
					nvkErrorHandler.PrintError(e);
				}
			}
			
			has_error = true;
			
			if(fileWriter != null) try { fileWriter.close(); } catch (Exception e1) {}
			if(in != null) try { in.close(); } catch (Exception e1){}
			if(urlConnection != null) try { urlConnection.disconnect(); } catch (Exception e1) {}
			// On any failure both the final and the partial file are removed, so the next
			// validation reports DOES_NOT_EXIST and downloads again.
			if(localFile!= null) try { localFile.delete(); } catch (Exception e1) {	}
			if(localFileDownloading!= null) try { localFileDownloading.delete(); } catch (Exception e1) {}
			
			synchronized (downloaders) { runningDownloads--; }
		}
		
		return !has_error;
		
	}


	private void FadeIn(){
		try {
			AlphaAnimation animFade = new AlphaAnimation(0f, 1f);
			// A 300 ms fade from transparent to opaque. fillAfter keeps the final opaque state.
			animFade.setDuration(300);
			animFade.setRepeatCount(0);
			animFade.setFillAfter(true);
			viewTarget.startAnimation(animFade);
		} catch (Exception e) {/*disable a non-important error*/}
	}
	
	
	/**
	 * Set the fadein effect in downloader
	 */
	public nvkImageDownloader setFadeEffect(boolean value){
		fadeInEffect = value;
		return this;
	}
	
	public File downloadedFile(){ return localFile; }
	
	
	/**
	 * Needed before reusing this instance after Stop() or after the retries run out.
	 */
	public void ResetCounters(){
		retryCounter = 0;
		threadStopped = false;
	}
	
	/**
	 * These override the static denominators for this instance only. Values must be positive,
	 * because they are used as divisors.
	 */
	public nvkImageDownloader setSessionDenominators(int view_denominator, int screen_denominator){
		this.view_denominator = view_denominator;
		this.screen_denominator = screen_denominator;
		return this;
	}
	
	public nvkImageDownloader setPreferredDimensions(int width, int height){
		this.preferredWidth = width;
		this.preferredHeight = height;
		return this;
	}
	
	/**
	 * This applies to this instance's counter, which starts at 0 and is never reset except by
	 * ResetCounters().
	 */
	public nvkImageDownloader setSessionMaxRetries(int max_retries){
		this.session_max_retries = max_retries;
		return this;
	}
}
