/*
 * Runs HTTP requests that either save the response body to a local file or return it as a string,
 * blocking the caller or on a shared thread pool. Each attempt builds the URL, optionally adding
 * default device parameters, and writes the form parameters to the request body. A failed attempt
 * retries up to MAX_RETRIES times, with one shared network dialog shown between attempts.
 * Asynchronous results reach UIhandler as a DownloadProcessResult inside a Message. UIhandler
 * passes the string to a reflected caller method, then a Runnable, then a Handler.Callback. A
 * static list of live instances lets StopAllDownloads raise each one's stop flag.
 */
package gr.cyravio.objects;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import gr.cyravio.statics.nvkActivities;
import gr.cyravio.statics.nvkCompatibility;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkGeneral;
import gr.cyravio.statics.nvkLocalFiles;
import gr.cyravio.statics.nvkMetrics;
import gr.cyravio.statics.nvkStrings;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Cookie;

public class nvkRemote {

    // global attributes
    public static final int DEFAULT_CONNECTION_TIMEOUT = 12000;
    public static final int DEFAULT_MAX_RETRIES = 5;
    public static final long DEFAULT_WAIT_FOR_RETRY = 1000;
    public static final int DEFAULT_MAX_THREADS = 2;
    /**
     * Returned by the blocking calls, and delivered to callbacks, in place of content when a
     * request fails or its URL is blank.
     */
    public static final String ERROR_TAG = "#!DOWNLOADER_ERROR!#";
    /**
     * Returned by the blocking calls when this instance was stopped before the call began.
     */
    public static final String STOPPED_TAG = "#!DOWNLOADER_STOPPED!#";

    /**
     * Global default that is copied into thisContentType at construction, so later changes do not
     * reach existing instances. Null means no Content-Type header is sent.
     */
    public static String contentType;
    /**
     * CONNECTION_TIMEOUT is copied per instance at construction and also read directly for retry
     * timeouts and for the dialog's cancel-reset delay. WAIT_FOR_RETRY and MAX_RETRIES are read on
     * each failure.
     */
    public static int CONNECTION_TIMEOUT = DEFAULT_CONNECTION_TIMEOUT;
    public static long WAIT_FOR_RETRY = DEFAULT_WAIT_FOR_RETRY;
    public static int MAX_RETRIES = DEFAULT_MAX_RETRIES;
    /**
     * Read only when executorService below is created during class initialization, so assigning it
     * afterwards cannot resize the pool.
     */
    public static int MAX_THREADS = DEFAULT_MAX_THREADS;

    public static boolean UseExtraHeaders = false;
    /**
     * Shared header list in Name|Value form, read on each request by instances whose
     * thisUseExtraHeaders is set. For example X-Key|abc sends header X-Key with value abc.
     */
    public static String[] extraHeaders = null;

    /**
     * Copied into thisUseSessionCookies at construction. When true, the constructor installs a
     * CookieManager and requests enable caching.
     */
    public static boolean UseSessionCookies = false;

    /**
     * Merged into every map built by GetDefaultNameValuePairs, and replaces a built-in key of the
     * same name.
     */
    public static final Map<String, String> ExtraPostParams = new HashMap<String, String>();

    /**
     * Fixed pool shared by every instance, created with two threads, so at most two asynchronous
     * requests run at once and the rest wait in its queue.
     */
    private final static ExecutorService executorService = Executors.newFixedThreadPool(MAX_THREADS);
    /**
     * Instances registered by the constructor and removed once a DownloadProcessResult is built or
     * on finalize. Every access synchronizes on the list itself.
     */
    private static final ArrayList<nvkRemote> instances = new ArrayList<nvkRemote>();

    /**
     * Resource ids for the network dialog's layout and its cancel view. They must name real
     * resources before showNetworkCommunicationDialog can build the dialog.
     */
    public static int DIALOG_LAYOUT_ID = 0;
    public static int DIALOG_CANCEL_RESOURCE_ID = 0;
    /**
     * The one retry dialog shared by all instances. Null means none is showing, and its onDismiss
     * listener sets it back to null.
     */
    static Dialog dialogNetwork;
    /**
     * While true, failed attempts stop retrying. It is cleared by DismissDialog_Network, by
     * showing a new dialog and by the delayed reset runnables.
     */
    static boolean dialogNetworkCancelClicked = false;

    public static final CookieJarPlus cookie_jar = new CookieJarPlus();

