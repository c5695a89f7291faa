/*
 * Dialog that lets the user recommend a product by email: it checks the sender name, sender email
 * and up to five comma-separated recipients, then posts them with the product id to the store's
 * suggestion endpoint. Every view reference and all state live in static fields, so the argument
 * constructor sets up a session and a recreated instance (built with the no-argument constructor)
 * carries on with the same status text and enabled flag. onStart rebinds the views and restores
 * that state. SendButtonClicked validates and sends, and SendEmailResponse shows the outcome and
 * turns Cancel into Close. SpinnerDismissed appends picked recipients from outside without an
 * instance.
 */
package gr.cyravio.pc1.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import gr.cyravio.objects.nvkRemote;
import gr.cyravio.pc1.R;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkKeyboard;
import gr.cyravio.statics.nvkStrings;
import gr.cyravio.views.nvkTextView;

import java.util.Map;

public class SendEmailDialog extends DialogFragment
{
	private static final int MAX_RECIPIENTS = 5;
	private static final int MAX_MESSAGE_CHARACTERS = 500;

	/**
	 * Static rather than per instance, so the values outlive the fragment; the views are rebound
	 * from the current dialog in ManageViews.
	 */
	private static Button viewSend, viewCancel;
	private static View viewBase, viewProgress;
	private static nvkTextView viewStatus;
	private static EditText viewSenderName, viewSenderEmail, viewReceiver, viewMessage;
	private static String productId, senderName, senderEmail, statusText, caller;
	private static boolean viewsAreEnabled = true;
	private static Runnable onClosePressed;

	public SendEmailDialog() {}
	/**
	 * Starts a fresh session: it re-enables the controls and clears any status left from an
	 * earlier send.
	 */
	public SendEmailDialog(String caller, String productId, String senderName, String senderEmail, Runnable onClosePressed)
	{
		SendEmailDialog.productId = productId;
		SendEmailDialog.senderName = senderName;
		SendEmailDialog.senderEmail = senderEmail;
		SendEmailDialog.onClosePressed = onClosePressed;
		SendEmailDialog.caller = caller;
		SendEmailDialog.viewsAreEnabled = true;
		SendEmailDialog.statusText = "";
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setTitle("");
        builder.setView(inflater.inflate(R.layout.dialog_send_email, null));
		// The user cannot dismiss the dialog by tapping outside or pressing back; it closes only
		// through the Cancel/Close button.
		setCancelable(false);
        return builder.create();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		viewBase = inflater.inflate(R.layout.dialog_send_email, container, false);
		// Returning null leaves the AlertDialog's builder view as the content; the viewBase
		// inflated here is replaced when ManageViews looks up send_email_base in the dialog.
		return null;
    }

