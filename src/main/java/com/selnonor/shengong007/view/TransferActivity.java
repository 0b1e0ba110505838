/*
 * Lets the user pick one worker from a server-supplied list and reassign the current service order
 * to that worker. initView reads the login values from the "loginUser" preferences and, when a
 * service key exists, posts "findWorkers" on a background thread. Each network reply returns to
 * the main thread through sendMessage and mHandler, keyed by what: 0 for a "no" reply, 1 for the
 * worker list, 3 for the order status and 2 for the transfer outcome. Confirming first calls
 * chargeBack to recheck the order, and handleResult3 posts "tranService" only when preset7 is not
 * "1".
 */
package com.selnonor.shengong007.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.selnonor.shengong007.util.LoadingDialog;
import com.selnonor.shengong007.util.PubFun;
import com.selnonor.shengong007.util.SysApplication;
import com.rentatro.app.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferActivity extends Activity {

	/**
	 * Counter taken from the launching intent, raised by one in each onResume and sent back minus
	 * one after a successful transfer.
	 */
	int count;
	private TextView tvTitle;
	private Button btnCancel;
	private Button btnConfirm;
	private ListView listView;
	/**
	 * Parallel arrays filled by handleResult: name, pkPsndoc and psncode of the same worker share
	 * an index, which is also that worker's row in list.
	 */
	String[] gr;
	String[] num;
	String[] code;
	private TestAdapter adapter;
	private ArrayList<String> list = new ArrayList<String>();
	private LoadingDialog pd;
	private Context context;
	private String pkService;
	private String username;
	private String pkPsndoc;
	private String tvStr;
	/**
	 * Dialog saying the order was already returned; its only button closes the activity.
	 * createBuilder runs in initView before anything can show it.
	 */
	private AlertDialog builder;
	/**
	 * pkPsndoc of the chosen worker, sent as psndocNew in the transfer request.
	 */
	private String numStr;

	/**
	 * Created on the main thread, so replies posted by the worker threads are handled there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			JSONObject json = null;
			try {
				json = new JSONObject(msg.obj.toString());

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Code 0 is tested before the null check because the "no" reply is not JSON, so json
			// is null in that case; for the other codes an unparsable reply shows the no-server
			// toast instead.
			if (msg.what == 0) {
				handleResult0(json);
			} else if (json == null) {
				pd.dismiss();
				showMsg("未请求到服务器");
			} else if (msg.what == 1) {
				handleResult(json);
			} else if (msg.what == 2) {
				handleResult2(json);
			} else if (msg.what == 3) {
				handleResult3(json);
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_jobs);
		count = getIntent().getIntExtra("count", 0);
		SysApplication.getInstance().addActivity(this);
		initView();
		addListener();
	}

	private void getValue() {
		SharedPreferences sp = getSharedPreferences("loginUser",
				Context.MODE_PRIVATE);
		username = sp.getString("username", "");
		pkService = sp.getString("pkService", "");
		pkPsndoc = sp.getString("pkPsndoc", "");
	}

	private void initView() {
		tvTitle = (TextView) findViewById(R.id.title);
		btnCancel = (Button) findViewById(R.id.cancel);
		btnConfirm = (Button) findViewById(R.id.confirm);
		listView = (ListView) findViewById(R.id.listView);
		pd = new LoadingDialog(this);
		createBuilder();
		tvTitle.setText("转  单");
		/** 得到本地数据 */
		getValue();
		// An empty pkService means no order is stored, so the returned-order dialog is shown and
		// no worker request is made.
		if ("".equals(pkService)) {
			builder.show();
		} else {
			final JSONObject json = new JSONObject();
			try {
				json.accumulate("username", username);
				json.accumulate("pkService", pkService);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The post runs off the main thread; the literal reply "no" only dismisses the loading
			// dialog, and anything else goes to handleResult.
			new Thread(new Runnable() {
				public void run() {
					String r = PubFun.post("findWorkers", json.toString(),
							context);
					if ("no".equals(r)) {
						sendMessage(0, r);
					} else {
						sendMessage(1, r);
					}
				}
			}).start();
		}

	}

	private void handleResult0(JSONObject json) {
		pd.dismiss();
	}

	private void addListener() {
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		btnConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty list means no workers were loaded, so confirm just closes the screen.
				if (list.size() != 0) {
					pd.show();
					getValue();
					tvStr = "";
					// Reads the adapter's selection map; if several rows were true the last one
					// wins, though the item click below keeps at most one selected.
					for (int i = 0; i < list.size(); i++) {
						if (TestAdapter.getIsSelected().get(i) == true) {
							tvStr = listView.getItemAtPosition(i).toString();
						}
					}
					// With nothing selected the screen closes without a request. Otherwise the row
					// text is matched back to its index to pick the pkPsndoc: a match at row 2
					// sets numStr to num[2].
					if (tvStr != null && tvStr != "") {
						for (int i = 0; i < list.size(); i++) {
							if (tvStr
									.equals(listView.getItemAtPosition(i)
											.toString())) {
								numStr = num[i];
							}
						}
					} else {
						finish();
						return;
					}
					// The transfer is not sent here; chargeBack asks for the order's state first
					// and handleResult3 continues.
					chargeBack();
				} else {
					finish();
				}
			}
		});

		// Makes the list single-choice: the clicked row is set true and every other row false in
		// the shared selection map, and tvStr takes the clicked row's text.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				tvStr = "";
				for (int i = 0; i < list.size(); i++) {
					if (i != position) {
						TestAdapter.getIsSelected().put(i, false);
						adapter.notifyDataSetChanged();
					} else {
						TestAdapter.getIsSelected().put(i, true);
						tvStr = listView.getItemAtPosition(i).toString();
						adapter.notifyDataSetChanged();
					}
				}

			}
		});

	}

	private void showMsg(String msg) {

		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Parses singleResult.workers, a JSON array whose entries each need psnname, psncode and
	 * pkPsndoc. A missing key throws and is only printed, leaving the old list and adapter in
	 * place.
	 */
	private void handleResult(JSONObject json) {
		try {
			System.out.println(json.toString());
			json = json.getJSONObject("singleResult");
			String workers = json.getString("workers");
			JSONArray jsonarray = new JSONArray(workers);
			int count = jsonarray.length();
			gr = new String[count];
			num = new String[count];
			code = new String[count];
			for (int j = 0; j < count; j++) {
				JSONObject jList = jsonarray.getJSONObject(j);
				String psnname = jList.getString("psnname");
				String psncode = jList.getString("psncode");
				String pkpsndoc = jList.getString("pkPsndoc");
				gr[j] = psnname;
				num[j] = pkpsndoc;
				code[j] = psncode;
			}
			list = new ArrayList<String>();
			for (int i = 0; i < gr.length; i++) {
				// The row label is the name followed by the code in parentheses; the confirm
				// handler maps this text back to an index.
				list.add(gr[i] + "(" + code[i] + ")");
			}
			adapter = new TestAdapter(this, list);
			listView.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reply to tranService: success "true" returns result code 5 with count minus one and closes;
	 * any other value shows the server's msg. A missing key ends in the catch, which still
	 * dismisses the loading dialog.
	 */
	private void handleResult2(JSONObject json) {
		try {
			String result = json.getString("success");
			pd.dismiss();
			if ("true".equals(result)) {
				Intent intent = new Intent(this, MenuActivity.class);
				intent.putExtra("count", count - 1);
				TransferActivity.this.setResult(5, intent);
				finish();
			} else {
				String msg = json.getString("msg");
				showMsg(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
			pd.dismiss();
			showMsg("未请求到服务器");
		}
	}

	/**
	 * Reply to findMpServerBypkService: preset7 "1" shows the returned-order dialog instead of
	 * transferring. Any other value posts tranService with the user's pkPsndoc, numStr and
	 * pkService, and that reply arrives as code 2.
	 */
	private void handleResult3(JSONObject json) {
		try {
			json = json.getJSONObject("singleResult");
			String preset7 = json.getString("preset7");
			if ("1".equals(preset7)) {
				builder.show();
			} else {
				/** 转单 **/
				final JSONObject json2 = new JSONObject();
				try {
					json2.accumulate("pkPsndoc", pkPsndoc);
					json2.accumulate("psndocNew", numStr);
					json2.accumulate("pkService", pkService);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				new Thread(new Runnable() {
					public void run() {
						String r = PubFun.post("tranService", json2.toString(),
								context);
						if ("no".equals(r)) {
							sendMessage(0, r);
						} else {
							sendMessage(2, r);
						}
					}
				}).start();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			pd.dismiss();
			showMsg("未请求到服务器");
		}
	}

	/**
	 * Called from the worker threads; Message.obtain takes a pooled message and mHandler delivers
	 * it on the main thread.
	 */
	private void sendMessage(int what, Object obj) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = obj;
		mHandler.sendMessage(msg);
	}

	protected void onResume() {
		super.onResume();
		count++;
		System.out.println("transferActvity-->" + count);
	}

	/**
	 * Sets result code 5 without the count extra that a successful transfer sends.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		Intent intent = new Intent(this, MenuActivity.class);
		TransferActivity.this.setResult(5, intent);
		finish();
	}

	public void createBuilder() {
		builder = new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_status_failed).setTitle("通知")
				.setMessage("该服务单已退单")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface arg0, int arg1) {
						finish();
					}
				}).create();

	}

	/**
	 * Posts only pkService off the main thread; a "no" reply goes to code 0 and anything else to
	 * handleResult3 as code 3.
	 */
	public void chargeBack() {
		final JSONObject json3 = new JSONObject();
		try {
			json3.accumulate("pkService", pkService);
		} catch (Exception e) {
			e.printStackTrace();
		}

		new Thread(new Runnable() {
			public void run() {
				String r = PubFun.post("findMpServerBypkService",
						json3.toString(), context);
				if ("no".equals(r)) {
					sendMessage(0, r);
				} else {
					sendMessage(3, r);
				}
			}
		}).start();
	}
}
