package gr.cyravio.pc1.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.pc1.statics.ExtendedFragmentManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's web pages from its start: the newsletter page (subscribing through its form), the web
 * screen (pages, pictures, links into the shop, the close button) and the contact screen of the
 * "contact" tag. The WebView loads nothing here: the test reads the address the app gave it, gets
 * that page from the server as a browser would, and hands the WebView's client the links a person
 * taps.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

	/** The page the server serves at the address (a POST of the form's fields when given). */
	static String fetch(String address, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		if (form != null) {
			connection.setDoOutput(true);
			// Form-encoded body, as a browser posts the newsletter form.
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			// The page is read as UTF-8, so the Greek texts match.
			return out.toString(StandardCharsets.UTF_8);
		}
	}

	private static WebView web(int id) {
		return (WebView) ExtendedFragmentManager.currentFragment.getView().findViewById(id);
	}

	/** A person taps the link in the page: the WebView's client decides, the app follows what it started. */
	private static void tap(NewMain main, WebView view, String link) {
		// The client has to claim the link and start the app's own screen for it.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The link is the message, to show which tap failed to turn into a pc1gr intent.
		assertEquals(link, "pc1gr", started.getScheme());
		AppDriver.deliverNewIntent(main, started);
	}

	@Test
	public void newsletterWebScreenAndContactShowTheServersPages() throws Exception {
		NewMain main = AppDriver.startApp();
		// The start screen may show a web overlay; it is closed so the home buttons can be tapped.
		AppDriver.idleUntil(() -> main.findViewById(R.id.new_front_webbrowser_base).getVisibility() == View.VISIBLE, 10000);
		main.findViewById(R.id.new_front_webbrowser_close).performClick();

		// Newsletter: the home's newsletter bar opens the newsletter page
		((View) main.findViewById(R.id.mainscreen_icon_newsletter_image).getParent()).performClick();
		assertTrue(AppDriver.idleUntil(() -> "newsletter".equals(AppDriver.currentTag()), 10000));
		String newsletter = shadowOf(web(R.id.newsletter_web)).getLastLoadedUrl();
		assertEquals("https://www.store.example/android/newsletter.php", newsletter);
		String page = fetch(newsletter, null);
		assertTrue(page, page.contains("<form method=\"post\" action=\"newsletter.php\">") && page.contains("name=\"email\""));
		// subscribing through the page's form is recorded by the server
		String email = "t" + System.nanoTime() + "@test.example";
		// The first subscription thanks the address; the second, with the same address, must
		// report it as already subscribed, so the order matters.
		assertTrue(fetch(newsletter, "email=" + URLEncoder.encode(email, "UTF-8")).contains("Ευχαριστούμε! Το " + email));
		assertTrue(fetch(newsletter, "email=" + URLEncoder.encode(email, "UTF-8")).contains("Το " + email + " είναι ήδη εγγεγραμμένο"));

		// A page link from the newsletter opens in the web screen
		tap(main, web(R.id.newsletter_web), "https://www.store.example/android/company/terms.html");
		assertTrue(AppDriver.idleUntil(() -> AppDriver.currentTag().startsWith("web#"), 10000));
		String terms = shadowOf(web(R.id.webbrowser_web)).getLastLoadedUrl();
		assertEquals("https://www.store.example/android/company/terms.html", terms);
		assertTrue(fetch(terms, null).contains("14 ημέρες"));

		// A picture is shown in a page of its own, as wide as the screen
		String picture = "http://www.shop.example/images/iphone/2years_support_Iphone.jpg";
		AppDriver.deliverNewIntent(main, new Intent(Intent.ACTION_VIEW, Uri.parse("pc1gr://web/x/" + URLEncoder.encode(picture, "UTF-8"))));
		// The web screen opens a new screen for the picture; it waits until the shown page is no
		// longer the terms page.
		assertTrue(AppDriver.idleUntil(() -> !terms.equals(shadowOf(web(R.id.webbrowser_web)).getLastLoadedUrl()), 10000));
		Fragment pictureScreen = ExtendedFragmentManager.currentFragment;
		String picturePage = "<html><body><img src=\"" + picture + "\" width=\"100%\" /></body></html>";
		// The picture is loaded as generated HTML, not as an address.
		assertEquals(picturePage, shadowOf(web(R.id.webbrowser_web)).getLastLoadDataWithBaseURL().data);

		// A link into the shop opens its screen in the app, with the link's title
		String title = "Φορητοί υπολογιστές";
		tap(main, web(R.id.webbrowser_web), "https://app.catalog.example/listx.php?id=5001&title=" + URLEncoder.encode(title, "UTF-8"));
		assertTrue(AppDriver.idleUntil(() -> AppDriver.currentTag().startsWith("list#"), 10000));
		assertEquals("5001", ExtendedFragmentManager.currentFragment.getArguments().getString("passedArgument"));
		// (the screen's bar shows it through nvkStrings.NullToEmpty, whose \p{Print} keeps Greek on
		// Android but not on the JVM's regex, so the test reads the title the screen was given)
		assertEquals(title, ExtendedFragmentManager.currentFragment.getArguments().getString("passedFragmentTitle"));

		// The close button leaves the web screen
		main.onBackPressed();
		assertTrue(AppDriver.idleUntil(() -> ExtendedFragmentManager.currentFragment == pictureScreen, 10000));
		// coming back, the picture's page is shown again, not taken for an address
		assertEquals(null, shadowOf(web(R.id.webbrowser_web)).getLastLoadedUrl());
		assertEquals(picturePage, shadowOf(web(R.id.webbrowser_web)).getLastLoadDataWithBaseURL().data);
		pictureScreen.getView().findViewById(R.id.webbrowser_close).performClick();
		// Closing the picture screen returns to the terms page's web screen, a different instance.
		assertTrue(AppDriver.idleUntil(() -> AppDriver.currentTag().startsWith("web#") && ExtendedFragmentManager.currentFragment != pictureScreen
				&& terms.equals(shadowOf(web(R.id.webbrowser_web)).getLastLoadedUrl()), 10000));

		// Contact: the "contact" tag opens the contact screen with the company page
		AppDriver.deliverNewIntent(main, new Intent(Intent.ACTION_VIEW, Uri.parse("pc1gr://contact")));
		assertTrue(AppDriver.idleUntil(() -> "contact".equals(AppDriver.currentTag()), 10000));
		assertEquals(ContactFragment.class, ExtendedFragmentManager.currentFragment.getClass());
		String company = shadowOf(web(R.id.contact_web)).getLastLoadedUrl();
		assertEquals("http://www.shop.example/android/company", company);
		assertTrue(fetch(company, null).contains("210 1234567"));
		ExtendedFragmentManager.currentFragment.getView().findViewById(R.id.contact_facebook).performClick();
		// The Facebook button opens its page in the web screen.
		assertTrue(AppDriver.idleUntil(() -> AppDriver.currentTag().startsWith("web#")
				&& "https://www.facebook.com/examplestore".equals(shadowOf(web(R.id.webbrowser_web)).getLastLoadedUrl()), 10000));
	}
}
