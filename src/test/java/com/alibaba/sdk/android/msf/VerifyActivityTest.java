package com.alibaba.sdk.android.msf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.msf.activity.VerifyActivity;
import com.alibaba.sdk.android.msf.common.db.PreHandler;
import com.rentatro.app.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 20 by service code, and job 14's verification button that opens it. */
public class VerifyActivityTest extends MsfTestBase {

	private void verify(VerifyActivity a, String code) throws Exception {
		takePhoto(a);
		((EditText) a.findViewById(R.id.msf_vcode_EditText)).setText(code);
		byText(a, "核销").performClick();
	}

	@Test
	public void noPhoneFailsAndOpensNothing() {
		assertNull(clickVerify(null));
		assertEquals("核销失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rightCodeVerifiesCountsAndReportsHeXiao() throws Exception {
		VerifyActivity a = openVerify();
		assertEquals("0", ((TextView) a.findViewById(R.id.msf_num_tv)).getText().toString());
		verify(a, "801234");
		confirmSuccess();
		waitFor("WorkerHeXiao", () -> server.order("S1001").containsKey("hexiao"));
		assertEquals("13800000001", server.order("S1001").getJSONObject("hexiao").getString("cellphone"));
		JSONObject v = server.verifications().getJSONObject(0);
		assertEquals("2018000001", v.getString("orderId"));
		assertEquals(1, v.getIntValue("imgs"));
		assertEquals("1", ((TextView) a.findViewById(R.id.msf_num_tv)).getText().toString());
		assertEquals(1, PreHandler.getNum(a, 13800000001L));
		assertEquals(1, cells(a));
	}

	@Test
	public void wrongCodeReportsServerMessage() throws Exception {
		VerifyActivity a = openVerify();
		verify(a, "800000");
		waitForToast("核销失败:验证码错误");
		assertFalse(server.order("S1001").getBooleanValue("verified"));
		assertEquals(0, PreHandler.getNum(a, 13800000001L));
		assertTrue(server.requests().stream().noneMatch(r -> "WorkerHeXiao".equals(((JSONObject) r).getString("op"))));
	}
}
