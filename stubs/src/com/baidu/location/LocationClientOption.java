// Stand-in for Baidu location's request options: keeps the values it is given. LocationClient uses
// the scan span (LocationManager's minTime) and the GPS switch (which providers); the coordinate
// type, priority and product name have no LocationManager counterpart and are only kept.
package com.baidu.location;

public class LocationClientOption {
    boolean openGps;
    String coorType;
    int priority;
    String prodName;
    int scanSpan;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setProdName(String prodName) {
        this.prodName = prodName;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
