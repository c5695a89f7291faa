/*
 * Collects and checks new-account details in a full-screen translucent dialog, posts them to the
 * store's registration endpoint, and handles the server's reply. The click listener set up in
 * ManageViews validates the fields, sends the request and disables the form. RegisterResponse
 * later shows the server message and re-enables the form. On success it stores the credentials,
 * hands them to the NewMain activity, starts an automatic login whose reply goes to NewMain, and
 * closes itself. Static fields let other classes see whether the dialog is showing and close the
 * latest instance through RemoteFinish.
 */
package gr.cyravio.pc1.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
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
import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.pc1.objects.ApplicationClass;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkGeneral;
import gr.cyravio.statics.nvkMedia;
import gr.cyravio.statics.nvkMetrics;
import gr.cyravio.statics.nvkStrings;
import gr.cyravio.views.nvkTextView;

import java.util.Map;

public class RegisterDialog extends DialogFragment
{
	/**
	 * Set true when the dialog is created or resumed and false on pause, so it reflects whether
	 * this dialog is currently in front.
	 */
	public static boolean isDialogAlreadyOpened = false;
	/**
	 * Most recently created instance, kept only so the static RemoteFinish can dismiss it without
	 * a reference.
	 */
	private static RegisterDialog staticThis;
	public static Object dialogCaller;

	private View viewBase, viewProgress;
	private EditText viewUsername, viewPassword, viewPasswordConfirm, viewFirstName, viewLastName;
	private nvkTextView viewResponse;
	private Button viewRegister;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		staticThis = this;
		isDialogAlreadyOpened = true;
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		// This inflates a separate copy of register_base from the one onCreateView returns; the
		// view fields are bound to the onCreateView copy, not this one.
		dialog.addContentView(getActivity().getLayoutInflater().inflate(R.layout.register_base, null), new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		// Opening the registration form marks the app as logged out and rebuilds the options menu
		// so its items match that state.
		ApplicationClass.isLoggedIn = false;
		getActivity().supportInvalidateOptionsMenu();
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		viewBase = inflater.inflate(R.layout.register_base, container, false);
		// Fields must be bound before the dialog window is adjusted, because the listener closes
		// over them.
		ManageViews();
		try
		{
			Dialog thisDialog = this.getDialog();
			final int DIPS_300 = nvkMetrics.DIPS_300;
			// Starts from the window's current attributes, then centres it, fixes the width to
			// DIPS_300 and lets the height wrap; flags is replaced outright by 256, not combined
			// with the copied flags.
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(thisDialog.getWindow().getAttributes());
			lp.gravity = Gravity.CENTER;
			lp.width = DIPS_300;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			lp.flags = 256;
			thisDialog.getWindow().setAttributes(lp);
		}
		catch (Exception e) {nvkErrorHandler.PrintError(e);}
		return viewBase;
	}

