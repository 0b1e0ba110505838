/*
 * JPEG file helpers: build a random .jpg path in app picture storage, save a Bitmap there at full
 * quality, and delete a path.
 */
package com.alibaba.sdk.android.msf.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class TMBaseFileUtil {

	/**
	 * 应用图片目录下一个随机文件名的路径
	 */
	public static String getSavePicPathWithRandomName(Context context) {
		// The app-specific external pictures directory is null when shared storage is unavailable;
		// internal app files are used then.
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		dir.mkdirs();
		// A random UUID name keeps repeated saves from overwriting each other.
		return new File(dir, UUID.randomUUID() + ".jpg").getAbsolutePath();
	}

	/**
	 * 把图片存成JPEG文件,返回路径,失败时返回null
	 */
	public static String saveBitmap(Bitmap bitmap, Context context) {
		String path = getSavePicPathWithRandomName(context);
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			return path;
		} catch (IOException e) {
			Log.e("TMBaseFileUtil", "", e);
			return null;
		}
	}

	public static void deleteFile(String path) {
		// Null or empty paths are ignored, and the result of delete is not checked.
		if (!TextUtils.isEmpty(path)) {
			new File(path).delete();
		}
	}
}
