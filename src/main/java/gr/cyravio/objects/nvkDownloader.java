package gr.cyravio.objects;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import gr.cyravio.statics.nvkActivities;
import gr.cyravio.statics.nvkCompatibility;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkGeneral;
import gr.cyravio.statics.nvkLocalFiles;
import gr.cyravio.statics.nvkMetrics;
import gr.cyravio.statics.nvkStrings;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

@SuppressLint( { "DefaultLocale", "HandlerLeak", "deprecation" } )
public class nvkDownloader {
	// Sentinel string returned or passed to callbacks in place of a response when a request fails.
	// Callers must compare against it, because it travels through the same String channel as real
	// data.
	public static final String ERROR_TAG = "#!DOWNLOADER_ERROR!#";
	// Returned by the sync methods when this instance was already stopped before the call.
	public static final String STOPPED_TAG = "#!DOWNLOADER_STOPPED!#";
	
	private static final int DEFAULT_CONNECTION_TIMEOUT = 12000;
	private static final long DEFAULT_WAIT_FOR_RETRY = 1000;
	private static final int DEFAULT_MAX_RETRIES = 5;
	private static final int DEFAULT_MAX_THREADS = 2;

	/** Define the connection timeout (in milliseconds). */
	public static int CONNECTION_TIMEOUT = DEFAULT_CONNECTION_TIMEOUT;
	/** Define the delay in milliseconds between retries of the same operation. */
	public static long WAIT_FOR_RETRY = DEFAULT_WAIT_FOR_RETRY;
	/** Define the maximum retries on each Download operation. */
	public static int MAX_RETRIES = DEFAULT_MAX_RETRIES;
	/** Define the maximum asyncronous threads for Server communication. */
	public static int MAX_THREADS = DEFAULT_MAX_THREADS;
	/** Define it TRUE if you want extra headers to be attached to the post request. */
	public static boolean UseExtraHeaders = false;
	/** Define the extra headers for each request: extraHeaders[i] = "name|value". */
	public static String[] extraHeaders = null;

	// These two are shared by every instance, so all instances that use session cookies send and
	// keep the same cookies.
	private static final CookieStore cookieStore = new BasicCookieStore();
	private static final HttpContext localContext = new BasicHttpContext();
	
	// Copied from the statics when the instance is created. Changing the statics later does not
	// affect existing instances.
	public boolean thisUseExtraHeaders = UseExtraHeaders;
	// The static is read at construction time. It is set false only as a default, so an instance
	// sees whatever value UseSessionCookies holds when it is constructed.
	public boolean thisUseSessionCookies = UseSessionCookies;
	
	/** Define it TRUE if you want keep session cookies on consequtive calls of the GetServerResponse functions. */
	public static boolean UseSessionCookies = false;
	
	/** Define extra params that will always be added when you perform a request with the nvkDownloader class. */
	public static final ArrayList<String[]> ExtraPostParams = new ArrayList<String[]>();
	
	// The pool size is fixed once, when the class loads. Changing MAX_THREADS afterwards has no
	// effect on this pool.
	private static final ExecutorService executorService = Executors.newFixedThreadPool(MAX_THREADS);
	private static final ArrayList<nvkDownloader> instances = new ArrayList<nvkDownloader>();
	
	/** The layout used as a dialog while waiting for network access.
	 * Note: this layout must include a cancel button with DIALOG_CANCEL_RESOURCE_ID as its id */
	public static int DIALOG_LAYOUT_ID = 0;
	/** If dialog is used, this is the id of the cancel button */
	public static int DIALOG_CANCEL_RESOURCE_ID = 0;

	// One dialog is shared by all instances, so any instance's retry can show it and any
	// instance's success or failure can dismiss it.
	static Dialog dialogNetwork; // Network communication dialog message
	
	private HttpUriRequest httpRequest;
	
	public String Url = "";
	
	/** You can add a callback to be called with a message of your choise without specifying a
	 * caller object and a callbackFunction method.
	 * This callback will receive the downloaded String as a msg.obj[0] and this nvkDownloader instance object as msg.obj[1] */
	public Handler.Callback callback = null;
	/** You can add a runnable that will be executed on the UI thread when the downloading process ends. */
	public Runnable runnable = null;
	/** Use it when you want to suppress the extra default sercer communication vairables.
	 * This means that you will send the complete URL with all the parameters you need. */
	public boolean distinctUrl = false;
	
	/** This is the callback function that will be called, if a caller object and a callbackFunction name have been defined. */
	private String callbackFunction = null;
	private String method = "POST";
	private List<NameValuePair> nameValuePairs = null;
	
	private String localFilename = null;
	private Object caller = null;
	// Reset at the start of each call and counted across the retries of that call against
	// MAX_RETRIES.
	private int retries = 0;
	
