package com.alibaba.sdk.android.msf.plugin;

import android.app.Activity;

import com.alibaba.sdk.android.callback.FailureCallback;

public interface MsfService {
	/**
	 * 验证的入口
	 * @param activity 上下文
	 * @param param 验证参数
	 * @param failCallback 验证错误的回调,只有参数错误导致验证界面无法启动时才会被回调
	 */
	public void showMsf(Activity activity, MsfParam param, FailureCallback failCallback);
	/**
	 * 关闭msf界面
	 */
	public void closeMsf();
	/**
	 * 注册验证完成后的回调
	 * @param callback
	 */
	public void registerCallback(MsfCallback callback);
}
