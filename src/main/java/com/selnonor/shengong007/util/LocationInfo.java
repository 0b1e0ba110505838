/*
 * A plain mutable holder for a latitude and longitude pair.
 */
package com.selnonor.shengong007.util;

/**
 * 坐标
 * 
 */
public class LocationInfo {
	public static class SItude {
	    //纬度
	    public double latitude;   
	    //经度
	    public double longitude;  
	}
}
