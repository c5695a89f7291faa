/*
 * Robolectric test of a full account life cycle against the live server: a guest address kept only
 * on the device, registration, logout and login. Registration runs through the app's own checks,
 * then a server refusal of a taken e-mail, then a new user. Logout is checked for what it clears
 * and what it keeps. Login is checked with a downloader error, a wrong password, the password
 * reset, and finally a success that brings in an address and invoice posted straight to the
 * server. AppDriver.recordRequests collects the URLs the app calls, so the test can tell when the
 * server was or was not contacted.
 */
package gr.cyravio.pc1.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.pc1.objects.ApplicationClass;
import gr.cyravio.pc1.objects.DBHelper;
import gr.cyravio.statics.nvkGeneral;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterLoginLogoutTest {

	@Test
	public void aNewUserRegistersLogsOutAndLogsInAgain() throws Exception {
		NewMain main = AppDriver.startApp();
		// nanoTime gives a new e-mail on every run.
		String email = "t" + System.nanoTime() + "@test.example";
		SharedPreferences account = main.getSharedPreferences("accountdata", 0);
		// The returned list fills as the app makes requests, and it is read at several later
		// points.
		List<String> requests = AppDriver.recordRequests();

		// As a guest, a new address (Greece and area "4" at first) is kept on the device only
		AccountSteps.tapMenu(main, R.string.menu_account);
		Dialog screen = AccountSteps.shown(main, "account");
		screen.findViewById(R.id.accountscreen_addresses).performClick();
		Dialog list = AccountSteps.shown(main, "account_address_list");
		AccountSteps.row(list, 0).performClick();
		Dialog editor = AccountSteps.shown(main, "account_address_dialog");
		// A guest's new address starts with a preset area shown in the spinner; it is stored as
		// area "4" with country "0".
		assertEquals("Ηρακλείου", ((TextView) editor.findViewById(R.id.accountaddress_area).findViewById(R.id.extended_spinner_view_text)).getText().toString());
		((EditText) editor.findViewById(R.id.accountaddress_title)).setText("Σπίτι");
		((EditText) editor.findViewById(R.id.accountaddress_address)).setText("Ερμού");
		((EditText) editor.findViewById(R.id.accountaddress_addressno)).setText("5");
		((EditText) editor.findViewById(R.id.accountaddress_city)).setText("Ηράκλειο");
		((EditText) editor.findViewById(R.id.accountaddress_tk)).setText("71202");
		((EditText) editor.findViewById(R.id.accountaddress_phone)).setText("2810123456");
		editor.findViewById(R.id.accountaddress_save).performClick();
		assertTrue(AppDriver.idleUntil(() -> !editor.isShowing(), 10000));
		assertEquals("Σπίτι\nΕρμού 5", AccountSteps.rows(list).get(1));
		assertEquals("Σπίτι", account.getString("address_0_title", ""));
		assertEquals("4", account.getString("address_0_area", ""));
		assertEquals("0", account.getString("address_0_country", ""));
		list.findViewById(R.id.accountlist_back).performClick();
		screen.findViewById(R.id.accountscreen_cancel_button).performClick();
		assertTrue(AppDriver.idleUntil(() -> !screen.isShowing(), 10000));
		// No user_change.php request was made, so the guest's address never reached the server.
		assertFalse(requests.toString(), requests.toString().contains("user_change.php"));

		// Register: the code's own checks, then the server's refusal of a taken e-mail, then a new user
		AccountSteps.tapMenu(main, R.string.menu_register);
		Dialog register = AccountSteps.shown(main, "dialog");
		TextView response = (TextView) register.findViewById(R.id.register_response);
		// fillRegister also presses the button. The app's own checks write their message at once,
		// so these assertions do not wait.
		fillRegister(register, "not-an-email", "pass1234", "pass1234");
		assertEquals(main.getString(R.string.register_invalid_email), response.getText().toString());
		fillRegister(register, email, "pass1234", "pass9999");
		assertEquals(main.getString(R.string.register_different_password), response.getText().toString());
		fillRegister(register, "demo@shop.example", "pass1234", "pass1234");
		// The server's refusal of a taken e-mail arrives later, so this check waits.
		assertTrue(AppDriver.idleUntil(() -> response.getText().toString().equals("Το email χρησιμοποιείται ήδη"), 20000));
		fillRegister(register, email, "pass1234", "pass1234");
		// A successful registration also logs the user in and closes the dialog.
		assertTrue(AppDriver.idleUntil(() -> ApplicationClass.isLoggedIn, 20000));
		assertEquals("Η εγγραφή ολοκληρώθηκε!", response.getText().toString());
		assertFalse(register.isShowing());
		assertEquals(main.getString(R.string.login_successful_login) + " " + email, ShadowToast.getTextOfLatestToast());
		// "Μαρία" is the first name that fillRegister always enters.
		assertEquals("Μαρία", account.getString("firstName", ""));
		assertEquals(email, account.getString("username", ""));
		assertTrue(AccountSteps.menuLabels(main).contains(main.getString(R.string.menu_logout)));
		assertFalse(AccountSteps.menuLabels(main).contains(main.getString(R.string.menu_register)));

		// Log out: confirm, then the user's data goes and the menu offers log-in and register again
		String newsKey = "version_news_" + nvkGeneral.getVersionInt(main);
		main.getSharedPreferences("settings", 0).edit().putInt(newsKey, 1).commit();
		main.getSharedPreferences("preferences_data", 0).edit().putBoolean("Breadcrumb", false).commit();
		new DBHelper(main).addOrder("240315001", 10f, 1, "1");
		AccountSteps.tapMenu(main, R.string.menu_logout);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// press returns the box it confirmed. Its message is the template with "###" replaced by
		// the e-mail.
		assertEquals(main.getString(R.string.swipe_menu_logout_config_msg).replace("###", email), shadowOf(AccountSteps.press(DialogInterface.BUTTON_POSITIVE)).getMessage().toString());
		// Logout must both drop the flag and empty the accountdata preferences.
		assertTrue(AppDriver.idleUntil(() -> !ApplicationClass.isLoggedIn && account.getAll().isEmpty(), 10000));
		assertEquals(main.getString(R.string.login_user_data_deleted), ShadowToast.getTextOfLatestToast());
		assertTrue(main.getSharedPreferences("preferences_data", 0).getAll().isEmpty());
		// Of the settings, only the version news key survives.
		assertEquals("{" + newsKey + "=1}", main.getSharedPreferences("settings", 0).getAll().toString());
		// The orders table is emptied as well.
		assertEquals(0, new DBHelper(main).returnOrders().getCount());
		assertTrue(AccountSteps.menuLabels(main).contains(main.getString(R.string.menu_login)));
		assertTrue(AccountSteps.menuLabels(main).contains(main.getString(R.string.menu_register)));
		// The app tells the server of the logout, with the username in the query.
		assertTrue(AppDriver.idleUntil(() -> requests.toString().contains("/android/logout.php?username=" + email), 20000));

		// Log in: a wrong password shows the server's message, the right one stores the account
		AccountSteps.post("https://www.shop.example/android/user_change.php", "type", "address", "action", "update", "email", email, "password", "pass1234",
				"cboAddrID", "New", "txtAddrTitle", "Εξοχικό", "txtAddress", "Παραλίας", "txtAddressNo", "3", "txtAddrTK", "63100", "txtAddrCity", "Πολύγυρος",
				"cboAddrNomos", "2", "cboAddrCountry", "0", "isdefault", "1");
		AccountSteps.post("https://www.shop.example/android/user_change.php", "type", "invoice", "action", "update", "email", email, "password", "pass1234",
				"cboInvID", "New", "txtInvoiceTitle", "Εταιρεία", "txtInvoiceCompany", "Παππά Ο.Ε.", "isdefault", "1");
		AccountSteps.tapMenu(main, R.string.menu_login);
		Dialog login = AccountSteps.shown(main, "dialog");
		TextView loginResponse = (TextView) login.findViewById(R.id.login_response);
		// fillLogin presses the button; while the request runs, the button is disabled.
		fillLogin(login, email, "wrong-pass");
		// a failed request (the downloader's error) gives the fields and the button back
		assertFalse(login.findViewById(R.id.login_login_button).isEnabled());
		((LoginDialog) main.getSupportFragmentManager().findFragmentByTag("dialog")).LoginRequestResponse("#!DOWNLOADER_ERROR!#");
		assertEquals(main.getString(R.string.login_error), ShadowToast.getTextOfLatestToast());
		assertTrue(login.findViewById(R.id.login_login_button).isEnabled() && login.findViewById(R.id.login_username).isEnabled());
		assertEquals(View.GONE, login.findViewById(R.id.login_progress).getVisibility());
		assertTrue(AppDriver.idleUntil(() -> loginResponse.getText().toString().equals("Λάθος email ή κωδικός πρόσβασης"), 20000));
		assertFalse(ApplicationClass.isLoggedIn);
		assertTrue(login.isShowing());

		// "Forgot password": the confirm box, then the server's answer; its OK closes the log-in dialog
		login.findViewById(R.id.login_reset_password).performClick();
		AlertDialog forgot = ShadowAlertDialog.getLatestAlertDialog();
		// A confirm box comes first, with the reset message from resources.
		assertEquals(main.getString(R.string.login_reset_password_message), shadowOf(forgot).getMessage().toString());
		forgot.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Σας στείλαμε τον κωδικό σας στο " + email, shadowOf(answer).getMessage().toString());
		answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The OK on the server's answer closes the login dialog.
		assertTrue(AppDriver.idleUntil(() -> !login.isShowing(), 10000));

		AccountSteps.tapMenu(main, R.string.menu_login);
		Dialog login2 = AccountSteps.shown(main, "dialog");
		fillLogin(login2, email, "pass1234");
		assertTrue(AppDriver.idleUntil(() -> ApplicationClass.isLoggedIn && !login2.isShowing(), 20000));
		// A login that succeeds shows the "account updated" toast.
		assertEquals(main.getString(R.string.login_account_updated), ShadowToast.getTextOfLatestToast());
		assertEquals("Μαρία", account.getString("firstName", ""));
		// The last name is the one given at registration, "Παππά".
		assertEquals("Παππά", account.getString("lastName", ""));
		assertEquals(email, account.getString("username", ""));
		assertEquals("Εξοχικό", account.getString("address_0_title", ""));
		// The area is "2", matching the cboAddrNomos posted earlier.
		assertEquals("2", account.getString("address_0_area", ""));
		assertEquals("Εξοχικό", account.getString("selectedAddress", ""));
		assertEquals("Παππά Ο.Ε.", account.getString("invoice_0_company", ""));
		assertTrue(AccountSteps.menuLabels(main).contains(main.getString(R.string.menu_logout)));
	}

	/**
	 * Types the given e-mail and passwords, fixed first and last names, then presses register.
	 */
	static void fillRegister(Dialog d, String email, String pass, String pass2) {
		((EditText) d.findViewById(R.id.register_username)).setText(email);
		((EditText) d.findViewById(R.id.register_password)).setText(pass);
		((EditText) d.findViewById(R.id.register_password_confirm)).setText(pass2);
		((EditText) d.findViewById(R.id.register_first_name)).setText("Μαρία");
		((EditText) d.findViewById(R.id.register_last_name)).setText("Παππά");
		d.findViewById(R.id.register_register_button).performClick();
	}

	/**
	 * Types the e-mail and password, then presses log-in.
	 */
	static void fillLogin(Dialog d, String email, String pass) {
		((EditText) d.findViewById(R.id.login_username)).setText(email);
		((EditText) d.findViewById(R.id.login_password)).setText(pass);
		d.findViewById(R.id.login_login_button).performClick();
	}
}
