package gr.cyravio.statics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import gr.cyravio.controls.R;
import gr.cyravio.views.nvkDatePicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/****************************************************************************************************/
/*
 * dialogs & alerts omnibus
 * 
 */
public class nvkDialogs {

	/**
	 * Every MessageBox overload overwrites this field, so it only ever refers to the most recently
	 * created box. The full overload sets it to null when creation fails.
	 */
	public static AlertDialog dlgMessageBox = null;
	public static String DEFAULT_PROGRESS_TEXT = "";

	/**
	 * Dismiss errors are swallowed so the static reference is still cleared, for example when the
	 * dialog's window is already gone or the field is already null.
	 */
	private static final Runnable dismissRunnable = new Runnable() {
		public void run() {
			// When the "OK" overloads pass this as the positive action, it dismisses whichever
			// dialog dlgMessageBox holds at click time, which may be a newer box than the one
			// clicked.
			try { dlgMessageBox.dismiss(); } catch (Exception ex) { }
			dlgMessageBox = null;
		}
	};


	////////////////////////////////////////////////////////////
	// simple "OK" messagebox

	/**
	 * method for displaying a simple message box with a "OK" button
	 * 
	 * @param activity -the activity this is called from
	 * @param strTitle -the title of the messagebox
	 * @param strMessage the message
	 * @return
	 */
	public static AlertDialog MessageBox(final Activity activity, int strTitle, int strMessage) {
		// getString throws for an invalid resource id before the dialog is built, so the exception
		// reaches the caller instead of being printed.
		dlgMessageBox = nvkDialogs.MessageBox(
			activity
			, activity.getString(strTitle)
			, activity.getString(strMessage)
		);

		return dlgMessageBox;
	}

	/**
	 * method for displaying a simple message box with a "OK" button
	 * 
	 * @param activity -the activity this is called from
	 * @param strTitle -the title of the messagebox
	 * @param strMessage the message
	 * @return
	 */
	public static AlertDialog MessageBox(final Activity activity, String strTitle, String strMessage) {
		// A null negative text means no negative button is added, so the box has a single button.
		dlgMessageBox = nvkDialogs.MessageBox(
			activity
			, strTitle
			, strMessage
			, "OK"
			, null
			, dismissRunnable
			, null
		);

		return dlgMessageBox;
	}

	/**
	 * method for displaying a simple message box with a "OK" button
	 * 
	 * @param activity -the activity this is called from
	 * @param strTitle -the title of the messagebox
	 * @param strMessage the message
	 * @param messageIcon small icon near the text
	 * @return
	 */
	public static AlertDialog MessageBox(final Activity activity, int strTitle, int strMessage, final Drawable messageIcon) {
		dlgMessageBox = nvkDialogs.MessageBox(
			activity
			, activity.getString(strTitle)
			, activity.getString(strMessage)
			, messageIcon
		);

		return dlgMessageBox;
	}

	/**
	 * method for displaying a simple message box with a "OK" button
	 * 
	 * @param activity -the activity this is called from
	 * @param strTitle -the title of the messagebox
	 * @param strMessage the message
	 * @return
	 */
	public static AlertDialog MessageBox(final Activity activity, String strTitle, String strMessage, final Drawable messageIcon) {
		dlgMessageBox = nvkDialogs.MessageBox(
			activity
			, strTitle
			, strMessage
			, "OK"
			, null
			, dismissRunnable
			, null
			, messageIcon
		);

		return dlgMessageBox;
	}


	////////////////////////////////////////////////////////////
	// positive bottom text + action

	/**
	 * method for displaying a messagebox with a custom positive bottom text and code
	 * 
	 * @param activity -the activity this is called from
	 * @param strTitle -the title of the messagebox
	 * @param strMessage the message
	 * @param nPositiveButtomText the positive bottom text
	 * @param positiveButtonRunnable the code that will be executed when "OK" is pressed
	 * @return
	 */
	public static AlertDialog MessageBox(final Activity activity, int strTitle, int strMessage, int nPositiveButtomText, final Runnable positiveButtonRunnable) {
		dlgMessageBox = nvkDialogs.MessageBox(
			activity
			, activity.getString(strTitle)
			, activity.getString(strMessage)
			, activity.getString(nPositiveButtomText)
			, positiveButtonRunnable
		);

		return dlgMessageBox;
	}

