/*
 * Forwards each location result to a Handler as a message with the code given to setHandler; until
 * setHandler is called, results are dropped.
 */
package com.alibaba.sdk.android.msf.common.location;

import android.os.Handler;

/**
 * 把每次定位结果以msg.obj发给指定的Handler
 */
public class LocationCallback implements ITMLocationListener {
	private Handler handler;
	private int what;

	public void setHandler(Handler handler, int what) {
		this.handler = handler;
		this.what = what;
	}

	@Override
	public void onLocationChanged(TMLocation location) {
		if (handler != null) {
			handler.obtainMessage(what, location).sendToTarget();
		}
	}
}
