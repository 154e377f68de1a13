package com.galdarix.sgj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdarix.sgj.http.RequestingServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import backend.Backend;

/**
 * Runs the app under Robolectric against the backend stand-in, started once per test class on
 * the port that the sgj.server setting names for this JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {
	protected static Backend backend;

	@BeforeClass
	public static void startBackend() throws IOException {
		if (System.getProperty("sgj.server") == null) {
			try (ServerSocket s = new ServerSocket(0)) {
				System.setProperty("sgj.server", "http://127.0.0.1:" + s.getLocalPort());
			}
		}
		String server = System.getProperty("sgj.server");
		backend = Backend.start(Integer.parseInt(server.substring(server.lastIndexOf(':') + 1)));
	}

	/** Lets the answers of this test's last requests arrive, so that none lands in the next test. */
	@After
	public void settleRequests() throws InterruptedException {
		int quiet = 0, seen = backend.requestCount();
		while (quiet < 3) {
			Thread.sleep(30);
			shadowOf(Looper.getMainLooper()).idle();
			quiet = seen == backend.requestCount() ? quiet + 1 : 0;
			seen = backend.requestCount();
		}
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	/** Runs the main looper until the condition holds: HTTP replies arrive on other threads. */
	protected static void waitFor(Callable<Boolean> condition) {
		long end = System.nanoTime() + 10_000_000_000L;
		try {
			while (!condition.call()) {
				if (System.nanoTime() > end) {
					throw new AssertionError("timed out");
				}
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(5);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Calls a server method and waits for its first answer: the success value ("" for none), or
	 * "failure: " and the text.
	 */
	protected static Object answer(Consumer<RequestingServer.AsyncHttpGetDataListener> method) {
		final Object[] result = new Object[1];
		method.accept(new RequestingServer.AsyncHttpGetDataListener() {
			public void onSuccess(Object obj) {
				if (result[0] == null) result[0] = obj == null ? "" : obj;
			}

			public void onFailure(String msg) {
				if (result[0] == null) result[0] = "failure: " + msg;
			}
		});
		waitFor(() -> result[0] != null);
		return result[0];
	}

	/** Calls a server method with a screen as its context and waits for its first answer (see answer). */
	protected static Object call(BiConsumer<Activity, RequestingServer.AsyncHttpGetDataListener> method) {
		return answer(l -> method.accept(Robolectric.buildActivity(Activity.class).setup().get(), l));
	}

	/** A plain HTTP post to the backend, as another device or an earlier run of the app: the whole answer. */
	protected static JsonObject post(String endpoint, String... fields) {
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < fields.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + "/api/" + endpoint).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
				return JsonParser.parseString(s.useDelimiter("\\A").next()).getAsJsonObject();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity the app started, waiting for it. */
	protected static Intent nextStarted() {
		final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = app.getNextStartedActivity()) != null);
		return next[0];
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Taps the list's item whose text view shows the text, as a finger would. */
	protected static void tap(ViewGroup list, int textId, String text) {
		final View[] found = new View[1];
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			found[0] = find(list, textId, text);
			return found[0] != null && found[0].getWidth() > 0;
		});
		int[] at = new int[2], origin = new int[2];
		found[0].getLocationInWindow(at);
		list.getLocationInWindow(origin);
		float x = at[0] - origin[0] + found[0].getWidth() / 2f, y = at[1] - origin[1] + found[0].getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The text view with the id that shows the text, anywhere below the view. */
	protected static View find(View view, int textId, String text) {
		if (view.getId() == textId && text.contentEquals(((TextView) view).getText())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), textId, text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
