package com.alibaba.sdk.android.msf.common.location;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

/**
 * 客户端精确定位统一入口
 */
public final class UILocationManager{

    public static final UILocationManager INSTANCE = new UILocationManager();

    public static UILocationManager getInstance(){
        return INSTANCE;
    }

    private static final String TAG = UILocationManager.class.getSimpleName();

    private LocationCallback locationCallback;

    private UILocationManager(){

    }

    /**
     * Sets up the shared manager and registers a callback that passes updates to the handler with
     * the given what, in place of the one an earlier bind left. Only Error is caught; exceptions
     * propagate.
     */
    public void bindLocation(Context context, Handler handler, int what) {
    	try{
    		MMasterLocationManager locationMgr = MMasterLocationManager.getInstance();
    		locationMgr.init(context);
    		locationMgr.unRegisterLocationListener(locationCallback);
    		locationCallback = new LocationCallback();
    		locationCallback.setHandler(handler, what);
    		locationMgr.registerLocationListener(locationCallback);
    	}catch(Error error){
    		Log.e(TAG,"",error);
    	}
    }

    public void requestLocation(){
        MMasterLocationManager.getInstance().requestLocation();
    }

    /**
     * Removes only the callback created by the latest bindLocation.
     */
    public void unbindLocation() {    	
    	MMasterLocationManager.getInstance().unRegisterLocationListener(locationCallback);
    }

}
