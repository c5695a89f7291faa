/*
 * Shows a large dialog for editing account contact details (names, phones, email) plus delivery
 * and payment choices, then reports back to whoever opened it. ShowDialog stores every input in
 * static fields, keeps the passed AccountInfo as the baseline and edits a copy of it. onStart
 * wires the buttons and spinners and fills the form from the copy; GetDataFromFields pulls the
 * form back into the copy before validation, change detection and on pause. Saving validates, then
 * posts to the server and saves locally, saves locally only, or for quick orders just returns;
 * every closing path calls the caller's method named by callback through reflection.
 */
package gr.cyravio.pc1.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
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
import gr.cyravio.pc1.structures.DeliveryOption;
import gr.cyravio.pc1.views.ExtendedSpinner;
import gr.cyravio.statics.nvkCompatibility;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkGeneral;
import gr.cyravio.statics.nvkMedia;
import gr.cyravio.statics.nvkMetrics;
import gr.cyravio.statics.nvkStrings;

import java.util.ArrayList;
import java.util.Map;

/**
 * All state except viewBase is static, so it is shared by every instance and must be set through
 * ShowDialog before the dialog is shown; opening a second account screen overwrites the first
 * one's caller, callback and data.
 */
public class AccountScreen extends DialogFragment {
	private LinearLayout viewBase;
	private static Activity activity = null;
	/**
	 * True from ShowDialog until onStart has filled the form; while set, onPause skips
	 * GetDataFromFields so unfilled views cannot overwrite the working copy.
	 */
	private static boolean FirstRun = false;
	private static Object caller = null;
	/**
	 * Name of a public no-argument method on caller, invoked by reflection when the screen closes.
	 */
	private static String callback = "";
	/**
	 * One-shot flag: onStart shows the missing-fields alert at most once and then clears it.
	 */
	private static boolean showMissingFields = false;
	private static boolean isQuickOrder = false;
    private static boolean showDeliveryOptions = false;
    private static boolean showPaymentOptions = false;
    private static boolean selectMode = false;
	/**
	 * Baseline that SomethingChanged compares against; replaced by the edited copy after a
	 * successful local save.
	 */
	public static AccountInfo initialAccountData = null;
	/**
	 * Working copy that the form reads from and writes to; the address and invoice lists are
	 * opened with this object.
	 */
	public static AccountInfo thisAccountData = null;
	
	/**
	 * Entry point that fills the static state read later by onCreateDialog and onStart, so it must
	 * run before show schedules them. accountData must be non-null because copyClass is called on
	 * it. The fragment is non-cancelable, so the screen closes only through the Cancel and Save
	 * buttons.
	 */
	public void ShowDialog(Activity activity, Object caller, AccountInfo accountData, boolean isQuickOrder, boolean showDeliveryOptions, boolean showPaymentOptions, boolean showMissingFields, String callback, boolean selectMode) {
		AccountScreen.activity = activity;
		AccountScreen.caller = caller;
		AccountScreen.callback = callback;
		AccountScreen.showDeliveryOptions = showDeliveryOptions;
		AccountScreen.showPaymentOptions = showPaymentOptions;
		initialAccountData = accountData;
		thisAccountData = accountData.copyClass();
		AccountScreen.showMissingFields = showMissingFields;
		AccountScreen.isQuickOrder = isQuickOrder;
        AccountScreen.selectMode = selectMode;
		FirstRun = true;
		setCancelable(false);
		show(ExtendedFragmentManager.fragmentManager, "account");
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The translucent, title-less theme lets the window size set in onStart define the visible
		// area.
		final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.account_base);
		dialog.setCancelable(false);
		
		// Quick orders label the button Continue, since that path closes without saving.
		try {((Button)dialog.findViewById(R.id.accountscreen_save_button)).setText(isQuickOrder ? R.string.accountscreen_continue_button : R.string.accountscreen_save_button);} catch (Exception e) {nvkErrorHandler.PrintError(e);}
		
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		// viewBase is the tree later searched for form fields; if inflation fails it stays null
		// and the lookups in onStart throw into its empty catch.
		try {viewBase = (LinearLayout)inflater.inflate(R.layout.account_base, container, false);} catch (Exception e) {nvkErrorHandler.PrintError(e);}
		
