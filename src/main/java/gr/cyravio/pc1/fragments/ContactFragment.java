/*
 * Shows the contact screen. Two buttons open social pages through WebViewScreen.Show, and a maps
 * button sends a location link to an external app. An embedded WebView loads the company page and
 * intercepts every link click: the URL goes to UrlParser.ParseUrlString, and the resulting intent,
 * if any, is started.
 */
package gr.cyravio.pc1.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import gr.cyravio.pc1.R;
import gr.cyravio.pc1.objects.subFragment;
import gr.cyravio.pc1.statics.UrlParser;

public class ContactFragment extends subFragment {
	private View view;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		view = inflater.inflate(R.layout.contact_base, container, false);
		
		view.findViewById(R.id.contact_facebook).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				WebViewScreen.Show("https://www.facebook.com/examplestore");
			}
		});
		
		view.findViewById(R.id.contact_twitter).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				WebViewScreen.Show("https://twitter.com/examplestore");
			}
		});
		
		view.findViewById(R.id.contact_maps).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				// The link goes to whichever app handles ACTION_VIEW; startActivity throws if none
				// does.
				i.setData(Uri.parse("https://www.google.com/maps?ll=0.0,0.0&z=16&t=m&hl=el&gl=GR&mapclient=embed&q=Example+Street+1"));
				startActivity(i);
			}
		});
		
		WebView viewWeb = (WebView)view.findViewById(R.id.contact_web);
		
		viewWeb.setWebViewClient(new WebViewClient(){
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try
				{
					Intent intent = UrlParser.ParseUrlString(url);
					if(intent != null)
						startActivity(intent);
				}
				catch(Exception ex){}
				
				// Returning true stops the WebView from loading the clicked page itself, even when
				// no intent results.
				return true;
			}
		});
		
		viewWeb.getSettings().setJavaScriptEnabled(true);
		viewWeb.getSettings().setSupportZoom(true);
		viewWeb.getSettings().setBuiltInZoomControls(true);
		viewWeb.getSettings().setUseWideViewPort(true);
		viewWeb.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		// Scale 1, together with the wide viewport and FAR zoom, opens the page fully zoomed out.
		viewWeb.setInitialScale(1);
		
		viewWeb.loadUrl("http://www.shop.example/android/company");
		
		return view;
	}
}
