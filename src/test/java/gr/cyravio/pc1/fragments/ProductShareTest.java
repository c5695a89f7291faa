/*
 * Registers a new shop user over HTTP, then starts the app on product 100103. It logs in through
 * the login dialog that the wishlist button opens. It then opens the share chooser three times.
 * For Facebook it checks the started intent's package, action and product address. For Twitter it
 * checks the tweet address loaded in the app's web view, then goes back to the product. For e-mail
 * it checks that the send dialog is filled with the user's name and address, and that the server's
 * reply shows in its status. openChooser taps the share button each time and returns the newest
 * dialog that holds the chooser.
 */
package gr.cyravio.pc1.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.pc1.objects.ApplicationClass;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 8: sharing a product (the chooser: Facebook, Twitter, e-mail to a friend through suggest.phtml). */
@RunWith(RobolectricTestRunner.class)
public class ProductShareTest {

	@Test
	public void theChooserSharesOnFacebookAndTwitterAndSendsToAFriendWithTheUsersName() throws Exception {
		// A new address each run, because register throws unless the server replies with a result
		// of 1.
		String email = "t" + System.nanoTime() + "@test.example";
		register(email, "pass1234", "Άννα", "Παππά");
		NewMain main = AppDriver.startApp();
		ProductScreens.open(main, "100103", "Laptop Globex Air 13");

		// log in where the product screen asks for it (adding to the wishlist)
		main.findViewById(R.id.item_details_wish_list).performClick();
		// The login dialog is taken as the newest dialog that has the username field.
		AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.login_username) != null, 10000);
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.login_username)).setText(email);
		((EditText) login.findViewById(R.id.login_password)).setText("pass1234");
		login.findViewById(R.id.login_login_button).performClick();
		// Login counts as done only when the static logged-in flag is set and the dialog has
		// closed.
		assertTrue(AppDriver.idleUntil(() -> ApplicationClass.isLoggedIn && !login.isShowing(), 30000));

		// Facebook: the Facebook app's share intent with the product's address
		Dialog chooser = openChooser(main);
		chooser.findViewById(R.id.dialog_share_chooser_facebook).performClick();
		// Robolectric records the started intent instead of launching the Facebook app, so the
		// test reads it back here.
		Intent facebook = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.facebook.katana", facebook.getComponent().getPackageName());
		assertEquals(Intent.ACTION_SEND, facebook.getAction());
		assertEquals("http://www.shop.example/showitem.php?ID=100103", facebook.getStringExtra(Intent.EXTRA_TEXT));

		// Twitter: the tweet page in the web screen
		openChooser(main).findViewById(R.id.dialog_share_chooser_twitter).performClick();
		assertTrue(AppDriver.idleUntil(() -> main.findViewById(R.id.webbrowser_web) != null, 10000));
		// The expected address is the product title, " -> " and the product page address, written
		// unencoded.
		assertEquals("https://twitter.com/intent/tweet?text=Laptop Globex Air 13 -> http://www.shop.example/showitem.php?ID=100103",
				shadowOf((WebView) main.findViewById(R.id.webbrowser_web)).getLastLoadedUrl());
		main.onBackPressed();
		// Back returns to the product screen, and this waits for it, because openChooser needs its
		// share button.
		ProductScreens.waitFor(main, "Laptop Globex Air 13");

		// e-mail: the dialog knows the user's name and address; the server's reply shows in it
		openChooser(main).findViewById(R.id.dialog_share_chooser_email).performClick();
		AppDriver.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("send_email") != null, 10000);
		// The e-mail option shows a dialog fragment tagged "send_email".
		Dialog send = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("send_email")).getDialog();
		// The sender name is the registered first and last name joined by one space.
		assertEquals("Άννα Παππά", ((EditText) send.findViewById(R.id.send_email_sender_name)).getText().toString());
		assertEquals(email, ((EditText) send.findViewById(R.id.send_email_sender_email)).getText().toString());
		((EditText) send.findViewById(R.id.send_email_receiver)).setText("friend" + System.nanoTime() + "@test.example");
		((EditText) send.findViewById(R.id.send_email_message)).setText("Δες αυτό");
		send.findViewById(R.id.send_email_send_button).performClick();
		TextView status = (TextView) send.findViewById(R.id.send_email_status);
		assertTrue(AppDriver.idleUntil(() -> status.getText().toString().contains(main.getString(R.string.send_email_sent_completed)), 30000));
		// The status text is also the assertion message, so a failure shows what the server
		// replied.
		assertTrue(status.getText().toString(), status.getText().toString().startsWith("Το μήνυμα στάλθηκε σε 1 παραλήπτη."));
	}

	private static Dialog openChooser(NewMain main) {
		main.findViewById(R.id.item_details_share_button).performClick();
		AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.dialog_share_chooser_base) != null, 10000);
		return ShadowDialog.getLatestDialog();
	}

	/** A new user of the shop (register.php). */
	private static void register(String email, String password, String firstName, String lastName) throws Exception {
		// The address and names are URL-encoded as UTF-8, but the password is sent as it is, so it
		// must hold no characters that a form body would need encoded.
		String form = "txtEMail=" + URLEncoder.encode(email, "UTF-8") + "&txtPassword=" + password + "&txtPassword2=" + password
				+ "&txtFirstName=" + URLEncoder.encode(firstName, "UTF-8") + "&txtLastName=" + URLEncoder.encode(lastName, "UTF-8");
		HttpURLConnection c = (HttpURLConnection) new URL("https://www.store.example/android/register.php").openConnection();
		c.setRequestMethod("POST");
		// Output must be enabled before getOutputStream can write the POST body.
		c.setDoOutput(true);
		// The stream is closed before the reply is read, which finishes the request body.
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Any reply without a result of 1 aborts the test, and the reply is the exception message.
		if (!reply.contains("<result>1</result>")) throw new IllegalStateException(reply);
	}
}
