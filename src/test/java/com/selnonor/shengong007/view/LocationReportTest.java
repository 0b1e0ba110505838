/*
 * Checks that a location fix after login is posted as a dyaddr request, once per accepted fix, and
 * that the login and menu start the push and plugin SDKs. fix() feeds a simulated GPS location to
 * the shadow LocationManager. dyaddr() filters the stub server's request log down to those
 * requests' data objects. Each test waits for them and then counts them.
 */
package com.selnonor.shengong007.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.msf.plugin.MsfService;
import com.alibaba.sdk.android.msf.plugin.impl.MsfServiceImpl;
import com.baidu.android.pushservice.PushManager;
import com.rentatro.app.R;
import com.selnonor.shengong007.AppTestBase;
import com.selnonor.shengong007.util.PubFun;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Job 18 (LocationProvider -> dyaddr) from the login, and the outside SDKs the login and menu start. */
public class LocationReportTest extends AppTestBase {

	/** Logs 1001 in through LoginActivity and opens the menu with the intent the login sends. */
	private MenuActivity loginToMenu() {
		// Logging in through the button rather than loggedIn runs the login's own start-up work,
		// which the last test checks.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.phone)).setText("13800000001");
		((EditText) login.findViewById(R.id.password)).setText("123456");
		login.findViewById(R.id.btn_login).performClick();
		Intent menu = waitForStarted();
		// The menu is built from the exact intent the login started.
		return Robolectric.buildActivity(MenuActivity.class, menu).setup().get();
	}

	/** A GPS fix taken at the given millisecond; city null leaves the address out (a bare device fix). */
	static void fix(Context app, double lat, double lng, String city, long at) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(at);
		// Elapsed time is set from the same millisecond value, so t + 1000 and t + 2000 are 1 s
		// and 2 s apart on both clocks; at = 5000 gives 5_000_000_000 ns.
		l.setElapsedRealtimeNanos(at * 1_000_000L);
		if (city != null) {
			Bundle extras = new Bundle();
			extras.putString("city", city);
			l.setExtras(extras);
		}
		// simulateLocation delivers the fix to the listeners registered with the shadow manager.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	static List<JSONObject> dyaddr(stubserver.StubServer server) {
		// Each logged request is cast to a fastjson JSONObject; only those whose op is dyaddr are
		// kept, in the order sent, each reduced to its data object.
		return server.requests().stream().map(r -> (JSONObject) r).filter(r -> "dyaddr".equals(r.getString("op")))
				.map(r -> r.getJSONObject("data")).collect(Collectors.toList());
	}

	@Test
	public void fixAfterLoginPostsItsPositionOnce() throws Exception {
		loginToMenu();
		fix(app, 23.1291, 113.2644, "广州市", SystemClock.elapsedRealtime());
		waitFor("dyaddr", () -> !dyaddr(server).isEmpty());
		// settle lets any further posts arrive, so the count of one rules out duplicates.
		settle();
		List<JSONObject> posted = dyaddr(server);
		assertEquals(1, posted.size());
		assertEquals("1001", posted.get(0).getString("pkPsndoc"));
		assertEquals(23.1291, posted.get(0).getDoubleValue("lx"), 1e-9);
		assertEquals(113.2644, posted.get(0).getDoubleValue("ly"), 1e-9);
		// The stub's worker record also holds the posted latitude, so the server side applied the
		// post.
		assertEquals(23.1291, server.worker("1001").getDoubleValue("lx"), 1e-9);
	}

	@Test
	public void fixWithoutCityAsksForAnotherUntilOneHasIt() throws Exception {
		loggedIn("1001", "张师傅");
		Robolectric.buildActivity(MenuActivity.class, new Intent(app, MenuActivity.class).putExtra("ver", "1")).setup();
		long t = SystemClock.elapsedRealtime();
		fix(app, 22.5431, 114.0579, null, t);
		waitFor("first dyaddr", () -> dyaddr(server).size() == 1);
		// the periodic updates wait the scan span: only the request made again answers this one
		fix(app, 22.5432, 114.0580, "深圳市", t + 1000);
		waitFor("second dyaddr", () -> dyaddr(server).size() == 2);
		assertEquals(22.5432, dyaddr(server).get(1).getDoubleValue("lx"), 1e-9);
		// the fix had a city: nothing asked again, so the next fix within the scan span is not taken
		fix(app, 22.5433, 114.0581, "深圳市", t + 2000);
		// settle before counting, so a late third post would be seen.
		settle();
		assertEquals(2, dyaddr(server).size());
	}

	@Test
	public void fixWithoutNetworkShowsTheNetworkMessageAndKeepsRunning() throws Exception {
		loggedIn("1001", "张师傅");
		Robolectric.buildActivity(MenuActivity.class, new Intent(app, MenuActivity.class).putExtra("ver", "1")).setup();
		settle();
		// The network is switched off only after the menu has settled, so the start-up requests
		// are not affected.
		networkOff();
		fix(app, 30.5728, 104.0668, "成都市", SystemClock.elapsedRealtime());
		waitForToast(PubFun.NETWORK);
		settle();
		assertTrue(dyaddr(server).isEmpty());
		// A missing crash.log shows the failed post did not reach the crash handler.
		assertFalse(new File(app.getFilesDir(), "crash.log").exists());
	}

	@Test
	public void loginHandsPushTheApiKeyAndMenuStartsThePlugin() {
		// apiKey and the services map are static, so they are reset first to see what this login
		// and menu set.
		PushManager.apiKey = null;
		Map<?, ?> services = ReflectionHelpers.getStaticField(AlibabaSDK.class, "services");
		services.clear();
		loginToMenu();
		assertEquals("placeholder-push-key", PushManager.apiKey);
		assertTrue(PushManager.notificationBuilder != null);
		// The toast is awaited before the registered plugin service is checked.
		waitForToast("初始化成功");
		assertTrue(AlibabaSDK.getService(MsfService.class) instanceof MsfServiceImpl);
	}
}
