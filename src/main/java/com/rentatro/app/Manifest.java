/*
 * Holds the application's permission names as compile-time string constants.
 */
package com.rentatro.app;

public final class Manifest { 
    public static final class permission {
        public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
    }
}