	// Once set, it is never cleared, so a stopped instance ignores every later request. Create a
	// new instance instead.
	private boolean stopDownloading = false;
	
	public Object tag = null;
	// Applies only to the first attempt. Retries use CONNECTION_TIMEOUT * 2.
	private int thisRequestConnectionTimeout = CONNECTION_TIMEOUT;
	
	// ············································································
	
	public nvkDownloader() {
		if( !nvkGeneral.isLibraryInitialized() ) nvkGeneral.InitializeLibrary( nvkGeneral.ApplicationContext );
		// The cookie store is attached to the shared context only here. An instance created while
		// UseSessionCookies is false does not attach it.
		if( thisUseSessionCookies ) localContext.setAttribute( ClientContext.COOKIE_STORE, cookieStore );
		// Registered so that StopAllDownloads can reach every instance.
		instances.add( this );
	}
	
	public void StopDownloading() {
		stopDownloading = true;
		if( httpRequest != null ) {
			// Aborting makes a blocking execute() on the worker thread end with an exception,
			// which falls into the generic catch and reports a failure.
			try { httpRequest.abort(); } catch( Exception e ) {}
		}
	}
	
	/** Downloads a file and saves it on the local filesystem passing a caller object and a callbackFunction method.
	 * The callbackFunction receives the local filename as a String (and the tag as a second argument, if a tag is set).
	 * Note: If no local filename is given, a .txt file in the cache directory is used. */
	public void DownloadFile_Async(String localFilename, String Url, Object caller, String callbackFunction) {
		DownloadFile_Async( localFilename, Url, caller, callbackFunction, tag );
	}

	public void DownloadFile_Async(String localFilename, String Url, Object caller, String callbackFunction, Object tag) {
		// A stopped instance silently drops the request, and no callback is invoked.
		if( stopDownloading ) return;
		this.localFilename = localFilename;
		this.Url = Url;
		this.caller = caller;
		this.callbackFunction = callbackFunction;
		this.tag = tag;
		this.retries = 0;
		if( !instances.contains( this ) ) instances.add( this );
		if( Url == null || Url.trim().equals("") ) Log.e("Downloader", "Url is not set");
		else {
			// With no filename given, a unique cache name is derived from the current millis plus
			// a random 0 to 999. For example, 1700000000000 + 412 is hashed to form the name.
			if( localFilename == null || localFilename.trim().equals("") )
				this.localFilename = nvkLocalFiles.CacheDirectory + nvkLocalFiles.FILES_PREFIX + 
					nvkLocalFiles.MD5Filename( System.currentTimeMillis() + (long)(Math.random() * 1e3) + "" ) + ".txt";
			// The result is delivered later through UIhandler on the thread that owns this
			// instance's Handler.
			executorService.submit( new FileDownloadThread() );
		}
	}
	
	public String DownloadFile_Sync(String localFilename, String Url) {
		return DownloadFile_Sync( localFilename, Url, tag );
	}
	
	public String DownloadFile_Sync(String localFilename, String Url, Object tag) {
		if( stopDownloading ) return STOPPED_TAG;
		this.localFilename = localFilename;
		this.Url = Url;
		this.tag = tag;
		this.retries = 0;
		if( !instances.contains( this ) ) instances.add( this );
		if( Url == null || Url.trim().equals("") ) {
			Log.e("Downloader", "Url is not set");
			return ERROR_TAG;
		}
		else {
			if( localFilename == null || localFilename.trim().equals("") )
				this.localFilename = nvkLocalFiles.CacheDirectory + nvkLocalFiles.FILES_PREFIX + 
					nvkLocalFiles.MD5Filename( System.currentTimeMillis() + (long)(Math.random() * 1e3) + "" ) + ".txt";
			// The sync methods may be called from the UI thread, so network-on-main-thread
			// enforcement is relaxed first.
			nvkCompatibility.AllowNetworkOnMainThread();
			// prepare() throws if the calling thread already has a Looper, and that case is
			// ignored on purpose. It is needed so Handlers can be created on worker threads.
			try { Looper.prepare(); } catch(Exception e) {}
			try { DownloadProcessResult result = FileDownloadProcess(); return result.success ? result.response : ERROR_TAG; } catch(Exception e) { nvkErrorHandler.PrintError(e); return ERROR_TAG; } finally { instances.remove( this ); }
		}
	}
	
	/**
	 * Connects to the specified url and a caller object and a callbackFunction must have been defined.
	 * This asyncronous method will determine whether to POST or GET by the "method" param.
	 * The returned String on the callbackFunction, will be ERROR_TAG if an error occured.
	 */
	
	// -- All default params, no callback. Runnable instead should be given
	
	public void GetServerResponse_Async(String Url, Runnable runnable) {
		this.runnable = runnable;
		GetServerResponse_Async( Url, null, null, method, nameValuePairs, tag );
	}
	
