package com.belneza.tordalia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordalia.stub.WebServiceStub;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared by the tests and the launcher: the web-service stand-in on the port the
 * "tordalia.server" setting names, the install-time permissions of targetSdk 22, and
 * waiting on Volley's answers under Robolectric's paused looper.
 */
public class ServiceTestHelper {

	private static WebServiceStub stub;
	private static final AtomicInteger users = new AtomicInteger();
	private static final Map<String, String> emails = new HashMap<String, String>();

	/** Starts the stand-in once per JVM, on the port of the tordalia.server setting. */
	public static synchronized WebServiceStub startStub() throws Exception {
		if (stub == null)
			stub = WebServiceStub.start(new URL(System.getProperty("tordalia.server")).getPort());
		return stub;
	}

	/** A step of a test that may throw. */
	public interface Step {
		void run() throws Exception;
	}

	/** Runs the step while the server is down, so that the app's requests fail at once. */
	public static void whileDown(Step step) throws Exception {
		startStub().pause();
		try {
			step.run();
		} finally {
			stub.resume();
		}
	}

	/** Runs the step while the server takes requests but does not answer; they fail after it. */
	public static void whileSilent(Step step) throws Exception {
		whileDown(() -> {
			try (ServerSocket silent = new ServerSocket()) {
				silent.setReuseAddress(true);
				silent.bind(new InetSocketAddress("127.0.0.1", stub.getPort()));
				step.run();
			}
		});
	}

	/** Posts a form to the stand-in, as the app's requests do, and returns its JSON answer. */
	public static JSONObject call(String action, String... keysAndValues) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < keysAndValues.length; i += 2)
			body.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
					.append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("tordalia.server")
				+ "/api/" + action + ".php?").openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
			return new JSONObject(scanner.useDelimiter("\\A").next());
		}
	}

	/** A user who signed up and sent the details (an adult man in Science); returns the user_id. */
	public static String newUser(String firstName) throws Exception {
		String email = firstName.toLowerCase() + users.incrementAndGet() + "@uni.example";
		String userId = call("signup", "email", email, "password", "secret1", "university_id", "1")
				.getString("user_id");
		call("send_more_details", "user_id", userId, "fname", firstName, "lname", "Test",
				"dob", "1995-5-20", "gender", "m", "faculty", "Science");
		emails.put(userId, email);
		return userId;
	}

	/** Stores what a log-in stores (LoginSignupFragment), so the app starts logged in as that user. */
	public static void logInAs(String userId) throws Exception {
		JSONObject profile = call("login", "email", emails.get(userId), "password", "secret1")
				.getJSONObject("profile");
		RuntimeEnvironment.getApplication().getSharedPreferences("tordaLia", 0).edit()
				.putString("profile", profile.toString()).putString("user_id", userId)
				.putBoolean("isOnline", true).putBoolean("isLogined", true).commit();
	}

	/** Grants what the manifest asks for, as an install at targetSdk 22 does. */
	public static void grantManifestPermissions() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
	}

	/** Runs the main looper and lets the fake clock move until the condition holds. */
	public static void waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** A pull-to-refresh drag: the finger goes down near the top of the list and moves down. */
	public static void pull(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 40; y <= 640; y += 30)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, MotionEvent.ACTION_MOVE, 100, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 640, 0));
	}

	/**
	 * A finger held on the view past the long-press time (a list row's starts after the tap
	 * time), then lifted (a click it sets off runs too).
	 */
	public static void longPress(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout()
				+ ViewConfiguration.getLongPressTimeout() + 100));
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the visible TextViews (buttons included) under the activity's window. */
	public static List<String> screenTexts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collectTexts(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() == 0)
				text = ((TextView) view).getHint();
			if (text != null && text.length() > 0)
				texts.add(text.toString());
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}
}
