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
	private View view1, view2;
	private WebView wv1, wv2;
	int count;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		SysApplication.getInstance().addActivity(this); // 将Activity加入统一管理的列表

		count = getIntent().getIntExtra("count", 0);
		
		initView();
		initData();
	}

	@SuppressLint("JavascriptInterface")
	private void initData() {
		pager.setOnPageChangeListener(this);
		views.add(view1);
		views.add(view2);
		pager.setAdapter(adapter);
		wv2 = (WebView) view1.findViewById(R.id.wv_scan); // view1是custom_fragment布局文件，从里面获取id
		wv1 = (WebView) view2.findViewById(R.id.wv_scan_emp);

		wv1.getSettings().setJavaScriptEnabled(true);
		wv2.getSettings().setJavaScriptEnabled(true);
		wv1.setWebChromeClient(new WebChromeClient());
		wv2.setWebChromeClient(new WebChromeClient());
		wv1.addJavascriptInterface(new Object() {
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
		wv1.loadUrl(PubFun.WebRoot + "QRCodeApp.html");
		
		
		wv2.addJavascriptInterface(new Object() {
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
		wv2.loadUrl(PubFun.WebRoot + "QRCode.html");
		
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
		view1 = inflater.inflate(R.layout.custom_fragment, null);
		view2 = inflater.inflate(R.layout.employee_share, null);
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

	public void getUser_2() {
		SharedPreferences mSharedPreferences = getSharedPreferences("loginUser", MODE_PRIVATE);
		String shopName = mSharedPreferences.getString("username", "");
		String user_id = mSharedPreferences.getString("pkPsndoc", "");
		wv1.loadUrl("javascript:backUser('" + user_id + "','" + shopName + "');");
		wv2.loadUrl("javascript:backUser('" + user_id + "','" + shopName + "');");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		count++;
		System.out.println("shareActivity-->"+count);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			Intent intent = new Intent(this, MenuActivity.class);
			intent.putExtra("count", count-1);
			setResult(7, intent);
			finish();
		}
		return false;
	}
}
