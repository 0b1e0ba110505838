/*
 * Wraps one immutable status code for a location result.
 */
package com.alibaba.sdk.android.msf.common.location;

/**
 * 定位状态:0为成功,其余为定位错误码(如14为无效定位,23为超时)
 */
public class TMLocationStatus {
	public final int mCode;

	public TMLocationStatus(int code) {
		mCode = code;
	}
}
