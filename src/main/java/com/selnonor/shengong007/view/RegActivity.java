/*
 * Collects a worker's registration details on one form, checks each field against format rules,
 * and posts them as JSON to the workerRegistration endpoint on a background thread. Job type,
 * province, city and district come back from picker activities through onActivityResult, told
 * apart by result code. The chosen districts become service-area entries shown in lvServe, with a
 * map from each shown entry to its encoded area string. On submit, getValue reads the inputs, the
 * checks run in order, and userReg builds the payload from those fields and the map. The reply
 * returns to the main thread through mHandler, which dismisses the loading dialog and then either
 * reports an error or opens the login screen.
 */
package com.selnonor.shengong007.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnonor.shengong007.adapter.ServerAdapter;
import com.selnonor.shengong007.util.LoadingDialog;
import com.selnonor.shengong007.util.PubFun;
import com.selnonor.shengong007.util.SysApplication;
import com.selnonor.shengong007.util.utility;
import com.rentatro.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegActivity extends Activity
{

	private Button btnServer; // 添加按钮
	private Button btnMan; // 男
	private Button btnWoman; // 女
	private Button btnReg; // 注册
	private EditText etName; // 姓名
	private EditText etPwd;// 密码
	private EditText etPwdConfirm;// 确认密码
	private EditText etCard; // 身份证号
	private EditText etPhone; // 手机号
	private EditText etPhoneNeed;// 应急电话
	private EditText etBankCard; // 银行卡号
	private EditText etBankName; // 开户名
	private EditText etBank;// 开户行
	private TextView tvJobs; // 工种
	private TextView tvPro; // 省
	private TextView tvCity; // 市
	private TextView tvSqu; // 区
	private ListView lvServe; // 服务区域
	private ImageView ivBack;
	private ImageView ivJobs;
	private ImageView ivPro;
	private ImageView ivCity;
	private ImageView ivSqu;
	/**
	 * Sent as-is in the payload; "0" is the default and is set by the man button, "1" by the woman
	 * button.
	 */
	private String sex = "0"; // 性别
	private ServerAdapter adapter;
	private String pro; // 省
	private String city; // 市
	/**
	 * 以下是获取到的用户信息
	 * */
	private String name; // 姓名
	private String pwd; // 密码
	private String conPwd;// 确认密码
	private String card; // 身份证号
	private String phone; // 手机号
	private String phoneNeed;// 应急电话
	private String bankCard; // 银行卡号
	private String bankName; // 开户名
	private String bank;// 开户行
	/**
	 * Codes from the job picker with their last character cut off; submit stops while this is null
	 * or blank.
	 */
	private String num; // 工种
	/**
	 * Display strings of the chosen service areas, each "province city district " with a trailing
	 * space; the same strings are the keys of map.
	 */
	private ArrayList<String> list;
	private Context context;
	/**
	 * Counts province picker launches and is never reset, so the city pickers open after any
	 * launch even if that picker returned nothing.
	 */
	private int pi; // 控制省为必选
	/**
	 * Counts city picker launches, set back to zero when a city click is refused; the district
	 * pickers refuse to open while it is zero.
	 */
	private int ci; // 控制市为必选
	/**
	 * Set from the province picker result; passed to the city picker and written into each area
	 * string.
	 */
	private String proId;//省份的id
	private String cityId;//城市ID;
	/**
	 * Starts at 1 and grows by one on each add-area click; passed to the city and district pickers
	 * as an extra.
	 */
	private int index=1;
	/**
	 * Rebuilt on each district result: one "proId,province,cityId,city,sid,district" group per
	 * district, each followed by "/"; the add-area handler splits it back into groups in district
	 * order.
	 */
	private String address="";
	/**
	 * Comma-separated ids from the district picker, paired by position with the comma-separated
	 * district names.
	 */
	private String sid;
	/**
	 * Scratch string holding every list entry joined together, used only for the duplicate check
	 * when adding areas.
	 */
	private String all;
	/**
	 * Shown just before the request is sent and dismissed by whichever result handler runs.
	 */
	private LoadingDialog pd;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_reg);
		// Hands this activity to SysApplication's shared instance before the views are set up.
		SysApplication.getInstance().addActivity(this);
		// Views must be bound here before addListener attaches handlers to them.
		initView();
		addListener();
	}

	/**
	 * Binds every widget and resets the picker counters and the service-area list; addListener
	 * relies on these fields being non-null.
	 */
	private void initView()
	{
		btnServer = (Button) findViewById(R.id.btn_addserve);
		btnMan = (Button) findViewById(R.id.btn_man);
		btnWoman = (Button) findViewById(R.id.btn_human);
		btnReg = (Button) findViewById(R.id.btn_reg);
		etName = (EditText) findViewById(R.id.et_name);
		etPwd = (EditText) findViewById(R.id.et_password);
		etPwdConfirm = (EditText) findViewById(R.id.et_password_confirm);
		etCard = (EditText) findViewById(R.id.et_card);
		etPhone = (EditText) findViewById(R.id.et_phone);
		etPhoneNeed = (EditText) findViewById(R.id.et_phone_need);
		etBankCard = (EditText) findViewById(R.id.et_bank_card);
		etBankName = (EditText) findViewById(R.id.et_bank_name);
		etBank = (EditText) findViewById(R.id.et_bank);
		tvJobs = (TextView) findViewById(R.id.tv_jobs);
		tvPro = (TextView) findViewById(R.id.tv_pro);
		tvCity = (TextView) findViewById(R.id.tv_city);
		tvSqu = (TextView) findViewById(R.id.tv_squ);

		lvServe = (ListView) findViewById(R.id.tv_serve);
		ivBack = (ImageView) findViewById(R.id.btn_back);
		ivJobs = (ImageView) findViewById(R.id.iv_jobs);
		ivPro = (ImageView) findViewById(R.id.iv_pro);
		ivCity = (ImageView) findViewById(R.id.iv_city);
		ivSqu = (ImageView) findViewById(R.id.iv_squ);
		list = new ArrayList<String>();
		pi = 0;
		ci = 0;
		pd = new LoadingDialog(this);

	}

	/**
	 * Wires all click handlers; map is created here, before any add-area click can write to it.
	 */
	private void addListener()
	{
		// 注册
		btnReg.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Copies the current text of every input into the fields before any check reads
				// them.
				getValue();
				// 18-character identity number: six digits not starting with 0, a four-digit year
				// not starting with 0, a two-digit month and day, then four digits or three digits
				// and X.
				String cardCheck1 = "^[1-9]\\d{5}[1-9]\\d{3}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])(\\d{3}[xX]|\\d{4})$";
				// 15-character form: eight digits, a two-digit month and day, then three digits or
				// two digits and X.
				String cardCheck2 = "^[1-9]\\d{7}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])(\\d{2}[xX]|\\d{3})$";
				// Optional leading 0, then 13x, 14x, 15x, 17x or 18x and eight more digits:
				// 13812345678 passes, 16612345678 fails.
				String mobileCheck = "^0?((13[0-9])|(15[0-9])|(17[0-9])|(18[0-9])|(14[0-9]))[0-9]{8}$";
				String phoneCheck = "^(1([\\d]{10})|((\\+[0-9]{2,4})?\\(?[0-9]+\\)?-?)?[0-9]{7,8})$";
				// The bank card must be exactly 19 or 16 digits; other lengths such as 18 are
				// rejected.
				String bankCheck1 = "^[0-9]{19}$";
				String bankCheck2 = "^[0-9]{16}$";
				// One to 64 characters in the common CJK ideograph range, so any Latin letter,
				// digit or inner space rejects the trimmed name.
				String nameCheck = "^[\\u4e00-\\u9fa5]{1,64}$";
				Pattern cardPattern1 = Pattern.compile(cardCheck1);
				Pattern cardPattern2 = Pattern.compile(cardCheck2);
				Pattern mobilePattern = Pattern.compile(mobileCheck);
				Pattern bankPattern1 = Pattern.compile(bankCheck1);
				Pattern bankPattern2 = Pattern.compile(bankCheck2);
				Pattern phonePattern = Pattern.compile(phoneCheck);
				Pattern namePattern = Pattern.compile(nameCheck);
				// The checks run in form order and stop at the first failure, so only one message
				// shows per click.
				if (name == null || "".equals(name.trim())||!namePattern.matcher(name.trim()).find()) {
					showMsg("姓名无效,请输入汉字！");
					return;
				}
				// The regex allows up to 64 ideographs; this narrows the limit to 15.
				if (name.trim().length()>15) {
					showMsg("姓名最多可输入15个汉字！");
					return;
				}
				if (pwd == null || "".equals(pwd.trim())) {
					showMsg("密码不能为空！");
					return;
				}
				// Compared without trimming, so a trailing space in only one box counts as a
				// mismatch.
				if (!conPwd.equals(pwd)) {
					showMsg("密码不一致");
					return;
				}

				if (num == null || "".equals(num.trim())) {
					showMsg("请选择工种！");
					return;
				}
				// Counts the rows in the list view, which mirror list, so at least one added area
				// is required.
				if (lvServe.getCount() == 0) {
					showMsg("请添加服务区域");
					return;
				}
				// Either identity-number form is accepted.
				if (card == null || "".equals(card.trim())
						|| !(cardPattern2.matcher(card.trim()).find() || cardPattern1
								.matcher(card.trim()).find())) {
					showMsg("请输入有效的身份证号");
					return;
				}
				if (phone == null || "".equals(phone.trim())
						|| !mobilePattern.matcher(phone.trim()).find()) {
					showMsg("请输入正确手机号");
					return;
				}
				// An eleven-digit mobile starting with 1, or a landline of 7 or 8 digits with an
				// optional country and area code; nothing else around it.
				if (phoneNeed == null || "".equals(phoneNeed.trim())
						|| !phonePattern.matcher(phoneNeed.trim()).find()) {
					showMsg("请输入正确应急电话");
					return;
				}
				// Because && binds tighter than ||, this reads: blank, or matching neither the
				// 19-digit nor the 16-digit pattern.
				if (bankCard == null || "".equals(bankCard.trim())
						|| !(bankPattern1.matcher(bankCard.trim()).find())
						&& !bankPattern2.matcher(bankCard.trim()).find()) {
					showMsg("请输入有效银行卡号");
					return;
				}
				if (bankName == null || "".equals(bankName.trim())) {
					showMsg("请输入开户名");
					return;
				}
				if (bank == null || "".equals(bank.trim())) {
					showMsg("请输入开户行");
					return;
				}
				// The dialog stays up until the reply comes back through mHandler, which dismisses it.
				pd.show();
				userReg();
			}

		});
		// 男按钮
		btnMan.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The selected button turns orange and the other grey.
				btnMan.setBackgroundColor(Color.rgb(242, 150, 0));
				btnWoman.setBackgroundColor(Color.rgb(153, 153, 153));
				sex = "0";
			}
		});
		// 女按钮
		btnWoman.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				btnMan.setBackgroundColor(Color.rgb(153, 153, 153));
				btnWoman.setBackgroundColor(Color.rgb(242, 150, 0));
				sex = "1";
			}
		});
		ivBack.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opens the login screen without finishing this one.
				Intent intent = new Intent(RegActivity.this, LoginActivity.class);
				startActivity(intent);
			}
		});
		tvJobs.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Request code 10; onActivityResult tells this reply apart by its result code 5,
				// not by this code.
				Intent intent = new Intent(RegActivity.this, JobsActivity.class);
				startActivityForResult(intent, 10);
			}
		});
		ivJobs.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(RegActivity.this, JobsActivity.class);
				startActivityForResult(intent, 10);
			}
		});
		tvPro.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(RegActivity.this, ProvinceActivity.class);
				// pi counts launches, not choices; the province result arrives later with result
				// code 6.
				startActivityForResult(intent, 10000);
				pi++;
			}
		});
		ivPro.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(RegActivity.this, ProvinceActivity.class);
				startActivityForResult(intent, 10000);
				pi++;
			}
		});
		tvCity.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Incremented before the province check and set back to zero if that check fails,
				// so a refused click leaves the districts locked.
				ci++;
				if (pi == 0) {
					showMsg("请先选择省份");
					ci = 0;

				} else {
					Intent intent = new Intent(RegActivity.this, CityActivity.class);
					// Passes the chosen province id, which is still null if the province picker
					// has not returned yet.
					intent.putExtra("proId", proId);
					intent.putExtra("index", index);
					startActivityForResult(intent,10001);
				}
			}
		});
		ivCity.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ci++;
				if (pi == 0) {
					showMsg("请先选择省份");
					ci = 0;

				} else {
					Intent intent = new Intent(RegActivity.this, CityActivity.class);
					intent.putExtra("proId", proId);
					intent.putExtra("index", index);
					startActivityForResult(intent,10001);
				}
			}
		});
		tvSqu.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opens only after a city picker has been launched at least once.
				if (ci == 0) {
					showMsg("请先选择市");
				} else {
					Intent intent = new Intent(RegActivity.this, SquActivity.class);
					intent.putExtra("cityId", cityId);
					intent.putExtra("index", index);
					startActivityForResult(intent,10001);
				}
			}
		});
		lvServe.setOnItemClickListener(new OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int i, long id)
			{
				// The tapped row's text is removed from list, then the adapter is rebuilt and the
				// list resized; the map entry stays but is not read, because userReg walks only
				// the rows still shown.
				TextView serve = (TextView) parent.getChildAt(i).findViewById(
						R.id.item_tv);
				list.remove(serve.getText().toString());
				adapter = new ServerAdapter(RegActivity.this, list);
				lvServe.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				utility.setListViewHeightBasedOnChildren(lvServe);
			}
		});
		ivSqu.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (ci == 0) {
					showMsg("请先选择市");
				} else {
					Intent intent = new Intent(RegActivity.this, SquActivity.class);
					intent.putExtra("cityId", cityId);
					intent.putExtra("index", index);
					startActivityForResult(intent,10001);
				}
			}
		});
		map=new HashMap<String,String>();
		// 添加服务区域
		btnServer.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// index grows on every click, even one rejected below.
				index++;
				// All three levels must be filled; a new province or city result clears the lower
				// levels, so they must be picked again.
				if(TextUtils.isEmpty(tvPro.getText())||TextUtils.isEmpty(tvCity.getText())||TextUtils.isEmpty(tvSqu.getText())){
					showMsg("服务区域无效，不能为空");
					return;
				}
				// First add, so no duplicate check. Districts and address groups pair by position:
				// squ "A,B" with address "g1/g2/" gives A mapped to "g1;" and B mapped to "g2;".
				if(list.size()==0){
					
					String[] qu=tvSqu.getText().toString().split(",");
					String [] addresses=address.split("/");
					for(int i=0;i<qu.length;i++){
						list.add(tvPro.getText() + " " + tvCity.getText() + " "+qu[i]+" ");
						map.put(tvPro.getText() + " " + tvCity.getText() + " "+qu[i]+" ",addresses[i]+";");
						// The adapter is rebuilt and the list resized on each pass; the last pass
						// leaves every entry shown.
						adapter=new ServerAdapter(RegActivity.this, list);
						lvServe.setAdapter(adapter);
						utility.setListViewHeightBasedOnChildren(lvServe);
						adapter.notifyDataSetChanged();
					}
					
					return;
				}
				all="";
				for(int i=0;i<list.size();i++){
					all+=list.get(i);
				}
				String[] qu=tvSqu.getText().toString().split(",");
				// If any one district already appears, the whole batch is rejected. The match is
				// by whole entry (with its trailing space) over all entries joined together.
				for(String s:qu){
					if(all.contains(tvPro.getText() + " " + tvCity.getText() + " "+s+" ")){
						showMsg("已存在"+tvPro.getText() + " " + tvCity.getText() + " "+s);
						return;
					}
				}
				
				// Same pairing as the first add; reached only when none of the new districts is
				// already present.
				String [] addresses=address.split("/");
				for(int i=0;i<qu.length;i++){
					list.add(tvPro.getText() + " " + tvCity.getText() + " "+qu[i]+" ");
					map.put(tvPro.getText() + " " + tvCity.getText() + " "+qu[i]+" ",addresses[i]+";");
					adapter=new ServerAdapter(RegActivity.this, list);
					lvServe.setAdapter(adapter);
					utility.setListViewHeightBasedOnChildren(lvServe);
					adapter.notifyDataSetChanged();	
				}
			}
		});

	}

	
	/**
	 * Maps each display string to its address group with ";" appended; userReg joins the values
	 * for the rows still in the list.
	 */
	Map<String,String> map;
	/**
	 * Tells the pickers apart by resultCode alone: 5 job, 6 province, 7 city, 8 district. Any
	 * other code, such as a cancelled picker, changes nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == 5) {
			String gongzhong = data.getExtras().getString("tv");
			// Cuts the last character from both the name text and the code string; an empty string
			// here would throw.
			gongzhong = gongzhong.substring(0, gongzhong.length() - 1);
			num = data.getExtras().getString("num");
			num = num.substring(0, num.length() - 1);
			tvJobs.setText(gongzhong);
		} else if (resultCode == 6) {
			 pro = data.getExtras().getString("province");
			 proId = data.getExtras().getString("proid");
			tvPro.setText(pro);
			// A new province makes the shown city and district stale, so both are cleared.
			tvCity.setText("");
			tvSqu.setText("");
		} else if (resultCode == 7) {
			city=data.getExtras().getString("city");
			cityId=data.getExtras().getString("cityId");
			tvCity.setText(city);
			tvSqu.setText("");
		} else if (resultCode == 8) {
			String squ=data.getExtras().getString("squ");
			sid=data.getExtras().getString("sid");
			tvSqu.setText(squ);
			// Rebuilt from scratch with the province and city last returned: districts "A,B" with
			// ids "1,2" give "P,pro,C,city,1,A/P,pro,C,city,2,B/".
			address="";
			String [] squs=squ.split(",");
			String []sids=sid.split(",");
			for(int i=0;i<squs.length;i++){
				address+=proId+","+pro+","+cityId+","+city+","+sids[i]+","+squs[i]+"/";
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/*
	 * 显示陈述 @param text
	 */
	private void showMsg(String text)
	{
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/*
	 * 获取注册信息
	 */
	private void getValue()
	{
		name = etName.getText().toString();
		pwd = etPwd.getText().toString();
		conPwd = etPwdConfirm.getText().toString();
		card = etCard.getText().toString();
		phone = etPhone.getText().toString();
		phoneNeed = etPhoneNeed.getText().toString();
		bankCard = etBankCard.getText().toString();
		bankName = etBankName.getText().toString();
		bank = etBank.getText().toString();
	}

	/*
	 * 工人请求用户注册接口
	 */
	private void userReg()
	{
		// Builds the payload from the fields getValue filled and sends it off the main thread,
		// since PubFun.post hands back the reply as its return value.
		final JSONObject json = new JSONObject();
		try
		{
			// accumulate on a fresh key just stores the value; "edit" is 0 on every registration.
			json.accumulate("edit", 0);
			json.accumulate("username",name);
			json.accumulate("phone",phone);
			json.accumulate("password",pwd);
			json.accumulate("comfirpassword",conPwd);
			json.accumulate("company",PubFun.COMPANY);
			String area="";
			// Walks the rows in list order and concatenates their map values.
			for(int i=0;i<lvServe.getCount();i++){
				area+=map.get(lvServe.getItemAtPosition(i).toString());
			}
			// Each map value ends in ";", so the last character is cut. The list is never empty
			// here because the submit handler requires at least one service area; an empty area
			// would make substring throw.
			json.accumulate("area",area.substring(0,area.length()-1));
			json.accumulate("gongzhong",num);
			json.accumulate("banknum",bankCard);
			json.accumulate("personid",card);
			json.accumulate("needphone",phoneNeed);
			json.accumulate("bankaddr",bank);
			json.accumulate("bankuname",bankName);
			json.accumulate("sex",sex);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// A reply of exactly "no" is sent as message 0; anything else, including an error
				// body, as message 1.
				final String r = PubFun.post("workerRegistration", json.toString(), context);
				if ("no".equals(r))
					sendMessage(0, r);
				else
					sendMessage(1, r);
			}
		}).start();

	}

	/**
	 * Built on the main thread with the default constructor, so messages from the worker thread
	 * are handled there and may touch views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			JSONObject json = null;
			try
			{
				// A reply that is not JSON, such as "no", leaves json null. handleResult0 never
				// reads it; any other such reply means nothing came from the server.
				json = new JSONObject(msg.obj.toString());
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			// what 0 means the "no" reply and is treated as a network error whatever the parse
			// gave.
			if (msg.what == 0)
			{
				handleResult0(json);
			} else if (json == null)
			{
				pd.dismiss();
				showMsg("未请求到服务器");
			} else
			{
				handleResult(json);
			}
		}
	};

	/*
	 * 网络连接错误时的调用
	 */
	private void handleResult0(JSONObject json)
	{
		// Ignores its argument; dismisses the dialog and shows PubFun's network message.
		pd.dismiss();
		PubFun.Msg(context, PubFun.NETWORK);
	}

	/*
	 * 服务器返回信息都调用该方法
	 */
	private void handleResult(JSONObject json)
	{
		// Dismissed first, so the dialog goes away even when a key is missing and the catch runs.
		pd.dismiss();
		try
		{
			System.out.println(json.toString());
			String station = json.getString("success");
			// success is read as a string, so a JSON boolean true also compares equal to "true".
			if ("true".equals(station))
			{
				showMsg("注册成功!");
				Intent intent = new Intent(RegActivity.this, LoginActivity.class);
				startActivity(intent);
				// Finishing removes the form from the back stack once login has opened.
				RegActivity.this.finish();
			} else
			{
				String msg = json.getString("msg");
				showMsg(msg);
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/*
	 * 向Handler发送一条消息
	 */
	private void sendMessage(int result, Object o)
	{
		// Message.obtain reuses a pooled message rather than allocating one.
		Message msg = Message.obtain();
		msg.what = result;
		msg.obj = o;
		mHandler.sendMessage(msg);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes on the first back press only, ignoring auto-repeat; returning false passes
		// every key on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.finish();
		}
		return false;
	}
}
