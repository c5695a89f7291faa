/*
 * Shows an account's invoice details as a full-screen, non-cancelable dialog where the user can
 * pick, edit, add or delete one. ShowDialog stores the activity, account, mode and callback in
 * static fields and then shows the fragment. onStart sizes the window, wires the back button and
 * calls FillList, which builds a title-sorted copy of the invoices with a placeholder row on top
 * and binds it to ListAdapter. Row taps select an invoice or open AccountInvoiceDialog. Deletes
 * either change the local list directly or post to the server, whose reply arrives in
 * ServerResponse_Delete. Closing goes through dismissThisDialog, which runs the stored callback.
 */
package gr.cyravio.pc1.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import gr.cyravio.views.nvkTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

/**
 * This class provides a list of invoice details in a dialog or popup window
 */

public class AccountInvoiceList extends DialogFragment {

	/**
	 * Static, so it is shared by every instance and set only by ShowDialog. The adapter uses it
	 * for its inflater, the delete confirmation and the edit dialogs, so ShowDialog must run
	 * before the dialog appears.
	 */
	private static Activity activity;

	/**
	 * The account whose invoices are listed; row taps and deletes change its selectedInvoice and
	 * invoices list directly.
	 */
	public static AccountInfo thisAccountData;
	private LinearLayout viewBase;
	/**
	 * Index into thisAccountData.invoices of the invoice chosen for deletion. It is set in the
	 * confirmation handler and read there right away when logged out, or later in
	 * ServerResponse_Delete.
	 */
	private static int deleteIndex = -1;
	/**
	 * When true, tapping a real row selects it and closes the dialog, and edit icons appear; when
	 * false, tapping a row opens the invoice editor.
	 */
	private static boolean selectMode = false;
	private static Runnable callBack = null; // call this function when the dialog is dismissed

	/**
	 * Loading dialog shown while the delete request runs; ServerResponse_Delete dismisses it
	 * before reading the reply.
	 */
	private static Dialog DownloaderProgressDialog;

	/**
	 * Request the dialog be created from DialogFragment
	 *
	 * @param passedActivity  the activity
	 * @param passedAccountData  the account information
	 * @param passedSelectMode  show invoice selection dialog
	 * @param passedCallBack  call when returning
	 */

	public void ShowDialog(Activity passedActivity, AccountInfo passedAccountData, boolean passedSelectMode, Runnable passedCallBack) {
		activity = passedActivity;
		thisAccountData = passedAccountData;
		selectMode = passedSelectMode;
		callBack = passedCallBack;
		// With cancelling off, closing goes through the back button wired in onStart and
		// dismissThisDialog, which runs the callback.
		setCancelable(false);

		show(ExtendedFragmentManager.fragmentManager, "account_invoice_list");
	}

