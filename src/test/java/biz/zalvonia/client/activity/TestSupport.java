package biz.zalvonia.client.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import biz.zalvonia.client.util.ConnectUtil;

import stub.Store;
import stub.StubServer;

/** Starts the stand-in server with fresh seed data, and waits for the app's worker threads. */
public class TestSupport {
	/**
	 * Start comes before reset, so every test begins from the seed rows no matter what an earlier
	 * test changed.
	 */
	public static void startServer() throws Exception {
		StubServer.start();
		Store.reset();
	}

	/**
	 * Logs a user in as the app does after a login (the server's session, the saved login and the
	 * application's user map) and returns the user map.
	 */
	public static Map<String, String> login(String username, String password) throws Exception {
		// The empty loginJsessionid asks the server for a new session. If the reply lacks any of
		// the five fields read below, getString throws and the test fails here.
		JSONObject reply = new JSONObject(ConnectUtil.getDataFromServerByPost("user_center_login",
				new String[] { "username", "password", "isMobile", "loginJsessionid" },
				new String[] { username, password, "true", "" }));
		Map<String, String> user = new HashMap<String, String>();
		for (String field : new String[] { "id", "username", "nickname", "jsessionid", "name" }) {
			user.put(field, reply.getString(field));
		}
		// The reply has no password. It is kept from the argument because the saved login has to
		// be complete for a later start to log in from it.
		user.put("password", password);
		SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).edit();
		for (Map.Entry<String, String> entry : user.entrySet()) {
			editor.putString(entry.getKey(), entry.getValue());
		}
		// commit writes synchronously, so activities built right after this read the saved login.
		editor.commit();
		((CustomApplication) RuntimeEnvironment.getApplication()).setUserMap(user);
		return user;
	}

	/** The first shown view under root whose text is the given text, or null. */
	public static View findByText(View root, String text) {
		// A hidden view hides its whole subtree. A visible child under a GONE parent is never
		// matched.
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = findByText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks the shown view with that text in the activity. */
	public static void click(android.app.Activity activity, String text) {
		View view = findByText(activity.getWindow().getDecorView(), text);
		if (view == null) {
			throw new AssertionError("no view shows " + text);
		}
		view.performClick();
		// Idling runs the work the click posted before the caller's next assert.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked once more after each idle, even past the deadline, and
		// exceptions it throws propagate. A condition of "() -> true" therefore drains the main
		// looper once. The 20 ms sleep gives worker threads time to post their results.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}
}
