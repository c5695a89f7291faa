package gr.cyravio.statics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import gr.cyravio.controls.R;
import gr.cyravio.views.nvkDatePicker;
import gr.cyravio.views.nvkNormalDatePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Locale;

/**
 * The date dialogs, date pickers, share chooser and string compression of the controls library,
 * used the way a caller uses them: opened from an activity (or built with the attributes a layout
 * gives them), then tapped as a person would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class nvkDialogsTest {

	private Activity activity;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		// InitializeLibrary re-runs itself until every field is set, the device id included.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
		// as the app's ApplicationClass does
		nvkGeneral.InitializeLibrary(app);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void dateDialogHandsTheTappedDayToTheCaller() {
		final Object[] result = new Object[1];
		Dialog dialog = nvkDialogs.DateDialog(activity, "2024-05-07", new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				result[0] = msg.obj;
				return true;
			}
		}, Locale.US);
		shadowOf(Looper.getMainLooper()).idle();

		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertSame(dialog, ShadowDialog.getLatestDialog());

		// the picker from the pinned date_dialog / date_picker layouts, on the preselected month
		nvkDatePicker picker = (nvkDatePicker) dialog.findViewById(R.id.dialog_datepicker);
		assertEquals("May", ((TextView) picker.findViewById(R.id.datepicker_month)).getText().toString());
		assertEquals("2024", ((TextView) picker.findViewById(R.id.datepicker_year)).getText().toString());
		assertEquals("Mon", ((TextView) picker.findViewById(R.id.datepicker_days_mon)).getText().toString());

		// 1 May 2024 is a Wednesday, so the third row starts on Monday the 13th: column 3 is the 15th
		int cellId = activity.getResources().getIdentifier("datepicker_days_33", "id", activity.getPackageName());
		TextView cell = (TextView) picker.findViewById(cellId);
		assertEquals("15", cell.getText().toString());

		assertTrue(cell.performClick());
		assertTrue(dialog.findViewById(R.id.dialog_button_ok).performClick());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("15-05-2024", result[0]);
		assertFalse(dialog.isShowing());

		// OK without a tap hands back the preselected day, in the picker's own form
		Dialog again = nvkDialogs.DateDialog(activity, "2024-05-07", msg -> {
			result[0] = msg.obj;
			return true;
		}, Locale.US);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(again.findViewById(R.id.dialog_button_ok).performClick());
		assertEquals("07-05-2024", result[0]);
	}

	@Test
	public void initializeLibraryReturnsOnADeviceWithAnEmptyId() {
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "");
		// it returns, with the device id left empty, instead of re-running itself without end
		nvkGeneral.InitializeLibrary(RuntimeEnvironment.getApplication());
		assertEquals("", nvkGeneral.UniqueDeviceId);
	}

	@Test
	public void dateTimeDialogHandsBackThePickedDateAndTime() {
		final Object[] result = new Object[1];
		Dialog dialog = nvkDialogs.DateTimeDialog(activity, true, true, "2024-05-07 14:30:00", msg -> {
			result[0] = msg.obj;
			return true;
		}, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isShowing());

		// the pickers of the pinned datetime_dialog layout start on the given date and time
		DatePicker date = (DatePicker) dialog.findViewById(R.id.dialog_datepicker);
		TimePicker time = (TimePicker) dialog.findViewById(R.id.dialog_timepicker);
		assertEquals(2024, date.getYear());
		assertEquals(4, date.getMonth());
		assertEquals(7, date.getDayOfMonth());
		assertEquals(14, (int) time.getCurrentHour());
		assertEquals(30, (int) time.getCurrentMinute());

		// the person turns the pickers and presses OK
		date.updateDate(2025, 0, 31);
		time.setCurrentHour(9);
		time.setCurrentMinute(5);
		assertTrue(dialog.findViewById(R.id.dialog_button_ok).performClick());

		assertArrayEquals(new String[] { "2025-01-31", "09:05" }, (String[]) result[0]);
		assertFalse(dialog.isShowing());

		// a default in any other form than yyyy-MM-dd HH:mm:ss opens nothing
		assertNull(nvkDialogs.DateTimeDialog(activity, true, false, "07/05/2024", null, null));
	}

	@Test
	public void datePickerFromItsLayoutAttributesMovesThroughMonthsAndYears() {
		// as a layout gives them: app:selectedYear="2030" app:selectedMonth="0" app:selectedDay="31"
		nvkDatePicker picker = new nvkDatePicker(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.selectedYear, "2030")
				.addAttribute(R.attr.selectedMonth, "0")
				.addAttribute(R.attr.selectedDay, "31")
				.build());
		activity.setContentView(picker);
		shadowOf(Looper.getMainLooper()).idle();
		final String[] picked = new String[1];
		picker.dateSelectedListener = (ms, dateString, day, month, year) -> picked[0] = dateString;

		TextView month = (TextView) picker.findViewById(R.id.datepicker_month);
		TextView year = (TextView) picker.findViewById(R.id.datepicker_year);
		assertEquals("January", month.getText().toString());
		assertEquals("2030", year.getText().toString());
		// 1 January 2030 is a Tuesday: the 31st is in column 4 of row 5, and it is the marked day
		TextView day31 = dayCell(picker, 4, 5);
		assertEquals("31", day31.getText().toString());
		assertEquals(picker.selectedBackColor, ((ColorDrawable) day31.getBackground()).getColor());

		// months: February, the day kept within the month (28 in 2030)
		assertTrue(month.performClick());
		assertEquals(View.VISIBLE, picker.findViewById(R.id.datepicker_display_months).getVisibility());
		assertTrue(textView(picker.findViewById(R.id.datepicker_display_months), "Feb").performClick());
		assertEquals(View.VISIBLE, picker.findViewById(R.id.datepicker_display_days).getVisibility());
		assertEquals("February", month.getText().toString());
		assertEquals(28, picker.selectedDay);

		// years: the nine around the chosen one
		assertTrue(year.performClick());
		assertTrue(textView(picker.findViewById(R.id.datepicker_display_years), "2032").performClick());
		assertEquals("2032", year.getText().toString());
		// 1 February 2032 is a Sunday: column 7 of row 1 is the 1st, row 2 starts on the 2nd
		TextView day2 = dayCell(picker, 1, 2);
		assertEquals("2", day2.getText().toString());
		assertTrue(day2.performClick());
		assertEquals("02-02-2032", picked[0]);
	}

	@Test
	public void datePickerWithPastDatesDisabledRefusesEarlierYears() {
		nvkDatePicker picker = new nvkDatePicker(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.disablePreviousDates, "true")
				.build());
		activity.setContentView(picker);
		shadowOf(Looper.getMainLooper()).idle();
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		TextView year = (TextView) picker.findViewById(R.id.datepicker_year);
		assertEquals(String.valueOf(thisYear), year.getText().toString());

		assertTrue(year.performClick());
		View years = picker.findViewById(R.id.datepicker_display_years);
		TextView lastYear = textView(years, String.valueOf(thisYear - 1));
		assertEquals(picker.disabledTextColor, lastYear.getCurrentTextColor());
		assertFalse(lastYear.performClick());
		assertEquals(View.VISIBLE, years.getVisibility());

		assertTrue(textView(years, String.valueOf(thisYear + 1)).performClick());
		assertEquals(String.valueOf(thisYear + 1), year.getText().toString());
	}

	@Test
	public void normalDatePickerKeepsItsTouchesFromTheParent() {
		final boolean[] parentTold = new boolean[1];
		FrameLayout parent = new FrameLayout(activity) {
			@Override
			public void requestDisallowInterceptTouchEvent(boolean disallow) {
				parentTold[0] |= disallow;
				super.requestDisallowInterceptTouchEvent(disallow);
			}
		};
		// app:disallowParentsTouchEvents="true"
		nvkNormalDatePicker picker = new nvkNormalDatePicker(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.disallowParentsTouchEvents, "true")
				.build());
		parent.addView(picker, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		activity.setContentView(parent);
		shadowOf(Looper.getMainLooper()).idle();

		picker.updateDate(2024, 4, 7);
		assertEquals(7, picker.getDayOfMonth());
		parent.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue(parentTold[0]);
	}

	@Test
	public void shareContentOpensAChooserWithTheSendIntent() {
		nvkShare.ShareContent(activity, "Title", "Subject", "Look at this", "<b>Look</b>", "friend@mail.example", null, null, null);

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Look at this", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("<b>Look</b>", send.getStringExtra(Intent.EXTRA_HTML_TEXT));
		assertArrayEquals(new String[] { "friend@mail.example" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Title", send.getStringExtra(Intent.EXTRA_TITLE));
		assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

		// without a subject, text or shortcut name, each is the app's name as its users see it
		nvkShare.ShareContent(activity, null, null, null, null, null, null, null, null);
		send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("PC1 Shop", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("PC1 Shop", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("PC1 Shop", send.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
	}

	@Test
	public void aCompressedStringUnzipsToTheSameText() {
		String text = "Desktop Initech Office, 399.00€ x 2 στο καλάθι";
		assertEquals(text, nvkStrings.unzipString(nvkStrings.compressString(text)));
	}

	/** The day cell in a column (1-7, Monday first) and row (1-6), by the name the picker looks it up by. */
	private TextView dayCell(View picker, int col, int row) {
		return (TextView) picker.findViewById(activity.getResources().getIdentifier("datepicker_days_" + col + row, "id", activity.getPackageName()));
	}

	/** The text view under a view that shows exactly this text. */
	private static TextView textView(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = textView(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}
}
