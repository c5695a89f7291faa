package gr.cyravio.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import gr.cyravio.controls.R;
import gr.cyravio.pc1.AppDriver;
import gr.cyravio.statics.nvkActivities;
import gr.cyravio.statics.nvkGeneral;
import gr.cyravio.statics.nvkMetrics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * The file picker, the Html image getter and the activity and fragment bases of the controls
 * library, used the way a caller of the library uses them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class nvkObjectsTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// This is set before InitializeLibrary, so the id is already in place when the library
		// starts.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
		// as the library's callers do at start
		nvkGeneral.InitializeLibrary(app);
	}

	/**
	 * Runs every task queued on the main looper, so posted dialog and list work is done before the
	 * asserts.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ---- nvkFileManager --------------------------------------------------------------------

	@Test
	public void fileManagerWalksIntoAFolderHandsBackTheChosenFileAndReopensThere() throws IOException {
		// The tree is picker/{docs/{invoice.pdf, terms.txt}, photos, notes.txt}, so the top shows
		// 3 rows and docs shows 2.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File top = new File(activity.getFilesDir(), "picker");
		File docs = new File(top, "docs");
		docs.mkdirs();
		new File(top, "photos").mkdirs();
		new File(top, "notes.txt").createNewFile();
		new File(docs, "invoice.pdf").createNewFile();
		new File(docs, "terms.txt").createNewFile();

		// An array, so the lambda can hand the chosen file out.
		final Object[] chosen = new Object[1];
		new nvkFileManager(activity).OpenSelectFileDialog(msg -> {
			chosen[0] = msg.obj;
			return true;
		}, top);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Select file", ((TextView) dialog.findViewById(R.id.file_manager_dialog_title)).getText().toString());
		ViewGroup list = (ViewGroup) dialog.findViewById(R.id.file_manager_dialog_list);
		assertEquals(3, rows(list).size());
		// folders and files by their icons
		assertEquals(R.drawable.icon_folder, icon(row(list, "docs")));
		assertEquals(R.drawable.icon_file, icon(row(list, "notes.txt")));

		// into the folder, then the file
		assertTrue(row(list, "docs").performClick());
		assertEquals(2, rows(list).size());
		assertTrue(dialog.isShowing());
		// the up control goes back to the parent folder, and into the folder again
		assertTrue(dialog.findViewById(R.id.file_manager_dialog_up).performClick());
		assertEquals(3, rows(list).size());
		assertNotNull(row(list, "notes.txt"));
		assertTrue(row(list, "docs").performClick());
		assertTrue(row(list, "invoice.pdf").performClick());
		assertEquals(new File(docs, "invoice.pdf"), chosen[0]);
		// Choosing a file closes the dialog, while opening a folder kept it shown.
		assertFalse(dialog.isShowing());

		// the next picker, asked for no folder, opens in the one the file was chosen from
		new nvkFileManager(activity).OpenSelectFileDialog(null);
		idle();
		Dialog again = ShadowDialog.getLatestDialog();
		ViewGroup listAgain = (ViewGroup) again.findViewById(R.id.file_manager_dialog_list);
		// terms.txt present and notes.txt absent show that it opened in docs, not in picker.
		assertNotNull(row(listAgain, "terms.txt"));
		assertNull(row(listAgain, "notes.txt"));
	}

	/** The rows of the picker's list: each a line with an icon and a name. */
	private static List<ViewGroup> rows(ViewGroup list) {
		List<ViewGroup> rows = new ArrayList<ViewGroup>();
		// The list's first child holds the rows. In each row, child 0 is the icon and child 1 is
		// the name.
		ViewGroup contents = (ViewGroup) list.getChildAt(0);
		for (int i = 0; i < contents.getChildCount(); i++)
			rows.add((ViewGroup) contents.getChildAt(i));
		return rows;
	}

	/**
	 * Returns null when no row has that name.
	 */
	private static ViewGroup row(ViewGroup list, String name) {
		for (ViewGroup row : rows(list))
			if (((TextView) row.getChildAt(1)).getText().toString().equals(name)) return row;
		return null;
	}

	private static int icon(ViewGroup row) {
		// Icons are compared by the resource id Robolectric records for the drawable.
		return shadowOf(((ImageView) row.getChildAt(0)).getDrawable()).getCreatedFromResId();
	}

	// ---- nvkImageGetter --------------------------------------------------------------------

	@Test
	public void imageGetterPutsTheServersPictureInsideHtmlText() {
		AppDriver.waitForServer();
		// Android's URLConnection.getContent hands back the stream for every type; the JDK's turns
		// pictures into java.awt image producers. The test JVM is given Android's way.
		try {
			// A content handler factory can be set only once per JVM, and a second call throws an
			// Error. Swallowing it lets this test run after another has set one.
			URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
				@Override
				public Object getContent(URLConnection connection) throws IOException {
					InputStream in = connection.getInputStream();
					return in;
				}
			});
		} catch (Error alreadySet) {
		}

		// The Html parser asks the getter once for each img. The span count shows that one picture
		// came back.
		Spanned text = Html.fromHtml("<p>New in store: <img src=\"http://www.shop.example/images/slides/getter.png\"> today</p>", new nvkImageGetter(), null);
		ImageSpan[] images = text.getSpans(0, text.length(), ImageSpan.class);
		assertEquals(1, images.length);
		// the server's slide pictures are 640 x 240
		assertEquals(640, images[0].getDrawable().getBounds().width());
		assertEquals(240, images[0].getDrawable().getBounds().height());
		// The img turns into a placeholder character after the text, so only the start is
		// compared.
		assertTrue(text.toString().startsWith("New in store: "));

		// a picture that can't be had is left out, the text stays
		assertNull(new nvkImageGetter().getDrawable("http://www.shop.example/nothing-here"));
	}

	// ---- nvkRemote, nvkDownloader ---------------------------------------------------------

	@Test
	public void fileDownloadsTheServerRefusesReturnTheErrorTag() {
		AppDriver.waitForServer();
		// MAX_RETRIES is static. It is set to 0 so the refused request is tried once, and it is
		// put back for the tests after this one.
		nvkRemote.MAX_RETRIES = 0;
		String file = new File(app.getCacheDir(), "x.xml").toString();
		// a path the server doesn't serve (404) gives the error tag, not the name of the file it deleted
		assertEquals(nvkRemote.ERROR_TAG, new nvkRemote().DownloadFile_Sync(file, "http://www.shop.example/nothing-here"));
		assertEquals(nvkDownloader.ERROR_TAG, new nvkDownloader().DownloadFile_Sync(file, "http://www.shop.example/nothing-here"));
		nvkRemote.MAX_RETRIES = nvkRemote.DEFAULT_MAX_RETRIES;
	}

	// ---- nvkActivityClass ------------------------------------------------------------------

	/** A screen built on the library's activity base. */
	public static class BaseActivity extends nvkActivityClass {
		/**
		 * Filled by the callbacks and read by the test.
		 */
		int metricsApplied;
		View measured;
		TextView content;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			content = new TextView(this);
			content.setText("Hello");
			setContentView(content);
			// The measured view comes back later through onMetricsApplied(View).
			MeasureView(content);
		}

		@Override
		protected void onMetricsApplied() {
			metricsApplied++;
		}

		@Override
		protected void onMetricsApplied(View view) {
			measured = view;
		}
	}

	@Test
	public void activityBaseReportsMetricsAndMeasuredViewsAndRegistersItself() {
		// nvkMetrics leaves the height of a list row to its caller, who measures one of its own rows
		// in this runnable; until it is known, the base waits
		nvkMetrics.EXTRA_METRICS_RUNNABLE = () -> nvkMetrics.LIST_ITEM_HEIGHT_PORTRAIT = nvkMetrics.DIPS_48;
		BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
		// The callbacks arrive after setup returns, so the looper runs until both have come or 5
		// seconds pass.
		AppDriver.idleUntil(() -> activity.measured != null && activity.metricsApplied > 0, 5000);

		// Exactly one call, even though the looper ran repeatedly.
		assertEquals(1, activity.metricsApplied);
		assertTrue(nvkMetrics.isInitialized());
		assertEquals(activity.content, activity.measured);
		assertTrue(activity.measured.getMeasuredWidth() > 0);
		assertEquals(activity, nvkActivities.currentActivity);
	}

	// ---- nvkFragment -----------------------------------------------------------------------

	/** A screen built on the library's fragment base. */
	public static class PageFragment extends nvkFragment {
		boolean stored;

		@Override
		public void SetInitialArguments(Bundle bund) {
			// The base calls this with the fragment's arguments. The fields set here belong to the
			// base.
			FRAGMENT_UNIQUE_ID = bund.getString("id");
			FRAGMENT_BREADCRUMB_TITLE = bund.getString("title");
			DEEP_LINK_URL = bund.getString("link");
			FRAGMENT_HAS_BREADCRUMB = true;
		}

		@Override
		public void StoreAndDestroy() {
			stored = true;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The view super returns is dropped, and the title view is shown instead.
			super.onCreateView(inflater, container, savedInstanceState);
			TextView title = new TextView(getActivity());
			title.setText(FRAGMENT_BREADCRUMB_TITLE);
			return title;
		}
	}

	@Test
	public void fragmentBaseTakesItsArgumentsAndReportsItsLifecycle() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		FrameLayout container = new FrameLayout(activity);
		// The transaction below adds the fragment into this id.
		container.setId(4711);
		activity.setContentView(container);

		final List<String> events = new ArrayList<String>();
		PageFragment page = new PageFragment();
		Bundle args = new Bundle();
		args.putString("id", "page-1");
		args.putString("title", "Offers");
		args.putString("link", "shop://offers");
		page.setArguments(args);
		page.events = new nvkFragment.EventCompleted() {
			@Override public void onAttachCompleted() { events.add("attach"); }
			@Override public void onCreateCompleted() { events.add("create"); }
			@Override public void onCreateViewCompleted() { events.add("view"); }
			@Override public void onResumeCompleted() { events.add("resume"); }
			@Override public void onPauseCompleted() { events.add("pause"); }
		};

		activity.getSupportFragmentManager().beginTransaction().add(4711, page, "offers").commit();
		// Runs the commit now instead of on a later looper pass.
		activity.getSupportFragmentManager().executePendingTransactions();
		idle();
		assertEquals("page-1", page.FRAGMENT_UNIQUE_ID);
		assertEquals("shop://offers", page.DEEP_LINK_URL);
		assertEquals(java.util.Arrays.asList("Offers"), AppDriver.visibleTexts(container));
		// The order the base reports lifecycle steps in, up to resume.
		assertEquals(java.util.Arrays.asList("attach", "create", "view", "resume"), events);

		activity.getSupportFragmentManager().beginTransaction().remove(page).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		idle();
		// After removal the last event is pause, StoreAndDestroy has run, and the base has cleared
		// events.
		assertEquals("pause", events.get(events.size() - 1));
		assertTrue(page.stored);
		assertNull(page.events);
	}
}
