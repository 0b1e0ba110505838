// Stand-in for Baidu push's message receiver base: hands a broadcast with the action
// com.baidu.android.pushservice.action.MESSAGE, the message text in the extra "message" and the
// custom content in the extra "custom_content" (may be null), to onMessage.
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.baidu.android.pushservice.action.MESSAGE".equals(intent.getAction())) {
            onMessage(context, intent.getStringExtra("message"), intent.getStringExtra("custom_content"));
        }
    }

    public abstract void onMessage(Context context, String message, String customContentString);
}
