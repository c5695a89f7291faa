/*
 * Shows a full-screen, non-cancelable list of an account's saved addresses, sorted by title, with
 * a leading "new address" row. ShowDialog puts the activity, account, mode and callback into
 * static fields, and the lifecycle and adapter code read them from there. onStart sizes the
 * window, wires the back button and calls FillList. Each row can select, edit or delete an
 * address. A delete either goes to the server, with the reply handled in ServerResponse_Delete, or
 * is applied locally at once. Closing through dismissThisDialog runs the stored callback.
 */
package gr.cyravio.pc1.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import gr.cyravio.pc1.structures.AccountInfoAddress;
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

public class AccountAddressList extends DialogFragment {

    private static Activity activity;
    /**
     * Index in thisAccountData.addresses of the address whose delete was confirmed, set in the
     * confirm handler and read by the local removal or by ServerResponse_Delete; if indexOf found
     * nothing it is -1, and the remove call throws into an empty catch, so nothing is removed.
     */
    private static int deleteIndex = -1;
    /**
     * When true, tapping a real address selects it and closes the list, and the edit icon appears
     * on rows.
     */
    private static boolean selectMode = false;
    private static Runnable callBack = null;
    /**
     * Held statically so the delete request's progress dialog can be dismissed later in
     * ServerResponse_Delete.
     */
    private static Dialog DownloaderProgressDialog;
    public static AccountInfo thisAccountData;
    /**
     * Inflated in onCreateView; FillList looks up the ListView inside it.
     */
    private LinearLayout viewBase;

