/*
 * Shows the feedback screen and returns a counter to the caller. count starts from the count
 * extra, or 0 if it is absent, and rises by one in each onResume, which also logs it with the
 * current date and time. Leaving by the back image or the Back key finishes with result code 1 and
 * count minus 1.
 */
package com.selnonor.shengong007.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.selnonor.shengong007.util.PubFun;
import com.selnonor.shengong007.util.SysApplication;
import com.rentatro.app.R;

public class FeedbackActivity extends Activity {

	private ImageView ivBack;
	int count;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_feed);
		SysApplication.getInstance().addActivity(this);
		
		Intent intent=getIntent();
		this.count=intent.getIntExtra("count",0);
		
		initView();
		addListener();
		
		
	}

	/** 
	 * 初始化 
	 * */
	private void initView() {
		ivBack=(ImageView) findViewById(R.id.btn_back);
	}

	private void addListener() {
		ivBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(FeedbackActivity.this,SetActivity.class);
				// Subtracting 1 undoes the first onResume increment, so a single visit returns
				// what it received: 3 in, 4 after onResume, 3 back.
				intent.putExtra("count", count-1);
				FeedbackActivity.this.setResult(1, intent);
				FeedbackActivity.this.finish();
				
			}
		});
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	    count++;
		
		Log.i("info", count+":"+PubFun.getCurrentDate()+" "+PubFun.getCurrentTime());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			Intent intent=new Intent(FeedbackActivity.this,SetActivity.class);
			intent.putExtra("count", count-1);
			FeedbackActivity.this.setResult(1, intent);
			FeedbackActivity.this.finish();
		}
		
		// False is returned for every key, Back included, even after finishing.
		return false;
	}
	

	
	
}
