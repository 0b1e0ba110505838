/*
 * Reads one string from the application's manifest meta-data by key.
 */
package com.selnonor.shengong007.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Utils {

	// 获取AndroidManifest中application下<meta-data>的值
	public static String getMetaValue(Context context, String metaKey) {
		String value = null;
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			if (metaData != null) {
				// getString gives null for a missing key or a non-string value.
				value = metaData.getString(metaKey);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Also null when there is no meta-data block or the package lookup fails.
		return value;
	}
}
