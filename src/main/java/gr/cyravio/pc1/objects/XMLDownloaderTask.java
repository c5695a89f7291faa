/*
 * Downloads one URL on a background thread into a timestamped cache file, then exposes the body as
 * a stream over that file, as a string, or as a copy at a path the caller gives. The progress
 * dialog is shown in onPreExecute and dismissed in onPostExecute or onCancelled. The caller's
 * runnables are hooked in at each stage: pre-execute, success, error and cancel. Setters must be
 * called before execute, and the getResultAs methods are meant to be read from the success
 * runnable, since they return null once the task is cancelled. A failed download shows the
 * NO_NETWORK fragment and deletes the temp and target files.
 */
package gr.cyravio.pc1.objects;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;

import gr.cyravio.pc1.R;
import gr.cyravio.pc1.statics.ExtendedFragmentManager;
import gr.cyravio.statics.nvkDialogs;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkLocalFiles;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class XMLDownloaderTask extends AsyncTask<String, Integer, String>
{
	/**
	 * Chooses what doInBackground prepares beyond the stream over the temp file, which is opened
	 * whatever the type.
	 */
	public enum ReturnType { stringContents, streamContents, fileContents }
	
    private InputStream			inputStream;
	private Runnable			onExecuteRunnable, onCancelledRunnable = null, OnPreExecuteRunnable = null, OnErrorRunnable = null;
	private Activity			activity;
	private String				filename = null;
	private ReturnType			returnType;
	private String				resultString = "";
	/**
	 * pdStatus decides whether onPreExecute swaps in the progress dialog from nvkDialogs.
	 */
	private Boolean				pdStatus = true, pdNoDismiss = false;
	public Dialog				pd;
	public String				pdTitle, pdMessage;
	private File				tmpFile;
	
	//contructors
	public XMLDownloaderTask(Activity activity)
	{
		// Leaves returnType null, so neither the string branch nor the fileContents branch runs
		// unless setFilename supplies a target.
		this(activity, null, null);
	}
	
	public XMLDownloaderTask(Activity activity, Runnable onExecuteRunnable)
	{
		this(activity, onExecuteRunnable, ReturnType.streamContents, null);
	}
	
	public XMLDownloaderTask(Activity activity, Runnable onExecuteRunnable, ReturnType returnType)
	{
		this(activity, onExecuteRunnable, returnType, null);
	}
	
	public XMLDownloaderTask(Activity activity, Runnable onExecuteRunnable, ReturnType returnType, String filename)
	{
		this.onExecuteRunnable	= onExecuteRunnable;
		this.activity			= activity;
		this.filename			= filename;
		// The millisecond suffix keeps the temp names of tasks created at different times apart.
		tmpFile 				= new File(nvkLocalFiles.CacheDirectory + nvkLocalFiles.FILES_PREFIX + "downloader" +  String.valueOf(System.currentTimeMillis()));
		this.returnType			= returnType;
		
		pdTitle			= (activity.getResources().getString(R.string.progress_wait_title));
		pdMessage		= (activity.getResources().getString(R.string.progress_wait_message));
		// A plain cancelable dialog, so pd is not null even when pdStatus is false and
		// onPreExecute does not replace it.
		pd				= new Dialog(activity);
		pd.setCancelable(true);
	}
    

	
	@Override
	protected String doInBackground(String... pathReference) {
	  // Stays null when the task was cancelled before it started or when any exception is thrown,
	  // and onPostExecute treats null as a network failure.
	  String result = null;
	  if(!isCancelled()) {
		  try
		  {
			  URL currentPageUrl = new URL(pathReference[0]);
			  HttpURLConnection urlConnection = (HttpURLConnection) currentPageUrl.openConnection();
			  InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			  
			    int len;
			    OutputStream outputStream = new FileOutputStream(tmpFile);

			    byte[] buffer = new byte[1024];
			    // read returns -1 at end of stream. A cancel stops the copy early, but the rest of
			    // the method still runs, and AsyncTask then calls onCancelled instead of
			    // onPostExecute.
			    while ((len = in.read(buffer)) > 0 && !isCancelled()) {

			        outputStream.write(buffer, 0, len);
			    }

			    outputStream.flush();
			    outputStream.close();
			    urlConnection.disconnect();
			
				// Opened before the temp file is deleted, so getResultAsStream has the downloaded
				// bytes after success.
				inputStream = new FileInputStream(tmpFile);
				
				// stringContents wins over a set filename. Otherwise the single | makes a copy for
				// fileContents or whenever filename is non-null, so streamContents plus
				// setFilename still writes the file.
				if (returnType == ReturnType.stringContents)
					resultString = readFileContents(tmpFile);
				else if (returnType == ReturnType.fileContents | filename != null)
					storeResultToFile(filename);
		  }
		  catch (Exception e) {
		    // The temp file is left in place here; onPostExecute deletes it when it gets the null
		    // result.
		    nvkErrorHandler.PrintError(e);
		    return result;
		  }
	    try {
	    	tmpFile.delete();
	    } catch (Exception ex) {	    }
		  result = EXECUTION_SUCCESSFUL;
	  }
	  return result;
	}
	
    @Override
    protected void onPreExecute() {
    	if (pdStatus)
    		pd = nvkDialogs.ProgressDialog(activity,R.layout.dialog_loading,pdMessage);

		try {
			if (OnPreExecuteRunnable != null)
				OnPreExecuteRunnable.run();
		} catch (Exception e) { }
	}
	
	@Override
	protected void onPostExecute(String result) {
		if (!isCancelled()) {
			
		  // Null means doInBackground failed. The error runnable runs first, outside the try; then
		  // the dialog closes, the NO_NETWORK fragment is shown, and both files are removed.
		  if(result == null) {
			  if (OnErrorRunnable != null) {
				  OnErrorRunnable.run();
			  }
		        try {
					if (pd.isShowing())
						pd.dismiss();
					ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.NO_NETWORK, null, null);

					// tmpfiles
					if (filename != null)
						new File(filename).delete();
					if (tmpFile != null) {
						tmpFile.delete();
					}
				} catch (Exception ex) {
				}

		    } else if(!result.equalsIgnoreCase(EXECUTION_SUCCESSFUL)) {
				  try {
					  if (pd.isShowing())
						  pd.dismiss();
				  } catch (Exception e) {
				  }
				  if (OnErrorRunnable != null) {
					  OnErrorRunnable.run();
				  }
		    } else {
				  // A throwing success runnable is turned into an error plus cancel(true), after
				  // which both getResultAs methods return null.
				  try {
					  if (onExecuteRunnable != null)
						  onExecuteRunnable.run();
				  } catch (Exception e) {
					  nvkErrorHandler.PrintError(e);
					  if (OnErrorRunnable != null) {
						  OnErrorRunnable.run();
					  }
					  cancel(true);
				  }
				  try {
					  // pdNoDismiss lets the caller keep the progress dialog up after success; the
					  // error paths always dismiss it.
					  if (!pdNoDismiss && pd.isShowing())
						  pd.dismiss();
				  } catch (Exception e) {
				  }
		    }
		}
	}

	/**
	 * Null once cancelled. Otherwise it is the stream opened in doInBackground, which is null
	 * until a download finishes.
	 */
	public InputStream getResultAsStream()
	{
		return isCancelled() ? null : inputStream;
	}

	public String getResultAsString()
	{
		// Empty unless the return type was stringContents.
		return isCancelled() ? null : resultString;
	}
	
	/**
	 * Copy failures are thrown to the caller; false means only that the task was
	 * already cancelled.
	 */
	private boolean storeResultToFile(String filename) throws IOException
	{
		
		if (!isCancelled()) {
			OutputStream fileWriter = null;
			InputStream inputStreamFile = null;
			try { 
				int read;
				// Overwrites any existing file at filename with the full content of the temp file.
				fileWriter = new FileOutputStream(new File(filename));
				inputStreamFile = new FileInputStream(tmpFile);
				byte[] buffer = new byte[2048];
				while ((read = inputStreamFile.read(buffer)) > 0) {
					fileWriter.write(buffer, 0, read);
				}
				fileWriter.flush();
			} finally {
				// A close failure on the input is ignored, while a close failure on the output
				// propagates as the IOException.
				try {
					if (inputStreamFile != null)
						inputStreamFile.close();
				} catch (IOException e) { }
				if (fileWriter != null)
					fileWriter.close();
			}
		} else
			return false;
		
		return true;
	}
	
	@Override
	protected void onCancelled() {
		try {
			if (onCancelledRunnable != null)
				onCancelledRunnable.run();
		} catch (Exception e) { }
		try {
			if (pd.isShowing())
	        	pd.dismiss();
		} catch (Exception e) { }

		// The target copy is removed along with the temp file, so a cancelled task leaves no
		// partial output.
		if (filename != null) {
			try {
				new File(filename).delete();
			} catch (Exception e) { }
		}

		if (tmpFile != null) {
			try {
				tmpFile.delete();
			} catch (Exception ex) { }
		}
	}

	public void setOnCancelledRunnable(Runnable onCancelledRunnable)
	{
		this.onCancelledRunnable = onCancelledRunnable;
	}
	
	public void setOnPreExecuteRunnable(Runnable OnPreExecuteRunnable)
	{
		this.OnPreExecuteRunnable = OnPreExecuteRunnable;
	}
	
	public void setOnErrorRunnable(Runnable OnErrorRunnable)
	{
		this.OnErrorRunnable = OnErrorRunnable;
	}
	
	public void setProgressBarStatus(Boolean pdStatus)
	{
		this.pdStatus = pdStatus;
	}
	
	public void setProgressBarNoDismiss(Boolean pdNoDismiss)
	{
		this.pdNoDismiss = pdNoDismiss;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

    /**
     * Reads the whole file through FileReader, which uses the platform default charset. Any
     * failure yields an empty string instead of an exception.
     */
    private String readFileContents(File file)     
    { 
        String contents = ""; 

        try
        {
            StringBuffer fileData = new StringBuffer(1000); 
            BufferedReader reader = new BufferedReader(new FileReader(file));
            char[] buf = new char[1024];
            int numRead = 0;
            while((numRead = reader.read(buf)) != -1)
            { 
                String readData = String.valueOf(buf, 0, numRead);
                fileData.append(readData); 
                buf = new char[1024];
            } 
            reader.close();
            contents = fileData.toString();
        }
        catch (Exception e) { }
        
        return contents;
    }
    
  	/**
  	 * Compared ignoring case in onPostExecute to pick the success branch.
  	 */
  	private static final String EXECUTION_SUCCESSFUL = "Successful";
}
