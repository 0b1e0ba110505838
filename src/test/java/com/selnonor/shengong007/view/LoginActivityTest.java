/*
 * Drives LoginActivity through its layout against the stub server. login() fills in the phone and
 * password and clicks the button. Each test then reads the next started activity, toasts, the
 * loginUser preferences or the request log. The cases are a worker reaching the menu, a worker
 * with notices sent to NoticeActivity, refusal by the server or before sending, a failing server,
 * and the remembered-login settings.
 */
package com.selnonor.shengong007.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import com.rentatro.app.R;
import com.selnonor.shengong007.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTestBase {

	private LoginActivity login(String phone, String password) {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.phone)).setText(phone);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.btn_login).performClick();
		return activity;
	}

	@Test
	public void knownWorkerReachesMenuAndIsStored() {
		// Phone 13800000001 is expected to map to worker 1001 in the stub data.
		LoginActivity activity = login("13800000001", "123456");
		Intent next = waitForStarted();
		assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra("ver"));
		SharedPreferences user = app.getSharedPreferences("loginUser", 0);
		assertEquals("1001", user.getString("pkPsndoc", ""));
		assertEquals("张师傅", user.getString("username", ""));
		assertEquals(true, activity.isFinishing());
	}

	@Test
	public void workerWithNoticesReachesNotices() {
		// Phone 13800000003 is a worker with notices, so the login routes to NoticeActivity with
		// non-blank notice1 text.
		login("13800000003", "123456");
		Intent next = waitForStarted();
		assertEquals(NoticeActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(next.getStringExtra("notice1").trim().isEmpty());
	}

	@Test
	public void wrongPasswordStaysWithServerMessage() {
		LoginActivity activity = login("13800000001", "wrong");
		waitFor("the server's answer", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("手机号或密码错误!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void emptyPhoneIsRefused() {
		login("", "123456");
		// An empty phone is refused on the device: the toast is already there without waiting, and
		// no request is logged.
		assertEquals("手机号或密码不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.requests().size());
	}

	@Test
	public void serverErrorEndsTheLoadingWithAMessage() throws Exception {
		// serverFails makes the stub answer with an error; the loading dialog must close and the
		// screen must stay open.
		serverFails();
		LoginActivity activity = login("13800000001", "123456");
		waitForToast("未请求到服务器");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void untickedAutoLoginIsNotKeptWithTheRememberedPassword() throws Exception {
		SharedPreferences user = app.getSharedPreferences("loginUser", 0);
		// With checkRem and checkAuto both 1, the screen logs in by itself during setup.
		user.edit().putInt("install", 2).putString("phone", "13800000001").putString("password", "123456")
				.putInt("checkRem", 1).putInt("checkAuto", 1).commit();
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitForStarted(); // logged in by itself
		((CheckBox) activity.findViewById(R.id.check_auto_login)).setChecked(false);
		activity.findViewById(R.id.btn_login).performClick();
		waitForStarted();

		// sent is the request count before the third screen opens; equality after settle shows
		// that screen sent nothing.
		int sent = server.requests().size();
		LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
		settle();
		assertEquals(sent, server.requests().size());
		assertEquals("123456", ((EditText) next.findViewById(R.id.password)).getText().toString());
		// the remembered password is left out of the device's backups
		assertEquals(0, app.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);
	}
}
