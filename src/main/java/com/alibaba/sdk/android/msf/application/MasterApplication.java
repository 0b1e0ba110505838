package com.alibaba.sdk.android.msf.application;

import android.app.Application;

/**
 * 插件的Application类型
 */
public class MasterApplication extends Application {
}
