/*
 * Shows the loading_dialog layout, registers itself with SysApplication and exposes the most
 * recently created instance through the static instance field.
 */
package com.selnonor.shengong007.util;

import android.app.Activity;
import android.os.Bundle;

import com.rentatro.app.R;

public class DialogActivity extends Activity{
	public static DialogActivity instance = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_dialog);
		SysApplication.getInstance().addActivity(this);
		instance = this;
	}
}
