/*
 * Robolectric tests of step 2 of the checkout and of ExtendedSpinner with an empty list. The first
 * test walks a quick order through step 2's checks one at a time, adding just enough each round
 * for the next message to appear. It then switches to an account order to reach the login dialog
 * and, once logged in, the address list. The checkout, next, choose, type and text helpers come
 * from CheckoutTest; this file's refused requires that Next shows a new toast while the step
 * counter stays at 2 of 3.
 */
package gr.cyravio.pc1.fragments;

import static gr.cyravio.pc1.fragments.CheckoutTest.checkout;
import static gr.cyravio.pc1.fragments.CheckoutTest.choose;
import static gr.cyravio.pc1.fragments.CheckoutTest.next;
import static gr.cyravio.pc1.fragments.CheckoutTest.text;
import static gr.cyravio.pc1.fragments.CheckoutTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.pc1.objects.ApplicationClass;
import gr.cyravio.pc1.objects.ExtendedSpinnerContent;
import gr.cyravio.pc1.views.ExtendedSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CheckoutStepsTest {

	@Test
	public void stepTwoRefusesEachMissingOrWrongFieldAndAnAccountOrderAsksForTheLoginAndTheAddress() throws Exception {
		NewMain main = AppDriver.startApp();
		// checkout opens the checkout for a product code, name, price and quantity, with the
		// expected total as text, and returns the checkout's root view.
		View checkout = checkout(main, "100401", "Desktop Initech Office", 399.00f, 1, "399.00");

		// quick order: each check in turn, with the code's own message
		checkout.findViewById(R.id.tvPromoQuickChoice).performClick();
		// next moves the checkout forward to step 2.
		next(checkout, 2);
		// With nothing filled in, the e-mail check fires first. The checks run in a fixed order,
		// and the lines below follow that order.
		refused(checkout, R.string.send_email_invalid_email);
		type(checkout, R.id.accountscreen_email, "t" + System.nanoTime() + "@test.example");
		// A phone this short is refused. The later "69 1234-5678" passes, so spaces and a hyphen
		// are accepted.
		type(checkout, R.id.accountscreen_phone, "69 1234");
		refused(checkout, R.string.send_email_invalid_phone);
		type(checkout, R.id.accountscreen_phone, "69 1234-5678");
		refused(checkout, R.string.checkout_basic_payment_error_msg);
		// A bank deposit also needs a bank, which is chosen by its display text.
		choose((ExtendedSpinner) checkout.findViewById(R.id.spPayment), "Κατάθεση σε τράπεζα");
		refused(checkout, R.string.checkout_basic_bank_error_msg);
		choose((ExtendedSpinner) checkout.findViewById(R.id.accountscreen_bank_spinner), "Τράπεζα Β (GR00 0000 0000 0002)");
		refused(checkout, R.string.checkout_basic_delivery_error_msg);
		choose((ExtendedSpinner) checkout.findViewById(R.id.spDelivery), "Αποστολή εκτός Αττικής");
		type(checkout, R.id.accountaddress_address, "Τσιμισκή");
		type(checkout, R.id.accountaddress_city, "Θεσσαλονίκη");
		type(checkout, R.id.accountaddress_tk, "54623");
		// Street, city and postcode without a street number are still refused.
		refused(checkout, R.string.checkout_basic_address_error_msg);
		type(checkout, R.id.accountaddress_addressno, "5");
		// Choosing "Τιμολόγιο" brings the invoice fields into the checks. With the AFM still
		// empty, the invoice message appears.
		choose((ExtendedSpinner) checkout.findViewById(R.id.spParastatiko), "Τιμολόγιο");
		type(checkout, R.id.accountinvoice_company, "Ακμή ΑΕ");
		type(checkout, R.id.accountinvoice_profession, "Εμπόριο");
		type(checkout, R.id.accountinvoice_address, "Τσιμισκή 5");
		type(checkout, R.id.accountinvoice_doy, "Α' Θεσσαλονίκης");
		refused(checkout, R.string.checkout_basic_invoice_error_msg);
		type(checkout, R.id.accountinvoice_afm, "099999999");
		// The name check comes after the AFM. Once the names are filled, the invoice message
		// appears again for the missing invoice phone, so that one check covers several invoice
		// fields.
		refused(checkout, R.string.checkout_basic_personal_error_msg);
		type(checkout, R.id.accountscreen_firstname, "Γιώργος");
		type(checkout, R.id.accountscreen_lastname, "Νικολάου");
		refused(checkout, R.string.checkout_basic_invoice_error_msg);
		type(checkout, R.id.accountinvoice_phone, "2310123456");
		next(checkout, 3);
		// The step 3 summary keeps the AFM exactly as typed, leading zero included.
		assertEquals("099999999", text(checkout, R.id.tvAfm));

		// account order while logged out: the login dialog; once logged in, a courier order without an address opens the address list
		checkout.findViewById(R.id.btnPrev).performClick();
		checkout.findViewById(R.id.btnPrev).performClick();
		assertTrue(AppDriver.idleUntil(() -> text(checkout, R.id.tvShowStep).endsWith("1 / 3"), 5000));
		checkout.findViewById(R.id.tvPromoAccChoice).performClick();
		next(checkout, 2);
		// An account order hides the personal fields.
		assertEquals(View.GONE, checkout.findViewById(R.id.checkout_basic_personal_container).getVisibility());
		choose((ExtendedSpinner) checkout.findViewById(R.id.spPayment), "Αντικαταβολή");
		choose((ExtendedSpinner) checkout.findViewById(R.id.spDelivery), "Αποστολή εντός Αττικής");
		// Next while logged out opens the dialog tagged "login".
		checkout.findViewById(R.id.btnNext).performClick();
		Dialog forgot = AccountSteps.shown(main, "login");
		String email = "t" + System.nanoTime() + "@test.example";
		// The account is created directly on the server, so the reset and the login below can find
		// it.
		AccountSteps.post("https://www.store.example/android/register.php", "txtEMail", email, "txtPassword", "pass1234", "txtPassword2", "pass1234",
				"txtFirstName", "Άννα", "txtLastName", "Ιωάννου");
		// "forgot password": its answer's OK closes the dialog without a login, and the order keeps its choices
		((EditText) forgot.findViewById(R.id.login_username)).setText(email);
		forgot.findViewById(R.id.login_reset_password).performClick();
		// The first OK confirms the reset and the second closes the server's answer, which also
		// closes the login dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppDriver.idleUntil(() -> !forgot.isShowing(), 10000));
		// The order's static data still holds the delivery option after the dialog closes without
		// a login.
		assertNotNull(Checkout.orderAccountData.deliveryOption);
		checkout.findViewById(R.id.btnNext).performClick();
		Dialog login = AccountSteps.shown(main, "login");
		((EditText) login.findViewById(R.id.login_username)).setText(email);
		((EditText) login.findViewById(R.id.login_password)).setText("pass1234");
		login.findViewById(R.id.login_login_button).performClick();
		// The login waits for up to 60 seconds.
		assertTrue(AppDriver.idleUntil(() -> ApplicationClass.isLoggedIn && !login.isShowing(), 60000));
		// the login took the account's stored choices, which have no delivery option yet: pick it again
		choose((ExtendedSpinner) checkout.findViewById(R.id.spDelivery), "Αποστολή εντός Αττικής");
		checkout.findViewById(R.id.btnNext).performClick();
		// A courier order from an account with no address must open the address list.
		Dialog addresses = AccountSteps.shown(main, "account_address_list");
		assertTrue(addresses.isShowing());
	}

	@Test
	public void aSpinnerTitledByItsFirstItemTakesAnEmptyListAndNoChoice() {
		// screenHost supplies an activity to host the spinner.
		FragmentActivity activity = AppDriver.screenHost();
		ExtendedSpinner spinner = new ExtendedSpinner(activity);
		// The spinner is set up with an empty title and an empty list.
		spinner.Initialize(activity, activity, "", new ArrayList<ExtendedSpinnerContent>(), true);
		// no position on an empty list falls back to the title once, then stops
		spinner.SetSelectedPosition(-1);
		// On an empty list, SelectedItem stays null and SelectedPosition ends at 0.
		assertNull(spinner.SelectedItem);
		assertEquals(0, spinner.SelectedPosition);
	}

	/** Next stays on step 2 and shows the message. */
	static void refused(View checkout, int message) {
		// Counting the toasts first lets the wait notice a new toast even when its text repeats an
		// earlier one, as the invoice message does.
		int toasts = ShadowToast.shownToastCount();
		checkout.findViewById(R.id.btnNext).performClick();
		// The wait's result is not asserted; the text comparison fails if no new toast came.
		AppDriver.idleUntil(() -> ShadowToast.shownToastCount() > toasts, 5000);
		assertEquals(checkout.getContext().getString(message), ShadowToast.getTextOfLatestToast());
		// The step counter must still end in "2 / 3".
		assertTrue(text(checkout, R.id.tvShowStep).endsWith("2 / 3"));
	}
}
