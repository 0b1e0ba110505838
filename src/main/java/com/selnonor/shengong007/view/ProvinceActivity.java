/*
 * Shows a single-choice list of provinces loaded from the server and hands the choice back to its
 * caller. initView posts the company code on a background thread and forwards the reply to
 * mHandler, which parses it on the main thread and fills the parallel name list and id array.
 * Tapping a row records the chosen name and flags it in TestAdapter's shared selection map.
 * Confirm looks up the matching id and returns both with result code 6.
 */
package com.selnonor.shengong007.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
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

public class ProvinceActivity extends Activity {
	private Button btnConfirm, btnCancel;
	private ListView listView;
	private TestAdapter adapter;
	private ArrayList<String> list;
	private TextView tvTitle;
	private Context context;
	/**
	 * pro is the selected province name; id is its pkArea, looked up when confirm is pressed.
	 */
	private String pro,id;
	/**
	 * ids[i] is the server id for list.get(i), and both are filled in the same loop.
	 */
	private String[] ids;
	/**
	 * Bound to the thread that creates the activity, so handleMessage runs on the UI thread. When
	 * msg.obj is not JSON, such as the reply "no", json stays null; message 0 ignores json, and
	 * any other code with null fails inside handleResult and shows the error toast.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject json = null;
			try {
				json = new JSONObject(msg.obj.toString());
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			if (msg.what == 0) {
				handleResult0(json);
			} else {
				handleResult(json);
			}
		}
	};
	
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
		btnConfirm = (Button) findViewById(R.id.confirm);
		btnCancel = (Button) findViewById(R.id.cancel);
		listView = (ListView) findViewById(R.id.listView);
		tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText("请选择省份");
		JSONObject json = new JSONObject();
		try {
			json.accumulate("company", PubFun.COMPANY);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		new Thread(new Runnable() {
			public void run() {
				// The reply "no" maps to message 0 (network notice); any other text goes as
				// message 5 to handleResult.
				String r = PubFun.post("initProvinceAction", json.toString(), context);
				if ("no".equals(r)) {
					sendMessage(0, r);
				} else {
					sendMessage(5, r);
				}
			}
		}).start();
	}
	
	private void handleResult0(JSONObject json) {
		PubFun.Msg(context, PubFun.NETWORK);
	}

	private void addListener() {
		// 确认
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With nothing chosen, confirm only closes the screen and sets no result.
				if(pro != null && pro != ""){
					Intent intent = new Intent(ProvinceActivity.this,
							RegActivity.class);
					intent.putExtra("province", pro);
					// Matches by name, so when names repeat the last matching id wins.
					for(int i=0;i<list.size();i++){
						if(pro.equals(list.get(i)))
							id = ids[i];
					}
					intent.putExtra("proid", id);
					System.out.println("pro_id-->"+id);
					setResult(6, intent);
					finish();
				}else{
					finish();
				}
			}

		});
		// 取消
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clears pro, then walks every row so that only the tapped row is true in the
				// shared map.
				pro = "";
				for (int i = 0; i < list.size(); i++) {
					if (i == position) {
						TestAdapter.getIsSelected().put(i, true);
						pro = listView.getItemAtPosition(i).toString();
						adapter.notifyDataSetChanged();
					} else {
						TestAdapter.getIsSelected().put(i, false);
						adapter.notifyDataSetChanged();
					}
				}

			}

		});
	}

	/**
	 * Expects singleResult.mbsheng to be a JSON array written as a string, whose elements each
	 * hold areaname and pkArea. For example, [{"areaname":"X","pkArea":"11"}] gives list ["X"] and
	 * ids ["11"]. A missing key or bad JSON shows the toast without setting an adapter.
	 */
	private void handleResult(JSONObject json) {
		try {
			JSONObject o = json.getJSONObject("singleResult");
			
			System.out.println("pro:" + o.toString());
			String obj =o.getString("mbsheng");
			JSONArray array = new JSONArray(obj);
			int size = array.length();
			list = new ArrayList<String>();
			ids = new String[size];
			for (int i = 0; i < size; i++) {
				JSONObject jsonObject = array.getJSONObject(i);
				String text = jsonObject.getString("areaname");
				String id = jsonObject.getString("pkArea");
				list.add(text);
				ids[i]=id;
				System.out.println(text);
			}
			adapter = new TestAdapter(this, list);
			listView.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
			showMsg("未请求到服务器");
		}
	}

	private void sendMessage(int what, Object obj) {
		// Message.obtain takes a message from the shared pool instead of allocating a new one.
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = obj;
		mHandler.sendMessage(msg);
	}

	private void showMsg(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
}
