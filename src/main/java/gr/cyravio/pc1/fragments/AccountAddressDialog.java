/*
 * Edits one address in a full-screen dialog and writes the result into the shared AccountInfo
 * address list. ShowDialog stores the caller's address, a working copy and the callback in static
 * fields before showing the fragment. onStart wires the buttons, fills the area spinner and then
 * loads the copy into the form. Save reads the form into the copy, validates it and puts it into
 * the list in place of the entry with the original title. It then either closes at once, saves
 * locally, or posts the address to the server and waits for ServerUpdateResponse. Each path that
 * closes the dialog also runs onDismiss, with data holding the resulting address.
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
import gr.cyravio.pc1.objects.ExtendedSpinnerContent;
import gr.cyravio.pc1.statics.ExtendedFragmentManager;
import gr.cyravio.pc1.statics.GlobalStorage;
import gr.cyravio.pc1.structures.AccountInfo;
import gr.cyravio.pc1.structures.AccountInfoAddress;
import gr.cyravio.pc1.structures.Area;
import gr.cyravio.pc1.views.ExtendedSpinner;
import gr.cyravio.statics.nvkDialogs;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkGeneral;
import gr.cyravio.statics.nvkMedia;
import gr.cyravio.statics.nvkMetrics;
import gr.cyravio.statics.nvkStrings;

import java.util.ArrayList;
import java.util.Map;

public class AccountAddressDialog extends DialogFragment
{
	/**
	 * Set to the address passed to ShowDialog, replaced by the edited copy when Save passes
	 * validation, and reset to the original when changes are discarded on Cancel.
	 */
	public static AccountInfoAddress data = null;
	public static Runnable onDismiss;
	private LinearLayout viewBase;
	private static Activity activity;
	/**
	 * The caller's own object, not a copy; it is the baseline for SomethingChanged, and its title
	 * picks the list entries that Save replaces.
	 */
	private static AccountInfoAddress initialAddress;
	/**
	 * Working copy that ReadFields writes into and FillFields reads from, so the form never edits
	 * initialAddress directly.
	 */
	private static AccountInfoAddress thisAddress;
	/** Copies of the entries before a save, put back when the server does not confirm it. */
	private static ArrayList<AccountInfoAddress> savedAddresses;
	/**
	 * Its addresses list is changed in place by Save and restored from savedAddresses when a
	 * server reply does not confirm the update.
	 */
	private static AccountInfo accountInfo;
	private static Dialog DownloaderProgressDialog;
	/**
	 * Set true by Cancel and false by Save and by ShowDialog; public so outside code can read
	 * which button was pressed last.
	 */
	public static boolean cancelPressed = false;

	/**
	 * Must be called instead of a bare show, because onStart and every handler read the static
	 * fields set here. A dummy address has its title blanked so the form starts empty, which also
	 * makes the server request send New as the address id. Closing by back press or outside touch
	 * is turned off, so the dialog can only be left through the Cancel and Save buttons.
	 */
	public void ShowDialog(Activity activity, AccountInfoAddress address, AccountInfo accountInfo, Runnable onCompletion)
	{
		if(address != null && address.isDummy)
			address.title = "";
		AccountAddressDialog.activity = activity;
		data = address;
		AccountAddressDialog.accountInfo = accountInfo;
		initialAddress = address;
		thisAddress = initialAddress.copyClass();
		onDismiss = onCompletion;
		cancelPressed = false;
		setCancelable(false);

		show(ExtendedFragmentManager.fragmentManager, "account_address_dialog");
	}

	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Translucent theme with no title; onStart later stretches the window to the full screen
		// size taken from nvkMetrics.
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.account_address);
		dialog.setCancelable(false);
		return dialog;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
	{
		try
		{
			// DialogFragment sets the view returned here as the dialog's content, so the views
			// that the onStart listeners find through the dialog are the same ones held in
			// viewBase for FillFields and ReadFields. If inflating fails, the error is logged and
			// null is returned.
			viewBase = (LinearLayout)inflater.inflate(R.layout.account_address, container, false);
		}
		catch(Exception error)
		{
			nvkErrorHandler.PrintError(error);
		}
		return viewBase;
	}

	public void onResume()
	{
		super.onResume();
		try
		{
			System.gc();
		}
		catch(Exception error)
		{
		}
	}

	public void onStart()
	{
		super.onStart();
		try
		{
			final Dialog dialog = getDialog();
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.copyFrom(dialog.getWindow().getAttributes());
			params.gravity = Gravity.CENTER;
			params.width = nvkMetrics.screenWidth;
			params.height = nvkMetrics.screenHeight;
			// Assigning flags replaces every flag copied from the window attributes with
			// FLAG_LAYOUT_IN_SCREEN alone.
			params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			dialog.getWindow().setAttributes(params);

			dialog.findViewById(R.id.accountaddress_greece).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The two country buttons act as a pair: the chosen one gets the button
					// background and the other gets button_disabled. FillFields calls performClick
					// on one of them, so these listeners must be set before it runs.
					thisAddress.countryGreece = true;
					dialog.findViewById(R.id.accountaddress_greece).setBackgroundResource(thisAddress.countryGreece ? R.drawable.button : R.drawable.button_disabled);
					dialog.findViewById(R.id.accountaddress_cyprus).setBackgroundResource(thisAddress.countryGreece ? R.drawable.button_disabled : R.drawable.button);
				}
			});

			dialog.findViewById(R.id.accountaddress_cyprus).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					thisAddress.countryGreece = false;
					dialog.findViewById(R.id.accountaddress_greece).setBackgroundResource(thisAddress.countryGreece ? R.drawable.button : R.drawable.button_disabled);
					dialog.findViewById(R.id.accountaddress_cyprus).setBackgroundResource(thisAddress.countryGreece ? R.drawable.button_disabled : R.drawable.button);
				}
			});

			dialog.findViewById(R.id.accountaddress_cancel).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					nvkMedia.visualizeClickEvent(v);
					cancelPressed = true;
					// The form is read first so SomethingChanged compares what is typed now
					// against the original.
					ReadFields();
					if(SomethingChanged())
					{
						AlertDialog myQuittingDialogBox = new AlertDialog.Builder(activity).setMessage(getString(R.string.something_changed)).setPositiveButton(getString(R.string.answer_discard_changes), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface changedDialog, int whichButton)
							{
								changedDialog.dismiss();
								dialog.dismiss();
								// Discarding hands the untouched original back to the caller.
								data = initialAddress;
								try
								{
									onDismiss.run();
								}
								catch(Exception error)
								{
									nvkErrorHandler.PrintError(error);
								}
							}
						}).setNegativeButton(getString(R.string.answer_return), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface changedDialog, int whichButton)
							{
								changedDialog.dismiss();
							}
						}).create();
						myQuittingDialogBox.show();
					}
					else
					{
						// With no change, the dialog closes without asking and data is left as it
						// is.
						dismiss();
						try
						{
							onDismiss.run();
						}
						catch(Exception error)
						{
							nvkErrorHandler.PrintError(error);
						}
					}
				}
			});

			dialog.findViewById(R.id.accountaddress_save).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					nvkMedia.visualizeClickEvent(v);
					cancelPressed = false;
					ReadFields();
					if(DataValidation())
					{
						// A saved address is no longer a placeholder.
						thisAddress.isDummy = false;
						data = thisAddress;
						// Every entry is deep-copied before the list is touched, so
						// ServerUpdateResponse can put the list back if the server does not
						// confirm the update.
						savedAddresses = new ArrayList<AccountInfoAddress>();
						for(AccountInfoAddress address : accountInfo.addresses)
							savedAddresses.add(address.copyClass());
						int i = 0;
						try
						{
							// One pass clears isDefault on every entry when the edited address is
							// the default, and removes each entry whose title equals the original
							// title. After a removal, i steps back so the next entry is not
							// skipped. Example: with [Home, Work, Other] while editing Work, Work
							// is removed at i=1, i moves back to 0, Other is checked at i=1, and
							// the loop ends with i=2.
							for(; i< accountInfo.addresses.size(); i++)
							{
								if(data.isDefault)
									accountInfo.addresses.get(i).isDefault = false;
								if(accountInfo.addresses.get(i).title.equals(initialAddress.title))
								{
									accountInfo.addresses.remove(i);
									i--;
								}
							}
							// When the loop finishes, i equals the list size, so the edited
							// address is inserted at index 0. In the example the list becomes
							// [edited, Home, Other].
							accountInfo.addresses.add(i >= accountInfo.addresses.size() ? 0 : i, data);

							// Quick orders skip both the local save and the server call; the list
							// change stays only in memory.
							if(accountInfo.isQuickOrder)
							{
								dismiss();
								try
								{
									onDismiss.run();
								}
								catch(Exception error)
								{
									nvkErrorHandler.PrintError(error);
								}
							}
							else if(!ApplicationClass.isLoggedIn)
							{
								// data is already in the list here, so its flag is set back after
								// ClearDefaultAddress. The chosen title is stored in the
								// accountdata preferences under selectedAddress, and commit writes
								// it before returning.
								if(data.isDefault)
								{
									accountInfo.ClearDefaultAddress();
									data.isDefault = true;
									accountInfo.selectedAddress = data;
									ApplicationClass.context.getSharedPreferences("accountdata", 0).edit().putString("selectedAddress", nvkStrings.NullToEmpty(data.title)).commit();
								}
								accountInfo.SaveAddressesAndInvoicesLocally();
								dismiss();
								try
								{
									onDismiss.run();
								}
								catch(Exception error)
								{
									nvkErrorHandler.PrintError(error);
								}
							}
							else
							{
								// send address data to server
								Map<String, String> name_value_pairs = nvkRemote.GetDefaultNameValuePairs();
								name_value_pairs.put("uuid", nvkGeneral.UniqueDeviceId);
								name_value_pairs.put("os", "android");
								name_value_pairs.put("app_version", nvkGeneral.getVersionInt(ApplicationClass.context));
								name_value_pairs.put("type", "address");
								name_value_pairs.put("action", "update");
								name_value_pairs.put("email", nvkStrings.NullToEmpty(ApplicationClass.Username));
								name_value_pairs.put("password", nvkStrings.NullToEmpty(ApplicationClass.Password));
								// The server is given the original title as the address id, so a
								// renamed address is sent under its old name; an empty original
								// title is sent as New.
								name_value_pairs.put("cboAddrID", nvkStrings.NullToEmpty(nvkStrings.NullToEmpty(initialAddress.title).equals("") ? "New" : initialAddress.title));
								name_value_pairs.put("txtAddrTitle", nvkStrings.NullToEmpty(data.title));
								name_value_pairs.put("txtAddress", nvkStrings.NullToEmpty(data.address));
								name_value_pairs.put("txtAddressNo", nvkStrings.NullToEmpty(data.addressno));
								name_value_pairs.put("txtAddrTK", nvkStrings.NullToEmpty(data.tk));
								name_value_pairs.put("txtAddrCity", nvkStrings.NullToEmpty(data.city));
								name_value_pairs.put("cboAddrNomos", nvkStrings.NullToEmpty(data.area));
								// Country is sent as 0 when Greece is chosen and 1 for Cyprus;
								// isdefault is likewise sent as 1 or 0.
								name_value_pairs.put("cboAddrCountry", data.countryGreece ? "0" : "1");
								name_value_pairs.put("txtAddrPhone", nvkStrings.NullToEmpty(data.phone));
								name_value_pairs.put("txtAddrPhone2", nvkStrings.NullToEmpty(data.phone2));
								name_value_pairs.put("txtAddrComments", nvkStrings.NullToEmpty(data.comment));
								name_value_pairs.put("isdefault", data.isDefault ? "1" : "0");
								// The progress dialog stays up until ServerUpdateResponse
								// dismisses it.
								DownloaderProgressDialog = nvkDialogs.ProgressDialog(getActivity(), R.layout.dialog_loading, getString(R.string.accountlist_updating));
								// This fragment and the method name ServerUpdateResponse are
								// passed along with the request. Save returns without closing the
								// dialog and leaves closing to that reply handler.
								new nvkRemote().GetServerResponse_Async("https://www.store.example/android/user_change.php", AccountAddressDialog.this, "ServerUpdateResponse", "POST", name_value_pairs);
							}
						}
						catch(Exception error)
						{
							nvkErrorHandler.PrintError(error);
						}
					}
				}
			});

			// fill the spinner
			ExtendedSpinner viewArea = (ExtendedSpinner)dialog.findViewById(R.id.accountaddress_area);
			// The spinner is filled before FillFields, which selects the position that
			// GlobalStorage.getAreaByValue gives for the stored area. Entries are built in the
			// order of GlobalStorage.Areas.
			ArrayList<ExtendedSpinnerContent> esc = new ArrayList<ExtendedSpinnerContent>();
			for(int i = 0; i<GlobalStorage.Areas.size(); i++)
			{
				ExtendedSpinnerContent c = new ExtendedSpinnerContent();
				Area o = GlobalStorage.Areas.get(i);
				c.Text = o.text;
				c.stringValue1 = o.value;
				esc.add(c);
			}
			viewArea.Initialize(activity, this, "", esc, true);

			FillFields();
		}
		catch(Exception error)
		{
		}
	}

	/**
	 * Handles the server's reply to the address update. The progress dialog is closed first, and
	 * any failure there is ignored. A downloader error marker or an empty reply returns after the
	 * list is restored, with no message and the dialog still open. Otherwise the text between the
	 * first message tags is shown. For example, the reply <result>0</result><message>Bad</message>
	 * gives msgStart 18, moved to 27, msgEnd 30 and the toast Bad, and the dialog stays open.
	 */
	public void ServerUpdateResponse(String response)
	{
		try
		{
			DownloaderProgressDialog.dismiss();
		}
		catch(Exception error)
		{
		}

		try
		{
			// Any reply but result 1 puts the list back as it was before the save
			if(!nvkStrings.NullToEmpty(response).contains("<result>1</result>"))
			{
				accountInfo.addresses.clear();
				accountInfo.addresses.addAll(savedAddresses);
			}
			if(nvkStrings.NullToEmpty(response).equals("#!DOWNLOADER_ERROR!#") || response.equals(""))
				return;

			String serverMessage = "";
			int msgStart = response.indexOf("<message>");
			if(msgStart>0)
			{
				msgStart += "<message>".length();
				int msgEnd = response.indexOf("</message>", msgStart);
				if(msgEnd>0)
					serverMessage = response.substring(msgStart, msgEnd);
			}
			Toast.makeText(activity, serverMessage, Toast.LENGTH_LONG).show();
			// Only a reply containing this exact result marker closes the dialog; any other reply
			// leaves it open after showing the server message.
			if(response.contains("<result>1</result>"))
			{
				// On success, the default flag is handled as in the not-logged-in branch of Save;
				// then the dialog closes, the list is saved locally and the callback runs.
				if(data.isDefault)
				{
					accountInfo.ClearDefaultAddress();
					data.isDefault = true;
					accountInfo.selectedAddress = data;
					ApplicationClass.context.getSharedPreferences("accountdata", 0).edit().putString("selectedAddress", nvkStrings.NullToEmpty(data.title)).commit();
				}
				dismiss();
				accountInfo.SaveAddressesAndInvoicesLocally();
				try
				{
					onDismiss.run();
				}
				catch(Exception error)
				{
					nvkErrorHandler.PrintError(error);
				}
			}
		}
		catch(Exception error)
		{
			nvkErrorHandler.PrintError(error);
		}
	}

	public void onPause()
	{
		super.onPause();
		// Keeps what was typed, since onStart fills the fields again from thisAddress
		ReadFields();
		try
		{
			System.gc();
		}
		catch(Exception error)
		{
		}
	}

	/**
	 * Copies thisAddress into the form. The country button is clicked rather than set so that its
	 * listener updates the highlight, and null text fields are shown as empty. Any failure is
	 * logged, and the fields after it keep their old contents.
	 */
	private void FillFields()
	{
		try
		{
			viewBase.findViewById(thisAddress.countryGreece ? R.id.accountaddress_greece : R.id.accountaddress_cyprus).performClick();
			((EditText)viewBase.findViewById(R.id.accountaddress_title)).setText(nvkStrings.NullToEmpty(thisAddress.title));
			((EditText)viewBase.findViewById(R.id.accountaddress_address)).setText(nvkStrings.NullToEmpty(thisAddress.address));
			((EditText)viewBase.findViewById(R.id.accountaddress_addressno)).setText(nvkStrings.NullToEmpty(thisAddress.addressno));
			((EditText)viewBase.findViewById(R.id.accountaddress_city)).setText(nvkStrings.NullToEmpty(thisAddress.city));
			((ExtendedSpinner)viewBase.findViewById(R.id.accountaddress_area)).SetSelectedPosition(GlobalStorage.getAreaByValue(thisAddress.area).index);
			((EditText)viewBase.findViewById(R.id.accountaddress_tk)).setText(nvkStrings.NullToEmpty(thisAddress.tk));
			((EditText)viewBase.findViewById(R.id.accountaddress_phone)).setText(nvkStrings.NullToEmpty(thisAddress.phone));
			((EditText)viewBase.findViewById(R.id.accountaddress_phone2)).setText(nvkStrings.NullToEmpty(thisAddress.phone2));
			((EditText)viewBase.findViewById(R.id.accountaddress_comment)).setText(nvkStrings.NullToEmpty(thisAddress.comment));
			((CheckBox)viewBase.findViewById(R.id.accountaddress_default)).setChecked(thisAddress.isDefault);
		}
		catch(Exception error)
		{
			nvkErrorHandler.PrintError(error);
		}
	}

	/**
	 * Copies the form back into thisAddress, taking the area as stringValue1 of the selected
	 * spinner entry. It runs before Cancel's change check, before Save's validation and on pause,
	 * so thisAddress holds the latest input at each of those points.
	 */
	private void ReadFields()
	{
		try
		{
			thisAddress.title = ((EditText)viewBase.findViewById(R.id.accountaddress_title)).getText().toString();
			thisAddress.address = ((EditText)viewBase.findViewById(R.id.accountaddress_address)).getText().toString();
			thisAddress.addressno = ((EditText)viewBase.findViewById(R.id.accountaddress_addressno)).getText().toString();
			thisAddress.city = ((EditText)viewBase.findViewById(R.id.accountaddress_city)).getText().toString();
			thisAddress.area = ((ExtendedSpinner)viewBase.findViewById(R.id.accountaddress_area)).SelectedItem.stringValue1;
			thisAddress.tk = ((EditText)viewBase.findViewById(R.id.accountaddress_tk)).getText().toString();
			thisAddress.phone = ((EditText)viewBase.findViewById(R.id.accountaddress_phone)).getText().toString();
			thisAddress.phone2 = ((EditText)viewBase.findViewById(R.id.accountaddress_phone2)).getText().toString();
			thisAddress.comment = ((EditText)viewBase.findViewById(R.id.accountaddress_comment)).getText().toString();
			thisAddress.isDefault = ((CheckBox)viewBase.findViewById(R.id.accountaddress_default)).isChecked();
		}
		catch(Exception error)
		{
			nvkErrorHandler.PrintError(error);
		}
	}

	/**
	 * Compares the working copy with the original field by field, counting null and empty strings
	 * as equal. A null title on the original with an empty title box is therefore not a change.
	 * Country and the default flag are compared directly.
	 */
	private boolean SomethingChanged()
	{
		return thisAddress.countryGreece != initialAddress.countryGreece || !nvkStrings.NullToEmpty(thisAddress.title).equals(nvkStrings.NullToEmpty(initialAddress.title)) || !nvkStrings.NullToEmpty(thisAddress.address).equals(nvkStrings.NullToEmpty(initialAddress.address)) || !nvkStrings.NullToEmpty(thisAddress.addressno).equals(nvkStrings.NullToEmpty(initialAddress.addressno)) || !nvkStrings.NullToEmpty(thisAddress.city).equals(nvkStrings.NullToEmpty(initialAddress.city)) || !nvkStrings.NullToEmpty(thisAddress.area).equals(nvkStrings.NullToEmpty(initialAddress.area)) || !nvkStrings.NullToEmpty(thisAddress.tk).equals(nvkStrings.NullToEmpty(initialAddress.tk)) || !nvkStrings.NullToEmpty(thisAddress.phone).equals(nvkStrings.NullToEmpty(initialAddress.phone)) || !nvkStrings.NullToEmpty(thisAddress.phone2).equals(nvkStrings.NullToEmpty(initialAddress.phone2)) || !nvkStrings.NullToEmpty(thisAddress.comment).equals(nvkStrings.NullToEmpty(initialAddress.comment)) || thisAddress.isDefault != initialAddress.isDefault;
	}

	/**
	 * Checks title, address, addressno, city, tk and phone in that order and stops at the first
	 * one that is empty after trimming, naming the missing field in a toast and focusing it.
	 * Example: a city of three spaces trims to empty, so the city message appears and false is
	 * returned. phone2, comment and area are not checked, and a thrown error also yields false.
	 */
	private boolean DataValidation()
	{
		boolean result = false;
		try
		{
			String fill = getString(R.string.accountaddress_please_fill_fields) + " ";
			EditText viewEdit = (EditText)viewBase.findViewById(R.id.accountaddress_title);
			if(viewEdit.getText().toString().trim().equals(""))
			{
				Toast.makeText(activity, fill + getString(R.string.accountaddress_please_fill_fields_title), Toast.LENGTH_SHORT).show();
				viewEdit.requestFocus();
			}
			else
			{
				viewEdit = (EditText)viewBase.findViewById(R.id.accountaddress_address);
				if(viewEdit.getText().toString().trim().equals(""))
				{
					Toast.makeText(activity, fill + getString(R.string.accountaddress_please_fill_fields_address), Toast.LENGTH_SHORT).show();
					viewEdit.requestFocus();
				}
				else
				{
					viewEdit = (EditText)viewBase.findViewById(R.id.accountaddress_addressno);
					if(viewEdit.getText().toString().trim().equals(""))
					{
						Toast.makeText(activity, fill + getString(R.string.accountaddress_please_fill_fields_addressno), Toast.LENGTH_SHORT).show();
						viewEdit.requestFocus();
					}
					else
					{
						viewEdit = (EditText)viewBase.findViewById(R.id.accountaddress_city);
						if(viewEdit.getText().toString().trim().equals(""))
						{
							Toast.makeText(activity, fill + getString(R.string.accountaddress_please_fill_fields_city), Toast.LENGTH_SHORT).show();
							viewEdit.requestFocus();
						}
						else
						{
							viewEdit = (EditText)viewBase.findViewById(R.id.accountaddress_tk);
							if(viewEdit.getText().toString().trim().equals(""))
							{
								Toast.makeText(activity, fill + getString(R.string.accountaddress_please_fill_fields_tk), Toast.LENGTH_SHORT).show();
								viewEdit.requestFocus();
							}
							else
							{
								viewEdit = (EditText)viewBase.findViewById(R.id.accountaddress_phone);
								if(viewEdit.getText().toString().trim().equals(""))
								{
									Toast.makeText(activity, fill + getString(R.string.accountaddress_please_fill_fields_phone), Toast.LENGTH_SHORT).show();
									viewEdit.requestFocus();
								}
								else
									result = true;
							}
						}
					}
				}
			}
		}
		catch(Exception error)
		{
			nvkErrorHandler.PrintError(error);
		}
		return result;
	}
}
