/*
 * Callback through which each new location result is handed over as a TMLocation.
 */
package com.alibaba.sdk.android.msf.common.location;

/**
 * 位置变化的监听
 */
public interface ITMLocationListener {
	public void onLocationChanged(TMLocation location);
}
