package gr.cyravio.pc1.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import gr.cyravio.pc1.AppDriver;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.pc1.statics.Breadcrumbs;
import gr.cyravio.pc1.statics.ExtendedFragmentManager;
import gr.cyravio.statics.nvkLocalFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Preferences from the app's start (side menu "Preferences"): each setting is stored and applied,
 * the push switches go to the server on leaving the screen, "clear cache" empties the cache, and
 * back twice on the home screen ends the app with the cache trimmed to the chosen size.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferenceFragmentTest {

	/**
	 * Writes a file of the given size straight into the app's cache directory and sets its age, so
	 * the clearing and trimming checked below have known sizes and ages to work on.
	 */
	private static File cacheFile(String name, int bytes, long lastModified) throws IOException {
		File f = new File(nvkLocalFiles.CacheDirectory, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[bytes]);
		}
		f.setLastModified(lastModified);
		return f;
	}

	@Test
	public void preferencesAreStoredAppliedAndSentAndExitTrimsTheCacheToThem() throws Exception {
		NewMain main = AppDriver.startApp();
		// Requests are recorded only from here on, so the push upload sent on leaving the screen
		// can be found in this list.
		List<String> requests = AppDriver.recordRequests();
		SharedPreferences sp = main.getSharedPreferences("preferences_data", Context.MODE_PRIVATE);
		// the version news of the first start is closed first
		AppDriver.idleUntil(() -> main.findViewById(R.id.new_front_webbrowser_base).getVisibility() == View.VISIBLE, 10000);
		main.findViewById(R.id.new_front_webbrowser_close).performClick();
		AppDriver.idleUntil(() -> main.findViewById(R.id.new_front_webbrowser_base).getVisibility() == View.GONE, 5000);

		// A list is open under the preferences
		View container = main.findViewById(R.id.fragment_container);
		SubcategoryScreenTest.tap((ListView) main.findViewById(R.id.main_list), "Όλα τα προϊόντα");
		assertTrue(AppDriver.idleUntil(() -> container.findViewById(R.id.common_gridview) != null && AppDriver.visibleTexts(container).contains("Όλα τα προϊόντα"), 30000));
		SubcategoryScreenTest.tap((GridView) container.findViewById(R.id.common_gridview), "Όλα τα προϊόντα");
		assertTrue(AppDriver.idleUntil(() -> ItemsListScreenTest.list(main) != null && "Laptop Acme Book 15 Μαύρο".equals(ItemsListScreenTest.list(main).listContents.get(0).title), 30000));

		main.findViewById(R.id.menu_button).performClick();
		AppDriver.idleUntil(() -> main.findViewById(R.id.new_front_right_handle).getVisibility() == View.VISIBLE, 5000);
		ListView menu = (ListView) main.findViewById(R.id.listMenu);
		// Entries are built from the adapter rather than read from the list's children, so the
		// preferences entry is found even when it is not laid out; it is then clicked by its
		// position.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			View entry = menu.getAdapter().getView(i, null, menu);
			if (((TextView) entry.findViewById(R.id.tvMenuLabel)).getText().toString().equals(main.getString(R.string.menu_preferences)))
				menu.performItemClick(entry, i, i);
		}
		assertTrue(AppDriver.idleUntil(() -> "preferences".equals(AppDriver.currentTag()), 10000));
		View screen = ExtendedFragmentManager.currentFragment.getView();

		// Breadcrumb: stored at once, applied when the screen is left
		CheckBox breadcrumb = (CheckBox) screen.findViewById(R.id.chBreadcrumb);
		// Unchecking writes false at once, while Breadcrumbs.ShowBreadcrumb stays true until the
		// screen is left.
		assertTrue(breadcrumb.isChecked());
		breadcrumb.performClick();
		assertFalse(sp.getBoolean("Breadcrumb", true));

		// Orientation lock: applied at once
		((Spinner) screen.findViewById(R.id.spScreenLockState)).setSelection(2);
		// Position 2 of the lock spinner requests landscape and is stored as 2; position 1 then
		// brings back portrait.
		assertTrue(AppDriver.idleUntil(() -> main.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, 5000));
		assertEquals(2, sp.getInt("ScreenLockState", 0));
		((Spinner) screen.findViewById(R.id.spScreenLockState)).setSelection(1);
		assertTrue(AppDriver.idleUntil(() -> main.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, 5000));

		// List order: the lists' order at once, the open list's when it shows again (below)
		((Spinner) screen.findViewById(R.id.sp_list_order)).setSelection(2);
		assertTrue(AppDriver.idleUntil(() -> ItemsListScreen.ListOrder == 2, 5000));
		assertEquals(2, sp.getInt("ListOrder", 0));

		// Cache size (MB, from 2) and history size (entries, from 5)
		((SeekBar) screen.findViewById(R.id.skCacheSize)).setProgress(3);
		// The seek bar counts from 2 MB, so progress 3 stores 5 MB and shows "5". This 5 MB is the
		// limit the exit at the end trims to.
		assertEquals(5, sp.getInt("CacheSize", 0));
		assertEquals("5", ((TextView) screen.findViewById(R.id.tvShowCacheValue)).getText().toString());
		((SeekBar) screen.findViewById(R.id.prefs_history_size_seek)).setProgress(15);
		// History counts from 5 in the same way: progress 15 gives 20 entries, both in
		// HistoryFragment and in the preferences.
		assertEquals(20, HistoryFragment.HISTORY_ENTRIES);
		assertEquals(20, sp.getInt("history_size", 0));

		// One switch per push category of the server
		LinearLayout categories = (LinearLayout) screen.findViewById(R.id.wrapperNotifCategories);
		List<String> titles = AppDriver.visibleTexts(categories);
		assertEquals(titles.toString(), 3, categories.getChildCount());
		assertTrue(titles.toString(), titles.contains("Νέα προϊόντα"));
		for (int i = 0; i < categories.getChildCount(); i++) {
			CheckBox category = (CheckBox) categories.getChildAt(i);
			assertTrue(category.isChecked());
			if (category.getText().toString().equals("Νέα προϊόντα"))
				category.performClick();
		}
		// After unchecking one category, the denied list holds only that one value. It goes to the
		// server only when the screen is left.
		assertEquals("2", PreferenceFragment.getDeniedNotificationCategoriesString());

		// Clear cache: the button shows the cache's size and empties it
		File cached = cacheFile("pc1_prefs_test.xml", 1048576, System.currentTimeMillis());
		Button clear = (Button) screen.findViewById(R.id.btnClearCache);
		assertTrue(clear.getText().toString(), clear.getText().toString().matches(".*\\(\\d+[.,]\\d\\dMB\\)"));
		clear.performClick();
		assertFalse(cached.exists());
		assertEquals("Cache cleared.", ShadowToast.getTextOfLatestToast());
		// After clearing, the label is rebuilt from the cache's current size.
		assertEquals(main.getString(R.string.prefs_clear_cache_label) + " (" + nvkLocalFiles.getCacheDirectorySizeInMBString() + ")", clear.getText().toString());

		// Leaving the screen applies the breadcrumb choice and sends the push choices
		assertTrue(Breadcrumbs.ShowBreadcrumb);
		main.onBackPressed();
		// the list under it loads again in the chosen order (price, high to low)
		assertTrue(AppDriver.idleUntil(() -> ItemsListScreenTest.list(main) != null && "Desktop Umbrella Titan".equals(ItemsListScreenTest.list(main).listContents.get(0).title), 30000));
		// The breadcrumb choice takes effect only now that the screen has been left.
		assertFalse(Breadcrumbs.ShowBreadcrumb);
		assertTrue(requests.toString(), AppDriver.idleUntil(() -> requests.toString().contains(
				"https://www.shop.example/android/mobile_notifications/notification_controller.php HTTP/1.1 200"), 10000));
		main.onBackPressed();
		assertTrue(AppDriver.idleUntil(() -> SubcategoryScreenTest.current(main) instanceof SubcategoryScreen, 10000));
		main.onBackPressed();
		assertTrue(AppDriver.idleUntil(() -> "home".equals(AppDriver.currentTag()), 10000));

		// Back twice at home ends the app and trims the cache to the chosen 5 MB
		long now = System.currentTimeMillis();
		// The old file alone is over the 5 MB limit, so trimming has to delete it. The small file
		// is dated a minute ahead and has to stay, which shows the oldest files go first.
		File oldest = cacheFile("pc1_old.xml", 6 * 1048576, now - 3600000);
		File newest = cacheFile("pc1_new.xml", 1000, now + 60000);
		main.onBackPressed();
		// The first back at home only warns, and the app keeps running.
		assertEquals(main.getString(R.string.bak_to_close), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// The second back ends the app, and the cache is trimmed on the way out.
		assertTrue(AppDriver.endsProcess(() -> main.onBackPressed(), 10000));
		assertTrue(main.isFinishing());
		assertFalse(oldest.exists());
		assertTrue(newest.exists());
	}
}