	@Override
	public void onStart()
	{
		super.onStart();
		try
		{
			// The views exist only once the AlertDialog is shown, so binding happens here rather
			// than in onCreateView.
			ManageViews();
			// Pre-fill anything useful
			if ( senderEmail != null )
				if ( viewSenderEmail.getText().toString().equals("") )
					viewSenderEmail.setText(senderEmail);
			if ( viewSenderEmail.isEnabled() )
				viewSenderEmail.requestFocus();
			// The name is focused after the email, so when both fields are enabled the focus ends
			// on the name field.
			if ( senderName != null )
				if ( viewSenderName.getText().toString().equals("") )
					viewSenderName.setText(senderName);
			if ( viewSenderName.isEnabled() )
				viewSenderName.requestFocus();
			// Pre-set the message text area so as to respect the character limit
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(MAX_MESSAGE_CHARACTERS);
			// Typing stops at 500 characters, so the posted message never exceeds
			// MAX_MESSAGE_CHARACTERS.
			viewMessage.setFilters(FilterArray);
			// Pre-setup the button clicks
			viewSend.setOnClickListener(null);
			viewSend.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// viewBase becomes the root view of the clicked button so that the later
					// keyboard hiding posts to a live view.
					viewBase = v.getRootView();
					SendButtonClicked();
				}
			});
			viewCancel.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					DismissThisDialog();
				}
			});
			// Restores the saved status and enabled state, which lets a recreated dialog show the
			// same progress or result.
			viewStatus.setText(statusText);
			EnableDisableViews(viewsAreEnabled);
			// Disabled controls at start mean a send has begun or finished, so only a Close button
			// is offered.
			if ( !viewsAreEnabled )
			{
				viewCancel.setEnabled(true);
				viewCancel.setTextColor(Color.WHITE);
				viewCancel.setText(getString(R.string.send_email_close_button));
				viewSend.setVisibility(View.GONE);
			}
		}
		catch (Exception e) {nvkErrorHandler.PrintError(e);}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		try {System.gc();} catch(Exception ex) {}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		try {System.gc();} catch(Exception ex) {}
	}

	private void ManageViews()
	{
		try
		{
			// Exceptions are ignored here, so any lookup that fails leaves the earlier static
			// references in place.
			viewBase = ((AlertDialog)getDialog()).findViewById(R.id.send_email_base);
			viewSenderName = (EditText)viewBase.findViewById(R.id.send_email_sender_name);
			viewSenderEmail = (EditText)viewBase.findViewById(R.id.send_email_sender_email);
			viewReceiver = (EditText)viewBase.findViewById(R.id.send_email_receiver);
			viewMessage = (EditText)viewBase.findViewById(R.id.send_email_message);
			viewStatus = (nvkTextView)viewBase.findViewById(R.id.send_email_status);
			viewSend = (Button)viewBase.findViewById(R.id.send_email_send_button);
			viewCancel = (Button)viewBase.findViewById(R.id.send_email_cancel_button);
		}
		catch(Exception ex) {}
	}

	public void EnableDisableViews(Boolean enable)
	{
		// The flag is stored before the view updates, so onStart restores the intended state even
		// if a view call fails.
		viewsAreEnabled = enable;
		try
		{
			viewSend.setEnabled(enable);
			viewSend.setTextColor(enable ? Color.BLACK : Color.GRAY);
			viewCancel.setEnabled(enable);
			viewCancel.setTextColor(enable ? Color.WHITE : Color.GRAY);
			viewSenderName.setEnabled(enable);
			viewSenderEmail.setEnabled(enable);
			viewReceiver.setEnabled(enable);
			viewMessage.setEnabled(enable);
		}
		catch(Exception ex) {}
	}

	/**
	 * Each failed check stores its message in statusText as well as showing it, so a restart
	 * redisplays it.
	 */
	public void SendButtonClicked()
	{
		try
		{
			ManageViews();
			if ( viewSenderName.getText().toString().trim().equals("") )
			{
				statusText = getString(R.string.send_email_no_sender_name);
				viewStatus.setText(statusText);
				viewStatus.setTextColor(Color.RED);
				viewStatus.setVisibility(View.VISIBLE);
				return;
			}
			else if ( viewSenderEmail.getText().toString().trim().equals("") )
			{
				statusText = getString(R.string.send_email_no_sender_email);
				viewStatus.setText(statusText);
				viewStatus.setTextColor(Color.RED);
				viewStatus.setVisibility(View.VISIBLE);
				return;
			}
			else if ( !nvkStrings.isValidEmail(viewSenderEmail.getText().toString()) )
			{
				statusText = getString(R.string.send_email_invalid_sender_email) + " \"" + viewSenderEmail.getText().toString().trim() + "\"";
				viewStatus.setText(statusText);
				viewStatus.setTextColor(Color.RED);
				viewStatus.setVisibility(View.VISIBLE);
				return;
			}
			String receiver = viewReceiver.getText().toString().trim();
			if ( receiver.equals("") )
			{
				statusText = getString(R.string.send_email_no_email);
				viewStatus.setText(statusText);
				viewStatus.setTextColor(Color.RED);
				viewStatus.setVisibility(View.VISIBLE);
				return;
			}
			else
			{
				// Make sure all list emails are correctly formed
				String[] list_of_emails = receiver.split(",");
				if ( list_of_emails.length == 0 )
				{
					statusText = getString(R.string.send_email_invalid_email);
					viewStatus.setText(statusText);
					viewStatus.setTextColor(Color.RED);
					viewStatus.setVisibility(View.VISIBLE);
					return;
				}
				else if ( list_of_emails.length > MAX_RECIPIENTS )
				{
					statusText = getString(R.string.send_email_max_recipients).replace("###", String.valueOf(MAX_RECIPIENTS));
					viewStatus.setText(statusText);
					viewStatus.setTextColor(Color.RED);
					viewStatus.setVisibility(View.VISIBLE);
					return;
				}
				else
				{
					boolean bValid = true;
					for (int i=0; i<list_of_emails.length; i++)
					{
						if ( !nvkStrings.isValidEmail(list_of_emails[i].trim()) )
						{
							statusText = getString(R.string.send_email_invalid_email) + " \"" + list_of_emails[i].trim() + "\"";
							viewStatus.setText(statusText);
							viewStatus.setTextColor(Color.RED);
							viewStatus.setVisibility(View.VISIBLE);
							bValid = false;
							break;
						}
					}
					if ( !bValid )
						return;
				}
			}
			try
			{
				// The keyboard is hidden after 500 ms through the view's message queue rather than
				// immediately.
				viewBase.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						nvkKeyboard.HideKeyboard(viewBase);
					}
				}, 500L);
			}
			catch(Exception ex2) {}

			// Disable all controls
			EnableDisableViews(false);

			try
			{
				// Progress text is shown in green before the request, and SendEmailResponse
				// replaces it when the reply arrives.
				statusText = getString(R.string.send_email_sending) + "<br><br>";
				viewStatus.setText(statusText);
				viewStatus.setTextColor(this.getResources().getColor(R.color.green));
				viewStatus.setVisibility(View.VISIBLE);
			}
			catch(Exception ex){}

			// Show progress bar
			try {viewProgress.setVisibility(View.VISIBLE);}
			catch(Exception ex){}

			// Ready to send
			Map<String, String> name_value_pairs = nvkRemote.GetDefaultNameValuePairs();
			// These values are posted exactly as typed, without the trimming used during
			// validation.
			name_value_pairs.put("myname", viewSenderName.getText().toString());
			name_value_pairs.put("myemail", viewSenderEmail.getText().toString());
			name_value_pairs.put("email", viewReceiver.getText().toString());
			name_value_pairs.put("msg", viewMessage.getText().toString());
			name_value_pairs.put("orderids", productId);
			name_value_pairs.put("caller", caller);
			// The reply comes back through the public method SendEmailResponse.
			new nvkRemote().GetServerResponse_Async("https://www.store.example/suggest.phtml", this, "SendEmailResponse", "POST", name_value_pairs);
		}
		catch(Exception ex) {nvkErrorHandler.PrintError(ex);}
	}

	/**
	 * The controls are not re-enabled here, so viewsAreEnabled stays false and a later onStart
	 * still shows only Close.
	 */
	public void SendEmailResponse(String response)
	{
		if ( (nvkStrings.NullToEmpty(response)).equals("#!DOWNLOADER_ERROR!#") )
			statusText = "<font color='red'>" + getString(R.string.send_email_send_failed) + "</font><br>";
		else
			statusText = response + "<br><br>" + getString(R.string.send_email_sent_completed);
		try {viewStatus.setText(statusText);} catch(Exception ex) {}
		try {viewProgress.setVisibility(View.GONE);} catch(Exception ex) {}
		try
		{
			viewCancel.setEnabled(true);
			viewCancel.setTextColor(Color.WHITE);
			viewCancel.setText(getString(R.string.send_email_close_button));
		}
		catch(Exception ex) {}
		try {viewSend.setVisibility(View.GONE);} catch(Exception ex) {}
	}

	public static void SpinnerDismissed()
	{
		try
		{
			String recipient = "";
			for (int i=0; i<SpinnerDialog.SpinnerListItems.size(); i++)
			{
				recipient += (i>0?", ":"") + SpinnerDialog.SpinnerListItems.get(i).Title;
			}
			String recipients = viewReceiver.getText().toString().trim();
			recipients += (recipients.length()>0?", ":"") + recipient;
			viewReceiver.setText(recipients);
		}
		catch(Exception ex) {nvkErrorHandler.PostError(ex);}
	}

	/**
	 * Hiding the keyboard waits 500 ms and the caller's callback waits 100 ms, both posted to
	 * viewBase, while the dismissal itself happens at once.
	 */
	private void DismissThisDialog()
	{
		// Hide the keyboard a little later
		try
		{
			viewBase.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					nvkKeyboard.HideKeyboard(viewBase);
				}
			}, 500L);
		}
		catch(Exception ex2) {}
		// Let the caller react to the dialog closing
		try {viewBase.postDelayed(onClosePressed, 100L);}
		catch(Exception ex2) {}
		// Dismissing does not reset the static fields; the next session relies on the argument
		// constructor to clear them.
		dismiss();
	}

}
