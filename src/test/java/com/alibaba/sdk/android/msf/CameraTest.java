package com.alibaba.sdk.android.msf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.widget.GridView;

import com.alibaba.sdk.android.msf.activity.MImgActivity;
import com.alibaba.sdk.android.msf.activity.VerifyActivity;
import com.alibaba.sdk.android.msf.adapter.GridViewAdapter;
import com.rentatro.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Job 20's photos: the plug-in's camera, the photo grid and its viewer. */
public class CameraTest extends MsfTestBase {

	@Test
	public void cameraPhotoIsSmallJpegAndDeleteRemovesThatOne() {
		VerifyActivity a = openVerify();
		shadowOf(app).checkActivities(true); // a device with no camera app: the plug-in's own camera
		byText(a, "拍照").performClick();
		byte[] first = shoot(a);
		assertTrue(first.length > 0 && first.length < 100 * 1024);
		assertEquals(0xFFD8, (first[0] & 0xff) << 8 | first[1] & 0xff);
		assertTrue(BitmapFactory.decodeByteArray(first, 0, first.length).getWidth() > 0);
		GridView grid = a.findViewById(R.id.msf_id_gridView);
		assertEquals(2, cells(a));
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1); // the add cell
		shoot(a);
		assertEquals(3, cells(a));

		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		IntentForResult view = shadowOf(a).getNextStartedActivityForResult();
		MImgActivity m = Robolectric.buildActivity(MImgActivity.class, view.intent).setup().get();
		m.findViewById(R.id.msf_id_img_delete).performClick();
		assertTrue(m.isFinishing());
		shadowOf(a).receiveResult(view.intent, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
		GridViewAdapter adapter = (GridViewAdapter) grid.getAdapter();
		assertEquals(1, adapter.imgs.size());
		assertSame(first, adapter.imgs.get(0));
		assertEquals(2, cells(a));
	}

	@Test
	public void systemCameraPhotoIsSmallAndImageNumLimitsTheAddCell() throws Exception {
		server.msfConfig().put("imageNum", 1);
		VerifyActivity a = openVerify();
		assertEquals(1, cells(a));
		takePhoto(a);
		GridViewAdapter adapter = (GridViewAdapter) ((GridView) a.findViewById(R.id.msf_id_gridView)).getAdapter();
		assertTrue(adapter.imgs.get(0).length < 100 * 1024);
		assertEquals(1, cells(a));
	}
}