    // local objects
    public boolean thisUseExtraHeaders = UseExtraHeaders;
    public boolean thisUseDefaultNameValuePairs = true;
    public boolean thisUseSessionCookies = UseSessionCookies;
    public String thisContentType = contentType;
    public String Url = "";
    public Object tag = null;
    public Handler.Callback callback = null;
    public Runnable runnable = null;
    /**
     * When true, parameter names and values go into the body unencoded, and
     * namevaluepairs_encode_exceptions is ignored.
     */
    public boolean dontEncodeParams = false;
    private String localFilename = null;
    private Object caller = null;
    /**
     * Name of a public method on caller that takes (String) or (String, Object); UIhandler invokes
     * it by reflection with the result.
     */
    private String callbackFunction = null;
    private Map<String, String> nameValuePairs = null;;
    /**
     * Every request entry point normalizes this to exactly POST or GET.
     */
    private String method = "POST";
    /**
     * Counts attempts across recursive retries and is reset at the start of each request.
     */
    private int retries = 0;
    /**
     * Set by StopDownloading or StopAllDownloads and never cleared, so once set every later
     * request on this instance returns early.
     */
    private boolean stopDownloading = false;
    /**
     * Applies to the first attempt only; retries use twice the static CONNECTION_TIMEOUT instead.
     */
    private int thisRequestConnectionTimeout = CONNECTION_TIMEOUT;
    /**
     * While non-empty, no parameter name is encoded, and only values whose names are not in this
     * list are encoded.
     */
    private String[] namevaluepairs_encode_exceptions;