	public void GetServerResponse_Async(String Url, List<NameValuePair> nameValuePairs, Runnable runnable) {
		this.runnable = runnable;
		GetServerResponse_Async( Url, null, null, method, nameValuePairs, tag );
	}
		
	// -- Default params, only callback should be given
	
	public void GetServerResponse_Async(String Url, Object caller, String callbackFunction) {
		GetServerResponse_Async( Url, caller, callbackFunction, method, nameValuePairs, tag );
	}
	
	// -- All should be given except the tag, which is already set in the tag variable of this nvkDownloader object
	
	public void GetServerResponse_Async(String Url, Object caller, String callbackFunction, String method, List<NameValuePair> nameValuePairs) {
		GetServerResponse_Async( Url, caller, callbackFunction, method, nameValuePairs, tag );
	}
	
	// -- Otherwise all should be given

	public void GetServerResponse_Async(String Url, Object caller, String callbackFunction, String method, List<NameValuePair> nameValuePairs, Object tag) {
		if( stopDownloading ) return;
		this.Url = Url;
		this.caller = caller;
		this.callbackFunction = callbackFunction;
		// Any value other than a case-insensitive "POST", including null, becomes "GET".
		this.method = nvkStrings.NullToEmpty(method).equalsIgnoreCase("POST") ? "POST" : "GET";
		this.nameValuePairs = nameValuePairs;
		this.tag = tag;
		this.retries = 0;
		if( !instances.contains( this ) ) instances.add( this );
		if( Url == null || Url.trim().equals("") ) Log.e("Downloader", "Url is not set");
		else executorService.submit( new StringDownloadThread() );
	}
	
	/**
	 * Connects to the specified url and returns the response String.
	 * This syncronous method will determine whether to POST or GET by the "method" param which should be set before this call
	 * Returns ERROR_TAG if an error occured
	 */
	public String GetServerResponse_Sync(String Url) {
		return GetServerResponse_Sync( Url, method, nameValuePairs, tag );
	}
	
	public String GetServerResponse_Sync(String Url, String method, List<NameValuePair> nameValuePairs) {
		return GetServerResponse_Sync( Url, method, nameValuePairs, tag );
	}
	
	public String GetServerResponse_Sync(String Url, String method, List<NameValuePair> nameValuePairs, Object tag) {
		if( stopDownloading ) return STOPPED_TAG;
		this.Url = Url;
		this.method = nvkStrings.NullToEmpty(method).equalsIgnoreCase("POST") ? "POST" : "GET";
		this.nameValuePairs = nameValuePairs;
		this.tag = tag;
		this.retries = 0;
		if( !instances.contains( this ) ) instances.add( this );
		if( Url == null || Url.trim().equals("") ) {
			Log.e("Downloader", "Url is not set");
			return ERROR_TAG;
		}
		else {
			nvkCompatibility.AllowNetworkOnMainThread();
			try { Looper.prepare(); } catch(Exception e) {}
			try {
				// With no pairs the request is a plain GET carrying the default params. With
				// pairs, the method field decides between POST and GET.
				return nameValuePairs == null ? StringDownloadProcess().response : StringDownloadProcessWithNameValuePairs().response;
			}
			catch(Exception e) {
				nvkErrorHandler.PrintError(e);
				return ERROR_TAG;
			}
			finally { instances.remove( this ); }
		}
	}

	// ············································································
	// ············································································
	
