/*
 * Lets the user pick one or more districts of a city and returns the picks to the caller. On
 * creation it posts the company, city id and index to the "changeCountyAction" service on a
 * background thread. The reply goes through mHandler to the main thread, which fills the list and
 * an id array that lines up with it by position. Taps on rows flip a selection flag that
 * TestAdapter keeps per position. Confirm joins the selected names and ids into comma-separated
 * strings and returns them as result code 8.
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

public class SquActivity extends Activity{
	
	private  Button btnConfirm;
	private  Button btnCancel;
	private  ListView listView;
	private  TextView tvTitle;
	private  TestAdapter adapter;
	private  ArrayList<String> list = new ArrayList<String>();
	private  String squ;
	private  String id;
	private  int index;
	/**
	 * District ids, where entry i belongs to the name at position i of list; both are rebuilt
	 * together in handleResult.
	 */
	private  String[] sIds;
	private  String cityId;//市区id;
	
	private Context context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context =SquActivity.this;
		setContentView(R.layout.activity_jobs);
		
		SysApplication.getInstance().addActivity(this);
		
		
		initView();
		addListener();
	}

	private void initView(){
		btnConfirm=(Button)findViewById(R.id.confirm);
		btnCancel=(Button)findViewById(R.id.cancel);
		listView=(ListView)findViewById(R.id.listView);
		tvTitle=(TextView)findViewById(R.id.title);
		tvTitle.setText("请选择区域");
		
		Intent inte=getIntent();
		// Falls back to an empty city id and index 1 when the extras lack these keys.
		cityId=inte.getExtras().getString("cityId","");
		index = inte.getExtras().getInt("index", 1);
		
		final JSONObject jso = new JSONObject();
		try{
			jso.accumulate("company", PubFun.COMPANY);
			jso.accumulate("city", cityId);
			jso.accumulate("i", index);
			
		}catch (JSONException e) {
			e.printStackTrace();
		}
		// The request runs off the main thread, and its reply reaches the UI only through
		// sendMessage and mHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result=PubFun.post("changeCountyAction", jso.toString(),context);
				if("no".equals(result)){
					sendMessage(0,result);
				}else{
					sendMessage(5,result);
				}
			}
		}).start();
		
	
	}
	private void handleResult0(JSONObject json){
		PubFun.Msg(context, PubFun.NETWORK);
	}
	private void addListener(){
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reset on every tap so that pressing Confirm again does not append to the
				// previous picks.
				id="";
				squ="";
				for(int i=0;i<list.size();i++){
					if(TestAdapter.getIsSelected().get(i)){
						squ+=listView.getItemAtPosition(i).toString()+",";
						id +=sIds[i]+",";
					}
				}
				// An empty string means no row was selected, so the screen closes without setting
				// a result.
				if("".equals(squ)){
					finish();
				}else{
					
					Intent in = new Intent(SquActivity.this, RegActivity.class);
					// Drops the trailing comma; if positions 0 and 2 of [A, B, C] are selected,
					// squ is "A,C,", which is sent as "A,C".
					in.putExtra("squ", squ.substring(0, squ.length()-1));
					in.putExtra("sid", id.substring(0, id.length()-1));
					setResult(8, in);
					finish();
				}
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i,
					long l) {
				// Only the clicked position i is touched: a selected row is cleared and an
				// unselected row is set.
				for(int j=0;j<list.size();j++){
					if(TestAdapter.getIsSelected().get(j)){
						if(j == i){
							TestAdapter.getIsSelected().put(j, false);
							adapter.notifyDataSetChanged();
						}
					}else{
						if(j == i){
							TestAdapter.getIsSelected().put(j, true);
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		});
	}
	
	
	@SuppressWarnings("unchecked")
	private void handleResult(JSONObject json){
		try{
			// Expects {"singleResult":{"mbcounty":"[...]"}}, where mbcounty is a JSON array held
			// inside a string, with areaname and pkArea on each element.
			json=json.getJSONObject("singleResult");
			String squ = json.getString("mbcounty");
			System.out.println("squ:"+squ);
			JSONArray jsonArray= new JSONArray(squ);
			
			int countyCount=jsonArray.length();//数组的长度
			// A new list and id array of the same length keep names and ids aligned by index.
			list = new ArrayList<String>();
			
			sIds=new String[countyCount];
			for(int i=0;i<countyCount;i++){
				JSONObject jb=jsonArray.getJSONObject(i);
				String countyName=jb.getString("areaname");
				String id=jb.getString("pkArea");
				list.add(countyName);
				sIds[i]=id;
				System.out.println(countyName);
				
			}
			adapter = new TestAdapter(this, list);
			listView.setAdapter(adapter);
		}catch(Exception e){
			e.printStackTrace();
			showMsg("未请求到服务器");
		}
	}
	
	
	private void sendMessage(int flag,Object obj){
		Message msg = Message.obtain();
		msg.what=flag;
		msg.obj=obj;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Built when the activity is constructed on the main thread, so handleMessage runs there and
	 * can update views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			JSONObject json = null;
			try {
				// If the reply cannot be parsed, json stays null and the branch below still runs.
				json = new JSONObject(msg.obj.toString());

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Flag 0 marks the "no" reply from the worker thread, which shows the network message;
			// any other flag parses the district list.
			if(msg.what==0){
				handleResult0(json);
			}else{
				handleResult(json);
			}
			
			
		}
	};
	private void showMsg(String txt){
		Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
	}
}
