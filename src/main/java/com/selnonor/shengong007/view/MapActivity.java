/*
 * Shows map.html from PubFun.WebRoot in a WebView. Over the AndroidAPI bridge it answers the
 * page's getUser request with the stored service and worker keys, and its getImei request through
 * PubFun.jsgetImei. It also tracks a visit count handed in by the caller, adds one on every
 * resume, and returns count minus one with result code 8 when closed by the back button or the
 * back key.
 */
package com.selnonor.shengong007.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.phonegap.DroidGap;
import com.selnonor.shengong007.util.PubFun;
import com.selnonor.shengong007.util.SysApplication;
import com.rentatro.app.R;

@SuppressLint("JavascriptInterface")
public class MapActivity extends DroidGap {

	private ImageView ivBack;
	private WebView webView;
	private Context context;
	/**
	 * Example: started with count 0, the first onResume makes it 1 and closing returns 0; each
	 * extra resume, such as coming back from another screen, raises the returned value by one.
	 */
	int count =0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		SysApplication.getInstance().addActivity(this);
		context = this;
		count=getIntent().getIntExtra("count", 0);
		ivBack = (ImageView)findViewById(R.id.btn_back);
		ivBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MapActivity.this, MenuActivity.class);
				intent.putExtra("count", count-1);
				// The result is set before finish so the caller receives code 8 and the adjusted
				// count.
				MapActivity.this.setResult(8 ,intent);
				finish();
			}
		});
		
		webView = (WebView)findViewById(R.id.map);
		
		webView.setWebViewClient(PubFun.ownPagesClient(this));  
		webView.getSettings().setJavaScriptEnabled(true);  
		webView.setWebChromeClient(new WebChromeClient());
		
		 //注册第一步，开发JavascriptInterface接口，这里可以用名字从JS调用里面的函数
		webView.addJavascriptInterface(new Object() {  
             @JavascriptInterface
             public String todo(final String actionType , final String actionData) {  
                   // Bridge calls come in off the UI thread, and webView must be used on the UI
                   // thread, so the action is posted to the main looper before it runs.
                   Handler handler = new Handler(Looper.getMainLooper());
                   handler.post(new Runnable() {  
                       @Override  
                       public void run() {
	                       	   if ("getUser".equals(actionType)) {
	                       		getUser_2();
	                       	   } else if("operation".equals(actionType)){
	                       		
	                       	   } else if("getImei".equals(actionType)){
	                       		   PubFun.jsgetImei(webView, context);
	                       	   } 
                       }  
                   });  
                return "";  
             }  
        }, "AndroidAPI");//注册第二步，把这个接口映射为JS接口名 
        
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);//去除缓存  
		webView.loadUrl(PubFun.WebRoot + "map.html");
		
	}
	
	 //JS执行函数
	public void getUser_2(){
	    // Reads pkPsndoc, saved at login, and pkService from loginUser, both defaulting to empty,
	    // and passes them to the page's backUser2 as quoted string arguments.
	    SharedPreferences preferences = getSharedPreferences("loginUser", MODE_PRIVATE);
		String pkPsndoc = preferences.getString("pkPsndoc", "");
		String pkService = preferences.getString("pkService", "");
    	webView.loadUrl("javascript:backUser2('"+pkService+"','"+pkPsndoc+"');");
    }
	 
	 @Override
	 protected void onResume() {
	 	super.onResume();
	 	count++;
	 	System.out.println("mapActivity"+count);
	 }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		// Any back press finishes with the same result as the on-screen back button; false is
		// returned for every key.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			Intent intent = new Intent(this, MenuActivity.class);
			intent.putExtra("count", count-1);
			MapActivity.this.setResult(8 ,intent);
			finish();
		}  
		return false;
	}
}
