/*
 * The app's Application object. It keeps a static reference to itself, set in onCreate, and a list
 * of registered activities that exit finishes in order and then clears. msg is a static text slot
 * written by the push receiver.
 */
package com.selnonor.shengong007.util;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;

/**
 * 应用的Application（AndroidManifest中指定），统一管理打开的Activity，用于一次退出全部界面。
 */
public class SysApplication extends Application {
	private static SysApplication instance;
	/**
	 * Holds strong references; an activity stays in the list until exit clears it, even if it
	 * finished on its own.
	 */
	private List<Activity> mList = new LinkedList<Activity>();
	// 消息提醒的内容（ReceiverService显示）
	public static String msg = "";

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until this has run.
		instance = this;
	}

	// 由Android创建的实例
	public static SysApplication getInstance() {
		return instance;
	}

	// 将Activity加入统一管理的列表
	public void addActivity(Activity activity) {
		mList.add(activity);
	}

	// 关闭列表中所有的Activity
	public void exit() {
		for (Activity activity : mList) {
			// Skips activities that are null or already finishing, so calling exit again or after
			// a screen has closed finishes nothing twice.
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
		mList.clear();
	}
}
