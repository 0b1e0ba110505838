/*
 * Tests EditPersonInfoActivity and AddBankCardActivity for worker 1001 against the fake server,
 * using the text and type helpers to read and fill views. openEdit builds the edit screen with
 * count 1 and waits until the name field holds server data, so each test starts from a loaded
 * form. The bank card test takes one card in slot 1 through add, update and delete, while the main
 * card 6222000000000001 stays in slot 0. The last two tests check that a failing server or a
 * missing answer keeps the screen open or sends nothing.
 */
package com.selnonor.shengong007.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.rentatro.app.R;
import com.selnonor.shengong007.AppTestBase;
import com.selnonor.shengong007.util.PubFun;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Edit personal info and bank cards, both opened from PersonInfoActivity by worker 1001. */
public class PersonInfoTest extends AppTestBase {

	@Before
	public void logIn() {
		loggedIn("1001", "张师傅");
	}

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private EditPersonInfoActivity openEdit() {
		Intent intent = new Intent(app, EditPersonInfoActivity.class).putExtra("count", 1);
		EditPersonInfoActivity edit = Robolectric.buildActivity(EditPersonInfoActivity.class, intent).setup().get();
		// An empty name means the worker's query has not been answered yet.
		waitFor("the worker's data", () -> !text(edit, R.id.et_name).isEmpty());
		return edit;
	}

	@Test
	public void editLoadsTheWorkerAndSavesAChangeThatIsLoadedAgain() {
		EditPersonInfoActivity edit = openEdit();
		assertEquals("张师傅", text(edit, R.id.et_name));
		// tv_jobs shows the server's comma-separated job list unchanged.
		assertEquals("空调安装,家具安装", text(edit, R.id.tv_jobs));
		assertEquals("440106198001011234", text(edit, R.id.et_card));
		assertEquals(2, ((ListView) edit.findViewById(R.id.tv_serve)).getCount());
		// workarea is captured before saving, so the test can prove the save left it unchanged.
		String area = server.worker("1001").getString("workarea");

		type(edit, R.id.et_phone_need, "13800000010");
		type(edit, R.id.et_phone, "13800000011");
		edit.findViewById(R.id.btn_reg).performClick();
		waitForToast("变更成功!");
		// A successful save leads back to PersonInfoActivity.
		assertEquals(PersonInfoActivity.class.getName(), waitForStarted().getComponent().getClassName());
		JSONObject w = server.worker("1001");
		assertEquals("13800000011", w.getString("phone"));
		assertEquals(area, w.getString("workarea"));
		assertEquals("空调安装,家具安装", w.getString("worklimit"));

		// Reopening loads from the server again, so both phone fields prove the change reached it.
		EditPersonInfoActivity again = openEdit();
		assertEquals("13800000010", text(again, R.id.et_phone_need));
		assertEquals("13800000011", text(again, R.id.et_phone));
	}

	@Test
	public void bankCardIsAddedShownUpdatedAndDeleted() {
		AddBankCardActivity cards = Robolectric.buildActivity(AddBankCardActivity.class).setup().get();
		waitFor("the main card", () -> "6222000000000001".equals(text(cards, R.id.abc_num0)));
		// An enabled number field in slot 1 means slot 1 is empty and open for a new card.
		assertTrue(cards.findViewById(R.id.abc_num1).isEnabled());

		type(cards, R.id.abc_num1, "6217000000000002");
		type(cards, R.id.abc_name1, "张师傅");
		type(cards, R.id.abc_bank1, "建设银行");
		type(cards, R.id.abc_per1, "440106198001011234");
		cards.findViewById(R.id.abc_submit1).performClick();
		waitForToast("保存成功");
		// After each change the screen queries again; slot 1 turning disabled marks that the
		// reloaded card is shown.
		waitFor("the query after saving", () -> !cards.findViewById(R.id.abc_num1).isEnabled());
		assertEquals("6217000000000002", text(cards, R.id.abc_num1));
		assertEquals("建设银行", text(cards, R.id.abc_bank1));
		List<JSONObject> stored = server.bankCards("1001");
		assertEquals(2, stored.size());
		// The new card's pkCard is kept, to check that the update changes the bank name in place
		// rather than adding another card.
		String pkCard = stored.get(1).getString("pkCard");

		cards.findViewById(R.id.abc_edit1).performClick();
		type(cards, R.id.abc_bank1, "农业银行");
		cards.findViewById(R.id.abc_submit1).performClick();
		waitForToast("修改成功");
		waitFor("the query after updating", () -> !cards.findViewById(R.id.abc_num1).isEnabled());
		assertEquals("农业银行", server.bankCards("1001").get(1).getString("bankName"));
		assertEquals(pkCard, server.bankCards("1001").get(1).getString("pkCard"));

		cards.findViewById(R.id.abc_delete1).performClick();
		waitForToast("删除成功");
		// After the reload, slot 1 must be empty and the main card must still be in slot 0.
		waitFor("the query after deleting", () -> text(cards, R.id.abc_num1).isEmpty() && "6222000000000001".equals(text(cards, R.id.abc_num0)));
		assertEquals(1, server.bankCards("1001").size());
		// 2001 is the main card's key, and it is the only card left.
		assertEquals("2001", server.bankCards("1001").get(0).getString("pkCard"));
	}

	@Test
	public void editSavedWhileTheServerFailsSaysSoAndStays() throws Exception {
		EditPersonInfoActivity edit = openEdit();
		serverFails();
		edit.findViewById(R.id.btn_reg).performClick();
		waitForToast("未请求到服务器");
		// A failed save must close the loading dialog and keep the edit screen open.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(edit.isFinishing());
	}

	@Test
	public void bankCardButtonsBeforeAnyQueryAnswerSendNothing() {
		// With the network off the cards query never answers, so both slots stay empty.
		networkOff();
		AddBankCardActivity cards = Robolectric.buildActivity(AddBankCardActivity.class).setup().get();
		waitForToast(PubFun.NETWORK);
		// Delete on an empty slot sends nothing, and submit on the empty slot 2 stops at the
		// empty-number check.
		cards.findViewById(R.id.abc_delete1).performClick();
		cards.findViewById(R.id.abc_submit2).performClick();
		assertEquals("银行卡号不能为空", ShadowToast.getTextOfLatestToast());
		// Zero requests shows that neither button reached the server.
		assertEquals(0, server.requests().size());
	}
}
