package gr.cyravio.statics;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import gr.cyravio.objects.nvkDownloader;
import gr.cyravio.objects.nvkRemote;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Static class to handle errors
 */
public class nvkErrorHandler {

	public static String ERROR_URL = "";

	/**
	 * Returns a string with Exception e data
	 * @param e Exception
	 * @return String
	 */
	public static String ErrorString(Exception e) {
		if (e == null) { return ""; }

		String name = "";
		if (e.getClass() != null) {
			if (e.getClass().getName() != null) {
				name = e.getClass().getName().toString() + "\n";
			}
		}

		String cause = (e.getCause() == null ? "" : e.getCause().toString()) + "\n";
		String message = (e.getMessage() == null ? "" : e.getMessage().toString()) + "\n";
		String toString = e.toString();

		String ret = "Class: " + name + "Cause: " + cause + "Message: " + message + "toString: " + toString;

		return ret;
	}

	/**
	 * Return an array of strings with information about exception e. result[0] contains the whole stack of methods that lead to this Exception. result[1] contains only the last method entry
	 * @param e Exception
	 * @return String[]
	 */
	public static String[] getMethodStack(Exception e) {
		// Reports only stack entries whose class name contains the application package; if none
		// match, the overload retries with every entry.
		return getMethodStack(e, false);
	}

	/**
	 * Return an array of strings with information about exception e. result[0] contains the whole stack of methods that lead to this Exception. result[1] contains only the last method entry
	 * @param e Exception
	 * @param showAll If true, all method calls are showed, including package framework calls
	 * @return String[]
	 */
	public static String[] getMethodStack(Exception e, boolean showAll) {
		String appPackage = nvkGeneral.ApplicationContext.getPackageName();
		String ret = "";
		String method = "";
		// Walks from the outermost frame to the throw site, so the last kept entry is the frame
		// nearest the throw. An empty stack gives len = -1 and the loop never runs.
		int len = e.getStackTrace().length - 1;
		for (int i = len; i >= 0; i--) {
			StackTraceElement se = e.getStackTrace()[i];
			try {
				if (showAll || se.getClassName().contains(appPackage)) {
					ret += "\n -> " + se.getClassName() + "." + se.getMethodName() + " line: " + String.valueOf(se.getLineNumber());
					// Overwritten on each match, so after the loop it holds the kept frame closest
					// to where the exception was raised.
					method = se.getClassName() + "." + se.getMethodName() + " line: " + String.valueOf(se.getLineNumber());
				}
			} catch (Exception ee) {
				break;
			}
		}

		// No entry of the application's package found, fall back to the full stack
		if (!showAll && ret.equals("")) {
			// Recursion stops here because showAll is true on the retry.
			return getMethodStack(e, true);
		}
		ret += "\n" + e.toString();
		
		return new String[] {ret, method};
	}

