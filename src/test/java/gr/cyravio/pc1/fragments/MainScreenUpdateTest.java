/*
 * Sets the installed version to 1.0.0 before the library is initialised and the app starts. It
 * then expects a dialog that cannot be cancelled and asks for an update. Confirming the dialog
 * must start a view intent for the app's store page and end the process. No mainscreen.xml may be
 * left in the library's files directory.
 */
package gr.cyravio.pc1.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.statics.nvkGeneral;
import gr.cyravio.statics.nvkLocalFiles;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** An app version the server no longer serves (1.0.0; its data's notice for 1-199 asks for the update). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenUpdateTest {

	@Test
	public void aRequiredUpdateBlocksHomeOpensTheStoreAndEndsTheApp() {
		// The app installed is version 1.0.0 (the library reads its version from the package)
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("gr.cyravio.pc1").versionName = "1.0.0";
		// The library is initialised again after the version change so that it reads 1.0.0.
		nvkGeneral.InitializeLibrary(RuntimeEnvironment.getApplication());
		NewMain main = AppDriver.startApp();

		assertTrue(AppDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Αυτή η έκδοση της εφαρμογής δεν υποστηρίζεται πια. Ενημερώστε την για να συνεχίσετε.", shadowOf(dialog).getMessage().toString());
		assertFalse(shadowOf(dialog).isCancelable());

		// Earlier started activities are cleared, so the next one taken is the one the button
		// starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// endsProcess runs the click and waits up to 20 seconds for the process to end.
		assertTrue(AppDriver.endsProcess(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(), 20000));
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=gr.cyravio.pc1", store.getDataString());
		assertFalse(new File(nvkLocalFiles.FilesDirectory + "mainscreen.xml").exists());
	}
}