    /**
     * Constructor
     */
    public nvkRemote() {
        if (!nvkGeneral.isLibraryInitialized()) {
            nvkGeneral.InitializeLibrary(nvkGeneral.ApplicationContext);
        }
        // Installs a process-wide cookie manager for all connections when none is set yet.
        if (thisUseSessionCookies && CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager());
        }
        try {
            // Registers the instance so StopAllDownloads can reach it; removing it first keeps the
            // list from holding it twice.
            synchronized (instances) { if (instances.contains(this)) instances.remove(this); }
        } catch (Exception ex) {
        }
        synchronized (instances) { instances.add(this); }
    }


    /**
     * Set tag
     */
    public nvkRemote setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    /**
     * Set Url
     */
    public nvkRemote setUrl(String url) {
        this.Url = url;
        return this;
    }

    /**
     * Set callback
     */
    public nvkRemote setCallback(Handler.Callback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Set runnable
     */
    public nvkRemote setRunnable(Runnable runnable) {
        this.runnable = runnable;
        return this;
    }

    /**
     * Stop downloading
     */
    public void StopDownloading() {
        // Only raises the flag. A running transfer notices it at its next read-loop or stop check,
        // and UIhandler then delivers no callbacks.
        stopDownloading = true;
    }

    /**
     * Download file asynchronously
     */
    public void DownloadFile_Async(String localFilename, String Url, Object caller) {
        DownloadFile_Async(localFilename, Url, caller, null);
    }

    /**
     * Download file asynchronously
     */
    public void DownloadFile_Async(String localFilename, String Url, Object caller, String callbackFunction) {
        DownloadFile_Async(localFilename, Url, caller, callbackFunction, null);
    }

    /**
     * Download file asynchronously
     */
    public void DownloadFile_Async(String localFilename, String Url, Object caller, String callbackFunction, String method) {
        DownloadFile_Async(localFilename, Url, caller, callbackFunction, method, null);
    }

    /**
     * Download file asynchronously
     */
    public void DownloadFile_Async(String localFilename, String Url, Object caller, String callbackFunction, String method, Map<String, String> nameValuePairs) {
        DownloadFile_Async(localFilename, Url, caller, callbackFunction, method, nameValuePairs, null);
    }

    /**
     * Download file asynchronously
     */
    public void DownloadFile_Async(String localFilename, String Url, Object caller, String callbackFunction, String method, Map<String, String> nameValuePairs, Object tag) {
        // A stopped instance ignores the call silently and never fires a callback.
        if (stopDownloading) return;
        this.localFilename = localFilename;
        this.Url = Url;
        this.caller = caller;
        this.callbackFunction = callbackFunction;
        this.retries = 0;
        // Any method other than POST, compared case-insensitively, becomes GET, including null:
        // post gives POST and PUT gives GET.
        this.method = (nvkStrings.NullToEmpty(method).equalsIgnoreCase("POST")?"POST":"GET");
        this.nameValuePairs = nameValuePairs;
        this.tag = tag;
        // A blank Url only logs an error; nothing is queued and no callback ever fires.
        if (Url == null || Url.trim().equals("")) {
            Log.e("Downloader", "Url is not set");
        } else {
            if (localFilename == null || localFilename.trim().equals("")) {
                // Without a target filename, the body goes to a new cache file whose name is
                // derived from the current time plus a random offset of 0 to 999.
                this.localFilename = nvkLocalFiles.CacheDirectory + nvkLocalFiles.FILES_PREFIX + nvkLocalFiles.MD5Filename(String.valueOf(System.currentTimeMillis() + (long)(Math.random() * 1000))) + ".txt";
            }
            // The download runs on the shared pool, and its result later reaches UIhandler as a
            // Message.
            executorService.submit(new FileDownloadThread());
        }
    }

    /**
     * Download file synchronously (blocking function)
     */
    public String DownloadFile_Sync(String localFilename, String Url) {
        return DownloadFile_Sync(localFilename, Url, null);
    }

    /**
     * Download file synchronously (blocking function)
     */
    public String DownloadFile_Sync(String localFilename, String Url, String method) {
        return DownloadFile_Sync(localFilename, Url, method, null);
    }

    /**
     * Download file synchronously (blocking function)
     */
    public String DownloadFile_Sync(String localFilename, String Url, String method, Map<String, String> nameValuePairs) {
        return DownloadFile_Sync(localFilename, Url, method, nameValuePairs, null);
    }

    /**
     * Download file synchronously (blocking function)
     */
    public String DownloadFile_Sync(String localFilename, String Url, String method, Map<String, String> nameValuePairs, Object tag) {
        // Unlike the asynchronous form, a stopped instance answers with STOPPED_TAG.
        if (stopDownloading) return STOPPED_TAG;
        this.localFilename = localFilename;
        this.Url = Url;
        this.retries = 0;
        this.nameValuePairs = nameValuePairs;
        this.method = (nvkStrings.NullToEmpty(method).equalsIgnoreCase("POST")?"POST":"GET");
        this.tag = tag;
        // Stays ERROR_TAG when the URL is blank or the download throws.
        String toReturn = ERROR_TAG;
        if (Url == null || Url.trim().equals("")) {
            Log.e("Downloader", "Url is not set");
        } else {
            if (localFilename == null || localFilename.trim().equals("")) {
                this.localFilename = nvkLocalFiles.CacheDirectory + nvkLocalFiles.FILES_PREFIX + nvkLocalFiles.MD5Filename(String.valueOf(System.currentTimeMillis() + (long)(Math.random() * 1000))) + ".txt";
            }

            nvkCompatibility.AllowNetworkOnMainThread();
            // Looper.prepare throws if this thread already has a Looper, as the main thread does.
            // The exception is ignored, so the call works from either kind of thread.
            try { Looper.prepare(); } catch (Exception ex) { }
            try {
                // Returns the local filename on success and the error tag when the download failed.
                DownloadProcessResult result = FileDownloadProcess();
                toReturn = result.success ? result.response : ERROR_TAG;
                // Closes any retry dialog and clears the cancel flag once all attempts are over.
                DismissDialog_Network();
            } catch (Exception ex) {
                nvkErrorHandler.PrintError(ex);
            }
        }
        return toReturn;
    }

    /**
     * Get web page asynchronously
     */
    public void GetServerResponse_Async(String Url, Runnable runnable) {
        // Runnable-only form with no reflected callback. The method, parameters and tag are reused
        // from this instance's earlier calls.
        this.runnable = runnable;
        GetServerResponse_Async(Url, null, null, this.method, this.nameValuePairs, this.tag);
    }

    /**
     * Get web page asynchronously
     */
    public void GetServerResponse_Async(String Url, Map<String, String> nameValuePairs, Runnable runnable) {
        this.runnable = runnable;
        GetServerResponse_Async(Url, null, null, this.method, nameValuePairs, this.tag);
    }

    /**
     * Get web page asynchronously
     */
    public void GetServerResponse_Async(String Url, Object caller, String callbackFunction) {
        GetServerResponse_Async(Url, caller, callbackFunction, this.method, this.nameValuePairs, this.tag);
    }

    /**
     * Get web page asynchronously
     */
    public void GetServerResponse_Async(String Url, Object caller, String callbackFunction, String method, Map<String, String> nameValuePairs) {
        GetServerResponse_Async(Url, caller, callbackFunction, method, nameValuePairs, this.tag);
    }

    /**
     * Get web page asynchronously
     */
    public void GetServerResponse_Async(String Url, Object caller, String callbackFunction, String method, Map<String, String> nameValuePairs, Object tag) {
        if (stopDownloading) return;
        this.Url = Url;
        this.caller = caller;
        this.callbackFunction = callbackFunction;
        this.retries = 0;
        this.method = (nvkStrings.NullToEmpty(method).equalsIgnoreCase("POST")?"POST":"GET");
        this.nameValuePairs = nameValuePairs;
        this.tag = tag;
        if (Url == null || Url.trim().equals("")) {
            Log.e("Downloader", "Url is not set");
        } else {
            // Runs StringDownloadProcess on the shared pool; the body or ERROR_TAG later reaches
            // UIhandler.
            executorService.submit(new StringDownloadThread());
        }
    }

    /**
     * Get web page synchronously (blocking function)
     */
    public String GetServerResponse_Sync(String Url) {
        // Reuses the method, parameters and tag stored on this instance by its previous request.
        return GetServerResponse_Sync(Url, this.method, this.nameValuePairs, this.tag);
    }

    /**
     * Get web page synchronously (blocking function)
     */
    public String GetServerResponse_Sync(String Url, String method, Map<String, String> nameValuePairs) {
        return GetServerResponse_Sync(Url, method, nameValuePairs, this.tag);
    }

    /**
     * Get web page synchronously (blocking function)
     */
    public String GetServerResponse_Sync(String Url, String method, Map<String, String> nameValuePairs, Object tag) {
        if (stopDownloading) return STOPPED_TAG;
        this.Url = Url;
        this.retries = 0;
        this.method = (nvkStrings.NullToEmpty(method).equalsIgnoreCase("POST")?"POST":"GET");
        this.nameValuePairs = nameValuePairs;
        this.tag = tag;
        String toReturn = ERROR_TAG;
        if (Url == null || Url.trim().equals("")) {
            Log.e("Downloader", "Url is not set");
        } else {
            nvkCompatibility.AllowNetworkOnMainThread();
            try { Looper.prepare(); } catch (Exception ex) { }
            try {
                // A failed result carries ERROR_TAG as its response, so failures return the tag
                // directly.
                toReturn = StringDownloadProcess().response;
                DismissDialog_Network();
            } catch (Exception ex) {
                nvkErrorHandler.PrintError(ex);
                // Dismissed here as well, so an exception does not leave the dialog up.
                DismissDialog_Network();
            }
        }
        return toReturn;
    }


    /**
     * Outcome of one request: a success flag plus the local filename, the response body or
     * ERROR_TAG.
     */
    private class DownloadProcessResult {
        public boolean success;
        public String response;

        public DownloadProcessResult(boolean success, String response) {

            this.success = success;
            this.response = response;

            try {
                // Building any result deregisters the owning instance, so StopAllDownloads no
                // longer reaches it afterwards.
                synchronized (instances) { if (instances.contains(nvkRemote.this)) instances.remove(nvkRemote.this); }
            } catch (Exception ex) {
            }

        }
    }

    /**
     * Pool task for file downloads that performs the blocking download, dismisses the dialog and
     * posts the result to UIhandler.
     */
    private class FileDownloadThread extends Thread {
        public void run() {
            try {
                // A stop requested while the task waited in the queue ends it with no message, so
                // no callback fires.
                if (stopDownloading) return;
                Message msg;
                // Pool threads are reused, so on a later task prepare throws because the thread
                // already has a Looper, and that exception is ignored.
                try { Looper.prepare(); } catch (Exception ex) { }
                msg = new Message();
                msg.obj = FileDownloadProcess();
                DismissDialog_Network();
                UIhandler.sendMessage(msg);
            } catch (Exception ex) {
                nvkErrorHandler.PrintError(ex);
            }
        }
    }

    private class StringDownloadThread extends Thread {
        public void run() {
            Message msg = new Message();
            try {
                if (stopDownloading) return;
                try { Looper.prepare(); } catch (Exception ex) { }
                msg.obj = StringDownloadProcess();
                DismissDialog_Network();
                UIhandler.sendMessage(msg);
            } catch (Exception ex) {
                nvkErrorHandler.PrintError(ex);
            }
        }
    }

    /**
     * Created with the Looper of the thread that constructs the nvkRemote, so results are handled
     * on that thread; that thread must therefore have a Looper.
     */
    private Handler UIhandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                // A stop requested after the transfer finished suppresses all three notifications
                // below.
                if (stopDownloading) return;
                
                String returnString;
                if (stopDownloading) {
                    returnString = STOPPED_TAG;
                } else if (!((DownloadProcessResult)msg.obj).success) {
                    returnString = ERROR_TAG;
                } else {
                    returnString = ((DownloadProcessResult)msg.obj).response;
                }

                // With a tag, the reflected method must take (String, Object) and receives the
                // tag; otherwise it must take a single String. A missing or failing method is only
                // logged.
                if (caller != null && callbackFunction != null) {
                    try {
                        if (tag != null) {
                            caller.getClass().getMethod(callbackFunction, new Class[] {String.class, Object.class}).invoke(caller, new Object[] {returnString, tag});
                        } else {
                            caller.getClass().getMethod(callbackFunction, new Class[] {String.class}).invoke(caller, new Object[] {returnString});
                        }
                    } catch (Exception e) {
                        Log.e("Downloader", "Can not execute callbackFunction for caller " + caller.toString() + " on " + Url);
                        nvkErrorHandler.PrintError(e);
                    }
                }

                // Runs after the reflected method on the same thread and receives no result.
                if (runnable != null) {
                    try { 
                        runnable.run(); 
                    } catch (Exception ex) {
                        nvkErrorHandler.PrintError(ex);
                    }
                }

                // The callback receives an Object array holding the result string and then this
                // instance.
                if (callback != null) {
                    Message retMsg = new Message();
                    retMsg.obj = new Object[] {returnString, nvkRemote.this};
                    callback.handleMessage(retMsg);
                }
                
            } catch (Exception ex) {
                nvkErrorHandler.PrintError(ex);
            }

            try {
                synchronized (instances) { if (instances.contains(this)) instances.remove(nvkRemote.this); }
            } catch (Exception ex) {
            }

            System.gc();

        }
    };


    /**
     * Runs on the Looper thread that built this instance and shows the shared dialog when a retry
     * is about to wait and no dialog exists yet.
     */
    private Handler handlerNetworkDialog = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (dialogNetwork == null) {
                showNetworkCommunicationDialog();
            }
        }
    };


    /**
     * Makes one attempt and recurses for each retry. The body is written to a .downloading file
     * and renamed to localFilename only after the read loop ends.
     */
    private DownloadProcessResult FileDownloadProcess() {

        if (stopDownloading) return new DownloadProcessResult(false, this.localFilename);

        // Counts this attempt. With MAX_RETRIES at 5, attempts 1 to 5 may retry and attempt 6 is
        // the last, so one request makes at most 6 attempts.
        retries++;

        File localFile = null;
        File localFileDownloading = null;
        InputStream in = null;
        OutputStream out = null;
        HttpURLConnection urlConnection = null;

        boolean error_found = false;

        // Default device parameters go into the query string only when no explicit parameters
        // exist, using & when Url already holds a ?. For example page?id=1 becomes
        // page?id=1&uuid=... with the pairs in unspecified order.
        String fullURL = Url + (thisUseDefaultNameValuePairs && ((nameValuePairs == null) || (nameValuePairs.size() == 0))?((Url.contains("?")?"&":"?") + BuildUrlFromNameValuePair(GetDefaultNameValuePairs())):"");

        try {

            localFile = new File(localFilename);
            // Earlier copies of the target and of the partial file are deleted first, so a failed
            // download leaves no stale file under either name.
            localFile.delete(); 
            localFileDownloading = new File(localFile.getPath() + ".downloading"); 
            localFileDownloading.delete();

            URL url = new URL(fullURL);

            urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setRequestMethod(method);
            // Parameters are written to the request body whichever of GET or POST was chosen.
            urlConnection.setDoOutput(true);
            String urlParameters = "";
            if (nameValuePairs != null && nameValuePairs.size() > 0) {
                List<String> namevaluepairs_encode_exceptions_list = null;
                if (namevaluepairs_encode_exceptions != null && namevaluepairs_encode_exceptions.length > 0) {
                    namevaluepairs_encode_exceptions_list = new ArrayList<String>(Arrays.asList(namevaluepairs_encode_exceptions));
                }
                // Works on a copy, so removing entries while iterating leaves the caller's map
                // intact.
                Map<String, String> thisNameValuePairs = new HashMap<String, String>();
                thisNameValuePairs.putAll(nameValuePairs);
                Iterator<Map.Entry<String, String>> it = thisNameValuePairs.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> item = it.next();
                    if (dontEncodeParams) {
                        urlParameters = urlParameters + (urlParameters.length() > 0?"&":"") + item.getKey() + "=" + item.getValue().toString();
                    } else if (namevaluepairs_encode_exceptions_list != null) {
                        urlParameters = urlParameters + (urlParameters.length() > 0?"&":"") + item.getKey() + "=" + (namevaluepairs_encode_exceptions_list.contains(item.getKey())?item.getValue().toString():URLEncoder.encode(item.getValue().toString(), "UTF-8"));
                    } else {
                        // The default case form-encodes names and values as UTF-8, for example
                        // name a b with value x&y gives a+b=x%26y.
                        urlParameters = urlParameters + (urlParameters.length() > 0?"&":"") + URLEncoder.encode(item.getKey().toString(), "UTF-8") + "=" + URLEncoder.encode(item.getValue().toString(), "UTF-8");
                    }
                    it.remove();
                }
            }
            
            if (thisUseExtraHeaders && extraHeaders != null && extraHeaders.length > 0) {
                for (String header : extraHeaders) {
                    if (header != null && header.contains("|")) {
                        // Split on the bar: the first part is the header name and the second its
                        // value. Text after a second bar is dropped.
                        urlConnection.setRequestProperty(header.split("\\|")[0], header.split("\\|")[1]);
                    }
                }
            }
            if (thisContentType != null) urlConnection.setRequestProperty("Content-Type", thisContentType);
            
            urlConnection.setUseCaches(thisUseSessionCookies);

            if (nvkGeneral.DEBUG) Log.d("nvkRemote", "URL: " + fullURL + urlParameters);
            // The first attempt uses this request's timeout, 12000 ms by default. Every retry uses
            // twice the global CONNECTION_TIMEOUT, 24000 ms by default, for both connect and read.
            urlConnection.setConnectTimeout(retries > 1?CONNECTION_TIMEOUT * 2:thisRequestConnectionTimeout);
            urlConnection.setReadTimeout(retries > 1?CONNECTION_TIMEOUT * 2:thisRequestConnectionTimeout);
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();

            in = new BufferedInputStream(urlConnection.getInputStream());
            out = new FileOutputStream(localFileDownloading);
            byte[] buffer = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until end of stream or a stop request. A stopped copy is
            // still renamed, but the stop check below reports it as failed.
            while (((len = in.read(buffer)) > 0) && (!stopDownloading)) {
                out.write(buffer, 0, len);
            }

            out.flush();
            out.close();
            in.close();
            urlConnection.disconnect();

            // The body appears under localFilename only at this point, after the whole stream was
            // copied.
            localFileDownloading.renameTo(localFile);

        } catch (Exception ex) {
            Log.e("nvkRemote","ERROR: " + fullURL);
            nvkErrorHandler.PrintError(ex);
            error_found = true;
        }

        if (out != null) { try { out.close(); } catch (Exception ex) { } }
        if (in  != null) { try { in.close();  } catch (Exception ex) { } }
        if (urlConnection != null) { try { urlConnection.disconnect(); } catch (Exception ex) { } }
        // After a rename this finds nothing; after an error it removes the partial file.
        if (localFileDownloading != null) { try { localFileDownloading.delete(); } catch (Exception ex) { } }
        
        if (error_found) {
            // A failed attempt also deletes the target, so callers never find a half-finished
            // result.
            if (localFile != null) { try { localFile.delete(); } catch (Exception ex) { } }
        }

        if (stopDownloading) return new DownloadProcessResult(false, this.localFilename);

        // Retries only while the user has not cancelled, the attempt count allows it and no stop
        // was requested. The dialog is requested before the WAIT_FOR_RETRY sleep, 1000 ms by
        // default.
        if (error_found && !dialogNetworkCancelClicked && retries <= MAX_RETRIES && !stopDownloading) {
            Message msg = new Message();
            msg.obj = String.valueOf(System.currentTimeMillis());
            handlerNetworkDialog.sendMessage(msg);
            try { Thread.sleep(WAIT_FOR_RETRY); } catch (Exception ex) { Log.e("Downloader", "Cannot sleep"); }
            // Cancelling during the sleep ends the retries and falls through to a failed result.
            if (!dialogNetworkCancelClicked) return FileDownloadProcess();
        }

        return new DownloadProcessResult(!error_found, this.localFilename);

    }



    /**
     * String counterpart of FileDownloadProcess: one attempt plus recursive retries, returning the
     * joined body or ERROR_TAG.
     */
    private DownloadProcessResult StringDownloadProcess() {
        if (stopDownloading) return new DownloadProcessResult(false, ERROR_TAG);
        retries++;
        String fullURL = Url + (thisUseDefaultNameValuePairs && ((nameValuePairs == null) || (nameValuePairs.size() == 0))?((Url.contains("?")?"&":"?") + BuildUrlFromNameValuePair(GetDefaultNameValuePairs())):"");
        DownloadProcessResult toReturn = null;
        try {
            HttpURLConnection con = (HttpURLConnection)new URL(fullURL).openConnection();
            con.setRequestMethod(method);
            con.setDoInput(true);
            con.setDoOutput(true);
            
            if (thisUseExtraHeaders && extraHeaders != null && extraHeaders.length > 0) {
                for (String header : extraHeaders) {
                    if (header != null && header.contains("|")) {
                        con.setRequestProperty(header.split("\\|")[0], header.split("\\|")[1]);
                    }
                }
            }
                
            if (thisContentType != null) con.setRequestProperty("Content-Type", thisContentType);
                
            con.setUseCaches(thisUseSessionCookies);

            String urlParameters = "";
            if (nameValuePairs != null && nameValuePairs.size() > 0) {
                List<String> namevaluepairs_encode_exceptions_list = null;
                if (namevaluepairs_encode_exceptions != null && namevaluepairs_encode_exceptions.length > 0) {
                    namevaluepairs_encode_exceptions_list = new ArrayList<String>(Arrays.asList(namevaluepairs_encode_exceptions));
                }
                Map<String, String> thisNameValuePairs = new HashMap<String, String>();
                thisNameValuePairs.putAll(nameValuePairs);
                Iterator<Map.Entry<String, String>> it = thisNameValuePairs.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> item = it.next();
                    if (dontEncodeParams) {
                        urlParameters = urlParameters + (urlParameters.length() > 0?"&":"") + item.getKey() + "=" + item.getValue().toString();
                    } else if (namevaluepairs_encode_exceptions_list != null) {
                        urlParameters = urlParameters + (urlParameters.length() > 0?"&":"") + item.getKey() + "=" + (namevaluepairs_encode_exceptions_list.contains(item.getKey())?item.getValue().toString():URLEncoder.encode(item.getValue().toString(), "UTF-8"));
                    } else {
                        urlParameters = urlParameters + (urlParameters.length() > 0?"&":"") + URLEncoder.encode(item.getKey().toString(), "UTF-8") + "=" + URLEncoder.encode(item.getValue().toString(), "UTF-8");
                    }
                    it.remove();
                }
            }

            StringBuilder sb = new StringBuilder();
            BufferedReader reader = null;
            try {
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.writeBytes(urlParameters);
                wr.flush();
                wr.close();
                con.connect();
                reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String line = null;
                // readLine strips line breaks, so lines are joined without them: a body of a,
                // newline, b yields ab.
                while ((line = reader.readLine()) != null) {
                    if (stopDownloading) break;
                    sb.append(line);
                }
                // A stop requested mid-read discards the partial body.
                if (stopDownloading) {
                    toReturn = new DownloadProcessResult(false, ERROR_TAG);
                } else {
                    toReturn = new DownloadProcessResult(true, sb.toString());
                }
            } catch (Exception ex) {
                Log.d("Downloader", "Retry count: " + String.valueOf(retries));
                Log.e("nvkRemote","ERROR: " + fullURL);
                nvkErrorHandler.PrintError(ex);
                // Only failures while sending or reading are retried. An exception while opening
                // the connection or encoding parameters reaches the outer catch and fails at once.
                if (!dialogNetworkCancelClicked && retries <= MAX_RETRIES && !stopDownloading) {
                    Message msg = new Message();
                    msg.obj = String.valueOf(System.currentTimeMillis());
                    handlerNetworkDialog.sendMessage(msg);
                    try { Thread.sleep(WAIT_FOR_RETRY); } catch (Exception ex2) { }
                    // If the user cancelled during the sleep, toReturn stays null and becomes a
                    // failed result below.
                    if (!dialogNetworkCancelClicked) toReturn = StringDownloadProcess();
                }
            } finally {
                try { if (reader != null) reader.close(); } catch (Exception ex) { }
            }
        } catch (Exception ex) {
            Log.e("nvkRemote", "ERROR: " + fullURL);
            nvkErrorHandler.PrintError(ex);
        }
        if (toReturn == null) {
            toReturn = new DownloadProcessResult(false, ERROR_TAG);
        }
        return toReturn;
    }

    /**
     * Builds a fresh map of device details on each call, then adds ExtraPostParams, whose entries
     * replace built-in keys of the same name. Each put has its own catch, so one failing value
     * does not drop the rest.
     */
    public static Map<String, String> GetDefaultNameValuePairs() {
        Map<String, String> nameValuePairs = new HashMap<String, String>();
        try { nameValuePairs.put("uuid", nvkGeneral.UniqueDeviceId); } catch (Exception e) { }
        try { nameValuePairs.put("os", "android"); } catch (Exception e) { }
        try { nameValuePairs.put("app_version", nvkGeneral.VersionInt); } catch (Exception e) { }
        try { nameValuePairs.put("os_version", String.valueOf(android.os.Build.VERSION.SDK_INT)); } catch (Exception e) { }
        try { nameValuePairs.put("device_model", android.os.Build.DEVICE + " - " + android.os.Build.MODEL + " - " + android.os.Build.PRODUCT + " - " + android.os.Build.MANUFACTURER); } catch (Exception e) { }
        nameValuePairs.putAll(ExtraPostParams);
        return nameValuePairs;
    }

    /**
     * Joins the pairs as UTF-8 form-encoded name=value items separated by &, in HashMap order.
     * Null or empty input gives an empty string, as does an UnsupportedEncodingException.
     */
    public static String BuildUrlFromNameValuePair(Map<String, String> nameValuePairs) {
        try {
            String pairs = "";
            if ((nameValuePairs != null) && (nameValuePairs.size() != 0)) {
                Map<String, String> thisNameValuePairs = new HashMap<String, String>();
                thisNameValuePairs.putAll(nameValuePairs);
                Iterator<Map.Entry<String, String>> it = thisNameValuePairs.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> pair = it.next();
                    pairs += ((pairs.length() == 0)?"":"&") + URLEncoder.encode(pair.getKey(), "UTF-8") + "=" + URLEncoder.encode(pair.getValue(), "UTF-8");
                    it.remove();
                }
            }
            return pairs;
        } catch (UnsupportedEncodingException ex) {
            nvkErrorHandler.PrintError(ex);
        }
        return "";
    }

    /**
     * Returns null when the file cannot be opened. Otherwise the caller owns the stream and must
     * close it.
     */
    public static InputStream ConvertFilenameToInputStream(String filename) {
        InputStream stream = null;
        try {
            stream = new BufferedInputStream(new FileInputStream(new File(filename)));
        } catch (Exception ex) {
        }
        return stream;
    }

    /**
     * Wraps the UTF-8 bytes of the response, and returns null when response is null.
     */
    public static InputStream ConvertResponseToInputStream(String response) {
        InputStream stream = null;
        try {
            stream = new ByteArrayInputStream(response.getBytes("UTF-8"));
        } catch (Exception ex) {
        }
        return stream;
    }

    public static void LogErrorTag() {
        Log.e("INVOKE CONTROLS.DOWNLOADER", "Downloader answered with error tag");
    }

    /**
     * Default device parameters as a query fragment without a leading ? or &.
     */
    public static String DefaultGetParams() {
        return BuildUrlFromNameValuePair(GetDefaultNameValuePairs());
    }

    /**
     * Affects only this instance's first attempt; retries still use twice CONNECTION_TIMEOUT.
     */
    public nvkRemote timeoutForThisRequest(int timeout_in_millisec) {
        thisRequestConnectionTimeout = timeout_in_millisec;
        return this;
    }


    /**
     * Builds the one shared dialog over nvkActivities.currentActivity and clears the cancel flag
     * for it. It wires the cancel view and the cancel listener so that cancelling stops further
     * retries.
     */
    private static void showNetworkCommunicationDialog() {
        try {
            LayoutInflater inflater = (LayoutInflater)nvkGeneral.ApplicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup viewDialog = (ViewGroup)inflater.inflate(DIALOG_LAYOUT_ID, null);
            dialogNetworkCancelClicked = false;
            dialogNetwork = new Dialog(nvkActivities.currentActivity, android.R.style.Theme_Translucent_NoTitleBar);
            dialogNetwork.setContentView(viewDialog);
            // Not cancelable, so Back and outside touches do not close it; the cancel view is the
            // way out.
            dialogNetwork.setCancelable(false);
            dialogNetwork.show();
            // Looked up after setContentView and show, so DIALOG_CANCEL_RESOURCE_ID must be a view
            // inside DIALOG_LAYOUT_ID.
            dialogNetwork.findViewById(DIALOG_CANCEL_RESOURCE_ID).setOnClickListener(new DialogCancelClickListener(viewDialog));
            dialogNetwork.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogNetwork = null;
                }
            });
            dialogNetwork.setOnCancelListener(new DialogCancelListener(viewDialog));
            nvkMetrics.getDisplayMetrics();
            // Width is 75% of the shorter screen side, for example 810 px on a 1080 by 1920
            // screen.
            dialogNetwork.getWindow().setLayout((int)(Math.min(nvkMetrics.screenWidth, nvkMetrics.screenHeight) * 0.75), ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
            nvkErrorHandler.PrintError(e);
        }
    }

    /**
     * Dismissal fires the onDismiss listener, which nulls dialogNetwork. The cancel flag is then
     * cleared so the next request can retry again.
     */
    private static void DismissDialog_Network() {
        if (dialogNetwork != null) {
            dialogNetwork.dismiss();
        }
        dialogNetworkCancelClicked = false;
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)nvkGeneral.ApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null) && activeNetworkInfo.isConnected();
    }

    /**
     * Stops every registered instance and empties the list; instances created afterwards are
     * unaffected.
     */
    public static void StopAllDownloads() {
        synchronized (instances) {
            for (nvkRemote d : instances) {
                try { d.StopDownloading(); } catch (Throwable th) { }
            }
            instances.clear();
        }
        System.gc();
    }

    @Override
    protected void finalize() throws Throwable {
        synchronized (instances) { instances.remove(this); }
        System.gc();
        super.finalize();
    }

    public nvkRemote SetUseHeadersForThisSession(boolean UseExtraHeaders) {
        this.thisUseExtraHeaders = UseExtraHeaders;
        return this;
    }

    /**
     * When false, no default device parameters are added to the URL even if no parameters are
     * given.
     */
    public nvkRemote SetUseDefaultNameValuePairsForThisSession(boolean UseDefaultNameValuePairs) {
        this.thisUseDefaultNameValuePairs = UseDefaultNameValuePairs;
        return this;
    }

    /**
     * Only consulted when dontEncodeParams is false.
     */
    public nvkRemote SetNameValuePairsEncodeExceptions(String[] exceptions) {
        this.namevaluepairs_encode_exceptions = exceptions;
        return this;
    }

    public static Map<String, Cookie> GetAllCookies() {
        return cookie_jar.GetCookieStore();
    }

}
