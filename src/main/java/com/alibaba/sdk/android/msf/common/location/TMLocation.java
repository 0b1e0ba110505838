/*
 * Holds one location fix: coordinates, address fields, the provider used and a status. equals
 * compares only coordinates, accuracy, bearing, provider, status code and address. toJSONData
 * flattens every field into an org.json object and stores the status as its bare code.
 */
package com.alibaba.sdk.android.msf.common.location;

import android.location.LocationManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

/**
 * 一次定位的结果
 */
public class TMLocation {
	/**
	 * 定位方式,toString为交给LocationManagerProxy的provider名
	 */
	public enum Provider {
		GPS_PROVIDER(LocationManager.GPS_PROVIDER),
		NETWORK_PROVIDER(LocationManager.NETWORK_PROVIDER),
		MIXED_PROVIDER("lbs");// 网络与GPS混合定位

		private final String name;

		Provider(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			// Returns the provider string given to the constant, not the constant's name; the
			// first two map to the platform LocationManager provider names.
			return name;
		}
	}

	public double mLatitude;// 纬度
	public double mLongitude;// 经度
	public double mAltitude;// 海拔
	public float mAccuracy;// 精度,单位米
	public float mBearing;// 方向
	public String mAreaCode;// 区域编码
	public String mProvince;// 省
	public String mCityCode;// 城市编码
	public String mCityName;// 城市
	public String mDistrict;// 区县
	public String mAddress;// 地址
	public String mPoiId;
	public String mPoiName;
	public Provider mProvider;
	public TMLocationStatus mStatus;

	/**
	 * 坐标、方式、状态与地址都相同时为同一位置
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof TMLocation)) {
			return false;
		}
		TMLocation l = (TMLocation) o;
		// City, province, district and POI fields are not compared. Status is compared by code, so
		// two status objects with the same code match, and a null status matches only a null
		// status.
		return mLatitude == l.mLatitude && mLongitude == l.mLongitude
				&& mAltitude == l.mAltitude && mAccuracy == l.mAccuracy
				&& mBearing == l.mBearing && mProvider == l.mProvider
				&& Objects.equals(statusCode(), l.statusCode())
				&& Objects.equals(mAddress, l.mAddress);
	}

	/**
	 * Unwraps the status, so equals and JSON use the plain code, or null when no status is set.
	 */
	private Integer statusCode() {
		return mStatus == null ? null : mStatus.mCode;
	}

	public JSONObject toJSONData() {
		JSONObject json = new JSONObject();
		try {
			json.put("latitude", mLatitude);
			json.put("longitude", mLongitude);
			json.put("altitude", mAltitude);
			json.put("accuracy", mAccuracy);
			json.put("bearing", mBearing);
			json.put("areaCode", mAreaCode);
			json.put("province", mProvince);
			json.put("cityCode", mCityCode);
			json.put("cityName", mCityName);
			json.put("district", mDistrict);
			// org.json treats put with a null value as removing the key, so null string fields and
			// a null status leave their keys out.
			json.put("address", mAddress);
			json.put("poiId", mPoiId);
			json.put("poiName", mPoiName);
			json.put("provider", mProvider);
			json.put("status", statusCode());
		} catch (JSONException e) {
			// A NaN or infinite number makes put throw. The fields written before it stay, and the
			// partial object is still returned.
			Log.e("TMLocation", "", e);
		}
		return json;
	}
}
