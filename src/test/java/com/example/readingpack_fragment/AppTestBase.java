/*
 * Gives each test a fresh BackendServer, with HttpRequest pointed at it through the BACKEND
 * property. It also installs a paused executor, so AsyncTasks run only inside settle(). The
 * helpers start activities, follow started intents, tap rows and call the backend directly. Each
 * one settles, so the app's background work is finished before a test checks anything.
 */
package com.example.readingpack_fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.example.backend.BackendServer;
import com.facebook.Session;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Each test gets a fresh backend replacement that the app is pointed at, and runs the app's
 * background tasks through settle().
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * The id and key of the seeded user that tests log in as.
	 */
	protected static final String ADA = "1", ADAS_KEY = "3f9a2c71";

	protected BackendServer backend;
	private PausedExecutorService background;

	@Before
	public void startBackend() throws IOException {
		backend = BackendServer.start(0);
		// Every request from here on, images included, goes to this server.
		System.setProperty(HttpRequest.BACKEND, backend.url());
		background = new PausedExecutorService();
		// AsyncTasks now wait in this executor until settle() runs them.
		ShadowPausedAsyncTask.overrideExecutor(background);
		// Clears the static Facebook session state so one test's sign-in does not carry into the
		// next.
		Session.setActiveSession(null);
		Session.setUserForSignIn(null);
	}

	@After
	public void stopBackend() {
		backend.stop();
		// Cleared so that no later request reaches the stopped server.
		System.clearProperty(HttpRequest.BACKEND);
		background.shutdownNow();
	}

	/** Runs the queued background tasks and the main looper until neither has work left. */
	protected void settle() {
		do {
			background.runAll();
			// Idling delivers onPostExecute results, which can queue new tasks such as image
			// loads, so the loop repeats until nothing is left queued.
			shadowOf(Looper.getMainLooper()).idle();
		} while (background.hasQueuedTasks());
	}

	/** Stores a seeded user's session as LoginActivity does. */
	protected void logIn(String userId, String key) {
		// These literal key names must match the Constants values that LoginActivity writes.
		RuntimeEnvironment.getApplication().getSharedPreferences("ReadingPack", Context.MODE_PRIVATE).edit().putString("user_id", userId)
				.putString("user_key", key).putString("user_followers", "2").putString("auth", "true").commit();
	}

	protected <T extends Activity> T start(Class<T> activity, Intent intent) {
		T started = Robolectric.buildActivity(activity, intent).setup().get();
		// Lets the tasks started during creation finish before the test looks at anything.
		settle();
		return started;
	}

	/** The activity that {@code from} started, built and run. */
	protected <T extends Activity> T next(Activity from, Class<T> activity) {
		// getNextStartedActivity() removes the intent it returns, so each started activity is
		// followed once. The same intent is reused, so its extras carry over.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		return start(activity, intent);
	}

	/** Taps a row of a list, as the user does. */
	protected void tap(ListView list, int position) {
		// A fresh row view stands in for the clicked one, and the position doubles as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		settle();
	}

	/** Asserts that {@code from} opened that address in the browser. */
	protected static void assertOpenedInBrowser(Activity from, String url) {
		Intent browser = shadowOf(from).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(url, browser.getDataString());
	}

	/** A GET to the backend as the app sends it, with the parameters given as name, value pairs. */
	protected static String get(String url, String... pairs) throws IOException {
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		// The arguments alternate name and value, so an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pairs.length; i += 2) {
			p.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		}
		return new HttpRequest().HttpGet(url, p);
	}

	/** The list the backend gives Ada for those parameters. */
	protected static String adasList(String... pairs) throws IOException {
		List<String> all = new ArrayList<String>(List.of("user_id", ADA, "key", ADAS_KEY));
		all.addAll(List.of(pairs));
		return get(Constants.URL_READING_FEED, all.toArray(new String[0]));
	}

	protected static ListView listView(View root) {
		if (root instanceof ListView) {
			return (ListView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				ListView found = listView(((ViewGroup) root).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
