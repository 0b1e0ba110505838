/*
 * Helpers for camera and gallery results: reading a photo's EXIF rotation and turning an activity
 * result into compressed image bytes. takePictured takes the file path from the result's content
 * Uri, or from a returned Bitmap saved to a file, or else from the caller's fallback path. It then
 * passes that file to BitmapUtil.compIns.
 */
package com.alibaba.sdk.android.msf.util;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.sdk.android.msf.common.util.BitmapUtil;
import com.alibaba.sdk.android.util.ResourceUtils;

import java.io.File;
import java.io.IOException;

public class ImgUtils {
	/**
	 * 读取照片旋转角度
	 * 
	 * @param path 照片路径
	 * @return 角度
	 */
	public static int readPictureDegree(String path) {
		// Any orientation other than the three plain rotations, including flipped ones and a
		// missing tag, gives 0, and so does an unreadable file.
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}
	
	public static byte[] takePictured(Intent data,Activity activity,String path){
		String filePath;
		byte[] fileBt = null;
		filePath = null;
		try {
			Bitmap bitmap = null;
			if (data != null) {
				// 有Uri时查询出图片的文件路径
				if (data.getData() != null) {
					try {
						Cursor actualimagecursor = activity.getContentResolver()
								.query(data.getData(), null, null, null, null);
						try {
							if (actualimagecursor.moveToFirst()) {
								filePath = actualimagecursor.getString(actualimagecursor
										.getColumnIndex("_data"));
							}
						} finally {
							actualimagecursor.close();
						}
					} catch (Exception e1) {
						// 查询失败时忽略,后面使用默认路径
					}
				} else {
					// 没有Uri时取返回的Bitmap
					bitmap = (Bitmap) data.getParcelableExtra("data");
				}
			}
			// 返回的是Bitmap时先保存成文件
			if (bitmap != null) {
				filePath = TMBaseFileUtil.saveBitmap(bitmap, activity);
				bitmap.recycle();
			}
			// Order of preference: the path from the Uri, then the saved-bitmap path, then the
			// caller's path.
			if (TextUtils.isEmpty(filePath)) {
				filePath = path;
			}
			if (TextUtils.isEmpty(filePath)) {
				Toast.makeText(activity,
						ResourceUtils.getString("msf_file_not_found"), 4000)
						.show();
				return fileBt;
			} else {
				File file = new File(filePath);
				if (file == null || file.exists() == false) {
					Toast.makeText(activity,
							ResourceUtils.getString("msf_file_not_found"), 4000)
							.show();
					return fileBt;
				}
			}
			Uri uritempFile =  Uri.fromFile(new File(filePath));
			fileBt = BitmapUtil.compIns(activity.getBaseContext(),uritempFile);
		} catch (Throwable e) {
			Log.e("exception", "exception", e);
		} finally {
			// This runs on every exit, including the early returns and the case where filePath is
			// still null, and passes whichever path was resolved, even the caller's own path.
			TMBaseFileUtil.deleteFile(filePath);
		}
		return fileBt;
		
	}
}
