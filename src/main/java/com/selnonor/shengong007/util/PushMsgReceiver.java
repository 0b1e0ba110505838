/*
 * On each push message, stores its text in SysApplication.msg and calls PubFun.startMsgService;
 * the custom content string is ignored.
 */
package com.selnonor.shengong007.util;

import android.content.Context;

import com.baidu.android.pushservice.PushMessageReceiver;

/** 接收推送消息,交给ReceiverService提醒 */
public class PushMsgReceiver extends PushMessageReceiver {
	@Override
	public void onMessage(Context context, String message, String customContentString) {
		SysApplication.msg = message;
		PubFun.startMsgService(context);
	}
}
