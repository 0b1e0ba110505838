// Stand-in for AMap location's fix: a device fix (android.location.Location). A device fix has no
// address, so the address fields come from the fix's extras under the same names ("adCode",
// "province", "cityCode", "city", "district", "address", "poiId") and are null otherwise.
package com.amap.api.location;

import android.location.Location;
import android.os.Bundle;

public class AMapLocation extends Location {
    AMapLocation(Location fix) {
        super(fix);
    }

    public AMapLocException getAMapException() {
        return new AMapLocException(0);
    }

    public String getAdCode() {
        return extra("adCode");
    }

    public String getProvince() {
        return extra("province");
    }

    public String getCityCode() {
        return extra("cityCode");
    }

    public String getCity() {
        return extra("city");
    }

    public String getDistrict() {
        return extra("district");
    }

    public String getAddress() {
        return extra("address");
    }

    public String getPoiId() {
        return extra("poiId");
    }

    private String extra(String key) {
        Bundle extras = getExtras();
        return extras == null ? null : extras.getString(key);
    }
}
