/*
 * Checks three application-wide behaviours through Robolectric. A push broadcast leads to a
 * started ReceiverService that posts one notification opening the menu. The back key on the login
 * screen finishes an earlier screen as well as itself. Opening the menu installs an
 * uncaught-exception handler that writes crash.log and passes the error on to the handler it
 * replaced. Each test drives the real components and reads the results from shadows, shared
 * preferences or files, using the `app` and loggedIn helpers inherited from AppTestBase.
 */
package com.selnonor.shengong007.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.selnonor.shengong007.AppTestBase;
import com.selnonor.shengong007.errorlog.CrashHandler;
import com.selnonor.shengong007.view.AboutActivity;
import com.selnonor.shengong007.view.LoginActivity;
import com.selnonor.shengong007.view.MenuActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The application-wide pieces: the message notification (job 19), exit on Login's back key, the crash log. */
public class SysApplicationTest extends AppTestBase {

	@Test
	public void pushedMessageIsNotifiedAndOpensMenu() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Two texts go through the same path, so each round must add its own notification; the
		// difference against the list taken before isolates the one just posted.
		for (String text : new String[] { "您有新的服务单", "服务单已改约" }) {
			List<Notification> before = shadowOf(manager).getAllNotifications();
			app.sendBroadcast(new Intent("com.baidu.android.pushservice.action.MESSAGE").setPackage(app.getPackageName()).putExtra("message", text));
			// Idling the main looper delivers the broadcast to its receiver before the started
			// service is looked up.
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(app).getNextStartedService();
			assertEquals("on", app.getSharedPreferences("user_status", 0).getString("status", ""));
			// The started intent is resolved through the package manager, so the check is on which
			// declared service it reaches.
			assertEquals(ReceiverService.class.getName(), app.getPackageManager().resolveService(started, 0).serviceInfo.name);
			// Robolectric only records the start, so the service is created by hand from that
			// intent; creating it is what should post the notification.
			Robolectric.buildService(ReceiverService.class, started).create();

			List<Notification> posted = new ArrayList<>(shadowOf(manager).getAllNotifications());
			posted.removeAll(before);
			assertEquals(1, posted.size());
			Notification n = posted.get(0);
			assertEquals(text, n.tickerText.toString());
			assertEquals(text, shadowOf(n).getContentText().toString());
			assertEquals("消息提醒", shadowOf(n).getContentTitle().toString());
			// getSavedIntent reads the intent wrapped in the notification's PendingIntent, which
			// is what a tap would open.
			Intent open = shadowOf(n.contentIntent).getSavedIntent();
			assertEquals(MenuActivity.class.getName(), open.getComponent().getClassName());
			assertEquals("1", open.getStringExtra("ver"));
		}
	}

	@Test
	public void loginBackKeyFinishesRegisteredActivities() {
		// AboutActivity is built first, with a count extra, so it is already open when the login
		// screen takes the back key.
		Activity about = Robolectric.buildActivity(AboutActivity.class, new Intent(app, AboutActivity.class).putExtra("count", 1)).setup().get();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(about.isFinishing());
		assertTrue(login.isFinishing());
	}

	@Test
	public void menuInstallsCrashLogThatHandsOn() throws Exception {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> handedOn = new ArrayList<>();
		// A recording handler is set before the menu opens, so the crash handler the menu installs
		// finds it as its predecessor; handedOn then shows the error was passed on.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
		try {
			loggedIn("1001", "张师傅");
			Robolectric.buildActivity(MenuActivity.class, new Intent(app, MenuActivity.class).putExtra("ver", "1")).setup();
			assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
			// The exception is thrown on a named thread so the log can be checked for the thread
			// name as well as the exception text.
			Thread crash = new Thread(() -> {
				throw new IllegalStateException("测试崩溃");
			}, "crashing-worker");
			crash.start();
			// join waits until the uncaught handler has run on the worker, so the file and the
			// list are complete before they are read.
			crash.join();
			String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "crash.log").toPath()), "UTF-8");
			assertTrue(log, log.contains("crashing-worker") && log.contains("IllegalStateException: 测试崩溃"));
			assertEquals(1, handedOn.size());
		} finally {
			// Restoring the earlier handler keeps the crash handler from staying in place for
			// later tests in the same JVM.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
