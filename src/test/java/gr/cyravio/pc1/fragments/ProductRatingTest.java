/*
 * Runs the product rating dialog under Robolectric, both through the whole app and on its own. The
 * first test opens product 100102 and fills in the sender address and message. It taps grade 7 on
 * the overlay bar and sends. It then checks the thank-you status, the hidden send button, the
 * grade kept in the "rating" preferences under the product id, the new comment after closing, and
 * that a reopened dialog starts from 7. The second test shows the dialog in a bare activity and
 * checks two refusals: one made without a grade, and one from the server, shown in red with
 * nothing stored.
 */
package gr.cyravio.pc1.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.activities.NewMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 7: rating and commenting a product (RatingDialog, comments_add.php). */
@RunWith(RobolectricTestRunner.class)
public class ProductRatingTest {

	@Test
	public void aRatingIsSentAndTheProductReloadsWithTheNewComment() {
		NewMain main = AppDriver.startApp();
		ProductScreens.open(main, "100102", "Laptop Acme Book 15 Ασημί");
		main.findViewById(R.id.item_details_add_rating).performClick();
		Dialog dialog = dialog(main.getSupportFragmentManager());
		// nanoTime makes the address and the message new on each run, so the comment looked for
		// after closing cannot match one left by an earlier run.
		String email = "t" + System.nanoTime() + "@test.example";
		String text = "Ωραίο χρώμα " + System.nanoTime();
		((EditText) dialog.findViewById(R.id.rating_dialog_sender_email)).setText(email);
		((EditText) dialog.findViewById(R.id.rating_dialog_message)).setText(text);

		// The grade helper also asserts that the dialog's value text now reads "7".
		grade(dialog, 7);
		dialog.findViewById(R.id.rating_dialog_send_button).performClick();
		// Sending is not finished when performClick returns, so the test waits up to 30000 ms for
		// the thank-you text in the status view.
		assertTrue(AppDriver.idleUntil(() -> status(dialog).equals("Ευχαριστούμε για την αξιολόγηση!"), 30000));
		assertFalse(dialog.findViewById(R.id.rating_dialog_send_button).isShown());
		// The default of 0 means no grade is stored, so 7 proves the grade was saved under the
		// product id as key.
		assertEquals(7, main.getSharedPreferences("rating", Context.MODE_PRIVATE).getInt("100102", 0));

		// closing reloads the product with the new comment
		dialog.findViewById(R.id.rating_dialog_cancel_button).performClick();
		String comment = email.substring(0, email.indexOf('@')) + " (7/10): " + text;
		assertTrue(AppDriver.idleUntil(() -> AppDriver.visibleTexts(main.findViewById(R.id.item_details_user_rating_container)).contains(comment), 30000));

		// the next rating starts from the grade this device gave
		main.findViewById(R.id.item_details_add_rating).performClick();
		// A new dialog is looked up under the same "rate" tag, and its value text must start from
		// the saved grade.
		assertEquals("7", ((TextView) dialog(main.getSupportFragmentManager()).findViewById(R.id.rating_dialog_rating_value_text)).getText().toString());
	}

	@Test
	public void sendingIsRefusedWithoutAGradeAndTheServersRefusalShowsInRed() {
		// A plain setup activity with no app start, so only the dialog and its server reply are
		// involved.
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// The dialog is shown under the tag "rate" because the dialog helper finds it by that tag.
		new RatingDialog("100104", "not-an-email", new Object()).show(activity.getSupportFragmentManager(), "rate");
		Dialog dialog = dialog(activity.getSupportFragmentManager());

		dialog.findViewById(R.id.rating_dialog_send_button).performClick();
		// Without a grade the refusal comes from the app's own string, and the message field stays
		// enabled for another try.
		assertEquals(activity.getString(R.string.rating_dialog_no_rate), status(dialog));
		assertTrue(dialog.findViewById(R.id.rating_dialog_message).isEnabled());

		grade(dialog, 3);
		dialog.findViewById(R.id.rating_dialog_send_button).performClick();
		// With a grade, the invalid address reaches the server, and its refusal text is what
		// appears in the status.
		assertTrue(AppDriver.idleUntil(() -> status(dialog).equals("Συμπληρώστε ένα έγκυρο email"), 30000));
		assertEquals(Color.RED, ((TextView) dialog.findViewById(R.id.rating_dialog_status)).getCurrentTextColor());
		assertTrue(dialog.findViewById(R.id.rating_dialog_send_button).isShown());
		// A refused send stores no grade, so the preference still returns its default of 0.
		assertEquals(0, activity.getSharedPreferences("rating", Context.MODE_PRIVATE).getInt("100104", 0));
	}

	/** The rating dialog, once it is laid out. */
	private static Dialog dialog(FragmentManager fragments) {
		// This waits for a measured overlay width as well as the fragment, because grade divides
		// that width into blocks, and a width of 0 would put every touch at x = 0.
		AppDriver.idleUntil(() -> fragments.findFragmentByTag("rate") != null
				&& ((DialogFragment) fragments.findFragmentByTag("rate")).getDialog().findViewById(R.id.rating_dialog_rating_overlay).getWidth() > 0, 10000);
		return ((DialogFragment) fragments.findFragmentByTag("rate")).getDialog();
	}

	/** Touches the middle of the grade's block on the rating bar. */
	private static void grade(Dialog dialog, int grade) {
		View bar = dialog.findViewById(R.id.rating_dialog_rating_overlay);
		// The bar is read as ten equal blocks numbered from 0, using integer division: a width of
		// 305 gives a block of 30.
		float block = bar.getMeasuredWidth() / 10;
		// The touch goes to the middle of block number grade: grade 7 with blocks of 30 gives x =
		// 30*7 + 15 = 225, at y = 5.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, block * grade + block / 2, 5, 0));
		// The value text is checked straight after the touch, with no wait.
		assertEquals(String.valueOf(grade), ((TextView) dialog.findViewById(R.id.rating_dialog_rating_value_text)).getText().toString());
	}

	private static String status(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.rating_dialog_status)).getText().toString();
	}
}
