/*
 * Holds a customer's account and checkout choices: personal details, lists of saved delivery
 * addresses and invoice records, and the chosen address, invoice, delivery, payment, bank and
 * credit options. It moves them between three places. createFromXML fills the instance from a
 * "data" XML document through android.sax listeners, and GetDataFromUserPreferences and
 * SaveDataLocally read and write the same fields in the "accountdata" shared preferences.
 * ValidateData checks the fields in stages and reports the first stage that fails. The selected
 * address and invoice are found by title in the addresses and invoices lists, so those lists must
 * be filled before a selection is looked up.
 */
package gr.cyravio.pc1.structures;

import android.content.SharedPreferences;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import gr.cyravio.pc1.R;
import gr.cyravio.pc1.objects.ApplicationClass;
import gr.cyravio.pc1.statics.GlobalStorage;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkStrings;

import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Cloneable is implemented so copyClass can use Object.clone; the loaders change this instance in
 * place and return this rather than building a new object.
 */
public class AccountInfo implements Cloneable {

	// Common

	public boolean isQuickOrder = false;
	public boolean savePressed = false;

	// User Data

	public String firstName;
	public String lastName;
	public String email;
	public String gender;
	public String phone;
	public String fax;
	public String mobile;
	public String age;
	/**
	 * Each points at one element of invoices or addresses, found by title, or is null when no
	 * entry has that title.
	 */
	public AccountInfoInvoice selectedInvoice;
	public AccountInfoAddress selectedAddress;
	public PaymentOption paymentOption;
	public PaymentBank paymentBank;
	public CreditType creditType;
	public DeliveryOption deliveryOption;
	/**
	 * createFromXML replaces these lists with new empty ones, and GetDataFromUserPreferences
	 * clears them in place; SaveAddressesAndInvoicesLocally stores at most the first 20 of each.
	 */
	public ArrayList<AccountInfoInvoice> invoices;
	public ArrayList<AccountInfoAddress> addresses;

	/**
	 * Text of the XML message element; it is not written to or read from preferences.
	 */
	public String message;

	// Result information

	public String payment_order_id;
	public String payment_order_id_big;
	public String payment_info;
	/**
	 * Rebuilt by every ValidateData call: it is empty when all checks pass, and otherwise holds
	 * the please_fill_fields text, a newline and a comma-separated list of labels for the failing
	 * fields.
	 */
	public String missingFieldsMessage;

	// Installments

	public boolean isInvoice;
	public int installments;
	public float installments_amount;
	public float shipping_cost;

	/**
	 * Both lists start empty rather than null, so the lookup and save loops can run on a fresh
	 * instance.
	 */
	public AccountInfo() {
		isQuickOrder = false;
		savePressed = false;
		isInvoice = false;
		installments = 0;
		installments_amount = 0;
		payment_order_id = null;
		payment_order_id_big = null;
		payment_info = null;

		invoices = new ArrayList<AccountInfoInvoice>();
		addresses = new ArrayList<AccountInfoAddress>();
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Object.clone gives a shallow copy: the copy shares the same lists, selected entries and
		// option objects with this instance, so editing an address through one shows in the other.
		return super.clone();
	}

