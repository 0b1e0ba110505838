/*
 * Shows notice texts taken from the "notice1" to "notice3" extras, and its button reopens
 * MenuActivity with page "1" so that screen shows its icon menu, then finishes this one. The back
 * key instead sets result code 7 with count - 1 and finishes. count starts from the "count" extra
 * and goes up on each resume.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnonor.shengong007.util.PubFun;
import com.selnonor.shengong007.util.SysApplication;
import com.rentatro.app.R;

import org.json.JSONObject;

public class NoticeActivity extends Activity {

	/**
	 * 成员变量
	 */
	private TextView t1;
	private TextView t2;
	private TextView t3;
	private TextView[] tv;

	private Button buttonKnow;
	private ImageView ivBack;

	private String notice1;
	private String notice2;
	private String notice3;

	private String verId;
	private String page;
	int count;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_about);
		SysApplication.getInstance().addActivity(this);
		context = this;

		// Defaults to 0 when no "count" extra is sent, e.g. when MenuActivity opens this notice
		// from onCreate.
		count = getIntent().getIntExtra("count", 0);

		t1 = (TextView) findViewById(R.id.t1);
		t2 = (TextView) findViewById(R.id.t2);
		t3 = (TextView) findViewById(R.id.t3);

		tv = new TextView[] { t1 };

		buttonKnow = (Button) this.findViewById(R.id.buttonKnow);

		Intent intent = getIntent();
		// Requires a "ver" extra, or get returns null and toString throws; the three notice extras
		// default to "".
		verId = intent.getExtras().get("ver").toString();
		page = intent.getExtras().getString("page", "");
		notice1 = intent.getExtras().getString("notice1", "");
		notice2 = intent.getExtras().getString("notice2", "");
		notice3 = intent.getExtras().getString("notice3", "");

		t1.setText(notice1);
		t2.setText(notice2);
		t3.setText(notice3);
		buttonKnow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Starts a new MenuActivity instead of returning a result; page "1" makes it show
				// the menu and skip loading the task page.
				Intent intent = new Intent(NoticeActivity.this, MenuActivity.class);
				intent.putExtra("ver", 1);
				intent.putExtra("page", "1");
				intent.putExtra("notice1", "");
				intent.putExtra("notice2", "");
				intent.putExtra("notice3", "");
				NoticeActivity.this.startActivity(intent);
				NoticeActivity.this.finish();
			}
		});
	}

	/**
	 * 处理返回结果
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject json = null;

			try {
				json = new JSONObject(msg.obj.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}

			switch (msg.what) {
			case 0:// 异常
				handleResult0(json);
				break;
			default:
				handleResult(json);
			}

		}
	};

	/**
	 * 操作失败的时候处理显示代码
	 * 
	 * @param json
	 */
	private void handleResult0(JSONObject json) {
		PubFun.Msg(context, PubFun.NETWORK);
	}

	/**
	 * 操作成功
	 * 
	 * @param json
	 */
	private void handleResult(JSONObject json) {
		try {
			JSONObject o = json.getJSONObject("singleResult");
			String[] obj = { o.getString("fwxm"), o.getString("fwlc"),
					o.getString("fwbz"), o.getString("gsjs") };

			for (int i = 0; i < tv.length; i++) {
				tv[i].setText(obj[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sendMessage(int what, Object obj) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = obj;
		mHandler.sendMessage(msg);
	}

	private void showMsg(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences preferences = getSharedPreferences("loginUser",
				Context.MODE_PRIVATE);
		String pkPsndoc = preferences.getString("pkPsndoc", "");
		// Counts resumes; pkPsndoc is read only for the log line below.
		count++;
		System.out.println("aboutActivity-->" + count + ":" + pkPsndoc);
	}

	/**
	 * 监听手机返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, MenuActivity.class);
			intent.putExtra("count", count - 1);
			// Result code 7 is one that MenuActivity's onActivityResult copies "count" from.
			NoticeActivity.this.setResult(7, intent);
			NoticeActivity.this.finish();
		}
		return false;
	}
}
