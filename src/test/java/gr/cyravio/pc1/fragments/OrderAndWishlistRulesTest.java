/*
 * Shows the orders, order status and wishlist screens in a bare host activity and checks the rules
 * they apply. Status replies are written by hand into the status screen's own download file and
 * passed to XmlDownloaded. Each case then shows how katastasi, report, time and products turn into
 * stage rows, colours and a report line. The wishlist test first fills a new account's list on the
 * server with plain GET requests. It then logs in through the screen's dialog and follows
 * selection mode through check boxes, a visit to another screen, removal and adding to the basket.
 */
package gr.cyravio.pc1.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.objects.DBHelper;
import gr.cyravio.pc1.statics.ExtendedFragmentManager;
import gr.cyravio.pc1.statics.ExtendedFragmentManager.FRAGMENT;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules the order and wishlist screens rest on, with the screens shown in a plain activity (no app start).
 */
@RunWith(RobolectricTestRunner.class)
public class OrderAndWishlistRulesTest {

	/**
	 * Set before each test by host() and used for every view and fragment lookup.
	 */
	FragmentActivity activity;

	@Before
	public void host() {
		activity = AppDriver.screenHost();
	}

	/**
	 * Passes a bundle only when an order id is given, under passedArgument. After a short pause it
	 * returns the fragment that then sits in the container.
	 */
	Fragment show(FRAGMENT screen, String orderID) {
		Bundle data = null;
		if (orderID != null) {
			data = new Bundle();
			data.putString("passedArgument", orderID);
		}
		ExtendedFragmentManager.ShowFragment(screen, data, null);
		AppDriver.idleUntil(() -> false, 200);
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/**
	 * Opens the status screen of an order the server does not know (so it shows no stages) and then
	 * hands it this status reply as its download.
	 */
	List<String> status(String orderID, String katastasi, String report, String time, String products) throws Exception {
		// The server does not know these order ids, so the screen shows no stages until the
		// hand-written reply is fed in.
		SpecificOrder order = (SpecificOrder) show(FRAGMENT.SPECIFIC_ORDER, orderID);
		// Waits until the screen shows the id, so it has taken its argument before its file is
		// overwritten.
		assertTrue(AppDriver.idleUntil(() -> orderID.equals(((TextView) activity.findViewById(R.id.current_order)).getText().toString()), 20000));
		try (FileOutputStream out = new FileOutputStream(order.file)) {
			out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><order><katastasi>" + katastasi + "</katastasi><report>" + report + "</report><time>" + time
					+ "</time><products>" + products + "</products></order>").getBytes(StandardCharsets.UTF_8));
		}
		// XmlDownloaded is called directly with the file's path, so the screen parses the written
		// reply with no network request.
		order.XmlDownloaded(order.file.toString());
		// The wrapper's texts alternate between stage name and stage state, which everyOther
		// relies on.
		return AppDriver.visibleTexts(activity.findViewById(R.id.order_statuses_wrapper));
	}

	String report() {
		return ((TextView) activity.findViewById(R.id.tvReport)).getText().toString();
	}

	/** The colour of each stage row's name. */
	List<Integer> colours() {
		// Collects the text colour of each row's stage name, in row order.
		ViewGroup rows = (ViewGroup) activity.findViewById(R.id.order_statuses_wrapper);
		List<Integer> colours = new ArrayList<Integer>();
		for (int i = 0; i < rows.getChildCount(); i++)
			colours.add(((TextView) rows.getChildAt(i).findViewById(R.id.specific_order_status)).getCurrentTextColor());
		return colours;
	}

	@Test
	public void theDateAndTheKindComeFromTheOrderCode() throws Exception {
		DBHelper db = new DBHelper(activity);
		// The code 240315001 shows the date 15/03/2024, read as year 24, month 03, day 15, while
		// A12 gets no date line. Totals show two decimals, so 47.7 becomes 47.70€.
		db.addOrder("240315001", 47.7f, 3, "0");
		db.addOrder("A12", 10f, 1, "0");
		OrdersScreen orders = (OrdersScreen) show(FRAGMENT.ORDERS, null);
		assertTrue(AppDriver.idleUntil(() -> orders.getListView().getChildCount() == 2, 10000));
		assertEquals(List.of("240315001", "15/03/2024", "Σύνολο: 47.70€,", "Τεμάχια: 3"), AppDriver.visibleTexts(orders.getListView().getChildAt(0)));
		assertEquals(List.of("A12", "Σύνολο: 10.00€,", "Τεμάχια: 1"), AppDriver.visibleTexts(orders.getListView().getChildAt(1)));

		// The same reply is read as an order, an application (710…) or a service (…MS)
		assertEquals("Υποβολή Παραγγελίας", status("240315002", "1", "", "15/03/2024 10:00,15/03/2024 11:00", "").get(0));
		assertEquals("Υποβολή Αίτησης", status("710315002", "1", "", "15/03/2024 10:00,15/03/2024 11:00", "").get(0));
		assertEquals("Υποβολή Service", status("240315002MS", "1", "", "15/03/2024 10:00,15/03/2024 11:00", "").get(0));
	}

	@Test
	public void theStageRowsAndTheReportFollowTheStatus() throws Exception {
		int green = activity.getResources().getColor(R.color.green), red = activity.getResources().getColor(R.color.red);

		// Invoiced, with the server's report: the next stage is in progress, the later ones not reached
		assertEquals(List.of("Υποβολή Παραγγελίας", "a", "Έλεγχος Ομαλότητας Παραγγελίας", "b", "Έλεγχος Διαθεσιμότητας Προϊόντων", "c",
				"Συγκέντρωση Προϊόντων", "d", "Τιμολόγηση Παραγγελίας", "σε εξέλιξη", "Αποστολή", "-"), status("240315011", "6", "Τιμολογείται σήμερα", "a,b,,,c,,d", ""));
		assertEquals(List.of(green, green, green, green), colours().subList(0, 4));
		assertEquals("Τιμολογείται σήμερα", report());

		// Cancelled at the availability check: the remark after the marker is the report
		assertEquals(List.of("Υποβολή Παραγγελίας", "a", "Έλεγχος Ομαλότητας Παραγγελίας", "b", "Έλεγχος Διαθεσιμότητας Προϊόντων", "ματαιώθηκε",
				"Συγκέντρωση Προϊόντων", "-", "Τιμολόγηση Παραγγελίας", "-", "Αποστολή", "-"), status("240315012", "13", "x[[ΠΑΡΑΤΗΡΗΣΗ]]Δεν υπάρχει απόθεμα", "a,b,,,X", ""));
		assertEquals(red, (int) colours().get(2));
		assertEquals("Δεν υπάρχει απόθεμα", report());

		// Waiting for contact at the validity check, with no remark: no report
		assertEquals(List.of("Υποβολή Παραγγελίας", "a", "Έλεγχος Ομαλότητας Παραγγελίας", "αναμονή επικοινωνίας"), status("240315013", "11", "", "a,X", "").subList(0, 4));
		assertEquals("", report());

		// Completed: every stage done, the stock report, and the products with their status
		assertEquals(List.of("a", "b", "c", "d", "e", "f"), everyOther(status("240315014", "14", "", "a,b,,,c,,d,e,,f", "[110201|Θήκη Acme Phone 6|2|3|14.90][SRV01|Υπηρεσία|1|3|5.00]")));
		assertEquals(List.of(green, green, green, green, green, green), colours());
		assertEquals("Η παραγγελία σας ολοκληρώθηκε. Ευχαριστούμε για την προτίμηση.", report());
		ListView products = (ListView) activity.findViewById(R.id.lstSpecOrderProducts);
		// The two product entries give one row. Its fields show as name, status text, quantity "x
		// 2" and price 14.90€.
		assertEquals(1, products.getCount());
		// The row must be laid out before its texts can be read.
		AppDriver.idleUntil(() -> products.getChildCount() == 1, 5000);
		List<String> texts = AppDriver.visibleTexts(activity.findViewById(R.id.wrapperAnalitikaProionta));
		assertTrue(texts.toString(), texts.containsAll(List.of("Θήκη Acme Phone 6", "Κατάσταση: Αμεσα Διαθέσιμο", "x 2", "14.90€")));
	}

	/**
	 * Keeps the odd indexes, which hold each pair's state: [n1, a, n2, b] gives [a, b].
	 */
	static List<String> everyOther(List<String> texts) {
		List<String> odd = new ArrayList<String>();
		for (int i = 1; i < texts.size(); i += 2)
			odd.add(texts.get(i));
		return odd;
	}

	@Test
	public void searchingAnOrderNumberTheServerDoesNotKnow() throws Exception {
		OrdersScreen orders = (OrdersScreen) show(FRAGMENT.ORDERS, null);
		orders.getView().findViewById(R.id.orders_search).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();

		// "0" is not looked up: the dialog stays open
		((EditText) dialog.findViewById(R.id.order_number)).setText("0");
		// "0" is refused before any lookup, so the dialog stays open with its button still
		// enabled.
		dialog.findViewById(R.id.add_order_button).performClick();
		assertTrue(dialog.isShowing());
		assertTrue(dialog.findViewById(R.id.add_order_button).isEnabled());

		((EditText) dialog.findViewById(R.id.order_number)).setText("999999999");
		// An unknown number closes the dialog with a not-found toast, keeps the orders screen and
		// adds nothing to its list.
		dialog.findViewById(R.id.add_order_button).performClick();
		assertTrue(AppDriver.idleUntil(() -> !dialog.isShowing(), 20000));
		assertEquals(activity.getString(R.string.order_order_not_found), ShadowToast.getTextOfLatestToast());
		assertEquals("orders", AppDriver.currentTag());
		assertEquals(0, orders.getListView().getCount());
	}

	/**
	 * Reads a whole response body as UTF-8; the wishlist test uses it to change and read the
	 * server's wishlist directly.
	 */
	static String get(String url) throws Exception {
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Waits for exactly the given number of laid-out rows, pauses briefly, then looks the list up
	 * again.
	 */
	ListView wishlist(int rows) {
		assertTrue(AppDriver.idleUntil(() -> ((ListView) activity.findViewById(R.id.lstWishlistItems)).getChildCount() == rows, 20000));
		AppDriver.idleUntil(() -> false, 200);
		return (ListView) activity.findViewById(R.id.lstWishlistItems);
	}

	/**
	 * The row is a child index among the laid-out rows, not an adapter position.
	 */
	CheckBox check(int row) {
		return (CheckBox) ((ListView) activity.findViewById(R.id.lstWishlistItems)).getChildAt(row).findViewById(R.id.list_item_check);
	}

	String label(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void theWishlistsSelectionMode() throws Exception {
		// A fresh account means the server's wishlist holds only the three products added next.
		String email = OrdersScreenTest.newUser();
		for (String id : new String[] { "110201", "120202", "110202" })
			get("https://www.shop.example/android/wishlist.php?email=" + email + "&password=pass1234&ins=" + id);
		show(FRAGMENT.WISHLIST, null);
		// The wishlist first asks for a login in a dialog fragment tagged "dialog", whose fields
		// are reached through its window's decor view.
		assertTrue(AppDriver.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null, 10000));
		View login = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().getWindow().getDecorView();
		((EditText) login.findViewById(R.id.login_username)).setText(email);
		((EditText) login.findViewById(R.id.login_password)).setText("pass1234");
		login.findViewById(R.id.login_login_button).performClick();
		wishlist(3);
		String addAll = activity.getString(R.string.wishlist_add_all_products), clearAll = activity.getString(R.string.wishlist_clear_all_items);
		String addSelected = activity.getString(R.string.wishlist_btnAddSelected), removeSelected = activity.getString(R.string.wishlist_btnRemoveSelected);
		assertEquals(List.of(addAll, clearAll), List.of(label(R.id.btnAddAll), label(R.id.btnClearAll)));

		// A checked row switches to selection mode; unchecking the last one leaves it
		check(0).setChecked(true);
		assertEquals(List.of(addSelected, removeSelected), List.of(label(R.id.btnAddAll), label(R.id.btnClearAll)));
		check(0).setChecked(false);
		AppDriver.idleUntil(() -> false, 200);
		assertEquals(List.of(addAll, clearAll), List.of(label(R.id.btnAddAll), label(R.id.btnClearAll)));

		// The selection outlives a visit to another screen
		check(1).setChecked(true);
		// Opening the orders screen and pressing Back returns to the wishlist, where the second
		// row must still be checked.
		show(FRAGMENT.ORDERS, null);
		activity.onBackPressed();
		assertTrue(AppDriver.idleUntil(() -> "wishlist".equals(AppDriver.currentTag()), 10000));
		wishlist(3);
		assertEquals(List.of(false, true, false), List.of(check(0).isChecked(), check(1).isChecked(), check(2).isChecked()));
		assertEquals(addSelected, label(R.id.btnAddAll));

		// "Remove selected" asks, then removes only the selected one
		activity.findViewById(R.id.btnClearAll).performClick();
		// Removal asks first. Confirming removes only the checked row, leaving two rows and the
		// add-all label.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppDriver.idleUntil(() -> ((ListView) activity.findViewById(R.id.lstWishlistItems)).getChildCount() == 2, 20000));
		List<String> texts = AppDriver.visibleTexts(activity.findViewById(R.id.lstWishlistItems));
		assertTrue(texts.toString(), texts.containsAll(List.of("Θήκη Acme Phone 6", "Φορτιστής USB-C 20W")) && !texts.contains("Ποντίκι Acme M3 ασύρματο"));
		assertEquals(addAll, label(R.id.btnAddAll));

		// Without a selection, everything goes to the basket and leaves the wishlist
		activity.findViewById(R.id.btnAddAll).performClick();
		assertTrue(AppDriver.idleUntil(() -> activity.findViewById(R.id.tvNoItems).getVisibility() == View.VISIBLE, 20000));
		assertEquals(2, new DBHelper(activity).getTotalQuantity());
		assertTrue(get("https://www.shop.example/android/wishlist.php?email=" + email + "&password=pass1234").contains("<total>0</total>"));
	}
}
