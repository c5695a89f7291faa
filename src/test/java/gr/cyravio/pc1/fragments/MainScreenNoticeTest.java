package gr.cyravio.pc1.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.statics.nvkGeneral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** What the server's catsx.php tells an older app version (2.2.0; its data's notice for 200-230). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenNoticeTest {

	@Test
	public void theServersMessageIsAToastAndItsWebOverlayOpensOverHome() {
		// The app installed is version 2.2.0 (the library reads its version from the package)
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("gr.cyravio.pc1").versionName = "2.2.0";
		// The version has to be set before InitializeLibrary, which reads it from the package.
		// Setting it afterwards would leave the library with the default version.
		nvkGeneral.InitializeLibrary(RuntimeEnvironment.getApplication());
		// Marks the version news for 2.2.0 as seen. This way the overlay that follows is the
		// server's notice and not the version news.
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putInt("version_news_220", 1).commit();
		NewMain main = AppDriver.startApp();

		assertTrue(AppDriver.idleUntil(() -> "Κυκλοφόρησε η νέα έκδοση 2.3.1 της εφαρμογής!".equals(ShadowToast.getTextOfLatestToast()), 10000));

		// The news of this version were seen, so the server's overlay shows: an image, without a close button
		View overlay = main.findViewById(R.id.new_front_webbrowser_base);
		assertTrue(AppDriver.idleUntil(() -> overlay.isShown(), 10000));
		// With no close button, Back is the only way out of this overlay, which is what the last
		// step checks.
		assertFalse(main.findViewById(R.id.new_front_webbrowser_close).isShown());
		String page = shadowOf((WebView) main.findViewById(R.id.new_front_webbrowser_web)).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("<img src=\"http://www.shop.example/images/app/new_version.png\""));

		main.onBackPressed();
		assertTrue(AppDriver.idleUntil(() -> !overlay.isShown(), 10000));
		assertEquals("home", AppDriver.currentTag());
	}
}
