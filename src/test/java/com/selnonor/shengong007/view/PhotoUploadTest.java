package com.selnonor.shengong007.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rentatro.app.R;
import com.selnonor.shengong007.AppTestBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 6 and 14: a photo picked on a page's request goes back to the page and, as it asks, up to the server. */
public class PhotoUploadTest extends AppTestBase {

	/**
	 * The device's media store: each image a file in the public pictures folder, _data its path. Its
	 * streams are handed to Robolectric's resolver (a ParcelFileDescriptor needs java.io opened on Java 17).
	 */
	public static class MediaStoreProvider extends ContentProvider {
		private final Map<Long, File> files = new HashMap<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			long id = files.size() + 1;
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			dir.mkdirs();
			File file = new File(dir, "IMG_" + id + ".jpg");
			files.put(id, file);
			Uri item = ContentUris.withAppendedId(uri, id);
			ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
			resolver.registerOutputStreamSupplier(item, () -> open(() -> new FileOutputStream(file)));
			resolver.registerInputStreamSupplier(item, () -> open(() -> new FileInputStream(file)));
			return item;
		}

		private static <T> T open(Callable<T> stream) {
			try {
				return stream.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			c.addRow(new Object[] {files.get(ContentUris.parseId(uri)).getPath()});
			return c;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 1;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}
	}

	@Before
	public void mediaStore() {
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	/** The page asks for a photo (operation), the user picks 相册 (0) or 拍照 (1), the picker answers. */
	private JSONArray pickPhoto(Activity activity, WebView webView, String openurl, int item, Intent answer) throws Exception {
		todo(webView, "operation", JSON.toJSONString(Map.of("openurl", openurl)));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(item == 0 ? Intent.ACTION_PICK : MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, answer);
		String js = shadowOf(webView).getLastLoadedUrl();
		assertTrue(js, js.startsWith("javascript:" + openurl + "("));
		// the page's function gets (path, Base64 of the JPEG)
		return JSON.parseArray("[" + js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')).replace('\'', '"') + "]");
	}

	/** A photo in the album (a JPEG of that size), as a picker's answer. */
	private Intent albumPhoto(int width, int height) throws Exception {
		Uri photo = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		try (OutputStream out = app.getContentResolver().openOutputStream(photo)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return new Intent().setData(photo);
	}

	private static String dopost(String act, Object... data) {
		JSONObject d = new JSONObject();
		for (int i = 0; i < data.length; i += 2) {
			d.put((String) data[i], data[i + 1]);
		}
		return JSON.toJSONString(Map.of("act", act, "afpo", "", "openurl", "", "data", d));
	}

	@Test
	public void headPhotoFromAlbumIsUploadedForTheWorker() throws Exception {
		loggedIn("1001", "张师傅");
		PersonInfoActivity activity = Robolectric.buildActivity(PersonInfoActivity.class,
				new Intent(app, PersonInfoActivity.class).putExtra("count", 2)).setup().get();
		WebView webView = activity.findViewById(R.id.personinfo);
		JSONArray args = pickPhoto(activity, webView, "setHead", 0, albumPhoto(64, 48));
		File photo = new File(args.getString(0));
		assertTrue(Base64.getDecoder().decode(args.getString(1)).length > 0);

		todo(webView, "dopost", dopost("saveHeadPhoto", "path", photo.getPath(), "pkPsndoc", "1001", "page", ""));
		waitForToast("上传成功");
		JSONObject up = server.uploads().getJSONObject(0);
		assertEquals("head", up.getString("kind"));
		assertEquals("1001", up.getString("userId"));
		assertEquals(photo.length(), up.getLongValue("size"));
		assertEquals(photo.getName(), server.worker("1001").getJSONObject("headPhoto").getString("filename"));
	}

	/** The door service page of order S1001, as the task page's dopost leaves it (MenuActivity.setPkService). */
	private ShandmenActivity orderPage() throws Exception {
		loggedIn("1001", "张师傅");
		app.getSharedPreferences("loginUser", 0).edit().putString("pkService", "S1001").putString("shopName", "神工众志").commit();
		ShandmenActivity activity = Robolectric.buildActivity(ShandmenActivity.class,
				new Intent(app, ShandmenActivity.class).putExtra("count", 2)).setup().get();
		todo(activity.findViewById(R.id.shangmen), "getUser", "");
		assertEquals("javascript:backUser2('S1001','1001');", shadowOf((WebView) activity.findViewById(R.id.shangmen)).getLastLoadedUrl());
		return activity;
	}

	@Test
	public void orderPhotoFromCameraIsUploadedUnderTheOrder() throws Exception {
		ShandmenActivity activity = orderPage();
		WebView webView = activity.findViewById(R.id.shangmen);
		JSONArray args = pickPhoto(activity, webView, "setPhoto", 1,
				new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
		File photo = new File(args.getString(0));

		todo(webView, "dopost", dopost("savePhont2app", "path", photo.getPath(), "n", "2", "pkService", "S1001"));
		waitForToast("上传成功");
		JSONObject up = server.uploads().getJSONObject(0);
		assertEquals("order", up.getString("kind"));
		assertEquals("1001", up.getString("userId"));
		assertEquals("2", up.getString("n"));
		assertEquals(photo.length(), up.getLongValue("size"));
		assertEquals(photo.getName(), server.order("S1001").getJSONObject("photos").getJSONObject("2").getString("filename"));
	}

	@Test
	public void orderPhotoFromAlbumIsScaledDownForThePage() throws Exception {
		ShandmenActivity activity = orderPage();
		JSONArray args = pickPhoto(activity, activity.findViewById(R.id.shangmen), "setPhoto", 0, albumPhoto(400, 300));
		byte[] jpeg = Base64.getDecoder().decode(args.getString(1));
		// 400 px over the 80 px aim: read at a quarter (the power of two below 5)
		assertEquals(100, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
		assertTrue(new File(args.getString(0)).length() > 0);
	}

	@Test
	public void pageCannotUploadTheAppsOwnFiles() throws Exception {
		ShandmenActivity activity = orderPage();
		File own = new File(app.getFilesDir(), "secret.txt");
		Files.write(own.toPath(), "private".getBytes());
		todo(activity.findViewById(R.id.shangmen), "dopost", dopost("savePhont2app", "path", own.getPath(), "n", "1", "pkService", "S1001"));
		settle();
		assertTrue(server.requests().stream().noneMatch(r -> ((JSONObject) r).getString("path").startsWith("/newapp/upload")));
		assertEquals(0, server.uploads().size());
	}
}
