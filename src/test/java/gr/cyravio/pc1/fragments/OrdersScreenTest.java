/*
 * Drives the orders screen end to end against the shop server under Robolectric. Static helpers
 * register a fresh user and place orders by posting forms directly, and the single test starts the
 * app with AppDriver and steers it through the side menu, the login dialog and the screen's own
 * buttons. Each network helper blocks until the server replies, so the orders exist before the app
 * asks for them. The test's steps build on each other: logging in fills the list, search adds a
 * second order and update a third. The status, refresh, reorder and link checks then all run on
 * the first order's detail screen.
 */
package gr.cyravio.pc1.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.pc1.objects.ApplicationClass;
import gr.cyravio.pc1.objects.DBHelper;
import gr.cyravio.pc1.structures.Order;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrdersScreenTest {

	/** Posts a form to the shop server as the app's nvkRemote does, and returns the reply. */
	static String post(String url, String... keyValues) throws Exception {
		// Arguments are read as key/value pairs, so an odd count throws on the missing value. Only
		// values are URL-encoded, as UTF-8, and keys go in as given.
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < keyValues.length; i += 2)
			body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Enabling output makes the connection send the body as a POST instead of a GET.
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// Reading the reply only after the body's stream is closed keeps the request complete
		// before the server answers; a non-success status makes getInputStream throw, which fails
		// the test.
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Registers a new user with the server and returns the e-mail (password "pass1234"). */
	static String newUser() throws Exception {
		AppDriver.waitForServer();
		// The nanosecond timestamp gives every run a new address, so registration never meets an
		// existing account.
		String email = "t" + System.nanoTime() + "@test.example";
		// The server's reply is accepted only if it carries a result of 1.
		assertTrue(post("https://www.store.example/android/register.php", "txtEMail", email, "txtPassword", "pass1234", "txtPassword2", "pass1234",
				"txtFirstName", "Νίκος", "txtLastName", "Δοκιμής").contains("<result>1</result>"));
		return email;
	}

	/** Places an order with the server as the checkout does and returns its code. */
	static String placeOrder(String email, String products, String quickorder) throws Exception {
		String reply = post("https://www.shop.example/android/checkout.php", "products", products, "EMail", email, "cboShiping", "0", "cboPay", "1", "quickorder", quickorder);
		// With (?s) the dots also cross line breaks, and the greedy prefix makes the capture start
		// at the last orderid tag; a reply without the tag is returned whole.
		return reply.replaceAll("(?s).*<orderid>(.*)</orderid>.*", "$1");
	}

	/** Opens the side menu and taps the item with this label. */
	static void tapMenu(NewMain main, int label) {
		main.performShowMenu(null);
		// The condition is never true, so this just lets the main looper run for 300 ms while the
		// menu opens.
		AppDriver.idleUntil(() -> false, 300);
		ListView menu = (ListView) main.findViewById(R.id.listMenu);
		ListAdapter adapter = menu.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, menu);
			// Rows are matched by their shown label against the string resource, so the lookup
			// follows the menu's text and not its position.
			if (((TextView) row.findViewById(R.id.tvMenuLabel)).getText().toString().equals(main.getString(label))) {
				menu.performItemClick(row, i, adapter.getItemId(i));
				return;
			}
		}
		// Reaching here means no row carried the label, which fails the test.
		throw new AssertionError("no menu item " + main.getString(label));
	}

	/** Fills the app's login dialog (already open) and waits for the login. */
	static void logInWithDialog(NewMain main, String email) {
		// The login form lives in a DialogFragment tagged "dialog", so the test waits up to 10 s
		// for it before reaching into its views.
		AppDriver.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null, 10000);
		View d = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().getWindow().getDecorView();
		((EditText) d.findViewById(R.id.login_username)).setText(email);
		((EditText) d.findViewById(R.id.login_password)).setText("pass1234");
		d.findViewById(R.id.login_login_button).performClick();
		// Login is judged by the static ApplicationClass.isLoggedIn flag, allowing up to 20 s for
		// the server round trip.
		assertTrue(AppDriver.idleUntil(() -> ApplicationClass.isLoggedIn, 20000));
	}

	/**
	 * Every screen is shown inside this container, so text searches are limited to the current
	 * screen.
	 */
	static View screen(NewMain main) {
		return main.findViewById(R.id.fragment_container);
	}

	@Test
	public void aLoggedInUsersOrdersComeFromTheServerAndShowTheirStatus() throws Exception {
		String email = newUser();
		// Two of one product and one of another give the "3 items" count checked later, and the
		// same 2 + 1 is what reorder must put in the basket.
		String mine = placeOrder(email, "2x110201;1x120202", "0");
		// An order under a different address never appears in the logged-in user's list, so only
		// the search can bring it in.
		String other = placeOrder("other" + System.nanoTime() + "@test.example", "1x100101", "1");
		NewMain main = AppDriver.startApp();

		// Logged out: no orders, no update; logging in with the screen open brings the user's orders
		tapMenu(main, R.string.menu_orders);
		AppDriver.idleUntil(() -> "orders".equals(AppDriver.currentTag()), 10000);
		OrdersScreen orders = (OrdersScreen) main.getSupportFragmentManager().findFragmentByTag("orders");
		assertTrue(AppDriver.visibleTexts(screen(main)).contains(main.getString(R.string.order_no_orders)));
		// While logged out there is nothing to update, so the button must be disabled.
		assertFalse(screen(main).findViewById(R.id.orders_update_button).isEnabled());
		tapMenu(main, R.string.menu_login);
		logInWithDialog(main, email);
		// Only the new user's own order may arrive, hence exactly one row.
		assertTrue(AppDriver.idleUntil(() -> orders.getListView().getCount() == 1, 20000));
		AppDriver.idleUntil(() -> false, 300);
		// The order code starts with year, month and day digits; a code beginning "240315" gives
		// "15/03/2024".
		String date = mine.substring(4, 6) + "/" + mine.substring(2, 4) + "/20" + mine.substring(0, 2);
		List<String> texts = AppDriver.visibleTexts(screen(main));
		assertTrue(texts.toString(), texts.containsAll(List.of(mine, date, "Σύνολο: 47.70€,", "Τεμάχια: 3")));
		assertTrue(screen(main).findViewById(R.id.orders_update_button).isEnabled());

		// Search by order number: the found order is added and opened
		screen(main).findViewById(R.id.orders_search).performClick();
		Dialog search = ShadowDialog.getLatestDialog();
		((EditText) search.findViewById(R.id.order_number)).setText(other);
		search.findViewById(R.id.add_order_button).performClick();
		// The search succeeds once a detail screen, tagged with an "order#" prefix, shows the
		// searched code as its current order.
		assertTrue(AppDriver.idleUntil(() -> AppDriver.currentTag().startsWith("order#") && ((TextView) screen(main).findViewById(R.id.current_order)).getText().toString().equals(other), 20000));
		main.onBackPressed();
		assertTrue(AppDriver.idleUntil(() -> "orders".equals(AppDriver.currentTag()), 10000));
		// The fragment is looked up again after going back, and the later steps use this
		// reference.
		OrdersScreen back = (OrdersScreen) main.getSupportFragmentManager().findFragmentByTag("orders");
		// The searched order is kept in the list, so the count grows from 1 to 2.
		assertTrue(AppDriver.idleUntil(() -> back.getListView().getCount() == 2, 20000));
		AppDriver.idleUntil(() -> false, 300);
		assertTrue(AppDriver.visibleTexts(screen(main)).containsAll(List.of(mine, other, "Σύνολο: 599.00€,", "Τεμάχια: 1")));

		// "Update" brings an order placed since
		String later = placeOrder(email, "1x150102", "0");
		screen(main).findViewById(R.id.orders_update_button).performClick();
		assertTrue(AppDriver.idleUntil(() -> back.getListView().getCount() == 3, 20000));
		AppDriver.idleUntil(() -> false, 300);
		assertTrue(AppDriver.visibleTexts(screen(main)).containsAll(List.of(later, "Σύνολο: 34.90€,")));

		// The order's status: stage rows, report, products with their status
		ListView list = back.getListView();
		// Rows are found by the order's Code because list position depends on how the server sorts
		// orders.
		for (int i = 0; i < list.getCount(); i++)
			if (((Order) list.getItemAtPosition(i)).Code.equals(mine))
				list.performItemClick(null, i, i);
		assertTrue(AppDriver.idleUntil(() -> ((ViewGroup) screen(main).findViewById(R.id.order_statuses_wrapper)).getChildCount() > 0, 20000));
		ViewGroup stages = (ViewGroup) screen(main).findViewById(R.id.order_statuses_wrapper);
		ListView products = (ListView) screen(main).findViewById(R.id.lstSpecOrderProducts);
		AppDriver.idleUntil(() -> false, 300);
		texts = AppDriver.visibleTexts(screen(main));
		// Six stages, each showing a name and a state, give the twelve texts in rows.
		assertEquals(6, stages.getChildCount());
		List<String> rows = AppDriver.visibleTexts(stages);
		// The first stage's state is its submission time, which changes each run, so its format is
		// checked and then replaced by a fixed word for the exact comparison.
		assertTrue(rows.get(1), rows.get(1).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
		rows.set(1, "time");
		assertEquals(List.of("Υποβολή Παραγγελίας", "time", "Έλεγχος Ομαλότητας Παραγγελίας", "σε εξέλιξη", "Έλεγχος Διαθεσιμότητας Προϊόντων", "-",
				"Συγκέντρωση Προϊόντων", "-", "Τιμολόγηση Παραγγελίας", "-", "Αποστολή", "-"), rows);
		assertTrue(texts.toString(), texts.contains("Στο στάδιο 'Έλεγχος Ομαλότητας Παραγγελίας' ελέγχονται τα στοιχεία που μας έχετε δώσει μέσα από τη φόρμα παραγγελίας για τυχόν λάθη ή παραλείψεις."));
		assertTrue(texts.toString(), texts.containsAll(List.of(mine, "Θήκη Acme Phone 6", "Ποντίκι Acme M3 ασύρματο", "Κατάσταση: Μη ελεγμένο", "x 2", "14.90€")));
		assertEquals(2, products.getCount());

		// Refresh reloads the same rows, not twice
		screen(main).findViewById(R.id.ivRefreshOrder).performClick();
		// A refresh must replace the stage rows and products; appending would make 12 and 4.
		assertTrue(AppDriver.idleUntil(() -> stages.getChildCount() == 6 && products.getCount() == 2, 20000));

		// Reorder fills the basket
		screen(main).findViewById(R.id.btnReorder).performClick();
		// A new DBHelper reads the basket from the database; 3 is the 2 + 1 units of the order.
		assertTrue(AppDriver.idleUntil(() -> new DBHelper(main).getTotalQuantity() == 3, 5000));
		assertEquals(main.getString(R.string.reorder_add_to_basket), ShadowToast.getTextOfLatestToast());

		// Phone and e-mail links
		TextView info = (TextView) screen(main).findViewById(R.id.tvOrderInfoPhone1);
		// The info text carries three link spans; the first starts a phone call and the third an
		// e-mail, each checked through the next started activity.
		URLSpan[] links = ((Spanned) info.getText()).getSpans(0, info.length(), URLSpan.class);
		assertEquals(3, links.length);
		links[0].onClick(info);
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("tel://2100000000", call.getDataString());
		links[2].onClick(info);
		assertEquals("mailto://info@shop.example", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
	}
}
