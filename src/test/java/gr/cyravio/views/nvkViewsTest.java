/*
 * Exercises the controls library's views inside a bare activity whose content is a single
 * FrameLayout root. Each test adds a view at a fixed pixel size through show, drives it by method
 * calls, attribute sets or dispatched touch events, and checks layout parameters, pixels of drawn
 * bitmaps or what its callbacks received. Time moves through frames, which idles the main looper
 * in 25 ms steps and draws the whole window after each step so that animations advance;
 * framesUntil repeats that while real time passes, for work on other threads such as image
 * loading. Tests that load anything over the network first wait for AppDriver's server.
 */
package gr.cyravio.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gr.cyravio.controls.R;
import gr.cyravio.pc1.AppDriver;
import gr.cyravio.statics.nvkAnimations;
import gr.cyravio.statics.nvkGeneral;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The views of the controls library that the app's own screens don't use, each built the way a
 * caller builds it (from code, or with the attributes a layout gives it) and used as a person would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class nvkViewsTest {

	/**
	 * Base URL of the slide images that the fader tests load.
	 */
	private static final String SLIDE = "http://www.shop.example/images/slides/";

	private Activity activity;
	private FrameLayout root;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		// A non-empty secure Android id is set before InitializeLibrary, which reads the device
		// id.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
		// as the library's callers do at start
		nvkGeneral.InitializeLibrary(app);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Every view under test goes into this root, so they all share one window and one layout
		// pass.
		root = new FrameLayout(activity);
		activity.setContentView(root);
	}

	/** Adds a view to the screen at a fixed size and lays it out. */
	private <V extends View> V show(V view, int width, int height) {
		// 50 ms of frames gives the new view a layout and a draw before the caller uses it.
		root.addView(view, new FrameLayout.LayoutParams(width, height));
		frames(50);
		return view;
	}

	/** Lets time pass as on a device: the main looper runs and the screen is drawn (which moves animations on). */
	private void frames(long millis) {
		View decor = activity.getWindow().getDecorView();
		// The bitmap is made on the first call at the decor view's size and reused on every later
		// call.
		if (screen == null) screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		// millis is rounded up to whole 25 ms steps: 50 gives two steps, 60 gives three (t = 0,
		// 25, 50).
		for (long t = 0; t < millis; t += 25) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			decor.draw(new Canvas(screen));
		}
	}

	/**
	 * Window-sized bitmap that frames draws into; its pixels are never read.
	 */
	private Bitmap screen;

	/** Like AppDriver.idleUntil, drawing frames while the app's threads work. */
	private boolean framesUntil(java.util.function.BooleanSupplier condition, long millis) {
		// The deadline uses wall-clock time rather than looper time, because image loads run on
		// real threads.
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			frames(50);
			// The short sleep gives background threads real time between bursts of looper time; an
			// interrupt ends the wait as a failure.
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Draws only this view, at its current size, into a new bitmap, so pixel coordinates start at
	 * the view's own top left; the view must already be laid out, since createBitmap rejects a
	 * zero width or height.
	 */
	private static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * True if any pixel in row y is nearly opaque, strongly blue and low in red, which is how the
	 * seek bar's progress colour is told apart.
	 */
	private static boolean rowHasAccent(Bitmap bitmap, int y) {
		for (int x = 0; x < bitmap.getWidth(); x++) {
			int color = bitmap.getPixel(x, y);
			if (Color.alpha(color) > 200 && Color.blue(color) > 150 && Color.red(color) < 150) return true;
		}
		return false;
	}

	/**
	 * Bullets are read by the fill colour of their GradientDrawable background, so any other
	 * background fails the cast.
	 */
	private static int bulletColor(View bullet) {
		return ((GradientDrawable) bullet.getBackground()).getColor().getDefaultColor();
	}

	/**
	 * The colours expected for the lit bullet of the current slide and for the others.
	 */
	private static final int BULLET_ON = 0xFF0099CC, BULLET_OFF = 0xFFC8C8C8;

	// ---- nvkVideoView ----------------------------------------------------------------------

	@Test
	public void videoViewPlaysTheMp4StreamOfAYouTubeLink() {
		// The video link is resolved through the test server, so its start is awaited first.
		AppDriver.waitForServer();
		nvkVideoView video = show(new nvkVideoView(activity), 640, 360);
		final List<Message> results = new ArrayList<Message>();
		// Each message is copied with Message.obtain, because a handled message may be recycled
		// once the callback returns.
		video.LoadYouTubeVideo("https://www.youtube.com/watch?v=acmebook15&feature=share", msg -> {
			results.add(Message.obtain(msg));
			return true;
		});

		// arg1 of 1 on the latest message is taken as success; waiting on it rather than on any
		// message skips reports made on the way.
		assertTrue(AppDriver.idleUntil(() -> !results.isEmpty() && results.get(results.size() - 1).arg1 == 1, 20000));
		// Half a second more with a never-true condition lets any extra callback arrive, so the
		// size check below would catch a second report.
		AppDriver.idleUntil(() -> false, 500);
		String stream = "http://www.youtube.com/videoplayback/acmebook15.mp4";
		assertEquals(1, results.size());
		// obj carries the stream URLs as a String array, here one URL, and the view is also set to
		// play that same URL.
		assertArrayEquals(new String[] { stream }, (String[]) results.get(0).obj);
		assertEquals(stream, shadowOf(video).getVideoPath());
	}

	@Test
	public void videoViewReportsFailureForAnUnknownVideoOrALinkWithoutId() {
		AppDriver.waitForServer();
		nvkVideoView video = show(new nvkVideoView(activity), 640, 360);
		final List<Message> results = new ArrayList<Message>();
		// An unknown id is answered later with one message whose obj is null, and no path is given
		// to the view.
		video.LoadYouTubeVideo("nosuchvideo", msg -> {
			results.add(Message.obtain(msg));
			return true;
		});
		assertTrue(AppDriver.idleUntil(() -> !results.isEmpty(), 20000));
		AppDriver.idleUntil(() -> false, 500);
		assertEquals(1, results.size());
		assertNull(results.get(0).obj);
		assertNull(shadowOf(video).getVideoPath());

		results.clear();
		// A link with no v= parameter fails at once: its single null result is there without any
		// idling.
		video.LoadYouTubeVideo("https://www.youtube.com/watch", msg -> {
			results.add(Message.obtain(msg));
			return true;
		});
		assertEquals(1, results.size());
		assertNull(results.get(0).obj);
	}

	// ---- nvkImageFader / nvkImageFader2 ----------------------------------------------------

	@Test
	public void imageFaderShowsUrlSlidesAndFadesToTheNextWithItsBullet() {
		AppDriver.waitForServer();
		// app:toggleDelay="1000" app:fadeDuration="200" app:bulletsGravity="top|left"
		nvkImageFader fader = new nvkImageFader(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.toggleDelay, "1000")
				.addAttribute(R.attr.fadeDuration, "200")
				.addAttribute(R.attr.bulletsGravity, String.valueOf(Gravity.TOP | Gravity.LEFT))
				.build());
		show(fader, 640, 240);
		fader.SetImageUrlSet(new String[] { SLIDE + "fader_a.png", SLIDE + "fader_b.png", SLIDE + "fader_c.png" });

		// The fader's children have fixed places: the image at 0 and the row of bullets at 1.
		ImageView image = (ImageView) fader.getChildAt(0);
		LinearLayout bullets = (LinearLayout) fader.getChildAt(1);
		assertTrue(framesUntil(() -> image.getDrawable() != null, 20000));
		assertEquals(3, bullets.getChildCount());
		// The bulletsGravity attribute becomes the gravity of the bullets' FrameLayout parameters.
		assertEquals(Gravity.TOP | Gravity.LEFT, ((FrameLayout.LayoutParams) bullets.getLayoutParams()).gravity);
		assertEquals(BULLET_ON, bulletColor(bullets.getChildAt(0)));
		assertEquals(BULLET_OFF, bulletColor(bullets.getChildAt(1)));

		// after toggleDelay the second slide fades in over the first, then the third: each, not
		// loaded before, shows its own picture (stopped there, so no later round brings it cached)
		final List<Integer> pictures = new ArrayList<Integer>();
		// One pixel from the middle of the 640x240 view stands for the slide being shown; every
		// later slide must give a value not seen before.
		pictures.add(((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(320, 120));
		for (int slide = 1; slide < 3; slide++) {
			final int next = slide;
			// ScheduleFade starts the timed loop, and StopFade right after the bullet moves keeps
			// it from going on to another slide while the picture loads.
			fader.ScheduleFade();
			assertTrue(framesUntil(() -> bulletColor(bullets.getChildAt(next)) == BULLET_ON, 20000));
			fader.StopFade();
			assertEquals(BULLET_OFF, bulletColor(bullets.getChildAt(next - 1)));
			// The bullet moves before the picture arrives, so the test waits separately for an
			// nvkPicassoDrawable with a new pixel.
			assertTrue(framesUntil(() -> image.getDrawable() instanceof gr.cyravio.objects.nvkPicassoDrawable
					&& !pictures.contains(((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(320, 120)), 20000));
			pictures.add(((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(320, 120));
		}

		// back by one, past the first to the last
		fader.allowFade = true;
		for (int i = 0; i < 3; i++) {
			// Index of the lit bullet; one step back from index s lights (s + 2) % 3, so from 0 it
			// wraps to 2, the last slide.
			int shown = bulletColor(bullets.getChildAt(0)) == BULLET_ON ? 0 : bulletColor(bullets.getChildAt(1)) == BULLET_ON ? 1 : 2;
			fader.FadeToPrevious();
			assertEquals(BULLET_ON, bulletColor(bullets.getChildAt((shown + 2) % 3)));
		}
	}

	@Test
	public void imageFader2CrossFadesUrlSlidesThroughItsTwoImages() {
		AppDriver.waitForServer();
		nvkImageFader2 fader = new nvkImageFader2(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fadeDuration, "200")
				.addAttribute(R.attr.toggleDelay, "1000")
				.build());
		show(fader, 640, 240);
		fader.SetImageUrlSet(new String[] { SLIDE + "fader2_a.png", SLIDE + "fader2_b.png", SLIDE + "fader2_c.png" });
		// nvkImageFader2 keeps two stacked images, back at 0 and front at 1, with the bullets at
		// 2.
		ImageView back = (ImageView) fader.getChildAt(0);
		ImageView front = (ImageView) fader.getChildAt(1);
		LinearLayout bullets = (LinearLayout) fader.getChildAt(2);
		assertTrue(framesUntil(() -> back.getDrawable() != null && front.getDrawable() != null, 20000));
		// Both images get a slide at once, but the front one stays hidden until the first fade.
		assertEquals(View.INVISIBLE, front.getVisibility());
		assertEquals(3, bullets.getChildCount());

		// the first fade brings in the front image with the second bullet
		fader.FadeToNext();
		assertEquals(BULLET_ON, bulletColor(bullets.getChildAt(1)));
		// An animation on the front image shows that the fade is running.
		assertNotNull(front.getAnimation());
		// the timed loop goes on: the third slide is put behind and the front fades out
		final Object backBefore = back.getDrawable();
		assertTrue(framesUntil(() -> back.getDrawable() != backBefore, 20000));
		assertEquals(BULLET_ON, bulletColor(bullets.getChildAt(2)));
		fader.StopFade();
	}

	@Test
	public void imageFadersShowResourceSlides() {
		// Resource slides need no server, so nothing is awaited before loading them.
		int[] slides = { gr.cyravio.pc1.R.drawable.gadgets, gr.cyravio.pc1.R.drawable.eikona, gr.cyravio.pc1.R.drawable.ergaleia };

		nvkImageFader fader = show(new nvkImageFader(activity), 200, 200);
		fader.SetImageResourceSet(slides);
		ImageView image = (ImageView) fader.getChildAt(0);
		assertTrue(framesUntil(() -> image.getDrawable() != null, 20000));
		fader.FadeToNext();
		assertEquals(BULLET_ON, bulletColor(((ViewGroup) fader.getChildAt(1)).getChildAt(1)));

		nvkImageFader2 fader2 = show(new nvkImageFader2(activity), 200, 200);
		fader2.SetImageResourceSet(slides);
		ImageView back = (ImageView) fader2.getChildAt(0), front = (ImageView) fader2.getChildAt(1);
		// Resource slides are placed at once, the first behind and the second in front; after two
		// fades the third is behind and the third bullet is lit.
		assertEquals(slides[0], shadowOf(back.getDrawable()).getCreatedFromResId());
		assertEquals(slides[1], shadowOf(front.getDrawable()).getCreatedFromResId());
		fader2.FadeToNext();
		fader2.FadeToNext();
		assertEquals(slides[2], shadowOf(back.getDrawable()).getCreatedFromResId());
		assertEquals(BULLET_ON, bulletColor(((ViewGroup) fader2.getChildAt(2)).getChildAt(2)));
	}

	// ---- nvkTableView ----------------------------------------------------------------------

	@Test
	public void tableViewPlacesCellsInColumnsPagesAtTheBottomAndRefreshesOnPull() {
		// app:columns="2" app:cellHeight="100" app:cellMargin="10" app:hasPullToRefresh="true"
		nvkTableView table = new nvkTableView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.columns, "2")
				.addAttribute(R.attr.cellHeight, "100")
				.addAttribute(R.attr.cellMargin, "10")
				.addAttribute(R.attr.hasPullToRefresh, "true")
				.build());
		// hasPaging is a plain field set after construction; with it the table shows a paging view
		// at its end.
		table.hasPaging = true;
		final int[] added = new int[2];
		final int[] bottom = new int[1];
		final boolean[] refreshed = new boolean[1];
		// added[0] counts single adds and added[1] the completions of a multi-add, while bottom
		// counts the calls for a next page.
		table.listeners = new nvkTableView.Listeners() {
			@Override public void onItemAdded(int index) { added[0]++; }
			@Override public void onScrollChanged(nvkTableView tableView, int l, int t, int oldl, int oldt) { }
			@Override public void onLayoutReady() { }
			@Override public void onBottomReached() { bottom[0]++; }
			@Override public void onPullToRefresh() { }
			@Override public void onMultiItemsAdded() { added[1]++; }
		};
		// The pull-to-refresh is seen through this runnable, not through the onPullToRefresh
		// listener.
		table.runnablePullToRefresh = () -> refreshed[0] = true;
		show(table, 410, 300);

		List<TextView> cells = new ArrayList<TextView>();
		for (int i = 0; i < 7; i++) {
			TextView cell = new TextView(activity);
			cell.setText("cell " + i);
			cell.setClickable(true);
			cells.add(cell);
			// The second argument is true for the first six cells and false for the seventh, and
			// the counts below show six onItemAdded calls and one onMultiItemsAdded.
			table.addElement(cell, i < 6);
		}
		frames(100);
		assertEquals(6, added[0]);
		assertEquals(1, added[1]);
		// at its top, with content taller than the table, it asks for no page
		assertEquals(0, bottom[0]);

		// 2 columns of (410 - 3 * 10) / 2 = 190 px; cell 5 is in column 2 of row 3
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cells.get(5).getLayoutParams();
		assertEquals(190, lp.width);
		assertEquals(100, lp.height);
		// Column 2 starts after the margin, one column and a gap: 10 + 190 + 10 = 210 px.
		assertEquals(10 + 190 + 10, lp.leftMargin);
		// Row 3 starts below two rows of cell plus gap: 10 + 2 * (100 + 10) = 230 px.
		assertEquals(10 + 2 * (100 + 10), lp.topMargin);
		// Cell 6 starts row 4 in column 1, back at the 10 px margin.
		assertEquals(10, ((RelativeLayout.LayoutParams) cells.get(6).getLayoutParams()).leftMargin);

		// scrolled to its end, the table asks for the next page
		View paging = ((ViewGroup) table.getChildAt(0)).findViewWithTag("#PAGING_TAG#");
		assertEquals(View.VISIBLE, paging.getVisibility());
		int before = bottom[0];
		// A scroll past the end stops at the bottom; the 50 ms of frames let the scroll callback
		// run.
		table.scrollTo(0, 10000);
		frames(50);
		assertTrue(bottom[0] > before);
		table.HidePaging();
		// HidePaging collapses the paging view to a height of 0.
		assertEquals(0, paging.getLayoutParams().height);

		// pulled down from the top by more than the header's height, the table refreshes
		table.scrollTo(0, 0);
		frames(50);
		int[] at = new int[2];
		// The touch starts 20 px inside cell 0 in window coordinates, because the events enter at
		// the decor view.
		cells.get(0).getLocationInWindow(at);
		int x = at[0] + 20, y = at[1] + 20;
		View decor = activity.getWindow().getDecorView();
		decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves of 20 px drag the finger 200 px down before it lifts.
		for (int dy = 20; dy <= 200; dy += 20)
			decor.dispatchTouchEvent(MotionEvent.obtain(0, dy, MotionEvent.ACTION_MOVE, x, y + dy, 0));
		decor.dispatchTouchEvent(MotionEvent.obtain(0, 220, MotionEvent.ACTION_UP, x, y + 200, 0));
		assertTrue(framesUntil(() -> refreshed[0], 5000));
		// Once the refresh has been triggered the table is left disabled.
		assertFalse(table.isEnabled());
	}

	@Test
	public void tableViewWithoutPagingAsksForMoreOnlyAtItsBottom() {
		// app:columns="2" app:cellHeight="100" app:cellMargin="10", paging left off
		nvkTableView table = new nvkTableView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.columns, "2")
				.addAttribute(R.attr.cellHeight, "100")
				.addAttribute(R.attr.cellMargin, "10")
				.build());
		final int[] bottom = new int[1];
		table.listeners = new nvkTableView.Listeners() {
			@Override public void onItemAdded(int index) { }
			@Override public void onScrollChanged(nvkTableView tableView, int l, int t, int oldl, int oldt) { }
			@Override public void onLayoutReady() { }
			@Override public void onBottomReached() { bottom[0]++; }
			@Override public void onPullToRefresh() { }
			@Override public void onMultiItemsAdded() { }
		};
		show(table, 410, 300);
		// Ten cells fill five whole rows of two, with no partial last row.
		for (int i = 0; i < 10; i++)
			table.addElement(new TextView(activity), i < 9);
		frames(100);
		// full rows, at its top: no call; scrolled to its end: the call
		assertEquals(0, bottom[0]);
		table.scrollTo(0, 10000);
		frames(50);
		assertTrue(bottom[0] > 0);
	}

	// ---- nvkScrollTab ----------------------------------------------------------------------

	@Test
	public void scrollTabMarksTheChosenTabAndSlidesItsIndicatorUnderIt() {
		nvkScrollTab tabs = show(new nvkScrollTab(activity), 1000, 200);
		// Tab text is HTML: "<b>Offers</b>" shows as "Offers", as the check below finds.
		tabs.AddView("News");
		tabs.AddView("<b>Offers</b>");
		tabs.AddView("Brands");
		final int[] clicked = { -1 };
		// The listener is set on tab 1 only, and GetViewIndex maps the tapped view back to its
		// position.
		tabs.SetItemOnClickListener(1, v -> clicked[0] = tabs.GetViewIndex(v));
		frames(50);

		assertEquals("Offers", ((TextView) tabs.GetItemView(1)).getText().toString());
		assertTrue(tabs.GetItemView(1).performClick());
		assertEquals(1, clicked[0]);

		tabs.SetCurrentTab(1);
		// 700 ms lets the indicator finish sliding before its margin and width are read.
		frames(700);
		View tab = tabs.GetItemView(1);
		// The indicator is the second child of the tab strip's first child.
		View indicator = ((ViewGroup) tabs.getChildAt(0)).getChildAt(1);
		assertEquals(tab.getLeft(), ((LinearLayout.LayoutParams) indicator.getLayoutParams()).leftMargin);
		assertEquals(tab.getWidth(), indicator.getWidth());
		assertEquals(tabs.selectedColor, ((TextView) tab).getCurrentTextColor());
		assertEquals(tabs.unselectedColor, ((TextView) tabs.GetItemView(0)).getCurrentTextColor());
	}

	// ---- nvkAnimations ----------------------------------------------------------------------

	@Test
	public void rotateOnceTurnsOnceAndASizeAnimationGrowsToFillTheParent() {
		View icon = show(new View(activity), 40, 40);
		assertEquals(0, nvkAnimations.RotateOnce(icon, 100).getRepeatCount());

		FrameLayout panel = show(new FrameLayout(activity), 300, 200);
		View content = new View(activity);
		// The content starts at 0x0 inside the 300x200 panel.
		panel.addView(content, new FrameLayout.LayoutParams(0, 0));
		frames(50);
		// MATCH_PARENT as a target ends at the parent's size, 200 px high and then 300 px wide,
		// after 300 ms of frames for each 100 ms animation.
		nvkAnimations.AnimateHeight(content, 0, ViewGroup.LayoutParams.MATCH_PARENT, 100);
		frames(300);
		assertEquals(200, content.getLayoutParams().height);
		nvkAnimations.AnimateWidth(content, 0, ViewGroup.LayoutParams.MATCH_PARENT, 100);
		frames(300);
		assertEquals(300, content.getLayoutParams().width);
	}

	// ---- nvkHorizontalScrollView -----------------------------------------------------------

	@Test
	public void horizontalScrollViewScrollsPastItsEndsAndSnapsBack() {
		nvkHorizontalScrollView scroll = new nvkHorizontalScrollView(activity);
		LinearLayout items = new LinearLayout(activity);
		List<TextView> cells = new ArrayList<TextView>();
		for (int i = 0; i < 10; i++) {
			TextView cell = new TextView(activity);
			cell.setText("item " + i);
			items.addView(cell, new LinearLayout.LayoutParams(200, 100));
			cells.add(cell);
		}
		scroll.addView(items);
		// Ten 200 px items make a 2000 px row inside a 500 px wide view.
		show(scroll, 500, 100);

		// Afterwards the LinearLayout holds three children: a dummy as wide as the view at each
		// end, with the original items between them.
		scroll.CreateOverScrolledDummyViews();
		frames(600);
		// [start dummy | the items | end dummy], shown from the first item
		assertEquals(3, items.getChildCount());
		assertEquals(500, items.getChildAt(0).getWidth());
		assertEquals(2000, items.getChildAt(1).getWidth());
		// The start dummy is 500 px wide, so scrollX 500 puts the first item at the left edge.
		assertEquals(500, scroll.getScrollX());

		// dragged into the start dummy and let go, it snaps back to the first item
		scroll.scrollTo(100, 0);
		scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, 50, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 250, 50, 0));
		frames(600);
		assertEquals(500, scroll.getScrollX());

		// a deep child is brought on screen
		scroll.ScrollToDeepChild(cells.get(6), false);
		frames(50);
		// Cell 6 ends at 500 + 7 * 200 = 1900 px, and the view scrolls just far enough for that
		// edge to meet its right side: 1900 - 500 = 1400.
		assertEquals(500 + 7 * 200 - 500, scroll.getScrollX());
	}

	// ---- nvkRatingView ---------------------------------------------------------------------

	@Test
	public void ratingViewShowsTheFrontImageOverThePercentOfTheBack() {
		Bitmap back = Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888);
		back.eraseColor(Color.LTGRAY);
		Bitmap front = Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888);
		front.eraseColor(Color.YELLOW);
		nvkRatingView rating = show(new nvkRatingView(activity), 200, 40);
		// Both images are 100x20 but are drawn across the 200x40 view, so at 0.7 the front covers
		// x below 140: x 130 is yellow and x 150 gray.
		rating.SetDrawables(new BitmapDrawable(activity.getResources(), back), new BitmapDrawable(activity.getResources(), front), 0.7f);

		Bitmap drawn = draw(rating);
		assertEquals(Color.YELLOW, drawn.getPixel(130, 20));
		assertEquals(Color.LTGRAY, drawn.getPixel(150, 20));

		rating.SetPercent(0.25f);
		drawn = draw(rating);
		// At 0.25 the edge moves to x 50: x 40 is yellow and x 60 gray.
		assertEquals(Color.YELLOW, drawn.getPixel(40, 20));
		assertEquals(Color.LTGRAY, drawn.getPixel(60, 20));
	}

	// ---- nvkSeekBar ------------------------------------------------------------------------

	@Test
	public void seekBarFollowsTheFingerAlongItsLengthAlsoWhenVertical() {
		nvkSeekBar bar = show(new nvkSeekBar(activity), 400, 60);
		bar.setMax(100);
		// On a 400 px bar with max 100, x 100 is a quarter of the length: progress 25.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 30, 0));
		assertEquals(25, bar.getProgress());

		nvkSeekBar vertical = new nvkSeekBar(activity);
		vertical.isVertical = true;
		show(vertical, 60, 400);
		vertical.setMax(100);
		// a finger a quarter of the way down: three quarters up the bar
		vertical.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 100, 0));
		assertEquals(75, vertical.getProgress());
		// y 300 of 400 leaves a quarter of the bar below the finger: progress 25.
		vertical.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 30, 300, 0));
		assertEquals(25, vertical.getProgress());
		// drawn upright: the progress colour fills the bar from the bottom
		Bitmap drawn = draw(vertical);
		// At 25 % the fill reaches up to y 300, so row 370 near the bottom has the progress colour
		// and row 100 does not.
		assertTrue(rowHasAccent(drawn, 370));
		assertFalse(rowHasAccent(drawn, 100));
	}

	// ---- nvkTextViewStroke, nvkDiscountRibbonTextView --------------------------------------

	@Test
	public void strokeTextViewDrawsItsTextWithAnOutline() {
		nvkTextViewStroke text = new nvkTextViewStroke(activity);
		text.setText("SALE");
		text.setTextSize(60);
		text.setTextColor(Color.WHITE);
		text.setBackgroundColor(Color.BLUE);
		// stroke_color and stroke_width are public fields, set before the first draw.
		text.stroke_color = Color.RED;
		text.stroke_width = 8;
		show(text, 400, 200);

		Bitmap drawn = draw(text);
		int red = 0, white = 0;
		// Only exact red and exact white pixels are counted; blended edge pixels match neither, so
		// the counts come from solid areas.
		for (int x = 0; x < drawn.getWidth(); x++)
			for (int y = 0; y < drawn.getHeight(); y++) {
				int c = drawn.getPixel(x, y);
				if (c == Color.RED) red++;
				else if (c == Color.WHITE) white++;
			}
		assertTrue("outline drawn", red > 200);
		assertTrue("fill drawn", white > 200);
		// After drawing, the text colour still reads white, so the outline pass leaves the view's
		// own colour as it was.
		assertEquals(Color.WHITE, text.getCurrentTextColor());
	}

	@Test
	public void discountRibbonDrawsItsTextAcrossTheRibbon() {
		nvkDiscountRibbonTextView ribbon = new nvkDiscountRibbonTextView(activity);
		ribbon.setText("-25% OFF");
		ribbon.setTextSize(20);
		ribbon.setTextColor(Color.WHITE);
		ribbon.setGravity(Gravity.CENTER);
		show(ribbon, 300, 300);

		Bitmap drawn = draw(ribbon);
		// The pixel 5 px in from the left and bottom edges has the ribbon's red, 0xFFD32F2F.
		assertEquals(0xFFD32F2F, drawn.getPixel(5, 295));
		// the white text runs along the diagonal: its pixels spread as far down as across
		int minX = 300, maxX = 0, minY = 300, maxY = 0;
		for (int x = 0; x < 300; x++)
			for (int y = 0; y < 300; y++)
				if (Color.green(drawn.getPixel(x, y)) > 200) {
					minX = Math.min(minX, x);
					maxX = Math.max(maxX, x);
					minY = Math.min(minY, y);
					maxY = Math.max(maxY, y);
				}
		assertTrue(maxX - minX > 60);
		// A box wider than 60 px and about as tall as it is wide, within 30 px, means the text
		// runs on a diagonal rather than along a row.
		assertTrue(Math.abs((maxY - minY) - (maxX - minX)) < 30);
	}
}
