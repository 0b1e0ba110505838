/*
 * Starts a Baidu LocationClient on construction. Whenever a fix differs from the last stored one,
 * it posts the coordinates together with the logged-in user's pkPsndoc to the server's "dyaddr"
 * action on a background thread. The last fix lives in a static SItude shared by all instances and
 * returned by getLocation. The client is static too, so a new instance replaces the one that
 * stopListener and updateListener act on. A "no" reply from post, meaning no network, shows a
 * toast on the main thread.
 */
package com.selnonor.shengong007.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import org.json.JSONObject;

public class LocationProvider {
	public static LocationClient mLocationClient = null;
	 
	/**
	 * Scan span in milliseconds: 1000 × 1000 = 1000000 ms, about 16.7 minutes between periodic
	 * fixes.
	 */
	private final static int UPDATE_TIME = 1000*1000;
	private static LocationInfo.SItude station = new LocationInfo.SItude();
    Context context;
    
    public LocationProvider(Context context){
    	this.context = context;
    	startLocation();
    }
    public void startLocation(){
    	mLocationClient = new LocationClient(this.context);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setPriority(2);
		option.setProdName("LocationDemo"); // 设置产品线名称
		option.setScanSpan(UPDATE_TIME);
		mLocationClient.setLocOption(option);
		// 注册监听函数
		mLocationClient.registerLocationListener(new BDLocationListener() {

			@Override
			public void onReceivePoi(BDLocation location) {
			}

			@Override
			public void onReceiveLocation(BDLocation location) {
				try {
					// The previous fix starts at 0,0, so the first fix is sent unless it is
					// exactly 0,0.
					if(location.getLatitude() != station.latitude || location.getLongitude() != station.longitude){
						SharedPreferences preferences = context.getSharedPreferences("loginUser", Context.MODE_PRIVATE);
						String pkPsndoc = preferences.getString("pkPsndoc", "");
						final JSONObject json = new JSONObject();
						json.accumulate("pkPsndoc", pkPsndoc);
						json.accumulate("lx", location.getLatitude());
						json.accumulate("ly", location.getLongitude());
						new Thread(new Runnable(){
							@Override
							public void run() {
								String r = PubFun.post("dyaddr", json.toString(), LocationProvider.this.context);
								if("no".equals(r)){
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											PubFun.Msg(LocationProvider.this.context,PubFun.NETWORK);
										}
									});
								}
							}
							
						}).start();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (location.getCity() == null) {
					mLocationClient.requestLocation(); // 继续请求一下service
				}
				// The fix is stored even when building the upload threw, so an unchanged point is
				// not sent again on the next callback.
				station.latitude = location.getLatitude();
				station.longitude = location.getLongitude();

				
			}
		});
		mLocationClient.start();
		 // 开始一次记录
		if (mLocationClient != null && mLocationClient.isStarted())
			mLocationClient.requestLocation();
    }
    public void stopListener() {
		// The static client is cleared, so updateListener does nothing until startLocation runs
		// again.
		if (mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.stop();
			mLocationClient = null;
		}
	}
    public void updateListener(){
    	if (mLocationClient != null && mLocationClient.isStarted()){
    		mLocationClient.requestLocation();
    	}
    }
    public LocationInfo.SItude getLocation(){
    	return station;
    }
}
