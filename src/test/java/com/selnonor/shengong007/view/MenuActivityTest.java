package com.selnonor.shengong007.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.rentatro.app.R;
import com.selnonor.shengong007.AppTestBase;
import com.selnonor.shengong007.util.PubFun;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServer;

/** The menu (job 5) with its task page and icon tab, and the notices (job 4) that lead to it. */
public class MenuActivityTest extends AppTestBase {
	/**
	 * menu and web are set by open() and hold the activity under test and its WebView v1.
	 */
	private MenuActivity menu;
	private WebView web;

	/** Opens the menu as the login does, on the task page. */
	private void openFromLogin() {
		loggedIn("1001", "张师傅");
		// page "2" opens the task page; the notice screen forwards page "1", which opens the icon
		// tab.
		open(new Intent(app, MenuActivity.class).putExtra("ver", "1").putExtra("page", "2"));
	}

	private void open(Intent intent) {
		menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
		web = menu.findViewById(R.id.v1);
	}

	private String js() {
		// The last loaded URL doubles as the latest javascript call, because replies are loaded as
		// javascript: URLs.
		return shadowOf(web).getLastLoadedUrl();
	}

	private String started() {
		Intent next = shadowOf(app).getNextStartedActivity();
		// Returns null when nothing was started, so assertNull can check that no screen opened;
		// each call takes the next start from the queue.
		return next == null ? null : next.getComponent().getClassName();
	}

	/** What task.html sends: {"data": "<JSON text>"}. */
	private void dopost(String... keysAndValues) throws Exception {
		JSONObject inner = new JSONObject();
		// Arguments alternate key and value; an odd count would fail at i + 1.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			inner.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		// The inner object is turned into text and placed under "data", so the activity must parse
		// twice to reach the fields.
		todo(web, "dopost", new JSONObject().put("data", inner.toString()).toString());
	}

	private String stored(String key) {
		return app.getSharedPreferences("loginUser", Context.MODE_PRIVATE).getString(key, null);
	}

	private int shown(int id) {
		return menu.findViewById(id).getVisibility();
	}

	@Test
	public void noticesLeadToIconMenu() {
		NoticeActivity notice = Robolectric.buildActivity(NoticeActivity.class, new Intent(app, NoticeActivity.class)
				.putExtra("notice1", "一").putExtra("notice2", "二").putExtra("notice3", "三").putExtra("ver", "1").putExtra("page", "2"))
				.setup().get();
		assertEquals("一", ((TextView) notice.findViewById(R.id.t1)).getText().toString());
		assertEquals("二", ((TextView) notice.findViewById(R.id.t2)).getText().toString());
		assertEquals("三", ((TextView) notice.findViewById(R.id.t3)).getText().toString());
		notice.findViewById(R.id.buttonKnow).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals("1", next.getStringExtra("page"));
		assertTrue(notice.isFinishing());
		open(next);
		assertEquals(View.VISIBLE, shown(R.id.menu_item));
		assertEquals(View.GONE, shown(R.id.main));
		menu.findViewById(R.id.msg_person).performClick();
		assertEquals(PersonInfoActivity.class.getName(), started());
	}

	@Test
	public void taskPageGetsUserAndDevice() throws Exception {
		openFromLogin();
		assertEquals(View.VISIBLE, shown(R.id.main));
		assertEquals(View.GONE, shown(R.id.menu_item));
		// Before getUser the URL carries an empty pkPsondoc; after loadFinish, a tab click reloads
		// it with 1001.
		assertEquals(PubFun.WebRoot + "task.html?pkPsondoc=", js());
		todo(web, "getUser", "");
		assertEquals("javascript:backUser(\"1001\",\"张师傅\");", js());
		// The device id is set on the telephony shadow just before getImei asks for it.
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
		todo(web, "getImei", "");
		assertEquals("javascript:getImei('860000000000001');", js());
	}

