package com.alibaba.sdk.android.msf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.alibaba.sdk.android.msf.activity.VerifyActivity;
import com.alibaba.sdk.android.msf.activity.VerifyextActivity;
import com.alibaba.sdk.android.msf.camera.CameraManager;
import com.alibaba.sdk.android.msf.scanner.zxing.activity.MipcaActivityCapture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.rentatro.app.R;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 20 by consignee mobile and order id, the id scanned from the order's QR code. */
public class VerifyextActivityTest extends MsfTestBase {

	/** A 640x480 NV21 preview frame showing the QR code of text. */
	private static byte[] qrFrame(String text) throws Exception {
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		Arrays.fill(nv21, 0, 640 * 480, (byte) 230);
		Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
		for (int y = 0; y < qr.getHeight(); y++) {
			for (int x = 0; x < qr.getWidth(); x++) {
				if (qr.get(x, y)) {
					nv21[(y + 90) * 640 + x + 170] = 20;
				}
			}
		}
		return nv21;
	}

	/** The scanner that a started, shown the order's QR code; hands its answer back to a. */
	private void scan(Activity a, String orderId) throws Exception {
		IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
		ActivityController<MipcaActivityCapture> c = Robolectric.buildActivity(MipcaActivityCapture.class, scan.intent)
				.setup();
		surfaceCreated(c.get());
		Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
		shadowOf(camera).invokePreviewCallback(qrFrame(orderId));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(c.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
		Intent result = shadowOf(c.get()).getResultIntent();
		c.pause().stop().destroy();
		shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, result);
	}

	@Test
	public void severalOrdersAskForTheScannedOrderId() throws Exception {
		VerifyActivity verify = openVerify();
		byText(verify, "忘记确认码").performClick();
		Intent intent = shadowOf(verify).getNextStartedActivity();
		VerifyextActivity a = Robolectric.buildActivity(VerifyextActivity.class, intent).setup().get();
		takePhoto(a);
		((EditText) a.findViewById(R.id.msf_mobile_EditText)).setText("13900000002");
		View scannerRow = a.findViewById(R.id.msf_showscanner);
		assertEquals(View.GONE, scannerRow.getVisibility());
		byText(a, "核销").performClick();
		waitFor("the scanner row", () -> scannerRow.getVisibility() == View.VISIBLE);
		assertEquals("该手机号有多个订单,请扫描或输入订单号", ShadowToast.getTextOfLatestToast());

		byText(a, "扫码").performClick();
		scan(a, "2018000003");
		assertEquals("2018000003", ((EditText) a.findViewById(R.id.msf_orderid_EditText)).getText().toString());
		byText(a, "核销").performClick();
		confirmSuccess();
		assertTrue(server.order("S1003").getBooleanValue("verified"));
		assertFalse(server.order("S1002").getBooleanValue("verified"));
		assertEquals(View.GONE, scannerRow.getVisibility());
		waitFor("WorkerHeXiao", () -> server.order("S1001").containsKey("hexiao"));
	}
}
