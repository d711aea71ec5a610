package com.pelviren.kshow;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import com.pelviren.kshow.crash.CrashEmailReport;
import com.pelviren.kshow.util.KshowUtil;
import com.pelviren.kshow.util.MyBitmapUtil;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.Backend;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the backend stand-in, run in-process, and a fresh application each test.
 */
public final class Kshow {

	public static final String USER = "sales";
	public static final String FRIEND = "friend";
	public static final String PASSWORD = "123456";

	private static Backend backend;

	/** The login screen of the last login(). */
	public static LoginActivity loginScreen;

	private Kshow() {
	}

	/** Starts the stand-in once and points the central-server setting at it. */
	public static synchronized Backend backend() throws Exception {
		if (backend == null) {
			backend = Backend.start(0);
			System.setProperty("kshow.central", backend.url());
		}
		return backend;
	}

	/**
	 * The application Robolectric made for this test. MyApplication.setApp keeps the first
	 * instance it is given, so the instance of an earlier test is dropped here.
	 */
	public static MyApplication app() throws Exception {
		Field field = MyApplication.class.getDeclaredField("app");
		field.setAccessible(true);
		// An earlier test's database, left open, would be reported as leaked (the app's StrictMode
		// policy then ends the process).
		MyApplication previous = (MyApplication) field.get(null);
		if (previous != null && previous != RuntimeEnvironment.getApplication()
				&& ReflectionHelpers.getField(previous, "database") != null) {
			previous.getDataBase().close();
		}
		field.set(null, null);
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		MyApplication.setApp(app);
		// These keep the application they saw when their class was loaded.
		ReflectionHelpers.setStaticField(KshowUtil.class, "app", app);
		ReflectionHelpers.setStaticField(MyBitmapUtil.class, "app", app);
		// The crash report MyApplication.onCreate started mails no outside host from a test.
		if (Thread.getDefaultUncaughtExceptionHandler() instanceof CrashEmailReport) {
			((CrashEmailReport) Thread.getDefaultUncaughtExceptionHandler()).setSMTPHost("127.0.0.1");
		}
		return app;
	}

	/**
	 * Wi-Fi on (LoginActivity shows no warning) or off. Robolectric's default networks (Wi-Fi
	 * disconnected, mobile connected) have no type name, which LoginActivity.isWifiActive reads.
	 */
	public static void wifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
			boolean wifi = info.getType() == ConnectivityManager.TYPE_WIFI;
			ReflectionHelpers.setField(info, "mTypeName", wifi ? "WIFI" : "MOBILE");
			if (wifi) {
				shadowOf(info).setConnectionStatus(connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
			}
		}
	}

	/**
	 * Logs in through LoginActivity against the stand-in, as a person would, and gives the
	 * intent of the screen it opens (null when it opens none).
	 */
	public static Intent login(String name, String password) throws Exception {
		backend();
		app();
		wifi(true);
		LoginActivity login = loginScreen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edit_user)).setText(name);
		((EditText) login.findViewById(R.id.edit_password)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		settle();
		return shadowOf(login).getNextStartedActivity();
	}

	/**
	 * Waits for the AsyncTasks queued so far (the login request, the login photos) to finish in
	 * the background, then runs what they posted to the screen.
	 */
	public static void settle() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(30, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();
	}
}
