package gr.cyravio.objects;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkLocalFiles;
import gr.cyravio.statics.nvkStrings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * A class which implements the thread which loads images in the background.
 * */
@SuppressLint("HandlerLeak")
public class nvkImageDownloaderSimple
{
	/**
	 * Default number of retries for downloading an image.
	 */
	private static final int DEFAULT_MAX_RETRIES = 5;
	/**
	 * Default time to wait between download retires.
	 */
	private static final long DEFAULT_WAIT_FOR_RETRY = 1000;
	/**
	 * Default connection time-out.
	 */
	private static final int DEFAULT_CONNECTION_TIMEOUT = 12000;
	/**
	 * Default initial connection time-out.
	 */
	private static final int DEFAULT_INITIAL_CONNECTION_TIMEOUT = 3500;
	/**
	 * Weather or not to encode non-UTF urls (Greek, etc.).
	 */
	private static final boolean DEFAULT_MANAGE_NON_UTF_URLS = false;
	/**
	 * Number of retries for downloading an image.
	 */
	public static int MAX_RETRIES = DEFAULT_MAX_RETRIES;
	/**
	 * Time to wait between download retires.
	 */
	public static long WAIT_FOR_RETRY = DEFAULT_WAIT_FOR_RETRY;
	/**
	 * Connection time-out.
	 */
	public static int CONNECTION_TIMEOUT = DEFAULT_CONNECTION_TIMEOUT;
	/**
	 * Initial Connection time-out.
	 */
	public static int INITIAL_CONNECTION_TIMEOUT = DEFAULT_INITIAL_CONNECTION_TIMEOUT;
	/**
	 * The local file to store the information to (complete path).
	 */
	public File localFile;
	/**
	 * The url to load the image from.
	 */
	private String imageUrl = "";
	/**
	 * Weather or not to encode non-UTF urls (Greek, etc.).
	 */
	public boolean manageNonUTFUrls = DEFAULT_MANAGE_NON_UTF_URLS;
	/**
	 * Runnable to be executed when the download is complete.
	 */
	private Runnable onFinishRunnable;
	/**
	 * The number of times the downloader will retry to download the image.
	 */
	private int retryCounter = 0;
	/**
	 *  Runnable to be executed when the downloader will retry to download the image.
	 */
	private Runnable runnableRecheck;
	/**
	 * The thread of the downloader. 
	 */
	private Thread thread = null;
	/**
	 * Weather or not to stop (and never run) the thread.
	 */
	private boolean threadStopped = false;
	/**
	 * Handler used instead of Activity.RunOnUIThread...
	 */
	private Handler handler = new Handler();
	/**
	 * The list with all the running downloaders.
	 */
	private static ArrayList<nvkImageDownloaderSimple> downloaders = new ArrayList<nvkImageDownloaderSimple>();
	
