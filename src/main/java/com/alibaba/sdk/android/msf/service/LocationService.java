/*
 * A bound Android service that starts continuous location updates when it is created and writes
 * each usable fix to a local database through DBHandler. The mixed provider is polled at the time
 * and distance intervals read from GlobalUserInfo. The listener is removed both on unbind and on
 * destroy. Clients bind and call getService on LocalBinder to reach the running instance.
 */
package com.alibaba.sdk.android.msf.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.alibaba.sdk.android.msf.common.GlobalUserInfo;
import com.alibaba.sdk.android.msf.common.db.DBHandler;
import com.alibaba.sdk.android.msf.common.location.ITMLocationListener;
import com.alibaba.sdk.android.msf.common.location.MMasterLocationManager;
import com.alibaba.sdk.android.msf.common.location.TMLocation;

public class LocationService extends Service {

    protected static final String TAG = "LocationService";
    private MMasterLocationManager locationMgr; //位置提供的接口
    
    private DBHandler dbHandler;

    public class LocalBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }
    
	private final IBinder mBinder = new LocalBinder();
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		dbHandler = new DBHandler(this);
		// An Error thrown while setting up the location manager is logged rather than ending
		// service creation; ordinary exceptions are not caught here.
		try
		{
			locationMgr = MMasterLocationManager.getInstance();
			locationMgr.init(this);
			locationMgr.requestLocation(TMLocation.Provider.MIXED_PROVIDER, 
                    GlobalUserInfo.getLocationTime(), GlobalUserInfo.getLocationDistance(), 
                    mmLocationListener); 
			
		} catch (Error e) {
			Log.e(TAG, "", e);
		}
	}
	
	private void updateLocationDB(TMLocation location) {
	    dbHandler.insertLocation(location);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d(TAG, "onStartCommand......");
		// START_STICKY is passed in place of the incoming flags argument, and the value returned
		// is whatever the superclass returns.
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		locationMgr.unRegisterLocationListener(mmLocationListener);
		return super.onUnbind(intent);
	}
	
	@Override
	public void onDestroy() {
		locationMgr.unRegisterLocationListener(mmLocationListener);
		super.onDestroy();
	}
	

    private ITMLocationListener mmLocationListener = new ITMLocationListener() {
	
	    @Override
	    public void onLocationChanged(TMLocation location)	{
	        // A fix with either coordinate exactly 0 is treated as empty and not stored, so a real
	        // point on the equator or the prime meridian is dropped as well.
	        if (location.mLongitude == 0 || location.mLatitude == 0){
	            return;
	        }
	        // update location DB
	        updateLocationDB(location);
	    }
    };
}