	/**
	 * method for displaying a messagebox with a custom positive bottom text and code
	 * 
	 * @param activity -the activity this is called from
	 * @param strTitle -the title of the messagebox
	 * @param strMessage the message
	 * @param positiveButtomText the positive bottom text
	 * @param positiveButtonRunnable the code that will be executed when "OK" is pressed
	 * @return
	 */
	public static AlertDialog MessageBox(final Activity activity, String strTitle, String strMessage, String positiveButtomText, final Runnable positiveButtonRunnable) {
		dlgMessageBox = nvkDialogs.MessageBox(
			activity
			, strTitle
			, strMessage
			, positiveButtomText
			, null
			, positiveButtonRunnable
			, null
		);

		return dlgMessageBox;
	}


	////////////////////////////////////////////////////////////
	// positive + negative bottom

	/**
	 * method for displaying a messagebox with a custom positive/negative bottom text and code
	 * 
	 * @param activity -the activity this is called from
	 * @param strTitle -the title of the messagebox
	 * @param strMessage the message
	 * @param positiveButtomText the positive bottom text
	 * @param negativeButtomText the negative bottom text
	 * @param positiveButtonRunnable the code that will be executed when the positive button is pressed, can be null
	 * @param negativeButtonRunnable the code that will be executed when the negative button is pressed, can be null
	 * @return
	 */
	public static AlertDialog MessageBox(
		final Activity activity
		, String strTitle
		, String strMessage
		, String positiveButtomText, String negativeButtomText
		, final Runnable positiveButtonRunnable
		, final Runnable negativeButtonRunnable
	) {
		dlgMessageBox = nvkDialogs.MessageBox(
			activity
			, strTitle
			, strMessage
			, positiveButtomText, negativeButtomText
			, positiveButtonRunnable
			, negativeButtonRunnable
			, null
		);

		return dlgMessageBox;
	}

	/**
	 * method for displaying a messagebox with a custom positive/negative bottom text and code
	 * 
	 * @param activity -the activity this is called from
	 * @param strTitle -the title of the messagebox
	 * @param strMessage the message
	 * @param positiveButtomText the positive bottom text
	 * @param negativeButtomText the negative bottom text
	 * @param positiveButtonRunnable the code that will be executed when the positive button is pressed, can be null
	 * @param negativeButtonRunnable the code that will be executed when the negative button is pressed, can be null
	 * @return
	 */
	public static AlertDialog MessageBox(
			final Activity activity
			, String strTitle
			, String strMessage
			, String positiveButtomText, String negativeButtomText
			, final Runnable positiveButtonRunnable
			, final Runnable negativeButtonRunnable
			, final Drawable messageIcon
		) {

		dlgMessageBox = nvkDialogs.MessageBox(
				activity
				, strTitle
				, strMessage
				, positiveButtomText, negativeButtomText
				, positiveButtonRunnable
				, negativeButtonRunnable
				, messageIcon
				, null
			);

		return dlgMessageBox;
	}