	/**
	 * Starts or restarts an asynchronous download. Each call counts as one attempt, and once
	 * MAX_RETRIES is passed it returns without doing anything until ResetCounters() is called. If
	 * the file exists and forceDownload is false, only onFinishRunnable is posted.
	 */
	public void DownloadImage(final String imageUrl,final boolean forceDownload, final Runnable onFinishRunnable)
	{
		// Removing the entry first keeps one list entry per downloader when a retry calls this
		// method again.
		try
		{
			///remove old one 
			if(downloaders.contains(this)) downloaders.remove(this);
		}
		catch(Exception ex)
		{
		}
		
		this.onFinishRunnable = onFinishRunnable;
		//do nothing if had called Stop()
		if(threadStopped) return;
		//initialize if not initialized
		if(!nvkLocalFiles.isInitialized()) nvkLocalFiles.Initialize();

		// The counter is increased before the check, so with MAX_RETRIES 5 the sixth call returns.
		// A recheck via CheckAgainLater(false) also uses up an attempt.
		retryCounter++;
		
		//stop if failed too many times
		if(retryCounter > MAX_RETRIES) return;
		if(retryCounter > 1) Log.e("INVOKE CONTROLS.ExtendedImageDownloaderSimple", "Rechecking number " + String.valueOf(retryCounter) + " for image " + imageUrl);
		
		// The entry stays in the list after the download finishes, until Stop(),
		// StopAllDownloads() or the next call removes it.
		downloaders.add(this);
		// A file named localFile plus ".downloading" marks a transfer in progress. While it
		// exists, this call waits WAIT_FOR_RETRY ms and tries again instead of starting a second
		// download of the same file.
		try
		{
			//set the image url
			this.imageUrl = imageUrl;
           //the runnable which will be called when a retry for the thread is needed
            runnableRecheck = new Runnable()
		    {
		    	@Override
		        public void run()
		        {
		        	// Looper.prepare() throws if the thread already has a looper; that is ignored
		        	// so the retry runs either way.
		        	try{ Looper.prepare(); } catch(Exception ex) {}
		        	try
		        	{
		        		// Uses the url, flag and callback captured from the call that created this
		        		// runnable.
		        		DownloadImage(imageUrl,forceDownload,onFinishRunnable);
		        	}
		        	catch(Exception ex)
		        	{
		        		nvkErrorHandler.PrintError(ex);
		        	}
		        }
		    };
          ///if not the file param already passed
           if(localFile == null) localFile = new File(nvkLocalFiles.CacheDirectory + nvkLocalFiles.FILES_PREFIX + nvkLocalFiles.MD5Filename(imageUrl));
           //check if the file exists
           if((!forceDownload) && (localFile.exists()))
           {
	           // Posted through handler, so the callback runs on the thread that created this
	           // object, not on the download thread.
	           if(onFinishRunnable != null) handler.post(onFinishRunnable);
        	}
	        //another download of the same file is in progress, check again later
	        else if(new File(localFile.toString() + ".downloading").exists()) CheckAgainLater(false);
	        else DownloadIt();
		}
		catch(Exception ex)
		{
			nvkErrorHandler.PrintError(ex);
		}
	}
	/**
	 * Downloads the image synchronously (in the current thread), without retries, etc.
	 * @param imageUrl the url which will be downloaded
	 */
	public void DownloadImage_Sync(String imageUrl)
	{
		DownloadImage_Sync(imageUrl,false);
	}
	/**
	 * Downloads the image synchronously (in the current thread), without retries, etc.
	 * @param imageUrl the url which will be downloaded
	 * @param forceDownload weather or not to force download, even if file exists
	 */
	public void DownloadImage_Sync(String imageUrl,boolean forceDownload)
	{
		DownloadImage_Sync(imageUrl,forceDownload,null);
	}

	
	/**
	 * Downloads the image synchronously (in the current thread), without retries, etc.
	 * @param imageUrl the url which will be downloaded
	 * @param forceDownload weather or not to force download, even if file exists
	 * @param local_file the path where the file will be saved
	 */
	public void DownloadImage_Sync(String imageUrl,boolean forceDownload,String local_file)
	{
		//initialize if not initialized
		if(!nvkLocalFiles.isInitialized()) nvkLocalFiles.Initialize();
		// Unlike DownloadImage, this runs ActualDownload on the calling thread and blocks it for
		// the whole transfer. Android rejects network access on the main thread.
		try
		{
			//set the image url
			this.imageUrl = imageUrl;
			
	        ///if not the file param already passed
	        if(localFile == null)
	        {
	        	// local_file is used only when localFile has not been set by an earlier call.
	        	if(local_file != null) localFile = new File(local_file);
	        	else localFile = new File(nvkLocalFiles.CacheDirectory + nvkLocalFiles.FILES_PREFIX + nvkLocalFiles.MD5Filename(imageUrl));
	        }
           //check if the file exists
           if((!forceDownload) && (localFile.exists()))
           {
	           if(onFinishRunnable != null) handler.post(onFinishRunnable);
        	}
	        //another download of the same file is in progress, check again later
	        else if(new File(localFile.toString() + ".downloading").exists()) CheckAgainLater(false);
	        else ActualDownload();
		}
		catch(Exception ex)
		{
			nvkErrorHandler.PrintError(ex);
		}
	}

	/**
	 * Checks again later for a completed download.
	 * @param decreaseRetries weather or not to decrease the number of retries
	 */
	private void CheckAgainLater(boolean decreaseRetries)
	{
		if(threadStopped) return;
		// Integer division: 1000 ms logs as 1 sec, and anything under 1000 ms logs as 0.
		Log.e("INVOKE CONTROLS.ExtendedImageDownloaderSimple", "Will check again in " + String.valueOf((int)(WAIT_FOR_RETRY / 1000)) + " secs for image " + imageUrl);
		// Gives the attempt back, because the recheck calls DownloadImage, which increases the
		// counter again.
		if(decreaseRetries) retryCounter--;
		try{ Looper.prepare(); } catch(Exception ex) {}
		try{ handler.postDelayed(runnableRecheck, WAIT_FOR_RETRY); } catch(Exception ex) {}
	}

	/**
	 * Used to start the actual downloading thread.
	 */
	private void DownloadIt()
	{

		if(threadStopped) return;

		try{ Looper.prepare(); } catch(Exception ex) {}
		// A new thread is started for each attempt. The reference is kept so Stop() can interrupt
		// it.
		thread = new Thread(new Runnable()
        {
			@Override
			public void run()
			{
				try{ Looper.prepare(); } catch(Exception ex) {}
				ActualDownload();
				
			}
        });
		
		thread.start();
			
	}

