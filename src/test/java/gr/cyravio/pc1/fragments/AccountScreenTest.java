/*
 * Registers a new user on the server and stores its credentials before the app starts, then checks
 * the automatic log-in. It then drives the account dialog, reopened from the side menu each time,
 * through three rounds: clear the fields and cancel, edit and save, and change the password.
 * Results are read from toasts, the "accountdata" shared preferences and the server's login.php
 * reply. The nanoTime-based address gives each run a new account, since registerAndStore throws
 * unless the server answers <result>1</result>.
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
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.LinearLayout;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.pc1.objects.ApplicationClass;
import gr.cyravio.statics.nvkStrings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountScreenTest {

	@Test
	public void theStoredUserIsLoggedInAtStartAndEditsTheAccountOnTheServer() throws Exception {
		String email = "t" + System.nanoTime() + "@test.example";
		// This must come before startApp, because the log-in runs on NewMain's first resume and
		// reads the stored credentials.
		AccountSteps.registerAndStore(email, "pass1234", "Νίκος", "Νικολάου");
		NewMain main = AppDriver.startApp();

		// The automatic log-in on NewMain's first resume, with the stored credentials
		assertTrue(AppDriver.idleUntil(() -> ApplicationClass.isLoggedIn, 20000));
		assertEquals(email, ApplicationClass.Username);
		// The toast is the success string, one space, then the email.
		assertEquals(main.getString(R.string.login_successful_login) + " " + email, ShadowToast.getTextOfLatestToast());
		assertTrue(AccountSteps.menuLabels(main).contains(main.getString(R.string.menu_logout)));
		SharedPreferences account = main.getSharedPreferences("accountdata", 0);
		assertEquals("Νίκος", account.getString("firstName", ""));

		// Clear fields, then Cancel: the discard-changes prompt, and nothing is kept
		AccountSteps.tapMenu(main, R.string.menu_account);
		Dialog screen = AccountSteps.shown(main, "account");
		EditText first = (EditText) screen.findViewById(R.id.accountscreen_firstname);
		assertEquals("Νίκος", first.getText().toString());
		// The email field is disabled, so the address cannot be edited here.
		assertFalse(screen.findViewById(R.id.accountscreen_email).isEnabled());
		screen.findViewById(R.id.accountscreen_clear_fields).performClick();
		// The positive button confirms the clear-fields prompt. Without it the fields would keep
		// their values.
		AccountSteps.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", first.getText().toString());
		screen.findViewById(R.id.accountscreen_cancel_button).performClick();
		// Cancelling after a change brings up the discard prompt. Its positive button closes the
		// screen without saving.
		assertEquals(main.getString(R.string.something_changed), shadowOf(AccountSteps.press(DialogInterface.BUTTON_POSITIVE)).getMessage().toString());
		assertTrue(AppDriver.idleUntil(() -> !screen.isShowing(), 10000));
		// Nothing was saved, so the stored first name is unchanged.
		assertEquals("Νίκος", account.getString("firstName", ""));

		// Edit and save: the server's message, the server's data, the stored data
		AccountSteps.tapMenu(main, R.string.menu_account);
		Dialog screen2 = AccountSteps.shown(main, "account");
		((EditText) screen2.findViewById(R.id.accountscreen_firstname)).setText("Νικόλαος");
		((EditText) screen2.findViewById(R.id.accountscreen_phone)).setText("2101112223");
		screen2.findViewById(R.id.accountscreen_save_button).performClick();
		// The toast shows the server's own message, not a resource string.
		assertEquals("Τα στοιχεία αποθηκεύτηκαν", ShadowToast.getTextOfLatestToast());
		assertTrue(AppDriver.idleUntil(() -> !screen2.isShowing(), 10000));
		assertEquals("Νικόλαος", account.getString("firstName", ""));
		// A fresh login.php request reads the account back from the server, independent of what
		// the app stored.
		String onServer = AccountSteps.serverAccount(email, "pass1234");
		assertTrue(onServer, onServer.contains("<firstname>Νικόλαος</firstname>") && onServer.contains("<phone>2101112223</phone>"));

		// Change password: the dialog's own checks, then the server
		AccountSteps.tapMenu(main, R.string.menu_account);
		Dialog screen3 = AccountSteps.shown(main, "account");
		screen3.findViewById(R.id.accountscreen_change_password).performClick();
		AlertDialog change = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's view is a LinearLayout whose children 0, 1 and 2 are the old, new and
		// confirm fields.
		LinearLayout fields = (LinearLayout) shadowOf(change).getView();
		// the three password fields hide what is typed
		for (int i = 0; i < 3; i++)
			assertTrue(((EditText) fields.getChildAt(i)).getTransformationMethod() instanceof PasswordTransformationMethod);
		// A failed attempt leaves the dialog open, so each later attempt reuses the same fields.
		// Each check is hit in turn: wrong old password, too-short new password, mismatched
		// confirmation, then success.
		changePassword(change, fields, "wrong", "newpass1", "newpass1");
		assertEquals(main.getString(R.string.accountscreen_new_password_old_mismatch), ShadowToast.getTextOfLatestToast());
		// A one-space new password is refused by the length check.
		changePassword(change, fields, "pass1234", " ", " ");
		assertEquals(main.getString(R.string.accountscreen_new_password_new_length), ShadowToast.getTextOfLatestToast());
		changePassword(change, fields, "pass1234", "newpass1", "newpass2");
		assertEquals(main.getString(R.string.accountscreen_new_password_new_mismatch), ShadowToast.getTextOfLatestToast());
		changePassword(change, fields, "pass1234", "newpass1", "newpass1");
		// Only the valid attempt closes the dialog.
		assertFalse(change.isShowing());
		assertEquals("Ο κωδικός άλλαξε", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The stored password is kept in EncryptAscii form, so it is decrypted before comparing.
		assertEquals("newpass1", nvkStrings.DecryptAscii(account.getString("password", "")));
		// Logging in with the new password now returns an empty <message> element.
		assertTrue(AccountSteps.serverAccount(email, "newpass1").contains("<message></message>"));
	}

	/**
	 * Fills the three fields by child index and presses the positive button. It does not wait, so
	 * the caller checks the toast or dialog state right after.
	 */
	private static void changePassword(AlertDialog change, LinearLayout fields, String old, String pass, String confirm) {
		((EditText) fields.getChildAt(0)).setText(old);
		((EditText) fields.getChildAt(1)).setText(pass);
		((EditText) fields.getChildAt(2)).setText(confirm);
		change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