	/**
	 * Returns the shallow copy, or null after reporting the error if cloning throws.
	 */
	public AccountInfo copyClass() {
		AccountInfo output = null;
		try {
			output = (AccountInfo) clone();
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
		return output;
	}

	/**
	 * The item being built while parsing. The item start listener creates it, the child text
	 * listeners fill it, and the item end listener appends it to its list. Child listeners write
	 * through these fields, so they depend on the start listener having run first.
	 */
	private AccountInfoInvoice parserInvoice;
	private AccountInfoAddress parserAddress;

	/**
	 * Parses into this instance rather than a new one and returns this on success. On any
	 * exception it returns null, and fields that listeners set before the failure stay set. Both
	 * lists are replaced first, so earlier entries are dropped even when parsing fails.
	 */
	public AccountInfo createFromXML(InputStream inputXML) {
		AccountInfo output = null;
		try {
			output = this;
			addresses = new ArrayList<AccountInfoAddress>();
			invoices = new ArrayList<AccountInfoInvoice>();

			// Only the children registered below are read; android.sax passes over other elements
			// without calling any listener.
			RootElement root = new RootElement("data");

			Element elmMessage = root.getChild("message");

			Element elmFirstName = root.getChild("firstname");
			Element elmLastName = root.getChild("lastname");
			Element elmEmail = root.getChild("email");
			Element elmGender = root.getChild("gender");
			Element elmPhone = root.getChild("phone");
			Element elmFax = root.getChild("fax");
			Element elmMobile = root.getChild("mobile");
			Element elmAge = root.getChild("age");
			// The selection elements are resolved when their end tag is read, against the entries
			// parsed up to that point. So addresses and timologisi must come before
			// selected_address and selected_invoice in the document, or the selection ends up
			// null.
			Element elmSelectedAddress = root.getChild("selected_address");
			Element elmSelectedInvoice = root.getChild("selected_invoice");
			Element elmDeliveryOption = root.getChild("selected_delivery_option");
			Element elmPaymentOption = root.getChild("selected_payment_option");

			// Each timologisi_item becomes one AccountInfoInvoice and each addresses_item one
			// AccountInfoAddress, kept in document order.
			Element elmTimologisi = root.getChild("timologisi");
			Element elmTimologisiItem = elmTimologisi.getChild("timologisi_item");

			Element elmTimTitle = elmTimologisiItem.getChild("tim_title");
			Element elmTimCompany = elmTimologisiItem.getChild("tim_company");
			Element elmTimProfession = elmTimologisiItem.getChild("tim_profession");
			Element elmTimAddress = elmTimologisiItem.getChild("tim_address");
			Element elmTimAfm = elmTimologisiItem.getChild("tim_afm");
			Element elmTimDoy = elmTimologisiItem.getChild("tim_doy");
			Element elmTimPhone = elmTimologisiItem.getChild("tim_phone");

			Element elmAddresses = root.getChild("addresses");
			Element elmAddressesItem = elmAddresses.getChild("addresses_item");

			Element elmAddrTitle = elmAddressesItem.getChild("addr_title");
			Element elmAddrAddress = elmAddressesItem.getChild("addr_address");
			Element elmAddrNo = elmAddressesItem.getChild("addr_addressno");
			Element elmAddrTK = elmAddressesItem.getChild("addr_tk");
			Element elmAddrCity = elmAddressesItem.getChild("addr_city");
			Element elmAddrArea = elmAddressesItem.getChild("addr_area");
			Element elmAddrCountry = elmAddressesItem.getChild("addr_country");
			Element elmAddrPhone = elmAddressesItem.getChild("addr_phone");
			Element elmAddrPhone2 = elmAddressesItem.getChild("addr_phone2");
			Element elmAddrComment = elmAddressesItem.getChild("addr_comment");

			elmMessage.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					message = body;
				}
			});