	private DownloadProcessResult FileDownloadProcess() {
		
		if( stopDownloading ) return new DownloadProcessResult(false, localFilename);
		// Each call, including each recursive retry, counts as one attempt. With MAX_RETRIES = 5
		// there can be up to 6 attempts.
		retries++;
		
		File localFile = null, localFileDownloading = null;
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		OutputStream fileWriter = null;
		
		// The default device params are appended with "?" or "&", depending on whether the Url
		// already has a query. With distinctUrl set, the Url is used exactly as given.
		String fullURL = Url + ( distinctUrl ? "" : (Url.contains("?") ? "&" : "?") + BuildUrlFromNameValuePair( GetDefaultNameValuePairs() ) );

		try {
			localFile = new File( localFilename );
			// Data is written to "<name>.downloading" and renamed only after the read completes,
			// so the final name never holds a half-written file from a normal run.
			localFileDownloading = new File( localFile.getPath() + ".downloading" );
			
			URL url = new URL( fullURL );
			urlConnection = (HttpURLConnection) url.openConnection();
			
			// set time out for the first retry to this nvkDownloader instance specific connection-timeout 
			int TimeoutForThisTrial = ( retries <= 1 ? thisRequestConnectionTimeout : CONNECTION_TIMEOUT * 2 );
			
			urlConnection.setConnectTimeout( TimeoutForThisTrial );
			urlConnection.setReadTimeout( TimeoutForThisTrial );
			
			in = new BufferedInputStream( urlConnection.getInputStream() );
			fileWriter = new FileOutputStream( localFileDownloading );

            byte[] bytes = new byte[1024];
            int count;
            while( (count = in.read(bytes)) > 0 && !stopDownloading ) fileWriter.write( bytes, 0, count ); 

            fileWriter.flush();
            fileWriter.close();
            in.close();
            urlConnection.disconnect();
            
            localFileDownloading.renameTo( localFile ); // move from temporary file to final file 
            
            // A success resets the shared cancel flag and closes the dialog for all instances.
            DismissDialog_NetworkOK();
            if( stopDownloading ) return new DownloadProcessResult(false, localFilename);
            return new DownloadProcessResult(true, localFilename);
		    
		} catch( SocketTimeoutException e ) { // If wifi is down, an exception will be thrown
			nvkErrorHandler.PrintError(e);
			
			if( fileWriter != null ) try { fileWriter.close(); } catch( Exception ee ) { }
			if( in != null ) try { in.close(); } catch( Exception ee ) { }
			if( urlConnection != null ) try { urlConnection.disconnect(); } catch( Exception ee ) { }
			// Both files are removed before retrying, so each attempt starts from an empty
			// temporary file.
			if( localFile != null ) try { localFile.delete(); } catch( Exception ee ) { }
			if( localFileDownloading != null ) try { localFileDownloading.delete(); } catch( Exception ee ) { }
			
			// A retry happens only if the user has not cancelled the dialog, attempts remain, and
			// the instance was not stopped.
			if( !dialogNetworkCancelClicked && retries <= MAX_RETRIES && !stopDownloading ) {
				// first, show the dialog
				Message msg = new Message();
				msg.obj = System.currentTimeMillis() + "";
				// The message is only a trigger. handlerNetworkDialog ignores its content and
				// shows the dialog only if none is open.
				handlerNetworkDialog.sendMessage( msg );
				// second, do the waiting
				try { Thread.sleep( WAIT_FOR_RETRY ); } catch( Exception ee ) { Log.e("Downloader", "Cannot sleep"); }
				
				// The cancel flag is checked again after the sleep, because the user may have
				// cancelled while this thread waited.
				if( !dialogNetworkCancelClicked ) return FileDownloadProcess(); // then recall this function, but only if cancel button is not pressed 
			}
		} catch( ConnectTimeoutException e ) { 
			nvkErrorHandler.PrintError(e);
			
			if( fileWriter != null ) try { fileWriter.close(); } catch( Exception ee ) { }
			if( in != null ) try { in.close(); } catch( Exception ee ) { }
			if( urlConnection != null ) try { urlConnection.disconnect(); } catch( Exception ee ) { }
			if( localFile != null ) try { localFile.delete(); } catch( Exception ee ) { }
			if( localFileDownloading != null ) try { localFileDownloading.delete(); } catch( Exception ee ) { }
			
			if( !dialogNetworkCancelClicked && retries <= MAX_RETRIES && !stopDownloading ) {
				// first, show the dialog
				Message msg = new Message();
				msg.obj = System.currentTimeMillis() + "";
				handlerNetworkDialog.sendMessage( msg );
				// second, do the waiting
				try { Thread.sleep( WAIT_FOR_RETRY ); } catch( Exception ee ) { Log.e("Downloader", "Cannot sleep"); }
				
				// The retry is recursive, so stack depth grows by one per attempt, bounded by
				// MAX_RETRIES.
				if( !dialogNetworkCancelClicked ) return FileDownloadProcess(); // then recall this function, but only if cancel button is not pressed
			}
		} catch(Exception e) {
			nvkErrorHandler.PrintError(e);
		}
		
		if( fileWriter != null ) try { fileWriter.close(); } catch( Exception ee ) { }
		if( in != null ) try { in.close(); } catch( Exception ee ) { }
		if( urlConnection != null ) try { urlConnection.disconnect(); } catch( Exception ee ) { }
		if( localFile != null ) try { localFile.delete(); } catch( Exception ee ) { }
		if( localFileDownloading != null ) try { localFileDownloading.delete(); } catch( Exception ee ) { }
		// Reached when retries run out, on cancel, on stop, or on any other exception. Leftover
		// files are deleted and the dialog is closed.
		DismissDialog_NetworkError();
		return new DownloadProcessResult(false, localFilename);
	}

