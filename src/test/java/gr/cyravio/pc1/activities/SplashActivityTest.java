/*
 * Robolectric tests of how the splash screen hands over to the main screen. They cover a normal
 * start that ends on the home categories and opens the side menu with a real touch, a download
 * error that shows a no-connection dialog, and a file that cannot be read or a callback that
 * reaches an activity already replaced. AppDriver starts the app and waits by idling until a
 * condition holds or a timeout in milliseconds passes. The tests call SplashActivity's
 * XmlDownloaded and ReportFinishedTask directly in place of the download callbacks.
 */
package gr.cyravio.pc1.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;

import gr.cyravio.objects.nvkRemote;
import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.statics.SwipeMenu;
import gr.cyravio.statics.nvkLocalFiles;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void startsAtTheSplashAndShowsTheServersCategoriesAtHome() {
		// startApp returns the NewMain that the splash opens. The visible texts under the fragment
		// container are passed as the assertion message, so a miss shows what was on screen.
		NewMain main = AppDriver.startApp();
		List<String> texts = AppDriver.visibleTexts(main.findViewById(R.id.fragment_container));
		assertTrue(texts.toString(), texts.contains("Υπολογιστές"));
		assertTrue(texts.toString(), texts.contains("Κινητή τηλεφωνία"));

		// After the version news is closed, a finger tap on the header's menu button (right of the menu's swipe strip at
		// the left edge), through the window and the faded white overlay, opens the side menu
		AppDriver.idleUntil(() -> main.findViewById(R.id.new_front_webbrowser_base).getVisibility() == View.VISIBLE, 10000);
		main.findViewById(R.id.new_front_webbrowser_close).performClick();
		assertTrue(AppDriver.idleUntil(() -> main.findViewById(R.id.new_front_webbrowser_base).getVisibility() != View.VISIBLE, 10000));
		// The white overlay must still be visible, since the tap has to reach the button through
		// it.
		assertEquals(View.VISIBLE, main.findViewById(R.id.new_front_white_overlay).getVisibility());
		View button = main.findViewById(R.id.menu_button);
		// getLocationInWindow gives the button's top-left corner in window coordinates, which are
		// the coordinates the decor view's dispatchTouchEvent works in.
		int[] at = new int[2];
		button.getLocationInWindow(at);
		// The x is 4 pixels inside the button's right edge, well away from the swipe strip at the
		// left. For example, a button at x 0 that is 120 wide is tapped at x 116. The y is the
		// vertical middle, and the down time, event time and meta state are all 0.
		MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + button.getWidth() - 4, at[1] + button.getHeight() / 2f, 0);
		main.getWindow().getDecorView().dispatchTouchEvent(tap);
		// The same event is reused for the up, so the down and up share one point, as a click
		// needs.
		tap.setAction(MotionEvent.ACTION_UP);
		main.getWindow().getDecorView().dispatchTouchEvent(tap);
		// SwipeMenu.isShowingMenu is a static flag, polled for up to 5 seconds.
		assertTrue(AppDriver.idleUntil(() -> SwipeMenu.isShowingMenu, 5000));
	}

	@Test
	public void aFailedDownloadShowsTheNoConnectionMessage() {
		// setup() takes the activity through create, start and resume, so it is live when the
		// callback arrives.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// This marker in place of a file path is the downloader's error result, which must lead to
		// the no-connection message.
		splash.XmlDownloaded("#!DOWNLOADER_ERROR!#");
		// The wait's result is not asserted here; the following lines fail if no dialog appeared.
		AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 5000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		List<String> texts = AppDriver.visibleTexts(dialog.getWindow().getDecorView());
		// The expected text is read from the string resource, so the check holds in any locale.
		assertTrue(texts.toString(), texts.contains(splash.getString(R.string.network_no_network)));
	}

	@Test
	public void anUnreadableFileOrALateCallbackStillOpensTheMainScreen() {
		// An unreadable main screen file is deleted and the main screen opens, to download it again
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Stopping the downloads the splash started keeps a real callback from arriving alongside
		// the one the test sends.
		nvkRemote.StopAllDownloads();
		File broken = new File(nvkLocalFiles.FilesDirectory + "broken.xml");
		// The file holds HTML rather than the XML the splash expects, so parsing it fails.
		nvkLocalFiles.WriteStringToFile(broken, "<html>502 Bad Gateway");
		splash.XmlDownloaded(broken.toString());
		assertFalse(broken.exists());
		// After deleting the file, the splash must still start NewMain and finish itself.
		assertEquals(NewMain.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// A splash recreated (by a rotation) before the callback reaches the old one: the new one opens it and goes
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
		nvkRemote.StopAllDownloads();
		SplashActivity old = controller.get();
		// recreate() swaps in a new instance, while old keeps the first one. A null result
		// delivered to the old instance must make the new one, from controller.get(), start
		// NewMain and finish.
		controller.recreate();
		old.ReportFinishedTask(null);
		assertEquals(NewMain.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(controller.get().isFinishing());
	}
}