	/**
	 * method for displaying a messagebox with all parameters possible
	 * 
	 * @param activity the current activity
	 * @param strTitle the title to be shown, if not null/empty
	 * @param strMessage the message to be shown, if not null/empty
	 * @param positiveButtomText the text of the positive button, if not null/empty
	 * @param negativeButtomText the text of the negative button, if not null/empty
	 * @param positiveButtonRunnable the on-click code of the positive button, if not null
	 * @param negativeButtonRunnable the on-click code of the negative button, if not null
	 * @param messageIcon a icon to be shown next to the message text, if not null
	 * @param layoutDetail a custom layout, if not null
	 * @return
	 */
	public static AlertDialog MessageBox(
		final Activity activity
		, String strTitle
		, String strMessage
		// button allocation: first = right(positive), second = left(negative)
		, String positiveButtomText, String negativeButtomText
		, final Runnable positiveButtonRunnable
		, final Runnable negativeButtonRunnable
		, final Drawable messageIcon
		, View layoutDetail
	) {
		// If building or showing fails, the error is printed and null is returned. dlgMessageBox
		// may still refer to the half-built dialog.
		try {
			// create dialog
			dlgMessageBox = new AlertDialog.Builder(activity).create();			

			// set icon
			if (messageIcon != null)
				dlgMessageBox.setIcon(messageIcon);

			// set title
			if (!nvkStrings.NullToEmpty(strTitle).equals(""))
				dlgMessageBox.setTitle(strTitle);

			// set message
			if (!nvkStrings.NullToEmpty(strMessage).equals(""))
				dlgMessageBox.setMessage(Html.fromHtml(strMessage));

			// positive

			if (!nvkStrings.NullToEmpty(positiveButtomText).equals("")) {
				// The listener always calls the runnable, even when it is null. A null action then
				// throws a NullPointerException, which is caught and printed, and the button still
				// closes the dialog.
				dlgMessageBox.setButton(AlertDialog.BUTTON_POSITIVE, positiveButtomText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							positiveButtonRunnable.run();
						}
						catch (Exception ex) {
							nvkErrorHandler.PrintError(ex);												
						}
					}
				});
			}

			// negative

			if (!nvkStrings.NullToEmpty(negativeButtomText).equals("")) {
				// A null negative runnable takes the same path as a null positive one: the
				// exception is printed and the button still dismisses.
				dlgMessageBox.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButtomText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							negativeButtonRunnable.run();
						}
						catch (Exception ex) {
							nvkErrorHandler.PrintError(ex);												
						}
					}
				});
			}

			// set content
			if (layoutDetail != null)
				dlgMessageBox.addContentView(
					layoutDetail
					, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT
						, LinearLayout.LayoutParams.WRAP_CONTENT
					)
				);

			// show dialog
			dlgMessageBox.show();

		}
		catch (Exception ex) {
			// Callers must handle a null return. No dialog is shown in that case.
			nvkErrorHandler.PrintError(ex);
			return null;
		}

		return dlgMessageBox;
	}


	////////////////////////////////////////////////////////////
	// DressedMessageBox

	/**
	 * 
	 * @param activity the current activity
	 * @param layout_id the id of the layout of this messagebox
	 * @param title the title of the messagebox. can be null
	 * @param message the message of the messagebox. can be null
	 */
	public static Dialog DressedMessageBox(Activity activity, int layout_id, int title, int message) {
		return DressedMessageBox(activity, layout_id, activity.getString(title), activity.getString(message), null);
	};

	/**
	 * 
	 * @param activity the current activity
	 * @param layout_id the id of the layout of this messagebox
	 * @param title the title of the messagebox. can be null
	 * @param message the message of the messagebox. can be null
	 */
	public static Dialog DressedMessageBox(Activity activity, int layout_id, String title, String message) {
		return DressedMessageBox(activity, layout_id, title, message, null);
	};

	/**
	 * @param activity the current activity
	 * @param layout_id the id of the layout of this messagebox
	 * @param title the title of the messagebox. can be null
	 * @param message the message of the messagebox. can be null
	 * @param onOk * run when the user presses "ok"
	 */
	public static Dialog DressedMessageBox(Activity activity, int layout_id, int title, int message, Runnable onOk) {				
		return DressedMessageBox(activity, layout_id, activity.getString(title), activity.getString(message), onOk);
	};

	/**
	 * @param activity the current activity
	 * @param layout_id the id of the layout of this messagebox
	 * @param title the title of the messagebox. can be null, or customize it by adding a TextView in with a tag named "title"
	 * @param message the message of the messagebox. can be null, or customize it by adding a TextView in with a tag named "message"
	 * @param onOk * run when the user presses "ok". By default it closes the dialog. Assign a custom code if you are customizing the box:
	 				* any close procedure should be assigned to each view (list, textview, etc) individually
	 				* this method will make the specified view (which should be defined in layout resource_id with android:tag="button" UNIQUE in the layout)
	 				* clickable -> + runs it + closes the box.
	 */
	public static Dialog DressedMessageBox(Activity activity, int layout_id, String title, String message, final Runnable onOk) {
		try {
			// create dialog
			final Dialog dialogMain = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

			// get view
			final View dialogView = ((LayoutInflater)activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE)).inflate(layout_id, null, false);
			
			// set title, if there is, and tag is ok (tag = "title")
			if (!nvkStrings.isEmptyOrNull(title) && (dialogView.findViewWithTag("title") != null))
				((TextView)dialogView.findViewWithTag("title")).setText(title);

			// set message, if there is, and tag is ok (tag = "message")
			if (!nvkStrings.isEmptyOrNull(message) && (dialogView.findViewWithTag("message") != null))
				((TextView)dialogView.findViewWithTag("message")).setText(message);

			// closing commands
			final Runnable runnableOnOK = (onOk!=null) ? onOk : new Runnable() {
				@Override
				public void run() {
					dialogMain.dismiss();
				}
			};				
						
			// overall button (IS A VIEW): text, image, whatever
			if (dialogView.findViewWithTag("button") != null) {
				// The onOk runnable runs before this check, so a runnable that dismisses the
				// dialog itself is not dismissed twice.
				dialogView.findViewWithTag("button").setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {							
						// run code
						runnableOnOK.run();
						
						// close dialog if it is showing
						if (dialogMain.isShowing())
							dialogMain.dismiss();
					}
				});
			}
			
			// positive button (IS A VIEW): text, image, whatever
			if (dialogView.findViewWithTag("button_positive") != null) {				
				dialogView.findViewWithTag("button_positive").setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {							
						// run code
						runnableOnOK.run();
						
						// close dialog if it is showing						
						if (dialogMain.isShowing())
							dialogMain.dismiss();
					}
				});
			}
			
			// negative button (IS A VIEW): text, image, whatever
			if (dialogView.findViewWithTag("button_negative") != null) {				
				// The negative view only closes the box. onOk never runs for it.
				dialogView.findViewWithTag("button_negative").setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						// close dialog if it is showing						
						if (dialogMain.isShowing())
							dialogMain.dismiss();
					}
				});
			}
			
			// set view
			dialogMain.setContentView(dialogView);
			
			// always set it cancelable
			dialogMain.setCancelable(true);
			
			// show
			dialogMain.show();

			// set width: by default it is 70% of the minimum screen dimension
			if (dialogView.findViewWithTag("box") != null)
				nvkViews.SetWidth(dialogView.findViewWithTag("box"), 0.70f * nvkMetrics.screenMinDimension);

			// return
			return dialogMain;

		}
		catch (Exception ex) {
			// On failure this returns null, even though the dialog may already have been created
			// or shown.
			nvkErrorHandler.PrintError(ex);
			return null;
		}
		
	}

	////////////////////////////////////////////////////////////
	// progress
	
	/**
	 * creates a progess dialog in the center of your display
	 * @param activity
	 * @return
	 * 
	 */
	public static Dialog ProgressDialog(Activity activity, final int LayoutId) {
		return ProgressDialog(activity, LayoutId, null);
	}

	/**
	 * creates a progess dialog in the center of your display
	 * @param activity
	 * @return
	 * 
	 */
	public static Dialog ProgressDialog(Activity activity, final int LayoutId, String customMessage) {
		return ProgressDialog(activity, LayoutId, customMessage, null);
	}

	/**
	 * creates a progess dialog in the center of your display
	 * @param activity
	 * @param LayoutId
	 * @param customMessage
	 * @param animationResourceId
	 * @return
	 * 
	 */
	public static Dialog ProgressDialog(Activity activity, final int LayoutId, String customMessage, Integer animationResourceId) {
		// A layout id of 0 means no layout to inflate, so no dialog is created.
		if (LayoutId == 0)
			return null;
			
		Dialog dlg = null;
		try {
			dlg = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
			dlg.setContentView(LayoutId);
			// The layout must contain a TextView with the id "progress_dialog_message". If it does
			// not, the lookup yields null and the cast call throws, which is caught below.
			if (customMessage != null) {
				((TextView)dlg.findViewById(
					activity.getResources().getIdentifier("progress_dialog_message", "id", activity.getPackageName())
				)).setText(customMessage);				
			}
			if (animationResourceId != null) {
				// The animation style is written into the window's attributes before show() so the
				// show animation uses it.
				dlg.getWindow().getAttributes().windowAnimations = animationResourceId;
			}
			dlg.show();
		}
		catch (Exception ex) {
			// Unlike the other builders, this one keeps the partly built dialog after an error, so
			// a non-null return does not mean the dialog was shown.
			nvkErrorHandler.PrintError(ex);
		}
		
		
		return dlg;		
	}


	////////////////////////////////////////////////////////////
	// date/time selection dialog


	public static Dialog DateTimeDialog(Activity activity, final boolean bShowDatePicker, final boolean bShowTimePicker, String strDateTimeDefaultValue, final Handler.Callback callback, Integer animationResourceId) {
		Dialog dlg = null;
		
		try {
			// calculate missing date time			
			Calendar calDateTime = Calendar.getInstance();
			String strCurrentDateTime = 
					String.format("%04d", calDateTime.get(Calendar.YEAR)) + "-"
				+ 	String.format("%02d", calDateTime.get(Calendar.MONTH) + 1) + "-"
				+ 	String.format("%02d", calDateTime.get(Calendar.DAY_OF_MONTH))
			;
			// select right format
			strCurrentDateTime += (bShowTimePicker)
				? 	(" "+
						String.format("%02d", calDateTime.get(Calendar.HOUR_OF_DAY)) + ":"
					+	String.format("%02d", calDateTime.get(Calendar.MINUTE)) + ":"
					+	String.format("%02d", calDateTime.get(Calendar.SECOND))
				
				)
				: " 00:00:00"
			;
			// In this method strCurrentDate only serves as the default when the time picker is
			// hidden. strCurrentDateEnd is never read.
			String strCurrentDate = strCurrentDateTime.split(" ")[0] + " 00:00:00";
			String strCurrentDateEnd = strCurrentDateTime.split(" ")[0] + " 23:59:59";

			// select right default
			String defaultValue = 
				  (strDateTimeDefaultValue != null)
					? strDateTimeDefaultValue
						: (bShowTimePicker)
						? strCurrentDateTime
							: strCurrentDate
			;

			dlg = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
			final Dialog dialog = dlg;
			final LinearLayout viewDialog = (LinearLayout)((LayoutInflater)activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.datetime_dialog, null, false);
			// A caller-supplied default must match "yyyy-MM-dd HH:mm:ss". Any other text makes
			// parse throw, and the method returns null.
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 

			// create object to show
			Date dateTime = formatter.parse(defaultValue);
			calDateTime.setTime(dateTime);

			// date
			final DatePicker viewDate = ((DatePicker)viewDialog.findViewById(R.id.dialog_datepicker));
			// Calendar months are zero-based, matching DatePicker.updateDate, so no offset is
			// applied here.
			viewDate.updateDate(calDateTime.get(Calendar.YEAR), calDateTime.get(Calendar.MONTH), calDateTime.get(Calendar.DAY_OF_MONTH));
			viewDate.setVisibility((bShowDatePicker) ? View.VISIBLE : View.GONE);

			// time
			final TimePicker viewTime = ((TimePicker)viewDialog.findViewById(R.id.dialog_timepicker));
			viewTime.setCurrentHour(calDateTime.get(Calendar.HOUR_OF_DAY));
			viewTime.setCurrentMinute(calDateTime.get(Calendar.MINUTE));
			viewTime.setVisibility((bShowTimePicker) ? View.VISIBLE : View.GONE);

			// cancel button
			viewDialog.findViewById(R.id.dialog_button_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					nvkMedia.visualizeClickEvent(v);
					dialog.dismiss();
				}
			});
			
			// ok button
			viewDialog.findViewById(R.id.dialog_button_ok).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					nvkMedia.visualizeClickEvent(v);					
					dialog.dismiss();
					
					// run callback code, if there is any
					if (callback != null) {
						Message msg = new Message();
						// The callback gets two strings: the date as "yyyy-MM-dd", with the month
						// shifted back to 1-based, and the time as "HH:mm" without seconds. Both
						// are filled even when a picker is hidden.
						msg.obj = new String[] {
								String.format("%04d", viewDate.getYear())
								+ "-" + String.format("%02d", viewDate.getMonth()+1)
								+ "-" + String.format("%02d", viewDate.getDayOfMonth())
								, String.format("%02d", viewTime.getCurrentHour()) + ":" + String.format("%02d", viewTime.getCurrentMinute())
						};
						callback.handleMessage(msg);
					}	
				}
			});
						
			// show dialog
			dlg.setContentView(viewDialog);
			if (animationResourceId != null) {
				dlg.getWindow().getAttributes().windowAnimations = animationResourceId;
			}
			dlg.show();			
		}
		catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
			// Any failure, including a bad default format, makes the method return null.
			dlg = null;
		}
		
		return dlg;		
	}


	////////////////////////////////////////////////////////////
	// date selection dialog


	/**
	 * shows a dialog for selecting a date
	 * @param activity
	 * @param strDateTimeDefaultValue
	 * @param callback
	 * 
	 */
	public static Dialog DateDialog(Activity activity, String strDateTimeDefaultValue, final Handler.Callback callback, Locale locale) {
		try {
			// calculate missing date time			
			Calendar calDateTime = Calendar.getInstance();
			String strCurrentDateTime = 
					String.format("%04d", calDateTime.get(Calendar.YEAR)) + "-"
				+ 	String.format("%02d", calDateTime.get(Calendar.MONTH) + 1) + "-"
				+ 	String.format("%02d", calDateTime.get(Calendar.DAY_OF_MONTH))
			;

			// select right format
			strCurrentDateTime += 
					" "
				+	String.format("%02d", calDateTime.get(Calendar.HOUR_OF_DAY)) + ":"
				+	String.format("%02d", calDateTime.get(Calendar.MINUTE)) + ":"
				+	String.format("%02d", calDateTime.get(Calendar.SECOND))				
			;
			String strCurrentDate = strCurrentDateTime.split(" ")[0] + " 00:00:00";
			String strCurrentDateEnd = strCurrentDateTime.split(" ")[0] + " 23:59:59";

			// select right default: today's date, without time
			String defaultValue =
				  (strDateTimeDefaultValue != null)
				? strDateTimeDefaultValue
				: strCurrentDateTime.split(" ")[0]
			;

			final Dialog dlg = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
			final Dialog dialog = dlg;
			final LinearLayout viewDialog = (LinearLayout)((LayoutInflater)activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.date_dialog, null, false);
			// This is a one-element array so the anonymous listener can update it. Until the user
			// selects a date, it holds the date the picker shows, set below.
			final String[] selectedDate = new String[] {""};

			// date
			nvkDatePicker viewDate = ((nvkDatePicker)viewDialog.findViewById(R.id.dialog_datepicker));

			// set locale
			if (locale != null)
				viewDate.SetLocale(locale);

			// set selected listener
			viewDate.dateSelectedListener = new nvkDatePicker.DateSelectedListener() {
				@Override
				public void DateSelected(long msSelectedDate, String date, int day, int month, int year) {
					selectedDate[0] = date;						
				}
			};

			// preselect selected date
			String selDate[] = defaultValue.split("-");
			// Fewer than two parts after splitting on "-" means the value is tried with "/" as the
			// separator.
			if (selDate.length <= 1)
				selDate = defaultValue.split("/");
			// A first part of four digits is read as year-month-day, anything else as
			// day-month-year. For example "2020-05-07" gives day 7, month 4 (zero-based) and year
			// 2020. Values that split into any count other than three parts leave the picker's own
			// default.
			if (selDate.length == 3) {
				// day
				viewDate.selectedDay = Integer.valueOf(selDate[0].length()==4 ? selDate[2] : selDate[0]);
				// month
				viewDate.selectedMonth = Integer.valueOf(selDate[1]) - 1;
				// year
				viewDate.selectedYear = Integer.valueOf(selDate[2].length()==4 ? selDate[2] : selDate[0]);
				// display it
				viewDate.DisplayDays();

			}
			// the shown date, in the picker's own dd-MM-yyyy form
			selectedDate[0] = String.format("%02d", viewDate.selectedDay) + "-" + String.format("%02d", viewDate.selectedMonth + 1) + "-" + String.format("%04d", viewDate.selectedYear);

			// cancel button
			viewDialog.findViewById(R.id.dialog_button_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					nvkMedia.visualizeClickEvent(v);
					dialog.dismiss();
				}
			});
			
			// ok button
			viewDialog.findViewById(R.id.dialog_button_ok).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					nvkMedia.visualizeClickEvent(v);					
					dialog.dismiss();
					
					// run callback code, if there is any
					if (callback != null) {
						Message msg = new Message();
						// The callback receives whatever string the picker last reported, or the
						// preselected date if none was reported.
						msg.obj = selectedDate[0];
						callback.handleMessage(msg);
					}	
				}
			});
						
			// show dialog
			dlg.setContentView(viewDialog);
			dlg.show();			

			return dlg;
		}
		catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
			return null;
		}
	}

	public static void BlurBackground(Activity activity, View dialogBackground) {
		try {
			// The background shows a blurred screenshot of the activity taken at call time, so it
			// does not update if the screen beneath changes later.
			nvkCompatibility.setBackground(
				dialogBackground
				, new BitmapDrawable(
					activity.getResources()
					, nvkBitmaps.BlurImage(nvkBitmaps.takeScreenShot(activity), 10)
				)
			);
		}
		catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
		}
	}


}
