/*
 * Loads a worker's profile from the server, fills the form with it, lets the user change
 * passwords, phones, trades and service areas, checks the input and posts the changes back.
 * onCreate calls initView, which calls initEdit to post "editWorkerAction" on a background thread.
 * Each reply goes through sendMessage to mHandler on the main thread and then to a handleResult
 * method. Picker activities report back through onActivityResult, and the add button turns the
 * picked districts into rows. Two structures must stay in step: list holds the display strings of
 * the rows, and map maps each string to the segment that userEdit sends as "area".
 */
package com.selnonor.shengong007.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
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
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditPersonInfoActivity extends Activity {
	private Button btnServer, btnMan, btnWoman, btnEdit;
	private EditText etName, etPwd, etPwdConfirm, etCard, etPhone,
			etPhoneNeed, etBankCard, etBankName, etBank;
	private TextView tvJobs, tvPro, tvCity, tvSqu, tvEdit;
	private ListView lvServe;
	private String name, pwd, conPwd, card, phone, phoneNeed, bankCard,
			bankName, bank, all;
	private String jobs = "", sex = "0", pro, proId, city, cityId, sid;
	private ImageView ivBack, ivJobs, ivPro, ivCity, ivSqu;
	private LoadingDialog pd;
	/**
	 * Sent as the "index" extra to the city and district pickers; it grows on every add-area
	 * click, even a click that fails the checks.
	 */
	private int index = 1;
	int count = 0;
	/**
	 * num holds the selected trade values sent as "gongzhong". address holds one '/'-ended segment
	 * per picked district, each "proId,pro,cityId,city,sid,squ".
	 */
	private String num = "", address = "";
	private ArrayList<String> list;
	private ServerAdapter adapter;
	private Context context;
	private int sum = 0;
	private String pkPsndoc;
	/**
	 * 18-character ID: six digits not starting with 0, a four-digit year not starting with 0,
	 * month 01-12, a two-digit day, then three digits and a final digit or X.
	 */
	String cardCheck1 = "^[1-9]\\d{5}[1-9]\\d{3}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])(\\d{3}[xX]|\\d{4})$";
	/**
	 * 15-character ID: eight digits not starting with 0, month, day, then two digits and a digit
	 * or X, or three digits.
	 */
	String cardCheck2 = "^[1-9]\\d{7}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])(\\d{2}[xX]|\\d{3})$";
	/**
	 * Eleven-digit mobile with a 13, 14, 15 or 18 prefix and an optional leading 0, for example
	 * 13812345678.
	 */
	String mobileCheck = "^0?((13[0-9])|(15[0-9])|(18[0-9])|(14[0-9]))[0-9]{8}$";
	/**
	 * Either 1 followed by ten digits, or a landline of 7-8 digits with an optional +country code
	 * and area code, for example (010)-12345678.
	 */
	String phoneCheck="^(1([\\d]{10})|((\\+[0-9]{2,4})?\\(?[0-9]+\\)?-?)?[0-9]{7,8})$";
	/**
	 * Bank card numbers must be exactly 19 digits (bankCheck1) or exactly 16 digits (bankCheck2).
	 */
	String bankCheck1 = "^[0-9]{19}$";
	String bankCheck2 = "^[0-9]{16}$";
	/**
	 * Parallel arrays: add/value hold the display labels and raw segments of the loaded work
	 * areas, and gongzhong/gzValue hold the trade texts and values.
	 */
	private String[] add,value,gongzhong,gzValue;
	/**
	 * Keys are the row strings in list, and values are the area segments ending in ';'.
	 */
	HashMap<String, String> map = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_reg);
		SysApplication.getInstance().addActivity(this);
		// Defaults to 0 when the caller passes no "count" extra; onResume raises it.
		count = getIntent().getIntExtra("count", 0);
		pd = new LoadingDialog(this);
		// initView starts the network load, but its reply is delivered through the main-thread
		// handler after onCreate returns, so the listeners added below already exist.
		initView();
		// The layout is activity_reg, so after initView the button and title are relabelled with
		// the change wording.
		btnEdit.setText("变 更");
		tvEdit.setText("变更信息");
		addListener();

	}

	private void initView() {
		// The stored id, or "" when none is saved, is sent as user_id to load the profile and as
		// pkPsndoc on submit.
		pkPsndoc = getSharedPreferences("loginUser", MODE_PRIVATE).getString(
				"pkPsndoc", "");
		btnServer = (Button) findViewById(R.id.btn_addserve);
		btnMan = (Button) findViewById(R.id.btn_man);
		btnWoman = (Button) findViewById(R.id.btn_human);
		btnEdit = (Button) findViewById(R.id.btn_reg);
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
		tvEdit = (TextView) findViewById(R.id.tv_edit);
		ivBack = (ImageView) findViewById(R.id.btn_back);
		ivJobs = (ImageView) findViewById(R.id.iv_jobs);
		ivPro = (ImageView) findViewById(R.id.iv_pro);
		ivCity = (ImageView) findViewById(R.id.iv_city);
		ivSqu = (ImageView) findViewById(R.id.iv_squ);
		list = new ArrayList<String>();
		// Name, ID card and bank fields can't be edited. They hold only server values, yet the
		// submit checks still run on them.
		etName.setEnabled(false);
		etCard.setEnabled(false);
		etBankCard.setEnabled(false);
		etBankName.setEnabled(false);
		etBank.setEnabled(false);

		initEdit();
	}

	private void addListener() {// 添加控件监听
		btnEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Copies every field into the string members before the checks below read them.
				getValue();

				Pattern cardPattern1 = Pattern.compile(cardCheck1);
				Pattern cardPattern2 = Pattern.compile(cardCheck2);
				Pattern mobilePattern = Pattern.compile(mobileCheck);
				Pattern bankPattern1 = Pattern.compile(bankCheck1);
				Pattern bankPattern2 = Pattern.compile(bankCheck2);
				Pattern phonePattern=Pattern.compile(phoneCheck);
				// The checks run in order and stop at the first failure, which shows a toast. The
				// password confirmation must match the password exactly, without trimming.
				if (name == null) {
					showMsg("用户名无效！");
				} else if (name.trim().length() > 15) {
					showMsg("姓名最多可输入15个汉字！");
				} else if (pwd == null || "".equals(pwd.trim())) {
					showMsg("密码不能为空！");
				} else if (!conPwd.equals(pwd)) {
					showMsg("密码不一致");
				} else if (num == null || "".equals(num.trim())) {
					showMsg("请选择工种！");
				} else if (lvServe.getCount() == 0) {
					showMsg("请添加服务区域");
				} else if (list.size() > 15) {
					showMsg("所选服务区域不能超过15个!");
				} else if (card == null || "".equals(card.trim())
						|| (!(cardPattern2.matcher(card).find() || cardPattern1.matcher(card)
										.find()))) {
					showMsg("请输入有效的身份证号");

				} else if (phone == null || "".equals(phone.trim())
						||!mobilePattern.matcher(phone).find()) {
					showMsg("请输入正确手机号");

				} else if(phoneNeed == null || "".equals(phoneNeed.trim())
						|| (!phonePattern.matcher(phoneNeed).find())) {

					showMsg("请输入正确应急电话");

				}  else if (bankCard == null || "".equals(bankCard.trim())
						|| (!(bankPattern1.matcher(bankCard).find() || bankPattern2
										.matcher(bankCard).find()))) {

					showMsg("请输入有效银行卡号");

				} else {
					// The dialog stays up until handleResult0 or handleResult2 dismisses it.
					pd.show();
					userEdit();
				}
			}
		});

		// The back arrow opens the info screen anew and finishes this one.
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(EditPersonInfoActivity.this,
						PersonInfoActivity.class);
				startActivity(intent);
				finish();
			}
		});

		// The request code is never checked; onActivityResult branches only on the picker's result
		// code.
		tvJobs.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(EditPersonInfoActivity.this,
						JobsActivity.class);
				startActivityForResult(intent, 10);
			}
		});
		ivJobs.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(EditPersonInfoActivity.this,
						JobsActivity.class);
				startActivityForResult(intent, 10);
			}
		});

		tvPro.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(EditPersonInfoActivity.this,
						ProvinceActivity.class);
				startActivityForResult(intent, 10000);
			}
		});
		ivPro.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(EditPersonInfoActivity.this,
						ProvinceActivity.class);
				startActivityForResult(intent, 10000);
			}
		});
		// Removes the tapped row's text from list by value. The map entry stays, but userEdit
		// reads map only for rows still shown. The adapter is rebuilt and the height recomputed
		// because the ListView is sized to all its rows.
		lvServe.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				TextView tv = (TextView) parent.getChildAt(position).findViewById(
						R.id.item_tv);
				list.remove(tv.getText().toString());
				adapter = new ServerAdapter(EditPersonInfoActivity.this, list);
				lvServe.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				utility.setListViewHeightBasedOnChildren(lvServe);
			}
		});
		// The city and district pickers both use request code 10001; the city picker gets the
		// current proId and the district picker the current cityId.
		tvCity.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(EditPersonInfoActivity.this,
						CityActivity.class);
				intent.putExtra("proId", proId);
				intent.putExtra("index", index);
				startActivityForResult(intent, 10001);
			}
		});
		ivCity.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(EditPersonInfoActivity.this,
						CityActivity.class);
				intent.putExtra("proId", proId);
				intent.putExtra("index", index);
				startActivityForResult(intent, 10001);
			}
		});

		tvSqu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(EditPersonInfoActivity.this,
						SquActivity.class);
				intent.putExtra("cityId", cityId);
				intent.putExtra("index", index);
				startActivityForResult(intent, 10001);

			}
		});
		ivSqu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(EditPersonInfoActivity.this,
						SquActivity.class);
				intent.putExtra("cityId", cityId);
				intent.putExtra("index", index);
				startActivityForResult(intent, 10001);

			}
		});
		// All three pickers must show a value. The comma-split districts and the '/'-split address
		// segments come from the same onActivityResult pass, so qu[i] pairs with addresses[i]. For
		// example, districts "A,B" with address "p,P,c,C,1,A/p,P,c,C,2,B/" add the row "P C A ",
		// which maps to "p,P,c,C,1,A;".
		btnServer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				index++;
				if ((TextUtils.isEmpty(tvPro.getText()))
						|| TextUtils.isEmpty(tvCity.getText())
						|| TextUtils.isEmpty(tvSqu.getText())) {
					showMsg("服务区域无效，不能为空");
					return;
				} else {
					if (list.size() == 0) {
						String[] qu = tvSqu.getText().toString().split(",");
						String[] addresses=address.split("/");
						for (int i = 0; i < qu.length; i++) {
							
							list.add(tvPro.getText() + " " + tvCity.getText()
									+ " " + qu[i] + " ");
							map.put(tvPro.getText() + " " + tvCity.getText()
									+ " " + qu[i] + " "
									, addresses[i]+";");
							adapter = new ServerAdapter(
									EditPersonInfoActivity.this, list);
							lvServe.setAdapter(adapter);
							
							utility.setListViewHeightBasedOnChildren(lvServe);
							adapter.notifyDataSetChanged();
						}
						return;
					} else {//list.size()!=0
						
						// All rows are joined and searched for each new row string. If any picked
						// district is already present, the whole batch is refused.
						all = "";
						for (int i = 0; i < list.size(); i++) {
							all += list.get(i);
						}
						String[] qu = tvSqu.getText().toString().split(",");
						for (String e : qu) {
							if (all.contains(tvPro.getText() + " "
									+ tvCity.getText() + " " + e + " ")) {
								showMsg("已存在" + tvPro.getText() + " "
										+ tvCity.getText() + " " + e);
								return;
							}
						}
						
						String[] addresses=address.split("/");
						for (int i = 0; i < qu.length; i++) {
							
							list.add(tvPro.getText() + " " + tvCity.getText()
									+ " " + qu[i] + " ");
							map.put(tvPro.getText() + " " + tvCity.getText()
									+ " " + qu[i]+" "
									, addresses[i]+";");
							adapter = new ServerAdapter(
									EditPersonInfoActivity.this, list);
							lvServe.setAdapter(adapter);
							utility.setListViewHeightBasedOnChildren(lvServe);
							adapter.notifyDataSetChanged();
						}
						return;
					}
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The trade picker returns result code 5. Both "tv" and "num" lose their last character, a
		// trailing separator, before use.
		if (resultCode == 5) {
			String gongzhong = data.getExtras().getString("tv");
			gongzhong = gongzhong.substring(0, gongzhong.length() - 1);
			num = data.getExtras().getString("num");
			num = num.substring(0, num.length() - 1);
			tvJobs.setText(gongzhong);
		} else if (resultCode == 6) {
			// A new province clears the city and district, which depend on it.
			pro = data.getExtras().getString("province");
			proId = data.getExtras().getString("proid");
			tvPro.setText(pro);
			tvCity.setText("");
			tvSqu.setText("");
		} else if (resultCode == 7) {
			// A new city clears only the district.
			city = data.getExtras().getString("city");
			cityId = data.getExtras().getString("cityId");
			tvCity.setText(city);
			tvSqu.setText("");
		} else if (resultCode == 8) {
			// "squ" and "sid" are parallel comma lists, combined with the current province and
			// city ids into one address segment per district.
			String squ = data.getExtras().getString("squ");
			sid = data.getExtras().getString("sid");
			tvSqu.setText(squ);
			address="";
			String[] squs = squ.split(",");
			String[] sids = sid.split(",");
			for (int i = 0; i < squs.length; i++) {
				address += proId + "," + pro + "," + cityId + "," + city + ","
						+ sids[i] + "," + squs[i] + "/";
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showMsg(String s) {
		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
	}

	private void getValue() {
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

	private void userEdit() {
		// Collects every form value and the service areas into the JSON sent to
		// "workerRegistration".
		final JSONObject json = new JSONObject();
		try {
			json.accumulate("edit", 1);
			json.accumulate("username", name);
			json.accumulate("phone", phone);
			json.accumulate("password", pwd);
			json.accumulate("comfirpassword", conPwd);
			json.accumulate("company", PubFun.COMPANY);
			String area = "";
			// Joins the map segments of all rows in display order, then drops the final ';'. Two
			// rows give "x;y". The checks have already required at least one row.
			for (int i = 0; i < lvServe.getCount(); i++) {
				area += map.get(lvServe.getItemAtPosition(i).toString());
			}
			json.accumulate("area",
					area.subSequence(0, area.length() - 1));
			json.accumulate("gongzhong", num);
			json.accumulate("banknum", bankCard);
			json.accumulate("personid", card);
			json.accumulate("needphone", phoneNeed);
			json.accumulate("bankaddr", bank);
			json.accumulate("bankuname", bankName);
			json.accumulate("sex", sex);
			json.accumulate("pkPsndoc", pkPsndoc);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A reply of "no" becomes message 0; every other reply becomes 2. In the handler a
		// non-JSON reply such as "timeout" parses to null and goes to handleResult3.
		new Thread(new Runnable() { // 开启一个子线程获取服务器端数据
					public void run() {
						String r = PubFun.post("workerRegistration", json.toString(),
								context);
						if ("no".equals(r)) {
							sendMessage(0, r);

						} else {
							sendMessage(2, r);
						}

					}
				}).start();

	}

	/**
	 * The response body is ignored; the dialog closes and the network message shows.
	 */
	private void handleResult0(JSONObject json) {
		pd.dismiss();
		PubFun.Msg(context, PubFun.NETWORK);
	}

	/**
	 * Requests the profile. Replies of "no", "timeout" and "cannotConnection" map to messages 0, 3
	 * and 4; anything else becomes 1 and is handled by handleResult.
	 */
	private void initEdit() {
		final JSONObject json = new JSONObject();
		try {
			json.accumulate("user_id", pkPsndoc);
			pd.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		new Thread(new Runnable() { // 开启一个子线程获取服务器端数据
					public void run() {
						String r = PubFun.post("editWorkerAction", json.toString(),
								context);
						if ("no".equals(r)) {
							sendMessage(0, r);
						} else if ("timeout".equals(r)) {
							sendMessage(3, r);
						} else if ("cannotConnection".equals(r)) {
							sendMessage(4, r);
						} else {
							sendMessage(1, r);
						}

					}
				}).start();
	}

	/**
	 * The reply's singleResult holds mpPsndoc, a JSON string, and gongzhong, a JSON array string
	 * of {text,value} entries.
	 */
	private void handleResult(JSONObject json) {

		try {
			if (json.toString().equals("") || json.toString() == null) {
				return;
			}
			JSONObject o = json.getJSONObject("singleResult");
			pd.dismiss();
			String mpPsndoc = o.getString("mpPsndoc");
			JSONObject psndoc = new JSONObject(mpPsndoc);
			String stgongz=o.getString("gongzhong");
			JSONArray arr=new JSONArray(stgongz);
			int length=arr.length();
			gongzhong=new String[length];
			gzValue=new String[length];
			for(int i=0;i<length;i++){
				JSONObject j=arr.getJSONObject(i);
				String text=j.getString("text");
				String value=j.getString("value");
				gongzhong[i]=text;
				gzValue[i]=value;
			}
			name = psndoc.getString("psnname");
			pwd = psndoc.getString("password");
			 jobs = psndoc.getString("worklimit");
			String [] gzjobs=jobs.split(",");
			String [] jobsCopy=new String[gongzhong.length];
			// Every trade text in the comma-split worklimit that matches a gongzhong text adds
			// that entry's value plus "/". With worklimit "A,C" and entries A=1, B=2, C=3, num
			// becomes "1/3/".
			for(int l=0;l<gzjobs.length;l++){
				jobsCopy[l]=gzjobs[l];
			}
			for(int j=0;j<gongzhong.length;j++){
				for(int k=0;k<gzjobs.length;k++){
					if(jobsCopy[k].equals(gongzhong[j])){
						
						num+=gzValue[j]+"/";
					}
				}
			}
			// Work areas are ';'-separated id/name segments, and value keeps them raw. For labels,
			// digits become spaces, commas go and the first character is dropped, so
			// "11,P,22,C,33,D" gives the label "P C D" mapped to "11,P,22,C,33,D;".
			address=psndoc.getString("workarea");
			if(address!=null&&!"".equals(address)){
			value=address.split(";");
			address=address.replaceAll("\\d+", " ");
			address=address.replaceAll(",", "");
			address=address.substring(1,address.length());
			add = address.split(";");
			address=" ";
			for(int n=0;n<add.length;n++){
				
				list.add(add[n]);		
				map.put(add[n], value[n]+";");
			}
			adapter = new ServerAdapter(EditPersonInfoActivity.this, list);
			lvServe.setAdapter(adapter);
			
			utility.setListViewHeightBasedOnChildren(lvServe);
			adapter.notifyDataSetChanged();
			}
			card = psndoc.getString("identityid");
			 sex = psndoc.getString("sex");
			 phone = psndoc.getString("phone");
			 phoneNeed = psndoc.getString("emengencyphone");
			bankCard = psndoc.getString("workbankcode");
			bankName= psndoc.getString("bankuname");
			bank = psndoc.getString("workbank");

			etName.setText(name);
			etPwd.setText(pwd);
			etPwdConfirm.setText(pwd);
			// The raw worklimit text is shown, not the matched values.
			tvJobs.setText(jobs);
			etCard.setText(card);
			// A null or "0" sex highlights the first button; any other value highlights the
			// second. sex is normalised to "0" or "1" for submit.
			if (sex == null || "0".equals(sex)) {
				btnMan.setBackgroundColor(0xfff29600);
				btnWoman.setBackgroundColor(0xff999999);
				sex = "0";
			} else {
				btnMan.setBackgroundColor(0xff999999);
				btnWoman.setBackgroundColor(0xfff29600);
				sex = "1";
			}
			etPhone.setText(phone);
			etPhoneNeed.setText(phoneNeed);
			etBankCard.setText(bankCard);
			etBankName.setText(bankName);
			etBank.setText(bank);

		} catch (JSONException e) {
			e.printStackTrace();
			pd.dismiss();
		}
	}

	/**
	 * Handles a timeout, and any reply that failed to parse as JSON.
	 */
	private void handleResult3() {

		pd.cancel();
		showMsg("未请求到服务器");
	}

	private void handleResult4() {

		pd.cancel();
		showMsg("连接失败");
	}

	/**
	 * A "success" of "true" returns to the info screen; any other value shows the server's "msg".
	 */
	private void handleResult2(JSONObject json) {
		Intent intent;

		try {
			String station = json.getString("success");
			pd.dismiss();

			if ("true".equals(station)) {
				showMsg("变更成功!");
				intent = new Intent(this, PersonInfoActivity.class);
				startActivity(intent);
				finish();
			} else {
				String msg = json.getString("msg");
				showMsg(msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Hands a worker-thread result to mHandler, so the handleResult methods run on the main
	 * thread.
	 */
	private void sendMessage(int what, Object obj) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = obj;
		mHandler.sendMessage(msg);
	}

	/**
	 * Each reply is parsed as JSON first. Codes 0, 3 and 4 are handled whatever the parse gives,
	 * code 1 needs valid JSON, and any other code with null JSON counts as a failed request.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			JSONObject json = null;
			try {
				json = new JSONObject(msg.obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (msg.what == 0) {
				handleResult0(json);
			} else if (msg.what == 1 && json != null) {
				handleResult(json);

			} else if (msg.what == 3) {
				handleResult3();
			} else if (msg.what == 4) {
				handleResult4();
			} else if (json == null) {
				handleResult3();
			} else {
				handleResult2(json);
			}
		}
	};

	/**
	 * count starts from the intent extra and rises by one on each resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		++count;
	}

	/**
	 * Back behaves like the back arrow. The method returns false for every key, and super is never
	 * called.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, PersonInfoActivity.class);
			startActivity(intent);
			finish();
		}

		return false;
	}

}
