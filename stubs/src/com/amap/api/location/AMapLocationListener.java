// Stand-in for AMap location's listener: an android.location.LocationListener that
// LocationManagerProxy calls with each fix as an AMapLocation.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
    void onLocationChanged(AMapLocation location);
}