	/**
	 * Create the dialog
	 *
	 * @param savedInstanceState  instance of the dialog
	 * @return  the Dialog class that is used for showing this dialog
	 */

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The translucent, title-less theme and the screen-sized window set in onStart together
		// make the dialog cover the screen.
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);

		dialog.setContentView(R.layout.account_list);
		dialog.setCancelable(false);

		return dialog;
	}

	/**
	 * Create the view
	 *
	 * @param inflater  layout inflater
	 * @param container  view container
	 * @param savedInstanceState  instance of the dialog
	 * @return  the inflated view
	 */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			// FillList finds the list view in this inflated layout. If inflating fails, viewBase
			// stays null and FillList's lookup ends in its catch.
			viewBase = (LinearLayout) inflater.inflate(R.layout.account_list, container, false);
		} catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
		}
		return viewBase;
	}

	/**
	 * Execute any actions after creating the dialog
	 */

	@Override
	public void onResume() {
		super.onResume();
		try {
			System.gc();
		} catch (Exception ex) {
		}
	}

	/**
	 * Create the form when the view is started
	 */

	@Override
	public void onStart() {
		super.onStart();
		try {
			Dialog dialog = getDialog();

			// Copies the current window attributes so only gravity, size and flags are overridden;
			// width and height come from the nvkMetrics screen dimensions.
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(dialog.getWindow().getAttributes());
			lp.gravity = Gravity.CENTER;
			lp.width = nvkMetrics.screenWidth;
			lp.height = nvkMetrics.screenHeight;
			lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			dialog.getWindow().setAttributes(lp);

			Button viewBack = (Button) dialog.findViewById(R.id.accountlist_back);
			viewBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					nvkMedia.visualizeClickEvent(v);
					dismissThisDialog();
				}

			});

			// Runs on every start, so the list is rebuilt each time the dialog comes back to the
			// foreground.
			FillList();
		} catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
		}
	}

	/**
	 * Execute some actions when the view is paused.
	 */

	@Override
	public void onPause() {
		super.onPause();
		try {
			System.gc();
		} catch (Exception ex) {
		}
	}

	/**
	 * Orders invoices by title, ignoring case. A null title makes compare throw inside the sort,
	 * which FillList's catch absorbs, leaving the list unset.
	 */
	private class InvoicesComparator implements Comparator<AccountInfoInvoice> {

	    @Override
	    public int compare(AccountInfoInvoice left, AccountInfoInvoice right) {
	        return left.title.compareToIgnoreCase(right.title);
	    }

	}

	/**
	 * Fill the list of invoices
	 */

	private void FillList() {
		try {
			ListView viewList = (ListView) viewBase.findViewById(R.id.accountlist_list);
			ArrayList<AccountInfoInvoice> listContents = new ArrayList<AccountInfoInvoice>();

			// The placeholder's empty title compares less than or equal to every title.
			// Collections.sort is stable and the placeholder is added first, so it stays at
			// position 0. getView relies on this and treats position > 0 as a real invoice.
			AccountInfoInvoice newInvoice = new AccountInfoInvoice();
			newInvoice.isDummy = true;
			newInvoice.title = "";
			listContents.add(newInvoice);

			for (int c = 0; c < thisAccountData.invoices.size(); c++) {
				listContents.add(thisAccountData.invoices.get(c));
			}
			// Only this copy is sorted, so thisAccountData.invoices keeps its own order; deletes
			// therefore look items up with indexOf rather than by row position.
			Collections.sort(listContents, new InvoicesComparator());

			ListAdapter listAdapter = new ListAdapter(
					activity,
					R.layout.account_list,
					listContents
			);

			listAdapter.hasStableIds();
			viewList.setAdapter(listAdapter);
		} catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
		}
	}

	/**
	 * Holds a row's child views, stored on the row with setTag, so recycled rows skip
	 * findViewById.
	 */
	private static class ViewHolder {

		nvkTextView viewText;
		ImageView viewDelete;
		ImageView viewEdit;
		ImageView viewDefault;

	}

	/**
	 * List adapter for displaying the list of invoice details
	 */

	private class ListAdapter extends ArrayAdapter<AccountInfoInvoice> {

		private LayoutInflater layoutInflater;
		private ArrayList<AccountInfoInvoice> listItems = new ArrayList<AccountInfoInvoice>();

		/**
		 * Constructor
		 *
		 * @param passedContext  current context
		 * @param passedLayoutResId  layout associated with this class
		 * @param passedListItems  the invoices to be shown
		 */

		public ListAdapter(Context passedContext, int passedLayoutResId, ArrayList<AccountInfoInvoice> passedListItems) {
			super(passedContext, passedLayoutResId, passedListItems);
			// Keeps the same list object that was passed to super, so getView reads exactly the
			// items the adapter counts.
			listItems = passedListItems;
			layoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Repeat this function for each item
		 *
		 * @param position  position of the list item
		 * @param convertView  layout view of that item
		 * @param parent  parent view of that item
		 * @return  the layout view of the item
		 */

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)	{
			ViewHolder holder;

			// A recycled row already carries its holder in its tag; a new row gets a fresh holder,
			// which is filled after inflating below.
			if (convertView == null) {
				holder = new ViewHolder();
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.account_listitem, parent, false);
			    holder.viewText = (nvkTextView) convertView.findViewById(R.id.accountlistitem_title);
			    holder.viewEdit = (ImageView) convertView.findViewById(R.id.accountlistitem_edit);
			    holder.viewDelete = (ImageView) convertView.findViewById(R.id.accountlistitem_delete);
			    holder.viewDefault = (ImageView) convertView.findViewById(R.id.accountlistitem_default);

			    convertView.setTag(holder);
			}
	        try {
				final AccountInfoInvoice listItem = listItems.get(position);

				// Size 2 means the placeholder plus exactly one invoice, and that invoice is then
				// made default and selected without a tap. For example, an account whose only
				// invoice is titled "Home" gets "Home" ticked and saved. This repeats each time
				// row 1 is drawn.
				if (position == 1 && listItems.size() == 2) {
					listItem.isDefault = true;
					thisAccountData.selectedInvoice = listItem;

					if (!thisAccountData.isQuickOrder) {
						// Quick orders don't persist the choice. Otherwise the title is stored
						// under "selectedInvoice" in the "accountdata" preferences, and commit
						// writes it synchronously.
						SharedPreferences prefs = ApplicationClass.context.getSharedPreferences("accountdata", Context.MODE_PRIVATE);
						prefs.edit().putString("selectedInvoice", nvkStrings.NullToEmpty(listItem.title)).commit();
					}
				}
				// The tick shows when the item is flagged default or its title equals the selected
				// invoice's title, so matching is by title, not by object.
				holder.viewDefault.setVisibility(listItem.isDefault || (thisAccountData.selectedInvoice != null && thisAccountData.selectedInvoice.title.equals(listItem.title)) ? View.VISIBLE : View.INVISIBLE);
				holder.viewText.setText(Html.fromHtml(
						listItem.isDummy ? "<b>" + getString(R.string.accountlist_new_invoice) + "</b>" :
							"<b>" + nvkStrings.NullToEmpty(listItem.title) + "</b><br><small>" + nvkStrings.NullToEmpty(listItem.company) + "</small>"
				));
				// Row 0 is the placeholder and never shows edit or delete. Edit appears only in
				// select mode, since outside it the row tap itself opens the editor.
				holder.viewEdit.setVisibility(selectMode && position > 0 ? View.VISIBLE : View.GONE);
				holder.viewDelete.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
				holder.viewDelete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						nvkMedia.visualizeClickEvent(v);
						new AlertDialog.Builder(activity)
						.setMessage(getString(R.string.accountscreen_delete_item))
						.setPositiveButton(getString(R.string.answer_yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton)
							{
								dialog.dismiss();
								// the displayed list is sorted, so look the item up in the unsorted source list
								deleteIndex = thisAccountData.invoices.indexOf(listItem);
								// When logged in, the invoice is deleted on the server first, and
								// the local list changes only when ServerResponse_Delete sees
								// success. When logged out, it is removed, saved and refilled at
								// once.
								if (ApplicationClass.isLoggedIn) {
									Map<String, String> name_value_pairs = nvkRemote.GetDefaultNameValuePairs();
									name_value_pairs.put("uuid", nvkGeneral.UniqueDeviceId);
									name_value_pairs.put("os", "android");
									name_value_pairs.put("app_version", nvkGeneral.getVersionInt(ApplicationClass.context));
									name_value_pairs.put("type", "invoice");
									name_value_pairs.put("action", "delete");
									name_value_pairs.put("email", nvkStrings.NullToEmpty(ApplicationClass.Username));
									name_value_pairs.put("password", nvkStrings.NullToEmpty(ApplicationClass.Password));
									name_value_pairs.put("txtInvoiceTitle", nvkStrings.NullToEmpty(listItem.title));
									DownloaderProgressDialog = nvkDialogs.ProgressDialog(getActivity(), R.layout.dialog_loading, getString(R.string.accountlist_updating));
									// The handler's name is passed as a string, so renaming
									// ServerResponse_Delete means changing it here too.
									new nvkRemote().GetServerResponse_Async("https://www.shop.example/android/user_change.php", AccountInvoiceList.this, "ServerResponse_Delete", "POST", name_value_pairs);
								} else {
									try {
										thisAccountData.invoices.remove(deleteIndex);
									} catch (Exception ex) { }
									thisAccountData.SaveAddressesAndInvoicesLocally();
									FillList();
								}
							}
						})
						.setNegativeButton(getString(R.string.answer_no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton)
							{
								dialog.dismiss();
							}
						})
						.create().show();
					}

				});
				holder.viewEdit.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						nvkMedia.visualizeClickEvent(v);
						new AccountInvoiceDialog().ShowDialog(
								activity,
								listItem,
								thisAccountData,
								new Runnable() {

									@Override
									public void run() {
										// Refills after the editor closes so edits show in the
										// list.
										FillList();
									}

								}
						);
					}

				});
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						nvkMedia.visualizeClickEvent(v);

						// In select mode a real row becomes the default. The previous default is
						// cleared first, then this item is flagged, stored and the back button is
						// clicked, which closes the dialog and runs the callback.
						if (selectMode && position > 0) {
							thisAccountData.ClearDefaultInvoice();
							listItem.isDefault = true;
							thisAccountData.selectedInvoice = listItem;

							if (!thisAccountData.isQuickOrder) {
								SharedPreferences prefs = ApplicationClass.context.getSharedPreferences("accountdata", Context.MODE_PRIVATE);
								prefs.edit().putString("selectedInvoice", nvkStrings.NullToEmpty(listItem.title)).commit();
							}
							getDialog().findViewById(R.id.accountlist_back).performClick();
						} else {
							// Outside select mode, or for the placeholder row, the tap opens the
							// editor on this item and the list is refilled when it closes.
							new AccountInvoiceDialog().ShowDialog(
									activity,
									listItem,
									thisAccountData,
									new Runnable() {

										@Override
										public void run() {
											FillList();
										}

									}
							);
						}
					}

				});
			} catch (Exception ex) {
				nvkErrorHandler.PrintError(ex);
			}
	        return convertView;
		}

	}

	/**
	 * The following subroutine, called by nvkRemote class, receives and processes the reply from server
	 *
	 * @param response  reply from server
	 */

	public void ServerResponse_Delete(String response) {
		try {
			// Dismissed first, so the spinner closes whatever the reply holds, even if parsing
			// below fails.
			DownloaderProgressDialog.dismiss();
		} catch (Exception ex) { }

		try {
			// A reply equal to this marker, or an empty reply, is ignored: no toast and no data
			// change.
			if (!nvkStrings.NullToEmpty(response).equals("#!DOWNLOADER_ERROR!#")) {
				if (!response.equals("")) {
					String serverMessage = "";
					int pos1 = 0;
					int pos2 = 0;
					// The text between <message> and </message> is toasted. For example,
					// "ok<message>Deleted</message>" gives pos1 2, then 11 after adding the tag's
					// 9 characters, pos2 18, and substring(11, 18) is "Deleted". Without the tags
					// an empty toast is shown.
					pos1 = response.indexOf("<message>");
					if (pos1 > 0) {
						pos1 = pos1 + "<message>".length();
						pos2 = response.indexOf("</message>", pos1);
						if (pos2 > 0) {
							serverMessage = response.substring(pos1, pos2);
						}
					}
					Toast.makeText(activity, serverMessage, Toast.LENGTH_LONG).show();
					// Only a reply containing <result>1</result> removes the invoice at
					// deleteIndex, saves and refills the list; any other result leaves the data as
					// it was.
					if (response.contains("<result>1</result>")) {
						try {
							thisAccountData.invoices.remove(deleteIndex);
						} catch (Exception ex) { }
						thisAccountData.SaveAddressesAndInvoicesLocally();
						FillList();
					}
				}
			}
		} catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
		}
	}

	// Dismiss the dialog and run the callback, if any

	private void dismissThisDialog() {
		try {
			// The callback runs after dismissal and even if dismiss throws, so the caller sees any
			// selection made in the list.
			dismiss();
		} catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
		}

		if (callBack != null) {
			try {
				callBack.run();
			} catch (Exception ex) {
				nvkErrorHandler.PrintError(ex);
			}
		}
	}

}