	private void ManageViews()
	{
		try
		{
			viewUsername = (EditText)viewBase.findViewById(R.id.register_username);
			viewPassword = (EditText)viewBase.findViewById(R.id.register_password);
			viewPasswordConfirm = (EditText)viewBase.findViewById(R.id.register_password_confirm);
			viewFirstName = (EditText)viewBase.findViewById(R.id.register_first_name);
			viewLastName = (EditText)viewBase.findViewById(R.id.register_last_name);
			viewResponse = (nvkTextView)viewBase.findViewById(R.id.register_response);
			viewProgress = viewBase.findViewById(R.id.register_progress);
			viewRegister = (Button)viewBase.findViewById(R.id.register_register_button);
			// Checks run in a fixed order (empty email, malformed email, empty password,
			// mismatched confirmation, empty first name, empty last name); the first failure shows
			// its message in red, focuses that field and sends nothing.
			viewRegister.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					nvkMedia.visualizeClickEvent(v);
					try
					{
						viewResponse.setText("");
						// Red is set up front so any validation message is red; RegisterResponse
						// turns it green only on success.
						viewResponse.setTextColor(Color.RED);
						String typedUsername = viewUsername.getText().toString().trim();
						if ( typedUsername.length() == 0 )
						{
							viewResponse.setText(R.string.register_empty_email);
							viewUsername.requestFocus();
						}
						else if ( !nvkStrings.isValidEmail(typedUsername) )
						{
							viewResponse.setText(R.string.register_invalid_email);
							viewUsername.requestFocus();
						}
						else
						{
							// Both passwords are trimmed before comparison, so "abc " and "abc"
							// count as equal and the trimmed value is what gets sent.
							String typedPassword = viewPassword.getText().toString().trim();
							String typedPasswordConfirm = viewPasswordConfirm.getText().toString().trim();
							if ( typedPassword.length() == 0 )
							{
								viewResponse.setText(R.string.register_empty_password);
								viewPassword.requestFocus();
							}
							else if ( !typedPassword.equals(typedPasswordConfirm) )
							{
								viewResponse.setText(R.string.register_different_password);
								viewPassword.requestFocus();
							}
							else
							{
								String typedFirstName = viewFirstName.getText().toString().trim();
								if ( typedFirstName.length() == 0 )
								{
									viewResponse.setText(R.string.register_empty_first_name);
									viewFirstName.requestFocus();
								}
								else
								{
									String typedLastName = viewLastName.getText().toString().trim();
									if ( typedLastName.length() == 0 )
									{
										viewResponse.setText(R.string.register_empty_last_name);
										viewLastName.requestFocus();
									}
									else
									{
										Map<String, String> name_value_pairs = nvkRemote.GetDefaultNameValuePairs();
										name_value_pairs.put("uuid", nvkGeneral.UniqueDeviceId);
										name_value_pairs.put("txtEMail", typedUsername);
										name_value_pairs.put("txtPassword", typedPassword);
										name_value_pairs.put("txtPassword2", typedPasswordConfirm);
										name_value_pairs.put("txtFirstName", typedFirstName);
										name_value_pairs.put("txtLastName", typedLastName);
										name_value_pairs.put("os", "android");
										name_value_pairs.put("app_version", nvkGeneral.getVersionInt(ApplicationClass.context));
										// The reply is delivered to this fragment under the name
										// "RegisterResponse", the public method below.
										new nvkRemote().GetServerResponse_Async("https://www.store.example/android/register.php", RegisterDialog.this, "RegisterResponse", "POST", name_value_pairs);
										// The form stays disabled until RegisterResponse
										// re-enables it, which prevents a second submission while
										// the request is pending.
										viewBase.setEnabled(false);
									}
								}
							}
						}
					}
					catch(Exception e) {nvkErrorHandler.PrintError(e);}
				}
			});
		}
		catch(Exception e) {nvkErrorHandler.PrintError(e);}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		try {System.gc();} catch (Exception e) {}
		isDialogAlreadyOpened = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		isDialogAlreadyOpened = true;
		try {System.gc();} catch (Exception e) {}
	}

	/**
	 * Receives the raw server reply; it shows the text inside the message CDATA block and treats a
	 * <result>1</result> tag as success.
	 */
	public void RegisterResponse(String response)
	{
		// Progress is hidden first so that even the early return for the downloader error leaves
		// it hidden.
		try {viewProgress.setVisibility(View.GONE);} catch(Exception ex){}
		try
		{
			if ( (nvkStrings.NullToEmpty(response)).equals("#!DOWNLOADER_ERROR!#") )
				return;
			String czVisibleText = response;
			// Example: "x<message><![CDATA[Done]]></message>" gives "Done". Each cut is applied
			// only when its marker is found after position 0; otherwise the whole reply is shown.
			int iPos = czVisibleText.indexOf("<message><![CDATA[");
			if ( iPos > 0 )
				czVisibleText = czVisibleText.substring(iPos+"<message><![CDATA[".length());
			iPos = czVisibleText.indexOf("]]></message>");
			if ( iPos > 0 )
				czVisibleText = czVisibleText.substring(0, iPos);
			viewResponse.setText(czVisibleText);
			// The reply is lower-cased before the test, so "<RESULT>1</RESULT>" also counts as
			// success.
			if ( response.toLowerCase().contains("<result>1</result>") )
			{
				viewResponse.setTextColor(Color.GREEN);
				String typedUsername = viewUsername.getText().toString().trim();
				String typedPassword = viewPassword.getText().toString().trim();
				// We will pre-fill these values on the login dialog, so save them
				try {(getActivity().getSharedPreferences("accountdata", 0)).edit().putString("username", typedUsername).commit();}
				catch (Exception e) {}
				// Only the EncryptAscii form of the password is written to preferences; the
				// username is stored as typed (trimmed).
				try {(getActivity().getSharedPreferences("accountdata", 0)).edit().putString("password", nvkStrings.EncryptAscii(typedPassword)).commit();}
				catch (Exception e) {}
				// Save credentials to variables so that new main activity will read them when ready
				((NewMain)getActivity()).autologinUsername = typedUsername;
				((NewMain)getActivity()).autologinPassword = typedPassword;
				// Log the newly registered user in automatically
				Map<String, String> name_value_pairs = nvkRemote.GetDefaultNameValuePairs();
				name_value_pairs.put("uuid", nvkGeneral.UniqueDeviceId);
				name_value_pairs.put("username", typedUsername);
				name_value_pairs.put("password", typedPassword);
				name_value_pairs.put("os", "android");
				name_value_pairs.put("app_version", nvkGeneral.getVersionInt(ApplicationClass.context));
				// The login reply goes to NewMain's AutoLoginResponse, not to this dialog, because
				// the dialog is dismissed straight after.
				new nvkRemote().GetServerResponse_Async("https://www.store.example/android/login.php", ((NewMain)getActivity()), "AutoLoginResponse", "POST", name_value_pairs);
				dismiss();
			}
			else
				viewResponse.setTextColor(Color.RED);
		}
		catch(Exception ex)
		{
			nvkErrorHandler.PrintError(ex);
			try {Toast.makeText(ApplicationClass.context, R.string.register_error, Toast.LENGTH_LONG).show();}
			catch(Exception ex2){}
		}
		try {viewProgress.setVisibility(View.GONE);} catch(Exception ex){}
		try {viewBase.setEnabled(true);} catch(Exception ex){}
	}

	/**
	 * Closes the last created instance from anywhere; if none exists, the exception is swallowed.
	 */
	public static void RemoteFinish()
	{
		try {staticThis.dismiss();} catch (Exception ex) {}
	}
}
