/*
 * Shows up to four bank cards of the logged-in worker and lets the user add, edit and delete them
 * through the "WorkerBankInfoManage" service. Each request is built into the shared json field and
 * sent by getData on a worker thread. The reply comes back to mHandler on the main thread, which
 * routes it by code to handleResult0, handleResult1 or handleResult. Card slot k of data is shown
 * in etList indices 4k to 4k+3 (number, holder, bank, ID), and buttons 1 to 3 act on slots 1 to 3;
 * slot 0 has no buttons. A successful add, update or delete triggers a fresh query, whose reply
 * rebuilds data and calls setData.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selnonor.shengong007.util.PubFun;
import com.rentatro.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddBankCardActivity extends Activity implements View.OnClickListener{
    
	private ImageView ivBack,ivAddC;
	private List<EditText> etList;
	private List<ImageView> ivList;
	private LinearLayout ll2,ll3;
	private Context context;
	/**
	 * Edit-mode flag shared by all rows. setData sets it to 2 (locked), edit toggles it between 1
	 * and 2, and submit sends an update for an existing card only while it is 1.
	 */
	private int issubmit=1;
	/**
	 * pkPsndoc comes from the loginUser preferences in getUser_2. num, name, bank and identity are
	 * filled by getEtData just before submit builds its request.
	 */
	private String pkCard, pkPsndoc,num="",name="",bank="",identity="";
	private JSONObject json;
	
	/**
	 * Cards from the last query in server order, each map holding pkCard, num, name, bank and
	 * identity; handleResult replaces the whole list on every query reply.
	 */
	ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addbc);
		context = AddBankCardActivity.this;
	
		init();
		initGetData();
	}
	
	private void init(){
		
		// pkPsndoc must be loaded before initGetData, which puts it in the first query.
		getUser_2();
		
		ivBack = (ImageView) findViewById(R.id.iv_abc_back);
		ivBack.setOnClickListener(this);
		ivAddC = (ImageView) findViewById(R.id.iv_abc_add);
		ivAddC.setOnClickListener(this);
		ll2 = (LinearLayout) findViewById(R.id.ll2);
		ll3 = (LinearLayout) findViewById(R.id.ll3);
		
		etList = new ArrayList<EditText>();
		// Sixteen card fields in four rows of four, plus a seventeenth (noneed) at index 16 that
		// setData never clears or fills but does disable.
		int[] etid = { R.id.abc_num0, R.id.abc_name0, R.id.abc_bank0, R.id.abc_per0,
				R.id.abc_num1 ,R.id.abc_name1, R.id.abc_bank1,R.id.abc_per1,
				R.id.abc_num2, R.id.abc_name2, R.id.abc_bank2,R.id.abc_per2,
				R.id.abc_num3 ,R.id.abc_name3, R.id.abc_bank3,R.id.abc_per3,
				R.id.noneed};
		for (int id : etid) {
			EditText edit = (EditText) findViewById(id);
			etList.add(edit);
		}
		ivList = new ArrayList<ImageView>();
		// Delete, edit and submit buttons for rows 1 to 3; onClick dispatches them by view id, not
		// by their position in ivList.
		int[] ivid = { R.id.abc_delete1, R.id.abc_edit1, R.id.abc_submit1,
				R.id.abc_delete2, R.id.abc_edit2, R.id.abc_submit2,
				R.id.abc_delete3, R.id.abc_edit3, R.id.abc_submit3, 
				};
		for (int id : ivid) {
			ImageView image = (ImageView) findViewById(id);
			image.setOnClickListener(this);
			ivList.add(image);
		}
	}
	/***
	 * 初始化获取数据
	 * */
	private void initGetData(){
		try {
			json = new JSONObject();
			json.accumulate("method", "query");
			json.accumulate("pkPsndoc", pkPsndoc);
			getData();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/***
	 * 显示银行卡信息
	 * */
	private void setData(){
		int size=data.size();
		int all=etList.size();
		// Stops at all-1, so the noneed field at index 16 keeps its text.
		for (int i = 0; i < all-1; i++) {
			etList.get(i).setText("");
		}
		// Size 3 shows ll2 only and size 4 shows both; any other count, including two cards, hides
		// both.
		if (size==3) {
			ll2.setVisibility(View.VISIBLE);
			ll3.setVisibility(View.GONE);
		}else if (size==4) {
			ll2.setVisibility(View.VISIBLE);
			ll3.setVisibility(View.VISIBLE);
		}else{
			ll2.setVisibility(View.GONE);
			ll3.setVisibility(View.GONE);
		}
		
		// Slots past index 3 match no branch and are not shown.
		for (int i = 0; i < size; i++) {
			HashMap<String, Object> map=data.get(i);
			if (i==0) {
				etList.get(0).setText(map.get("num").toString());
				etList.get(1).setText(map.get("name").toString());
				etList.get(2).setText(map.get("bank").toString());
				etList.get(3).setText(map.get("identity").toString());
			}
			if (i==1) {
				etList.get(4).setText(map.get("num").toString());
				etList.get(5).setText(map.get("name").toString());
				etList.get(6).setText(map.get("bank").toString());
				etList.get(7).setText(map.get("identity").toString());
			}
			if (i==2) {
				etList.get(8).setText(map.get("num").toString());
				etList.get(9).setText(map.get("name").toString());
				etList.get(10).setText(map.get("bank").toString());
				etList.get(11).setText(map.get("identity").toString());
			}
			if (i==3) {
				etList.get(12).setText(map.get("num").toString());
				etList.get(13).setText(map.get("name").toString());
				etList.get(14).setText(map.get("bank").toString());
				etList.get(15).setText(map.get("identity").toString());
			}
		}
		// Every field, noneed included, ends disabled and unfocusable; each is made focusable just
		// long enough for its requestFocus call.
		for (int i = 0; i <= all-1; i++) {
			etList.get(i).setFocusable(true);
			etList.get(i).setFocusableInTouchMode(true);
			etList.get(i).requestFocus();
			etList.get(i).setFocusable(false);

            etList.get(i).setEnabled(false);
		}
		
		// With exactly one card on file, row 1 is opened for a new card, which submit(1) then
		// sends as an add because 1 is not below data.size().
		if (data.size()==1) {
			for (int i = 4; i <8; i++) {
				etList.get(i).setEnabled(true);
				etList.get(i).setFocusable(true);
				etList.get(i).setFocusableInTouchMode(true);
			}
			etList.get(4).requestFocus();
		}
		// Locks edit mode so that the next edit tap opens a row.
		issubmit = 2;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_abc_back:
			startActivity(new Intent(AddBankCardActivity.this, PersonInfoActivity.class));
			finish();
			break;
		case R.id.iv_abc_add:
			// Opens the first hidden row: ll2 holds fields 8 to 11 and ll3 fields 12 to 15. Once
			// both are shown, no further row is offered.
			if (ll2.getVisibility()== View.GONE) {
				ll2.setVisibility(View.VISIBLE);
				for (int i = 8; i < 12; i++) {
					etList.get(i).setEnabled(true);
					etList.get(i).setFocusable(true);
					etList.get(i).setFocusableInTouchMode(true);
				}
				etList.get(8).requestFocus();
			}else if (ll3.getVisibility()== View.GONE) {
				ll3.setVisibility(View.VISIBLE);
				for (int i = 12; i <= 15; i++) {
					etList.get(i).setEnabled(true);
					etList.get(i).setFocusable(true);
					etList.get(i).setFocusableInTouchMode(true);
				}
				etList.get(12).requestFocus();
			}else{
				showMsg("最多只能有3张副卡");
			}
			
			break;
		case R.id.abc_delete1:
			delete(1);
			break;
		case R.id.abc_edit1:
			edit(1);
			break;
		case R.id.abc_submit1:
			submit(1);
			break;
		case R.id.abc_delete2:
			delete(2);
			break;
		case R.id.abc_edit2:
			edit(2);
			break;
		case R.id.abc_submit2:
			submit(2);
			break;
		case R.id.abc_delete3:
			delete(3);
			break;
		case R.id.abc_edit3:
			edit(3);
			break;
		case R.id.abc_submit3:
			submit(3);
			break;

		default:
			break;
		}
		
	}
	/***
	 * 删除银行卡
	 * */
	private void delete(int i) {
		// Slot i must exist; a tap on a row with no loaded card does nothing.
		if (i<=data.size()-1) {
			pkCard = data.get(i).get("pkCard").toString();
			try {
	            json = new JSONObject();
	            json.accumulate("method","del");
	            json.accumulate("pkCard",pkCard);
	            getData();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	/***
	 * 控制edit 是否可编辑
	 * */
	private void edit(int i) {
		// With issubmit 1 a row was opened, so the tap closes the given row and locks. Otherwise
		// it opens the row and sets 1. Because the flag is shared, opening row 1 and then tapping
		// edit on row 2 closes row 2, locks, and leaves row 1 editable.
		if (issubmit == 1) {
			if (i==1) {
				for (int j = 4; j < 8; j++) {
					etList.get(j).setEnabled(false);
					etList.get(j).setFocusable(false);
				}
			}
			if (i==2) {
				for (int j = 8; j < 12; j++) {
					etList.get(j).setEnabled(false);
					etList.get(j).setFocusable(false);
				}
			}
			if (i==3) {
				for (int j = 12; j <=15; j++) {
					etList.get(j).setEnabled(false);
					etList.get(j).setFocusable(false);
				}
			}
			issubmit = 2;

		} else {
			if (i==1) {
				for (int j = 4; j < 8; j++) {
					etList.get(j).setEnabled(true);
					etList.get(j).setFocusable(true);
					etList.get(j).setFocusableInTouchMode(true);
				}
			}
			if (i==2) {
				for (int j = 8; j < 12; j++) {
					etList.get(j).setEnabled(true);
					etList.get(j).setFocusable(true);
					etList.get(j).setFocusableInTouchMode(true);
				}
			}
			if (i==3) {
				for (int j = 12; j <= 15; j++) {
					etList.get(j).setEnabled(true);
					etList.get(j).setFocusable(true);
					etList.get(j).setFocusableInTouchMode(true);
				}
			}
			issubmit = 1;
		}
	}
	/***
	 * 获取界面输入的数据
	 * */
	private boolean getEtData(int i){
		// Checks the row's fields in order: card number, holder, bank, ID. Only the first empty
		// one is reported, and the shared num, name, bank and identity are set only when all four
		// are filled; otherwise they keep earlier values.
		boolean isData=false;
		if (i==1) {
			if (etList.get(4).getText().toString()!= null && !etList.get(4).getText().toString().equals("")) {
				if (etList.get(5).getText().toString()!= null && !etList.get(5).getText().toString().equals("")) {
					if (etList.get(6).getText().toString()!= null && !etList.get(6).getText().toString().equals("")) {
						if (etList.get(7).getText().toString()!= null && !etList.get(7).getText().toString().equals("")) {
							num = etList.get(4).getText().toString();
							name = etList.get(5).getText().toString();
							bank = etList.get(6).getText().toString();
							identity = etList.get(7).getText().toString();
							isData=true;
						} else {
							this.showMsg("身份证号不能为空");
						}
					} else {
						this.showMsg("开户行不能为空");
					}
				} else {
					this.showMsg("开户人不能为空");
				}
			} else {
				this.showMsg("银行卡号不能为空");
			}
		}else

		if (i==2) {
			if (etList.get(8).getText().toString()!= null && !etList.get(8).getText().toString().equals("")) {
				if (etList.get(9).getText().toString()!= null && !etList.get(9).getText().toString().equals("")) {
					if (etList.get(10).getText().toString()!= null && !etList.get(10).getText().toString().equals("")) {
						if (etList.get(11).getText().toString()!= null && !etList.get(11).getText().toString().equals("")) {
							name = etList.get(9).getText().toString();
							num = etList.get(8).getText().toString();
							bank = etList.get(10).getText().toString();
							identity = etList.get(11).getText().toString();
							isData=true;
						} else {
							this.showMsg("身份证号不能为空");
						}
					} else {
						this.showMsg("开户行不能为空");
					}
				} else {
					this.showMsg("开户人不能为空");
				}
			} else {
				this.showMsg("银行卡号不能为空");
			}
		}else

		if (i==3) {
			if (etList.get(12).getText().toString()!= null && !etList.get(12).getText().toString().equals("")) {
				if (etList.get(13).getText().toString()!= null && !etList.get(13).getText().toString().equals("")) {
					if (etList.get(14).getText().toString()!= null && !etList.get(14).getText().toString().equals("")) {
						if (etList.get(15).getText().toString()!= null && !etList.get(15).getText().toString().equals("")) {
							name = etList.get(13).getText().toString();
							num  = etList.get(12).getText().toString();
							bank = etList.get(14).getText().toString();
							identity = etList.get(15).getText().toString();
							isData=true;
						} else {
							this.showMsg("身份证号不能为空");
						}
					} else {
						this.showMsg("开户行不能为空");
					}
				} else {
					this.showMsg("开户人不能为空");
				}
			} else {
				this.showMsg("银行卡号不能为空");
			}
		}
		return isData;
	}
	/***
	 * 提交修改的银行卡信息
	 * */
	private void submit(int i) {
		// An existing slot is updated with its pkCard, but only while issubmit is 1, that is after
		// edit opened a row. A slot past the loaded cards is sent as an add with no pkCard and no
		// edit-mode check; with 2 cards, submit(2) adds.
		if (i<data.size()) {
			pkCard = data.get(i).get("pkCard").toString();
			if (getEtData(i)) {
				if (issubmit == 1) {
					try {
						JSONObject njson = new JSONObject();
						njson.accumulate("pkCard", pkCard);
						njson.accumulate("pkPsndoc", pkPsndoc);
						njson.accumulate("accountName", name);
						njson.accumulate("idCard", identity);
						njson.accumulate("bankName", bank);
						njson.accumulate("bankAccount", num);

						json = new JSONObject();
						json.accumulate("method", "update");
						json.accumulate("bankCard", njson);
						json.accumulate("pkPsndoc", pkPsndoc);
						getData();

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}else{
			if (getEtData(i)) {
				try {
					JSONObject njson = new JSONObject();
					njson.accumulate("pkPsndoc", pkPsndoc);
					njson.accumulate("accountName", name);
					njson.accumulate("idCard", identity);
					njson.accumulate("bankName", bank);
					njson.accumulate("bankAccount", num);

					json = new JSONObject();
					json.accumulate("method", "add");
					json.accumulate("bankCard", njson);
					json.accumulate("pkPsndoc", pkPsndoc);
					getData();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	private void getUser_2(){
		SharedPreferences share = getSharedPreferences("loginUser",MODE_PRIVATE);
		pkPsndoc = share.getString("pkPsndoc", "");
	}	
	private void getData() {
		// Serialises json now, so a later request that replaces the field cannot change what this
		// thread sends.
		final String request = json.toString();
		new Thread(new Runnable() {
			public void run() {

				String result = PubFun.post("WorkerBankInfoManage",request, context);

				// Codes: 0 for no network, 1 for a timeout, 5 for any other reply, which is the
				// only case handleResult parses.
				if ("no".equals(result)) { //无网络
					sendMessage(0, result);
				} else if ("timeout".equals(result)) { //请求超时
					sendMessage(1, result); //未请求到服务器
				} else { //请求到服务器
					sendMessage(5, result);
				}

			}

		}).start();

	}

	/*
	 * 处理返回结果
	 */
	private void handleResult(JSONObject json) {
		try {
			// A missing or non-boolean success value, or a reply that is not JSON, throws, and the catch
			// below says that nothing came from the server.
			if (!(Boolean) json.get("success")) {//未请求到数据
				showMsg(json.getString("msg"));
			} else {//请求到数据
				// 删除成功时返回状态
				if (json.get("msg").equals("删除成功")) {
					showMsg("删除成功");
					//刷新界面
			        for (int i = 0; i < etList.size(); i++) {
			        	etList.get(i).setEnabled(true);
			        	etList.get(i).setFocusable(true);
			        	etList.get(i).setFocusableInTouchMode(true);
			        	etList.get(i).setText("");
					}
			        initGetData();
			    // 保存成功时返回状态
				} else if (json.get("msg").equals("保存成功")) {
					showMsg("保存成功");
					initGetData();
					// 修改成功时返回状态
				} else if (json.get("msg").equals("修改成功")) {
					showMsg("修改成功");
					initGetData();
					//请求到数据
				}else {
					// singleResult and its bankCards entry are read as text and parsed again. A
					// failure part way leaves data as the new, partly filled list and skips
					// setData.
					data = new ArrayList<HashMap<String, Object>>();
					String dataString = json.getString("singleResult");
					JSONObject dataObj = new JSONObject(dataString);
					String bankCards = dataObj.getString("bankCards");
					JSONArray jsonArray = new JSONArray(bankCards);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject oneData = jsonArray.getJSONObject(i);
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("pkCard", oneData.get("pkCard"));
						map.put("num", oneData.get("bankAccount"));
						map.put("name", oneData.get("accountName"));
						map.put("bank", oneData.get("bankName"));
						map.put("identity", oneData.get("idCard"));
						data.add(map);
					}
							setData();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.showMsg("未请求到服务器");
		}
	}
	/*
	 * 处理返回结果
	 */
	private void handleResult0(JSONObject json) {
		//无网络
		PubFun.Msg(context, PubFun.NETWORK);
	}
	/*
	 * 处理返回结果
	 */
	private void handleResult1() {
		//未请求到服务器
		this.showMsg("未请求到服务器");
	}


	/*
	 * 定义处理消息
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// A reply that is not JSON leaves json null; codes 0 and 1 ignore it, and the catch in
			// handleResult reports it.
			JSONObject json = null;
			try {
				json = new JSONObject(msg.obj.toString());

			} catch (Exception e) {
				e.printStackTrace();
			}
			if (msg.what == 0) { //无网络
				handleResult0(json);
			} else if (msg.what == 1){ //未请求到服务器
				handleResult1();
			} else { //请求到服务器信息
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 监听back键，返回个人信息页
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// Back key takes the same exit as iv_abc_back, starting PersonInfoActivity afresh
			// rather than returning a result.
			startActivity(new Intent(AddBankCardActivity.this, PersonInfoActivity.class));
			finish();
			return false;}

		return false;
	}

}
