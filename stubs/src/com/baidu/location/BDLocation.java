// Stand-in for Baidu location's fix: the position of a device fix (android.location.Location).
// Coordinates are those the device reports (no conversion to the option's coordinate type).
package com.baidu.location;

import android.location.Location;
import android.os.Bundle;

public class BDLocation {
    private final double latitude;
    private final double longitude;
    private final String city;

    BDLocation(Location fix) {
        latitude = fix.getLatitude();
        longitude = fix.getLongitude();
        Bundle extras = fix.getExtras();
        // A device fix has no address; the city is there only when the fix's extras carry "city".
        city = extras == null ? null : extras.getString("city");
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCity() {
        return city;
    }
}
