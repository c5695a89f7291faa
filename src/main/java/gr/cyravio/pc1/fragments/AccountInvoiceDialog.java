/*
 * Edits one invoice entry of an account in a full-screen dialog and saves it into the account's
 * invoice list. ShowDialog puts the caller's entry, the account and a dismiss callback into static
 * fields and makes a working copy with copyClass. onStart fills the form from that copy and wires
 * the cancel and save buttons. Cancel asks before discarding any change. Save validates the
 * fields, rewrites the list, then either posts the change to the server and finishes in
 * ServerUpdateResponse, or stores it on the device. Callers read the outcome from data and
 * cancelPressed when onDismiss runs.
 */
package gr.cyravio.pc1.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import gr.cyravio.objects.nvkRemote;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.objects.ApplicationClass;
import gr.cyravio.pc1.statics.ExtendedFragmentManager;
import gr.cyravio.pc1.structures.AccountInfo;
import gr.cyravio.pc1.structures.AccountInfoInvoice;
import gr.cyravio.statics.nvkDialogs;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkGeneral;
import gr.cyravio.statics.nvkMedia;
import gr.cyravio.statics.nvkMetrics;
import gr.cyravio.statics.nvkStrings;

import java.util.ArrayList;
import java.util.Map;

/**
 * All editing state is static, so ShowDialog must run before the fragment starts, and every
 * instance reads and overwrites the same fields.
 */
public class AccountInvoiceDialog extends DialogFragment {

	/**
	 * The account whose invoices list save rewrites and ServerUpdateResponse may restore.
	 */
	private static AccountInfo accountInfo;
	private static Activity activity;
	/**
	 * Shown while the server update runs; ServerUpdateResponse closes it.
	 */
	private static Dialog DownloaderProgressDialog;
	/**
	 * Run after a cancel, after a quick-order or local save, and after a save the server confirms;
	 * a save the server refuses does not run it.
	 */
	public static Runnable onDismiss;

	/**
	 * Result for the caller: the edited copy after a save, or the original entry after changes are
	 * discarded.
	 */
	public static AccountInfoInvoice data;
	private LinearLayout viewBase;
	/**
	 * Set true by cancel and false by save and ShowDialog, so callers can tell how the dialog
	 * closed.
	 */
	public static boolean cancelPressed = false;

	/**
	 * The entry as passed in. Its title picks which list entries save replaces, and it is sent to
	 * the server as the entry's identity.
	 */
	private static AccountInfoInvoice initialInvoice;
	/**
	 * Working copy that the form reads from and writes to; save hands it out through data.
	 */
	private static AccountInfoInvoice thisInvoice;
	/** Copies of the entries before a save, put back when the server does not confirm it. */
	private static ArrayList<AccountInfoInvoice> savedInvoices;

	public AccountInvoiceDialog() {
	}

