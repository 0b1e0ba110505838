/*
 * Runs registration as a user would. openReg presses LoginActivity's register button and builds
 * RegActivity from the intent it started. pick clicks a field, builds whichever picker that click
 * started, taps the given rows, confirms, and hands the picker's result back to RegActivity, so
 * each job and area choice goes through the real picker screens. fillFields supplies valid values
 * for every text field, and addGuangzhou picks province row 0, city row 0 and the given district
 * rows before adding them as service areas. The tests cover a full registration followed by login,
 * duplicate and removed areas, the order of field checks, a server failure, and a picker confirmed
 * before its list arrived.
 */
package com.selnonor.shengong007.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.rentatro.app.R;
import com.selnonor.shengong007.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RegActivityTest extends AppTestBase {

	/** Opens RegActivity the way LoginActivity's register button does. */
	private RegActivity openReg() {
		Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.btn_reg).performClick();
		// waitForStarted returns the intent LoginActivity started, and that intent becomes
		// RegActivity's launching intent.
		return Robolectric.buildActivity(RegActivity.class, waitForStarted()).setup().get();
	}

	/** Clicks a view of the parent, runs the picker it starts, taps the rows and confirms; the result goes back to the parent. */
	private void pick(Activity parent, int view, int... rows) throws Exception {
		parent.findViewById(view).performClick();
		Intent request = waitForStarted();
		// The picker class comes from the started intent's component, so this one helper serves
		// the job, province, city and district pickers.
		Activity picker = Robolectric.buildActivity(Class.forName(request.getComponent().getClassName()).asSubclass(Activity.class), request).setup().get();
		ListView list = picker.findViewById(R.id.listView);
		// Row clicks need laid-out rows, so the wait requires both an adapter and at least one
		// child.
		waitFor("the picker's rows", () -> list.getAdapter() != null && list.getChildCount() > 0);
		for (int row : rows) {
			shadowOf(list).performItemClick(row);
		}
		picker.findViewById(R.id.confirm).performClick();
		// The picker's result code and intent go back to the parent against the same request
		// intent, as if the picker had finished.
		shadowOf(parent).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	private void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void fillFields(RegActivity reg, String phone) {
		type(reg, R.id.et_name, "陈师傅");
		type(reg, R.id.et_password, "654321");
		type(reg, R.id.et_password_confirm, "654321");
		type(reg, R.id.et_card, "440106199001011234");
		type(reg, R.id.et_phone, phone);
		type(reg, R.id.et_phone_need, "02088886666");
		type(reg, R.id.et_bank_card, "6222000011112222");
		type(reg, R.id.et_bank_name, "陈师傅");
		type(reg, R.id.et_bank, "建设银行");
	}

	/** Guangdong, Guangzhou and the given districts, added to the service areas. */
	private void addGuangzhou(RegActivity reg, int... districts) throws Exception {
		pick(reg, R.id.tv_pro, 0);
		pick(reg, R.id.tv_city, 0);
		// Several district rows can be tapped in one pick, and btn_addserve then adds them
		// together.
		pick(reg, R.id.tv_squ, districts);
		reg.findViewById(R.id.btn_addserve).performClick();
	}

	@Test
	public void registersThroughThePickersThenLogsIn() throws Exception {
		RegActivity reg = openReg();
		fillFields(reg, "13800000077");
		pick(reg, R.id.tv_jobs, 0, 2);
		// Rows 0 and 2 are shown joined by "、" but are stored joined by "," in worklimit and as
		// "3/7" in gongzhong.
		assertEquals("空调安装、家具安装", text(reg, R.id.tv_jobs));
		addGuangzhou(reg, 0, 1);
		reg.findViewById(R.id.btn_human).performClick();
		reg.findViewById(R.id.btn_reg).performClick();

		waitForToast("注册成功!");
		assertEquals(LoginActivity.class.getName(), waitForStarted().getComponent().getClassName());
		assertTrue(reg.isFinishing());
		JSONObject w = server.workerByPhone("13800000077");
		assertEquals("3/7", w.getString("gongzhong"));
		assertEquals("空调安装,家具安装", w.getString("worklimit"));
		// Each area is saved as province code and name, city code and name, then district code and
		// name, and areas are joined by ";"; district rows 0 and 1 are 天河区 and 海珠区.
		assertEquals("44,广东省,4401,广州市,440106,天河区;44,广东省,4401,广州市,440105,海珠区", w.getString("workarea"));
		// After the btn_human click the server stores sex as "1".
		assertEquals("1", w.getString("sex"));
		assertEquals("440106199001011234", w.getString("identityid"));
		assertEquals("6222000011112222", w.getString("workbankcode"));

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.phone, "13800000077");
		type(login, R.id.password, "654321");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals(MenuActivity.class.getName(), waitForStarted().getComponent().getClassName());
		// Logging in with the new phone and password stores the server's new pkPsndoc.
		assertEquals(w.getString("pkPsndoc"), app.getSharedPreferences("loginUser", 0).getString("pkPsndoc", ""));
	}

	@Test
	public void serviceAreasRefuseDuplicatesAndARowTapRemovesIt() throws Exception {
		RegActivity reg = openReg();
		reg.findViewById(R.id.tv_city).performClick();
		// The city picker refuses to open before a province is chosen.
		assertEquals("请先选择省份", ShadowToast.getTextOfLatestToast());
		addGuangzhou(reg, 0);
		pick(reg, R.id.tv_squ, 0, 1);
		reg.findViewById(R.id.btn_addserve).performClick();
		// Adding rows 0 and 1 while row 0 is already listed is refused as a whole: after the next
		// add of row 1 alone, the list holds 2 entries, not 3.
		assertEquals("已存在广东省 广州市 天河区", ShadowToast.getTextOfLatestToast());
		pick(reg, R.id.tv_squ, 1);
		reg.findViewById(R.id.btn_addserve).performClick();
		ListView areas = reg.findViewById(R.id.tv_serve);
		assertEquals(2, areas.getCount());

		// performItemClick needs laid-out rows, so the wait is for two children, not only for the
		// adapter's count.
		waitFor("the area rows", () -> areas.getChildCount() == 2);
		shadowOf(areas).performItemClick(0);
		assertEquals(1, areas.getCount());
		// Tapping row 0 removes 天河区; the remaining item keeps its trailing space.
		assertEquals("广东省 广州市 海珠区 ", areas.getItemAtPosition(0));
	}

	/**
	 * Only the latest toast is compared, so each call must trigger a new toast.
	 */
	private void submitShows(RegActivity reg, String message) {
		reg.findViewById(R.id.btn_reg).performClick();
		assertEquals(message, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fieldsAreCheckedBeforeSendingAndTheServersRefusalIsShown() throws Exception {
		RegActivity reg = openReg();
		fillFields(reg, "13800000077");
		// Each step breaks one field after putting the previous one right, which fixes the order
		// of checks: name, password match, job, area, ID card, phone, then bank card.
		type(reg, R.id.et_name, "Chen");
		submitShows(reg, "姓名无效,请输入汉字！");
		type(reg, R.id.et_name, "陈师傅");
		type(reg, R.id.et_password_confirm, "654320");
		submitShows(reg, "密码不一致");
		type(reg, R.id.et_password_confirm, "654321");
		submitShows(reg, "请选择工种！");
		pick(reg, R.id.tv_jobs, 1);
		submitShows(reg, "请添加服务区域");
		addGuangzhou(reg, 0);
		// This number still has 18 digits and differs from the valid one in only two of them, so
		// the check covers content as well as length.
		type(reg, R.id.et_card, "440106199013011234");
		submitShows(reg, "请输入有效的身份证号");
		type(reg, R.id.et_card, "44010619900101"); // 14 digits: neither 18 nor 15
		submitShows(reg, "请输入有效的身份证号");
		type(reg, R.id.et_card, "440106199001011234");
		// 12800000077 has 11 digits yet is refused, and 13800000 has only 8, so both the content
		// and the length of the phone are checked.
		type(reg, R.id.et_phone, "12800000077");
		submitShows(reg, "请输入正确手机号");
		type(reg, R.id.et_phone, "13800000");
		submitShows(reg, "请输入正确手机号");
		type(reg, R.id.et_phone, "13800000077");
		// This number has 17 digits, one more than the accepted 6222000011112222.
		type(reg, R.id.et_bank_card, "62220000111122223");
		submitShows(reg, "请输入有效银行卡号");
		// None of the refusals above sent a registration to the server.
		for (Object r : server.requests()) {
			assertFalse("workerRegistration".equals(((JSONObject) r).getString("op")));
		}
		assertNull(server.workerByPhone("13800000077"));

		type(reg, R.id.et_bank_card, "6222000011112222");
		// 13800000002 is already registered on the fake server, so this refusal comes from the
		// server, and the screen stays open.
		type(reg, R.id.et_phone, "13800000002");
		reg.findViewById(R.id.btn_reg).performClick();
		waitForToast("该手机号已注册");
		assertFalse(reg.isFinishing());
	}

	@Test
	public void registrationWhileTheServerFailsSaysSo() throws Exception {
		RegActivity reg = openReg();
		fillFields(reg, "13800000077");
		pick(reg, R.id.tv_jobs, 0);
		addGuangzhou(reg, 0);
		serverFails();
		reg.findViewById(R.id.btn_reg).performClick();
		waitForToast("未请求到服务器");
		// A failed registration keeps the form open.
		assertFalse(reg.isFinishing());
	}

	@Test
	public void areaPickerConfirmedBeforeItsListCameClosesWithoutAnArea() {
		// With the network off, the district list never arrives.
		networkOff();
		SquActivity squ = Robolectric.buildActivity(SquActivity.class,
				new Intent(app, SquActivity.class).putExtra("cityId", "4401").putExtra("index", 1)).setup().get();
		squ.findViewById(R.id.confirm).performClick();
		assertTrue(squ.isFinishing());
		// Confirming before any row exists hands back RESULT_CANCELED, so the parent receives no
		// area.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(squ).getResultCode());
	}
}