	/**
	 * Print the error and the stack to the LogCat and show a Toast in DEBUG mode
	 * @param e
	 */
	public static void PrintError(Exception e) {
		try {
			// Needs nvkGeneral.ApplicationContext to be set, since getMethodStack reads the
			// package name from it; a failure there falls through to the catch and logs only the
			// exception summary.
			String stack = "##### ERROR HANDLER - START #####" + getMethodStack(e)[0];
			Log.e("ERROR_HANDLER", stack + "\n" + ErrorString(e) + "\n##### ERROR HANDLER - END #####");
			if (nvkGeneral.DEBUG) {
				// Prefers the visible activity for the toast and falls back to the application
				// context when there is none.
				Context con = nvkActivities.currentActivity != null? nvkActivities.currentActivity : nvkGeneral.ApplicationContext;
				Toast.makeText(con, e.toString() + (e.getMessage() != null ? e.getMessage().toString() : ""), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ee) {
			Log.e("ERROR_HANDLER", "Unable to find method" + "\n" + ErrorString(e));
		}
	}

	/**
	 * Send error to the server. This call is Async and returns immediately
	 * @param e Exception
	 */
	public static void PostError(Exception e) {
		PostError(e, (String) null);
	}

	/**
	 * Send error to the server. This call is Async and returns immediately
	 * @param e Exception
	 */
	public static void PostError(Exception e, String attachedFile) {
		PostError(e, false, attachedFile);
	}

	/**
	 * Send error to the server
	 * @param e Exception
	 * @param synchronous If TRUE, request is done synchronously, else the call is async and returns immediatelly
	 */
	public static void PostError(Exception e, boolean synchronous) {
		PostError(e, synchronous, (String) null);
	}

	/**
	 * Send error to the server
	 * @param e Exception
	 * @param synchronous If TRUE, request is done synchronously, else the call is async and returns immediatelly
	 */
	public static void PostError(Exception e, boolean synchronous, String attachedFile) {
		// Missing URL or null exception makes this a logged no-op, so callers can report errors
		// before configuration without checking.
		if (nvkStrings.NullToEmpty(ERROR_URL).equals("")) {
			Log.e("INVOKE CONTROLS", "No ERROR_URL is set.");
			return;
		}
		if (e == null) {
			Log.e("INVOKE CONTROLS", "No Exception e is set.");
			return;	
		}

		// Logged locally before sending, so the error shows in LogCat even if the upload fails.
		PrintError(e);
		try {
			String[] results = getMethodStack(e);
			String stack = results[0];
			String method = results[1];

			List<NameValuePair> nameValuePairs = nvkDownloader.GetDefaultNameValuePairs();

			nameValuePairs.add(new BasicNameValuePair("app_version", nvkGeneral.VersionInt));
			nameValuePairs.add(new BasicNameValuePair("os_version", String.valueOf(android.os.Build.VERSION.SDK_INT)));
			nameValuePairs.add(new BasicNameValuePair("device", android.os.Build.DEVICE + " " + android.os.Build.MODEL + " " + android.os.Build.PRODUCT));
			nameValuePairs.add(new BasicNameValuePair("error_sub", method));
			nameValuePairs.add(new BasicNameValuePair("error_message", e.toString()));
			nameValuePairs.add(new BasicNameValuePair("stack", stack));

			// The file data is added only when attachedFile is neither null nor empty.
			if (!nvkStrings.NullToEmpty(attachedFile).equals("")) {
				nameValuePairs.add(new BasicNameValuePair("file_data", attachedFile));
			}

			if (synchronous) {
				nvkDownloader dwl = new nvkDownloader();
				dwl.GetServerResponse_Sync(ERROR_URL, "POST", nameValuePairs);
			} else {
				nvkDownloader dwl = new nvkDownloader();
				dwl.GetServerResponse_Async(ERROR_URL, null, null, "POST", nameValuePairs);
			}
		} catch (Exception ee) {
			// Failures while building or sending the report are only logged, never rethrown, so
			// reporting cannot raise a new exception.
			PrintError(ee);
		}
	}

	/**
	 * Send uncaught exception to the server synchronously. No toast is drawn and PrintError is called only if sending fails
	 */
	public static void PostApplicationUnhandledError(Throwable ex, Context ctx) {
		try {
			String stack = "";
			String method = "";

			// Reads the package from ctx instead of nvkGeneral, so this path still works when the
			// library statics are unset.
			String appPackage = ctx.getPackageName();

			StackTraceElement[] elements = ex.getStackTrace();
			// Walks from the throw site outward, unlike getMethodStack, so method ends as the
			// outermost matching frame. There is no fall back to the full stack, so stack stays
			// empty when no frame matches.
			for (int i=0; i<elements.length; i++) {
				if (elements[i] != null) {
					if (elements[i].getClassName().contains(appPackage)) {
						stack += "\n -> " + elements[i].getClassName() + "." + elements[i].getMethodName() + " line: " + elements[i].getLineNumber();
						method = elements[i].getClassName() + "." + elements[i].getMethodName() + " line: " + elements[i].getLineNumber();
					}
				}
			}

			Map<String, String> nameValuePairs = nvkRemote.GetDefaultNameValuePairs();
			nameValuePairs.put("os_version", String.valueOf(android.os.Build.VERSION.SDK_INT));
			nameValuePairs.put("device", android.os.Build.DEVICE + " " + android.os.Build.MODEL + " " + android.os.Build.PRODUCT);
			nameValuePairs.put("error_sub", method);
			nameValuePairs.put("error_message", ex.toString());
			nameValuePairs.put("stack", stack);

			// The request below is made on the calling thread, which may be the main thread during
			// an uncaught-exception handler.
			nvkCompatibility.AllowNetworkOnMainThread();
			HttpURLConnection con = (HttpURLConnection) (new URL(ERROR_URL)).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);

			String urlParameters = "";
			if (nameValuePairs != null && nameValuePairs.size() > 0) {
				Iterator<Map.Entry<String, String>> it = nameValuePairs.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String,String> pairs = it.next();

					// Builds a form-encoded body such as "os_version=19&device=...", with each
					// value URL-encoded as UTF-8.
					urlParameters += (urlParameters.length() > 0 ? "&" : "") + pairs.getKey() + "=" + URLEncoder.encode(pairs.getValue().toString() ,"UTF-8");

					// Removes each entry after use, so the map from GetDefaultNameValuePairs ends
					// up empty.
					it.remove();
				}
			}
			DataOutputStream wr = new DataOutputStream( con.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();

			StringBuilder sb = new StringBuilder();

			// Reading the response completes the request. The body is collected but not used.
			BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));

			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}

			reader.close();
			Log.e("UNCAUGHT EXCEPTION", "Log sent");
		} catch (Exception ee) {
			// Only a failed send is printed, matching the class comment that no log is printed on
			// success.
			PrintError(ee);
		}
	}
}
