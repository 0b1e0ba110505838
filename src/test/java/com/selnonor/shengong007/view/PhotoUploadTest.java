/*
 * Tests ShandmenActivity's door service page for order S1001. orderPage logs in 1001, stores
 * pkService and shopName as MenuActivity would, builds the activity with count 2, and checks that
 * getUser answers with backUser2. pickPhoto sends the page's operation, taps the dialog item,
 * answers the started album or camera intent, and parses the JavaScript call the page receives
 * into a JSON array. dopost builds the JSON the page sends for an act. The tests use savePhont2app
 * to upload under an order, report an unknown order as failed, and send nothing for a file in the
 * app's files directory.
 */
package com.selnonor.shengong007.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rentatro.app.R;
import com.selnonor.shengong007.AppTestBase;
import com.selnonor.shengong007.FakeMediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Job 14: an order photo picked on the door service page's request goes back to the page and, as it asks, up to the server. */
public class PhotoUploadTest extends AppTestBase {

	@Before
	public void mediaStore() {
		FakeMediaStore.install();
	}

	/** The page asks for a photo (operation), the user picks 相册 (0) or 拍照 (1), the picker answers. */
	private JSONArray pickPhoto(Activity activity, WebView webView, String openurl, int item, Intent answer) throws Exception {
		// Map.of builds the one-field request {"openurl": openurl}.
		todo(webView, "operation", JSON.toJSONString(Map.of("openurl", openurl)));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		// Item 0 must start ACTION_PICK and item 1 ACTION_IMAGE_CAPTURE.
		assertEquals(item == 0 ? Intent.ACTION_PICK : MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, answer);
		String js = shadowOf(webView).getLastLoadedUrl();
		// The loaded URL must call the function that openurl names, for example
		// "javascript:setPhoto(".
		assertTrue(js, js.startsWith("javascript:" + openurl + "("));
		// the page's function gets (path, Base64 of the JPEG)
		return JSON.parseArray("[" + js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')).replace('\'', '"') + "]");
	}

	/**
	 * data is read as key/value pairs: dopost("x", "path", p, "n", "2") puts path and n into data;
	 * an odd count throws ArrayIndexOutOfBoundsException at the last key.
	 */
	private static String dopost(String act, Object... data) {
		JSONObject d = new JSONObject();
		for (int i = 0; i < data.length; i += 2) {
			d.put((String) data[i], data[i + 1]);
		}
		// afpo and openurl are always sent empty by these tests.
		return JSON.toJSONString(Map.of("act", act, "afpo", "", "openurl", "", "data", d));
	}

	/** The door service page of order S1001, as the task page's dopost leaves it (MenuActivity.setPkService). */
	private ShandmenActivity orderPage() throws Exception {
		loggedIn("1001", "张师傅");
		// commit() writes synchronously, so pkService is stored before setup() runs.
		app.getSharedPreferences("loginUser", 0).edit().putString("pkService", "S1001").putString("shopName", "神工众志").commit();
		ShandmenActivity activity = Robolectric.buildActivity(ShandmenActivity.class,
				new Intent(app, ShandmenActivity.class).putExtra("count", 2)).setup().get();
		todo(activity.findViewById(R.id.shangmen), "getUser", "");
		// The page's user callback receives the order first and then the worker.
		assertEquals("javascript:backUser2('S1001','1001');", shadowOf((WebView) activity.findViewById(R.id.shangmen)).getLastLoadedUrl());
		return activity;
	}

	@Test
	public void orderPhotoFromCameraIsUploadedUnderTheOrder() throws Exception {
		ShandmenActivity activity = orderPage();
		WebView webView = activity.findViewById(R.id.shangmen);
		JSONArray args = pickPhoto(activity, webView, "setPhoto", 1, FakeMediaStore.cameraPhoto(64, 48));
		File photo = new File(args.getString(0));

		todo(webView, "dopost", dopost("savePhont2app", "path", photo.getPath(), "n", "2", "pkService", "S1001"));
		waitForToast("上传成功");
		JSONObject up = server.uploads().getJSONObject(0);
		assertEquals("order", up.getString("kind"));
		assertEquals("1001", up.getString("userId"));
		// n selects the photo slot: the upload records "2", and the order keeps the file under
		// photos."2".
		assertEquals("2", up.getString("n"));
		assertEquals(photo.length(), up.getLongValue("size"));
		assertEquals(photo.getName(), server.order("S1001").getJSONObject("photos").getJSONObject("2").getString("filename"));
	}

	@Test
	public void uploadForAnUnknownOrderIsReportedAsFailed() throws Exception {
		ShandmenActivity activity = orderPage();
		WebView webView = activity.findViewById(R.id.shangmen);
		// The photo is a real picked file, so the failure can only come from the unknown order
		// S9999.
		File photo = new File(pickPhoto(activity, webView, "setPhoto", 1, FakeMediaStore.cameraPhoto(64, 48)).getString(0));
		todo(webView, "dopost", dopost("savePhont2app", "path", photo.getPath(), "n", "1", "pkService", "S9999"));
		waitForToast("上传失败");
		// A reported failure must also mean that no file reached the server.
		assertEquals(0, server.uploads().size());
	}

	@Test
	public void orderPhotoFromAlbumIsScaledDownForThePage() throws Exception {
		ShandmenActivity activity = orderPage();
		JSONArray args = pickPhoto(activity, activity.findViewById(R.id.shangmen), "setPhoto", 0, FakeMediaStore.albumPhoto(app, 400, 300));
		byte[] jpeg = Base64.getDecoder().decode(args.getString(1));
		// 400 px over the 80 px aim: read at a quarter (the power of two below 5)
		assertEquals(100, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
		assertTrue(new File(args.getString(0)).length() > 0);
	}

	@Test
	public void pageCannotUploadTheAppsOwnFiles() throws Exception {
		ShandmenActivity activity = orderPage();
		// The file lies in the app's private files directory, not among the pictures the picker
		// produced.
		File own = new File(app.getFilesDir(), "secret.txt");
		Files.write(own.toPath(), "private".getBytes());
		todo(activity.findViewById(R.id.shangmen), "dopost", dopost("savePhont2app", "path", own.getPath(), "n", "1", "pkService", "S1001"));
		// settle lets any request triggered by dopost reach the server before both checks run.
		settle();
		// Beyond no stored upload, no request to an /newapp/upload path may be sent at all.
		assertTrue(server.requests().stream().noneMatch(r -> ((JSONObject) r).getString("path").startsWith("/newapp/upload")));
		assertEquals(0, server.uploads().size());
	}
}
