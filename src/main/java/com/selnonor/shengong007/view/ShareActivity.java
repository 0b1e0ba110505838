/*
 * Shows two WebView pages in a ViewPager: the customer page QRCode.html at index 0 and the
 * employee page QRCodeApp.html at index 1. Each page has its own AndroidAPI bridge. A "getUser"
 * request from either page makes getUser_2 send the saved user id and username to both pages. Like
 * ShandmenActivity, it counts resumes and returns count-1 to MenuActivity, here with result code
 * 7.
 */
package com.selnonor.shengong007.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;

import com.selnonor.shengong007.adapter.ViewPagerAdapter;
import com.selnonor.shengong007.util.PubFun;
import com.selnonor.shengong007.util.SysApplication;
import com.rentatro.app.R;

import java.util.ArrayList;

public class ShareActivity extends Activity implements ViewPager.OnPageChangeListener {
	private ImageView ivBack;
	private ViewPager pager;
	private ArrayList<View> views;
	private ViewPagerAdapter adapter;
	private View customView, employeeView;
	private WebView wvEmployee, wvCustom;
	/**
	 * Starts from the value MenuActivity passed in, is incremented on each resume and is reported
	 * back as count-1.
	 */
	int count;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		SysApplication.getInstance().addActivity(this); // 将Activity加入统一管理的列表

		count = getIntent().getIntExtra("count", 0);
		
		// initView must run first, because initData uses the pager, view list, adapter and back
		// button created there.
		initView();
		initData();
	}

	@SuppressLint("JavascriptInterface")
	private void initData() {
		pager.setOnPageChangeListener(this);
		// Insertion order fixes the page index (customer 0, employee 1). Both views are added
		// before setAdapter so the adapter sees them.
		views.add(customView);
		views.add(employeeView);
		pager.setAdapter(adapter);
		wvCustom = (WebView) customView.findViewById(R.id.wv_scan); // customView是custom_fragment布局文件，从里面获取id
		wvEmployee = (WebView) employeeView.findViewById(R.id.wv_scan_emp);

		wvEmployee.getSettings().setJavaScriptEnabled(true);
		wvCustom.getSettings().setJavaScriptEnabled(true);
		wvEmployee.setWebChromeClient(new WebChromeClient());
		wvCustom.setWebChromeClient(new WebChromeClient());
		// Only "getUser" has an effect; "operation" is accepted but does nothing, and other types
		// are ignored. Work is posted to the main looper because the bridge runs off the UI
		// thread.
		wvEmployee.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public String todo(final String actionType, final String actionData) {
				// 页面在接口线程上调用，交给主线程的Handler去操作WebView
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						if ("getUser".equals(actionType)) {
							getUser_2();
						} else if ("operation".equals(actionType)) {
						}
					}
				});
				return "";
			}
		
		}, "AndroidAPI");
		wvEmployee.loadUrl(PubFun.WebRoot + "QRCodeApp.html");
		
		
		// Same handling as the employee page, so either page can trigger the user push to both.
		wvCustom.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public String todo(final String actionType, final String actionData) {
				// 页面在接口线程上调用，交给主线程的Handler去操作WebView
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						if ("getUser".equals(actionType)) {
							getUser_2();
						} else if ("operation".equals(actionType)) {
						}
					}
				});
				return "";
			}
		
		}, "AndroidAPI");
		wvCustom.loadUrl(PubFun.WebRoot + "QRCode.html");
		
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShareActivity.this, MenuActivity.class);
				intent.putExtra("count", count-1);
				setResult(7, intent);
				finish();
			}
		});
	}
	
	private void initView() {
		LayoutInflater inflater = LayoutInflater.from(this);
		customView = inflater.inflate(R.layout.custom_fragment, null);
		employeeView = inflater.inflate(R.layout.employee_share, null);
		pager = (ViewPager) findViewById(R.id.viewpager);
		views = new ArrayList<View>();
		adapter = new ViewPagerAdapter(views);
		ivBack = (ImageView) findViewById(R.id.btn_back);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
	}

	/**
	 * Both pages receive the call even when only one asked. Missing preferences are sent as empty
	 * strings.
	 */
	public void getUser_2() {
		SharedPreferences mSharedPreferences = getSharedPreferences("loginUser", MODE_PRIVATE);
		String username = mSharedPreferences.getString("username", "");
		String user_id = mSharedPreferences.getString("pkPsndoc", "");
		wvEmployee.loadUrl("javascript:backUser('" + user_id + "','" + username + "');");
		wvCustom.loadUrl("javascript:backUser('" + user_id + "','" + username + "');");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		count++;
		System.out.println("shareActivity-->"+count);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back reports count-1 with result code 7 and finishes, the same as the back button.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			Intent intent = new Intent(this, MenuActivity.class);
			intent.putExtra("count", count-1);
			setResult(7, intent);
			finish();
		}
		return false;
	}
}