	/**
	 * Called from the thread of the downloader, to perform the actual download.
	 */
	private void ActualDownload()
	{
		//do nothing if the thread was stopped
		if(threadStopped) return;
	    
	    // Declared outside the try so the catch can close and delete whatever was opened.
	    File localFileDownloading = null;
	    URL url = null;
	    HttpURLConnection urlConnection = null;
	    InputStream in = null;
	    OutputStream fileWriter = null;
	    
		// Data goes to the ".downloading" file and is renamed to localFile only when complete.
		// This way localFile is never half-written, and the marker tells other downloaders of the
		// same url to wait.
		try
		{
           //initialize the temporary file used while downloading
           localFileDownloading = new File(localFile.toString() + ".downloading");
           //initialize the url for the connection
           url = new URL(manageNonUTFUrls ? nvkStrings.encodeFullUrl(imageUrl) : imageUrl);
           //get the url connection
           urlConnection = (HttpURLConnection) url.openConnection();
           urlConnection.setRequestProperty("Connection", "Close");
           // The first attempt (retryCounter 0 or 1) uses 3500 ms for connect and read. Later
           // retries use 12000 ms.
           urlConnection.setConnectTimeout(retryCounter <=1 ? INITIAL_CONNECTION_TIMEOUT : CONNECTION_TIMEOUT); // shorter time-out on the first try
           urlConnection.setReadTimeout(retryCounter <=1 ? INITIAL_CONNECTION_TIMEOUT : CONNECTION_TIMEOUT); // shorter time-out on the first try
           //get their input stream
           in = new BufferedInputStream(urlConnection.getInputStream());
		       
		   //create the file
           fileWriter = new FileOutputStream(localFileDownloading);
           // Copies in 1 KB chunks. Checking threadStopped between chunks is what lets Stop() end
           // a running copy.
           byte[] buffer = new byte[1024];
           int bufferLength = 0; //used to store a temporary size of the buffer
           //write the response to the File
           while((bufferLength = in.read(buffer)) > 0 && (!threadStopped))
           {
           	fileWriter.write(buffer, 0, bufferLength);
           }
           fileWriter.flush();

           //Close all the opened objects
           fileWriter.close();
           in.close();
           urlConnection.disconnect();
           
           //don't allow getting done if stopped...
           if(threadStopped)
           {
        	   // The partial file is dropped so a stopped download is never renamed into place.
        	   localFileDownloading.delete();
        	   return;
           }
           else
           {
	           //move the completed download to its final name
	           localFileDownloading.renameTo(localFile);
	           
	           //attach its runnable if needed
	           if(onFinishRunnable != null) handler.post(onFinishRunnable);
           }
			
		}
		catch(Exception ex)
		{
			nvkErrorHandler.PrintError(ex);
			//try to close if exceptioned not opened objects...
			try { fileWriter.close(); } catch(Exception exc) {}
			try { in.close(); } catch(Exception exc) {}
			try { urlConnection.disconnect(); } catch(Exception exc) {}
			
			//delete local file (will be updated again when reactivator will call the image loader)
           	try
           	{
           		// On failure both the target and the partial file are removed, so a later call
           		// downloads again instead of using a broken file.
           		localFile.delete();
           	}
           	catch(Exception exc) {}				
           	try
           	{
           		localFileDownloading.delete();
           	}
           	catch(Exception exc) {}				
		}
	}

	/**
	 * Stops the downloader; cannot be started again.
	 */
	public void Stop()
	{
		try
		{
			// interrupt() does not break a blocking socket read; the threadStopped flag checked in
			// the copy loop ends the transfer.
			if(thread != null) thread.interrupt();
		}
		catch(Exception ex)
		{
			nvkErrorHandler.PrintError(ex);
		}
		try
		{
			downloaders.remove(this);
		}
		catch(Exception ex)
		{
		}
		// Once set, every entry point returns early until ResetCounters() clears it.
		threadStopped = true;
	}

	/**
	 * Stop all running downloads.
	 */
	public static void StopAllDownloads()
	{
    	//iterate backwards, as Stop() removes the downloader from the list
    	for(int i = downloaders.size() - 1; i >= 0; i--)
    	{
    		try
    		{
    			downloaders.get(i).Stop();
    		}
    		catch(Exception ex)
    		{
    		}
    	}
    	// Also drops entries whose Stop() threw before removing them.
    	downloaders.clear();
	}
	/**
	 * Returns the file pointer to the downloaded (local file). 
	 * @return the downloaded file pointer
	 */
	public File downloadedFile()
	{
		return localFile;
	}
	/**
	 * Resets the downloaded counters (should be called if downloader is to be re-used).
	 */
	public void ResetCounters()
	{
		retryCounter = 0;
		threadStopped = false;
	}
}
