package com.selnonor.shengong007.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.rentatro.app.R;
import com.selnonor.shengong007.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The order screens that the task page's dopost opens (TipActivity, TransferActivity) for worker 1001. */
public class OrderScreensTest extends AppTestBase {

	@Before
	public void logIn() {
		loggedIn("1001", "张师傅");
	}

	/** What MenuActivity.dopost does for an order: stores pkService and starts the screen. */
	private <T extends Activity> T open(Class<T> screen, String pkService) {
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
		waitFor("the other workers", () -> list.getAdapter() != null && list.getChildCount() > 0);
		return list;
	}

	private void waitForCancelledDialog() {
		waitFor("the cancelled dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("该服务单已退单", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void invalidOrUnwillingCustomerClosesTheOrderWithThatReason() {
		String[][] cases = {{"S1001", "无效客户"}, {"S1002", "不愿接受"}};
		for (String[] c : cases) {
			TipActivity tip = openTip(c[0]);
			tip.findViewById(c[1].equals("无效客户") ? R.id.unline : R.id.unconfirm).performClick();
			waitForToast("原因提交成功");
			Intent menu = waitForStarted();
			assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
			assertEquals("2", menu.getStringExtra("page"));
			assertTrue(tip.isFinishing());
			assertTrue(server.order(c[0]).getBooleanValue("closed"));
			assertEquals(c[1], server.order(c[0]).getString("failReason"));
		}
	}

	@Test
	public void cancelledOrderShowsTheNoticeInsteadOfTransferOrClosing() {
		TransferActivity transfer = open(TransferActivity.class, "S1004");
		shadowOf(workerList(transfer)).performItemClick(0);
		transfer.findViewById(R.id.confirm).performClick();
		waitForCancelledDialog();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the notice's button to close the screen", transfer::isFinishing);
		assertEquals("1001", server.order("S1004").getString("pkPsndoc"));

		ShadowAlertDialog.reset();
		TipActivity tip = openTip("S1004");
		tip.findViewById(R.id.unline).performClick();
		waitForCancelledDialog();
		assertFalse(server.order("S1004").getBooleanValue("closed"));
	}
}
