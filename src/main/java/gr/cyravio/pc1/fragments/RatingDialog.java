/*
 * Shows a dialog where the user picks a grade from 1 to 10 by touching a bar, fills in an email
 * and a message, and posts them to the server. All state is held in static fields, so values set
 * by the three-argument constructor, the status text and the enabled flag remain when an instance
 * is made with the no-arg constructor. onCreateDialog loads the grade saved earlier for the
 * product; onStart binds views through ManageViews, wires the listeners and restores the status.
 * SendButtonClicked disables the inputs and sends asynchronously; RatingResponse shows the reply,
 * saves the grade on success and turns Cancel into Close. Dismissing invokes RatingDialogDismissed
 * on the caller by reflection.
 */
package gr.cyravio.pc1.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import gr.cyravio.objects.nvkRemote;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.objects.ApplicationClass;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkKeyboard;
import gr.cyravio.statics.nvkStrings;
import gr.cyravio.views.nvkTextView;

import java.util.Map;

public class RatingDialog extends DialogFragment
{
	/**
	 * These static references are looked up again by ManageViews in onStart and before sending, so
	 * they point at the views of the dialog currently shown.
	 */
	private static View			viewBase;
	private static EditText	viewSenderEmail;
	private static EditText	viewMessage;
	private static View			viewRate;
	private static nvkTextView	viewStatus;
	private static View			viewProgress;
	private static Button		viewSend;
	private static Button		viewCancel;
	/**
	 * Records whether the inputs are enabled so that onStart can restore that state; it is set
	 * false when sending starts.
	 */
	private static boolean	viewsAreEnabled		= true;
	private static String		productId;
	private static String		senderEmail;
	/**
	 * Grade saved earlier for productId in the "rating" preferences, or 0 when there is none.
	 */
	private static int			oldRate;
	private static String		statusText;
	// ---------------------------------------------------------------------------------------------------------
	private static Object	caller;
	private static final int MAX_MESSAGE_CHARACTERS = 500;
	// ---------------------------------------------------------------------------------------------------------
	public RatingDialog()
	{
	}
	// ---------------------------------------------------------------------------------------------------------
	public RatingDialog(String productId, String senderEmail, Object caller)
	{
		// Resets the shared static state for a new product and caller.
		RatingDialog.productId = productId;
		RatingDialog.senderEmail = senderEmail;
		RatingDialog.caller = caller;
		viewsAreEnabled = true;
		statusText = "";
	}
	// ---------------------------------------------------------------------------------------------------------
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		builder.setTitle("");
		builder.setView(inflater.inflate(R.layout.dialog_rating, null));
		// Not cancelable, so it can be closed only through the cancel button, which also notifies
		// the caller.
		setCancelable(false);
		try
		{
			// The product id is the preference key; any failure falls back to 0.
			oldRate = ApplicationClass.context.getSharedPreferences("rating", Context.MODE_PRIVATE).getInt(
					productId, 0);
		}
		catch(Exception e)
		{
			oldRate = 0;
		}
		return builder.create();
	}
	// ---------------------------------------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Resizing keeps the text fields visible when the soft keyboard opens.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		viewBase = inflater.inflate(R.layout.dialog_rating, container, false);
		// Returning null leaves the AlertDialog's own content in place; views are then taken from
		// the dialog in ManageViews.
		return null;
	}
	// ---------------------------------------------------------------------------------------------------------
	@Override
	public void onStart()
	{
		super.onStart();
		try
		{
			// Must run first, since every line below uses the fields it assigns.
			ManageViews();
			/*
			 * Fill in the sender e-mail if empty and focus it
			 */
			if(senderEmail != null && viewSenderEmail.getText().toString().equals(""))
			{
				viewSenderEmail.setText(senderEmail);
			}
			if(viewSenderEmail.isEnabled())
			{
				viewSenderEmail.requestFocus();
			}
			InputFilter[] fArray = new InputFilter[1];
			fArray[0] = new InputFilter.LengthFilter(MAX_MESSAGE_CHARACTERS);
			// Caps the message at MAX_MESSAGE_CHARACTERS characters.
			viewMessage.setFilters(fArray);
			/** SEND BUTTON OnClickListener **/
			viewSend.setOnClickListener(null);
			viewSend.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Takes the root of the clicked button so that the later keyboard hiding acts
					// on the current window.
					viewBase = v.getRootView();
					SendButtonClicked();
				}
			});
			/** CANCEL BUTTON OnClickListener **/
			viewCancel.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					DismissThisDialog();
				}
			});
			// Set old rate
			final TextView viewRateValueText = (TextView) viewBase
					.findViewById(R.id.rating_dialog_rating_value_text);
			viewRateValueText.setText(String.valueOf(oldRate));
			
			final View viewRateValue = viewBase.findViewById(R.id.rating_dialog_rating_value);
			
			// Retries through post until the bar has a measured width; a bar 400 wide with an old
			// grade of 7 gets a filled width of 280.
			viewRate.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						if(viewRate.getMeasuredWidth() > 0)
						{
							viewRateValue.getLayoutParams().width = (int) (viewRate.getMeasuredWidth() * (oldRate / 10f));
						}
						else
						{
							viewRate.post(this);
						}
					}
					catch(Exception e)
					{
						nvkErrorHandler.PrintError(e);
					}
				}
			}, 0);
			
			
			/** STAR RATING OnTouchListener **/
			viewRate.setOnTouchListener(new OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					try
					{
						// One block is a tenth of the bar width, one per grade point.
						float block = v.getMeasuredWidth() / 10;
						float curX;
						float isLessThan = event.getX();
						if(isLessThan < 0)
						{
							isLessThan = 0;
						}
						// A touch within half a block of the right edge snaps to the full width;
						// with width 500 and block 50, x of 480 becomes 500 and gives grade 10.
						if(isLessThan > (float) v.getMeasuredWidth() - block / 2f)
						{
							isLessThan = v.getMeasuredWidth() - 0;
						}
						if(isLessThan > v.getMeasuredWidth() + 1)
						{
							isLessThan = v.getMeasuredWidth() + 1;
						}
						curX = isLessThan;
						int curSelect = (int) (curX / block);
						// Clamps the grade to 1–10, so a touch at the far left still gives 1.
						if(curSelect <= 0)
						{
							curSelect = 1;
						}
						if(curSelect > 10)
						{
							curSelect = 10;
						}
						// The tag holds the chosen grade; SendButtonClicked refuses to send while
						// it is null, so the user must touch the bar even when an old grade is
						// shown.
						v.setTag(curSelect);
						viewRateValue.getLayoutParams().width = (int) (curSelect * block);
						viewRateValue.requestLayout();
						viewRateValueText.setText(String.valueOf(curSelect));
					}
					catch(Exception e)
					{
						nvkErrorHandler.PrintError(e);
					}
					// Consuming the event keeps move events coming while the finger slides.
					return true;
				}
			});
			/** SHOW STATUS **/
			viewStatus.setText(statusText);
			// Restores the enabled state and status that were set before the dialog was rebuilt.
			EnableDisableViews(viewsAreEnabled);
			if(!viewsAreEnabled) // Show close button only
			{
				viewCancel.setEnabled(true);
				viewCancel.setTextColor(Color.WHITE);
				viewCancel.setText(getString(R.string.rating_dialog_close_button));
				viewSend.setVisibility(View.GONE);
			}
		}
		catch(Exception e)
		{
			nvkErrorHandler.PrintError(e);
		}
	}
	// ---------------------------------------------------------------------------------------------------------
	@Override
	public void onPause()
	{
		super.onPause();
		try
		{
			System.gc();
		}
		catch(Exception e)
		{
		}
	}
	// ---------------------------------------------------------------------------------------------------------
	@Override
	public void onResume()
	{
		super.onResume();
		try
		{
			System.gc();
		}
		catch(Exception e)
		{
		}
	}
	// ---------------------------------------------------------------------------------------------------------
	private void ManageViews()
	{
		try
		{
			// Views are found in the AlertDialog, since onCreateView supplies no view; on failure
			// the fields keep their earlier values.
			viewBase = ((AlertDialog) getDialog()).findViewById(R.id.rating_dialog_base);
			viewSenderEmail = (EditText) viewBase.findViewById(R.id.rating_dialog_sender_email);
			viewMessage = (EditText) viewBase.findViewById(R.id.rating_dialog_message);
			viewStatus = (nvkTextView) viewBase.findViewById(R.id.rating_dialog_status);
			viewSend = (Button) viewBase.findViewById(R.id.rating_dialog_send_button);
			viewCancel = (Button) viewBase.findViewById(R.id.rating_dialog_cancel_button);
			viewRate = viewBase.findViewById(R.id.rating_dialog_rating_overlay);
		}
		catch(Exception e)
		{
		}
	}
	// ---------------------------------------------------------------------------------------------------------
	public void EnableDisableViews(Boolean enable)
	{
		// Stored before the view calls so that the flag is kept even if a view is missing.
		viewsAreEnabled = enable;
		try
		{
			viewSend.setEnabled(enable);
			viewSend.setTextColor(enable ? Color.BLACK : Color.GRAY);
			viewCancel.setEnabled(enable);
			viewCancel.setTextColor(enable ? Color.WHITE : Color.GRAY);
			viewSenderEmail.setEnabled(enable);
			viewMessage.setEnabled(enable);
		}
		catch(Exception e)
		{
		}
	}
	// ---------------------------------------------------------------------------------------------------------
	public void SendButtonClicked()
	{
		try
		{
			// Rebinds the views in case the dialog was rebuilt since onStart.
			ManageViews();
			// Without a touched grade an error status is shown and nothing is sent.
			if(viewRate.getTag() == null)
			{
				statusText = getString(R.string.rating_dialog_no_rate);
				viewStatus.setText(statusText);
				viewStatus.setTextColor(Color.RED);
				viewStatus.setVisibility(View.VISIBLE);
			}
			else
			{
				/* HIDE KEYBOARD */
				try
				{
					// The keyboard is hidden after a 500 ms delay.
					viewBase.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							nvkKeyboard.HideKeyboard(viewBase);
						}
					}, 500);
				}
				catch(Exception e)
				{
				}
				/* DISABLE ALL VIEWS UNTIL DONE */
				EnableDisableViews(false);
				try
				{
					statusText = getString(R.string.rating_dialog_sending);
					viewStatus.setText(statusText);
					viewStatus.setVisibility(View.VISIBLE);
				}
				catch(Exception e)
				{
				}
				/* SHOW PROGRESS BAR */
				try
				{
					viewProgress.setVisibility(View.VISIBLE);
				}
				catch(Exception e)
				{
				}
				/* Define name value pairs */
				Map<String, String> name_value_pairs = nvkRemote.GetDefaultNameValuePairs();
				name_value_pairs.put("email", viewSenderEmail.getText().toString());
				name_value_pairs.put("review", viewMessage.getText().toString());
				name_value_pairs.put("kodikos", nvkStrings.NullToEmpty(productId));
				// The grade is taken from the touch tag, and the old grade is sent with it as
				// well.
				name_value_pairs.put("grade", viewRate.getTag().toString());
				name_value_pairs.put("old_grade", String.valueOf(oldRate));
				/*
				 * Send asynchronously; RatingResponse receives the server's response
				 */
				new nvkRemote().GetServerResponse_Async("https://www.shop.example/android/comments_add.php", this,
						"RatingResponse", "POST", name_value_pairs);
			}
		}
		catch(Exception e)
		{
			nvkErrorHandler.PrintError(e);
		}
	}
	//---------------------------------------------------------------------------------------------------------
	public void RatingResponse(String response)
	{
		boolean isResultOK = false;
		// This marker string marks a failed download and is replaced by the localized error text.
		if(nvkStrings.NullToEmpty(response).equals("#!DOWNLOADER_ERROR!#"))
		{
			response = getString(R.string.rating_dialog_sent_error);
		}
		else
		{
			// Success means "<result>1</result>" appears anywhere in the reply; for
			// "<message><![CDATA[Thanks]]></message>", "Thanks" is shown, and a reply without
			// message tags is shown as it is.
			isResultOK = response.contains("<result>1</result>");
			if(response.contains("<message><![CDATA[") && response.contains("]]></message>"))
			{
				response = response.substring(response.indexOf("<message><![CDATA[") + "<message><![CDATA[".length(),
						response.indexOf("]]></message>"));
			}
		}
		try
		{
			viewStatus.setText(response);
		}
		catch(Exception e)
		{
		}
		try
		{
			viewStatus.setTextColor(isResultOK ? this.getResources().getColor(R.color.green_thankyou_share_mail)
					: Color.RED);
		}
		catch(Exception e)
		{
		}
		try
		{
			viewProgress.setVisibility(View.GONE);
		}
		catch(Exception e)
		{
		}
		try
		{
			// Both buttons are re-enabled whatever the outcome, so the user can retry or close.
			viewCancel.setEnabled(true);
		}
		catch(Exception e)
		{
		}
		try
		{
			viewSend.setEnabled(true);
		}
		catch(Exception e)
		{
		}
		if(isResultOK)
		{
			try
			{
				// The saved grade becomes oldRate the next time this product's dialog opens.
				ApplicationClass.context.getSharedPreferences("rating", Context.MODE_PRIVATE).edit()
						.putInt(productId, Integer.valueOf(viewRate.getTag().toString())).commit();
			}
			catch(Exception e)
			{
			}
			try
			{
				viewCancel.setEnabled(true);
				viewCancel.setTextColor(Color.WHITE);
				viewCancel.setText(getString(R.string.rating_dialog_close_button));
			}
			catch(Exception e)
			{
			}
			try
			{
				viewSend.setVisibility(View.GONE);
			}
			catch(Exception e)
			{
			}
		}
	}
//---------------------------------------------------------------------------------------------------------
	private void DismissThisDialog()
	{
		// Dismisses first; the keyboard is hidden afterwards through the stored base view.
		dismiss();
		try
		{
			viewBase.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					nvkKeyboard.HideKeyboard(viewBase);
				}
			}, 500);
		}
		catch(Exception e1)
		{
		}
		try
		{
			// The caller needs a public no-argument RatingDialogDismissed method; if it has none,
			// the exception is only printed.
			caller.getClass().getMethod("RatingDialogDismissed").invoke(caller);
		}
		catch(Exception e)
		{
			nvkErrorHandler.PrintError(e);
		}
	}
//---------------------------------------------------------------------------------------------------------
}
