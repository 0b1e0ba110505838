/*
 * Loads the about-page texts from the "appabout" service on a worker thread, sending an empty JSON
 * object, and hands the reply to mHandler on the main thread. mHandler shows a network notice for
 * "no" and otherwise fills four text views. The count extra is a visit counter passed in by the
 * caller. onResume raises it, and both the back button and the back key return it to MenuActivity
 * minus one with result code 7. So a launch with 3 that resumes once hands back 3.
 */
package com.selnonor.shengong007.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnonor.shengong007.util.PubFun;
import com.selnonor.shengong007.util.SysApplication;
import com.rentatro.app.R;

import org.json.JSONObject;

public class AboutActivity extends Activity{


	private Context context;
	private ImageView ivBack;
	private TextView[] tv;
	private TextView t1,t2,t3,t4;
	int count;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		SysApplication.getInstance().addActivity(this);
		context = AboutActivity.this;

		count=getIntent().getIntExtra("count",0);

		t1 = (TextView) findViewById(R.id.t1);
		t2 = (TextView) findViewById(R.id.t2);
		t3 = (TextView) findViewById(R.id.t3);
		t4 = (TextView) findViewById(R.id.t4);

		// The order must match texts in handleResult: t1..t4 receive fwxm, fwlc, fwbz and gsjs.
		tv = new TextView[]{t1,t2,t3,t4};

		ivBack = (ImageView) findViewById(R.id.btn_back);

		JSONObject json = new JSONObject();

		new Thread(new Runnable() {
			public void run() {

				String result = PubFun.post("appabout", json.toString(), context);

				// Any reply other than "no", including a timeout or non-JSON text, is sent with
				// code 1 and parsed by handleResult.
				if ("no".equals(result)) { //无网络
					sendMessage(0, result);
				} else {
					sendMessage(1, result);
				}
			}

		}).start();

		// Same exit as the back key in onKeyDown.
		ivBack.setOnClickListener(new View.OnClickListener() { // 退出当前页面
					public void onClick(View arg0) {
						Intent intent = new Intent(AboutActivity.this, MenuActivity.class);
						intent.putExtra("count",count-1);
						AboutActivity.this.setResult(7,intent);
						AboutActivity.this.finish();
					}
				});

	}

	/*
	 * 处理返回结果
	 */
	private void handleResult0(JSONObject json) {
		//无网络
		PubFun.Msg(context, PubFun.NETWORK);
	}
	private void handleResult(JSONObject json) {
		try {
			JSONObject obj = json.getJSONObject("singleResult");
			// All four getString calls run before any view is set, so a missing key leaves every
			// view unchanged.
			String[] texts = {obj.getString("fwxm"),obj.getString("fwlc"),obj.getString("fwbz"),obj.getString("gsjs")};
			for(int i=0;i<tv.length;i++){
				tv[i].setText(texts[i]);
			}

		} catch (Exception e) {
			e.printStackTrace();
			showMsg("未请求到服务器");
		}
	}

	/*
	 * 定义处理消息
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			JSONObject json = null;
			try {
				// If parsing fails, json stays null. The "no" path ignores it, and handleResult's
				// catch turns the resulting exception into a message.
				json = new JSONObject(msg.obj.toString());

			} catch (Exception e) {
				e.printStackTrace();
			}
			if (msg.what == 0) { //无网络
				handleResult0(json);
			}else{
				handleResult(json);
			}
		}
	};

	/*
	 * 发送消息
	 */
	private void sendMessage(int code, Object obj) {
		Message msg = Message.obtain();
		msg.what = code;
		msg.obj = obj;
		mHandler.sendMessage(msg);
	}
	private void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}


	@Override
	protected void onResume() {
		super.onResume();

		// pkPsndoc is read here only for the log line.
		SharedPreferences share = getSharedPreferences("loginUser",MODE_PRIVATE);
		String pkPsndoc = share.getString("pkPsndoc", "");
		count++;
		System.out.println("aboutActivity-->"+count+":"+pkPsndoc);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 监听back键，返回菜单页
		if(keyCode==KeyEvent.KEYCODE_BACK){
			Intent intent = new Intent(AboutActivity.this, MenuActivity.class);
			intent.putExtra("count",count-1);
			AboutActivity.this.setResult(7,intent);
			AboutActivity.this.finish();
			// Returns false for every key, the back key included.
			return false;}

		return false;
	}

}
