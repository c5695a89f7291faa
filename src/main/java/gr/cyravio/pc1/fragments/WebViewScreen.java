/*
 * Displays a web address, a raw HTML string or a single image inside a fragment that has a close
 * button. onAttach reads the address and title from the fragment arguments. onCreateView then sets
 * up the WebView, picks how to load that value and wires the link, close and key handlers.
 * onSaveInstanceState stores the current Url field so a recreated view reloads it. Show builds the
 * arguments and asks the fragment manager to display the web fragment.
 */
package gr.cyravio.pc1.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import gr.cyravio.pc1.R;
import gr.cyravio.pc1.objects.subFragment;
import gr.cyravio.pc1.statics.Breadcrumbs;
import gr.cyravio.pc1.statics.Compatibility;
import gr.cyravio.pc1.statics.ExtendedFragmentManager;
import gr.cyravio.pc1.statics.UrlParser;
import gr.cyravio.statics.nvkStrings;

@SuppressLint("DefaultLocale")
public class WebViewScreen extends subFragment
{
	private Context context;
	/**
	 * Static, so it holds the activity of whichever instance attached most recently.
	 */
	private static Activity activity;
	private View vBase;
	private Fragment Me;
	private WebView vWeb;
	private ImageView vClose;
	
	/**
	 * Holds either an address or an HTML string beginning with "<html>". It is cleared when the
	 * user leaves by the close button or by back without history.
	 */
	private String Url = "";
	private String fragmentTitle;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Cleared before the super call; the breadcrumb is updated at the end of this method with
		// this fragment's own title.
		updateBreadcrumbsOnCreate = false;
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		Me = this;
		
		vBase = inflater.inflate(R.layout.webbrowser_base, container, false);
		vClose = (ImageView) vBase.findViewById(R.id.webbrowser_close);
		
		vWeb = (WebView)vBase.findViewById(R.id.webbrowser_web);
		// Replaced further down by a client that intercepts catalog links.
		vWeb.setWebViewClient(new WebViewClient());
		
		WebSettings webSettings = vWeb.getSettings();
		webSettings.setJavaScriptEnabled(true); 
		webSettings.setSupportZoom(true);
		webSettings.setUseWideViewPort(false); 
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		vWeb.setInitialScale(0);
		
		// Restore last url, in case the page went to sleep.
		String lastUrl = null;
		// A saved address takes precedence over the one read from the arguments in onAttach.
		if(savedInstanceState != null && savedInstanceState.containsKey("lastUrl"))
			lastUrl = savedInstanceState.getString("lastUrl");
		
		if(lastUrl != null)
		{
			Url = lastUrl;
			if(Url.startsWith("<html>"))
				vWeb.loadDataWithBaseURL(null, Url, "text/html", "utf-8", null);
			else
				vWeb.loadUrl(Url);
		}
		else if(Url.startsWith("<html>"))
			vWeb.loadDataWithBaseURL(null, Url, "text/html", "utf-8", null);
		else if(Url.trim().length()>0)
		{
			// For example, "pics/a.JPG" is lowercased for the check, then wrapped in an img tag at
			// full width, with a wide viewport and far zoom so the image fits the screen.
			if(Url.toLowerCase().endsWith(".png") || Url.toLowerCase().endsWith(".jpg") || Url.toLowerCase().endsWith(".gif"))
			{
				Url = "<html><body><img src=\"" + Url + "\" width=\"100%\" /></body></html>";
				webSettings.setUseWideViewPort(true);
				webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
				vWeb.setInitialScale(1);
				vWeb.loadDataWithBaseURL(null, Url, "text/html", "utf-8", null);
			}
			else
			{
				// Make relative links absolute
	    		if(!Url.toLowerCase().startsWith("http"))
	    		{
	    			if(!Url.toLowerCase().startsWith("/"))
	    			{
	    				Url = "http://www.magazine.example/" + Url;
	    			}
	    			else
	    			{
	    				Url = "http://www.magazine.example" + Url;
	    			}
	    		}
				vWeb.loadUrl(Url);
			}
		}
		
		vWeb.setWebViewClient(new WebViewClient()
	    {
	           @Override
	           public boolean shouldOverrideUrlLoading(WebView view, String url)
	           {
	        	   // Intent call for in-app pages
	        	   boolean returnValue = false;
	        	   // Catalog links are never loaded in the page: true is returned whether parsing
	        	   // gives an intent, gives null or throws. Every other link returns false, so the
	        	   // WebView loads it itself.
	        	   if(url.toLowerCase().startsWith("http://app.catalog.example") || url.toLowerCase().startsWith("https://app.catalog.example"))
	        	   {
	        		   try
	        		   {
	        			   Intent intent = UrlParser.ParseUrlString(url);
	        			   if(intent != null)
	        				   startActivity(intent);
	        		   }
	        		   catch(Exception e) { }

	        		   returnValue = true;
	        	   }
	        	  
	        	   return returnValue; 
	           }
	    });
		
		vClose.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				Compatibility.setTappedBackground(v);
				
				// Get rid of the url and fire the "back" action
				Url = "";
				// The Url is cleared first, so a state saved afterwards holds no page.
				ExtendedFragmentManager.PopBackStack();
			}
		});
		
		vWeb.setOnKeyListener(new View.OnKeyListener()
		{
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean returnValue = true;
				
				// Only a back key release with history moves back in the page; every other key
				// falls through, and a back key without history also clears the URL, so the
				// fragment's own back handling runs.
				if(event != null && event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && vWeb.canGoBack()) 
			    {
					vWeb.goBack(); 
			    }
				else
				{
					// Let the key event pass on; a back key without history leaves the page, so
					// the url is dropped
					if(keyCode == KeyEvent.KEYCODE_BACK && !vWeb.canGoBack())
						Url = "";
					returnValue = false;
				}
				
				return returnValue;
			}
		});
		
		// Runs after the loading steps, using the title read in onAttach.
		Breadcrumbs.UpdateBreadcrumb(getTag(), fragmentTitle, getArguments());
		
		return vBase;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
	    super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onAttach(Activity passedActivity) 
	{
		super.onAttach(passedActivity);
		
		activity = passedActivity;
		context = activity.getApplicationContext();
		
		Bundle passedInfo;
		passedInfo = getArguments();
		
		// Falls back to "passedPreURL" when "passedArgument" is null or empty; Show puts the same
		// value in both keys.
		Url = passedInfo.getString("passedArgument");
		if(nvkStrings.NullToEmpty(Url).equals(""))
			Url = passedInfo.getString("passedPreURL");
		
		fragmentTitle = passedInfo.getString("passedFragmentTitle");
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Url is not updated when links are followed inside the page, so a restore reloads the
		// first page. For images it reloads the wrapped HTML.
		outState.putString("lastUrl", Url);
		super.onSaveInstanceState(outState);
	}
	
	public static void Show()
    {
		// An empty address loads nothing, since onCreateView skips values whose trimmed length is
		// zero.
		Show("");
	}
	
	public static void Show(String Url)
	{
		Bundle data = new Bundle();
		data.putString("passedArgument", Url);
		data.putString("passedPreURL", Url);
		
		ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.WEB, data, null);
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
	}
}
