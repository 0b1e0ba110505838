/*
 * Lets the user pick one fixed time slot and returns it to the caller. initView fills the list
 * with eight hard-coded slot strings. Tapping a row marks it alone in the adapter's selection map
 * and stores its text in dur. Confirm finishes with result code 20 and the slot under the duration
 * extra; cancel finishes with no result.
 */
package com.selnonor.shengong007.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selnonor.shengong007.adapter.TestAdapter;
import com.selnonor.shengong007.util.SysApplication;
import com.rentatro.app.R;

import java.util.ArrayList;

public class DurationActivity extends Activity {
	
	private ListView listView;
	private TextView tvTitle;
	private Button btnConfirm,btnCancel;
	private TestAdapter adapter;
	private ArrayList<String> list;
	
	/**
	 * Text of the last tapped slot; it is null until a row is tapped.
	 */
	private String dur;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
		tvTitle.setText("请选择时间段");
		list=new ArrayList<String>();
		list.add("06:00-08:00");
		list.add("08:00-10:00");
		list.add("10:00-12:00");
		list.add("12:00-14:00");
		list.add("14:00-16:00");
		list.add("16:00-18:00");
		list.add("18:00-20:00");
		list.add("20:00-23:59");
		adapter= new TestAdapter(this,list);
		listView.setAdapter(adapter);
	}
	
	private void addListener() {
		// 确定
		btnConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {				
				Intent intent=new Intent(DurationActivity.this,TipActivity.class);
				// If no row was tapped, dur is null and the duration extra carries null.
				intent.putExtra("duration", dur);
				DurationActivity.this.setResult(20, intent);
				DurationActivity.this.finish();
			}
		});
		// 条目
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Every row other than position is cleared and position is set, so exactly one
				// slot is marked after each tap.
				for(int i=0;i<list.size();i++){
					if(i!=position){
						TestAdapter.getIsSelected().put(i, false);
						adapter.notifyDataSetChanged();
					}else{
						TestAdapter.getIsSelected().put(i, true);
						//返回需要的数据
						dur=listView.getItemAtPosition(i).toString();				
						adapter.notifyDataSetChanged();
					}
				}

			}
		});
		// 取消
		btnCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
