package gr.cyravio.pc1.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.pc1.objects.XMLDownloaderTask;
import gr.cyravio.pc1.statics.ExtendedFragmentManager;

import java.net.ServerSocket;
import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The no-network screen from the app's start. A server that can't be reached is a product link
 * whose address names a closed port of the shop's host (the connection is refused, as for a dead
 * server); the app retries with its network dialog and then shows the no-network screen. Its retry
 * checks the device's network (ConnectivityManager): without one it stays, with one it goes home,
 * where the server answers again.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkUnavailableTest {

	@Test
	public void anUnreachableServerShowsTheNoNetworkScreenAndItsRetryGoesHome() throws Exception {
		NewMain main = AppDriver.startApp();
		// Waits for the version news overlay and closes it so it does not cover the screens that
		// follow. The wait's result is not checked.
		AppDriver.idleUntil(() -> main.findViewById(R.id.new_front_webbrowser_base).getVisibility() == View.VISIBLE, 10000);
		main.findViewById(R.id.new_front_webbrowser_close).performClick();

		int closedPort;
		// Port 0 makes the system pick a free port. Closing the socket at the end of the block
		// leaves the port closed, so connections to it are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		String unreachable = "http://www.shop.example:" + closedPort + "/android/itemx.php?id=100101";
		// The link's last segment is the URL-encoded product address, so the product download goes
		// to the closed port.
		AppDriver.deliverNewIntent(main, new Intent(Intent.ACTION_VIEW, Uri.parse("pc1gr://item/x/100101/" + URLEncoder.encode(unreachable, "UTF-8"))));

		// the app retries with its network dialog, then shows the no-network screen
		assertTrue(AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.network_dialog_cancel) != null, 20000));
		assertTrue(AppDriver.idleUntil(() -> "network".equals(AppDriver.currentTag()), 30000));
		assertEquals(NetworkUnavailable.class, ExtendedFragmentManager.currentFragment.getClass());
		View screen = ExtendedFragmentManager.currentFragment.getView();
		assertTrue(AppDriver.visibleTexts(screen).contains(main.getString(R.string.network_no_network)));
		// The retry button is found by its label. If no touchable matches, retry stays null and
		// the clicks below throw.
		Button retry = null;
		for (View v : screen.getTouchables())
			if (v instanceof Button && ((Button) v).getText().toString().equals(main.getString(R.string.nonetwork_base_retry)))
				retry = (Button) v;
		Dialog networkDialog = ShadowDialog.getLatestDialog();
		// Lets the network dialog go away before the device's network is changed. The wait's
		// result is not checked.
		AppDriver.idleUntil(() -> !networkDialog.isShowing(), 5000);

		// no network on the device: the retry tells so and stays
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the connected state can be restored before the second retry.
		NetworkInfo connected = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		retry.performClick();
		assertEquals(main.getString(R.string.network_no_network), ShadowToast.getTextOfLatestToast());
		// The condition is never true, so this just runs the main loop for 500 ms. Any delayed
		// navigation would have happened before the tag is checked.
		AppDriver.idleUntil(() -> false, 500);
		assertEquals("network", AppDriver.currentTag());

		// the network is back: the retry goes home, which the server fills again
		shadowOf(cm).setActiveNetworkInfo(connected);
		retry.performClick();
		assertTrue(AppDriver.idleUntil(() -> "home".equals(AppDriver.currentTag())
				&& AppDriver.visibleTexts(main.findViewById(R.id.fragment_container)).contains("Υπολογιστές"), 30000));

		// the search's downloader, failing the same way, takes its progress dialog down before the no-network screen
		XMLDownloaderTask search = new XMLDownloaderTask(main, null);
		// The same closed port as the product link, so this download fails the same way.
		search.execute("http://www.shop.example:" + closedPort + "/android/search.php?q=0");
		assertTrue(AppDriver.idleUntil(() -> "network".equals(AppDriver.currentTag()), 30000));
		assertFalse(search.pd.isShowing());
	}
}
