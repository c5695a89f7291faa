package gr.cyravio.pc1.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.pc1.statics.SwipeMenu;
import gr.cyravio.statics.nvkStrings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Steps the account tests share: the side menu, the account dialogs, and asking the server directly. */
class AccountSteps {

	/** Opens the side menu with the header's menu button and taps the entry with that label, as a person does. */
	static void tapMenu(NewMain main, int label) {
		// The button is pressed only when the menu is closed, so an open menu is left as it is.
		if (!SwipeMenu.isShowingMenu) main.findViewById(R.id.menu_button).performClick();
		// A 500 ms idle lets the menu open before its list is read.
		AppDriver.idleUntil(() -> true, 500);
		ListView list = (ListView) main.findViewById(R.id.listMenu);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows are built from the adapter, not taken from the list's children, so every entry
			// is found, visible or not.
			View row = adapter.getView(i, null, list);
			if (((TextView) row.findViewById(R.id.tvMenuLabel)).getText().toString().equals(main.getString(label))) {
				// performItemClick runs the list's item listener as a tap would.
				list.performItemClick(row, i, adapter.getItemId(i));
				return;
			}
		}
		throw new AssertionError("no menu entry " + main.getString(label) + " in " + menuLabels(main));
	}

	static List<String> menuLabels(NewMain main) {
		ListView list = (ListView) main.findViewById(R.id.listMenu);
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			labels.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvMenuLabel)).getText().toString());
		return labels;
	}

	/** The window of the dialog fragment shown under that tag, once it shows. */
	static Dialog shown(NewMain main, String tag) {
		// Waits up to 10 s, but returns the dialog even if it never shows. Callers' later checks
		// then fail.
		AppDriver.idleUntil(() -> ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().isShowing(), 10000);
		return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/** Presses a button of the latest alert box; its listener runs from the main looper, as on a device. */
	static AlertDialog press(int which) {
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		box.getButton(which).performClick();
		// A 100 ms idle lets the listener that was posted to the main looper run before the caller
		// checks.
		AppDriver.idleUntil(() -> true, 100);
		return box;
	}

	/** The rows of an account list (addresses or invoices) as they read. */
	static List<String> rows(Dialog list) {
		ListView view = (ListView) list.findViewById(R.id.accountlist_list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getCount(); i++)
			rows.add(((TextView) view.getAdapter().getView(i, null, view).findViewById(R.id.accountlistitem_title)).getText().toString());
		return rows;
	}

	static View row(Dialog list, int position) {
		ListView view = (ListView) list.findViewById(R.id.accountlist_list);
		return view.getAdapter().getView(position, null, view);
	}

	/** A user registered on the server by the test, with its credentials stored as the app stores them after a log-in. */
	static void registerAndStore(String email, String password, String first, String last) throws Exception {
		String reply = post("https://www.store.example/android/register.php", "txtEMail", email, "txtPassword", password, "txtPassword2", password,
				"txtFirstName", first, "txtLastName", last);
		if (!reply.contains("<result>1</result>")) throw new IllegalStateException(reply);
		SharedPreferences account = RuntimeEnvironment.getApplication().getSharedPreferences("accountdata", 0);
		// commit writes synchronously, so the credentials are in place before the app starts. The
		// password is stored in EncryptAscii form, as the app stores it.
		account.edit().putString("email", email).putString("username", email).putString("password", nvkStrings.EncryptAscii(password)).commit();
	}

	/** What the server's login.php answers for the user now. */
	static String serverAccount(String email, String password) throws Exception {
		return post("https://www.shop.example/android/login.php", "username", email, "password", password);
	}

	static String post(String address, String... pairs) throws Exception {
		StringBuilder body = new StringBuilder();
		// Arguments come as name, value pairs. An odd count throws an
		// ArrayIndexOutOfBoundsException. Only values are form-encoded, as UTF-8.
		for (int i = 0; i < pairs.length; i += 2)
			body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();
		// Sending a body makes HttpURLConnection issue a POST.
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream throws IOException on an error status, so a failed reply fails the test.
		try (InputStream in = con.getInputStream()) {
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			in.transferTo(text);
			return text.toString(StandardCharsets.UTF_8);
		}
	}
}