	/**
	 * A dummy entry gets an empty title, so its save replaces entries with an empty title and
	 * reaches the server as New. The dialog cannot be closed with the back key.
	 */
	public void ShowDialog(final Activity activity, AccountInfoInvoice theInvoice, AccountInfo accountInfo, Runnable onDismiss) {
		if ((theInvoice != null) && (theInvoice.isDummy))
			theInvoice.title = "";
		AccountInvoiceDialog.activity = activity;
		AccountInvoiceDialog.data = theInvoice;
		AccountInvoiceDialog.accountInfo = accountInfo;
		AccountInvoiceDialog.initialInvoice = theInvoice;
		AccountInvoiceDialog.thisInvoice = theInvoice.copyClass();
		AccountInvoiceDialog.onDismiss = onDismiss;
		cancelPressed = false;
		setCancelable(false);
		show(ExtendedFragmentManager.fragmentManager, "account_invoice_dialog");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Translucent theme without a title bar; onStart then stretches the window to the full
		// screen size.
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.account_invoice);
		dialog.setCancelable(false);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
      // The support DialogFragment makes the view returned here the dialog's content, so viewBase
      // holds the same widgets that onStart finds through the dialog.
      viewBase = (LinearLayout) inflater.inflate(R.layout.account_invoice, container, false);
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
		return viewBase;
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			System.gc();
		} catch (Exception e) {
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			final Dialog dialog = getDialog();
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			// copyFrom keeps the window's other attributes while gravity, size and flags are set
			// below.
			lp.copyFrom(dialog.getWindow().getAttributes());
			lp.gravity = Gravity.CENTER;
			lp.width = nvkMetrics.screenWidth;
			lp.height = nvkMetrics.screenHeight;
			// Replaces every flag with this one rather than adding it.
			lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			dialog.getWindow().setAttributes(lp);

			dialog.findViewById(R.id.accountinvoice_cancel).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					nvkMedia.visualizeClickEvent(view);
					cancelPressed = true;
					// Reads the form first so SomethingChanged compares what was typed; with no
					// change the dialog closes at once without asking.
					ReadFields();
					if (SomethingChanged())
						new AlertDialog.Builder(activity).setMessage(getString(R.string.something_changed))
								.setPositiveButton(getString(R.string.answer_discard_changes), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface changedDialog, int whichButton) {
										changedDialog.dismiss();
										dialog.dismiss();
										// Discarding hands back the original entry, not the edited
										// copy.
										data = initialInvoice;
										try {
											onDismiss.run();
										} catch (Exception e) {
											nvkErrorHandler.PrintError(e);
										}
									}
								}).setNegativeButton(getString(R.string.answer_return), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface changedDialog, int whichButton) {
										changedDialog.dismiss();
									}
								}).create().show();
					else {
						dismiss();
						try {
							onDismiss.run();
						} catch (Exception e) {
							nvkErrorHandler.PrintError(e);
						}
					}
				}
			});

			dialog.findViewById(R.id.accountinvoice_save).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					nvkMedia.visualizeClickEvent(view);
					cancelPressed = false;
					ReadFields();
					// Nothing below runs unless every field is filled.
					if (DataValidation()) {
						dismiss();
						thisInvoice.isDummy = false;
						data = thisInvoice;
						// Copies every entry first so ServerUpdateResponse can put the list back
						// if the server does not confirm the save.
						savedInvoices = new ArrayList<AccountInfoInvoice>();
						for (AccountInfoInvoice invoice : accountInfo.invoices)
							savedInvoices.add(invoice.copyClass());
						// Drop the old version of the edited invoice; a new default clears the others
						int i;
						// For [A, B, C] with B edited: i=0 keeps A; i=1 removes B and steps back,
						// so C, now at index 1, is still checked. Matching is by title, so every
						// entry sharing the old title is removed.
						for (i = 0; i < accountInfo.invoices.size(); i++) {
							if (data.isDefault)
								accountInfo.invoices.get(i).isDefault = false;
							if (accountInfo.invoices.get(i).title.equals(initialInvoice.title)) {
								accountInfo.invoices.remove(i);
								i--;
							}
						}
						// After the loop i equals the list size, so the condition picks 0 and the
						// edited entry goes to the front: [A, B, C] with B edited becomes [B', A,
						// C].
						accountInfo.invoices.add(i < accountInfo.invoices.size() ? i : 0, data);
						// Quick-order accounts keep the change only in the list in memory and
						// close at once.
						if (!accountInfo.isQuickOrder) {
							// Logged-in users save through the server, and ServerUpdateResponse
							// finishes the job. Other users save on the device straight away.
							if (ApplicationClass.isLoggedIn) {
								Map<String, String> name_value_pairs = nvkRemote.GetDefaultNameValuePairs();
								name_value_pairs.put("uuid", nvkGeneral.UniqueDeviceId);
								name_value_pairs.put("os", "android");
								name_value_pairs.put("app_version", nvkGeneral.getVersionInt(ApplicationClass.context));
								name_value_pairs.put("type", "invoice");
								name_value_pairs.put("action", "update");
								name_value_pairs.put("email", nvkStrings.NullToEmpty(ApplicationClass.Username));
								name_value_pairs.put("password", nvkStrings.NullToEmpty(ApplicationClass.Password));
								// The server finds the entry by its old title; an empty old title
								// marks a new entry as New.
								name_value_pairs.put("cboInvID", nvkStrings.NullToEmpty(nvkStrings.NullToEmpty(initialInvoice.title).equals("") ? "New" : initialInvoice.title));
								name_value_pairs.put("txtInvoiceTitle", nvkStrings.NullToEmpty(data.title));
								name_value_pairs.put("txtInvoiceCompany", nvkStrings.NullToEmpty(data.company));
								name_value_pairs.put("txtInvoiceProfession", nvkStrings.NullToEmpty(data.profession));
								name_value_pairs.put("txtInvoiceAddress", nvkStrings.NullToEmpty(data.address));
								name_value_pairs.put("txtInvoiceAFM", nvkStrings.NullToEmpty(data.afm));
								name_value_pairs.put("txtInvoiceDOY", nvkStrings.NullToEmpty(data.doy));
								name_value_pairs.put("txtInvoicePhone", data.phone);
								name_value_pairs.put("isdefault", data.isDefault ? "1" : "0");
								DownloaderProgressDialog = nvkDialogs.ProgressDialog(getActivity(), R.layout.dialog_loading, getString(R.string.accountlist_updating));
								new nvkRemote().GetServerResponse_Async("https://www.shop.example/android/user_change.php", AccountInvoiceDialog.this, "ServerUpdateResponse", "POST", name_value_pairs);
							} else {
								// data is already in invoices, so it is set back to default after
								// ClearDefaultInvoice. Its title is then stored as the selected
								// invoice in preferences.
								if (data.isDefault) {
									accountInfo.ClearDefaultInvoice();
									data.isDefault = true;
									accountInfo.selectedInvoice = data;
									ApplicationClass.context.getSharedPreferences("accountdata", 0).edit().putString("selectedInvoice", nvkStrings.NullToEmpty(data.title)).commit();
								}
								accountInfo.SaveAddressesAndInvoicesLocally();
								dismiss();
								try {
									onDismiss.run();
								} catch (Exception e) {
									nvkErrorHandler.PrintError(e);
								}
							}
						} else {
							dismiss();
							try {
								onDismiss.run();
							} catch (Exception e) {
								nvkErrorHandler.PrintError(e);
							}
						}
					}
				}
			});

			FillFields();

		} catch (Exception e) {
		}
	}

	/**
	 * Its name matches the string passed with this fragment to GetServerResponse_Async in the save
	 * handler. The reply is plain text, searched for the result and message tags.
	 */
	public void ServerUpdateResponse(String response) {
		try {
			DownloaderProgressDialog.dismiss();
		} catch (Exception e) {
		}
		try {
			// Any reply but result 1 puts the list back as it was before the save
			if (!nvkStrings.NullToEmpty(response).contains("<result>1</result>")) {
				accountInfo.invoices.clear();
				accountInfo.invoices.addAll(savedInvoices);
			}
			// By this point the list is already restored, so a downloader error or an empty reply
			// ends here with no message and no onDismiss.
			if (nvkStrings.NullToEmpty(response).equals("#!DOWNLOADER_ERROR!#") || response.equals(""))
				return;
			String serverMessage = "";
			// For "<result>1</result><message>Saved</message>" the tag is at 18, the text starts
			// at 27, and the closing tag is at 32, so the toast shows "Saved".
			int msgStart = response.indexOf("<message>");
			if (msgStart > 0) {
				msgStart += "<message>".length();
				int msgEnd = response.indexOf("</message>", msgStart);
				if (msgEnd > 0)
					serverMessage = response.substring(msgStart, msgEnd);
			}
			Toast.makeText(activity, serverMessage, Toast.LENGTH_LONG).show();
			// Only a confirmed save applies the default choice, saves on the device and runs
			// onDismiss; any other reply just shows the message.
			if (response.contains("<result>1</result>")) {
				dismiss();
				if (data.isDefault) {
					accountInfo.ClearDefaultInvoice();
					data.isDefault = true;
					accountInfo.selectedInvoice = data;
					ApplicationClass.context.getSharedPreferences("accountdata", 0).edit().putString("selectedInvoice", nvkStrings.NullToEmpty(data.title)).commit();
				}
				accountInfo.SaveAddressesAndInvoicesLocally();
				try {
					onDismiss.run();
				} catch (Exception e) {
					nvkErrorHandler.PrintError(e);
				}
			}
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Keeps what was typed, since onStart fills the fields again from thisInvoice
		ReadFields();
		try {
			System.gc();
		} catch (Exception e) {
		}
	}

	/**
	 * Null fields show as empty. onStart calls this each time it runs, so the form shows
	 * thisInvoice after every start.
	 */
	private void FillFields() {
		try {
			((EditText) viewBase.findViewById(R.id.accountinvoice_title)).setText(nvkStrings.NullToEmpty(thisInvoice.title));
			((EditText) viewBase.findViewById(R.id.accountinvoice_company)).setText(nvkStrings.NullToEmpty(thisInvoice.company));
			((EditText) viewBase.findViewById(R.id.accountinvoice_profession)).setText(nvkStrings.NullToEmpty(thisInvoice.profession));
			((EditText) viewBase.findViewById(R.id.accountinvoice_address)).setText(nvkStrings.NullToEmpty(thisInvoice.address));
			((EditText) viewBase.findViewById(R.id.accountinvoice_afm)).setText(nvkStrings.NullToEmpty(thisInvoice.afm));
			((EditText) viewBase.findViewById(R.id.accountinvoice_doy)).setText(nvkStrings.NullToEmpty(thisInvoice.doy));
			((EditText) viewBase.findViewById(R.id.accountinvoice_phone)).setText(nvkStrings.NullToEmpty(thisInvoice.phone));
			((CheckBox) viewBase.findViewById(R.id.accountinvoice_default)).setChecked(thisInvoice.isDefault);
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}

	/**
	 * Overwrites every field of thisInvoice from the widgets. Cancel and save both call it before
	 * comparing or saving.
	 */
	private void ReadFields() {
		try {
			thisInvoice.title = ((EditText) viewBase.findViewById(R.id.accountinvoice_title)).getText().toString();
			thisInvoice.company = ((EditText) viewBase.findViewById(R.id.accountinvoice_company)).getText().toString();
			thisInvoice.profession = ((EditText) viewBase.findViewById(R.id.accountinvoice_profession)).getText().toString();
			thisInvoice.address = ((EditText) viewBase.findViewById(R.id.accountinvoice_address)).getText().toString();
			thisInvoice.doy = ((EditText) viewBase.findViewById(R.id.accountinvoice_doy)).getText().toString();
			thisInvoice.afm = ((EditText) viewBase.findViewById(R.id.accountinvoice_afm)).getText().toString();
			thisInvoice.phone = ((EditText) viewBase.findViewById(R.id.accountinvoice_phone)).getText().toString();
			thisInvoice.isDefault = ((CheckBox) viewBase.findViewById(R.id.accountinvoice_default)).isChecked();
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}

	/**
	 * True when any text field differs from initialInvoice or the default flag differs. Null
	 * counts as empty, so a null title against "" counts as unchanged.
	 */
	private boolean SomethingChanged() {
		return !((nvkStrings.NullToEmpty(thisInvoice.title).equals(nvkStrings.NullToEmpty(initialInvoice.title))) && (nvkStrings.NullToEmpty(thisInvoice.company).equals(nvkStrings.NullToEmpty(initialInvoice.company)))
				&& (nvkStrings.NullToEmpty(thisInvoice.profession).equals(nvkStrings.NullToEmpty(initialInvoice.profession))) && (nvkStrings.NullToEmpty(thisInvoice.address).equals(nvkStrings.NullToEmpty(initialInvoice.address)))
				&& (nvkStrings.NullToEmpty(thisInvoice.doy).equals(nvkStrings.NullToEmpty(initialInvoice.doy))) && (nvkStrings.NullToEmpty(thisInvoice.afm).equals(nvkStrings.NullToEmpty(initialInvoice.afm)))
				&& (nvkStrings.NullToEmpty(thisInvoice.phone).equals(nvkStrings.NullToEmpty(initialInvoice.phone))) && (thisInvoice.isDefault == initialInvoice.isDefault));
	}

	/**
	 * Checks the widgets in the order title, company, profession, address, afm, doy, phone. It
	 * stops at the first field that is empty after trimming, shows that field's message and
	 * focuses it. A field of only spaces fails, and an exception returns false.
	 */
	private boolean DataValidation() {
		boolean isok = false;
		try {
			EditText viewEdit = (EditText) viewBase.findViewById(R.id.accountinvoice_title);
			if (viewEdit.getText().toString().trim().equals("")) {
				Toast.makeText(activity, getString(R.string.accountinvoice_please_fill_fields_title), Toast.LENGTH_SHORT).show();
				viewEdit.requestFocus();
			} else {
				viewEdit = (EditText) viewBase.findViewById(R.id.accountinvoice_company);
				if (viewEdit.getText().toString().trim().equals("")) {
					Toast.makeText(activity, getString(R.string.accountinvoice_please_fill_fields_company), Toast.LENGTH_SHORT).show();
					viewEdit.requestFocus();
				} else {
					viewEdit = (EditText) viewBase.findViewById(R.id.accountinvoice_profession);
					if (viewEdit.getText().toString().trim().equals("")) {
						Toast.makeText(activity, getString(R.string.accountinvoice_please_fill_fields_profession), Toast.LENGTH_SHORT).show();
						viewEdit.requestFocus();
					} else {
						viewEdit = (EditText) viewBase.findViewById(R.id.accountinvoice_address);
						if (viewEdit.getText().toString().trim().equals("")) {
							Toast.makeText(activity, getString(R.string.accountinvoice_please_fill_fields_address), Toast.LENGTH_SHORT).show();
							viewEdit.requestFocus();
						} else {
							viewEdit = (EditText) viewBase.findViewById(R.id.accountinvoice_afm);
							if (viewEdit.getText().toString().trim().equals("")) {
								Toast.makeText(activity, getString(R.string.accountinvoice_please_fill_fields_afm), Toast.LENGTH_SHORT).show();
								viewEdit.requestFocus();
							} else {
								viewEdit = (EditText) viewBase.findViewById(R.id.accountinvoice_doy);
								if (viewEdit.getText().toString().trim().equals("")) {
									Toast.makeText(activity, getString(R.string.accountinvoice_please_fill_fields_doy), Toast.LENGTH_SHORT).show();
									viewEdit.requestFocus();
								} else {
									viewEdit = (EditText) viewBase.findViewById(R.id.accountinvoice_phone);
									if (viewEdit.getText().toString().trim().equals("")) {
										Toast.makeText(activity, getString(R.string.accountinvoice_please_fill_fields_phone), Toast.LENGTH_SHORT).show();
										viewEdit.requestFocus();
									} else
										isok = true;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
		return isok;
	}

}
