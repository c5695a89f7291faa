package gr.cyravio.statics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.widget.TextView;

import gr.cyravio.controls.R;
import gr.cyravio.views.nvkDatePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/**
 * The date dialog of the controls library, used the way a caller uses it: opened from an activity,
 * a day tapped, OK pressed.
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
	}
}
