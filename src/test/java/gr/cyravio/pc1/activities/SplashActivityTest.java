package gr.cyravio.pc1.activities;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void startsAtTheSplashAndShowsTheServersCategoriesAtHome() {
		NewMain main = AppDriver.startApp();
		List<String> texts = AppDriver.visibleTexts(main.findViewById(R.id.fragment_container));
		assertTrue(texts.toString(), texts.contains("Υπολογιστές"));
		assertTrue(texts.toString(), texts.contains("Κινητή τηλεφωνία"));
	}

	@Test
	public void aFailedDownloadShowsTheNoConnectionMessage() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		splash.XmlDownloaded("#!DOWNLOADER_ERROR!#");
		AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 5000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		List<String> texts = AppDriver.visibleTexts(dialog.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains(splash.getString(R.string.network_no_network)));
	}
}
