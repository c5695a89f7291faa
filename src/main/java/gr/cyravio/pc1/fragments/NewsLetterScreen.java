/*
 * Shows the newsletter page in a WebView with JavaScript on, pinch zoom and no caching. Every link
 * the page tries to open is handed to UrlParser instead of loading in the WebView.
 */
package gr.cyravio.pc1.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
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

@SuppressLint("SetJavaScriptEnabled")
public class NewsLetterScreen extends subFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View layoutView = inflater.inflate(R.layout.newsletter_base, container, false);

		// DYNAMICALLY LOAD
		WebView vWeb = (WebView) layoutView.findViewById(R.id.newsletter_web);
		vWeb.getSettings().setJavaScriptEnabled(true);
		vWeb.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		vWeb.getSettings().setSupportZoom(true);
		vWeb.getSettings().setBuiltInZoomControls(true);
		vWeb.getSettings().setUseWideViewPort(true);
		vWeb.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		vWeb.setClickable(true);
		// A scale of 1 together with the wide viewport opens the page zoomed out to fit the screen
		// width.
		vWeb.setInitialScale(1);
		// Skips the cache, so each visit fetches the page from the network.
		vWeb.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		vWeb.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					// ### STANDARD LINK HANDLER
					Intent intent = UrlParser.ParseUrlString(url);
					if (intent != null) {
						startActivity(intent);
					}
				} catch (Exception ex) {
				}

				// Always returning true keeps the WebView on the newsletter page. A link that
				// UrlParser turns into no intent does nothing.
				return true;
			}
		});

		// ### MAIN CONTENT
		vWeb.loadUrl("https://www.store.example/android/newsletter.php");

		return layoutView;
	}

}
