package com.alibaba.sdk.android.msf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.callback.InitResultCallback;
import com.alibaba.sdk.android.msf.activity.CameraActivity;
import com.alibaba.sdk.android.msf.activity.VerifyActivity;
import com.alibaba.sdk.android.msf.common.db.PreHandler;
import com.alibaba.sdk.android.msf.common.location.MMasterLocationManager;
import com.rentatro.app.R;
import com.selnonor.shengong007.AppTestBase;
import com.selnonor.shengong007.view.ShandmenActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The way into the plug-in that the app takes, and the camera app's part. */
public abstract class MsfTestBase extends AppTestBase {

	@After
	public void dropLocationListeners() {
		// the location singleton outlives each test's activities
		MMasterLocationManager.getInstance().unRegisterAllListeners();
	}

	/**
	 * 张师傅 logged in (phone as LoginActivity stores it, none when null) with order S1001 of 神工众志 opened
	 * from the task page; MenuActivity's asyncInit, then ShandmenActivity's verification button as the page
	 * shows it. Returns what the button started (null when nothing).
	 */
	protected Intent clickVerify(String phone) {
		loggedIn("1001", "张师傅");
		app.getSharedPreferences("loginUser", 0).edit().putString("phone", phone).putString("pkService", "S1001")
				.putString("shopName", "神工众志").commit();
		AlibabaSDK.asyncInit(app, new InitResultCallback() {
			public void onSuccess() {
			}

			public void onFailure(int code, String message) {
			}
		});
		ShandmenActivity shandmen = Robolectric.buildActivity(ShandmenActivity.class).setup().get();
		Object api = shadowOf((WebView) shandmen.findViewById(R.id.shangmen)).getJavascriptInterface("AndroidAPI");
		page(api, "getUser", "");
		page(api, "isTianMao", "{\"isTianmao\":\"yes\"}");
		shadowOf(Looper.getMainLooper()).idle();
		shandmen.findViewById(R.id.tv_baichuan).performClick();
		return shadowOf(shandmen).getNextStartedActivity();
	}

	/** The verification screen that the button opens, once the plug-in's config has come. */
	protected VerifyActivity openVerify() {
		Intent intent = clickVerify("13800000001");
		assertEquals(VerifyActivity.class.getName(), intent.getComponent().getClassName());
		VerifyActivity a = Robolectric.buildActivity(VerifyActivity.class, intent).setup().get();
		int imageNum = server.msfConfig().getIntValue("imageNum");
		waitFor("the config answer", () -> PreHandler.getIntValue(a, "imageNum") == imageNum);
		return a;
	}

	private static void page(Object api, String action, String data) {
		ReflectionHelpers.callInstanceMethod(api, "todo", ClassParameter.from(String.class, action),
				ClassParameter.from(String.class, data));
	}

	/**
	 * Android hands a file:// EXTRA_OUTPUT of an app targeting SDK 16 to the media provider's scan_file
	 * first; Robolectric has no media provider, so this one answers with the file as it is.
	 */
	public static class MediaProvider extends ContentProvider {
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** A photo by the system camera (the default): the camera app writes a 1600x1200 JPEG of 2 MB where it is asked to. */
	protected void takePhoto(Activity a) throws IOException {
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		byText(a, "拍照").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		int[] noise = new Random(7).ints(1600 * 1200).toArray();
		try (FileOutputStream f = new FileOutputStream(out.getPath())) {
			Bitmap.createBitmap(noise, 1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, f);
		}
		shadowOf(a).receiveResult(capture, Activity.RESULT_OK, new Intent());
	}

	/** Takes the picture in the CameraActivity that a started and hands the result back to a. */
	protected byte[] shoot(Activity a) {
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
		ActivityController<CameraActivity> c = Robolectric.buildActivity(CameraActivity.class, camera.intent).setup();
		surfaceCreated(c.get());
		c.get().findViewById(R.id.msf_paizhao).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
		Intent result = shadowOf(c.get()).getResultIntent();
		c.pause().stop().destroy();
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, result);
		return result.getByteArrayExtra("imgbtye");
	}

	/** Robolectric starts no surfaces. */
	protected static void surfaceCreated(Activity a) {
		SurfaceView preview = a.findViewById(R.id.msf_preview_view);
		for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(preview.getHolder());
		}
	}

	protected static int cells(Activity a) {
		return ((GridView) a.findViewById(R.id.msf_id_gridView)).getAdapter().getCount();
	}

	/** Waits for the dialog that tells of a verification and confirms it. */
	protected void confirmSuccess() {
		waitFor("the success dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("核销成功.", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The android:onClick buttons have no ids. */
	protected static View byText(Object root, String text) {
		View v = root instanceof Activity ? ((Activity) root).getWindow().getDecorView() : (View) root;
		if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = byText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
