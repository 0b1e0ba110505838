package com.selnonor.shengong007.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.callback.InitResultCallback;
import com.phonegap.DroidGap;
import com.selnonor.shengong007.errorlog.CrashHandler;
import com.selnonor.shengong007.util.LocationProvider;
import com.selnonor.shengong007.util.PubFun;
import com.selnonor.shengong007.util.SysApplication;
import com.selnonor.shengong007.util.UpdateCheck;
import com.rentatro.app.R;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Hosts two views switched by the two buttons: taskView holds the task web page and menuView the
 * menu of icons. Each resume reruns the update check.
 */
public class MenuActivity extends DroidGap {

	private static Boolean isExit = false;

	private View menuView;
	private View taskView;
	private Button btnRe;
	private Button btnSh;

	private ImageView ivMsg;
	private ImageView ivDistroy;
	private ImageView ivAbout;
	private ImageView ivSet;
	private ImageView ivUpdate;
	private ImageView ivShare;

	private WebView webView;

	private Context context;
	private String verId;
	private String page = "1";
	private String notice;
	private AlertDialog dialog;

	/**
	 * 判断是否需要更新
	 */
	private Boolean hasUpdate = false;

	int count = 0;

	/**
	 * Starts empty and is filled only by getUser_2, so a task page loaded before the page has
	 * asked for the user carries an empty pkPsondoc in its URL.
	 */
	private String pkPsndoc = "";
	/**
	 * Set true by the page's loadStart action and false by loadFinish; while it is true,
	 * loadWebView does nothing, so switching back to the task view does not start a second load.
	 */
	private boolean isLoad = false;

	/**
	 * Receives only message -1, which check() sends when its background thread ends. When hasUpdate
	 * is true and updateFlag is "true", the update is forced: UpdateActivity opens and this screen
	 * finishes. Any other updateFlag offers the update in a dialog.
	 */
	Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case -1:
				// 进行判断
				if (hasUpdate) {
					if ("true".equals(updateFlag)) {
						Intent intent = new Intent(MenuActivity.this,
								UpdateActivity.class);
						intent.putExtra("info", "guide");
						intent.putExtra("updateFlag", updateFlag);
						intent.putExtra("station", 1);
						startActivity(intent);
						// Finishing here means this screen is no longer running once the forced
						// update screen is open.
						finish();
					} else {
						dialog = new AlertDialog.Builder(MenuActivity.this)
								.setIcon(R.drawable.download_pressed)
								.setTitle("提示")
								.setMessage("有新版本，是否更新?")
								.setPositiveButton("确定更新", updateConfirmListener)
								.setNegativeButton("下次再说", updateCancelListener).create();

						dialog.show();// 显示提示框
					}

				}

				break;

