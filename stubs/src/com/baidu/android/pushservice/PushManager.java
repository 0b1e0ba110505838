// Stand-in for Baidu push's entry point: keeps what it is given; no push channel is opened.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {
    public static int loginType;
    public static String apiKey;
    public static int notificationBuilderId;
    public static CustomPushNotificationBuilder notificationBuilder;

    public static void startWork(Context context, int loginType, String apiKey) {
        PushManager.loginType = loginType;
        PushManager.apiKey = apiKey;
    }

    public static void setNotificationBuilder(Context context, int id,
            CustomPushNotificationBuilder builder) {
        notificationBuilderId = id;
        notificationBuilder = builder;
    }
}
