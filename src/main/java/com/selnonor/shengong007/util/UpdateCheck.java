/*
 * Fetches a JSON version file over HTTP, keeps the update text in the static func and the force
 * flag in the instance, and compares the remote versionCode with the installed one. checkUpdate
 * must run before checkUpdateFlag; until then checkUpdateFlag reports "false".
 */
package com.selnonor.shengong007.util;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 检查更新：读取服务器上与shengong007.apk放在一起的版本说明version.json
 * {"versionCode": 2, "versionName": "1.1", "force": "true"|"false", "func": "更新内容"}，
 * 与已安装的versionCode比较。网络请求，需在子线程中调用。
 */
public class UpdateCheck {
	private static final String VERSION_URL = "http://downloads.example/newapp/app_files/version.json";
	// 新版本的更新内容（UpdateActivity显示）
	public static String func = "";
	private Context context;
	// 是否强制更新
	private String force = "false";

	public UpdateCheck(Context context) {
		this.context = context;
	}

	// 服务器上有比已安装版本新的版本时返回true，网络或解析错误返回false
	public Boolean checkUpdate() {
		try {
			HttpResponse response = PubFun.getHttpClient().execute(new HttpGet(VERSION_URL));
			JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
			func = json.optString("func", "");
			// Only the exact string "true" sets force; any other value or a missing key gives
			// "false".
			force = "true".equals(json.optString("force")) ? "true" : "false";
			int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			// Example: remote 2 and installed 1 gives true, while equal codes give false. A
			// missing versionCode key throws, which is caught and gives false, after func and
			// force are already updated.
			return json.getInt("versionCode") > versionCode;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// checkUpdate读到的版本是否强制更新："true"或"false"
	public String checkUpdateFlag() {
		return force;
	}
}
