/*
 * Exercises TipActivity and TransferActivity as MenuActivity's dopost would open them. open
 * commits pkService and shopName to the loginUser preferences, then builds the screen with count
 * 1. openTip waits for the visit date and workerList waits for at least one worker row, so later
 * clicks act on loaded data. The tests cover closing an order with a reason, a cancelled order
 * S1004 that blocks both transfer and closing, confirming again after a refusal, an order S1005
 * that is not 1001's, and server failures.
 */
package com.selnonor.shengong007.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.rentatro.app.R;
import com.selnonor.shengong007.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The order screens that the task page's dopost opens (TipActivity, TransferActivity) for worker 1001. */
public class OrderScreensTest extends AppTestBase {

	@Before
	public void logIn() {
		loggedIn("1001", "张师傅");
	}

	/** What MenuActivity.dopost does for an order: stores pkService and starts the screen. */
	private <T extends Activity> T open(Class<T> screen, String pkService) {
		// commit() writes synchronously, so both values are stored before setup() runs the
		// screen's onCreate.
		app.getSharedPreferences("loginUser", 0).edit().putString("pkService", pkService).putString("shopName", "神工众志").commit();
		return Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("count", 1)).setup().get();
	}

	private TipActivity openTip(String pkService) {
		TipActivity tip = open(TipActivity.class, pkService);
		TextView date = tip.findViewById(R.id.time_tip);
		waitFor("the order's visit", () -> date.getText().length() > 0);
		return tip;
	}

	private ListView workerList(TransferActivity transfer) {
		ListView list = transfer.findViewById(R.id.listView);
		// getChildCount counts laid-out rows, so together the two conditions mean the adapter is
		// set and there are rows to click.
		waitFor("the other workers", () -> list.getAdapter() != null && list.getChildCount() > 0);
		return list;
	}

	private void waitForCancelledDialog() {
		// The dialog must both exist and be showing; a stale, dismissed dialog does not satisfy
		// the wait.
		waitFor("the cancelled dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("该服务单已退单", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void invalidOrUnwillingCustomerClosesTheOrderWithThatReason() {
		// Each row is {order, reason}; the reason also picks the button: "无效客户" clicks unline, and
		// any other reason clicks unconfirm.
		String[][] cases = {{"S1001", "无效客户"}, {"S1002", "不愿接受"}};
		for (String[] c : cases) {
			TipActivity tip = openTip(c[0]);
			tip.findViewById(c[1].equals("无效客户") ? R.id.unline : R.id.unconfirm).performClick();
			waitForToast("原因提交成功");
			Intent menu = waitForStarted();
			assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
			// After closing, the menu must be reopened on page "2" and the tip screen must be
			// finishing.
			assertEquals("2", menu.getStringExtra("page"));
			assertTrue(tip.isFinishing());
			assertTrue(server.order(c[0]).getBooleanValue("closed"));
			assertEquals(c[1], server.order(c[0]).getString("failReason"));
		}
	}

	@Test
	public void cancelledOrderShowsTheNoticeInsteadOfTransferOrClosing() {
		TransferActivity transfer = open(TransferActivity.class, "S1004");
		// Row 0 is selected so that confirm has a worker to move the order to; the cancelled
		// notice must still win.
		shadowOf(workerList(transfer)).performItemClick(0);
		transfer.findViewById(R.id.confirm).performClick();
		waitForCancelledDialog();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the notice's button to close the screen", transfer::isFinishing);
		// pkPsndoc still being 1001 shows the order was not handed to the picked worker.
		assertEquals("1001", server.order("S1004").getString("pkPsndoc"));

		// reset drops the transfer screen's dialog, so waitForCancelledDialog can only succeed on
		// the dialog TipActivity shows.
		ShadowAlertDialog.reset();
		TipActivity tip = openTip("S1004");
		tip.findViewById(R.id.unline).performClick();
		waitForCancelledDialog();
		assertFalse(server.order("S1004").getBooleanValue("closed"));
	}

	@Test
	public void refusedAppointmentCanBeConfirmedAgain() {
		// closed is flipped on the fake order between the two clicks, so the same screen sees
		// first the refusal and then the success.
		server.order("S1001").put("closed", true);
		TipActivity tip = openTip("S1001");
		((EditText) tip.findViewById(R.id.et_detail_address)).setText("天河路2号");
		tip.findViewById(R.id.btn_confirm).performClick();
		waitForToast("该服务单已关闭");
		// A refused confirmation leaves the screen open, which is what allows the second click.
		assertFalse(tip.isFinishing());
		server.order("S1001").put("closed", false);
		tip.findViewById(R.id.btn_confirm).performClick();
		waitForToast("提交成功");
		assertEquals("天河路2号", server.order("S1001").getString("addr"));
	}

	@Test
	public void anotherWorkersOrderShowsTheRefusalAndEndsTheLoading() {
		// Plain open is used because this load is expected to fail; the checks are the refusal
		// toast, the hidden loading dialog and the empty address.
		TipActivity tip = open(TipActivity.class, "S1005");
		waitForToast("该服务单不属于您");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("", ((EditText) tip.findViewById(R.id.et_detail_address)).getText().toString());
	}

	@Test
	public void rejectingWhileTheServerFailsSaysSo() throws Exception {
		TipActivity tip = openTip("S1001");
		serverFails();
		tip.findViewById(R.id.unline).performClick();
		waitForToast("未请求到服务器");
		// The loading dialog must be dismissed on failure as well, and the screen stays open.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(tip.isFinishing());
	}

	@Test
	public void transferConfirmedWithoutAWorkerOrAListMovesNothing() throws Exception {
		TransferActivity transfer = open(TransferActivity.class, "S1001");
		// The list is loaded, but no row is tapped before confirm.
		workerList(transfer);
		transfer.findViewById(R.id.confirm).performClick();
		assertTrue(transfer.isFinishing());
		// settle lets any request that confirm might have started reach the server before checking
		// that none was a findMpServerBypkService lookup.
		settle();
		assertTrue(server.requests().stream().noneMatch(r -> "findMpServerBypkService".equals(((JSONObject) r).getString("op"))));
		assertEquals("1001", server.order("S1001").getString("pkPsndoc"));

		serverFails();
		// Because serverFails is set before opening, the worker list never arrives; confirm must
		// still just finish the screen.
		TransferActivity noList = open(TransferActivity.class, "S1001");
		waitForToast("未请求到服务器");
		noList.findViewById(R.id.confirm).performClick();
		assertTrue(noList.isFinishing());
	}
}
