package com.selnonor.shengong007.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.phonegap.DroidGap;
import com.selnonor.shengong007.util.PubFun;
import com.selnonor.shengong007.util.SysApplication;
import com.rentatro.app.R;

@SuppressLint("JavascriptInterface")
public class MainActivity extends DroidGap{
	WebView wv;
	/** Called when the activity is first created. */
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.main);
        SysApplication.getInstance().addActivity(this);
        wv = (WebView)findViewById(R.id.v1);  
        wv.setWebViewClient(PubFun.ownPagesClient(this));   
        wv.getSettings().setJavaScriptEnabled(true);  
        wv.setWebChromeClient(new WebChromeClient());
       
        //执行JS，需要先在网页上注册好相应的监听函数
        //注册第一步，开发JavascriptInterface接口，这里可以用名字从JS调用里面的函数
        wv.addJavascriptInterface(new Object() {  
             @JavascriptInterface
             public String todo(final String actionType , final String actionData) {  
                   // Bridge calls arrive on a WebView background thread, but WebView methods such
                   // as loadUrl must run on the UI thread, so the action is posted to the main
                   // looper.
                   Handler handler = new Handler(Looper.getMainLooper());
                   handler.post(new Runnable() {  
                       @Override  
                       public void run() {
	                       	   if ("getUser".equals(actionType)) {
	                       		getUser_2();
	                       	   } else if("operation".equals(actionType)){
	                       		dooperation(actionData);
	                       	   }  
                       }  
                   });  
                return "";  
             }  
        }, "AndroidAPI");//注册第二步，把这个接口映射为JS接口名 
        
        // Cache is off, so the page is fetched fresh on each load.
        wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);//去除缓存  
        wv.loadUrl(PubFun.WebRoot+"task.html");//加载资源  

    }  
     @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
		// Back walks the WebView history first; only when there is no history is the key passed to
		// the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK)&&wv.canGoBack()) {  
			wv.goBack();  
			return true;  
		}  
		
		return super.onKeyDown(keyCode, event);  
	}  

    //JS执行函数，待分离
    public void getUser_2(){
    	// Answers a getUser request by calling the page's backUser function with a fixed argument.
    	wv.loadUrl("javascript:backUser('2020');");
    }
    
    //JS执行函数，待分离
    public void dooperation(String actionData){
    }
}
