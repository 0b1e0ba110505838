package com.selnonor.shengong007.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.rentatro.app.R;
import com.selnonor.shengong007.AppTestBase;
import com.selnonor.shengong007.util.PubFun;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The web-page screens other than the menu and the personal info: each loads its page and answers its bridge. */
public class WebPagesTest extends AppTestBase {
	/**
	 * The device id that every opened screen's TelephonyManager shadow returns and that getImei
	 * answers must echo.
	 */
	private static final String IMEI = "860000000000001";

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		// Set before the activity is built, so a read during setup already sees this id.
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(IMEI);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static String js(WebView web) {
		// Both the initial page load and every javascript: answer go through loadUrl, so this one
		// accessor checks either.
		return shadowOf(web).getLastLoadedUrl();
	}

	/** The door service page, opened as the task page's 上门服务 button does for the order. */
	private ShandmenActivity openOrder(String pkService, String shop) throws Exception {
		loggedIn("1001", "张师傅");
		MenuActivity menu = open(MenuActivity.class, new Intent(app, MenuActivity.class).putExtra("ver", "1").putExtra("page", "2"));
		String data = new JSONObject().put("page", "taskPro.html").put("pkService", pkService).put("shopname", shop).toString();
		// The data is a JSON string nested inside the JSON, as the task page's go() sends it; page
		// taskPro.html makes the menu start the door service screen.
		todo(menu.findViewById(R.id.v1), "dopost", new JSONObject().put("data", data).toString());
		// getNextStartedActivity takes the intent the menu started off the queue and builds the
		// screen from it.
		return open(ShandmenActivity.class, shadowOf(app).getNextStartedActivity());
	}

	private static String heXiao(Activity door) {
		return ((TextView) door.findViewById(R.id.tv_baichuan)).getText().toString();
	}

	@Test
	public void doorServicePageShowsHeXiaoForTmallShengongOrder() throws Exception {
		ShandmenActivity door = openOrder("S1001", "神工众志");
		WebView web = door.findViewById(R.id.shangmen);
		assertEquals(PubFun.WebRoot + "taskPro.html", js(web));
		todo(web, "getUser", "");
		// backUser2 gets the order's pkService first and the worker id second.
		assertEquals("javascript:backUser2('S1001','1001');", js(web));
		// The 核销 label stays empty until the page reports the order through isTianMao.
		assertEquals("", heXiao(door));
		todo(web, "isTianMao", "{\"isTianmao\":\"yes\"}");
		assertEquals("核销", heXiao(door));
		// Showing the label also makes it clickable.
		assertTrue(door.findViewById(R.id.tv_baichuan).hasOnClickListeners());
	}

	@Test
	public void heXiaoStaysHiddenForOtherOrders() throws Exception {
		// Another shop's order keeps the label hidden even when the page answers yes.
		ShandmenActivity door = openOrder("S1002", "美的旗舰店");
		WebView web = door.findViewById(R.id.shangmen);
		todo(web, "getUser", "");
		todo(web, "isTianMao", "{\"isTianmao\":\"yes\"}");
		assertEquals("", heXiao(door));
		door = openOrder("S1001", "神工众志");
		web = door.findViewById(R.id.shangmen);
		todo(web, "getUser", "");
		todo(web, "isTianMao", "{\"isTianmao\":\"no\"}");
		// A plain yes that is not JSON must not show the label either.
		todo(web, "isTianMao", "yes");
		assertEquals("", heXiao(door));
	}

	@Test
	public void doorServiceMapButtonOpensMapOfOrder() throws Exception {
		ShandmenActivity door = openOrder("S1001", "神工众志");
		WebView web = door.findViewById(R.id.shangmen);
		// The map dopost carries its own pkService, S1003, which must be stored in loginUser
		// before MapActivity starts. That is why the map page is later answered with S1003 rather
		// than S1001.
		todo(web, "dopost", "{\"act\":\"\",\"afpo\":\"\",\"openurl\":\"\",\"data\":{\"page\":\"map.html\",\"pkService\":\"S1003\"}}");
		assertEquals("S1003", app.getSharedPreferences("loginUser", Context.MODE_PRIVATE).getString("pkService", ""));
		MapActivity map = open(MapActivity.class, shadowOf(app).getNextStartedActivity());
		WebView mapWeb = map.findViewById(R.id.map);
		assertEquals(PubFun.WebRoot + "map.html", js(mapWeb));
		todo(mapWeb, "getUser", "");
		assertEquals("javascript:backUser2('S1003','1001');", js(mapWeb));
		todo(mapWeb, "getImei", "");
		assertEquals("javascript:getImei('" + IMEI + "');", js(mapWeb));
	}

	@Test
	public void doorServiceDopostWithoutPageLeavesScreen() throws Exception {
		ShandmenActivity door = openOrder("S1001", "神工众志");
		WebView web = door.findViewById(R.id.shangmen);
		todo(web, "dopost", "{\"act\":\"\",\"afpo\":\"\",\"openurl\":\"\",\"data\":{\"pkService\":\"S1003\"}}");
		// The first dopost has no page and the second lacks act, afpo and openurl. Neither may
		// start a screen, change the stored pkService or finish the door screen.
		todo(web, "dopost", "{\"data\":{\"page\":\"map.html\",\"pkService\":\"S1003\"}}");
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("S1001", app.getSharedPreferences("loginUser", Context.MODE_PRIVATE).getString("pkService", ""));
		assertFalse(door.isFinishing());
	}

