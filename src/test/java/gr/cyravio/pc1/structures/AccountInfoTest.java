/*
 * Checks AccountInfo against the "accountdata" preferences and the GlobalStorage delivery options
 * that setUp resets before each test. ValidateData returns 0 when nothing is missing, or 1, 2 or 3
 * for the personal, address or invoice part, and fills missingFieldsMessage. SaveDataLocally or
 * SaveAddressesAndInvoicesLocally write numbered slots that a fresh GetDataFromUserPreferences
 * reads back. createFromXML reads the same fields from a log-in reply.
 */
package gr.cyravio.pc1.structures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import gr.cyravio.objects.nvkRemote;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.objects.ApplicationClass;
import gr.cyravio.pc1.statics.GlobalStorage;
import gr.cyravio.statics.nvkStrings;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the account jobs rest on: AccountInfo's validation, its stored slots, and the log-in reply. */
@RunWith(RobolectricTestRunner.class)
public class AccountInfoTest {

	private Context app;
	private SharedPreferences prefs;
	/**
	 * Read-back and the log-in reply resolve the delivery option to these same objects, which the
	 * assertSame checks rely on.
	 */
	private DeliveryOption pickup, courier;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("accountdata", 0);
		// Slots left by an earlier test would change counts such as addresses.size() and the
		// slot-removal checks.
		prefs.edit().clear().commit();
		pickup = option("0", false, 0);
		courier = option("1", true, 1);
		// GlobalStorage is static, so each test installs its own two-option list: pickup at index
		// 0 and courier at index 1.
		GlobalStorage.DeliveryOptions = new ArrayList<DeliveryOption>(Arrays.asList(pickup, courier));
		// Static login state; while it is true, a save stores the logged-in username in place of
		// the typed email.
		ApplicationClass.isLoggedIn = false;
	}

	@Test
	public void validationNamesWhatIsMissingAndTellsWhichPart() {
		AccountInfo a = valid();
		assertEquals(0, a.ValidateData());

		// An address without a domain is reported the same way as an empty email.
		a.email = "maria@";
		assertEquals(1, a.ValidateData());
		assertEquals(s(R.string.please_fill_fields) + "\n" + s(R.string.accountscreen_please_fill_fields_email), a.missingFieldsMessage);
		// With two personal fields missing, both go on the second line, name before email, joined
		// by ", ".
		a.firstName = "";
		a.email = "";
		assertEquals(1, a.ValidateData());
		assertEquals(s(R.string.please_fill_fields) + "\n" + s(R.string.accountscreen_please_fill_fields_onoma) + ", "
				+ s(R.string.accountscreen_please_fill_fields_email), a.missingFieldsMessage);

		a = valid();
		// A missing delivery option counts against the personal part (code 1), not the address
		// part.
		a.deliveryOption = null;
		assertEquals(1, a.ValidateData());

		a = valid();
		a.deliveryOption = pickup;
		a.selectedAddress = null;
		// Pickup is not a delivery, so no address is needed; courier is, so the same data now
		// gives code 2.
		assertEquals(0, a.ValidateData());
		a.deliveryOption = courier;
		assertEquals(2, a.ValidateData());
		assertEquals(s(R.string.please_fill_fields) + "\n" + s(R.string.accountaddress_please_select_delivery_address), a.missingFieldsMessage);
		a.selectedAddress = address("Σπίτι", true);
		// Missing address fields are listed as address number, then postcode.
		a.selectedAddress.addressno = "";
		a.selectedAddress.tk = "";
		assertEquals(2, a.ValidateData());
		assertEquals(s(R.string.please_fill_fields) + "\n" + s(R.string.accountaddress_please_fill_fields_addressno) + ", "
				+ s(R.string.accountaddress_please_fill_fields_tk), a.missingFieldsMessage);

		a = valid();
		a.isInvoice = true;
		a.selectedInvoice = invoice("Εταιρεία");
		a.selectedInvoice.afm = "";
		assertEquals(3, a.ValidateData());
		assertEquals(s(R.string.please_fill_fields) + "\n" + s(R.string.accountinvoice_please_fill_fields_afm), a.missingFieldsMessage);
		// With an invoice wanted, a missing selection has its own message, separate from a missing
		// field such as the tax number.
		a.selectedInvoice = null;
		assertEquals(3, a.ValidateData());
		assertEquals(s(R.string.please_fill_fields) + "\n" + s(R.string.accountaddress_please_select_invoice_data), a.missingFieldsMessage);
	}

	@Test
	public void addressAndInvoiceSlotsReadBackAsSavedAndShrink() {
		AccountInfo a = valid();
		a.addresses.add(address("Σπίτι", true));
		a.addresses.add(address("Λευκωσία", false));
		a.addresses.add(address("Γραφείο", true));
		// Selecting slot 1 shows that read-back resolves the selection to the stored slot object
		// itself (assertSame), not a copy.
		a.selectedAddress = a.addresses.get(1);
		a.invoices.add(invoice("Εταιρεία"));
		a.selectedInvoice = a.invoices.get(0);
		assertTrue(a.SaveDataLocally());

		AccountInfo b = new AccountInfo().GetDataFromUserPreferences();
		assertEquals(3, b.addresses.size());
		assertEquals("Γραφείο", b.addresses.get(2).title);
		assertTrue(b.addresses.get(0).countryGreece);
		assertFalse(b.addresses.get(1).countryGreece);
		assertSame(b.addresses.get(1), b.selectedAddress);
		assertSame(courier, b.deliveryOption);
		// isInvoice was never set on a, yet it reads back true here, and false below once the
		// invoice lacks its tax office.
		assertTrue(b.isInvoice);
		assertEquals("maria@example.com", prefs.getString("email", ""));

		// A shorter list leaves no slots behind, and a selection whose title is gone resolves to nothing
		a.addresses.remove(2);
		a.addresses.remove(1);
		a.invoices.get(0).doy = "";
		a.SaveAddressesAndInvoicesLocally();
		b = new AccountInfo().GetDataFromUserPreferences();
		assertEquals(1, b.addresses.size());
		// Slot keys beyond the new length are removed, not left stale.
		assertFalse(prefs.contains("address_1_title"));
		assertNull(b.selectedAddress);
		assertFalse(b.isInvoice);

		// Twenty slots at most
		for (int i = 0; i < 24; i++)
			a.addresses.add(address("Διεύθυνση " + i, true));
		// One remaining address plus 24 new ones makes 25, yet only 20 read back.
		a.SaveAddressesAndInvoicesLocally();
		assertEquals(20, new AccountInfo().GetDataFromUserPreferences().addresses.size());
	}

	@Test
	public void aLoggedInSaveStoresTheCredentialsOverTheEmail() {
		// These statics are shared with other tests, so the finally block resets them whether or
		// not an assertion fails.
		ApplicationClass.isLoggedIn = true;
		ApplicationClass.Username = "user@example.com";
		ApplicationClass.Password = "secret1";
		try {
			AccountInfo a = valid();
			a.email = "other@example.com";
			a.SaveDataLocally();
			assertEquals("user@example.com", prefs.getString("email", ""));
			assertEquals("user@example.com", prefs.getString("username", ""));
			// The password is stored encrypted; DecryptAscii turning it back into "secret1" shows
			// the round trip.
			assertEquals("secret1", nvkStrings.DecryptAscii(prefs.getString("password", "")));
		} finally {
			ApplicationClass.isLoggedIn = false;
			ApplicationClass.Username = null;
			ApplicationClass.Password = null;
		}
	}

	@Test
	public void theStoredAccountOutlivesTheStartOnlyWithAnEmail() {
		prefs.edit().putString("address_0_title", "Σπίτι").commit();
		// Without an email, leftover slots are wiped at start; with one, the stored account
		// survives.
		AccountInfo.CreateEmptyUserAccountSharedPreferences();
		assertTrue(prefs.getAll().isEmpty());

		prefs.edit().putString("email", "maria@example.com").putString("address_0_title", "Σπίτι").commit();
		AccountInfo.CreateEmptyUserAccountSharedPreferences();
		assertEquals("Σπίτι", prefs.getString("address_0_title", ""));
	}

	@Test
	public void theLoginReplyIsReadWithItsSelections() {
		// addr_country 0 reads as Greece and 1 as abroad; the selections come after the lists, so
		// they resolve to the parsed objects, and selected_delivery_option 1 gives courier.
		AccountInfo a = new AccountInfo().createFromXML(nvkRemote.ConvertResponseToInputStream("<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><message></message>"
				+ "<firstname>Μαρία</firstname><addresses>"
				+ "<addresses_item><addr_title>Σπίτι</addr_title><addr_country>0</addr_country></addresses_item>"
				+ "<addresses_item><addr_title>Λευκωσία</addr_title><addr_area>5</addr_area><addr_country>1</addr_country></addresses_item>"
				+ "</addresses><timologisi><timologisi_item><tim_title>Εταιρεία</tim_title><tim_afm>123456789</tim_afm></timologisi_item></timologisi>"
				+ "<selected_address>Λευκωσία</selected_address><selected_invoice>Εταιρεία</selected_invoice>"
				+ "<selected_delivery_option>1</selected_delivery_option></data>"));
		assertEquals("", a.message);
		assertEquals("Μαρία", a.firstName);
		assertEquals(2, a.addresses.size());
		assertTrue(a.addresses.get(0).countryGreece);
		assertFalse(a.addresses.get(1).countryGreece);
		assertEquals("5", a.addresses.get(1).area);
		assertSame(a.addresses.get(1), a.selectedAddress);
		assertSame(a.invoices.get(0), a.selectedInvoice);
		assertSame(courier, a.deliveryOption);

		// The selection names a title of the lists before it; named first, it finds nothing
		a = new AccountInfo().createFromXML(nvkRemote.ConvertResponseToInputStream("<data><message></message><selected_address>Σπίτι</selected_address>"
				+ "<addresses><addresses_item><addr_title>Σπίτι</addr_title></addresses_item></addresses></data>"));
		assertEquals(1, a.addresses.size());
		assertNull(a.selectedAddress);

		// A failed log-in carries only the server's text in message.
		a = new AccountInfo().createFromXML(nvkRemote.ConvertResponseToInputStream("<data><message>Λάθος email ή κωδικός πρόσβασης</message></data>"));
		assertEquals("Λάθος email ή κωδικός πρόσβασης", a.message);
	}

	/**
	 * Just what ValidateData needs for 0: names, email, courier and a complete Greek address, with
	 * no invoice.
	 */
	private AccountInfo valid() {
		AccountInfo a = new AccountInfo();
		a.firstName = "Μαρία";
		a.lastName = "Παππά";
		a.email = "maria@example.com";
		a.deliveryOption = courier;
		a.selectedAddress = address("Σπίτι", true);
		return a;
	}

	private static AccountInfoAddress address(String title, boolean greece) {
		AccountInfoAddress a = new AccountInfoAddress();
		a.title = title;
		a.address = "Ερμού";
		a.addressno = "5";
		a.city = "Αθήνα";
		a.tk = "10563";
		a.phone = "2101234567";
		a.countryGreece = greece;
		return a;
	}

	private static AccountInfoInvoice invoice(String title) {
		AccountInfoInvoice i = new AccountInfoInvoice();
		i.title = title;
		i.company = "Παππά Ο.Ε.";
		i.profession = "Εμπόριο";
		i.address = "Ερμού 5";
		i.afm = "123456789";
		i.doy = "Α' Αθηνών";
		i.phone = "2101234567";
		return i;
	}

	/**
	 * index matches the option's position in GlobalStorage.DeliveryOptions as setUp builds it.
	 */
	private static DeliveryOption option(String value, boolean isDelivery, int index) {
		DeliveryOption o = new DeliveryOption();
		o.value = value;
		o.isDelivery = isDelivery;
		o.index = index;
		return o;
	}

	/**
	 * Messages are compared with the app's own string resources rather than literal text.
	 */
	private String s(int id) {
		return app.getString(id);
	}
}