	private DownloadProcessResult StringDownloadProcess() { // No name-value-pair given
		if( stopDownloading ) return new DownloadProcessResult(false, ERROR_TAG);
		retries++;
		
		String fullURL = Url + ( distinctUrl ? "" : ((Url.contains("?") ? "&" : "?") + BuildUrlFromNameValuePair( GetDefaultNameValuePairs() )) );
		
		try {
			HttpClient httpclient = new DefaultHttpClient();
			// set time out for the first retry to this nvkDownloader instance specific connection-timeout 
			int TimeoutForThisTrial = ( retries <= 1 ? thisRequestConnectionTimeout : CONNECTION_TIMEOUT * 2 ); 
			
			// Only the connect timeout is set here. The read timeout is left at the client
			// default.
			httpclient.getParams().setParameter( CoreConnectionPNames.CONNECTION_TIMEOUT, TimeoutForThisTrial );
			
			httpRequest = new HttpGet( fullURL );
			// The shared context is passed only when this instance uses session cookies, and that
			// is what carries cookies between calls.
			HttpResponse response = thisUseSessionCookies ? httpclient.execute( httpRequest, localContext ) : httpclient.execute( httpRequest ); 
			HttpEntity response_entity = response.getEntity( );
			String serverResponse = EntityUtils.toString( response_entity, "UTF-8" );
			response_entity.consumeContent();
			
			DismissDialog_NetworkOK();
			// A stop that arrives during the transfer still turns a completed response into a
			// failure.
			if( stopDownloading ) return new DownloadProcessResult(false, ERROR_TAG);
			return new DownloadProcessResult(true, serverResponse);
			
		} catch( SocketTimeoutException e ) { // If wifi is down, an exception will be thrown
			Log.d("Downloader", "Retry count: " + String.valueOf(retries));
			nvkErrorHandler.PrintError(e);
			if( !dialogNetworkCancelClicked && retries <= MAX_RETRIES && !stopDownloading ) {
				// first, show the dialog
				Message msg = new Message();
				msg.obj = System.currentTimeMillis() + "";
				handlerNetworkDialog.sendMessage( msg );
				// second, do the waiting
				try { Thread.sleep( WAIT_FOR_RETRY ); } catch( Exception ee ) { }
				
				if( !dialogNetworkCancelClicked ) return StringDownloadProcess(); // then recall this function, but only if cancel button is not pressed
			}
		} catch( ConnectTimeoutException e ) { 
			Log.d("Downloader", "Retry count: " + String.valueOf(retries));
			nvkErrorHandler.PrintError(e);
			if( !dialogNetworkCancelClicked && retries <= MAX_RETRIES && !stopDownloading ) {
				// first, show the dialog
				Message msg = new Message();
				msg.obj = System.currentTimeMillis() + "";
				handlerNetworkDialog.sendMessage( msg );
				// second, do the waiting
				try { Thread.sleep( WAIT_FOR_RETRY ); } catch( Exception ee ) { }
				
				if( !dialogNetworkCancelClicked ) return StringDownloadProcess(); // then recall this function, but only if cancel button is not pressed
			}
		} catch( Exception e ) {
			nvkErrorHandler.PrintError(e);
		}
		DismissDialog_NetworkError();
		return new DownloadProcessResult(false, ERROR_TAG);
	}
	
