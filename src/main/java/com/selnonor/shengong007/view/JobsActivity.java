/*
 * Shows a multi-choice list of job types loaded from the server and returns the chosen names and
 * their codes. initView posts an empty JSON object to initGongZhongAction on a worker thread.
 * mHandler runs on the main thread, and handleResult fills gongzhong with names and num with codes
 * at matching positions before the names are shown. Tapping a row flips its flag in the adapter's
 * selection map. Confirm joins the checked names with 、, collects their codes separated by /, and
 * finishes with result code 5.
 */
package com.selnonor.shengong007.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnonor.shengong007.adapter.TestAdapter;
import com.selnonor.shengong007.util.PubFun;
import com.selnonor.shengong007.util.SysApplication;
import com.rentatro.app.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

// 选择工种页面
@SuppressLint("HandlerLeak")
public class JobsActivity extends Activity {
	private ListView listView;
	private TestAdapter adapter;
	private ArrayList<String> list;
	private Button btnCancel, btnConfirm;
	private Context context;
	private String tvStr,nums;
	/**
	 * Parallel arrays from the reply: gongzhong[i] is a displayed name and num[i] is its code.
	 */
	String[] gongzhong, num;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_jobs);
		SysApplication.getInstance().addActivity(this);
		initView();
		addListener();
		
	}

	private void initView() {
		btnCancel = (Button) findViewById(R.id.cancel);
		btnConfirm = (Button) findViewById(R.id.confirm);
		listView = (ListView) findViewById(R.id.listView);
		// No fields are added, so the request body is {}.
		final JSONObject json = new JSONObject();
			new Thread(new Runnable() {

			@Override
			public void run() {
				String s = PubFun.post("initGongZhongAction", json.toString(),
						context);
				// A reply of exactly "no" becomes what 0, a network error; anything else is what
				// 5.
				if ("no".equals(s)) {
					sendMessage(0, s);
				} else {
					sendMessage(5, s);
				}

			}
		}).start();
	}

	/** 请求失败时提示网络错误 */
	private void handleResult0(JSONObject json) {
		PubFun.Msg(context, PubFun.NETWORK);
	}

	/*
	 * 添加监听
	 */
	private void addListener() {
		// 取消
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				JobsActivity.this.finish();
			}
		});
		// 确认
		btnConfirm.setOnClickListener(new OnClickListener() {
			TextView tv;

			@Override
			public void onClick(View arg0) {
				tvStr = "";
				// The list != null check lets confirm run before the reply arrives; with no list,
				// tvStr stays empty and the activity just finishes.
				for (int i = 0; list != null && i < list.size(); i++) {
					if (TestAdapter.getIsSelected().get(i)) {
						// Each checked name is followed by 、, so checking A and B gives "A、B、"
						// with a trailing separator.
						tvStr += listView.getItemAtPosition(i).toString()+"、";
					}

				}

				// With nothing checked, no result is set and the activity only finishes.
				if (tvStr != null && !"".equals(tvStr)) {
					// split drops the trailing empty string, so "A、B、" gives two names.
					String[] jobs = tvStr.split("、");
					nums="";
					// jobsCopy is sized to gongzhong.length. That is never smaller than the number of
					// selected names, since every name comes from gongzhong.
					String[] jobsCopy=new String[gongzhong.length];
					for(int i=0;i<jobs.length;i++){
						jobsCopy[i]=jobs[i];
					}
					// Codes are gathered in gongzhong order, not tap order; checking A and C, with
					// codes 1 and 3, gives "1/3/".
					for(int i=0;i<gongzhong.length;i++){
						for(int j=0;j<jobs.length;j++){
							if(jobsCopy[j].equals(gongzhong[i])){
								nums+=num[i]+"/";
								
							}
						}
					}
							
					Intent intent = new Intent(JobsActivity.this,TipActivity.class);
					intent.putExtra("tv", tvStr);
					intent.putExtra("num", nums);
					JobsActivity.this.setResult(5, intent);
					
				}
				JobsActivity.this.finish();
			}
		});
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the row at position changes: a checked row is unchecked and an unchecked
				// one is checked, and every other row keeps its flag.
				for (int i = 0; i < list.size(); i++) {
					if (TestAdapter.getIsSelected().get(i)) {
						if (i == position) {
							TestAdapter.getIsSelected().put(i, false);
							adapter.notifyDataSetChanged();
						}
					} else {
						if (i == position) {
							TestAdapter.getIsSelected().put(i, true);
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		});

	}

	private void showMsg(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	private void handleResult(JSONObject json) {
		String gz;
		try {
			// gongzhong holds the array as a JSON string and is parsed again. A missing key, bad
			// JSON or a null json all end in the catch and its toast.
			gz = json.getJSONObject("singleResult")
					.getString("gongzhong");

			JSONArray gzs = new JSONArray(gz);
			int count = gzs.length();
			gongzhong = new String[count];
			num = new String[count];
			for (int i = 0; i < count; i++) {
				JSONObject obj = gzs.getJSONObject(i);
				String text = obj.getString("text");
				String value = obj.getString("value");
				gongzhong[i] = text;
				num[i] = value;
			}
			list = new ArrayList<String>();
			for (int i = 0; i < gongzhong.length; i++) {
				list.add(gongzhong[i]);
			}
			// The adapter is built from list only after both arrays are filled, so each row's
			// index matches its slot in gongzhong and num.
			adapter = new TestAdapter(this, list);
			listView.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
			showMsg("未请求到服务器");
		}
	}

	/** 向Handler中发送数据 */
	private void sendMessage(int what, Object obj) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = obj;
		mHandler.sendMessage(msg);
	}

	/**
	 * Built while the activity is constructed on the main thread, so replies from the worker are
	 * handled there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject json = null;
			// 将收到的数据转成json格式
			try {
				// Invalid JSON leaves json null, and handleResult then meets the null inside its
				// try.
				json = new JSONObject(msg.obj.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Only what 0 counts as failure; all other codes go to handleResult.
			if (msg.what == 0) {
				// 请求失败时提示网络错误
				handleResult0(json);
			} else {
				handleResult(json);
			}

		}

	};
}
