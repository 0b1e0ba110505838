package com.selnonor.shengong007.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import com.rentatro.app.R;
import com.selnonor.shengong007.AppTestBase;
import com.selnonor.shengong007.util.PubFun;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PersonInfoActivityTest extends AppTestBase {

	/** The device's media store, which Robolectric lacks: every picture is saved as image 1 at PATH. */
	public static class Media extends ContentProvider {
		static final String PATH = "/sdcard/Pictures/1.jpg";
		public boolean onCreate() { return true; }
		public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 1); }
		public int update(Uri uri, ContentValues values, String where, String[] args) { return 1; }
		public int delete(Uri uri, String where, String[] args) { return 1; }
		public String getType(Uri uri) { return "image/jpeg"; }
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { PATH });
			return c;
		}
	}

	private PersonInfoActivity activity;
	private WebView web;

	@Before
	public void open() {
		loggedIn("1001", "张师傅");
		Robolectric.setupContentProvider(Media.class, "media");
		shadowOf(app.getContentResolver()).registerOutputStream(
				ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), new ByteArrayOutputStream());
		activity = Robolectric.buildActivity(PersonInfoActivity.class).setup().get();
		web = activity.findViewById(R.id.personinfo);
	}

	/** The page asks for a picture with openurl; the chosen item (0 album, 1 camera) opens its screen. */
	private Intent pick(String openurl, int item) throws Exception {
		todo(web, "operation", new JSONObject().put("openurl", openurl).toString());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	/** Checks the page's function got the media store's path and the picture as Base64 JPEG, and gives the picture. */
	private Bitmap pictureGiven(String function) throws Exception {
		String js = shadowOf(web).getLastLoadedUrl();
		String prefix = "javascript:" + function + "(";
		assertTrue(js, js.startsWith(prefix) && js.endsWith(");"));
		JSONArray args = new JSONArray("[" + js.substring(prefix.length(), js.length() - 2) + "]");
		assertEquals(Media.PATH, args.getString(0));
		byte[] jpeg = Base64.decode(args.getString(1), Base64.NO_WRAP);
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}

	@Test
	public void pageGetsUserAndOpensBankCards() throws Exception {
		assertEquals(PubFun.WebRoot + "myinfo.html", shadowOf(web).getLastLoadedUrl());
		todo(web, "getUser", "");
		assertEquals("javascript:backUser(\"1001\",\"张师傅\");", shadowOf(web).getLastLoadedUrl());
		Object api2 = shadowOf(web).getJavascriptInterface("AndroidAPI2");
		java.lang.reflect.Method nextA = api2.getClass().getMethod("nextA");
		nextA.setAccessible(true);
		nextA.invoke(api2);
		assertEquals(AddBankCardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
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
		Intent camera = pick("setHead", 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		assertEquals(40, pictureGiven("setHead").getWidth());
	}

	@Test
	public void albumPictureGoesToPage() throws Exception {
		Intent album = pick("page.setHead", 0);
		assertEquals(Intent.ACTION_PICK, album.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, album.getData());
		shadowOf(activity).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/9")));
		assertNotNull(pictureGiven("page.setHead"));
	}

	@Test
	public void openurlThatIsNoFunctionLeavesPage() throws Exception {
		Intent camera = pick("alert(document.cookie);setHead", 1);
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		assertEquals(PubFun.WebRoot + "myinfo.html", shadowOf(web).getLastLoadedUrl());
	}
}
