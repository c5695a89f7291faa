package gr.cyravio.pc1.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.statics.nvkLocalFiles;
import gr.cyravio.statics.nvkStrings;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The home-screen widget as the widget host runs it: added to the home screen, its tabs, refresh and
 * rows pressed, its lists built by WidgetService's factory.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidgetHost.class)
public class FeedWidgetProviderTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** The library keeps its cache directory for the whole JVM: no widget data from an earlier test. */
	@Before
	public void noStoredWidgetData() {
		// CacheDirectory and FILES_PREFIX are joined as they stand, with no separator added here.
		new File(nvkLocalFiles.CacheDirectory + nvkLocalFiles.FILES_PREFIX + "widget_data.txt").delete();
	}

	@Test
	public void listsTheUsersOrdersAndWishlistRefreshesAndARowOpensItsLink() throws Exception {
		AppDriver.waitForServer();
		// A new e-mail on each run, so registration never meets an existing account.
		String email = "t" + System.nanoTime() + "@test.example";
		post("https://www.store.example/android/register.php", "txtEMail", email, "txtPassword", "pass1234", "txtPassword2", "pass1234", "txtFirstName", "Test", "txtLastName", "User");
		post("https://www.shop.example/android/wishlist.php", "email", email, "password", "pass1234", "ins", "100101");
		String order = post("https://www.shop.example/android/checkout.php", "products", "1x100103", "EMail", email, "cboShiping", "0", "cboPay", "1")
				.replaceAll("(?s).*<orderid>(.*)</orderid>.*", "$1");
		logIn(email, "pass1234");

		int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(FeedWidgetProvider.class, R.layout.feed_widget);
		// The widget loads its data in the background, so the test polls for up to 30 s.
		assertTrue(AppDriver.idleUntil(() -> rows(widget, R.id.feed_widget_list_orders).toString().contains(order), 30000));
		// The first row is the new order, with its total in the shop's "899,00€" form.
		assertTrue(rows(widget, R.id.feed_widget_list_orders).get(0).contains("899,00€"));

		click(widget, R.id.feed_widget_tab_wish);
		assertTrue(AppDriver.idleUntil(() -> rows(widget, R.id.feed_widget_list_wish).toString().contains("Laptop Acme Book 15 Μαύρο"), 10000));
		clickRow(widget, R.id.feed_widget_list_wish, 0);
		Intent wish = shadowOf(app).getNextStartedActivity();
		// The row's intent is resolved the way the platform would, and must land on NewMain.
		assertEquals(NewMain.class.getName(), app.getPackageManager().resolveActivity(wish, 0).activityInfo.name);

		post("https://www.shop.example/android/wishlist.php", "email", email, "password", "pass1234", "ins", "100102");
		// While loading, the progress shows instead of the refresh button, so the press waits for
		// the button.
		assertTrue(AppDriver.idleUntil(() -> refreshShown(widget), 30000));
		click(widget, R.id.feed_widget_refresh);
		assertTrue(AppDriver.idleUntil(() -> rows(widget, R.id.feed_widget_list_wish).toString().contains("Laptop Acme Book 15 Ασημί"), 30000));
		// loaded with its images: the refresh button is back for the next refresh
		assertTrue(AppDriver.idleUntil(() -> refreshShown(widget), 30000));

		click(widget, R.id.feed_widget_tab_orders);
		assertTrue(AppDriver.idleUntil(() -> rows(widget, R.id.feed_widget_list_orders).size() > 0, 10000));
		clickRow(widget, R.id.feed_widget_list_orders, 0);
		Intent link = shadowOf(app).getNextStartedActivity();
		// An order row carries only the screen link, not the order's number.
		assertEquals("pc1gr://orders", link.getDataString());
		// the link starts the app at its screen
		NewMain main = Robolectric.buildActivity(NewMain.class, link).setup().get();
		assertTrue(AppDriver.idleUntil(() -> "orders".equals(AppDriver.currentTag())
				&& AppDriver.visibleTexts(main.findViewById(R.id.fragment_container)).toString().contains(order), 30000));
		// a wishlist row opens its product in the app
		AppDriver.deliverNewIntent(main, wish);
		assertTrue(AppDriver.idleUntil(() -> AppDriver.currentTag().startsWith("item")
				&& AppDriver.visibleTexts(main.findViewById(R.id.fragment_container)).contains("Laptop Acme Book 15 Μαύρο"), 30000));
	}

	@Test
	public void loggedOutItAsksToLogInAndReloadsOnlyAfterHalfAnHour() throws Exception {
		AppDriver.waitForServer();
		String email = "t" + System.nanoTime() + "@test.example";
		post("https://www.store.example/android/register.php", "txtEMail", email, "txtPassword", "pass1234", "txtPassword2", "pass1234", "txtFirstName", "Test", "txtLastName", "User");

		int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(FeedWidgetProvider.class, R.layout.feed_widget);
		String askToLogIn = app.getString(R.string.order_required_login_msg);
		assertTrue(AppDriver.idleUntil(() -> rows(widget, R.id.feed_widget_list_orders).toString().contains(askToLogIn), 30000));
		click(widget, R.id.feed_widget_tab_fb);
		assertTrue(AppDriver.idleUntil(() -> rows(widget, R.id.feed_widget_list_fb).toString().contains("Το νέο Acme Phone 6 είναι διαθέσιμο"), 10000));
		click(widget, R.id.feed_widget_tab_orders);
		assertTrue(AppDriver.idleUntil(() -> refreshShown(widget), 30000));

		// logged in now; the host's periodic update within 30 minutes keeps the stored copy
		logIn(email, "pass1234");
		File data = new File(nvkLocalFiles.CacheDirectory + nvkLocalFiles.FILES_PREFIX + "widget_data.txt");
		// At 29 minutes the stored copy counts as fresh, so the update must not reload it.
		data.setLastModified(System.currentTimeMillis() - 29 * 60 * 1000);
		update(widget);
		// This only lets 2 s of queued work run; its result is ignored.
		AppDriver.idleUntil(() -> false, 2000);
		assertTrue(rows(widget, R.id.feed_widget_list_orders).toString().contains(askToLogIn));

		// older than 30 minutes: loaded again, for the user
		data.setLastModified(System.currentTimeMillis() - 31 * 60 * 1000);
		update(widget);
		String noOrders = app.getString(R.string.order_no_orders);
		assertTrue(AppDriver.idleUntil(() -> rows(widget, R.id.feed_widget_list_orders).toString().contains(noOrders), 30000));
		assertFalse(rows(widget, R.id.feed_widget_list_orders).toString().contains(askToLogIn));
	}

	/** The credentials as the app keeps them after a login. */
	private void logIn(String email, String password) {
		// The password is stored through EncryptAscii, the form the widget reads.
		app.getSharedPreferences("accountdata", Context.MODE_PRIVATE).edit().putString("username", email)
				.putString("password", nvkStrings.EncryptAscii(password)).commit();
	}

	/** The host's periodic update broadcast. */
	private void update(int widget) {
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		update.setComponent(new ComponentName(app, FeedWidgetProvider.class));
		update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widget });
		app.sendBroadcast(update);
	}

	/** The refresh button shows (the progress does not). */
	private boolean refreshShown(int widget) {
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.feed_widget_refresh).getVisibility() == View.VISIBLE;
	}

	/** A press on a view of the widget: the host sends the view's pending intent. */
	private void click(int widget, int viewId) throws Exception {
		// mActions, mResponse and mPendingIntent are the framework's private fields, read by
		// reflection as the host reads them.
		Object response = ReflectionHelpers.getField(action(ShadowWidgetHost.getShownViews(widget), "SetOnClickResponse", viewId), "mResponse");
		((PendingIntent) ReflectionHelpers.getField(response, "mPendingIntent")).send();
		// Gives the broadcast or activity start 200 ms to be handled.
		AppDriver.idleUntil(() -> false, 200);
	}

	/** A press on a row: the host sends the list's template with the row's fill-in intent. */
	private void clickRow(int widget, int listId, int position) throws Exception {
		PendingIntent template = ReflectionHelpers.getField(action(ShadowWidgetHost.getShownViews(widget), "SetPendingIntentTemplate", listId), "mPendingIntentTemplate");
		RemoteViews row = factory(widget, listId).getViewAt(position);
		Object response = ReflectionHelpers.getField(action(row, "SetOnClickResponse", R.id.feed_widget_listitem_layout), "mResponse");
		// The row's fill-in intent is merged into the list's template, as the host does on a row
		// press.
		template.send(app, 0, (Intent) ReflectionHelpers.getField(response, "mFillIntent"));
		AppDriver.idleUntil(() -> false, 200);
	}

	/** The rows of a list of the widget, each as its visible texts; none when the list is not the one shown. */
	private List<String> rows(int widget, int listId) {
		List<String> rows = new ArrayList<String>();
		RemoteViewsService.RemoteViewsFactory factory = factory(widget, listId);
		// A null factory means the list is not shown, and gives no rows.
		for (int i = 0; factory != null && i < factory.getCount(); i++)
			rows.add(AppDriver.visibleTexts(factory.getViewAt(i).apply(app, new FrameLayout(app))).toString());
		return rows;
	}

	/** The list's factory, from WidgetService bound with the intent the widget gave the list, as the host binds it. */
	private RemoteViewsService.RemoteViewsFactory factory(int widget, int listId) {
		Object adapter = action(ShadowWidgetHost.getShownViews(widget), "SetRemoteViewsAdapterIntent", listId);
		// Only the shown list carries an adapter intent.
		if (adapter == null) return null;
		Intent intent = ReflectionHelpers.getField(adapter, "mIntent");
		WidgetService service = Robolectric.buildService(WidgetService.class, intent).create().get();
		RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
		// onCreate and then onDataSetChanged, the host's order before getCount or getViewAt.
		factory.onCreate();
		factory.onDataSetChanged();
		return factory;
	}

	/** The action of that kind the views carry for that view, as the host reads them. */
	private static Object action(RemoteViews views, String kind, int viewId) {
		List<?> actions = ReflectionHelpers.getField(views, "mActions");
		for (Object a : actions)
			if (a.getClass().getSimpleName().equals(kind) && (Integer) ReflectionHelpers.getField(a, "mViewId") == viewId) return a;
		return null;
	}

	/** A form POST to the shop server; its reply. */
	private static String post(String url, String... pairs) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2)
			body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Output makes the connection send a POST with this body.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
