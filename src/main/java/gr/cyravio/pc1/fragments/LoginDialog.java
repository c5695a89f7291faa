package gr.cyravio.pc1.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.KeyEvent;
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
import gr.cyravio.pc1.statics.ExtendedFragmentManager;
import gr.cyravio.pc1.statics.SwipeMenu;
import gr.cyravio.pc1.structures.AccountInfo;
import gr.cyravio.statics.nvkActivities;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkGeneral;
import gr.cyravio.statics.nvkKeyboard;
import gr.cyravio.statics.nvkMetrics;
import gr.cyravio.statics.nvkStrings;
import gr.cyravio.views.nvkTextView;

import java.io.InputStream;
import java.util.Map;

/**
 * Login dialog fragment
 */
public class LoginDialog extends DialogFragment {

	// all views
	private static View vLoginDialog;
	private static Button viewLoginButton;
	private static EditText etUsername, etPassword;
	private static nvkTextView tvLoginResponse;
	private static View vLoginProgress;
	
	// object that called the dialog. What we need is to call LoginSuccess() to it
	public static Object dialogCaller;
	
	// static reference used by RemoteFinish()
	private static LoginDialog staticThis;
	
	public static boolean isDialogAlreadyOpened = false;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// Kept so that RemoteFinish can dismiss the latest instance; every new instance overwrites
		// it.
		staticThis = this;
		isDialogAlreadyOpened = true;
		
	    Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);

	    //''''''''''''''''''''' Adds the main layout view to the dialog
	    dialog.addContentView(getActivity().getLayoutInflater().inflate(R.layout.login_base, null), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	    
	    // Opening the dialog always marks the user as logged out and rebuilds the options menu to
	    // match, even before any login attempt.
	    ApplicationClass.isLoggedIn = false;
		getActivity().supportInvalidateOptionsMenu();
		
	    return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		vLoginDialog = inflater.inflate(R.layout.login_base, container, false);	
		GetAllViewsInDialog(vLoginDialog);
		
		// Returning null leaves the dialog's own content from onCreateDialog in place; the layout
		// inflated here only fills the static view fields until onStart rebinds them to the
		// dialog's views.
		return null;
	}
	
	@Override
	public void onStart() {
	    super.onStart();

	    //__________________________________ Gets the final dialog
	    final Dialog d = getDialog();
	    
	    if (d != null) { 
	    	
	    	//_________________________________ gets the master login dialog view object
	    	vLoginDialog = d.findViewById(R.id.login_layout);
		    
	    	//_________________________________ Resize dialog
		    final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

		    final int width = nvkMetrics.DIPS_300;
		    final int height = WindowManager.LayoutParams.WRAP_CONTENT;

		    // Copying the current attributes first keeps the window's other settings; only
		    // gravity, size and flags are then replaced, and flags are overwritten rather than
		    // combined.
		    lp.copyFrom(d.getWindow().getAttributes());
		    lp.gravity = Gravity.CENTER;
		    lp.width = width;
		    lp.height = height;
		    lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN; 
		    d.getWindow().setAttributes(lp);  
		    
		    //_____________________________ creates the views
		    GetAllViewsInDialog(vLoginDialog);
		    
		    //_____________________________ Set title
		    final nvkTextView tvLoginTitle = (nvkTextView) d.findViewById(R.id.login_title);
		    tvLoginTitle.setText(R.string.login_title);
		    
		    //_____________________________ Set the onclick function
		    viewLoginButton.setOnClickListener(new View.OnClickListener() {
		    	@Override
		    	public void onClick(View v) {
		    		// Rebinding here makes LoginButtonClicked read the views of this dialog rather
		    		// than whatever the static field last held.
		    		vLoginDialog = d.findViewById(R.id.login_layout);
		    		LoginButtonClicked();
		    	}
		    });
		    
		    //_____________________________ Recover user data
		    EditText u = (EditText) d.findViewById(R.id.login_username);
		    // Values held in memory win over the saved preferences; an unsaved username falls back
		    // to an empty string.
		    if (u != null) u.setText(ApplicationClass.Username != null ? ApplicationClass.Username : ApplicationClass.context.getSharedPreferences("accountdata", Context.MODE_PRIVATE).getString("username", ""));
		    final EditText p = (EditText) d.findViewById(R.id.login_password);
		    if (p != null) p.setText(ApplicationClass.Password != null ? ApplicationClass.Password : nvkStrings.DecryptAscii(ApplicationClass.context.getSharedPreferences("accountdata", Context.MODE_PRIVATE).getString("password", "")));
		    
		    //_____________________________ On enter in username, go to password
		    u.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Acting only on ACTION_UP makes one Enter press move focus once instead of on
					// both down and up.
					if (event.getAction() == KeyEvent.ACTION_UP) {
						if(keyCode == android.view.KeyEvent.KEYCODE_ENTER) {
							p.requestFocus();
							return true;
						}
					}
					return false;
				}
			});
		    
		    //_____________________________ On enter in password, perform click
		    p.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						if(keyCode == android.view.KeyEvent.KEYCODE_ENTER) {
							viewLoginButton.performClick();
							return true;
						}
					}
					return false;
				}
			});		    
		    
		    //_____________________________ assigns the reset password onclick
		    d.findViewById(R.id.login_reset_password).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ResetPasswordPressed();
				}
			});
	    }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		try {System.gc();} catch (Exception e) {}
		// The open flag is cleared on pause, not on dismiss, so it is also false while the dialog
		// is merely in the background.
		isDialogAlreadyOpened = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try {System.gc();} catch (Exception e) {}
	}
	
	// _______________________________________________ Enables / Disables all the views on this dialog
	public void EnableDisableViews(Boolean enable) {
		try {
			// We may come here from the login popup
			vLoginDialog = getDialog().findViewById(R.id.login_layout);
			GetAllViewsInDialog(vLoginDialog);
			
			viewLoginButton.setEnabled(enable);
			viewLoginButton.setTextColor(getResources().getColor(enable ? R.color.black : R.color.gray));
			if (etUsername != null) etUsername.setEnabled(enable);
			if (etPassword != null) etPassword.setEnabled(enable);;
			
		} catch (Exception e) {
			// do absolutely nothing
		}
	}
	
	/**
	 * This is the login click button for the Login window
	 */
	public void LoginButtonClicked() {
		
		// get all views
		GetAllViewsInDialog(vLoginDialog);
		
		String userName = etUsername.getText().toString();
		String passWord = etPassword.getText().toString();
		
		if (userName.length() == 0) {
			// Only the setText is guarded; the following lines still assume tvLoginResponse is not
			// null.
			if (tvLoginResponse != null) tvLoginResponse.setText(getResources().getString(R.string.login_no_username));
			tvLoginResponse.setTextColor(getResources().getColor(R.color.red));
			etUsername.requestFocus();
			return;
		}
		
		Boolean invalidUsername = false;
		if (userName.split("@").length!=2) invalidUsername = true;
		if (!invalidUsername) {
			int lastDotPos = userName.split("@")[1].lastIndexOf(".");
			if (lastDotPos <= 0 || lastDotPos >= (userName.split("@")[1].length() - 1)) invalidUsername = true;
		}
		if (invalidUsername) {
			if (tvLoginResponse != null) tvLoginResponse.setText(getResources().getString(R.string.login_invalid_username));
			tvLoginResponse.setTextColor(getResources().getColor(R.color.red));
			etUsername.requestFocus();
			return;
		}

		if (passWord.length() == 0) {
			if (tvLoginResponse != null) tvLoginResponse.setText(getResources().getString(R.string.login_no_password));
			tvLoginResponse.setTextColor(getResources().getColor(R.color.red));
			etPassword.requestFocus();
			return;
		}
		
		// show progress dialog
		try {vLoginProgress.setVisibility(View.VISIBLE);} catch (Exception e) {}
		
		// show the message
		try {
			tvLoginResponse.setText(getString(R.string.login_please_wait));
			tvLoginResponse.setTextColor(getResources().getColor(R.color.black));
		} catch (Exception e) {}
		
		// gray out everything
		EnableDisableViews(false);
		
		// send a login request
		Map<String, String> name_value_pairs = nvkRemote.GetDefaultNameValuePairs();
		name_value_pairs.put("uuid", nvkGeneral.UniqueDeviceId);
		name_value_pairs.put("username", userName);
		name_value_pairs.put("password", passWord);
		name_value_pairs.put("os", "android");
		name_value_pairs.put("app_version", nvkGeneral.getVersionInt(ApplicationClass.context));
		
		// The response is delivered by name to LoginRequestResponse on this object, so renaming
		// that method breaks the callback.
		new nvkRemote().GetServerResponse_Async("https://www.shop.example/android/login.php", this, "LoginRequestResponse", "POST", name_value_pairs);
		
	}
	
	/**
	 * This is the on-response Login request after the button Login was
	 * clicked. The server has sent Login information, so we do the following...
	 */
	public void LoginRequestResponse(String response) {
		boolean loginFailed = false;
		Exception err = null;
		
		try {
			
			// Be sure that the login status is logged out
			ApplicationClass.isLoggedIn = false;
			
			// If our router errored, the login failed
			if (nvkStrings.NullToEmpty(response).equals("#!DOWNLOADER_ERROR!#")) {
				throw new Exception("Login request failed");
			}		

			InputStream inputStream = nvkRemote.ConvertResponseToInputStream(response);
			parseLoginResponse(inputStream);
			
		} catch (Exception e) {
			loginFailed = true;
			err = e;
		}
		
		if (loginFailed) {
			
			nvkErrorHandler.PrintError(err);
			ApplicationClass.isLoggedIn = false;
			
			try {Toast.makeText(nvkActivities.currentActivity, getString(R.string.login_error), Toast.LENGTH_SHORT).show();} catch (Exception e) {}
			try {tvLoginResponse.setText("");} catch (Exception e) {}
			EnableDisableViews(true);
			loginFailed = false;
		}
		
		// Reached after parsing and after failures.
		try {vLoginProgress.setVisibility(View.GONE);} catch (Exception e) {}
	}
	
	/**
	 * Parses the InputStream that holds the Login XML response
	 */
	private void parseLoginResponse(InputStream inputStream) {
		
		// A null result means the server returned no account data; a non-empty message means a
		// server-side error.
		AccountInfo info = new AccountInfo().createFromXML(inputStream);
		
		// If info == null, no account information was returned
		if (info == null) {
			// No login, inform the user
			Toast.makeText(nvkActivities.currentActivity, R.string.login_no_login, Toast.LENGTH_LONG).show();
			// Empty out the message box
			try {tvLoginResponse.setText("");} catch (Exception e) {}
			
			EnableDisableViews(true);
		}
		
		// If the message is not empty, we have an error
		else if (info.message.length() > 0) {
			
			try {
				tvLoginResponse.setText(info.message);
				tvLoginResponse.setTextColor(getResources().getColor(R.color.red));
			} catch (Exception e) {}
			
			try {etUsername.requestFocus();}  catch (Exception e) {}
			
			EnableDisableViews(true);
		}
		
		// Logged successfully
		else {
			
			// Set message 
			try {
				tvLoginResponse.setText(getString(R.string.login_updating_account_data));
				tvLoginResponse.setTextColor(getResources().getColor(R.color.green));
			} catch (Exception e) {}
			
			// Show progress bar
			try {vLoginProgress.setVisibility(View.VISIBLE);} catch (Exception e) {}
			
			// Save username and password into the class
			ApplicationClass.Username = etUsername.getText().toString();
			ApplicationClass.Password = etPassword.getText().toString();

			// Change login status to true
			ApplicationClass.isLoggedIn = true;
			
			// Saves any data related to account
			info.SaveDataLocally();
			
			// Hide progress bar
			try {vLoginProgress.setVisibility(View.GONE);} catch (Exception e) {}
			
			// Logged on message
			Toast.makeText(nvkActivities.currentActivity, R.string.login_account_updated, Toast.LENGTH_LONG).show();
			// Dismissal and caller notification run only on a successful login.
			DismissThisDialog();
		}
	}
	
	/**
	 * Closes the dialog and notifies the caller and the open screens
	 */
	private void DismissThisDialog() {
		
		// Close this dialog
		dismiss();
		
		// Call the login success on the object that initalized this dialog
		try {dialogCaller.getClass().getMethod("LoginSuccess").invoke(dialogCaller);} catch (Exception e) {}
		// Refresh the orders screen if it is showing
		try { if (ExtendedFragmentManager.currentFragment.getClass() == OrdersScreen.class) ((OrdersScreen)ExtendedFragmentManager.fragmentManager.findFragmentByTag("orders")).GetOrdersFromServer(); } catch (Exception e) {}
		
		// Refresh the wishlist if it is showing
		try { if (ExtendedFragmentManager.currentFragment.getClass() == WishlistFragment.class) {
			WishlistFragment fragment = (WishlistFragment)ExtendedFragmentManager.fragmentManager.findFragmentByTag("wishlist"); 
			fragment.performUpdateData(false);
		}} catch (Exception e) {}
		
		// Update and hide the menu
		try {
			SwipeMenu.updateMenuItems();
			if (SwipeMenu.isShowingMenu) SwipeMenu.toggleMenu();
		} catch (Exception e) {}
		
		// close keyboard
		try {nvkKeyboard.HideKeyboard(tvLoginResponse);} catch (Exception e) {}
		
	}
	/**
	 * This gets the username, password, response message, progress and login button views
	 */
	public void GetAllViewsInDialog(View baseView) {
		etUsername = (EditText)baseView.findViewById(R.id.login_username);
		etPassword = (EditText)baseView.findViewById(R.id.login_password);
		tvLoginResponse = (nvkTextView)baseView.findViewById(R.id.login_response);
		vLoginProgress = baseView.findViewById(R.id.login_progress);
		viewLoginButton = (Button)baseView.findViewById(R.id.login_login_button);		
	}
	
	
	/**
	 * This is triggered when a reset password button was pressed.
	 * We show a dialog where we ask for a confirmation
	 * to reset the password to the requested email
	 */
	private void ResetPasswordPressed() {
		
		try {
			
			// get all views of the set
			GetAllViewsInDialog(vLoginDialog);	
			
			String userName = etUsername.getText().toString();
			
			// Check for no username
			if (userName.length() == 0) {
				if (tvLoginResponse != null) tvLoginResponse.setText(getResources().getString(R.string.login_no_username));
				tvLoginResponse.setTextColor(getResources().getColor(R.color.red));
				etUsername.requestFocus();
				return;
			}
			
			// Check for a wrong username
			if (!nvkStrings.isValidEmail(userName)) {
				if (tvLoginResponse != null) tvLoginResponse.setText(getResources().getString(R.string.login_invalid_username));
				tvLoginResponse.setTextColor(getResources().getColor(R.color.red));
				etUsername.requestFocus();
				return;				
			}
			
			// Dialog 
			AlertDialog dialogEmail = new AlertDialog.Builder(nvkActivities.currentActivity)
				.setMessage(getString(R.string.login_reset_password_message))
				.setPositiveButton(getString(R.string.goon), null)
				.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create();
			
			dialogEmail.show();
			
			// Override the default / dialog behaviour
			// This will not close the dialog after pressing "Go on"
			Button viewContinue = dialogEmail.getButton(AlertDialog.BUTTON1);
			viewContinue.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					// The click runs on the UI thread, which already has a Looper, so prepare
					// throws there and the empty catch swallows it.
					try {Looper.prepare();} catch (Exception e2) {}
					
					// Link to call
					try {
						Map<String, String> name_value_pairs = nvkRemote.GetDefaultNameValuePairs();
						name_value_pairs.put("uuid", nvkGeneral.UniqueDeviceId);
						name_value_pairs.put("os", "android");
						name_value_pairs.put("app_version", nvkGeneral.getVersionInt(ApplicationClass.context));
						name_value_pairs.put("email", userName);
						name_value_pairs.put("type", "forget_pass");
						
						// This call is synchronous and blocks the thread that handled the click
						// until the server answers.
						String serverResponse = new nvkRemote().GetServerResponse_Sync("https://www.shop.example/android/user_change.php", "POST", name_value_pairs);
						
					    // ___________________________ parse result
					    if (!serverResponse.equals("")) {
					    	
					    	// get message
					    	String serverMessage = "";
					    	int msgStart = serverResponse.indexOf("<message>");
					    	// Greater than zero, not non-negative, so a response that starts with
					    	// "<message>" at index 0 leaves the message empty.
					    	if (msgStart > 0) {
					    		msgStart += "<message>".length();
						    	int msgEnd = serverResponse.indexOf("</message>", msgStart);
						    	if (msgEnd > 0) {
									serverMessage = serverResponse.substring(msgStart, msgEnd);
								}
							}
				    		
					    	// check success
					    	if (serverResponse.contains("<result>1</result>")) {
					    		dialogEmail.dismiss();
					    		new AlertDialog.Builder(nvkActivities.currentActivity)
					    		.setMessage(serverMessage)
					    		.setPositiveButton(getString(R.string.OK),new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
										// Closing the confirmation also closes the login dialog;
										// the user is not logged in, so the caller is not notified.
										dismiss();
									}
								}).create().show();	
							}				    		
					    	
					    	// Fail...
					    	else Toast.makeText(nvkActivities.currentActivity, serverMessage, Toast.LENGTH_LONG).show();
					    }
					    
					} catch (Exception e) { nvkErrorHandler.PrintError(e); }
				}
			});
		
		} catch (Exception e) {nvkErrorHandler.PrintError(e);}	
	}
	
	
	
	/**
	 * Dismisses the most recently created dialog; it does nothing if none was created or it is
	 * already gone.
	 */
	public static void RemoteFinish() {
		try {staticThis.dismiss();} catch (Exception e) {}
	}
	
}
