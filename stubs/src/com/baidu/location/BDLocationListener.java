// Stand-in for Baidu location's listener: receives the fixes that LocationClient hands on.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);

    /** Never called by this stand-in: the device reports no points of interest. */
    void onReceivePoi(BDLocation location);
}
