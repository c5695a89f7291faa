package gr.cyravio.pc1.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.pc1.objects.DBHelper;
import gr.cyravio.pc1.parsers.VProductsParser;
import gr.cyravio.pc1.statics.ExtendedFragmentManager;
import gr.cyravio.pc1.statics.GlobalStorage;
import gr.cyravio.pc1.structures.DeliveryOption;
import gr.cyravio.pc1.structures.ListItems;
import gr.cyravio.pc1.views.ExtendedSpinner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs a whole quick order from the basket to the thank-you screen, and checks how delivery
 * options are parsed.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

	@Test
	public void quickOrderByBankTransferFromBasketToThankYou() throws Exception {
		NewMain main = AppDriver.startApp();
		View checkout = checkout(main, "100101", "Laptop Acme Book 15 Μαύρο", 599.00f, 2, "1198.00");

		// step 1: quick order, and one promotional item through its buy icon
		checkout.findViewById(R.id.tvPromoQuickChoice).performClick();
		View promoRow = row(checkout.findViewById(R.id.listPromoItems), "Ποντίκι Acme M3 ασύρματο");
		promoRow.findViewById(R.id.list_item_buy).performClick();
		assertEquals(main.getString(R.string.detailed_item_added_to_basket), ShadowToast.getTextOfLatestToast());
		next(checkout, 2);

		// step 2: bank transfer, courier in Attica, receipt, and the personal and address forms
		choose((ExtendedSpinner) checkout.findViewById(R.id.spPayment), "Κατάθεση σε τράπεζα");
		choose((ExtendedSpinner) checkout.findViewById(R.id.accountscreen_bank_spinner), "Τράπεζα Α (GR00 0000 0000 0001)");
		choose((ExtendedSpinner) checkout.findViewById(R.id.spDelivery), "Αποστολή εντός Αττικής");
		String email = "t" + System.nanoTime() + "@test.example";
		type(checkout, R.id.accountscreen_firstname, "Ελένη");
		type(checkout, R.id.accountscreen_lastname, "Παππά");
		type(checkout, R.id.accountscreen_email, email);
		type(checkout, R.id.accountscreen_phone, "6912345678");
		type(checkout, R.id.accountaddress_address, "Πανεπιστημίου");
		type(checkout, R.id.accountaddress_addressno, "10");
		type(checkout, R.id.accountaddress_city, "Αθήνα");
		type(checkout, R.id.accountaddress_tk, "10671");
		next(checkout, 3);

		// step 3: the summary, the shipping cost and the total
		assertEquals("Ελένη Παππά", text(checkout, R.id.tvOnoma));
		assertEquals(email, text(checkout, R.id.tvEmail));
		assertEquals("Πανεπιστημίου 10", text(checkout, R.id.tvDieuthinsi));
		List<String> products = AppDriver.visibleTexts(checkout.findViewById(R.id.wrapperItems));
		// 2 × 599.00 = 1198.00 for the laptop; the promo mouse is one at 12.90.
		assertEquals("[2 x Laptop Acme Book 15 Μαύρο, 1198.00€, 1 x Ποντίκι Acme M3 ασύρματο, 12.90€]", products.toString());
		assertEquals("3.50€", text(checkout, R.id.tvShippingCost));
		// 1198.00 + 12.90 + 3.50 shipping = 1214.40.
		assertEquals("1214.40€", text(checkout, R.id.tvTotalCost));

		// back on step 2 the delivery spinner still shows the option taken from the server's list
		checkout.findViewById(R.id.btnPrev).performClick();
		assertTrue(AppDriver.idleUntil(() -> text(checkout, R.id.tvShowStep).endsWith("2 / 3"), 5000));
		assertEquals("Αποστολή εντός Αττικής", ((ExtendedSpinner) checkout.findViewById(R.id.spDelivery)).viewText.getText().toString());
		next(checkout, 3);

		// send: the terms, then the order goes to the server
		checkout.findViewById(R.id.btnNext).performClick();
		Dialog terms = ShadowDialog.getLatestDialog();
		WebView termsPage = (WebView) viewOf(terms.getWindow().getDecorView(), WebView.class);
		// The terms load in a WebView inside the dialog; the send goes on only from its accept
		// button.
		assertTrue(AppDriver.idleUntil(() -> "https://www.store.example/android/company/terms.html".equals(shadowOf(termsPage).getLastLoadedUrl()), 5000));
		viewOf(terms.getWindow().getDecorView(), main.getString(R.string.checkout_step_validate_accept)).performClick();
		View thanks = screen("thankyou");
		String code = text(thanks, R.id.tvThankYouOrderNumber);
		// The order code is nine digits; it is later read from the database and sent to the
		// server.
		assertTrue(code, code.matches("\\d{9}"));
		assertTrue(AppDriver.idleUntil(() -> AppDriver.visibleTexts(thanks).containsAll(Arrays.asList("Laptop Acme Book 15 Μαύρο", "Ποντίκι Acme M3 ασύρματο")), 10000));

		// a row's mail button can be tapped on this narrow screen, which hides its label; it opens the mail to a friend with the buyer's name
		View mail = row(thanks.findViewById(R.id.thankyouListProducts), "Laptop Acme Book 15 Μαύρο").findViewById(R.id.wrapperShareMail);
		// A width above 0 means the button is laid out and tappable even with its label hidden.
		assertTrue(mail.getWidth() > 0);
		mail.performClick();
		assertTrue(AppDriver.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("send_email") instanceof SendEmailDialog, 10000));
		Dialog send = ((SendEmailDialog) main.getSupportFragmentManager().findFragmentByTag("send_email")).getDialog();
		assertEquals("Ελένη Παππά", ((EditText) send.findViewById(R.id.send_email_sender_name)).getText().toString());

		// the order is stored, the basket is empty and the badge is gone
		Cursor orders = new DBHelper(main).returnOrders();
		assertTrue(orders.moveToLast());
		assertEquals(code, orders.getString(0));
		// The stored total is the products alone, 1198.00 + 12.90 = 1210.90, without the 3.50
		// shipping.
		assertEquals(1210.90f, orders.getFloat(1), 0.001f);
		assertEquals(3, orders.getInt(2));
		assertEquals(0, new DBHelper(main).getBasketItems().getCount());
		assertEquals(View.GONE, main.findViewById(R.id.basket_badge).getVisibility());

		// the server knows the order: submitted, with the products and the promo price
		String status = get("http://www.shop.example/android/status.php?id=" + code);
		assertTrue(status, status.contains("<katastasi>0</katastasi>"));
		// Rows read id|title|quantity|0|price; the promo's id is not known here, so its row is
		// matched from the first bar on.
		assertTrue(status, status.contains("[100101|Laptop Acme Book 15 Μαύρο|2|0|599.00]"));
		assertTrue(status, status.contains("|Ποντίκι Acme M3 ασύρματο|1|0|12.90]"));

		// "see order progress" opens the order's screen
		thanks.findViewById(R.id.wrapperOrderEkseliksi).performClick();
		assertTrue(AppDriver.idleUntil(() -> ExtendedFragmentManager.currentFragment instanceof SpecificOrder && code.equals(ExtendedFragmentManager.currentFragment.getArguments().getString("passedArgument")), 10000));
	}

	@Test
	public void deliveryOptionsAreNumberedByTheirPlaceInTheParsedList() {
		// Three placeholders are put in first, so a size of 2 after parsing shows the list is
		// replaced, not appended to.
		GlobalStorage.DeliveryOptions = new ArrayList<DeliveryOption>();
		for (int i = 0; i < 3; i++) GlobalStorage.DeliveryOptions.add(new DeliveryOption());
		String xml = "<items><item><id>100101</id><title>Laptop</title><price>599.00</price><price_old></price_old><image>a.jpg</image><avail>1</avail></item>"
				+ "<delivery_options><delivery_option value=\"0\" delivery=\"0\" cost=\"0.00\">Παραλαβή</delivery_option>"
				+ "<delivery_option value=\"\" delivery=\"1\" cost=\"9.00\">Χωρίς τιμή</delivery_option>"
				+ "<delivery_option value=\"2\" delivery=\"1\" cost=\"0.00\">Αποστολή δωρεάν</delivery_option></delivery_options></items>";

		new VProductsParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

		// The option with an empty value is dropped: three in the XML give two.
		assertEquals(2, GlobalStorage.DeliveryOptions.size());
		assertEquals("Παραλαβή", GlobalStorage.DeliveryOptions.get(0).text);
		assertEquals(0, GlobalStorage.DeliveryOptions.get(0).index);
		assertEquals("Αποστολή δωρεάν", GlobalStorage.DeliveryOptions.get(1).text);
		// The index is the place in the parsed list, 1, not the option's value of 2.
		assertEquals(1, GlobalStorage.DeliveryOptions.get(1).index);

		// an option without the delivery attribute is no delivery; the products and the options are still taken
		ListItems items = new VProductsParser().parse(new ByteArrayInputStream(xml.replace(" delivery=\"1\" cost=\"0.00\"", " cost=\"0.00\"").getBytes(StandardCharsets.UTF_8)));
		assertEquals("100101", items.get(0).id);
		assertEquals("Αποστολή δωρεάν", GlobalStorage.DeliveryOptions.get(1).text);
		assertFalse(GlobalStorage.DeliveryOptions.get(1).isDelivery);
	}

	/** Presses Next and waits for the step. */
	/** Puts the item into the basket as the product screen does, opens the basket from the header, waits for its total, then goes to the checkout. */
	public static View checkout(NewMain main, String id, String title, float price, int quantity, String total) {
		// The image path takes the first three characters of the id, so an id must have at least
		// three.
		new DBHelper(main).addItemToOrder(id, title, price, quantity, "http://www.shop.example/images/" + id.substring(0, 3) + "/SMALL/" + id + ".jpg", "Άμεσα διαθέσιμο", 0);
		main.findViewById(R.id.kalathi_button).performClick();
		View basket = screen("basket");
		// The wait allows for the basket to load before its total shows; the checkout is opened
		// only once the total matches.
		assertTrue(AppDriver.idleUntil(() -> AppDriver.visibleTexts(basket).contains("Σύνολο: " + total + "€"), 60000));
		basket.findViewById(R.id.oloklirosh).performClick();
		return screen("checkout");
	}

	/**
	 * Presses Next and waits for the step; on a timeout the latest toast, usually the refusal,
	 * becomes the failure message.
	 */
	public static void next(View checkout, int step) {
		checkout.findViewById(R.id.btnNext).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast(), AppDriver.idleUntil(() -> text(checkout, R.id.tvShowStep).endsWith(step + " / 3"), 5000));
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The first view under root that shows the text (a String) or is of the class. */
	public static View viewOf(View root, Object what) {
		// A Class matches by type; anything else must equal the whole text of a TextView.
		if (what instanceof Class ? ((Class<?>) what).isInstance(root) : root instanceof TextView && ((TextView) root).getText().toString().equals(what)) return root;
		// Depth-first in child order, so the first match in layout order wins; null if none.
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = viewOf(((ViewGroup) root).getChildAt(i), what);
				if (v != null) return v;
			}
		return null;
	}

	/** A GET to the server, as a browser or another client would make it. */
	public static String get(String url) throws Exception {
		// The stream is closed by try-with-resources; the reply is read as UTF-8.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The row of an adapter view that shows the text. */
	public static View row(View adapterView, String text) {
		ViewGroup list = (ViewGroup) adapterView;
		// A one-element array, since the lambda cannot assign a local variable.
		View[] found = new View[1];
		assertTrue(text, AppDriver.idleUntil(() -> {
			for (int i = 0; i < list.getChildCount(); i++)
				if (AppDriver.visibleTexts(list.getChildAt(i)).contains(text)) return (found[0] = list.getChildAt(i)) != null;
			return false;
		}, 60000));
		return found[0];
	}

	/** Opens the spinner's list dialog and taps the option. */
	public static void choose(ExtendedSpinner spinner, String option) {
		spinner.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		row(dialog.findViewById(R.id.extended_spinner_dialog_list), option).performClick();
		// The wait is not asserted; the check on the spinner's text below decides.
		AppDriver.idleUntil(() -> !dialog.isShowing(), 5000);
		assertEquals(option, spinner.viewText.getText().toString());
	}

	public static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	public static View screen(String tag) {
		// The tag can be current before the fragment's view exists, so both are awaited.
		assertTrue(tag, AppDriver.idleUntil(() -> tag.equals(AppDriver.currentTag()) && ExtendedFragmentManager.currentFragment.getView() != null, 60000));
		return ExtendedFragmentManager.currentFragment.getView();
	}
}
