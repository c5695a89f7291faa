/*
 * Keeps OkHttp cookies in memory for any client that uses this jar. Each cookie is filed under a
 * key derived from its name, domain and path, so a later cookie with the same three fields
 * replaces the earlier one. Cookies come in through saveFromResponse or the SaveCookie overloads.
 * loadForRequest picks out the ones that match a request URL and have not expired. The map is the
 * only state and lives as long as the jar instance.
 */
package gr.cyravio.objects;

import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkStrings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/////////////////////////////////////////////////////////////////////////////////////////////////////////
//
// CLASS
//
/////////////////////////////////////////////////////////////////////////////////////////////////////////
public class CookieJarPlus implements CookieJar
{
	public static final String TAG = "COOKIE_JAR";

	// Store Cookies
	private final HashMap<String,Cookie> cookie_store = new HashMap<String,Cookie>();

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// Return the internal Cookie Store
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	public HashMap<String,Cookie> GetCookieStore()
	{
		// Returns the live map itself, so entries a caller adds or removes here change what
		// loadForRequest sends.
		return cookie_store;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// Save Cookie Information
	// * expiration should be in milliseconds (Time() * 1000)
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	public boolean SaveCookie(String name, String value, long expiration, String domain, String path, boolean secured, boolean http_only)
	{
		boolean saved = false;
		try
		{
			// An expiration already in the past is accepted and stored, but loadForRequest will
			// then skip the cookie; if the builder rejects an argument, the catch below prints the
			// error and false is returned.
			Cookie.Builder cookie_buider = new Cookie.Builder().name(name).value(value).expiresAt(expiration).domain(domain).path(path);
			if (secured) cookie_buider.secure();
			if (http_only) cookie_buider.httpOnly();

			saved = SaveCookie(cookie_buider.build());
		}
		catch (Exception e)
		{
			nvkErrorHandler.PrintError(e);
		}
		return saved;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// Save Cookie OkHTTPv3 Information
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	public boolean SaveCookie(Cookie cookie)
	{
		boolean saved = false;
		try
		{
			// Uses the same key as saveFromResponse, so a cookie set by hand and one from a
			// response with equal name, domain and path overwrite each other.
			String key = nvkStrings.MD5(nvkStrings.NullToEmpty(cookie.name() + "|" + cookie.domain() + "|" + cookie.path()));
			cookie_store.put(key, cookie);
			saved = true;
		}
		catch (Exception e)
		{
			nvkErrorHandler.PrintError(e);
		}
		return saved;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// saveFromResponse(...) - must implement from CookieJar when extending.
	// We're just setting the store with a Name:Cookie Key:Value pair (see above)
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void saveFromResponse(HttpUrl url, List<Cookie> cookies)
	{
		try
		{
			StringBuilder dump = new StringBuilder();
			dump.append(" " + "\n");
			dump.append("Response cookies original:" + "\n");

			// A null list is ignored; a cookie the server sends already expired still replaces the
			// stored one under its key and is then skipped by loadForRequest.
			if (cookies != null)
				for (Cookie cookie : cookies)
				{
					String key = nvkStrings.MD5(nvkStrings.NullToEmpty(cookie.name() + "|" + cookie.domain() + "|" + cookie.path()));
					cookie_store.put(key, cookie);
				}

			dump.append(" " + "\n");
		}
		catch (Exception e)
		{
			nvkErrorHandler.PrintError(e);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// loadForRequest(...) - must implement from CookieJar when extending.
	// Setting the Cookies for the next request sending.
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public List<Cookie> loadForRequest(HttpUrl url)
	{
		// Always returns a non-null list: an empty one when nothing matches or when an exception
		// interrupts the scan, so OkHttp never receives null.
		List<Cookie> cookies = null;

		try
		{
			StringBuilder dump = new StringBuilder();
			dump.append(" " + "\n");
			dump.append("Request cookies:" + "\n");

			cookies = new ArrayList<Cookie>();

			for (String key : cookie_store.keySet())
			{
				Cookie cookie = cookie_store.get(key);
				// Expired cookies are never removed from the map; they are skipped here but stay
				// stored.
				if (cookie == null || !cookie.matches(url)) continue;
				// Expiry is compared in milliseconds against the current clock, the same unit
				// passed to expiresAt in SaveCookie.
				if (cookie.expiresAt() < System.currentTimeMillis()) continue;
				cookies.add(cookie);
				dump.append("  --> " + cookie.toString() + "\n");
			}

			dump.append(" " + "\n");
		}
		catch (Exception e)
		{
			cookies = new ArrayList<Cookie>();
			nvkErrorHandler.PrintError(e);
		}
		return cookies;
	}
}