	private DownloadProcessResult StringDownloadProcessWithNameValuePairs() {
		if( stopDownloading ) return new DownloadProcessResult(false, ERROR_TAG);
		
		retries++;
		int i = 0, h = 0;
		
		try {
			// Remove duplicate pairs from the name-value list, keeping the last occurrence
			
			for( i = 0; i < nameValuePairs.size(); i++ ) {
				boolean hasDouble = false;
				String curName = nameValuePairs.get(i).getName();
				for( int n=i+1; n < nameValuePairs.size(); n++ ) {
					if( curName.equalsIgnoreCase( nameValuePairs.get(n).getName() ) ) {
						hasDouble = true;
						break;
					}
				}
				if( hasDouble ) {
					// The earlier entry is removed, so the later value wins. For example, [a=1,
					// b=2, a=3] becomes [b=2, a=3].
					nameValuePairs.remove(i);
					if(i > 0) i--;
				}
			}

			// and then continue...
			
			HttpClient httpclient = new DefaultHttpClient( );
			HttpResponse response;
			
			// In this path the default device params are not added. Only the caller's pairs are
			// sent.
			if( method.toUpperCase().equals("POST") ) {
				HttpPost httppost = new HttpPost( Url );
				
				if( thisUseExtraHeaders && extraHeaders != null ) {
					try {
						// Each header is written as "name|value". One malformed entry ends the
						// loop, so the headers after it are not added.
						for( h=0; h < extraHeaders.length; h++) httppost.addHeader( extraHeaders[h].split("\\|")[0], extraHeaders[h].split("\\|")[1] );
					} catch (Exception e) { nvkErrorHandler.PrintError(e); }
				}
				
				// Add your data to the entity form
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			    // Every pair is sent as a UTF-8 text part of a multipart form, not as a
			    // url-encoded body.
			    builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			    
			    for( i = 0; i < nameValuePairs.size(); i++ ) {
			    	builder.addPart( nameValuePairs.get(i).getName(), new StringBody( nameValuePairs.get(i).getValue(), Charset.forName("UTF-8") ) );
				}
				    
			    // and continue to build your form
			    httppost.setEntity( builder.build() );
			    
			    // and as ever we create a HTTPpost to which we attach the form's entity
			    httpRequest = httppost;
			    response = thisUseSessionCookies ? httpclient.execute( httpRequest, localContext ) : httpclient.execute( httpRequest );
			}
			else {
				// The encoded pairs are appended directly to Url with no "?" or "&" inserted, so
				// Url must already end with the separator.
				httpRequest = new HttpGet( Url + BuildUrlFromNameValuePair(nameValuePairs) );
				response = thisUseSessionCookies ? httpclient.execute( httpRequest, localContext ) : httpclient.execute( httpRequest );
			}
			
			// When the request was aborted by StopDownloading, the body is not read.
			if( stopDownloading ) return new DownloadProcessResult(false, ERROR_TAG);
			
			HttpEntity response_entity = response.getEntity( );
			String serverResponse = EntityUtils.toString( response_entity, "UTF-8" );
			response_entity.consumeContent();
			// The logged query is rebuilt for display only and is not what a POST sends.
			if(nvkGeneral.DEBUG) Log.d("Downloader", "Url: " + Url + "?" + BuildUrlFromNameValuePair( nameValuePairs ) + "\nResponse: " + serverResponse) ;
			
			DismissDialog_NetworkOK();
			if( stopDownloading ) return new DownloadProcessResult(false, ERROR_TAG);
			return new DownloadProcessResult(true, serverResponse);
		} catch( SocketTimeoutException e ) { // If wifi is down, an exception will be thrown
			Log.d("Downloader", "Retry count: " + String.valueOf(retries));
			nvkErrorHandler.PrintError(e);
			if( !dialogNetworkCancelClicked && retries <= MAX_RETRIES && !stopDownloading ) {
				// first, show the dialog
				Message msg = new Message();
				msg.obj = System.currentTimeMillis() + "";
				handlerNetworkDialog.sendMessage( msg );
				// second, do the waiting
				try { Thread.sleep( WAIT_FOR_RETRY ); } catch( Exception ee ) { }
				if( !dialogNetworkCancelClicked ) return StringDownloadProcessWithNameValuePairs(); // and recall this function, only if cancel not clicked
			}
		} catch( ConnectTimeoutException e ) { 
			Log.d("Downloader", "Retry count: " + String.valueOf(retries));
			nvkErrorHandler.PrintError(e);
			if( !dialogNetworkCancelClicked && retries <= MAX_RETRIES && !stopDownloading ) {
				// first, show the dialog
				Message msg = new Message();
				msg.obj = System.currentTimeMillis() + "";
				handlerNetworkDialog.sendMessage( msg );
				// second, do the waiting
				try { Thread.sleep( WAIT_FOR_RETRY ); } catch( Exception ee ) { }
				if( !dialogNetworkCancelClicked ) return StringDownloadProcessWithNameValuePairs(); // and recall this function, only if cancel not clicked
			}
		} catch(Exception e) {
			nvkErrorHandler.PrintError(e);
		}
		DismissDialog_NetworkError();
		return new DownloadProcessResult(false, ERROR_TAG);
	}

	// ············································································
	// ············································································
	