			default:
				break;
			}

		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new LocationProvider(MenuActivity.this);
		context = this;
		Intent intent = getIntent();
		// Requires a "ver" extra: get returns null when it is absent, and toString then throws. A
		// missing "page" gives "", which takes the else branch below and opens the task view.
		verId = intent.getExtras().get("ver").toString();
		page = intent.getExtras().getString("page", "");
		setContentView(R.layout.activity_menu);
		SysApplication.getInstance().addActivity(this);
		CrashHandler.getInstance().init(getApplicationContext());
		initAlibabaSDK();

		btnRe = (Button) this.findViewById(R.id.my_renwu);
		btnSh = (Button) this.findViewById(R.id.my_shengong);

		menuView = findViewById(R.id.menu_item);
		taskView = findViewById(R.id.main);

		// 我的任务样式控制
		btnRe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.e("TAG", "0");
				menuView.setVisibility(View.GONE);
				taskView.setVisibility(View.VISIBLE);

				// WebviewClient必须传入
				webView = (WebView) taskView.findViewById(R.id.v1);
				loadWebView();

				btnRe.setBackgroundColor(Color.rgb(242, 150, 0));
				btnSh.setBackgroundColor(Color.rgb(153, 153, 153));

			}
		});
		// 我的身工样式控制
		btnSh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.e("TAG", "1");
				// 切换布局
				menuView.setVisibility(View.VISIBLE);
				taskView.setVisibility(View.GONE);

				btnRe.setBackgroundColor(Color.rgb(153, 153, 153));
				btnSh.setBackgroundColor(Color.rgb(242, 150, 0));
				initView();
				addListener();
			}
		});

		// Page "1" is what NoticeActivity's button sends, so coming back from the notice shows the
		// icon menu and binds its listeners without loading the web page.
		if ("1".equals(page)) {
			initView();
			// 公告返回的情况
			verId = "2";
			// 添加监听事件
			addListener();
		} else {
			// 这里做改变
			menuView.setVisibility(View.GONE);
			taskView.setVisibility(View.VISIBLE);

			// WebviewClient必须传入
			webView = (WebView) taskView.findViewById(R.id.v1);
			loadWebView();

			btnRe.setBackgroundColor(Color.rgb(242, 150, 0));
			btnSh.setBackgroundColor(Color.rgb(153, 153, 153));
		}

		SharedPreferences preferences = getSharedPreferences("loginUser",
				Context.MODE_PRIVATE);
		String notice = preferences.getString("notice", "");
		String noticeflag = preferences.getString("noticeflag", "");

		// 公告提示
		if (noticeflag.equals("0")) {
			Intent intent2 = new Intent(MenuActivity.this, NoticeActivity.class);
			intent2.putExtra("notice", notice);
			intent2.putExtra("ver", 1);
			intent2.putExtra("page", "2");
			startActivity(intent2);
		}

		// 设置音量控制的类型
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	private void initAlibabaSDK() {
		// Initialisation runs asynchronously; both callbacks only show a toast, and nothing else
		// here waits for the result.
		AlibabaSDK.asyncInit(context, new InitResultCallback() {
			// 初始化成功后的回调
			public void onSuccess() {
				Toast.makeText(context, "初始化成功", Toast.LENGTH_SHORT).show();
			}

			// 初始化失败后的回调
			public void onFailure(int code, String message) {
				Toast.makeText(context, "初始化异常", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Only resolves the six icon views; addListener dereferences these fields, so it must run
	 * after this, which is the order both callers use.
	 */
	public void initView() {
		ivMsg = (ImageView) findViewById(R.id.msg_person);
		ivDistroy = (ImageView) findViewById(R.id.msg_distroy);
		ivShare = (ImageView) findViewById(R.id.share_activity);
		ivAbout = (ImageView) findViewById(R.id.msg_about);
		ivUpdate = (ImageView) findViewById(R.id.check_update);
		ivSet = (ImageView) findViewById(R.id.my_set);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Incremented before check(), so each resume (including the first) counts once and starts
		// one update check.
		count++;
		check();
	}

	/**
	 * Each icon starts its screen for a result with its own request code (1 to 6) and count - 1;
	 * onActivityResult branches on the result code only, never on the request code.
	 */
	private void addListener() {
		/**
		 * 个人信息
		 */
		ivMsg.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MenuActivity.this,
						PersonInfoActivity.class);
				intent.putExtra("count", count - 1);
				startActivityForResult(intent, 3);
			}
		});
		/**
		 * 服务记录
		 */
		ivDistroy.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MenuActivity.this,
						ServiceRecordActivity.class);
				intent.putExtra("count", count - 1);
				startActivityForResult(intent, 4);
			}
		});
		/**
		 * 关于
		 */
		ivAbout.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MenuActivity.this,
						AboutActivity.class);
				intent.putExtra("count", count - 1);
				startActivityForResult(intent, 1);
			}
		});
		ivShare.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MenuActivity.this,
						ShareActivity.class);
				intent.putExtra("count", count - 1);
				startActivityForResult(intent, 2);
			}
		});
		/**
		 * 设置
		 */
		ivSet.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MenuActivity.this, SetActivity.class);
				intent.putExtra("count", count - 1);
				startActivityForResult(intent, 5);
			}
		});
		/**
		 * 检查更新
		 */
		ivUpdate.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MenuActivity.this,
						UpdateActivity.class);
				intent.putExtra("count", count - 1);
				startActivityForResult(intent, 6);
			}
		});
	}

	/**
	 * Enables JavaScript, registers the bridge object under the name "AndroidAPI", turns off
	 * caching and loads task.html; none of this runs while isLoad is true.
	 */
	public void loadWebView() {
		if (!this.isLoad) {
			webView = (WebView) findViewById(R.id.v1);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebChromeClient(new WebChromeClient() {
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (url.startsWith("tel:")) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri
								.parse(url));
						startActivity(intent);
						view.loadUrl(url);
						return true;
					} else {
						return true;
					}
				}
			});

			webView.addJavascriptInterface(new Object() {

				@JavascriptInterface
				public String todo(final String actionType,
						final String actionData) {

					Handler mHandler = new Handler(Looper.getMainLooper());
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if ("getUser".equals(actionType)) {
								getUser_2();
							} else if ("operation".equals(actionType)) {
								dooperation(actionData);
							} else if ("dopost".equals(actionType)) {
								dopost(actionData);
							} else if ("getImei".equals(actionType)) {

								PubFun.jsgetImei(webView, context);
							} else if ("loadFinish".equals(actionType)) {
								MenuActivity.this.isLoad = false;
							} else if ("loadStart".equals(actionType)) {
								MenuActivity.this.isLoad = true;
							}
						}
					});
					return "";
				}
			}, "AndroidAPI");

			// With LOAD_NO_CACHE, every load fetches task.html again instead of reusing a cached
			// copy.
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

			// The query key is spelled pkPsondoc, while the field and preference key are pkPsndoc;
			// the page receives the key exactly as written here.
			webView.loadUrl(PubFun.WebRoot + "task.html?" + "pkPsondoc="
					+ pkPsndoc);
		}
	}

	/**
	 * 调用js方法：获取用户登录信息
	 */
	public void getUser_2() {
		// Missing preferences fall back to empty strings, and the stored pkPsndoc also replaces
		// the field, so later loads of the task page use it.
		SharedPreferences preferences = getSharedPreferences("loginUser",
				Context.MODE_PRIVATE);
		String username = preferences.getString("username", "");
		pkPsndoc = preferences.getString("pkPsndoc", "");
		// 参数以JS字符串字面量传入，防止引号破坏脚本
		webView.loadUrl("javascript:backUser(" + JSONObject.quote(pkPsndoc)
				+ "," + JSONObject.quote(username) + ");");
	}

	/**
	 * operation 动作，暂不处理
	 * 
	 * @param actionData
	 */
	public void dooperation(String actionData) {
	}

	/**
	 * 根据页面数据跳转
	 * 
	 * @param data
	 */
	public void dopost(String data) {
		// The argument is a JSON object whose "data" member is itself a JSON string, e.g.
		// {"data":"{\"page\":\"map.html\"}"} opens MapActivity with request code 8. A missing
		// "data" or "page" throws a JSONException, which is printed, and nothing else happens.
		try {
			JSONObject jo = new JSONObject(new JSONObject(data)
					.getString("data"));
			String page = jo.getString("page");
			// When "shopname" is present, "pkService" must be present too; otherwise the exception
			// is thrown before any navigation.
			if (jo.has("shopname")) {
				String pkService = jo.getString("pkService");
				String shopName = jo.getString("shopname");
				this.setPkService(pkService, shopName);
			}
			// A page value that matches none of the branches does nothing beyond saving pkService
			// and shopName.
			if ("taskPro.html".equals(page)) {
				Intent intent = new Intent(this, ShandmenActivity.class);
				intent.putExtra("count", count - 1);
				startActivityForResult(intent, 7);
			} else if ("map.html".equals(page)) {
				Intent intent = new Intent(this, MapActivity.class);
				intent.putExtra("count", count - 1);
				startActivityForResult(intent, 8);
			} else if ("yuyue".equals(page)) {
				Intent intent = new Intent(this, TipActivity.class);
				intent.putExtra("count", count - 1);
				startActivityForResult(intent, 6);
			} else if ("tranService".equals(page)) {
				Intent intent = new Intent(this, TransferActivity.class);
				intent.putExtra("count", count - 1);
				startActivityForResult(intent, 5);
			} else if ("login".equals(page)) {
				// The login branch requires "rMsg", passes it to LoginActivity as "solo", and
				// finishes this screen.
				String rMsg = jo.getString("rMsg");
				Intent intent = new Intent(this, LoginActivity.class);
				intent.putExtra("solo", rMsg);
				startActivity(intent);
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setPkService(String pkService, String shopName) {
		try {
			SharedPreferences mSharedPreferences = getSharedPreferences(
					"loginUser", Context.MODE_PRIVATE);
			Editor editor = mSharedPreferences.edit();
			editor.putString("pkService", pkService);
			editor.putString("shopName", shopName);
			// commit writes synchronously, so the pkService read back in onActivityResult for
			// result code 5 is already stored.
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 刷新页面
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result codes 5 to 8 each read "count" from the returned intent, so a screen returning
		// one of them must send that intent with extras, or getExtras() yields null and the call
		// throws.
		if (resultCode == 5) {
			SharedPreferences preferences = getSharedPreferences("loginUser",
					Context.MODE_PRIVATE);
			String pkService = preferences.getString("pkService", "");
			count = data.getExtras().getInt("count");
			// Passes the saved pkService (or "" if none) to the page's disdeleteService as a
			// quoted JavaScript string.
			webView.loadUrl("javascript:disdeleteService("
					+ JSONObject.quote(pkService) + ");");
		} else if (resultCode == 6) {
			count = data.getExtras().getInt("count");
			webView.loadUrl("javascript:refreshService();");
		} else if (resultCode == 7) {
			count = data.getExtras().getInt("count");
		} else if (resultCode == 8) {
			count = data.getExtras().getInt("count");
		}

	}

	/**
	 * 检查更新
	 */
	private void check() {
		// hasUpdate and updateFlag are written on this worker thread and read later by the handler
		// on the main thread.
		final UpdateCheck check = new UpdateCheck(this);

		// A new UpdateCheck and a new thread are made on every resume; if checkUpdate throws,
		// hasUpdate keeps its earlier value, and message -1 is sent anyway.
		new Thread() {
			public void run() {
				try {
					// 判断程序版本并设置全局变量

					hasUpdate = check.checkUpdate();
					updateFlag = check.checkUpdateFlag();

				} catch (Exception e) {
					e.printStackTrace();
				}
				// 发送消息
				handler.sendEmptyMessage(-1);
			};
		}.start();
	}

	/**
	 * 监听手机返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back starts the launcher's home screen as a new task, sending the app to the background
		// instead of finishing this activity; the method returns false for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// 返回桌面
			Intent home = new Intent(Intent.ACTION_MAIN);

			home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			home.addCategory(Intent.CATEGORY_HOME);

			startActivity(home);

		}
		return false;
	}

	private void exitBy2Click() {
		if (!isExit) {
			isExit = true; // 准备退出
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false;
				}
			}, 2000);

		} else {
			SharedPreferences mSharedPreferences = getSharedPreferences(
					"loginUser", Context.MODE_PRIVATE);
			Editor editor = mSharedPreferences.edit();
			editor.putString("login", "");
			editor.commit();
			SysApplication.getInstance().exit();
		}
	}

	/**
	 * Set by the update check; only the exact string "true" makes the handler force the update,
	 * and the empty default offers it in a dialog instead.
	 */
	String updateFlag = "";
	/**
	 * 退出登录
	 */
	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// 按钮事件处理
			switch (which) {
			case Dialog.BUTTON_POSITIVE:
				SharedPreferences mSharedPreferences = getSharedPreferences(
						"loginUser", Context.MODE_PRIVATE);
				Editor editor = mSharedPreferences.edit();
				editor.putString("login", "");
				editor.commit();
				SysApplication.getInstance().exit();
				break;

			default:
				break;
			}
		}
	};
	/**
	 * 更新提示确定事件(跳转到更新界面)
	 */
	private DialogInterface.OnClickListener updateConfirmListener = new DialogInterface.OnClickListener() {

		// Unlike the forced path, this opens UpdateActivity without the "info" and "updateFlag"
		// extras and keeps this screen running.
		public void onClick(DialogInterface dialog, int which) {
			Intent intent = new Intent(MenuActivity.this,
					UpdateActivity.class);
			intent.putExtra("station", 1);
			startActivity(intent);
		}
	};

	/**
	 * 更新提示取消事件
	 */
	private DialogInterface.OnClickListener updateCancelListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			// Only dismisses the dialog; the next resume checks again and can show it again.
			dialog.cancel();
		}
	};

	private void showMsg(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

}
