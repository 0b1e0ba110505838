// Stand-in for AMap location's error type, as AMapLocation.getAMapException() returns it:
// a fix handed on from the device is always error code 0.
package com.amap.api.location;

public class AMapLocException extends Exception {
    private final int errorCode;

    AMapLocException(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
