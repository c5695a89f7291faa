/*
 * End-to-end test of the account screen's addresses and invoice profiles against the live server.
 * Each save, refusal, edit and delete is checked in up to three places: the rows of the list
 * dialog, the "accountdata" shared preferences, and the account XML the server sends back. A user
 * registered through AccountSteps is logged in at start. The test then moves dialog by dialog,
 * fetching each by its fragment tag through AccountSteps.shown, and finally logs out to check that
 * a guest's entries, kept only on the device, are deleted as well. Later steps reuse list dialogs
 * opened earlier, so the order of the steps matters.
 */
package gr.cyravio.pc1.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.pc1.objects.ApplicationClass;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountAddressesTest {

	@Test
	public void addressesAndInvoiceProfilesAreKeptOnTheServer() throws Exception {
		// nanoTime gives a new e-mail on every run, so registration never meets an address the
		// server already holds.
		String email = "t" + System.nanoTime() + "@test.example";
		AccountSteps.registerAndStore(email, "pass1234", "Ελένη", "Ιωάννου");
		NewMain main = AppDriver.startApp();
		// The login runs over the network as the app starts, hence the wait of up to 20 seconds.
		assertTrue(AppDriver.idleUntil(() -> ApplicationClass.isLoggedIn, 20000));
		// Mode 0 is MODE_PRIVATE. This one preferences object is read throughout the test and
		// reflects what the app commits.
		SharedPreferences account = main.getSharedPreferences("accountdata", 0);

		AccountSteps.tapMenu(main, R.string.menu_account);
		Dialog screen = AccountSteps.shown(main, "account");

		// A new address, in Cyprus, with an area from the server's areas, made the default
		screen.findViewById(R.id.accountscreen_addresses).performClick();
		Dialog list = AccountSteps.shown(main, "account_address_list");
		// A new account's list holds only the "new address" row, so row 0 opens an empty editor.
		assertEquals(Arrays.asList(main.getString(R.string.accountlist_new_address)), AccountSteps.rows(list));
		AccountSteps.row(list, 0).performClick();
		Dialog editor = AccountSteps.shown(main, "account_address_dialog");
		fillAddress(editor, "Γραφείο", "Λεωφόρος Μακαρίου", "12", "Λευκωσία", "1065", "22123456");
		// Choosing Cyprus changes the area choices; the list shown for it has 5 entries.
		editor.findViewById(R.id.accountaddress_cyprus).performClick();
		editor.findViewById(R.id.accountaddress_area).performClick();
		ListView areas = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.extended_spinner_dialog_list);
		assertEquals(5, areas.getAdapter().getCount());
		// Clicking the row view at position 4 picks the fifth area, which the server stores as
		// addr_area 5 with addr_country 1, as checked below.
		areas.getAdapter().getView(4, null, areas).performClick();
		((CheckBox) editor.findViewById(R.id.accountaddress_default)).setChecked(true);
		editor.findViewById(R.id.accountaddress_save).performClick();
		// Save goes to the server, and the editor closes only after it succeeds, so the wait is on
		// the dialog closing.
		assertTrue(AppDriver.idleUntil(() -> !editor.isShowing(), 20000));
		assertEquals("Η διεύθυνση αποθηκεύτηκε", ShadowToast.getTextOfLatestToast());
		// A saved row reads the title, a newline, then the street and number.
		assertEquals(Arrays.asList(main.getString(R.string.accountlist_new_address), "Γραφείο\nΛεωφόρος Μακαρίου 12"), AccountSteps.rows(list));
		assertEquals("Γραφείο", account.getString("address_0_title", ""));
		// The default box makes this title the selectedAddress in the preferences and the
		// selected_address on the server.
		assertEquals("Γραφείο", account.getString("selectedAddress", ""));
		// serverAccount fetches the account as the server holds it, using the e-mail and password.
		String onServer = AccountSteps.serverAccount(email, "pass1234");
		// The fields must appear adjacent and in exactly this order.
		assertTrue(onServer, onServer.contains("<addr_title>Γραφείο</addr_title><addr_address>Λεωφόρος Μακαρίου</addr_address><addr_addressno>12</addr_addressno>"
				+ "<addr_tk>1065</addr_tk><addr_city>Λευκωσία</addr_city><addr_area>5</addr_area><addr_country>1</addr_country>"));
		assertTrue(onServer, onServer.contains("<selected_address>Γραφείο</selected_address>"));

		// A second address under the same title: the server refuses it, and after a discard the list is as it was
		AccountSteps.row(list, 0).performClick();
		// A second address with the same title must be refused by the server with a toast, while
		// the editor stays open.
		Dialog refused = AccountSteps.shown(main, "account_address_dialog");
		fillAddress(refused, "Γραφείο", "Ερμού", "5", "Αθήνα", "10563", "2101234567");
		refused.findViewById(R.id.accountaddress_save).performClick();
		assertTrue(AppDriver.idleUntil(() -> "Υπάρχει ήδη διεύθυνση με αυτόν τον τίτλο".equals(ShadowToast.getTextOfLatestToast()), 20000));
		// Cancel on a filled form asks first; its positive button discards the form, and the list
		// must still show only the first address.
		refused.findViewById(R.id.accountaddress_cancel).performClick();
		AccountSteps.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList(main.getString(R.string.accountlist_new_address), "Γραφείο\nΛεωφόρος Μακαρίου 12"), AccountSteps.rows(list));

		// Edit: a new title replaces the old one on the server
		AccountSteps.row(list, 1).performClick();
		Dialog editor2 = AccountSteps.shown(main, "account_address_dialog");
		assertEquals("Λευκωσία", ((EditText) editor2.findViewById(R.id.accountaddress_city)).getText().toString());
		((EditText) editor2.findViewById(R.id.accountaddress_title)).setText("Έδρα");
		editor2.findViewById(R.id.accountaddress_save).performClick();
		assertTrue(AppDriver.idleUntil(() -> !editor2.isShowing(), 20000));
		onServer = AccountSteps.serverAccount(email, "pass1234");
		// The old title must be gone from the whole XML, showing that the edit replaced the
		// address rather than adding one.
		assertTrue(onServer, onServer.contains("<addr_title>Έδρα</addr_title>") && !onServer.contains("Γραφείο"));

		// Delete, after the yes/no box
		AccountSteps.row(list, 1).findViewById(R.id.accountlistitem_delete).performClick();
		AccountSteps.press(DialogInterface.BUTTON_POSITIVE);
		// Only the "new address" row should remain.
		assertTrue(AppDriver.idleUntil(() -> AccountSteps.rows(list).size() == 1, 20000));
		assertEquals("Η διεύθυνση διαγράφηκε", ShadowToast.getTextOfLatestToast());
		assertFalse(AccountSteps.serverAccount(email, "pass1234").contains("<addr_title>"));
		// and from the stored account data, which the account screen opens with
		assertEquals("", account.getString("address_0_title", ""));
		// The list is closed so the account screen's invoice button can be reached.
		list.findViewById(R.id.accountlist_back).performClick();
		assertTrue(AppDriver.idleUntil(() -> !list.isShowing(), 10000));

		// A new invoice profile
		screen.findViewById(R.id.accountscreen_invoices).performClick();
		Dialog invoices = AccountSteps.shown(main, "account_invoice_list");
		AccountSteps.row(invoices, 0).performClick();
		Dialog invoice = AccountSteps.shown(main, "account_invoice_dialog");
		fillInvoice(invoice);
		// leaving the app and coming back keeps what was typed
		Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
		instrumentation.callActivityOnPause(main);
		instrumentation.callActivityOnStop(main);
		instrumentation.callActivityOnRestart(main);
		instrumentation.callActivityOnStart(main);
		instrumentation.callActivityOnResume(main);
		invoice.findViewById(R.id.accountinvoice_save).performClick();
		// Two rows means the "new invoice" row plus the saved profile.
		assertTrue(AppDriver.idleUntil(() -> AccountSteps.rows(invoices).size() == 2, 20000));
		assertEquals("Τα στοιχεία τιμολόγησης αποθηκεύτηκαν", ShadowToast.getTextOfLatestToast());
		// An invoice row reads the title, a newline, then the company.
		assertEquals("Εταιρεία\nΙωάννου Ο.Ε.", AccountSteps.rows(invoices).get(1));
		assertEquals("Εταιρεία", account.getString("invoice_0_title", ""));
		onServer = AccountSteps.serverAccount(email, "pass1234");
		assertTrue(onServer, onServer.contains("<tim_title>Εταιρεία</tim_title><tim_company>Ιωάννου Ο.Ε.</tim_company>"));
		// a second profile under the same title: the server refuses it, and the list opens again as it was
		AccountSteps.row(invoices, 0).performClick();
		// shown is called again to reach the same dialog by its tag, because fillInvoice does not
		// return it.
		fillInvoice(AccountSteps.shown(main, "account_invoice_dialog"));
		AccountSteps.shown(main, "account_invoice_dialog").findViewById(R.id.accountinvoice_save).performClick();
		assertTrue(AppDriver.idleUntil(() -> "Υπάρχουν ήδη στοιχεία τιμολόγησης με αυτόν τον τίτλο".equals(ShadowToast.getTextOfLatestToast()), 20000));
		// After the refusal, the test leaves by the list's back button and reopens the list from
		// the account screen. It must then hold only the first profile.
		invoices.findViewById(R.id.accountlist_back).performClick();
		screen.findViewById(R.id.accountscreen_invoices).performClick();
		Dialog reopened = AccountSteps.shown(main, "account_invoice_list");
		assertEquals(Arrays.asList(main.getString(R.string.accountlist_new_invoice), "Εταιρεία\nΙωάννου Ο.Ε."), AccountSteps.rows(reopened));
		// Deleting the profile must clear it on the server and empty the stored invoice_0_title.
		AccountSteps.row(reopened, 1).findViewById(R.id.accountlistitem_delete).performClick();
		AccountSteps.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppDriver.idleUntil(() -> AccountSteps.rows(reopened).size() == 1, 20000));
		assertFalse(AccountSteps.serverAccount(email, "pass1234").contains("<tim_title>"));
		assertEquals("", account.getString("invoice_0_title", ""));
		reopened.findViewById(R.id.accountlist_back).performClick();
		// The account screen is closed before the menu is used again.
		screen.findViewById(R.id.accountscreen_cancel_button).performClick();

		// A guest's address and invoice profile, kept on the device only, stay deleted too
		AccountSteps.tapMenu(main, R.string.menu_logout);
		AccountSteps.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppDriver.idleUntil(() -> !ApplicationClass.isLoggedIn, 10000));
		AccountSteps.tapMenu(main, R.string.menu_account);
		Dialog guest = AccountSteps.shown(main, "account");
		guest.findViewById(R.id.accountscreen_addresses).performClick();
		Dialog guestAddresses = AccountSteps.shown(main, "account_address_list");
		AccountSteps.row(guestAddresses, 0).performClick();
		fillAddress(AccountSteps.shown(main, "account_address_dialog"), "Σπίτι", "Ερμού", "5", "Αθήνα", "10563", "2101234567");
		AccountSteps.shown(main, "account_address_dialog").findViewById(R.id.accountaddress_save).performClick();
		// A guest's save is written only to the preferences, so the wait is on the stored title
		// rather than on a server toast.
		assertTrue(AppDriver.idleUntil(() -> "Σπίτι".equals(account.getString("address_0_title", "")), 10000));
		AccountSteps.row(guestAddresses, 1).findViewById(R.id.accountlistitem_delete).performClick();
		AccountSteps.press(DialogInterface.BUTTON_POSITIVE);
		// A guest's delete has no server round trip, so the preferences are checked at once, with
		// no wait.
		assertEquals("", account.getString("address_0_title", ""));
		guestAddresses.findViewById(R.id.accountlist_back).performClick();
		guest.findViewById(R.id.accountscreen_invoices).performClick();
		Dialog guestInvoices = AccountSteps.shown(main, "account_invoice_list");
		AccountSteps.row(guestInvoices, 0).performClick();
		fillInvoice(AccountSteps.shown(main, "account_invoice_dialog"));
		AccountSteps.shown(main, "account_invoice_dialog").findViewById(R.id.accountinvoice_save).performClick();
		assertTrue(AppDriver.idleUntil(() -> "Εταιρεία".equals(account.getString("invoice_0_title", "")), 10000));
		AccountSteps.row(guestInvoices, 1).findViewById(R.id.accountlistitem_delete).performClick();
		AccountSteps.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", account.getString("invoice_0_title", ""));
	}

	/**
	 * Fills every field of the invoice editor with fixed values. The title is always "Εταιρεία",
	 * which is why a second call makes a duplicate.
	 */
	private static void fillInvoice(Dialog d) {
		((EditText) d.findViewById(R.id.accountinvoice_title)).setText("Εταιρεία");
		((EditText) d.findViewById(R.id.accountinvoice_company)).setText("Ιωάννου Ο.Ε.");
		((EditText) d.findViewById(R.id.accountinvoice_profession)).setText("Εμπόριο");
		((EditText) d.findViewById(R.id.accountinvoice_address)).setText("Ερμού 5, Αθήνα");
		((EditText) d.findViewById(R.id.accountinvoice_afm)).setText("123456789");
		((EditText) d.findViewById(R.id.accountinvoice_doy)).setText("Α' Αθηνών");
		((EditText) d.findViewById(R.id.accountinvoice_phone)).setText("2101234567");
	}

	/**
	 * Sets the six text fields of the address editor. Country, area and the default box are left
	 * to the caller.
	 */
	private static void fillAddress(Dialog d, String title, String street, String number, String city, String tk, String phone) {
		((EditText) d.findViewById(R.id.accountaddress_title)).setText(title);
		((EditText) d.findViewById(R.id.accountaddress_address)).setText(street);
		((EditText) d.findViewById(R.id.accountaddress_addressno)).setText(number);
		((EditText) d.findViewById(R.id.accountaddress_city)).setText(city);
		((EditText) d.findViewById(R.id.accountaddress_tk)).setText(tk);
		((EditText) d.findViewById(R.id.accountaddress_phone)).setText(phone);
	}
}
