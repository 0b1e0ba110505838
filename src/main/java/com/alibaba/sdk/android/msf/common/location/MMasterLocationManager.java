/*
 * Wraps the AMap location proxy as one process-wide singleton that turns its fixes into TMLocation
 * objects and fans them out to registered ITMLocationListener callbacks. init must run first: it
 * captures the application context, a main-thread Handler and the single AMap listener that every
 * request reuses. requestLocation checks network and GPS state, throttles repeat calls, clears the
 * last fix and starts the proxy. It then starts a watcher thread that, if no fix arrives in time,
 * posts a synthetic status-23 result on the main thread. mLastLocation is the state shared by the
 * AMap callback, the watcher thread and the de-duplication check.
 */
package com.alibaba.sdk.android.msf.common.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * 客户端精确定位统一入口
 */
public class MMasterLocationManager {

    /**
     * Created eagerly when the class loads, so getInstance always returns this same object and the
     * private constructor is never called elsewhere.
     */
    public static final MMasterLocationManager INSTANCE = new MMasterLocationManager();
    /**
     * Ten seconds in milliseconds; the watcher polls in 100 ms steps, so this default allows up to
     * 100 polls.
     */
    private static final long DEFAULT_LOCATION_TIMEOUT = 10*1000;
    private Context mContext;
    private static final String TAG = MMasterLocationManager.class.getSimpleName();
    private Handler mUIHandler;
    private List<ITMLocationListener> mListeners;
    private LocationManagerProxy mLocationManagerProxy;
    /**
     * Volatile because the watcher thread reads it in a polling loop while fixes and the timeout
     * result write it through the main-thread handler.
     */
    private volatile TMLocation mLastLocation;
    /**
     * Wall-clock time of the last request that got past the throttle, or 0 before any request.
     */
    private long mLastLocationTime = 0;
    private long mLocationTimeOut = DEFAULT_LOCATION_TIMEOUT;

    private AMapLocationListener aMapLocationListener;
    /**
     * Set on every accepted request and read by the timeout runnable to decide whether to stop
     * updates.
     */
    private int mLocationMode;
    private MMasterLocationManager(){

    }

    public static MMasterLocationManager getInstance(){
        return INSTANCE;
    }

    /**
     * Only the first call with a non-null context takes effect, because mContext is set here and
     * then blocks the branch; later calls, including ones with another context, do nothing.
     */
    public void init(Context context) {
        if (context != null && mContext == null) {
            mUIHandler = new Handler(Looper.getMainLooper());
            // Keeping the application context rather than the caller's context lets this
            // long-lived singleton outlive any single screen.
            mContext = context.getApplicationContext();
            mLocationManagerProxy = LocationManagerProxy.getInstance(this.mContext);
            aMapLocationListener = new AMapLocationListener() {
                @Override
                public void onLocationChanged(Location location) {

                }

                @Override
                public void onLocationChanged(AMapLocation aMapLocation) {
                    TMLocation location = mappingAMapLocation(aMapLocation);
                    // A fix equal to the previous one is dropped, so continuous mode reports only
                    // changes; requestLocation nulls mLastLocation so the first fix of a new
                    // request always passes.
                    if(location.equals(mLastLocation)) {
                        Log.d(TAG, "ignore same location " + location.toJSONData().toString());
                        return;
                    }
                    mLastLocation = location;
                    notifyLocationChange(location);
                }

                @Override
                public void onStatusChanged(String s, int i, Bundle bundle) {

                }

                @Override
                public void onProviderEnabled(String s) {
                }

                @Override
                public void onProviderDisabled(String s) {

                }
            };
        }
    }