    /**
     * Must be used instead of a plain show, since FillList, getView and dismissThisDialog all
     * depend on the static state set here. ExtendedFragmentManager.fragmentManager must already be
     * set.
     */
    public void ShowDialog(Activity _activity, AccountInfo _thisAccountData, boolean _selectMode, Runnable _callBack) {
        activity = _activity;
        thisAccountData = _thisAccountData;
        selectMode = _selectMode;
        callBack = _callBack;
        setCancelable(false);
        show(ExtendedFragmentManager.fragmentManager, "account_address_list");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // DialogFragment later replaces this content with the view returned by onCreateView, so
        // the back-button lookup in onStart and the list lookup in FillList both work on the same
        // inflated layout.
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.account_list);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        try {
            // On failure null is returned and the error is only logged; FillList's lookup on
            // viewBase then throws into its own catch.
            viewBase = (LinearLayout) inflater.inflate(R.layout.account_list, container, false);
        } catch (Exception e) {
            nvkErrorHandler.PrintError(e);
        }
        return viewBase;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Only a hint to the runtime; any exception is ignored.
            System.gc();
        } catch (Exception e) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            final Dialog dialog = getDialog();
            final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            // The current attributes are copied first so that only gravity, size and flags change,
            // and the window fills the screen size from nvkMetrics.
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.gravity = Gravity.CENTER;
            lp.width = nvkMetrics.screenWidth;
            lp.height = nvkMetrics.screenHeight;
            // Assigning rather than OR-ing replaces every flag carried over by copyFrom.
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

            // Runs on every start, so the list is rebuilt whenever the dialog becomes visible
            // again.
            FillList();
        } catch (Exception e) {
            nvkErrorHandler.PrintError(e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the adapter from thisAccountData.addresses. It is also the refresh step after an
     * edit, a local delete or a successful server delete, so it must stay callable at any time
     * after the view exists.
     */
    private void FillList() {
        try {
            ListView viewList = (ListView) viewBase.findViewById(R.id.accountlist_list);

            ArrayList<AccountInfoAddress> listContents = new ArrayList<AccountInfoAddress>();

            // Placeholder row that opens the new-address dialog; getView treats position 0 as this
            // row, so it is expected to stay first after the sort below.
            AccountInfoAddress newAddress = new AccountInfoAddress();
            newAddress.isDummy = true;
            newAddress.title = "";
            listContents.add(newAddress);

            // The list is new, but the elements are the account's own objects, so flags set on
            // rows (isDefault) change the account data directly.
            for (int i = 0; i < thisAccountData.addresses.size(); i++)
                listContents.add(thisAccountData.addresses.get(i));

            Collections.sort(listContents, new AddressesComparator());

            ListAdapter listAdapter = new ListAdapter(activity, R.layout.account_list, listContents);
            listAdapter.hasStableIds();
            viewList.setAdapter(listAdapter);
        } catch (Exception e) {
            nvkErrorHandler.PrintError(e);
        }
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById calls.
     */
    private static class ViewHolder {
        nvkTextView viewText;
        ImageView viewDefault;
        ImageView viewEdit;
        ImageView viewDelete;
    }

    private class AddressesComparator implements Comparator<AccountInfoAddress> {
        @Override
        public int compare(AccountInfoAddress o1, AccountInfoAddress o2) {
            // Case-insensitive title order, e.g. "home" sorts before "Work"; a null title throws,
            // and FillList's catch then leaves the adapter unset.
            return o1.title.compareToIgnoreCase(o2.title);
        }
    }

    private class ListAdapter extends ArrayAdapter<AccountInfoAddress> {
        private ArrayList<AccountInfoAddress> listItems = new ArrayList<AccountInfoAddress>();
        private LayoutInflater layoutInflater;

        public ListAdapter(Context context, int textViewResourceId, ArrayList<AccountInfoAddress> passedListItems) {
            super(context, textViewResourceId, passedListItems);
            listItems = passedListItems;
            // Uses the static activity rather than the context argument; both come from ShowDialog
            // in FillList.
            layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View contentView, ViewGroup parent) {
            ViewHolder holder;
            // A new holder is made only for a fresh row; a recycled row brings its holder back
            // through the tag set below.
            if (contentView == null) {
                holder = new ViewHolder();
            } else {
                holder = (ViewHolder) contentView.getTag();
            }

            if (contentView == null) {
                contentView = layoutInflater.inflate(R.layout.account_listitem, parent, false);
                holder.viewText = (nvkTextView) contentView.findViewById(R.id.accountlistitem_title);
                holder.viewEdit = (ImageView) contentView.findViewById(R.id.accountlistitem_edit);
                holder.viewDelete = (ImageView) contentView.findViewById(R.id.accountlistitem_delete);
                holder.viewDefault = (ImageView) contentView.findViewById(R.id.accountlistitem_default);
                contentView.setTag(holder);
            }

            try {
                final AccountInfoAddress listItem = listItems.get(position);

                //Preselect the only address so the user does not end up with no address selected
                if (position == 1 && listItems.size() == 2) {
                    // With one stored address, listItems holds the dummy plus that address (size
                    // 2), so position 1 is it. This runs each time that row is bound, and the
                    // title is saved to the "accountdata" preferences unless the order is a quick
                    // order.
                    listItem.isDefault = true;
                    thisAccountData.selectedAddress = listItem;
                    if (!thisAccountData.isQuickOrder)
                        ApplicationClass.context.getSharedPreferences("accountdata", 0).edit().putString("selectedAddress", nvkStrings.NullToEmpty(listItem.title)).commit();
                }

                // The check mark shows if the item is flagged default or shares the selected
                // address's title, so two addresses with equal titles would both show it.
                holder.viewDefault.setVisibility(listItem.isDefault == true || (thisAccountData.selectedAddress != null && thisAccountData.selectedAddress.title.equals(listItem.title)) ? View.VISIBLE : View.INVISIBLE);

                // The dummy row shows the localized new-address label. Real rows show the bold
                // title and a small line of address and number, with nulls passed through
                // NullToEmpty.
                holder.viewText.setText(Html.fromHtml(
                                (listItem.isDummy == false ?
                                        "<b>" + nvkStrings.NullToEmpty(listItem.title) + "</b>"
                                                +
                                                "<br><small>" + nvkStrings.NullToEmpty(listItem.address) + " " + nvkStrings.NullToEmpty(listItem.addressno) + "</small>"
                                        :
                                        "<b>" + getString(R.string.accountlist_new_address) + "</b>"
                                ))
                );

                // Edit appears only in select mode and delete only on real rows; position 0, the
                // dummy, gets neither.
                holder.viewEdit.setVisibility(selectMode == true && position > 0 ? View.VISIBLE : View.GONE);
                holder.viewDelete.setVisibility(position > 0 ? View.VISIBLE : View.GONE);

                // Listeners are set again on every bind, because a recycled row must act on the
                // item it now shows, captured in the final listItem.
                holder.viewDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        nvkMedia.visualizeClickEvent(v);
                        new AlertDialog.Builder(activity)
                                .setMessage(getString(R.string.accountscreen_delete_item))
                                .setPositiveButton(getString(R.string.answer_yes),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                                // The displayed list is sorted, so look up the item's index in the unsorted source list
                                                deleteIndex = thisAccountData.addresses.indexOf(listItem);

                                                // Logged-in users delete on the server, and the item
                                                // leaves the list only when ServerResponse_Delete
                                                // sees success; otherwise it is removed and saved
                                                // locally at once.
                                                if (ApplicationClass.isLoggedIn) {
                                                    Map<String, String> name_value_pairs = nvkRemote.GetDefaultNameValuePairs();
                                                    name_value_pairs.put("uuid", nvkGeneral.UniqueDeviceId);
                                                    name_value_pairs.put("os", "android");
                                                    name_value_pairs.put("app_version", nvkGeneral.getVersionInt(ApplicationClass.context));
                                                    name_value_pairs.put("type", "address");
                                                    name_value_pairs.put("action", "delete");
                                                    name_value_pairs.put("email", nvkStrings.NullToEmpty(ApplicationClass.Username));
                                                    name_value_pairs.put("password", nvkStrings.NullToEmpty(ApplicationClass.Password));
                                                    // The server identifies the address to delete by its
                                                    // title alone.
                                                    name_value_pairs.put("txtAddrTitle", nvkStrings.NullToEmpty(listItem.title));

                                                    DownloaderProgressDialog = nvkDialogs.ProgressDialog(getActivity(), R.layout.dialog_loading, getString(R.string.accountlist_updating));
                                                    (new nvkRemote()).GetServerResponse_Async("https://www.store.example/android/user_change.php", AccountAddressList.this, "ServerResponse_Delete", "POST", name_value_pairs);
                                                } else {
                                                    try {
                                                        // The empty catch absorbs an out-of-range
                                                        // deleteIndex, and the save and refresh below still
                                                        // run.
                                                        thisAccountData.addresses.remove(deleteIndex);
                                                    } catch (Exception e) {
                                                    }
                                                    thisAccountData.SaveAddressesAndInvoicesLocally();

                                                    FillList();
                                                }
                                            }
                                        })
                                .setNegativeButton(getString(R.string.answer_no),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                            }
                                        })
                                .create()
                                .show();
                    }
                });

                holder.viewEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        nvkMedia.visualizeClickEvent(v);
                        (new AccountAddressDialog()).ShowDialog(activity, listItem, thisAccountData, new Runnable() {
                            @Override
                            public void run() {
                                FillList();
                            }
                        });
                    }
                });

                contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        nvkMedia.visualizeClickEvent(v);
                        // Only real rows in select mode are selected here. The dummy row, or any
                        // row outside select mode, opens the edit dialog, which for the dummy gets
                        // the placeholder object.
                        if (selectMode == true && position > 0) {
                            // Other defaults are cleared first, so only this address ends up
                            // flagged.
                            thisAccountData.ClearDefaultAddress();
                            listItem.isDefault = true;
                            thisAccountData.selectedAddress = listItem;
                            if (!thisAccountData.isQuickOrder)
                                ApplicationClass.context.getSharedPreferences("accountdata", 0).edit().putString("selectedAddress", nvkStrings.NullToEmpty(listItem.title)).commit();

                            // Clicking the back button reuses its listener, so the dialog is
                            // dismissed and callBack runs exactly as on a manual back.
                            getDialog().findViewById(R.id.accountlist_back).performClick();
                        } else {
                            (new AccountAddressDialog()).ShowDialog(activity, listItem, thisAccountData, new Runnable() {
                                @Override
                                public void run() {
                                    FillList();
                                }
                            });
                        }
                    }
                });
            } catch (Exception e) {
                nvkErrorHandler.PrintError(e);
            }

            return contentView;
        }
    }

    /**
     * Reply handler for the delete request, which is handed this fragment and the string
     * "ServerResponse_Delete". It dismisses the progress dialog, then shows the server's message
     * and, on success, removes the address saved in deleteIndex.
     */
    public void ServerResponse_Delete(String response) {

        try {
            // Failing to dismiss must not stop the reply from being handled, hence the separate
            // try.
            DownloaderProgressDialog.dismiss();
        } catch (Exception e) {
            //No need for error reporting
        }

        try {
            // An error marker or an empty reply ends handling silently, so the address stays in
            // the list.
            if (nvkStrings.NullToEmpty(response).equals("#!DOWNLOADER_ERROR!#") || response.equals("")) return;

            String serverMessage = "";
            // Takes the text between the message tags; for "<r><message>Deleted</message>", index1
            // is 3 then 12, index2 is 19, giving "Deleted".
            int index1 = response.indexOf("<message>");
            if (index1 > 0) {
                index1 += "<message>".length();
                int index2 = response.indexOf("</message>", index1);
                if (index2 > 0) {
                    serverMessage = response.substring(index1, index2);
                }
            }

            // Shown even when no message was found, in which case the toast is empty.
            Toast.makeText(activity, serverMessage, Toast.LENGTH_LONG).show();

            // Only this exact result tag counts as success; any other reply leaves local data
            // unchanged.
            if (response.contains("<result>1</result>")) {
                try {
                    thisAccountData.addresses.remove(deleteIndex);
                } catch (Exception e) {
                }
                thisAccountData.SaveAddressesAndInvoicesLocally();

                FillList();
            }
        } catch (Exception e) {
            nvkErrorHandler.PrintError(e);
        }
    }

    /**
     * Dismissal and the callback are guarded separately, so callBack still runs if dismiss throws.
     */
    private void dismissThisDialog() {
        try {
            dismiss();
        } catch (Exception e) {
            nvkErrorHandler.PrintError(e);
        }
        if (callBack != null)
            try {
                callBack.run();
            } catch (Exception e) {
                nvkErrorHandler.PrintError(e);
            }
    }
}
