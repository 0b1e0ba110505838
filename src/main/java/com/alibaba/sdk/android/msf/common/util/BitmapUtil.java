/*
 * Shrinks an image to a JPEG under 100 KB in two passes. A bounds-only decode first picks a
 * power-of-two sample size that keeps the longer side at most 1024 px. The sampled bitmap is then
 * re-encoded at falling quality, and once quality bottoms out, at halved size, until it fits.
 */
package com.alibaba.sdk.android.msf.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 压缩图片,使其能放进Intent并小于上传的100K限制
 */
public class BitmapUtil {
	private static final int MAX_BYTES = 100 * 1024;
	private static final int MAX_SIDE = 1024;// 长边最多的像素

	/**
	 * @return 压缩后的JPEG,数据不是图片时返回null
	 */
	public static byte[] comp(byte[] data) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// Reads only the dimensions into opts; no pixels are allocated.
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		opts.inSampleSize = sampleSize(opts);
		opts.inJustDecodeBounds = false;
		return compress(BitmapFactory.decodeByteArray(data, 0, data.length, opts));
	}

	/**
	 * 同comp,图片来自uri
	 */
	public static byte[] compIns(Context context, Uri uri) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// The stream is opened twice because the bounds pass consumes it.
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			BitmapFactory.decodeStream(in, null, opts);
		}
		opts.inSampleSize = sampleSize(opts);
		opts.inJustDecodeBounds = false;
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			return compress(BitmapFactory.decodeStream(in, null, opts));
		}
	}

	private static int sampleSize(BitmapFactory.Options opts) {
		int sample = 1;
		// Example: 4000x3000 gives 4000/1, 4000/2 = 2000 and 4000/4 = 1000; 1000 is within 1024,
		// so the sample size is 4. Undecodable data stays at 1, and the second decode then returns
		// null.
		while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_SIDE) {
			sample *= 2;
		}
		return sample;
	}

	/**
	 * 先降低质量,仍不小于100K时再把尺寸减半
	 */
	private static byte[] compress(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int quality = 90;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		while (out.size() >= MAX_BYTES) {
			// Quality steps 90, 70, 50, 30. At 30 the test fails, so every further pass halves
			// width and height and keeps quality 30.
			if (quality > 30) {
				quality -= 20;
			} else {
				// Math.max(1, ...) keeps a side from reaching 0, which createScaledBitmap rejects.
				bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 2),
						Math.max(1, bitmap.getHeight() / 2), true);
			}
			out.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		return out.toByteArray();
	}
}
