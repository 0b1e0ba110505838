// Stand-in for AMap location's entry point: hands on to android.location.LocationManager.
// requestLocationData registers updates on the main looper ("gps": GPS only; "network" or any
// other name such as the mixed "lbs": the network provider, plus GPS while setGpsEnable(true));
// a minTime of -1 asks for one fix, answered by the first fix the device reports, after which the
// listener's registrations are removed. Each fix reaches the listener as an AMapLocation.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationManagerProxy {
    private final LocationManager manager;
    private final Map<AMapLocationListener, List<Registration>> registrations =
            new HashMap<AMapLocationListener, List<Registration>>();
    private boolean gpsEnable;

    private LocationManagerProxy(Context context) {
        manager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    public void setGpsEnable(boolean enable) {
        gpsEnable = enable;
    }

    public void requestLocationData(String provider, long minTime, float minDistance,
            AMapLocationListener listener) {
        removeUpdates(listener);
        List<String> providers = new ArrayList<String>();
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            providers.add(LocationManager.GPS_PROVIDER);
        } else {
            providers.add(LocationManager.NETWORK_PROVIDER);
            if (gpsEnable) {
                providers.add(LocationManager.GPS_PROVIDER);
            }
        }
        boolean once = minTime < 0;
        List<Registration> list = new ArrayList<Registration>();
        for (String name : providers) {
            Registration r = new Registration(listener, once);
            try {
                if (once) {
                    manager.requestSingleUpdate(name, r, Looper.getMainLooper());
                } else {
                    manager.requestLocationUpdates(name, minTime, minDistance, r,
                            Looper.getMainLooper());
                }
                list.add(r);
            } catch (IllegalArgumentException | SecurityException e) {
                // no such provider or no permission: that provider is left out
            }
        }
        registrations.put(listener, list);
    }

    public void removeUpdates(AMapLocationListener listener) {
        List<Registration> list = registrations.remove(listener);
        if (list != null) {
            for (Registration r : list) {
                r.active = false;
                manager.removeUpdates(r);
            }
        }
    }

    public void destory() {
        for (AMapLocationListener listener :
                new ArrayList<AMapLocationListener>(registrations.keySet())) {
            removeUpdates(listener);
        }
    }

    private class Registration implements LocationListener {
        final AMapLocationListener listener;
        final boolean once;
        boolean active = true;

        Registration(AMapLocationListener listener, boolean once) {
            this.listener = listener;
            this.once = once;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (!active) {
                return;
            }
            if (once) {
                removeUpdates(listener);
            }
            listener.onLocationChanged(new AMapLocation(location));
        }
    }
}
