/*
 * Takes a one-item quick order through checkout with card payment and store pickup. It then checks
 * the payment dialog's WebPay address and its order fields, and confirms the server refuses the
 * order while payment is pending. It pays through the page's form, hands the result address to the
 * dialog's WebView client, and checks the thank-you screen, the emptied basket and the server's
 * order status. The checkout steps reuse CheckoutTest's static helpers, so their order matches
 * that screen's steps 2 and 3 and the final validation dialog.
 */
package gr.cyravio.pc1.objects;

import static gr.cyravio.pc1.fragments.CheckoutTest.checkout;
import static gr.cyravio.pc1.fragments.CheckoutTest.choose;
import static gr.cyravio.pc1.fragments.CheckoutTest.get;
import static gr.cyravio.pc1.fragments.CheckoutTest.next;
import static gr.cyravio.pc1.fragments.CheckoutTest.screen;
import static gr.cyravio.pc1.fragments.CheckoutTest.text;
import static gr.cyravio.pc1.fragments.CheckoutTest.viewOf;
import static gr.cyravio.pc1.fragments.CheckoutTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.pc1.fragments.Checkout;
import gr.cyravio.pc1.views.ExtendedSpinner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialogWebPayTest {

	@Test
	public void cardPaymentGoesThroughTheWebPayPageToTheOrder() throws Exception {
		NewMain main = AppDriver.startApp();
		View checkout = checkout(main, "110101", "Κινητό Acme Phone 6 128GB", 399.00f, 1, "399.00");
		checkout.findViewById(R.id.tvPromoQuickChoice).performClick();
		next(checkout, 2);
		choose((ExtendedSpinner) checkout.findViewById(R.id.spPayment), "Πιστωτική / χρεωστική κάρτα");
		choose((ExtendedSpinner) checkout.findViewById(R.id.spDelivery), "Παραλαβή από το κατάστημα");
		String email = "t" + System.nanoTime() + "@test.example";
		type(checkout, R.id.accountscreen_firstname, "Νίκος");
		type(checkout, R.id.accountscreen_lastname, "Γεωργίου");
		type(checkout, R.id.accountscreen_email, email);
		type(checkout, R.id.accountscreen_phone, "2101234567");
		next(checkout, 3);
		checkout.findViewById(R.id.btnNext).performClick();
		// The confirmation dialog is the latest one shown, and its accept button is found by its
		// string, not by id.
		viewOf(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.checkout_step_validate_accept)).performClick();

		// the payment dialog asks the server to start the payment, then opens its page
		WebView[] web = new WebView[1];
		// A one-slot array holds the WebView because a lambda cannot assign a local. Waiting also
		// for a loaded URL covers the dialog appearing before its page address is set; the wait is
		// capped at 60 seconds.
		assertTrue(AppDriver.idleUntil(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && d.findViewById(R.id.dialog_web) != null) web[0] = d.findViewById(R.id.dialog_web);
			return web[0] != null && shadowOf(web[0]).getLastLoadedUrl() != null;
		}, 60000));
		String page = shadowOf(web[0]).getLastLoadedUrl();
		assertTrue(page, page.startsWith("https://shop.example/android/checkout_webpay.php?"));

		// the order fields the app sends with it
		Uri fields = Uri.parse(page);
		// The address carries the order form's fields. payment_order_id is empty in it, while
		// Checkout.orderAccountData already holds the WP-prefixed id the server issued.
		assertEquals("1", fields.getQueryParameter("quickorder"));
		assertEquals("1x110101", fields.getQueryParameter("products"));
		assertEquals("1x110101", fields.getQueryParameter("txtBasketStore"));
		assertEquals("", fields.getQueryParameter("promoproducts"));
		assertEquals(email, fields.getQueryParameter("EMail"));
		assertEquals("Νίκος", fields.getQueryParameter("FirstName"));
		assertEquals("2101234567", fields.getQueryParameter("Phone"));
		assertEquals("0", fields.getQueryParameter("cboPay"));
		assertEquals("0", fields.getQueryParameter("cboShiping"));
		assertEquals("1", fields.getQueryParameter("cbShipCountry"));
		assertEquals("pay0", fields.getQueryParameter("action"));
		assertEquals("0", fields.getQueryParameter("installments"));
		assertEquals("", fields.getQueryParameter("payment_order_id"));
		String paymentId = Checkout.orderAccountData.payment_order_id;
		assertTrue(paymentId, paymentId.startsWith("WP"));

		// while the payment is pending, the server refuses the card order
		String pending = post("https://www.store.example/android/checkout.php", fields.getEncodedQuery().replace("payment_order_id=", "payment_order_id=" + paymentId));
		assertFalse(pending, pending.contains("successful"));

		// the page, as the browser gets it, and its "pay" form
		String html = get(page);
		// DOTALL lets each .* span lines. The groups are the form's action (1), order_id (2) and
		// card (3), and they must appear in that order in the page.
		Matcher form = Pattern.compile("action=\"([^\"]+)\".*name=\"order_id\" value=\"([^\"]+)\".*name=\"card\" value=\"([^\"]+)\"", Pattern.DOTALL).matcher(html);
		assertTrue(html, form.find());
		assertEquals(paymentId, form.group(2));
		// The result address is built by hand from the three groups, in the form
		// action?order_id=…&card=…&status=1.
		String result = form.group(1) + "?order_id=" + form.group(2) + "&card=" + form.group(3) + "&status=1";
		assertTrue(get(result).contains("Η πληρωμή εγκρίθηκε."));

		// the browser engine hands the result address to the dialog's client
		shadowOf(web[0]).getWebViewClient().shouldOverrideUrlLoading(web[0], result);
		View thanks = screen("thankyou");
		assertEquals(main.getString(R.string.webpay_success), ShadowToast.getTextOfLatestToast());
		String code = text(thanks, R.id.tvThankYouOrderNumber);
		// The order number must be exactly nine digits, and the basket table must now be empty.
		assertTrue(code, code.matches("\\d{9}"));
		assertEquals(0, new DBHelper(main).getBasketItems().getCount());

		// the server has the paid order
		String status = get("http://www.shop.example/android/status.php?id=" + code);
		assertTrue(status, status.contains("<katastasi>1</katastasi>"));
		assertTrue(status, status.contains("[110101|Κινητό Acme Phone 6 128GB|1|3|399.00]"));
	}

	/**
	 * POSTs the body as a UTF-8 form-encoded request and returns the whole reply as UTF-8 text.
	 * HttpURLConnection throws from getInputStream on an error status, so a failing POST fails the
	 * test.
	 */
	static String post(String url, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
