/*
 * Title-less dialog showing the loading_dialog layout; the title feature is requested before
 * setContentView, as the platform requires.
 */
package com.selnonor.shengong007.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.rentatro.app.R;

/**
 * 加载中对话框（布局loading_dialog），show/dismiss/cancel沿用Dialog的方法。
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loading_dialog);
	}
}
