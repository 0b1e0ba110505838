/*
 * Shows a title-less dialog whose content is the layout named tm_loading_dialog, looked up by name
 * through ResourceUtils.
 */
package com.alibaba.sdk.android.msf.common;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.alibaba.sdk.android.util.ResourceUtils;

/**
 * 加载中的对话框
 */
public class TMFlexibleLoadingDialog extends Dialog {

	public TMFlexibleLoadingDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceUtils.getRLayout("tm_loading_dialog"));
	}
}
