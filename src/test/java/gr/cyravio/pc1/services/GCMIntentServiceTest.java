package gr.cyravio.pc1.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.activities.GCMActivity;
import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.statics.nvkLocalFiles;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push notifications as Android delivers them: the registration and the pushes are broadcasts that
 * reach the app's GCMReceiver, which starts GCMIntentService; the notification's tap opens GCMActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

	@Test
	public void registersAtTheSplashAndATappedPushOpensItsScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Cleared so hasHit sees only hits from this test.
		GoogleAnalytics.clearSentHits();
		NewMain main = AppDriver.startApp();
		assertTrue(hasHit(Tracker.SCREEN_NAME, "home"));

		// "Νέα προϊόντα" switched off, as the preferences screen stores it
		app.getSharedPreferences("preferences_data", Context.MODE_PRIVATE).edit().putBoolean("notification_2", false).commit();
		// the splash registered: its broadcast reached the receiver, which started the service
		Intent registration = startedService();
		// The registration intent is the next started service in the queue, so it must be taken
		// before any push starts another.
		String token = registration.getStringExtra("registration_id");
		assertNotNull(token);
		runService(registration);
		// get returns "" on any error, so this keeps polling until the server state shows the
		// token and the switched-off category.
		assertTrue(AppDriver.idleUntil(() -> {
			String stored = get("http://www.shop.example/android/_state/push.txt?uuid=0123456789abcdef");
			return stored.contains("token=" + token) && stored.contains("categories=2");
		}, 30000));

		Notification n = push("1", "Προσφορά", "Laptop Acme Book 15 στα 599€", "1", "offer1.png");
		assertEquals("Προσφορά", shadowOf(n).getContentTitle().toString());
		// the server's 512x256 image for notification 1, kept in the cache and shown (scaled) as the big picture
		Bitmap cached = BitmapFactory.decodeFile(nvkLocalFiles.CacheDirectory + "offer1.png");
		// Arguments to push: id, title, message, category, image.
		assertEquals(512, cached.getWidth());
		Bitmap picture = shadowOf(n).getBigPicture();
		// The server image is 512x256, 2:1, so the scaled picture keeps width = 2 × height.
		assertEquals(picture.getWidth(), 2 * picture.getHeight());

		n.contentIntent.send();
		Activity gcm = AppDriver.followStartedActivity();
		assertTrue(gcm instanceof GCMActivity);
		assertTrue(hasHit(HitBuilders.EVENT_LABEL, "ID: 1"));
		// GCMActivity starts the link and finishes itself.
		assertTrue(AppDriver.idleUntil(gcm::isFinishing, 30000));
		Intent link = shadowOf(app).getNextStartedActivity();
		assertEquals("pc1gr", link.getScheme());
		assertEquals(NewMain.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		// NewMain is singleTask and running: Android hands it the intent
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().callActivityOnNewIntent(main, link);
		// the server's link for notification 1: the product page of 100101
		assertTrue(AppDriver.idleUntil(() -> AppDriver.currentTag().startsWith("item")
				&& AppDriver.visibleTexts(main.findViewById(R.id.fragment_container)).contains("100101"), 30000));
		// put in the basket from there: the basket event reaches analytics too
		main.findViewById(R.id.item_details_basket_icon).performClick();
		// The NewMain intent is delivered by hand, since Robolectric does not route it to the
		// running singleTask activity.
		assertTrue(AppDriver.idleUntil(() -> hasHit(HitBuilders.EVENT_CATEGORY, "Καλάθι"), 10000));
	}

	@Test
	public void aSwitchedOffCategoryShowsNothingAndAPushWithoutImageIsInboxStyle() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("preferences_data", Context.MODE_PRIVATE).edit().putBoolean("notification_3", false).commit();
		// Category 3 is switched off, so no notification is posted and push returns null.
		assertNull(push("5", "Η παραγγελία σας", "Στάλθηκε", "3", ""));

		// An image value of "0" gives no big picture, so the notification falls back to the inbox
		// style.
		Notification n = push("6", "Νέα", "Νέα smartphones", "2", "0");
		assertEquals("android.app.Notification$InboxStyle", n.extras.getString(Notification.EXTRA_TEMPLATE));
		assertNull(shadowOf(n).getBigPicture());
		assertEquals("Νέα smartphones", shadowOf(n).getContentText().toString());
	}

	/** Sends a push as the device gets it and runs the service the receiver started; the notification it shows, or null. */
	private static Notification push(String id, String title, String message, String category, String image) {
		// Cancelling all first means getNotification sees only what this push posts.
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// A GCM broadcast carries the app's package as its category, which the receiver's filter
		// matches.
		push.addCategory(app.getPackageName());
		push.putExtra("id", id).putExtra("tlt", title).putExtra("msg", message).putExtra("cat", category).putExtra("img", image);
		app.sendBroadcast(push);
		// Idling the main looper runs the receiver, which queues the service start that
		// startedService reads.
		shadowOf(Looper.getMainLooper()).idle();
		GCMIntentService service = runService(startedService());
		// an IntentService stops itself once it has handled the intent
		assertTrue(AppDriver.idleUntil(() -> shadowOf(service).isStoppedBySelf(), 30000));
		// The service posts under the id R.string.app_name.
		return shadowOf(manager).getNotification(R.string.app_name);
	}

	private static Intent startedService() {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull(started);
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		return started;
	}

	/** Runs the service as Android does: created, then the intent handed to it (IntentService handles it on its own thread). */
	private static GCMIntentService runService(Intent intent) {
		// Flags 0 and start id 1.
		return Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1).get();
	}

	private static boolean hasHit(String key, String value) {
		for (Map<String, String> hit : GoogleAnalytics.getSentHits())
			if (value.equals(hit.get(key))) return true;
		return false;
	}

	private static String get(String url) {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Any failure reads as "", so callers polling the server keep waiting instead of
			// throwing.
			return "";
		}
	}
}