		return viewBase;
	}
	
	public void onResume() {
		super.onResume();	
		
		try {System.gc();} catch (Exception e) {;}
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Everything in onStart sits in one try with an empty catch, so a failure at any step
		// silently leaves the later listeners and field values unset.
		try {
			Dialog dialog = getDialog();
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(dialog.getWindow().getAttributes());
			lp.gravity = Gravity.CENTER;
			// Portrait: widths above 400 use 90%, e.g. 1080 gives 972, while 360 stays 360.
			// Landscape: widths under 500 are kept, e.g. 480, otherwise 66%, e.g. 1920 gives 1267.
			lp.width = nvkMetrics.isPortrait ? (nvkMetrics.screenWidth > 400 ? (int)(nvkMetrics.screenWidth * 0.90) : nvkMetrics.screenWidth) : (nvkMetrics.screenWidth < 500 ? nvkMetrics.screenWidth : (int)(nvkMetrics.screenWidth * 0.66));
			// Portrait takes 80% of the height, e.g. 1920 gives 1536; landscape takes 95%, e.g.
			// 1080 gives 1026.
			lp.height = nvkMetrics.isPortrait ? (int)(nvkMetrics.screenHeight * 0.80) : (int)(nvkMetrics.screenHeight * 0.95);
			lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			dialog.getWindow().setAttributes(lp);
			
			View viewAddresses = dialog.findViewById(R.id.accountscreen_addresses);
			viewAddresses.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					nvkMedia.visualizeClickEvent(v);
					// The address list receives the working copy, not the baseline.
					new AccountAddressList().ShowDialog(activity, thisAccountData, selectMode, null);
				}
			});
		
			View viewInvoices = dialog.findViewById(R.id.accountscreen_invoices);
			viewInvoices.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					nvkMedia.visualizeClickEvent(v);
					new AccountInvoiceList().ShowDialog(activity, thisAccountData, selectMode, null);
				}
			});
			
			Button btn = (Button)dialog.findViewById(R.id.accountscreen_cancel_button);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					nvkMedia.visualizeClickEvent(v);
					
					// Reads the form first so SomethingChanged compares what is on screen, not the
					// values from when the screen opened.
					GetDataFromFields();
					if (SomethingChanged()) {
						new AlertDialog.Builder(activity)
						.setMessage(getString(R.string.something_changed))
						.setPositiveButton(getString(R.string.answer_discard_changes), new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int whichButton) {
					        	dismiss();
								// Restores the untouched baseline object as the working data
								// before the caller's callback runs.
								thisAccountData = initialAccountData;
					        	// Reflection looks up a public no-argument method by name; a
					        	// missing method or any exception it throws is ignored.
					        	try {caller.getClass().getMethod(callback).invoke(caller);} catch (Exception e) {;}
					        }
				        })
						.setNegativeButton(getString(R.string.answer_return), new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int whichButton) {
					        	// Only the confirmation closes; the account screen stays open with
					        	// the edits.
					        	dialog.dismiss();
					        }
				        })
				        .create().show();
					} else {
						dismiss();
						try {caller.getClass().getMethod(callback).invoke(caller);} catch (Exception e) {;}
					}
				}
			});
		
			btn = (Button)dialog.findViewById(R.id.accountscreen_save_button);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					nvkMedia.visualizeClickEvent(v);
					// Order matters: the form is read, then validated, then persisted; any failure
					// leaves the dialog open.
					GetDataFromFields();
					if (ValidateData()) {
						// Set before persisting, so the flag stays true even if a later save step
						// fails.
						thisAccountData.savePressed = true;
						// Uses the copy's own isQuickOrder flag, not the static one that chose the
						// button label.
						if (!thisAccountData.isQuickOrder) {
							if (ApplicationClass.isLoggedIn) {
								// The server must accept first; a rejected or failed post keeps
								// the dialog open, and nothing is saved locally.
								if (SendDataToServer()) {
									if (!thisAccountData.SaveDataLocally()) {
										Toast.makeText(activity, getString(R.string.accountscreen_data_save_failed), Toast.LENGTH_SHORT).show();
									} else {
										dismiss();
										// The saved copy becomes the new baseline for later
										// comparisons.
										initialAccountData = thisAccountData;
										try {caller.getClass().getMethod(callback).invoke(caller);} catch (Exception e) {;}
									}
								}
							} else {
								if (!thisAccountData.SaveDataLocally()) {
									Toast.makeText(activity, getString(R.string.accountscreen_data_save_failed), Toast.LENGTH_SHORT).show();
								} else {
									dismiss();
									initialAccountData = thisAccountData;
									try {caller.getClass().getMethod(callback).invoke(caller);} catch (Exception e) {;}
								}
							}
						} else {
							// Quick orders skip both the server post and the local save and just
							// return to the caller.
							dismiss();
							try {caller.getClass().getMethod(callback).invoke(caller);} catch (Exception e) {;}
						}
					}
				}
			});
			
			// The remaining lookups search viewBase rather than the dialog.
			viewBase.findViewById(R.id.accountscreen_clear_fields).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					nvkMedia.visualizeClickEvent(v);
					ClearAllFields();
				}
			});
			
			final EditText viewEmail = (EditText)viewBase.findViewById(R.id.accountscreen_email);
			// Email is editable when logged out, or when the caller is a Checkout or
			// CheckoutValidate instance.
			viewEmail.setEnabled(!ApplicationClass.isLoggedIn || caller.getClass() == Checkout.class || caller.getClass() == CheckoutValidate.class);
			viewEmail.setTextColor(viewEmail.isEnabled() ? Color.BLACK : Color.parseColor("#444444"));
			viewBase.findViewById(R.id.accountscreen_change_email);
			View viewChangePassword = viewBase.findViewById(R.id.accountscreen_change_password);
			// The change-password link appears only while the email field is locked, that is, for
			// a logged-in user with any other caller.
			viewChangePassword.setVisibility(viewEmail.isEnabled() ? View.GONE : View.VISIBLE);
			viewChangePassword.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					nvkMedia.visualizeClickEvent(v);
					ChangePasswordPressed();
				}
			});
			
			ArrayList<ExtendedSpinnerContent> content = new ArrayList<ExtendedSpinnerContent>();
			// Rows are built in list order, so a spinner position is also an index into
			// GlobalStorage.DeliveryOptions; GetDataFromFields and
			// ExtendedSpinner_SelectionChanged rely on that.
			for(int i=0;i<GlobalStorage.DeliveryOptions.size();i++) {
				ExtendedSpinnerContent element = new ExtendedSpinnerContent();
				DeliveryOption option = GlobalStorage.DeliveryOptions.get(i);
				element.Text = option.text;
				element.stringValue1 = option.value;
				element.booleanValue1 = option.isDelivery;
				content.add(element);
			}
			ExtendedSpinner spnDelivery = (ExtendedSpinner)viewBase.findViewById(R.id.accountscreen_delivery);
			spnDelivery.Initialize(activity, this, "", content, false);
			viewBase.findViewById(R.id.accountscreen_delivery_container).setVisibility(showDeliveryOptions ? View.VISIBLE : View.GONE);
		
			content = new ArrayList<ExtendedSpinnerContent>();
			// Payment rows keep the option value in Tag, and their positions likewise match
			// GlobalStorage.PaymentOptions.
			for(int i=0;i<GlobalStorage.PaymentOptions.size();i++) {
				ExtendedSpinnerContent element = new ExtendedSpinnerContent();
				element.Text = GlobalStorage.PaymentOptions.get(i).text;
				element.Tag = GlobalStorage.PaymentOptions.get(i).value;
				content.add(element);
			}
			ExtendedSpinner spnPayment = (ExtendedSpinner)viewBase.findViewById(R.id.accountscreen_payment);
			spnPayment.Initialize(getActivity(), this, "", content, false);
			viewBase.findViewById(R.id.accountscreen_payment_container).setVisibility(showPaymentOptions ? View.VISIBLE : View.GONE);
		
			// Runs after both spinners have their rows, since SetFieldsData selects positions in
			// them.
			SetFieldsData();
		
			// From here on, onPause may read the form back into the copy.
			FirstRun = false;
		
			if (showMissingFields) {
				// A non-zero result from the data's own ValidateData means fields are missing; its
				// missingFieldsMessage is shown as is.
				if (thisAccountData.ValidateData() != 0) {
					new AlertDialog.Builder(activity)
					.setMessage(thisAccountData.missingFieldsMessage)
					.setPositiveButton(activity.getString(R.string.OK), new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
				        	dialog.dismiss();
				        }
				    })
				    .create().show();
				}
			}
			// Cleared even when no alert was needed, so a later onStart never shows it again.
			showMissingFields = false;
		}
		catch (Exception e) {
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Saves the on-screen values into the copy when the dialog pauses, so the SetFieldsData
		// call in the next onStart restores them rather than the originals.
		if (!FirstRun) GetDataFromFields();
		
		try {System.gc();} catch (Exception e) {;}
	}
	
	/**
	 * Only the delivery spinner is handled. Choosing a delivery option while no address is
	 * selected paints the text red, and with an address the normal background is restored.
	 * Choosing a non-delivery option leaves the background unchanged.
	 */
	public void ExtendedSpinner_SelectionChanged(ExtendedSpinner caller) {
		try {
			switch(caller.getId()) {
				case R.id.accountscreen_delivery:
					// SelectedPosition indexes the global list directly; an out-of-range position
					// throws into the empty catch.
					boolean isDelivery = GlobalStorage.DeliveryOptions.get(caller.SelectedPosition).isDelivery;
					if (isDelivery) {
						if (thisAccountData.selectedAddress == null) {
							caller.viewText.setBackgroundColor(Color.RED);
						} else {
							nvkCompatibility.setBackground(caller.viewText, getResources().getDrawable(R.drawable.extended_spinner_view_middle));
						}
					}
					break;
			}
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Checks run in a fixed order and stop at the first failure, which shows a toast and focuses
	 * the field or opens the list to pick from. Text is read straight from the views, but
	 * delivery, address and invoice come from thisAccountData, so GetDataFromFields must run
	 * first. Any exception yields false.
	 */
	private boolean ValidateData() {
		boolean isValid = false;
		
		try {
			thisAccountData.missingFieldsMessage = "";
			
			View view = viewBase.findViewById(R.id.accountscreen_firstname);
			String inputed = ((EditText)view).getText().toString();
			if (inputed.trim().equals("")) {
				Toast.makeText(activity, getString(R.string.accountscreen_invalid_firstname), Toast.LENGTH_SHORT).show();
				view.requestFocus();
			} else {
				view = viewBase.findViewById(R.id.accountscreen_lastname);
				inputed = ((EditText)view).getText().toString();
				if (inputed.trim().equals("")) {
					Toast.makeText(activity, getString(R.string.accountscreen_invalid_lastname), Toast.LENGTH_SHORT).show();
					view.requestFocus();
				} else {
					view = viewBase.findViewById(R.id.accountscreen_phone);
					inputed = ((EditText)view).getText().toString();
					// Phone is optional only for quick orders.
					if (inputed.trim().equals("") && !isQuickOrder) {
						Toast.makeText(activity, getString(R.string.accountscreen_invalid_phone), Toast.LENGTH_SHORT).show();
						view.requestFocus();
					} else {
							
						view = viewBase.findViewById(R.id.accountscreen_email);
						inputed = ((EditText)view).getText().toString();
						if (inputed.trim().equals("")) {
							Toast.makeText(activity, getString(R.string.accountscreen_invalid_email), Toast.LENGTH_SHORT).show();
							view.requestFocus();
						} else {
							// Requires a local part, @, domain labels and a final dot followed by
							// at least two letters: a value ending in ".c" fails while one ending
							// in ".co" passes. "+" is allowed only in the local part before its
							// first dot.
							if (!inputed.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
								Toast.makeText(activity, getString(R.string.accountscreen_invalid_email), Toast.LENGTH_SHORT).show();
								view.requestFocus();
							} else {
								// An address is required only when delivery options are shown and
								// the chosen option is a delivery one; the address list is then
								// opened.
								if (showDeliveryOptions && thisAccountData.deliveryOption != null && thisAccountData.deliveryOption.isDelivery && thisAccountData.selectedAddress == null) {
									Toast.makeText(activity, getString(R.string.accountscreen_select_address), Toast.LENGTH_SHORT).show();
									viewBase.findViewById(R.id.accountscreen_addresses).performClick();
								} else {
									// Invoice mode needs a selected invoice, and the invoice list
									// is opened when it is missing.
									if (thisAccountData.isInvoice && thisAccountData.selectedInvoice == null) {
										Toast.makeText(activity, getString(R.string.accountscreen_select_invoice), Toast.LENGTH_SHORT).show();
										viewBase.findViewById(R.id.accountscreen_invoices).performClick();
									} else {
										isValid = true;
									}
								}
							}
						}
                    }
				}
			}
		}
		catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
		
		return isValid;
	}
	
	/**
	 * Writes the working copy into the form, showing null strings as empty. Each spinner selects
	 * the stored option's index, or shows a prompt text when no option is stored. It runs on every
	 * onStart.
	 */
	public void SetFieldsData() {
		try {
			((EditText)viewBase.findViewById(R.id.accountscreen_firstname)).setText(nvkStrings.NullToEmpty(thisAccountData.firstName));
			((EditText)viewBase.findViewById(R.id.accountscreen_lastname)).setText(nvkStrings.NullToEmpty(thisAccountData.lastName));
			((EditText)viewBase.findViewById(R.id.accountscreen_phone)).setText(nvkStrings.NullToEmpty(thisAccountData.phone));
			((EditText)viewBase.findViewById(R.id.accountscreen_fax)).setText(nvkStrings.NullToEmpty(thisAccountData.fax));
			((EditText)viewBase.findViewById(R.id.accountscreen_mobile)).setText(nvkStrings.NullToEmpty(thisAccountData.mobile));
			((EditText)viewBase.findViewById(R.id.accountscreen_email)).setText(nvkStrings.NullToEmpty(thisAccountData.email));
			if (thisAccountData.deliveryOption != null) {
				((ExtendedSpinner)viewBase.findViewById(R.id.accountscreen_delivery)).SetSelectedPosition(thisAccountData.deliveryOption.index);
			} else {
				((ExtendedSpinner)viewBase.findViewById(R.id.accountscreen_delivery)).setText(R.string.accountscreen_select_delivery_option);
			}
			if (thisAccountData.paymentOption != null) {
				((ExtendedSpinner)viewBase.findViewById(R.id.accountscreen_payment)).SetSelectedPosition(thisAccountData.paymentOption.index);
			} else {
				((ExtendedSpinner)viewBase.findViewById(R.id.accountscreen_payment)).setText(R.string.accountscreen_select_payment_option);
			}
		}
		catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
    }
	
	/**
	 * Reports no change only when all six strings are equal and both options are the same object
	 * or both null; options are compared by reference. An exception, such as a null baseline
	 * string, also counts as no change, so Cancel then closes without asking.
	 */
	private boolean SomethingChanged() {
		boolean changed = true;
		
		try {
			if (initialAccountData.firstName.equals(thisAccountData.firstName) &&
				initialAccountData.lastName.equals(thisAccountData.lastName) &&
				initialAccountData.phone.equals(thisAccountData.phone) &&
				initialAccountData.fax.equals(thisAccountData.fax) &&
				initialAccountData.mobile.equals(thisAccountData.mobile) &&
				initialAccountData.email.equals(thisAccountData.email) &&
				!((initialAccountData.deliveryOption != null && thisAccountData.deliveryOption == null) || (initialAccountData.deliveryOption == null && thisAccountData.deliveryOption != null) || (initialAccountData.deliveryOption != thisAccountData.deliveryOption)) &&
				!((initialAccountData.paymentOption != null && thisAccountData.paymentOption == null) || (initialAccountData.paymentOption == null && thisAccountData.paymentOption != null) || (initialAccountData.paymentOption != thisAccountData.paymentOption))
				) return false;
		}
		catch (Exception e) {
			nvkErrorHandler.PrintError(e);
			return false;
		}
		
		return changed;
	}
	
	/**
	 * Copies the form into thisAccountData; text fields are read as strings, never null. If
	 * looking up a spinner position in the global list throws, for example for a position outside
	 * it, the previous option is kept.
	 */
	private void GetDataFromFields() {
		try {
			thisAccountData.firstName = ((EditText)viewBase.findViewById(R.id.accountscreen_firstname)).getText().toString();
			thisAccountData.lastName = ((EditText)viewBase.findViewById(R.id.accountscreen_lastname)).getText().toString();
			thisAccountData.phone = ((EditText)viewBase.findViewById(R.id.accountscreen_phone)).getText().toString();
            thisAccountData.fax = ((EditText)viewBase.findViewById(R.id.accountscreen_fax)).getText().toString();
			thisAccountData.mobile = ((EditText)viewBase.findViewById(R.id.accountscreen_mobile)).getText().toString();
            thisAccountData.email = ((EditText)viewBase.findViewById(R.id.accountscreen_email)).getText().toString();
			ExtendedSpinner spnDelivery = (ExtendedSpinner)viewBase.findViewById(R.id.accountscreen_delivery);
			try {thisAccountData.deliveryOption = GlobalStorage.DeliveryOptions.get(spnDelivery.SelectedPosition);} catch (Exception ex) {;}
			ExtendedSpinner spnPayment = (ExtendedSpinner)viewBase.findViewById(R.id.accountscreen_payment);
			try {thisAccountData.paymentOption = GlobalStorage.PaymentOptions.get(spnPayment.SelectedPosition);} catch (Exception ex) {;}
		}
		catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
		}
    }
	
	/**
	 * Posts the edited account synchronously on the calling thread and returns true only when the
	 * reply contains <result>1</result>; any exception returns false.
	 */
	private boolean SendDataToServer() {
		boolean success = false;
		
		// Looper.prepare throws when the thread already has a looper, and the empty catch ignores
		// that.
		try {Looper.prepare();} catch (Exception ex) {;}
		
		try {
			Map<String, String> name_value_pairs = nvkRemote.GetDefaultNameValuePairs();
	        name_value_pairs.put("uuid", nvkGeneral.UniqueDeviceId);
	        name_value_pairs.put("os", "android");
	        name_value_pairs.put("app_version", nvkGeneral.getVersionInt(ApplicationClass.context));
	        // The login credentials come from the session, not the form; the form's email is not
	        // part of this request.
	        name_value_pairs.put("email", nvkStrings.NullToEmpty(ApplicationClass.Username));
	        name_value_pairs.put("password", nvkStrings.NullToEmpty(ApplicationClass.Password));
	        name_value_pairs.put("type", "account");
	        name_value_pairs.put("action", "edit");
			name_value_pairs.put("txtFirstName", thisAccountData.firstName);
			name_value_pairs.put("txtLastName", thisAccountData.lastName);
			name_value_pairs.put("txtPhone", thisAccountData.phone);
			name_value_pairs.put("txtFAX", thisAccountData.fax);
			name_value_pairs.put("txtMobile", thisAccountData.mobile);
			// Address and invoice are sent by title, delivery and payment by their value, and each
			// is empty when not chosen.
			name_value_pairs.put("selected_address", (thisAccountData.selectedAddress != null) ? nvkStrings.NullToEmpty(thisAccountData.selectedAddress.title) : "");
			name_value_pairs.put("selected_invoice", (thisAccountData.selectedInvoice != null) ? nvkStrings.NullToEmpty(thisAccountData.selectedInvoice.title) : "");
			name_value_pairs.put("selected_delivery_option", (thisAccountData.deliveryOption != null) ? String.valueOf(thisAccountData.deliveryOption.value) : "");
			name_value_pairs.put("selected_payment_option", (thisAccountData.paymentOption != null) ? String.valueOf(thisAccountData.paymentOption.value) : "");
			
			String serverResponse = new nvkRemote().GetServerResponse_Sync("https://www.shop.example/android/user_change.php", "POST", name_value_pairs);
			String serverMessage = "";
			 
			// The message is cut from between <message> and </message>: a reply like
			// <r><message>Saved</message><result>1</result></r> gives "Saved" and counts as
			// success. Because the check is > 0, a <message> tag at index 0 is not taken.
			int msgStart = serverResponse.indexOf("<message>");
			if (msgStart > 0) {
				msgStart += "<message>".length();
				int msgEnd = serverResponse.indexOf("</message>", msgStart);
				if (msgEnd > 0) {
					serverMessage = serverResponse.substring(msgStart, msgEnd);
				}
			}
	
			// The message is toasted whether the result is success or not.
			if (!serverMessage.equals("")) Toast.makeText(activity, serverMessage, Toast.LENGTH_LONG).show();
			
			return serverResponse.contains("<result>1</result>");
		}
		catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
			return success;
		}
	}
	
	public void ServerResponse_AccountUpdate(String response) {
    }
	
	/**
	 * After confirmation, empties the six text fields and the copy's address and invoice lists.
	 * Spinners and the selected address and invoice are left as they are, and the cleared text
	 * reaches the data only on the next GetDataFromFields.
	 */
	private void ClearAllFields() {
		try {
			new AlertDialog.Builder(activity)
			.setMessage(getString(R.string.accountscreen_clear_fields))
			.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	try {((EditText)viewBase.findViewById(R.id.accountscreen_firstname)).setText("");} catch (Exception e) {;}
		        	try {((EditText)viewBase.findViewById(R.id.accountscreen_lastname)).setText("");} catch (Exception e) {;}
		        	try {((EditText)viewBase.findViewById(R.id.accountscreen_phone)).setText("");} catch (Exception e) {;}
		        	try {((EditText)viewBase.findViewById(R.id.accountscreen_fax)).setText("");} catch (Exception e) {;}
		        	try {((EditText)viewBase.findViewById(R.id.accountscreen_mobile)).setText("");} catch (Exception e) {;}
		        	try {((EditText)viewBase.findViewById(R.id.accountscreen_email)).setText("");} catch (Exception e) {;}
		        	thisAccountData.addresses.clear();
		        	thisAccountData.invoices.clear();
		        	try {dialog.dismiss();} catch (Exception ex) {;}
		        }
		    })
		    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	dialog.dismiss();
		        }
		    })
		    .create().show();
		}
		catch (Exception ex) {;}
	}
	
	/**
	 * Builds a three-field password dialog in code and checks it locally before posting the
	 * change.
	 */
	private void ChangePasswordPressed() {
		final LinearLayout viewLayout = new LinearLayout(activity); viewLayout.setOrientation(LinearLayout.VERTICAL);
	    final EditText viewOldPass = new EditText(activity);
	    viewOldPass.setHint(getString(R.string.accountscreen_old_password));
	    viewOldPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    viewLayout.addView(viewOldPass, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	    final EditText viewNewPass = new EditText(activity);
	    viewNewPass.setHint(getString(R.string.accountscreen_new_password));
	    viewNewPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    viewLayout.addView(viewNewPass, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	    final EditText viewConfirmPass = new EditText(activity);
	    viewConfirmPass.setHint(getString(R.string.accountscreen_confirm_password));
	    viewConfirmPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    viewLayout.addView(viewConfirmPass, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	    
	    // The positive button gets a null listener here; the real handler is attached after show
	    // so that failed checks keep the dialog open instead of AlertDialog dismissing it.
	    final AlertDialog dialogPass = new AlertDialog.Builder(activity)
	    .setMessage(getString(R.string.accountscreen_new_password_title))
	    .setView(viewLayout)
	    .setPositiveButton(getString(R.string.accountscreen_new_password_change), null)
	    .setNegativeButton(getString(R.string.accountscreen_new_password_cancel), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	dialog.dismiss();
	        }
	    })
	    .create();
	    dialogPass.show();
	    // getButton returns the button only after the dialog has been shown, so this must follow
	    // show().
	    final Button viewContinue = dialogPass.getButton(DialogInterface.BUTTON_POSITIVE);
	    viewContinue.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				nvkMedia.visualizeClickEvent(v);
				try {
					String oldPass = viewOldPass.getText().toString().trim();
					String newPass = viewNewPass.getText().toString().trim();
					String confirmPass = viewConfirmPass.getText().toString().trim();
					// All three inputs are trimmed, so surrounding spaces never count; the old one
					// must equal the session password.
					if (!oldPass.equals(ApplicationClass.Password)) {
						Toast.makeText(activity, getString(R.string.accountscreen_new_password_old_mismatch), Toast.LENGTH_SHORT).show();
					} else {
						// Only emptiness is checked; any non-empty new password passes.
						if (newPass.trim().length() == 0) {
							Toast.makeText(activity, getString(R.string.accountscreen_new_password_new_length), Toast.LENGTH_SHORT).show();
						} else {
							if (!newPass.equals(confirmPass)) {
								Toast.makeText(activity, getString(R.string.accountscreen_new_password_new_mismatch), Toast.LENGTH_SHORT).show();
							} else {
								try {Looper.prepare();} catch (Exception exx) {;}
								
								GetDataFromFields();
								AccountInfo postAccountData = new AccountInfo();
								postAccountData.GetDataFromUserPreferences();
								
								Map<String, String> name_value_pairs = nvkRemote.GetDefaultNameValuePairs();
								name_value_pairs.put("uuid", nvkGeneral.UniqueDeviceId);
								name_value_pairs.put("os", "android");
								name_value_pairs.put("app_version", nvkGeneral.getVersionInt(ApplicationClass.context));
								name_value_pairs.put("type", "change_pass");
					            name_value_pairs.put("email", nvkStrings.NullToEmpty(ApplicationClass.Username));
					            // The current password is sent for authentication along with the
					            // new one.
					            name_value_pairs.put("password", nvkStrings.NullToEmpty(ApplicationClass.Password));
					            name_value_pairs.put("newpassword", newPass);
								
								String serverResponse = new nvkRemote().GetServerResponse_Sync("https://www.shop.example/android/user_change.php", "POST", name_value_pairs);
								// An empty reply shows nothing and leaves the dialog open.
								if (!serverResponse.equals("")) {
									String serverMessage = "";
							 
									int msgStart = serverResponse.indexOf("<message>");
									if (msgStart > 0) {
										msgStart += "<message>".length();
										int msgEnd = serverResponse.indexOf("</message>", msgStart);
										if (msgEnd > 0) {
											serverMessage = serverResponse.substring(msgStart, msgEnd);
										}
									}
			
									// On success the dialog closes, and the new password replaces
									// the session one and is stored under key password in the
									// accountdata preferences after passing through
									// nvkStrings.EncryptAscii. The server message is then shown in
									// an alert.
									if (serverResponse.contains("<result>1</result>")) {
										dialogPass.dismiss();
										
										ApplicationClass.Password = newPass;
										try {activity.getSharedPreferences("accountdata", 0).edit().putString("password", nvkStrings.EncryptAscii(ApplicationClass.Password)).commit();} catch (Exception ex) {;}
										
										new AlertDialog.Builder(activity)
								        .setMessage(serverMessage)
								        .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
									        public void onClick(DialogInterface dialog, int whichButton) {
									        	dialog.dismiss();
									        }
									    })
								        .create().show();
									}
									else Toast.makeText(activity, serverMessage, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				catch (Exception ex) {
					nvkErrorHandler.PrintError(ex);
				}
			}
		});
	}
}