			elmFirstName.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					firstName = body;
				}
			});

			elmLastName.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					lastName = body;
				}
			});

			elmEmail.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					email = body;
				}
			});

			elmGender.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					gender = body;
				}
			});

			elmPhone.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					phone = body;
				}
			});

			elmFax.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					fax = body;
				}
			});

			elmMobile.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					mobile = body;
				}
			});

			elmAge.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					age = body;
				}
			});

			// getAddressDataByTitle already returns null when nothing matches; this catch keeps
			// any other exception from stopping the parse.
			elmSelectedAddress.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					try {
						selectedAddress = getAddressDataByTitle(body);
					} catch (Exception e) {
						selectedAddress = null;
					}
				}
			});

			elmSelectedInvoice.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					try {
						selectedInvoice = getInvoiceDataByTitle(body);
					} catch (Exception e) {
						selectedInvoice = null;
					}
				}
			});

			// The text is matched against option tables held in GlobalStorage; when the lookup
			// throws, the option is left null.
			elmDeliveryOption.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					try {
						deliveryOption = GlobalStorage.getDeliveryOptionByValue(body);
					} catch (Exception e) {
						deliveryOption = null;
					}
				}
			});

			elmPaymentOption.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					try {
						paymentOption = GlobalStorage.getPaymentOptionByValue(body);
					} catch (Exception e) {
						paymentOption = null;
					}
				}
			});

			// A fresh invoice object is made before each item's children are read, so the tim_*
			// values of one item never land in the previous one.
			elmTimologisiItem.setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {
					parserInvoice = new AccountInfoInvoice();
				}
			});

			elmTimologisiItem.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					// The item is added at its end tag even if some children were absent; those
					// fields keep their default values.
					invoices.add(parserInvoice);
				}
			});

			elmTimTitle.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					parserInvoice.title = body;
				}
			});

			elmTimCompany.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					parserInvoice.company = body;
				}
			});

			elmTimProfession.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					parserInvoice.profession = body;
				}
			});

			elmTimAddress.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					parserInvoice.address = body;
				}
			});

			elmTimAfm.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					parserInvoice.afm = body;
				}
			});

			elmTimDoy.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					parserInvoice.doy = body;
				}
			});

			elmTimPhone.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					parserInvoice.phone = body;
				}
			});

			elmAddressesItem.setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {
					parserAddress = new AccountInfoAddress();
				}
			});

			elmAddressesItem.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					addresses.add(parserAddress);
				}
			});

			elmAddrTitle.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					parserAddress.title = body;
				}
			});

			elmAddrAddress.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					parserAddress.address = body;
				}
			});

			elmAddrNo.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					parserAddress.addressno = body;
				}
			});

			elmAddrTK.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					parserAddress.tk = body;
				}
			});

			elmAddrCity.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					parserAddress.city = body;
				}
			});

			elmAddrArea.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					parserAddress.area = body;
				}
			});

			// The value "0" marks a Greek address and any other value does not;
			// SaveAddressesAndInvoicesLocally writes the flag back as "0" or "1".
			elmAddrCountry.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					parserAddress.countryGreece = body.equals("0");
				}
			});

			elmAddrPhone.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					parserAddress.phone = body;
				}
			});

			elmAddrPhone2.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					parserAddress.phone2 = body;
				}
			});

			elmAddrComment.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					parserAddress.comment = body;
				}
			});

			// Xml.parse calls the listeners synchronously, so every field is filled by the time it
			// returns and this can be returned whole. SAX errors go to PostError and other
			// exceptions to PrintError; both paths fall through to return null.
			try {
				Xml.parse(inputXML, Xml.Encoding.UTF_8, root.getContentHandler());
				return output;
			} catch (SAXException e) {
				nvkErrorHandler.PostError(e);
			} catch (Exception e) {
				nvkErrorHandler.PrintError(e);
			}
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
		return null;
	}

	/**
	 * Returns 0 when everything passes, 1 when the name or email check fails, 2 when the delivery
	 * address check fails and 3 when the invoice check fails. The stages run in that order, and
	 * each runs only if the earlier ones added no message, so missingFieldsMessage describes only
	 * the first failing stage. output starts at 1, so an exception anywhere also yields 1.
	 */
	public int ValidateData() {
		int output = 1;
		try {
			// Reset so the message holds only this call's results.
			missingFieldsMessage = "";

			// Check personal fields
			if (nvkStrings.NullToEmpty(firstName).equals("") || nvkStrings.NullToEmpty(lastName).equals("")) {
				// Each failing check appends one label, preceded by ", " unless it is the first. A
				// missing first name, last name or both adds a single name label.
				missingFieldsMessage += (missingFieldsMessage.length() > 0 ? ", " : "");
				missingFieldsMessage += ApplicationClass.context
						.getString(R.string.accountscreen_please_fill_fields_onoma);
			}
			if (nvkStrings.NullToEmpty(email).equals("")) {
				missingFieldsMessage += (missingFieldsMessage.length() > 0 ? ", " : "");
				missingFieldsMessage += ApplicationClass.context
						.getString(R.string.accountscreen_please_fill_fields_email);
			} else if (!email.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
				missingFieldsMessage += (missingFieldsMessage.length() > 0 ? ", " : "");
				missingFieldsMessage += ApplicationClass.context
						.getString(R.string.accountscreen_please_fill_fields_email);
			}

			// Check delivery address
			if (missingFieldsMessage.length() > 0) {
				// Example: an empty first name and the email user@example give the
				// please_fill_fields text, a newline, the name label, ", " and the email label;
				// output stays 1.
				missingFieldsMessage = ApplicationClass.context.getString(R.string.please_fill_fields) + "\n"
						+ missingFieldsMessage;
			} else {
				// Address fields are checked only when the chosen delivery option is a delivery.
				// When no address is selected, the please_select_delivery_address label is added
				// instead of field labels.
				if (deliveryOption.isDelivery) {
					if (selectedAddress != null) {
						// address, addressno, city and tk must be non-empty; area, both phones and
						// comment are not checked.
						if (nvkStrings.NullToEmpty(selectedAddress.address).equals("")) {
							missingFieldsMessage += (missingFieldsMessage.length() > 0 ? ", " : "");
							missingFieldsMessage += ApplicationClass.context
									.getString(R.string.accountaddress_please_fill_fields_address);
						}
						if (nvkStrings.NullToEmpty(selectedAddress.addressno).equals("")) {
							missingFieldsMessage += (missingFieldsMessage.length() > 0 ? ", " : "");
							missingFieldsMessage += ApplicationClass.context
									.getString(R.string.accountaddress_please_fill_fields_addressno);
						}
						if (nvkStrings.NullToEmpty(selectedAddress.city).equals("")) {
							missingFieldsMessage += (missingFieldsMessage.length() > 0 ? ", " : "");
							missingFieldsMessage += ApplicationClass.context
									.getString(R.string.accountaddress_please_fill_fields_city);
						}
						if (nvkStrings.NullToEmpty(selectedAddress.tk).equals("")) {
							missingFieldsMessage += (missingFieldsMessage.length() > 0 ? ", " : "");
							missingFieldsMessage += ApplicationClass.context
									.getString(R.string.accountaddress_please_fill_fields_tk);
						}
					} else {
						missingFieldsMessage += (missingFieldsMessage.length() > 0 ? ", " : "");
						missingFieldsMessage += ApplicationClass.context
								.getString(R.string.accountaddress_please_select_delivery_address);
					}
				}

				// Check invoice data
				if (missingFieldsMessage.length() > 0) {
					missingFieldsMessage = ApplicationClass.context.getString(R.string.please_fill_fields) + "\n"
							+ missingFieldsMessage;
					// An address problem ends validation with 2, before any invoice check.
					output = 2;
				} else {
					// Invoice data is required only when isInvoice is set. In that case company,
					// profession, address, phone, afm and doy must all be non-empty, and title is
					// not checked.
					if (isInvoice) {
						if (selectedInvoice != null) {
							if (nvkStrings.NullToEmpty(selectedInvoice.company).equals("")) {
								missingFieldsMessage += (missingFieldsMessage.length() > 0 ? ", " : "");
								missingFieldsMessage += ApplicationClass.context
										.getString(R.string.accountinvoice_please_fill_fields_company);
							}
							if (nvkStrings.NullToEmpty(selectedInvoice.profession).equals("")) {
								missingFieldsMessage += (missingFieldsMessage.length() > 0 ? ", " : "");
								missingFieldsMessage += ApplicationClass.context
										.getString(R.string.accountinvoice_please_fill_fields_profession);
							}
							if (nvkStrings.NullToEmpty(selectedInvoice.address).equals("")) {
								missingFieldsMessage += (missingFieldsMessage.length() > 0 ? ", " : "");
								missingFieldsMessage += ApplicationClass.context
										.getString(R.string.accountinvoice_please_fill_fields_address);
							}
							if (nvkStrings.NullToEmpty(selectedInvoice.phone).equals("")) {
								missingFieldsMessage += (missingFieldsMessage.length() > 0 ? ", " : "");
								missingFieldsMessage += ApplicationClass.context
										.getString(R.string.accountinvoice_please_fill_fields_phone);
							}
							if (nvkStrings.NullToEmpty(selectedInvoice.afm).equals("")) {
								missingFieldsMessage += (missingFieldsMessage.length() > 0 ? ", " : "");
								missingFieldsMessage += ApplicationClass.context
										.getString(R.string.accountinvoice_please_fill_fields_afm);
							}
							if (nvkStrings.NullToEmpty(selectedInvoice.doy).equals("")) {
								missingFieldsMessage += (missingFieldsMessage.length() > 0 ? ", " : "");
								missingFieldsMessage += ApplicationClass.context
										.getString(R.string.accountinvoice_please_fill_fields_doy);
							}
						} else {
							missingFieldsMessage += (missingFieldsMessage.length() > 0 ? ", " : "");
							missingFieldsMessage += ApplicationClass.context
									.getString(R.string.accountaddress_please_select_invoice_data);
						}
					}
					if (missingFieldsMessage.length() > 0) {
						missingFieldsMessage = ApplicationClass.context.getString(R.string.please_fill_fields) + "\n"
								+ missingFieldsMessage;
						// 3 marks an invoice problem; reaching 0 means every stage that applied
						// passed and missingFieldsMessage is empty.
						output = 3;
					} else {
						output = 0;
					}
				}
			}
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
		return output;
	}

	/**
	 * Returns the first address whose title equals the argument, so with duplicate titles the
	 * earliest entry wins. A null argument matches no entry and gives null.
	 */
	public AccountInfoAddress getAddressDataByTitle(String title) {
		try {
			for (int i = 0; i < addresses.size(); i++) {
				if (addresses.get(i).title.equals(title)) {
					return addresses.get(i);
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Same lookup over invoices: the first title match wins, and null comes back when nothing
	 * matches.
	 */
	public AccountInfoInvoice getInvoiceDataByTitle(String title) {
		try {
			for (int i = 0; i < invoices.size(); i++) {
				if (invoices.get(i).title.equals(title)) {
					return invoices.get(i);
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Sets isDefault to false on every saved address; nothing here marks a new default.
	 */
	public void ClearDefaultAddress() {
		try {
			for (int i = 0; i < addresses.size(); i++) {
				addresses.get(i).isDefault = false;
			}
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}

	/**
	 * Sets isDefault to false on every invoice entry.
	 */
	public void ClearDefaultInvoice() {
		try {
			for (int i = 0; i < invoices.size(); i++) {
				invoices.get(i).isDefault = false;
			}
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}

	/**
	 * Replaces the contents of this instance with what is stored under "accountdata" and returns
	 * this. Missing string keys read as empty strings, so these fields are not null after a
	 * successful read. On an exception the error is reported and this is still returned, holding
	 * whatever was loaded up to that point.
	 */
	public AccountInfo GetDataFromUserPreferences() {
		try {
			// Mode 0 is Context.MODE_PRIVATE, and every method here uses the same "accountdata"
			// file.
			SharedPreferences prefs = ApplicationClass.context.getSharedPreferences("accountdata", 0);
			addresses.clear();
			invoices.clear();

			firstName = prefs.getString("firstName", "");
			lastName = prefs.getString("lastName", "");
			email = prefs.getString("email", "");
			gender = prefs.getString("gender", "");
			phone = prefs.getString("phone", "");
			mobile = prefs.getString("mobile", "");
			fax = prefs.getString("fax", "");
			age = prefs.getString("age", "");

			int i;
			AccountInfoAddress adi;
			// Read entries until the first index without a title
			for (i = 0;; i++) {
				// Loading stops at the first index whose title is empty, so entries must run from
				// address_0_ with no gaps. If address_1_title is missing, address_2_ and later
				// slots are not read even when present.
				String p = "address_" + String.valueOf(i) + "_";
				if (prefs.getString(p + "title", "").equals("")) {
					break;
				} else {
					adi = new AccountInfoAddress();
					adi.title = prefs.getString(p + "title", "");
					adi.address = prefs.getString(p + "address", "");
					adi.addressno = prefs.getString(p + "addressno", "");
					adi.tk = prefs.getString(p + "tk", "");
					adi.city = prefs.getString(p + "city", "");
					adi.area = prefs.getString(p + "area", "");
					adi.phone = prefs.getString(p + "phone", "");
					adi.phone2 = prefs.getString(p + "phone2", "");
					adi.comment = prefs.getString(p + "comment", "");
					// A missing country key defaults to "0", so such an address counts as Greek.
					adi.countryGreece = prefs.getString(p + "country", "0").equals("0");
					addresses.add(adi);
				}
			}

			AccountInfoInvoice aii;
			for (i = 0;; i++) {
				String p = "invoice_" + String.valueOf(i) + "_";
				if (prefs.getString(p + "title", "").equals("")) {
					break;
				} else {
					aii = new AccountInfoInvoice();
					aii.title = prefs.getString(p + "title", "");
					aii.company = prefs.getString(p + "company", "");
					aii.profession = prefs.getString(p + "profession", "");
					aii.address = prefs.getString(p + "address", "");
					aii.afm = prefs.getString(p + "afm", "");
					aii.doy = prefs.getString(p + "doy", "");
					aii.phone = prefs.getString(p + "phone", "");
					invoices.add(aii);
				}
			}

			// Selections are looked up after both lists are loaded, because they are matched by
			// title. A missing selectedAddress or selectedInvoice key passes null, which matches
			// no entry and leaves that selection null.
			selectedAddress = getAddressDataByTitle(prefs.getString("selectedAddress", null));
			selectedInvoice = getInvoiceDataByTitle(prefs.getString("selectedInvoice", null));
			deliveryOption = GlobalStorage.getDeliveryOptionByValue(prefs.getString("deliveryOption", null));
			paymentOption = GlobalStorage.getPaymentOptionByValue(prefs.getString("paymentOption", null));
			paymentBank = GlobalStorage.getPaymentBankByValue(prefs.getString("paymentBank", null));
			creditType = GlobalStorage.getCreditTypeByValue(prefs.getString("creditType", null));

			// isInvoice is true only when the restored invoice has company, profession, address,
			// phone, afm and doy all non-empty. Entries built above read missing keys as "", so
			// these length checks never meet null.
			if (selectedInvoice == null) {
				isInvoice = false;
			} else {
				isInvoice = selectedInvoice.company.length() > 0 && selectedInvoice.profession.length() > 0
						&& selectedInvoice.address.length() > 0 && selectedInvoice.phone.length() > 0
						&& selectedInvoice.afm.length() > 0 && selectedInvoice.doy.length() > 0;
			}
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
		return this;
	}

	/**
	 * Writes the personal fields, then the selection keys, then the address and invoice slots to
	 * "accountdata", and returns true once all of them ran without an exception. Each value is
	 * committed in its own edit, so an exception partway leaves the earlier values already stored.
	 */
	public boolean SaveDataLocally() {
		boolean output = false;
		try {
			SharedPreferences prefs = ApplicationClass.context.getSharedPreferences("accountdata", 0);
			prefs.edit().putString("firstName", nvkStrings.NullToEmpty(firstName)).commit();
			prefs.edit().putString("lastName", nvkStrings.NullToEmpty(lastName)).commit();
			prefs.edit().putString("email", nvkStrings.NullToEmpty(email)).commit();
			prefs.edit().putString("gender", nvkStrings.NullToEmpty(gender)).commit();
			prefs.edit().putString("phone", nvkStrings.NullToEmpty(phone)).commit();
			prefs.edit().putString("fax", nvkStrings.NullToEmpty(fax)).commit();
			prefs.edit().putString("mobile", nvkStrings.NullToEmpty(mobile)).commit();
			prefs.edit().putString("age", nvkStrings.NullToEmpty(age)).commit();
			// A selection is stored as its title or option value, and only when it is set, so a
			// null selection keeps whatever was stored before. GetDataFromUserPreferences turns
			// these keys back into objects through the lists and GlobalStorage.
			if (selectedAddress != null) {
				prefs.edit().putString("selectedAddress", nvkStrings.NullToEmpty(selectedAddress.title)).commit();
			}
			if (selectedInvoice != null) {
				prefs.edit().putString("selectedInvoice", nvkStrings.NullToEmpty(selectedInvoice.title)).commit();
			}
			if (deliveryOption != null) {
				prefs.edit().putString("deliveryOption", nvkStrings.NullToEmpty(deliveryOption.value)).commit();
			}
			if (paymentOption != null) {
				prefs.edit().putString("paymentOption", nvkStrings.NullToEmpty(paymentOption.value)).commit();
			}
			if (paymentBank != null) {
				prefs.edit().putString("paymentBank", nvkStrings.NullToEmpty(paymentBank.value)).commit();
			}
			if (creditType != null) {
				prefs.edit().putString("creditType", nvkStrings.NullToEmpty(creditType.value)).commit();
			}
			// For a logged-in user the email key is overwritten with the username after the user's
			// own email was saved above, so the login value wins. Each write has its own try, so
			// one failure does not stop the others.
			if (ApplicationClass.isLoggedIn) {
				try {
					prefs.edit().putString("email", ApplicationClass.Username).commit();
				} catch (Exception e) {
				}
				try {
					prefs.edit().putString("username", ApplicationClass.Username).commit();
				} catch (Exception e) {
				}
				try {
					prefs.edit().putString("password", nvkStrings.EncryptAscii(ApplicationClass.Password)).commit();
				} catch (Exception e) {
				}
			}
			// Runs last and stores the lists that the saved selection titles refer to.
			SaveAddressesAndInvoicesLocally();
			output = true;
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
		return output;
	}

	/**
	 * Stores up to 20 addresses and 20 invoices under indexed keys in one editor, committed once
	 * at the end. Slots from the list size up to 19 are removed, so a list that shrank from 5 to 3
	 * entries loses slots 3 and 4, and the reader stops at index 3. Entries past index 19 are not
	 * stored.
	 */
	public boolean SaveAddressesAndInvoicesLocally() {
		try {
			SharedPreferences prefs = ApplicationClass.context.getSharedPreferences("accountdata", 0);
			SharedPreferences.Editor editor = prefs.edit();
			int i;
			for (i = 0; i < 20; ++i) {
				String p = "address_" + String.valueOf(i) + "_";
				if (i < addresses.size()) {
					AccountInfoAddress adi = addresses.get(i);
					// The country flag is written as "0" for a Greek address and "1" otherwise,
					// which both readers decode back to countryGreece.
					editor.putString(p + "title", nvkStrings.NullToEmpty(adi.title)).putString(p + "address",
							nvkStrings.NullToEmpty(adi.address)).putString(p + "addressno",
							nvkStrings.NullToEmpty(adi.addressno)).putString(p + "tk", nvkStrings.NullToEmpty(adi.tk))
							.putString(p + "city", nvkStrings.NullToEmpty(adi.city)).putString(p + "area",
									nvkStrings.NullToEmpty(adi.area)).putString(p + "phone",
									nvkStrings.NullToEmpty(adi.phone)).putString(p + "phone2",
									nvkStrings.NullToEmpty(adi.phone2)).putString(p + "comment",
									nvkStrings.NullToEmpty(adi.comment)).putString(p + "country", adi.countryGreece ? "0" : "1");
				} else {
					editor.remove(p + "title").remove(p + "address").remove(p + "addressno").remove(p + "tk").remove(
							p + "city").remove(p + "area").remove(p + "phone").remove(p + "phone2")
							.remove(p + "comment").remove(p + "country");
				}
			}
			for (i = 0; i < 20; ++i) {
				String p = "invoice_" + String.valueOf(i) + "_";
				if (i < invoices.size()) {
					AccountInfoInvoice aii = invoices.get(i);
					editor.putString(p + "title", nvkStrings.NullToEmpty(aii.title)).putString(p + "company",
							nvkStrings.NullToEmpty(aii.company)).putString(p + "profession",
							nvkStrings.NullToEmpty(aii.profession)).putString(p + "address",
							nvkStrings.NullToEmpty(aii.address)).putString(p + "afm", nvkStrings.NullToEmpty(aii.afm))
							.putString(p + "doy", nvkStrings.NullToEmpty(aii.doy)).putString(p + "phone",
									nvkStrings.NullToEmpty(aii.phone));
				} else {
					editor.remove(p + "title").remove(p + "company").remove(p + "profession").remove(p + "address")
							.remove(p + "afm").remove(p + "doy").remove(p + "phone");
				}
			}
			// The puts and removes take effect together at this commit; none of them is stored
			// before it runs.
			editor.commit();
			return true;
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
		return false;
	}

	/**
	 * Clears every key in "accountdata" when the stored email is empty or absent, including saved
	 * addresses, invoices and login values; otherwise the file is left as it is.
	 */
	public static void CreateEmptyUserAccountSharedPreferences() {
		SharedPreferences prefs = ApplicationClass.context.getSharedPreferences("accountdata", 0);
		if (prefs.getString("email", "").equals("")) {
			prefs.edit().clear().commit();
		}
	}

}