	@Test
	public void dopostOpensOrderScreensWithOrderStored() throws Exception {
		openFromLogin();
		// Each row holds the page value, order id, shop name and expected screen; the shopname
		// sent is expected back under the key shopName.
		String[][] cases = { { "taskPro.html", "S1001", "神工众志", ShandmenActivity.class.getName() },
				{ "map.html", "S1002", "美的旗舰店", MapActivity.class.getName() },
				{ "yuyue", "S1003", "神工众志", TipActivity.class.getName() },
				{ "tranService", "S1004", "海尔专卖店", TransferActivity.class.getName() } };
		for (String[] c : cases) {
			dopost("page", c[0], "pkService", c[1], "shopname", c[2]);
			assertEquals(c[0], c[3], started());
			assertEquals(c[1], stored("pkService"));
			assertEquals(c[2], stored("shopName"));
		}
		// page "login" with rMsg returns to LoginActivity carrying the message as solo and
		// finishes the menu.
		dopost("page", "login", "rMsg", StubServer.SOLO_TIP);
		Intent login = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(StubServer.SOLO_TIP, login.getStringExtra("solo"));
		assertTrue(menu.isFinishing());
	}

	@Test
	public void dopostMistakesLeaveScreen() throws Exception {
		openFromLogin();
		// Missing page, missing pkService, an unknown page, data not wrapped, and plain text: each
		// must start nothing, store nothing and keep the menu open.
		dopost("pkService", "S1001", "shopname", "神工众志");
		dopost("page", "taskPro.html", "shopname", "神工众志");
		dopost("page", "other.html", "pkService", "S1002");
		todo(web, "dopost", "{\"page\":\"taskPro.html\"}");
		todo(web, "dopost", "taskPro.html");
		assertNull(started());
		assertNull(stored("pkService"));
		assertFalse(menu.isFinishing());
	}

	@Test
	public void transferAndAppointmentResultsUpdatePage() throws Exception {
		openFromLogin();
		dopost("page", "tranService", "pkService", "S1002", "shopname", "美的旗舰店");
		// The transfer and appointment screens are started for a result; receiveResult delivers
		// codes 5 and 6 with a count extra back to the menu.
		Intent transfer = shadowOf(menu).getNextStartedActivityForResult().intent;
		shadowOf(menu).receiveResult(transfer, 5, new Intent().putExtra("count", 2));
		assertEquals("javascript:disdeleteService(\"S1002\");", js());
		dopost("page", "yuyue", "pkService", "S1003", "shopname", "神工众志");
		Intent tip = shadowOf(menu).getNextStartedActivityForResult().intent;
		shadowOf(menu).receiveResult(tip, 6, new Intent().putExtra("count", 2));
		assertEquals("javascript:refreshService();", js());
	}

	@Test
	public void tabDoesNotReloadWhilePageLoads() throws Exception {
		openFromLogin();
		todo(web, "getUser", "");
		// loadStart marks the page as busy, so the tab click leaves the last URL at the backUser
		// reply instead of reloading.
		todo(web, "loadStart", "");
		menu.findViewById(R.id.my_renwu).performClick();
		assertEquals("javascript:backUser(\"1001\",\"张师傅\");", js());
		todo(web, "loadFinish", "");
		menu.findViewById(R.id.my_renwu).performClick();
		assertEquals(PubFun.WebRoot + "task.html?pkPsondoc=1001", js());
	}

	@Test
	public void iconTabOpensScreens() {
		openFromLogin();
		menu.findViewById(R.id.my_shengong).performClick();
		assertEquals(View.VISIBLE, shown(R.id.menu_item));
		assertEquals(View.GONE, shown(R.id.main));
		// icons and screens are parallel arrays: the icon at index i should open the screen at
		// index i.
		int[] icons = { R.id.msg_person, R.id.msg_distroy, R.id.share_activity, R.id.msg_about, R.id.check_update, R.id.my_set };
		Class<?>[] screens = { PersonInfoActivity.class, ServiceRecordActivity.class, ShareActivity.class, AboutActivity.class,
				UpdateActivity.class, SetActivity.class };
		for (int i = 0; i < icons.length; i++) {
			menu.findViewById(icons[i]).performClick();
			assertEquals(screens[i].getName(), started());
		}
		menu.findViewById(R.id.my_renwu).performClick();
		assertEquals(View.VISIBLE, shown(R.id.main));
		assertEquals(View.GONE, shown(R.id.menu_item));
	}

	@Test
	public void backGoesHome() {
		openFromLogin();
		// Back on the menu starts the home screen instead of finishing the activity.
		menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertFalse(menu.isFinishing());
	}
}
