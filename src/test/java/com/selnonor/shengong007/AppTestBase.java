package com.selnonor.shengong007;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Starts the stub server on a fresh copy of its data for each test and waits on the app's threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected StubServer server;
	protected Application app;
	private HttpServer broken;

	@Before
	public void startServer() {
		server = StubServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		if (broken != null) {
			broken.stop(0);
		} else {
			server.stop();
		}
	}

	/** The backend breaks down: from now on every request gets HTTP 500 with no body. */
	protected void serverFails() throws IOException {
		server.stop();
		broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		broken.createContext("/", ex -> {
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		broken.start();
	}

	/** Runs the main looper until the condition holds (the app's work goes on other threads too). */
	protected void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Waits for the next activity that the app starts. */
	protected Intent waitForStarted() {
		Intent[] started = new Intent[1];
		waitFor("an activity to start", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		return started[0];
	}

	protected void waitForToast(String text) {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The device loses its network: PubFun.isNetworkConnected answers false. */
	protected void networkOff() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
	}

	/** What LoginActivity stores for a logged-in worker. */
	protected void loggedIn(String pkPsndoc, String username) {
		app.getSharedPreferences("loginUser", Context.MODE_PRIVATE).edit().putString("pkPsndoc", pkPsndoc).putString("username", username).commit();
	}

	/** Calls the page bridge's todo(action, data) on the WebView's "AndroidAPI" object, as the page does, and runs what it posts. */
	protected void todo(WebView webView, String action, String data) throws Exception {
		Object api = shadowOf(webView).getJavascriptInterface("AndroidAPI");
		Method todo = api.getClass().getMethod("todo", String.class, String.class);
		todo.setAccessible(true);
		todo.invoke(api, action, data);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** For a check that nothing follows: runs the main looper, gives the app's threads half a second, runs it again. */
	protected void settle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
