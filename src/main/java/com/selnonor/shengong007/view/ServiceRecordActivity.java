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

import org.json.JSONObject;

public class ServiceRecordActivity extends DroidGap{

    private ImageView ivBack;
    private WebView webView;
    int count;
    private Context context;

    @Override
    @SuppressLint("JavascriptInterface")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servicerecord);
        SysApplication.getInstance().addActivity(this);
        context = this;
        // count defaults to 0 when the caller passes no "count" extra.
        count = this.getIntent().getIntExtra("count", 0);
        ivBack = (ImageView) findViewById(R.id.btn_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(ServiceRecordActivity.this, MenuActivity.class);
                intent.putExtra("count", count - 1);
                setResult(7, intent);
                finish();
            }
        });
        webView = (WebView) findViewById(R.id.servicerecord);
        webView.setWebViewClient(PubFun.ownPagesClient(this));
        webView.getSettings().setJavaScriptEnabled(true);
        WebChromeClient wvcc = new WebChromeClient();
        webView.setWebChromeClient(wvcc);
        Object handler = new Object() {
            @JavascriptInterface
            public String todo(final String actionType, final String actionData) {

                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {

                        if ("getUser".equals(actionType)) {
                            getUser_2();
                        }
                        else if ("getImei".equals(actionType)) {
                            PubFun.jsgetImei(webView, context);
                        }

                    }

                });

                return "";
            }

        };
        webView.addJavascriptInterface(handler, "AndroidAPI");

        // LOAD_NO_CACHE makes the page be fetched fresh on every load instead of coming from the
        // WebView cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.loadUrl(PubFun.WebRoot + "servicerecord.html");

        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(false);
    }

    /**
     * If no login has been saved, both values fall back to "", and backUser receives empty
     * strings.
     */
    public void getUser_2() {
        SharedPreferences mSharedPreferences = getSharedPreferences("loginUser", MODE_PRIVATE);
        String name = mSharedPreferences.getString("username", "");
        String id = mSharedPreferences.getString("pkPsndoc", "");

        // quote the values so they cannot break out of the JavaScript call
        webView.loadUrl("javascript:backUser(" + JSONObject.quote(id) + "," + JSONObject.quote(name) + ");");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate. For example, started with count 3, it becomes
        // 4, and leaving returns 3 to the caller.
        count++;
        System.out.println("serviceRecordActivity-->"+count);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The method returns false for every key, including back after finish() has been called,
        // so the event is reported as not handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(ServiceRecordActivity.this, MenuActivity.class);
            intent.putExtra("count", count - 1);
            setResult(7, intent);
            finish();
        }
        return false;
    }
}
