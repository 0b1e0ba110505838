/*
 * A short-lived service that posts one notification when it is created, with SysApplication.msg as
 * both ticker and text, and then stops itself. Tapping the notification opens MenuActivity with
 * the extras "ver"=1 and "page"=2. The notification cancels itself on tap, vibrates, flashes the
 * lights and plays the bundled raw sound.
 */
package com.selnonor.shengong007.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.selnonor.shengong007.view.MenuActivity;
import com.rentatro.app.R;

public class ReceiverService extends Service{
	private NotificationManager manager;	
	private Notification notification;
	private String message;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate(){
		super.onCreate();
		createNoti();
	}
	
	public void createNoti(){
		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		int icon = R.drawable.about_shengong;
		CharSequence tickerText = SysApplication.msg;
		long when = System.currentTimeMillis();
		notification = new Notification(icon, tickerText, when);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;//点击后自动消失
        notification.defaults |= Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        notification.sound=Uri.parse("android.resource://"+getPackageName()+"/"+R.raw.qq);
		Context context = getApplicationContext();
		CharSequence contentTitle = "消息提醒";
		CharSequence contentText = SysApplication.msg;

			Intent notificationIntent = new Intent(this, MenuActivity.class);
			
			notificationIntent.putExtra("ver", "1");
			notificationIntent.putExtra("page", "2");
			// A random value from 0 to 9999 serves as both the PendingIntent request code and the
			// notification id, so separate messages usually stay separate. Two equal draws make
			// the later notification replace the earlier one.
			int flag = (int) (Math.random() * 10000);
			Log.i("TAG", flag + "");
			PendingIntent contentIntent = PendingIntent.getActivity(this, flag,
					notificationIntent, 0);
			notification.setLatestEventInfo(context, contentTitle, contentText,
					contentIntent);
			manager.notify(flag, notification);
			// The service stops as soon as the notification is posted; SysApplication.msg is read
			// only once, at creation.
			this.stopSelf();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
