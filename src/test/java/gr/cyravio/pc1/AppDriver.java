package gr.cyravio.pc1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.pc1.activities.SplashActivity;
import gr.cyravio.pc1.statics.ExtendedFragmentManager;
import gr.cyravio.statics.nvkActivities;

import java.net.CookieHandler;
import java.net.Socket;
import java.net.URI;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Drives the app as Android would under Robolectric: starts it at its launcher activity, lets the
 * main looper run while the app's own threads talk to the replacement shop server, and follows the
 * activities it starts.
 */
public class AppDriver {

	/** Lets the main looper run, with the clock moving, until the condition holds or the time is up. */
	public static boolean idleUntil(BooleanSupplier condition, long millis) {
		// The deadline is wall-clock time, while the looper clock moves 50 ms each round. The two
		// are separate.
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			boolean ok = false;
			// The condition may touch views that are not built yet, so a RuntimeException counts
			// as not yet.
			try {
				ok = condition.getAsBoolean();
			} catch (RuntimeException e) {}
			if (ok) return true;
			// The condition is checked at least once, even when millis is 0.
			if (System.currentTimeMillis() > end) return false;
			try {
				// A real sleep gives the app's own threads time to get answers from the server.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as not met.
				return false;
			}
		}
	}

	/** Waits until the replacement server (started by the build) answers on its https port. */
	public static void waitForServer() {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			// This only checks that port 443 accepts a connection. The socket is closed at once.
			try (Socket s = new Socket("127.0.0.1", 443)) {
				return;
			} catch (Exception e) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException ie) {
					// An interrupt returns early, without the exception below.
					return;
				}
			}
		}
		throw new IllegalStateException("the shop server is not running");
	}

	/** The next activity the app started, created and shown, or null. */
	public static Activity followStartedActivity() {
		// getNextStartedActivity takes the intent off Robolectric's queue, so each started
		// activity is followed once.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Implicit intents, which have no component, are not followed.
		if (next == null || next.getComponent() == null) return null;
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			return Robolectric.buildActivity(cls, next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the app at its launcher activity and runs it until the home screen shows its categories. */
	public static NewMain startApp() {
		waitForServer();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		final Activity[] main = new Activity[1];
		// Because of &&, followStartedActivity is only called once the splash is finishing. The
		// assignment keeps the activity it returns.
		idleUntil(() -> splash.isFinishing() && (main[0] = followStartedActivity()) != null, 60000);
		if (!(main[0] instanceof NewMain)) throw new IllegalStateException("NewMain did not open");
		NewMain newMain = (NewMain) main[0];
		// Home is up when the current fragment's tag is "home" and the container shows some text.
		idleUntil(() -> currentTag() != null && currentTag().equals("home") && !visibleTexts(newMain.findViewById(R.id.fragment_container)).isEmpty(), 60000);
		return newMain;
	}

	/**
	 * Runs the action with System.exit blocked (the app ends its process with a timer) and lets the
	 * main looper run until the app asks to end the process or the time is up. True when it asked.
	 */
	public static boolean endsProcess(Runnable action, long millis) {
		final boolean[] asked = new boolean[1];
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			// Every other permission is allowed, so only exit is blocked.
			@Override
			public void checkPermission(Permission perm) {}

			@Override
			public void checkPermission(Permission perm, Object context) {}

			@Override
			public void checkExit(int status) {
				asked[0] = true;
				// Thrown to the caller of System.exit, so the JVM keeps running.
				throw new SecurityException("the test keeps the process");
			}
		});
		try {
			action.run();
			idleUntil(() -> asked[0], millis);
		} finally {
			// The previous manager is restored even if the action throws.
			System.setSecurityManager(previous);
		}
		return asked[0];
	}

	/**
	 * From now on records every http(s) request the app's own code makes (not the WebViews', which
	 * load nothing here), as "<address> <the server's status line>", through the JVM's cookie hook.
	 */
	public static List<String> recordRequests() {
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		// HttpURLConnection calls the default CookieHandler for every response, which makes it a
		// hook here. get adds no cookies, so requests go out unchanged. The handler stays
		// installed after the call.
		CookieHandler.setDefault(new CookieHandler() {
			@Override
			public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
				return Collections.emptyMap();
			}

			@Override
			public void put(URI uri, Map<String, List<String>> responseHeaders) {
				// HttpURLConnection files the status line under the null key.
				List<String> status = responseHeaders.get(null);
				seen.add(uri + " " + (status == null || status.isEmpty() ? "" : status.get(0)));
			}
		});
		return seen;
	}

	/** Hands an intent to a running singleTask activity as Android does: pause, onNewIntent, resume. */
	public static void deliverNewIntent(Activity activity, Intent intent) {
		// The same order Android uses for a running singleTask activity.
		Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
		instrumentation.callActivityOnPause(activity);
		instrumentation.callActivityOnNewIntent(activity, intent);
		instrumentation.callActivityOnResume(activity);
	}

	/** A plain activity holding only the fragment container, joined to the app's navigation: hosts a screen without the app's start. */
	public static FragmentActivity screenHost() {
		waitForServer();
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		FrameLayout container = new FrameLayout(activity);
		container.setId(R.id.fragment_container);
		activity.setContentView(container);
		// Built for its effect on the shared navigation state. The instance itself is not kept.
		new ExtendedFragmentManager(activity);
		// Code that reads nvkActivities.currentActivity will find this host.
		nvkActivities.currentActivity = activity;
		return activity;
	}

	public static String currentTag() {
		Fragment f = ExtendedFragmentManager.currentFragment;
		return f == null ? null : f.getTag();
	}

	/** The texts a person sees under the view, in layout order. */
	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A view that is not VISIBLE hides its whole subtree, so its children are skipped.
		if (view == null || view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			// Texts that are blank after trimming are left out.
			String t = ((TextView) view).getText().toString().trim();
			if (t.length() > 0) texts.add(t);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				collect(group.getChildAt(i), texts);
		}
	}
}