	@Test
	public void serviceRecordPageGetsUserAndDevice() throws Exception {
		loggedIn("1001", "张师傅");
		WebView web = open(ServiceRecordActivity.class, new Intent().putExtra("count", 2)).findViewById(R.id.servicerecord);
		assertEquals(PubFun.WebRoot + "servicerecord.html", js(web));
		todo(web, "getUser", "");
		// This page's backUser takes the id and name in double quotes, while the share pages use
		// single quotes. Each expected string follows its page's own format.
		assertEquals("javascript:backUser(\"1001\",\"张师傅\");", js(web));
		todo(web, "getImei", "");
		assertEquals("javascript:getImei('" + IMEI + "');", js(web));
	}

	@Test
	public void forgotPasswordPageFromLoginGetsDevice() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.forget_pwd).performClick();
		WebView web = open(WangjimimaActivity.class, shadowOf(app).getNextStartedActivity()).findViewById(R.id.wangjimima);
		assertEquals(PubFun.WebRoot + "findpassword.html", js(web));
		todo(web, "getImei", "");
		assertEquals("javascript:getImei('" + IMEI + "');", js(web));
	}

	@Test
	public void sharePagesBothGetUser() throws Exception {
		loggedIn("1001", "张师傅");
		ShareActivity share = open(ShareActivity.class, new Intent().putExtra("count", 2));
		WebView worker = share.findViewById(R.id.wv_scan);
		WebView download = share.findViewById(R.id.wv_scan_emp);
		assertEquals(PubFun.WebRoot + "QRCode.html", js(worker));
		assertEquals(PubFun.WebRoot + "QRCodeApp.html", js(download));
		// A single getUser on the download view must answer both WebViews of the share screen.
		todo(download, "getUser", "");
		assertEquals("javascript:backUser('1001','张师傅');", js(worker));
		assertEquals("javascript:backUser('1001','张师傅');", js(download));
	}

	@Test
	public void mainPageGetsFixedUser() throws Exception {
		WebView web = open(MainActivity.class, new Intent()).findViewById(R.id.v1);
		assertEquals(PubFun.WebRoot + "task.html", js(web));
		todo(web, "getUser", "");
		// The main page is answered with the fixed id 2020; this test logs no worker in.
		assertEquals("javascript:backUser('2020');", js(web));
	}

	/** Each bridge screen with its WebView and a bridge action that answers the page. */
	private static final Object[][] BRIDGES = {
		{WangjimimaActivity.class, R.id.wangjimima, "getImei"},
		{PersonInfoActivity.class, R.id.personinfo, "getUser"},
		{ServiceRecordActivity.class, R.id.servicerecord, "getUser"},
		{ShandmenActivity.class, R.id.shangmen, "getUser"},
		{ShareActivity.class, R.id.wv_scan_emp, "getUser"},
		{MapActivity.class, R.id.map, "getUser"},
		{MainActivity.class, R.id.v1, "getUser"},
		{MenuActivity.class, R.id.v1, "getUser"},
	};

	/** Opens a BRIDGES screen with the extras its callers give it and returns its WebView. */
	@SuppressWarnings("unchecked")
	private WebView openBridge(Object[] bridge) {
		// Every screen gets the count and ver extras that some of them read, and the row's WebView
		// id picks its WebView.
		return open((Class<? extends Activity>) bridge[0], new Intent().putExtra("count", 2).putExtra("ver", "1")).findViewById((Integer) bridge[1]);
	}

	@Test
	public void outsideLinksOpenInTheBrowserAndOwnPagesStay() {
		loggedIn("1001", "张师傅");
		for (Object[] b : BRIDGES) {
			WebView web = openBridge(b);
			WebViewClient client = shadowOf(web).getWebViewClient();
			if (client == null) {
				continue; // no client of its own: WebView hands every link to the browser
			}
			// A WebRoot page must stay in the WebView. An outside link must be taken over and sent
			// out as an ACTION_VIEW intent with the same URL.
			assertFalse(client.shouldOverrideUrlLoading(web, PubFun.WebRoot + "task.html"));
			assertTrue(b[0].toString(), client.shouldOverrideUrlLoading(web, "http://outside.example/page.html"));
			Intent browser = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals("http://outside.example/page.html", browser.getDataString());
		}
	}

	/** The platform's rule: a WebView is only used on the thread it belongs to, not on the page's bridge thread. */
	@Implements(WebView.class)
	public static class OwnThreadWebView extends ShadowWebView {
		@Implementation
		@Override
		protected void loadUrl(String url) {
			// A loadUrl from any thread other than the main looper's throws, so an activity that
			// answers the page directly from the bridge thread fails the thread test.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				throw new IllegalStateException("WebView used on thread " + Thread.currentThread().getName());
			}
			super.loadUrl(url);
		}
	}

	@Test
	@Config(shadows = OwnThreadWebView.class)
	public void bridgeCallsOnThePagesThreadAnswerOnTheMainThread() throws Exception {
		loggedIn("1001", "张师傅");
		for (Object[] b : BRIDGES) {
			WebView web = openBridge(b);
			Object api = shadowOf(web).getJavascriptInterface("AndroidAPI");
			Method todo = api.getClass().getMethod("todo", String.class, String.class);
			todo.setAccessible(true);
			// A real thread named like the platform's bridge thread stands in for the thread that
			// page calls run on.
			HandlerThread bridge = new HandlerThread("JavaBridge");
			bridge.start();
			Handler onBridge = new Handler(bridge.getLooper());
			CountDownLatch done = new CountDownLatch(1);
			onBridge.post(() -> {
				try {
					todo.invoke(api, b[2], "");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				onBridge.post(done::countDown); // after whatever the call posted to this thread
			});
			assertTrue(b[0] + " used its WebView on the bridge thread", done.await(5, TimeUnit.SECONDS));
			bridge.quit();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(b[0].toString(), js(web).startsWith("javascript:"));
		}
	}
}
