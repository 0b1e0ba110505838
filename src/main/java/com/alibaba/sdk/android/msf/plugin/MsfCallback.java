/*
 * Receives the same MsfParam back when verification ends, through onSuccess or onFailure.
 */
package com.alibaba.sdk.android.msf.plugin;

/**
 * 验证完成后的回调
 */
public interface MsfCallback {
	public void onSuccess(MsfParam param);

	public void onFailure(MsfParam param);
}