	private class StringDownloadThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			try {
				if( stopDownloading ) return;
				try { Looper.prepare(); } catch(Exception e) {}
				// The same choice as the sync path: a null pairs list means a GET with the default
				// params.
				msg.obj = ( nameValuePairs == null ? StringDownloadProcess() : StringDownloadProcessWithNameValuePairs() );
				// The result is handed to UIhandler so that callbacks run on the Handler's thread
				// rather than the pool thread.
				UIhandler.sendMessage( msg );
			}
			catch(Exception e) { nvkErrorHandler.PrintError(e); }
		}
	}
	
	private class FileDownloadThread extends Thread {
		@Override
		public void run() {
			try {
				if( stopDownloading ) return;
				try { Looper.prepare(); } catch(Exception e) {}
				Message msg = new Message();
				msg.obj = FileDownloadProcess();
				UIhandler.sendMessage( msg );
			}
			catch(Exception e) { nvkErrorHandler.PrintError(e); }
		}
	}
	
	private Handler UIhandler = new Handler() {
		@Override
		public void handleMessage( Message msg ) {
			try {
				// A stop that arrives after the download finished suppresses every callback,
				// runnable and Handler.Callback alike.
				instances.remove( nvkDownloader.this );
				if( stopDownloading ) return;
				
				// For file downloads a successful response is the local file path. Any failure
				// becomes ERROR_TAG.
				String returnString = !((DownloadProcessResult)msg.obj).success ? 
					ERROR_TAG : ((DownloadProcessResult)msg.obj).response;
				
				if( caller != null && callbackFunction != null ) {
					try {
						// Looked up with getMethod, so the callback must be public. With a tag it
						// must take (String, Object), otherwise (String).
						if( tag != null ) {
							caller.getClass().getMethod( callbackFunction, new Class[] { String.class, Object.class } ).invoke( caller, returnString, tag );
						} else caller.getClass().getMethod( callbackFunction, String.class ).invoke( caller, returnString );
						
					} catch(Exception e) {
						Log.e("Downloader", "Can not execute callbackFunction for caller " + caller.toString() +
							" on " + Url ); nvkErrorHandler.PrintError(e);
					}
				}
				// All three notification kinds run in order: the reflective callback, the
				// runnable, then the callback. One failing does not stop the others.
				if(runnable != null) try { runnable.run(); } catch(Exception e) { nvkErrorHandler.PrintError(e); }
				if(callback != null) {
					Message retMsg = new Message();
					// obj[0] is the result String or ERROR_TAG, and obj[1] is this instance.
					retMsg.obj = new Object[] { returnString, nvkDownloader.this };
					callback.handleMessage(retMsg);
				}
			}
			catch(Exception e) { nvkErrorHandler.PrintError(e); }
			
			System.gc();
		}
	};

	private Handler handlerNetworkDialog = new Handler() {
		@Override
		public void handleMessage(Message msg) { if(dialogNetwork == null) showNetworkCommunicationDialog(); } };
	
	// ············································································
	// ············································································
	// ----------------------------------- S T A T I C S ------------------------------------
	// ············································································
	// ············································································

	public static List<NameValuePair> GetDefaultNameValuePairs() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// These params are added to every request that does not use distinctUrl, and to the file
		// downloads.
		nameValuePairs.add( new BasicNameValuePair( "uuid", nvkGeneral.UniqueDeviceId ) );
		nameValuePairs.add( new BasicNameValuePair( "os", "android" ) );
		nameValuePairs.add( new BasicNameValuePair( "app_version", nvkGeneral.VersionInt ) );
		nameValuePairs.add( new BasicNameValuePair( "os_version", Build.VERSION.SDK_INT + "" ) );
		nameValuePairs.add( new BasicNameValuePair( "device_model", 
			Build.DEVICE + " - " + Build.MODEL + " - " + Build.PRODUCT + " - " + Build.MANUFACTURER ) );
		for(int i=0; i<ExtraPostParams.size(); i++) {
			// Extra params with a null or empty name are skipped. A null value is sent as an empty
			// string.
			if( !nvkStrings.NullToEmpty( ExtraPostParams.get(i)[0] ).equals( "" ) )
				nameValuePairs.add( new BasicNameValuePair( ExtraPostParams.get(i)[0],
				nvkStrings.NullToEmpty( ExtraPostParams.get(i)[1] ) ) );
		}
		return nameValuePairs;
	}
	
	public static String BuildUrlFromNameValuePair(List<NameValuePair> nameValuePairs) {
		try {
			String s = "";
			// A null or empty list gives "", so callers still append a separator before it.
			if( nameValuePairs != null && nameValuePairs.size() > 0 ) {
				for(int i=0; i < nameValuePairs.size(); i++)
					s += (i==0 ? "" : "&") + nvkStrings.EncodeUTF8( nameValuePairs.get(i).getName() ) + "=" + 
						nvkStrings.EncodeUTF8( nameValuePairs.get(i).getValue() );
			}
			return s;
		} catch(Exception e) { nvkErrorHandler.PrintError(e); return ""; }
	}

	/** Converts a saved file to an InputStream for use with bitmap-factory */
	public static InputStream ConvertFilenameToInputStream(String filename) {
		try { return new BufferedInputStream( new FileInputStream( new File( filename ) ) ); } catch( Exception e ){}
		return null;
	}
	
	/** Converts a String to an InputStream for use with bitmap-factory */
	public static InputStream ConvertResponseToInputStream(String response) {
		try { return new ByteArrayInputStream( response.getBytes("UTF-8") ); } catch( Exception e ){}
		return null;
	}
	
	public static void LogErrorTag() {
		Log.e("INVOKE CONTROLS.DOWNLOADER","Downloader answered with error tag");
	}
	
	/** Returns the default params in the format "name1=val1&name2=val2". */
	public static String DefaultGetParams() {
		String params = "";
		try {
			List<NameValuePair> nvp = GetDefaultNameValuePairs();
			// Unlike BuildUrlFromNameValuePair, the names and values are not URL-encoded here.
			for(int i=0; i<nvp.size(); i++) params += ( params.length()>0?"&":"" ) + nvp.get(i).getName() + "=" + nvp.get(i).getValue();
		} catch( Exception e ) { nvkErrorHandler.PrintError(e); }
		return params;
	}
	
	// Returns this so it can be chained before a request call. It affects only the first attempt
	// of each call.
	public nvkDownloader timeoutForThisRequest(int timeout) {
		this.thisRequestConnectionTimeout = timeout;
		return this;
	}
	
	// ············································································
	
	private static void DismissDialog_NetworkOK() { // Removes the Network Dialog, when Network is OK
		if( dialogNetwork != null ) dialogNetwork.dismiss();
		// Clearing the flag here lets the next failure show the dialog and retry again.
		dialogNetworkCancelClicked = false;
	}
	
	private static void DismissDialog_NetworkError() { // Removes the Network Dialog, when Network have problem
		if( dialogNetwork != null ) dialogNetwork.dismiss();
		dialogNetworkCancelClicked = false;
	}
	
	static boolean dialogNetworkCancelClicked = false;
	
	@SuppressLint("InflateParams") 
	private static void showNetworkCommunicationDialog() {
		try {
			final ViewGroup viewDialog = (ViewGroup) ((LayoutInflater) nvkGeneral.ApplicationContext.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
				DIALOG_LAYOUT_ID, null );

			// The flag is reset on each show, so a cancel applies only to the dialog that is
			// currently open.
			dialogNetworkCancelClicked = false;
			// The dialog is bound to the current activity. The application context is used only to
			// inflate the layout.
			dialogNetwork = new Dialog( nvkActivities.currentActivity, android.R.style.Theme_Translucent_NoTitleBar );
			dialogNetwork.setContentView( viewDialog );
			// Back-press cancelling is disabled, so the cancel button is the intended way out.
			dialogNetwork.setCancelable( false );
			
			dialogNetwork.show();
			dialogNetwork.findViewById( DIALOG_CANCEL_RESOURCE_ID )
			.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					dialogNetwork.dismiss();
					// It is nulled here as well as in the dismiss listener, so a new dialog can be
					// created right away.
					dialogNetwork = null;
					dialogNetworkCancelClicked = true;
					viewDialog.postDelayed( new Runnable() {
						@Override
						public void run() { dialogNetworkCancelClicked = false; }
					}, CONNECTION_TIMEOUT + WAIT_FOR_RETRY + 100 );
				}
			});
			
			dialogNetwork.setOnDismissListener( new OnDismissListener() {
				@Override
				public void onDismiss( DialogInterface dialog ) { dialogNetwork = null; }
			});
			
			dialogNetwork.setOnCancelListener( new OnCancelListener() {
				@Override
				public void onCancel( DialogInterface dialog ) {
					dialogNetwork = null;
					dialogNetworkCancelClicked = true;
					viewDialog.postDelayed( new Runnable() {
						@Override
						public void run() { dialogNetworkCancelClicked = false; }
					}, CONNECTION_TIMEOUT + WAIT_FOR_RETRY + 100 );
				}
			});
			
			nvkMetrics.getDisplayMetrics();
			// The width is 75% of the shorter screen side. For example, a 1080x1920 screen gives
			// 810 px.
			dialogNetwork.getWindow().setLayout( (int)( Math.min( nvkMetrics.screenWidth, nvkMetrics.screenHeight ) * 0.75 ),
				LayoutParams.WRAP_CONTENT );
		}
		catch( Exception e ) { nvkErrorHandler.PrintError(e); }
	}
	
	public static boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager)nvkGeneral.ApplicationContext.getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// A null active network means there is no connection at all.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	public static void StopAllDownloads() {
		// Every registered instance is stopped and the registry is emptied. Instances created
		// afterwards are registered again.
		for(nvkDownloader d : instances) try { d.StopDownloading(); } catch(Throwable t) {}
		instances.clear();
		System.gc();
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		instances.remove(this);
		System.gc();
	}

	public static String NameValuePairsToString(List<NameValuePair> nameValuePairs) {
		StringBuilder sb = new StringBuilder();
		for( NameValuePair nv : nameValuePairs ) {
			// Pairs with an empty name or an empty value are omitted, and nothing is URL-encoded.
			if( nv != null && !nvkStrings.isEmptyOrNull( nv.getName() ) && !nvkStrings.isEmptyOrNull( nv.getValue() ) ) {
				sb.append( sb.length() == 0 ? "" : "&" ).append( nv.getName() ).append( "=" ).append( nv.getValue() ); 
			}
		}
		return sb.toString();
	}

	private class DownloadProcessResult {
		public boolean success;
		/**
		 * For a string request the response holds the body, or ERROR_TAG on failure.
		 */
		public String response;		/** On file downloading, the response string is the local file path on the device */
		
		public DownloadProcessResult(boolean success, String response) {
			this.success = success;
			this.response = response;
		}
	}

	// ············································································
}
