// Stand-in for Baidu location's client: hands on to android.location.LocationManager.
// start() registers periodic updates (minTime = the option's scan span) on the network provider,
// and on GPS too when the option opens it; requestLocation() asks for one more fix, which is
// answered when the device next reports one (never from inside the call). Each device fix reaches
// the listeners once, on the main looper.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final LocationManager manager;
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private final List<Registration> periodic = new ArrayList<Registration>();
    private final List<Registration> single = new ArrayList<Registration>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private Location lastDelivered;

    public LocationClient(Context context) {
        manager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        for (String provider : providers()) {
            Registration r = new Registration();
            try {
                manager.requestLocationUpdates(provider, Math.max(0, option.scanSpan), 0, r,
                        Looper.getMainLooper());
                periodic.add(r);
            } catch (IllegalArgumentException | SecurityException e) {
                // no such provider or no permission: that provider is left out
            }
        }
    }

    public boolean isStarted() {
        return started;
    }

    /** Asks for one fix; it is answered by the next fix the device reports. */
    public void requestLocation() {
        if (!started || !single.isEmpty()) {
            return;
        }
        for (String provider : providers()) {
            Registration r = new Registration();
            try {
                manager.requestSingleUpdate(provider, r, Looper.getMainLooper());
                single.add(r);
            } catch (IllegalArgumentException | SecurityException e) {
                // no such provider or no permission: that provider is left out
            }
        }
    }

    public void stop() {
        started = false;
        remove(periodic);
        remove(single);
    }

    private String[] providers() {
        return option.openGps
                ? new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                : new String[] {LocationManager.NETWORK_PROVIDER};
    }

    private void remove(List<Registration> registrations) {
        for (Registration r : registrations) {
            r.active = false;
            manager.removeUpdates(r);
        }
        registrations.clear();
    }

    private void onFix(Location fix) {
        // The same fix may come through a periodic and a one-fix registration: deliver it once.
        if (lastDelivered != null && sameFix(lastDelivered, fix)) {
            return;
        }
        // A delivered fix answers a pending one-fix request.
        remove(single);
        lastDelivered = new Location(fix);
        BDLocation location = new BDLocation(fix);
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
            listener.onReceiveLocation(location);
        }
    }

    private static boolean sameFix(Location a, Location b) {
        return a.getTime() == b.getTime()
                && a.getElapsedRealtimeNanos() == b.getElapsedRealtimeNanos()
                && a.getLatitude() == b.getLatitude()
                && a.getLongitude() == b.getLongitude()
                && String.valueOf(a.getProvider()).equals(String.valueOf(b.getProvider()));
    }

    private class Registration implements LocationListener {
        boolean active = true;

        @Override
        public void onLocationChanged(Location location) {
            if (active) {
                onFix(location);
            }
        }
    }
}
