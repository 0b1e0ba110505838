package com.selnonor.shengong007;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The device's media store, which Robolectric lacks: each image a file in the public pictures folder, _data its
 * path. Its streams are handed to Robolectric's resolver (a ParcelFileDescriptor needs java.io opened on Java 17).
 */
public class FakeMediaStore extends ContentProvider {
	private final Map<Long, File> files = new HashMap<>();

	public static void install() {
		Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
	}

	/** The album picker's answer: a JPEG of that size put in the store. */
	public static Intent albumPhoto(Context context, int width, int height) throws Exception {
		Uri photo = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		try (OutputStream out = context.getContentResolver().openOutputStream(photo)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return new Intent().setData(photo);
	}

	/** The camera's answer: the picture as the "data" extra. */
	public static Intent cameraPhoto(int width, int height) {
		return new Intent().putExtra("data", Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
	}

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
