/*
 * Shows a single-choice list of cities for a province and returns the chosen city to the caller.
 * onCreate reads a province id and an index from the launching intent and posts them with the
 * company code to changeCityAction on a worker thread. The reply goes to mHandler, whose
 * handleMessage runs on the thread that created the activity. handleResult fills list with area
 * names and cids with the matching area ids at the same positions. Tapping a row marks it in the
 * adapter's selection map and stores its text; confirm looks up its id and finishes with result
 * code 7.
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
import org.json.JSONException;
import org.json.JSONObject;

// 选择城市页面
@SuppressLint("HandlerLeak")
public class CityActivity extends Activity {

	private ListView listView;
	private TextView tvTitle;
	private Button btnConfirm,btnCancel;
	private TestAdapter adapter;
	private ArrayList<String> list;

	private String proId,city,id;
	private int index,value;
	/**
	 * Area ids from the reply, each at the same index as its name in list, so the confirm handler
	 * can map a name back to its id.
	 */
	private String[] cids;
	private Context context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		setContentView(R.layout.activity_jobs);
		SysApplication.getInstance().addActivity(this);
		initView();
		addListener();
		
		
	}
	/**
	 *  初始化
	 * */
	private void initView() {
		btnConfirm =(Button) findViewById(R.id.confirm);
		btnCancel =(Button) findViewById(R.id.cancel);
		listView=(ListView) findViewById(R.id.listView);	
		tvTitle=(TextView) findViewById(R.id.title);
		tvTitle.setText("请选择城市");
		/** 获取省份id */
		Intent intent=getIntent();
		// Missing keys fall back to an empty province id and an index of 1, but getExtras() itself
		// must be non-null, so the caller has to supply at least one extra.
		proId = intent.getExtras().getString("proId", "");
		index = intent.getExtras().getInt("index", 1);
		/**需要向json中添加的数据*/
		final JSONObject json = new JSONObject();
		try {	
			json.accumulate("company", PubFun.COMPANY);
			json.accumulate("sheng", proId);
			json.accumulate("i", index);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The post runs off the main thread, and its reply comes back through sendMessage, so only
		// mHandler touches list and the adapter.
		new Thread(new Runnable() {

			@Override
			public void run() {
				String s = PubFun.post("changeCityAction", json.toString(),context);
				// A reply of exactly "no" becomes what 0, a network error; any other text goes on
				// as what 5 to be parsed.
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

	private void addListener() {
		// 取消
		btnCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 确认
		btnConfirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// city stays null until a row is tapped, so confirming with nothing chosen just
				// closes without setting a result.
				if(city!=null){
					Intent intent=new Intent(CityActivity.this,TipActivity.class);
					intent.putExtra("city", city);
					// The loop has no break, so if two rows share a name, the id of the last match
					// wins.
					for(int i=0;i<list.size();i++){
						if(city.equals(list.get(i))){
							id=cids[i];
						}
					}
					intent.putExtra("cityId", id);
					CityActivity.this.setResult(7, intent);
					CityActivity.this.finish();
				}else{
					CityActivity.this.finish();
				}			
			}
		});
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each tap clears city and the flag of every other row, so at most one row is
				// marked and city holds that row's text.
				city="";
				for(int i=0;i<list.size();i++){
					if(i!=position){
						TestAdapter.getIsSelected().put(i, false);
						adapter.notifyDataSetChanged();
					}else{
						TestAdapter.getIsSelected().put(i, true);
						city=listView.getItemAtPosition(i).toString();
						adapter.notifyDataSetChanged();
					}
				}

			}
		});

	}

	private void handleResult(JSONObject json) {
		String mbcity;
		try {
			// mbcity holds the city array as a JSON string, so it is read as text and parsed a
			// second time. A missing key, bad JSON or a null json from the handler all land in the
			// catch and show the toast.
			mbcity=json.getJSONObject("singleResult").getString("mbcity");		
			
			JSONArray cities = new JSONArray(mbcity);
			int count = cities.length();

			list = new ArrayList<String>();
			// cids is sized to the array length and filled at the same index i as list, which
			// keeps the two in step.
			cids=new String[count];
			for (int i = 0; i < count; i++) {
				JSONObject obj = cities.getJSONObject(i);
				String str = obj.getString("areaname");
				String cid=obj.getString("pkArea");
				list.add(str);
				cids[i]=cid;

			}

			// The adapter is set only after both arrays are filled, so every row shown already has
			// its id.
			adapter = new TestAdapter(this, list);
			listView.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
			showMsg("未请求到服务器");
		}
	}

	/** 向Handler中发送数据 */
	private void sendMessage(int what, Object obj) {
		// what carries the outcome code and obj carries the raw reply string.
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = obj;
		mHandler.sendMessage(msg);
	}

	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there and
	 * may update the list view.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject json = null;
			// 将收到的数据转成json格式
			try {
				// If the reply is not valid JSON, the exception is printed and json stays null.
				json = new JSONObject(msg.obj.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Only what 0 counts as failure; every other code, including 5, goes to handleResult.
			if (msg.what == 0) {
				// 请求失败时提示网络错误
				handleResult0(json);
			}
			else {
				handleResult(json);
			}

		}

	};

	/**
	 *  弹出提示
	 * */
	private void showMsg(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}
}
