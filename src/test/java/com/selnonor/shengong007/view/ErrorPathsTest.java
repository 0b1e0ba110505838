/*
 * Covers two failures the screens' requests share. With the network off, AboutActivity shows the
 * network toast and leaves its text empty, and the stub server records no request. When the stub
 * marks worker 1001 as logged in elsewhere, a request from AddBankCardActivity sends the app back
 * to LoginActivity with the server's tip. That login is then opened to check that the tip is shown
 * and the stored login data is cleared.
 */
package com.selnonor.shengong007.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.rentatro.app.R;
import com.selnonor.shengong007.AppTestBase;
import com.selnonor.shengong007.util.PubFun;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The errors every screen's request can meet: no network, and the account taken over on another device. */
public class ErrorPathsTest extends AppTestBase {

	@Test
	public void withoutNetworkTheScreenSaysSoAndSendsNothing() {
		networkOff();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		waitForToast(PubFun.NETWORK);
		assertEquals("", ((TextView) about.findViewById(R.id.t1)).getText().toString());
		assertEquals(0, server.requests().size());
	}

	@Test
	public void requestFromASecondDeviceSendsTheAppBackToLogin() {
		loggedIn("1001", "张师傅");
		// A remembered phone and password with checkRem set; the test still expects the phone
		// field to be empty and pkPsndoc to be cleared.
		app.getSharedPreferences("loginUser", 0).edit().putInt("install", 2).putString("phone", "13800000001")
				.putString("password", "123456").putInt("checkRem", 1).commit();
		server.worker("1001").put("solo", "the-other-phone"); // the account logged in elsewhere since
		// setup alone makes the screen send its request; no click is needed.
		Robolectric.buildActivity(AddBankCardActivity.class).setup();

		Intent back = waitForStarted();
		assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
		// The tip travels in the solo extra and is shown as a toast once the login screen opens.
		assertEquals(StubServer.SOLO_TIP, back.getStringExtra("solo"));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
		assertEquals(StubServer.SOLO_TIP, ShadowToast.getTextOfLatestToast());
		assertEquals("", ((EditText) login.findViewById(R.id.phone)).getText().toString());
		assertEquals("", app.getSharedPreferences("loginUser", 0).getString("pkPsndoc", ""));
	}
}
