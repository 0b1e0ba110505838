package com.alibaba.sdk.android.msf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.alibaba.sdk.android.msf.common.GlobalUserInfo;
import com.alibaba.sdk.android.msf.common.db.DBHandler;
import com.alibaba.sdk.android.msf.common.location.MMasterLocationManager;
import com.alibaba.sdk.android.msf.common.location.TMLocation;
import com.alibaba.sdk.android.msf.common.location.UILocationManager;
import com.alibaba.sdk.android.msf.dto.MsfIdentifyDTO;
import com.alibaba.sdk.android.msf.service.LocationService;
import com.selnonor.shengong007.AppTestBase;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Job 18: the plug-in's location service keeps the last fix for the verification's request. */
public class LocationServiceTest extends AppTestBase {
	private MMasterLocationManager manager;

	@Before
	public void freshLocationManager() {
		// as in a fresh process: the singleton keeps the first context it got and asks at most every 2 s
		manager = MMasterLocationManager.getInstance();
		ReflectionHelpers.setField(manager, "mContext", null);
		ReflectionHelpers.setField(manager, "mLocationManagerProxy", null);
		ReflectionHelpers.setField(manager, "mLastLocationTime", 0L);
	}

	@After
	public void dropListeners() {
		manager.unRegisterAllListeners();
	}

	private void deviceFix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void lastFixIsStoredForDBHandlerWhileTheServiceLives() {
		assertEquals(0, new DBHandler(app).getLastTMLocation().mLatitude, 0);

		ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create();
		deviceFix(23.1291, 113.2644);
		TMLocation last = new DBHandler(app).getLastTMLocation();
		assertEquals(23.1291, last.mLatitude, 1e-9);
		assertEquals(113.2644, last.mLongitude, 1e-9);

		service.destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // past the service's 60 s between fixes
		deviceFix(30.2741, 120.1551);
		assertEquals(23.1291, new DBHandler(app).getLastTMLocation().mLatitude, 1e-9);
	}

	@Test
	public void screenBoundAgainGetsTheFixInPlaceOfItsEarlierBinding() {
		int[] got = new int[2];
		Handler earlier = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				got[0]++;
			}
		};
		Handler again = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				got[1]++;
			}
		};
		UILocationManager.getInstance().bindLocation(app, earlier, 1);
		UILocationManager.getInstance().bindLocation(app, again, 1);
		UILocationManager.getInstance().requestLocation();
		deviceFix(23.1291, 113.2644);
		assertEquals(0, got[0]);
		assertEquals(1, got[1]);
		UILocationManager.getInstance().unbindLocation();
	}

	@Test
	public void storedVerificationIsUpdatedByItsCode() {
		String mobile = GlobalUserInfo.getMobile();
		GlobalUserInfo.setMobile("13800000001");
		try {
			DBHandler db = new DBHandler(app);
			MsfIdentifyDTO task = new MsfIdentifyDTO();
			task.setIdentifyUserMobile(13800000001L);
			task.setIdentifyLatitude(23.1291);
			task.setIdentifyLongitude(113.2644);
			task.setIdentifyCode("123456");
			task.setImgStr("first");
			db.insertMsfIdentifyDTO(task);
			task.setImgStr("second");
			db.updateMsfIdentifyDTO(task);

			List<MsfIdentifyDTO> stored = db.getMsfIdentifyDTOS();
			assertEquals(1, stored.size());
			assertEquals("second", stored.get(0).getImgStr());
			assertEquals("123456", stored.get(0).getIdentifyCode());
		} finally {
			GlobalUserInfo.setMobile(mobile);
		}
	}
}
