/*
 * Drives the screens that the menu icons open, in Robolectric, against the fake server inherited
 * from AppTestBase. The about test checks that each of four text views shows the server's text for
 * its key, and that back returns result code 7 with the count extra unchanged. Both logout tests
 * first seed the server or the loginUser preferences. They then call logOut, which builds
 * SetActivity, confirms the exit dialog and waits for the loginout request. Finally they check
 * where the app went and what was cleared.
 */
package com.selnonor.shengong007.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.rentatro.app.R;
import com.selnonor.shengong007.AppTestBase;
import com.selnonor.shengong007.util.LocationProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Screens that the menu's icons open (with the count extra MenuActivity sends). */
public class MenuScreensTest extends AppTestBase {

	@Test
	public void aboutShowsTheServersTextsAndGivesTheCountBack() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, new Intent(app, AboutActivity.class).putExtra("count", 2)).setup().get();
		TextView t4 = about.findViewById(R.id.t4);
		// The loop below runs only once t4 has text, so the comparisons act on loaded views.
		waitFor("the about texts", () -> t4.getText().length() > 0);
		JSONObject texts = server.state().getJSONObject("about");
		// ids and keys are parallel arrays: ids[i] must show the server's value under keys[i], for
		// example t1 shows the value under "fwxm".
		int[] ids = {R.id.t1, R.id.t2, R.id.t3, R.id.t4};
		String[] keys = {"fwxm", "fwlc", "fwbz", "gsjs"};
		for (int i = 0; i < ids.length; i++) {
			assertEquals(texts.getString(keys[i]), ((TextView) about.findViewById(ids[i])).getText().toString());
		}
		about.findViewById(R.id.btn_back).performClick();
		// The count goes in as 2 and must come back as 2; the default -1 would mean the extra was
		// missing.
		assertEquals(7, shadowOf(about).getResultCode());
		assertEquals(2, shadowOf(about).getResultIntent().getIntExtra("count", -1));
	}

	/** Logs 1001 out through SetActivity's exit button and its confirmation. */
	private void logOut() {
		loggedIn("1001", "张师傅");
		new LocationProvider(app); // MenuActivity starts it before any icon can be tapped
		try {
			SetActivity set = Robolectric.buildActivity(SetActivity.class, new Intent(app, SetActivity.class).putExtra("count", 1)).setup().get();
			set.findViewById(R.id.set_exit).performClick();
			AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("确定要退出吗？", shadowOf(confirm).getMessage().toString());
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor("the loginout request", () -> server.requests().stream().anyMatch(r -> "loginout".equals(((JSONObject) r).getString("op"))));
		} finally {
			// The static client is cleared in finally, so even a failing assertion leaves no
			// LocationProvider client behind for the next test.
			LocationProvider.mLocationClient = null;
		}
	}

	@Test
	public void logoutTakesTheWorkerOffDutyAndReturnsToLogin() {
		SharedPreferences user = app.getSharedPreferences("loginUser", 0);
		// checkAuto 1 and login "1" are set first, so the test can see logout change them to 0 and
		// "".
		user.edit().putInt("checkAuto", 1).putString("login", "1").commit();
		server.worker("1001").put("onDuty", true);
		logOut();
		assertEquals(LoginActivity.class.getName(), waitForStarted().getComponent().getClassName());
		waitFor("the worker to go off duty", () -> !server.worker("1001").getBooleanValue("onDuty"));
		assertEquals(0, user.getInt("checkAuto", -1));
		assertEquals("", user.getString("login", null));
	}

	@Test
	public void logoutOfAnAccountTakenOverElsewhereOpensLoginOnlyOnce() {
		server.worker("1001").put("solo", "the-other-phone");
		logOut();
		// No observable state marks the end of the loginout answer, so 500 ms of wall time is
		// allowed to pass before the started activities are counted.
		long answered = System.currentTimeMillis() + 500;
		waitFor("the loginout answer", () -> System.currentTimeMillis() > answered);
		Intent login = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The login intent carries no "solo" extra, even though the account was taken over.
		assertNull(login.getStringExtra("solo"));
		// A second started activity here would mean login was opened twice.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
