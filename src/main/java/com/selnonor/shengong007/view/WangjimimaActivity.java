package com.selnonor.shengong007.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.phonegap.DroidGap;
import com.selnonor.shengong007.util.PubFun;
import com.selnonor.shengong007.util.SysApplication;
import com.rentatro.app.R;

public class WangjimimaActivity extends DroidGap {
	private WebView webView;
	private ImageView ivBack;
	private Context context;

	@SuppressLint("JavascriptInterface")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wangjimima);
		SysApplication.getInstance().addActivity(this);
		context = this;
		ivBack = (ImageView) findViewById(R.id.btn_back);
		ivBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		webView = (WebView) findViewById(R.id.wangjimima);
		webView.setWebViewClient(PubFun.ownPagesClient(this));
		webView.getSettings().setJavaScriptEnabled(true);
		// Every load of the page goes to the network instead of the cache.
		webView.getSettings().setCacheMode(
				WebSettings.LOAD_NO_CACHE);
		webView.loadUrl(PubFun.WebRoot + "findpassword.html");

		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(false);
		webSettings.setTextSize(WebSettings.TextSize.NORMAL);

		webView.addJavascriptInterface(
				new Object() {
					@JavascriptInterface
					public String todo(final String actionType, String actionData) {
						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable() {
							public void run() {
								if ("getImei".equals(actionType)) {
									PubFun.jsgetImei(webView, context);
								}
							}
						});
						return "";
					}
				}, "AndroidAPI");
	}
}
