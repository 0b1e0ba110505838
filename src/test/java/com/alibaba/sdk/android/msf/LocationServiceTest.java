package com.alibaba.sdk.android.msf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.alibaba.sdk.android.msf.common.db.DBHandler;
import com.alibaba.sdk.android.msf.common.location.MMasterLocationManager;
import com.alibaba.sdk.android.msf.common.location.TMLocation;
import com.alibaba.sdk.android.msf.service.LocationService;
import com.selnonor.shengong007.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Job 18: the plug-in's location service keeps the last fix for the verification's request. */
public class LocationServiceTest extends AppTestBase {

	@Test
	public void lastFixIsStoredForDBHandler() {
		// as in a fresh process: the singleton keeps the first context it got and asks at most every 2 s
		MMasterLocationManager manager = MMasterLocationManager.getInstance();
		ReflectionHelpers.setField(manager, "mContext", null);
		ReflectionHelpers.setField(manager, "mLocationManagerProxy", null);
		ReflectionHelpers.setField(manager, "mLastLocationTime", 0L);
		assertEquals(0, new DBHandler(app).getLastTMLocation().mLatitude, 0);

		ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(23.1291);
		fix.setLongitude(113.2644);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();

		TMLocation last = new DBHandler(app).getLastTMLocation();
		assertEquals(23.1291, last.mLatitude, 1e-9);
		assertEquals(113.2644, last.mLongitude, 1e-9);
		service.destroy();
		manager.unRegisterAllListeners();
	}
}
