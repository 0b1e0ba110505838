package com.selnonor.shengong007.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import com.rentatro.app.R;
import com.selnonor.shengong007.AppTestBase;
import com.selnonor.shengong007.FakeMediaStore;
import com.selnonor.shengong007.util.PubFun;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 6: the personal info page, its bridge, a head photo from camera or album to the page and up to the server. */
public class PersonInfoActivityTest extends AppTestBase {

	private PersonInfoActivity activity;
	private WebView web;

	@Before
	public void open() {
		loggedIn("1001", "张师傅");
		FakeMediaStore.install();
		activity = Robolectric.buildActivity(PersonInfoActivity.class).setup().get();
		web = activity.findViewById(R.id.personinfo);
	}

	/** The page asks for a picture with openurl, the user picks 相册 (0) or 拍照 (1), whose screen answers; gives what the page got last. */
	private String pick(String openurl, int item, Intent answer) throws Exception {
		todo(web, "operation", new JSONObject().put("openurl", openurl).toString());
		// Item 0 is 相册 and item 1 is 拍照, so the assertions below expect ACTION_PICK on the
		// external images URI for 0, and ACTION_IMAGE_CAPTURE with no data for 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(item == 0 ? Intent.ACTION_PICK : MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
		assertEquals(item == 0 ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : null, asked.getData());
		// receiveResult hands the answer to the activity's onActivityResult for the exact intent
		// it started.
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, answer);
		return shadowOf(web).getLastLoadedUrl();
	}

	/** The page's setHead call: (the picture's path in the media store, the picture as Base64 JPEG). */
	private static JSONArray setHead(String js) throws Exception {
		assertTrue(js, js.startsWith("javascript:setHead(") && js.endsWith(");"));
		// The text between "javascript:setHead(" and the final ");" is wrapped in brackets and
		// parsed as a JSON array, so setHead("p","b64") yields ["p","b64"]; any other call fails
		// the assertion first.
		return new JSONArray("[" + js.substring("javascript:setHead(".length(), js.length() - 2) + "]");
	}

	private static int jpegWidth(String base64) {
		// NO_WRAP decodes a Base64 string without line breaks; if the bytes are not an image,
		// decodeByteArray returns null and getWidth throws.
		byte[] jpeg = Base64.decode(base64, Base64.NO_WRAP);
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth();
	}

	@Test
	public void pageGetsUserAndOpensBankCards() throws Exception {
		assertEquals(PubFun.WebRoot + "myinfo.html", shadowOf(web).getLastLoadedUrl());
		todo(web, "getUser", "");
		// getUser answers by calling backUser with the worker id and name that loggedIn set.
		assertEquals("javascript:backUser(\"1001\",\"张师傅\");", shadowOf(web).getLastLoadedUrl());
		Object api2 = shadowOf(web).getJavascriptInterface("AndroidAPI2");
		java.lang.reflect.Method nextA = api2.getClass().getMethod("nextA");
		// setAccessible(true) lets invoke run whatever the bridge class's visibility is to the
		// test.
		nextA.setAccessible(true);
		nextA.invoke(api2);
		assertEquals(AddBankCardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Opening the bank cards screen also finishes the info page.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void editIconOpensEditScreen() {
		activity.findViewById(R.id.iv_edit).performClick();
		assertEquals(EditPersonInfoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cameraPictureGoesToPage() throws Exception {
		JSONArray args = setHead(pick("setHead", 1, FakeMediaStore.cameraPhoto(40, 30)));
		assertTrue(new File(args.getString(0)).length() > 0);
		// A 40×30 camera photo keeps its 40 px width in the copy sent to the page.
		assertEquals(40, jpegWidth(args.getString(1)));
	}

	@Test
	public void headPhotoFromAlbumIsUploadedForTheWorker() throws Exception {
		JSONArray args = setHead(pick("setHead", 0, FakeMediaStore.albumPhoto(app, 64, 48)));
		File photo = new File(args.getString(0));
		assertTrue(photo.length() > 0);
		// Only a positive width is checked here; this test does not fix the album picture's scaled
		// size.
		assertTrue(jpegWidth(args.getString(1)) > 0);

		JSONObject data = new JSONObject().put("path", photo.getPath()).put("pkPsndoc", "1001").put("page", "");
		// The upload is requested as the page would request it, with act saveHeadPhoto and the
		// path that setHead received.
		todo(web, "dopost", new JSONObject().put("act", "saveHeadPhoto").put("afpo", "").put("openurl", "").put("data", data).toString());
		waitForToast("上传成功");
		com.alibaba.fastjson.JSONObject up = server.uploads().getJSONObject(0);
		assertEquals("head", up.getString("kind"));
		assertEquals("1001", up.getString("userId"));
		assertEquals(photo.length(), up.getLongValue("size"));
		// The upload's size equals the local file's length, and the server keeps the photo under
		// the worker with the same file name.
		assertEquals(photo.getName(), server.worker("1001").getJSONObject("headPhoto").getString("filename"));
	}

	@Test
	public void openurlThatIsNoFunctionLeavesPage() throws Exception {
		String js = pick("alert(document.cookie);setHead", 1, FakeMediaStore.cameraPhoto(40, 30));
		// For this openurl no setHead call is loaded; the last URL stays the page itself.
		assertEquals(PubFun.WebRoot + "myinfo.html", js);
	}
}
