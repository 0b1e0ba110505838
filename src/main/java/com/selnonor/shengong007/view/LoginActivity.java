/*
 * Signs a worker in: it fills the phone and password fields and the two checkboxes from the
 * private "loginUser" preferences, may log in automatically, and sends the credentials to the
 * "workerLogin" endpoint on a background thread. The thread turns the reply into a message code
 * that mHandler handles on the UI thread. That handler shows an error toast or, on success, stores
 * the worker's identity and session flags in the same preferences, starts push, and opens the
 * notice or menu screen. All persisted state, including the install counter, lives in that one
 * preferences file.
 */
package com.selnonor.shengong007.view;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.selnonor.shengong007.util.LoadingDialog;
import com.selnonor.shengong007.util.PubFun;
import com.selnonor.shengong007.util.SysApplication;
import com.selnonor.shengong007.util.Utils;
import com.rentatro.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	private EditText etPhone;
	private EditText etPassword;
	private Button btnLogin;
	private Button btnReg;
	private TextView tvForgetpwd;

	private CheckBox checkRem;
	private CheckBox checkAuto;
	private Context context;
	private Boolean flag;
	/**
	 * Values stored under the checkRem and checkAuto preference keys; getPassword compares saved
	 * values against them, so changing them breaks reading of data already stored.
	 */
	private int CHECKED = 1;
	private int UNCHECKED = 0;
	/**
	 * Default for the install counter; a stored value equal to it means the app has not run since
	 * the preferences were last cleared.
	 */
	private int FIRST=1;

	/**
	 * Holds the counter read by getInstall; it is only meaningful after that call in initView.
	 */
	private int install=0;

	private TextView tfunc;
	private String phoneStr;
	private String passwordStr;
	private LoadingDialog pd;

	private String url = "http://files.example/newapp/app_files";

	NotificationManager manager;
	
	private String apkUrl = url + "/shengong007.apk";
	
    //下载apk保存到本地的路径
	private static final String savePath = "/sdcard/updatedemo/";
    private static final String saveFileName = savePath + "shengong007.apk";
	
	/**
	 * Created as a field on the UI thread, so handleMessage runs there and may touch views and the
	 * dialog. A reply that is not JSON leaves json null. Codes 0, 3 and 4 ignore the payload,
	 * while any other code with unparsable text is reported like a timeout. Example: the thread
	 * sends (2, "<html>"), parsing fails, and handleResult3 runs.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			JSONObject json = null;
			try {
				json = new JSONObject(msg.obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (msg.what == 0) {
				handleResult2(json);
			} else if (msg.what == 3) {
				handleResult3();
			} else if (msg.what == 4) {
				handleResult4();
			} else if (json == null) {
				handleResult3();
			} else {
				handleResult(json);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar);
		setContentView(R.layout.activity_login);
		SysApplication.getInstance().addActivity(this);
		// initView runs before addListener, so the checkbox changes it makes from saved
		// preferences do not trigger the auto-login toasts.
		initView();
		pd = new LoadingDialog(this);
		addListener();
		flag = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Starts push with the api_key meta-data value and registers builder id 1 for its
	 * notifications; it is called only after a successful login. Layout and view ids are looked up
	 * by name at runtime, so a renamed resource yields 0 instead of a compile error.
	 */
	public void connect() {
		Resources resource = this.getResources();
		String pkgName = this.getPackageName();
		// 初始化ACCOUNT
		PushManager.startWork(getApplicationContext(),
				0, Utils.getMetaValue(this, "api_key"));

		CustomPushNotificationBuilder cBuilder  = new CustomPushNotificationBuilder(this.getApplication(),
				resource.getIdentifier("notification_custom_builder","layout", pkgName),
				resource.getIdentifier("notification_icon", "id", pkgName),
				resource.getIdentifier("notification_title", "id", pkgName),
				resource.getIdentifier("notification_text", "id", pkgName));
		cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
		cBuilder.setNotificationDefaults(Notification.DEFAULT_SOUND
				| Notification.DEFAULT_VIBRATE);
		// Plays the raw beep resource from this package for push notifications.
		cBuilder.setNotificationSound(Uri.parse("android.resource://"
				+ this.getPackageName() + "/" + R.raw.beep));
		cBuilder.setStatusbarIcon(this.getApplicationInfo().icon);
		cBuilder.setLayoutDrawable(resource.getIdentifier(
				"simple_notification_icon", "drawable", pkgName));
		PushManager.setNotificationBuilder(this, 1, cBuilder);
	}
	private void initView() {
		etPhone = (EditText) findViewById(R.id.phone);
		etPassword = (EditText) findViewById(R.id.password);
		btnLogin = (Button) findViewById(R.id.btn_login);
		btnReg = (Button) findViewById(R.id.btn_reg);
		tvForgetpwd = (TextView) findViewById(R.id.forget_pwd);
		checkRem = (CheckBox) findViewById(R.id.check_rem_pwd);
		checkAuto = (CheckBox) findViewById(R.id.check_auto_login);
		// A "solo" extra carries a message from the screen that sent the user here. For any text
		// except the one compared below, the saved login data is wiped and the text is shown as a
		// toast.
		if(getIntent()!=null&&getIntent().getStringExtra("solo")!=null){
			String soloTip = getIntent().getStringExtra("solo");
			if(!soloTip.equals("工人账号被禁用!")){
				clearPassword();
				showMsg(soloTip);
			}
		}
		// First-run check: with no stored counter, install is 1, so the saved data is wiped and 3
		// is written (install becomes 2, and setInstall adds FIRST). Later launches read 3 and
		// skip this block.
		getInstall();
		if(install ==FIRST){
			clearPassword();
			install++;
			setInstall(install);
		}
		getPassword();
		// If auto-login was saved, the restored credentials are submitted at once, with no button
		// press.
		if (checkAuto.isChecked()) {
			getPassword();
			userLogin();
		}
		if (checkRem.isChecked() && !checkAuto.isChecked()) {
			getPassword();
		}

	}

	private void addListener() {
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the loading dialog before the request; the reply handlers and the
				// blank-input branch of userLogin dismiss or cancel it.
				pd.show();
				getValue();
				// Credentials are saved only while remember is ticked. Otherwise the whole
				// loginUser file is cleared before the request, including the session keys and the
				// install counter.
				if (checkRem.isChecked()) {
					setPassword();
				} else {
					clearPassword();
				}
				userLogin();
			}
		});

		btnReg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMsg("注册");
			}
		});

		// Ticking auto-login also ticks remember, because auto-login reads saved credentials;
		// unticking it leaves remember as it is.
		this.checkAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							checkRem.setChecked(true);
							showMsg("下次将自动登录");
						} else {
							showMsg("下次需要手动登录");
						}
					}
				});

		this.tvForgetpwd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(LoginActivity.this,WangjimimaActivity.class);
				startActivity(intent);
			}
		});

		btnReg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,RegActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Reads the fields again and, if both are non-blank after trimming, builds the body {phone,
	 * password, ip:""} and posts it off the UI thread. The strings "no", "timeout" and
	 * "cannotConnection" from PubFun.post map to codes 0, 3 and 4; any other string is passed on
	 * as code 2 for JSON parsing.
	 */
	private void userLogin() {
		try {
			getValue();
			if (!TextUtils.isEmpty(phoneStr.trim())
					&& !TextUtils.isEmpty(passwordStr.trim())) {
				final JSONObject json = new JSONObject();
				json.accumulate("phone", phoneStr);
				json.accumulate("password", passwordStr);
				json.accumulate("ip", "");

				// 开启线程
				new Thread(new Runnable() {
					@Override
					public void run() {
						String r = PubFun.post("workerLogin",
								json.toString(), context);
						if ("no".equals(r)) {
							sendMessage(0, r);
						} else if ("timeout".equals(r)) {
							sendMessage(3, r);
						} else if ("cannotConnection".equals(r)) {
							sendMessage(4, r);
						} else {
							sendMessage(2, r);
						}
					}
				}).start();

			} else {
				// Blank phone or password: no request is made, and the dialog is closed here.
				showMsg("手机号或密码不能为空");
				pd.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 联网失败后的处理
	 */
	private void handleResult2(JSONObject json) {
		pd.dismiss();
		PubFun.Msg(this.context, PubFun.NETWORK);
	}

	/**
	 * Hands a result from the worker thread to mHandler; Message.obtain reuses pooled messages.
	 */
	private void sendMessage(int what, Object obj) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = obj;
		mHandler.sendMessage(msg);
	}

	/**
	 * 请求超时后的处理
	 */
	private void handleResult3() {
		pd.cancel();
		showMsg("未请求到服务器");
	}

	/**
	 * 不能连接服务器的处理
	 */
	private void handleResult4() {
		pd.cancel();
		showMsg("连接失败");
	}

	/**
	 * 处理登录结果
	 * 
	 * @param json
	 */
	private void handleResult(JSONObject json) {
		// Expects success, msg and singleResult keys. singleResult is itself a JSON string holding
		// mpPsndoc (also a string) and notice1 to notice3; any missing key throws, and the
		// exception is only logged.
		try {
			String station = json.getString("success");
			pd.dismiss();

			if ("true".equals(station)) {
				// Identity is saved before push starts and before navigation, so later screens can
				// read pkPsndoc and username from loginUser.
				setPsndoc(new JSONObject(new JSONObject(json
						.getString("singleResult")).getString("mpPsndoc")));
				//连接百度推送服务器
				connect();
				showMsg("登录成功!");
				String notice1 = new JSONObject(json
						.getString("singleResult")).getString("notice1");
				String notice2 = new JSONObject(json
						.getString("singleResult")).getString("notice2");
				String notice3 = new JSONObject(json
						.getString("singleResult")).getString("notice3");
                //登录状态
				SharedPreferences mSharedPreferences = getSharedPreferences("loginUser", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = mSharedPreferences.edit();//利用Editor修改sharedPreferences的值
				// Marks the session as logged in; phone is written only when none is stored yet,
				// so a remembered number is not overwritten.
				editor.putString("login", "1");
				editor.putString("firstFlag", "1");
				String phone = mSharedPreferences.getString("phone", "");
				//更新用户名
				if(phone.equals("")){
					editor.putString("phone", phoneStr);
				}
				// commit writes synchronously, so these values are on disk before the next
				// activity starts.
				editor.commit();
				//直接跳转首页
				if (!"".equals(notice1.trim())) {
					// A non-blank notice1 routes through NoticeActivity with all three notices.
					// Both routes pass ver "1" and page "2", and finish removes the login screen
					// from the back stack.
					Intent intent = new Intent(this, NoticeActivity.class);
					intent.putExtra("notice1", notice1);
					intent.putExtra("notice2", notice2);
					intent.putExtra("notice3", notice3);
					intent.putExtra("ver", "1");
					intent.putExtra("page", "2");
					startActivity(intent);
					finish();
				} else {
					Intent intent = new Intent(this, MenuActivity.class);
					intent.putExtra("ver", "1");
					intent.putExtra("page", "2");
					startActivity(intent);
					finish();
				}

			} else {
				// Server-side rejection: its msg text is shown as it is.
				showMsg(json.getString("msg"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies pkPsndoc, and psnname saved as username, from the worker record into loginUser.
	 */
	private void setPsndoc(JSONObject json) {
		try {
			SharedPreferences mSharedPreferences = getSharedPreferences("loginUser", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = mSharedPreferences.edit();//利用Editor修改sharedPreferences的值
			editor.putString("pkPsndoc", json.getString("pkPsndoc"));
			editor.putString("username", json.getString("psnname"));
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showMsg(String text) {
		Toast.makeText(LoginActivity.this, text, Toast.LENGTH_SHORT).show();
	}
	
   @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back with repeat count 0 exits the whole app through SysApplication instead of returning
    	// to a previous screen; every key returns false.
    	switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (event.getRepeatCount() == 0) {
                SysApplication.getInstance().exit();
            }
            break;
        }
        return false;
    }

	private void getValue() {
		this.phoneStr = this.etPhone.getText().toString();
		this.passwordStr = this.etPassword.getText().toString();
	}

	/**
	 * If auto-login was saved and any phone or password is stored, both boxes are ticked.
	 * Otherwise remember alone is ticked, only when it was saved as CHECKED. Example: phone
	 * stored, checkRem 1, checkAuto 0 gives only remember ticked. The fields are filled in every
	 * case, with empty strings when nothing is stored.
	 */
	private void getPassword() {
		SharedPreferences preferences = getSharedPreferences("loginUser", MODE_PRIVATE);
		String phone = preferences.getString("phone", "");
		String password = preferences.getString("password", "");
		int rem = preferences.getInt("checkRem", UNCHECKED);
		int auto = preferences.getInt("checkAuto", UNCHECKED);
		if ((!TextUtils.isEmpty(phone.trim())
				|| !TextUtils.isEmpty(password.trim()))
				&& auto == CHECKED) {
			checkRem.setChecked(true);
			checkAuto.setChecked(true);
		} else if (!TextUtils.isEmpty(phone.trim())
				|| !TextUtils.isEmpty(password.trim())) {
			if (auto == UNCHECKED && rem == CHECKED) {
				checkRem.setChecked(true);
			}
		}
		this.etPhone.setText(phone);
		this.etPassword.setText(password);
	}

	/**
	 * Saves trimmed credentials. checkRem is written only when ticked, which holds at its one call
	 * site; checkAuto is written either way, so turning auto-login off is remembered.
	 */
	private void setPassword() {
		SharedPreferences mSharedPreferences = getSharedPreferences("loginUser", MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();//利用Editor修改sharedPreferences的值
		editor.putString("phone", this.phoneStr.trim());
		editor.putString("password", this.passwordStr.trim());
		if (checkRem.isChecked()) {
			editor.putInt("checkRem", CHECKED);
		}
		if (checkAuto.isChecked()) {
			editor.putInt("checkAuto", CHECKED);
		} else {
			editor.putInt("checkAuto", UNCHECKED);
		}
		editor.commit();
	}

	private void clearPassword() {
		SharedPreferences sp = getSharedPreferences("loginUser", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Removes every key in loginUser, not only the credentials: session flags, identity and
        // the install counter go too.
        editor.clear();
        editor.commit();
	}
	
	/**
	 * 保存安装标记
	 * 
	 * @param installCount
	 */
	private void setInstall(int installCount) {
		SharedPreferences mSharedPreferences = getSharedPreferences("loginUser", MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();//利用Editor修改sharedPreferences的值
		// Stores one more than the value passed: initView passes 2, so 3 is stored, which differs
		// from FIRST on later reads.
		editor.putInt("install", installCount+FIRST);
		editor.commit();
	}
	
	/**
	 * 读取安装标记
	 */
	private void getInstall() {
		SharedPreferences preferences = getSharedPreferences("loginUser", MODE_PRIVATE);
		// A missing key, as on a fresh install or after clearPassword, yields FIRST.
		install = preferences.getInt("install", FIRST);
	}

}
