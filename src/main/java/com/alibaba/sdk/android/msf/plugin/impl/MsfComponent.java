/*
 * Starts the plugin by keeping the application context in a static field and registering an
 * MsfServiceImpl, built with the SDK's TopService, as the MsfService. The static getters then read
 * the app key from manifest meta-data and look up the RPC service. start must run before
 * getAppKey, because getAppKey uses the context that start stores.
 */
package com.alibaba.sdk.android.msf.plugin.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.msf.plugin.MsfService;
import com.alibaba.sdk.android.rpc.RpcService;
import com.alibaba.sdk.android.top.TopService;

/**
 * 插件组件,由AlibabaSDK.asyncInit启动,注册MsfService
 */
public class MsfComponent {
	private static Context context;

	public void start(Context context) {
		// Keeps the application context, so the static field does not hold on to an Activity.
		MsfComponent.context = context.getApplicationContext();
		MsfServiceImpl impl = new MsfServiceImpl(AlibabaSDK.getService(TopService.class));
		AlibabaSDK.registerService(MsfService.class, impl);
	}

	/**
	 * 清单文件中meta-data "msf_app_key"的值
	 */
	public static String getAppKey() {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// Null when the app has no meta-data block or no msf_app_key entry.
			return info.metaData == null ? null : info.metaData.getString("msf_app_key");
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("MsfComponent", "", e);
			return null;
		}
	}

	public static RpcService getRpcService() {
		return AlibabaSDK.getService(RpcService.class);
	}
}