    /**
     * The list is created lazily; a null listener or one already present is ignored, so a listener
     * is called at most once per notification.
     */
    public void registerLocationListener(ITMLocationListener listener) {
        if (mListeners == null) {
            mListeners = new ArrayList<ITMLocationListener>();
        }
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unRegisterLocationListener(ITMLocationListener listener) {
        if (mListeners != null && mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    public void unRegisterAllListeners() {
        if (mListeners != null) {
            mListeners.clear();
        }
    }
    /**
     * Removes the shared AMap listener and destroys the proxy; a later requestLocation builds a
     * new proxy through getInstance.
     */
    public void stopLocation(){
        if (mLocationManagerProxy != null) {
            mLocationManagerProxy.removeUpdates(aMapLocationListener);
            mLocationManagerProxy.destory();
        }
        mLocationManagerProxy = null;
    }

    /**
     * Uses the mixed provider, no extra listener and minTime -1, which selects single-shot mode.
     */
    public void requestLocation() {
        requestLocation(TMLocation.Provider.MIXED_PROVIDER, -1, 0, null);
    }

    /**
     * @param minTime    单位毫秒
     * @param minDistance 单位米
     */
    public void requestLocation(final TMLocation.Provider provider, final long minTime, final float minDistance, ITMLocationListener listener) {
        // The listener is registered before the init check, so it stays registered even when the
        // RuntimeException below is thrown.
        this.registerLocationListener(listener);
        if (mContext == null) {
            throw new RuntimeException(
                    "must invoke init(Context context) method before requestLocation");
        }

        boolean isNetworkAvailable = MMasterLocationUtil.isNetworkAvailable(mContext);
        boolean isGPSOpen = MMasterLocationUtil.isGPSOpen(mContext);
        // With neither network nor GPS, only a toast is shown on the main thread; no request or
        // watcher starts, so listeners receive nothing for this call.
        if (!isNetworkAvailable && !isGPSOpen) {
            mUIHandler.post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(mContext, "定位前，请打开网络或GPS！", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            TMLocation.Provider locationProvider = provider;
            // Without network, GPS is forced whatever provider the caller passed.
            if (!isNetworkAvailable) {
                locationProvider = TMLocation.Provider.GPS_PROVIDER;
            }
            if (System.currentTimeMillis() - this.mLastLocationTime < 2000){
                return;
            }
            this.mLastLocationTime = System.currentTimeMillis();
            // Clearing the last fix both arms the watcher, which waits while this is null, and
            // resets de-duplication.
            mLastLocation = null;
            // minTime为-1时为单次定位模式(0)，否则为持续定位模式(1)
            if(minTime == -1){
                this.mLocationMode = 0;
            } else {
                this.mLocationMode = 1;
            }
            if(mLocationManagerProxy == null) {
                mLocationManagerProxy = LocationManagerProxy.getInstance(mContext);
            }
            mLocationManagerProxy.setGpsEnable(true);
            mLocationManagerProxy.requestLocationData(locationProvider.toString(), minTime, minDistance, aMapLocationListener);
            checkLocationTimeOut();
        }
    }

    /**
     * Value is in milliseconds and is read on each loop check, so it also changes a watcher that
     * is already running; 0 or less makes a watcher with no fix post the timeout at once.
     */
    public void setLocationTimeout(long timeout){
        this.mLocationTimeOut = timeout;
    }

    private void checkLocationTimeOut() {
        new Thread() {

            public void run() {
                // Counts 100 ms sleeps rather than measuring the clock, so the real wait can run
                // longer than the timeout when sleeps overrun.
                int tempTime = 0;
                //判断是否超过超时时间
                while (mLastLocation == null && tempTime < mLocationTimeOut){
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    tempTime += 100;
                }
                //判断是否继续超时
                if(mLastLocation == null){
                    // Decided on the main thread, where fixes arrive, so a fix that came in the
                    // meantime is not overwritten by the timeout.
                    mUIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mLastLocation != null) {
                                return;
                            }
                            mLastLocation = new TMLocation();
                            mLastLocation.mStatus = new TMLocationStatus(23);
                            notifyLocationChange(mLastLocation);
                            // Only single-shot mode stops updates after a timeout; continuous mode
                            // keeps the AMap listener attached so later fixes still arrive.
                            if(mLocationMode == 0 && mLocationManagerProxy != null) {
                                mLocationManagerProxy.removeUpdates(aMapLocationListener);
                            }
                        }
                    });
                }

            }
        }.start();
    }

    private TMLocation mappingAMapLocation(AMapLocation aMapLocation){
        TMLocation location = new TMLocation();
        if(aMapLocation != null) {
                // The AMap error code becomes the status; the position and address fields are
                // filled only when it is 0, so failed fixes carry just the status.
                int errorCode = aMapLocation.getAMapException().getErrorCode();
                location.mStatus = new TMLocationStatus(errorCode);
                if(errorCode == 0) {
                    // Maps the AMap provider string: "gps" and "network" map to their enum values,
                    // and any other string maps to MIXED_PROVIDER.
                    if(aMapLocation.getProvider().equals("gps")){
                        location.mProvider = TMLocation.Provider.GPS_PROVIDER;
                    }else if(aMapLocation.getProvider().equals("network")){
                        location.mProvider = TMLocation.Provider.NETWORK_PROVIDER;
                    }else{
                        location.mProvider = TMLocation.Provider.MIXED_PROVIDER;
                    }

                    location.mAccuracy = aMapLocation.getAccuracy();
                    location.mLatitude = aMapLocation.getLatitude();
                    location.mLongitude = aMapLocation.getLongitude();
                    location.mAltitude = aMapLocation.getAltitude();
                    location.mBearing = aMapLocation.getBearing();
                    location.mAreaCode = aMapLocation.getAdCode();
                    location.mProvince = aMapLocation.getProvince();
                    location.mCityCode = aMapLocation.getCityCode();
                    location.mCityName = aMapLocation.getCity();
                    location.mDistrict = aMapLocation.getDistrict();
                    location.mAddress = aMapLocation.getAddress();
                    location.mPoiId = aMapLocation.getPoiId();
                    // When the POI name is empty it falls back to the "desc" string in the AMap
                    // extras, or "" if that key is absent.
                    if (TextUtils.isEmpty(location.mPoiName)) {
                        Bundle bundle = aMapLocation.getExtras();
                        if (bundle != null) {
                            location.mPoiName = bundle.getString("desc", "");
                        }
                    }
                }
        }else{
            //提供null说明该次定位本身被判断为无效
            location.mStatus = new TMLocationStatus(14);
        }

        return location;
    }

    private void notifyLocationChange(TMLocation location) {
        if(mListeners != null) {
            // Listeners are called in registration order on the thread that delivers the fix, or
            // on the main thread for a timeout.
            for(int i = 0; i < mListeners.size(); ++i) {
                mListeners.get(i).onLocationChanged(location);
            }
        }
    }
}
