/*
 * Lets a worker confirm or change a service order's visit date, time slot and address, or record
 * one of two refusal reasons. Creation reads the login preferences, shows a loading dialog and
 * posts initYuYueAction on a background thread; the reply returns through mHandler as message 3
 * and fills the form. Confirm and the two reason buttons first post findMpServerBypkService, and
 * the reply (messages 4, 5 or 6) either shows the withdrawn-order dialog or goes on to submit.
 * Every network call runs on a new thread and reaches the UI only through sendMessage and
 * mHandler. The count field is raised in onResume, lowered in onActivityResult, and returned minus
 * one with result code 6.
 */
package com.selnonor.shengong007.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnonor.shengong007.util.LoadingDialog;
import com.selnonor.shengong007.util.PubFun;
import com.selnonor.shengong007.util.SysApplication;
import com.rentatro.app.R;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class TipActivity extends Activity
{

	private Context context;
	private Button btnUnline, btnUnconfirm;// 无效客户，不愿接受
	private Button btnConfirm;// 确认信息
	/**
	 * Set true in initView. While false, taps on the confirm button are ignored.
	 */
	private boolean isSubmit;
	private TextView tvTime, tvDur, tvPro, tvCity, tvSqu;// 日期时间段上门地址按钮
	private ImageView ivTime, ivDur, ivPro, ivCity, ivSqu;// 时间按钮--时间段按钮--省按钮--市按钮--区县按钮
	private EditText etAddress;// 上门详细地址
	/**
	 * Id passed to showDialog by ButtonListener and matched in onCreateDialog.
	 */
	private final int DATE_PICKER_ID = 1; // 日期
	/**
	 * These count taps on the province and city pickers, not finished choices. A nonzero value is
	 * all the city and district listeners check.
	 */
	private int provinceIndex, cityIndex;// 省份
	// 时间--时间段--省份--城市---区县---详细地址
	private String time, dur, pro, cityName, squName, addr;
	private ImageView ivUnline, ivUnconfirm, ivBack;// 无效客户和不愿接受后的选中效果
	private String pkService;// pkService
	/**
	 * Never changed here, so the city and district pickers always receive 1 as their "index"
	 * extra.
	 */
	private int index = 1;
	/**
	 * startTime, endTime and locationsString hold the values loaded by handleResult3. Confirm
	 * compares the form against them to decide whether anything changed.
	 */
	String startTime;// 上门时间
	String endTime;// 上门时间段
	String locationsString;// 详细地址
	private String userId;// 用户id
	private String proId;// 省id
	private String cityId;// 城市ID
	int count = 0;// 供返回待办状态菜单使用
	/**
	 * Dialog saying the order has been withdrawn, built once by createBuilder. Its button finishes
	 * this activity.
	 */
	private AlertDialog builder;
	private LoadingDialog pd;
	/**
	 * Retries of initGetData after a reply that could not be parsed. handleResult3 reads it.
	 */
	int requestCount = 0;// 请求次数

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = this;
		setTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar);
		setContentView(R.layout.activity_tip);
		SysApplication.getInstance().addActivity(this);
		// initView must run first: it creates pd and builder and reads pkService, and initGetData
		// and the listeners use all three.
		initView();
		count = getIntent().getIntExtra("count", 0);
		initGetData();
		addListener();
	}

	/**
	 * Posts pkService to initYuYueAction off the main thread. A reply of "no" becomes message 0, a
	 * network toast; any other reply becomes message 3, handled by handleResult3.
	 */
	private void initGetData()
	{
		final JSONObject json = new JSONObject();
		try
		{
			// An empty pkService shows the withdrawn dialog, and the request below is then sent
			// with an empty JSON object.
			if ("".equals(pkService))
			{
				builder.show();
			} else
			{
				json.accumulate("pkService", pkService);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				String r = PubFun.post("initYuYueAction", json.toString(), context);
				if ("no".equals(r))
				{
					sendMessage(0, r);
				} else
				{
					sendMessage(3, r);
				}
			}
		}).start();
	}

	/**
	 * The json argument is not read. For message 0 the reply is "no", which does not parse, so it
	 * arrives as null anyway.
	 */
	private void handleResult0(JSONObject json)
	{
		pd.dismiss();
		PubFun.Msg(context, PubFun.NETWORK);
	}

	/*
	 * 初始化控件
	 */
	private void initView()
	{
		isSubmit = true;
		btnUnline = (Button) findViewById(R.id.unline);// 无效客户
		btnUnconfirm = (Button) findViewById(R.id.unconfirm);// 不愿接受

		tvTime = (TextView) findViewById(R.id.time_tip);// 日期
		tvDur = (TextView) findViewById(R.id.dur_time);// 时间段
		tvPro = (TextView) findViewById(R.id.pro_tip);// 省份
		tvCity = (TextView) findViewById(R.id.city_tip);// 城市
		tvSqu = (TextView) findViewById(R.id.squ_tip);// 地区

		ivTime = (ImageView) findViewById(R.id.btn_time_tip);// 日期按钮
		ivDur = (ImageView) findViewById(R.id.btn_dur_time);// 时间段按钮
		ivPro = (ImageView) findViewById(R.id.btn_pro_tip);// 省份按钮
		ivCity = (ImageView) findViewById(R.id.btn_city_tip);// 城市按钮
		ivSqu = (ImageView) findViewById(R.id.btn_squ_tip);// 地区按钮

		btnConfirm = (Button) findViewById(R.id.btn_confirm);// 确认信息按钮

		ivUnline = (ImageView) findViewById(R.id.iv_unline);// 无效客户
		ivUnconfirm = (ImageView) findViewById(R.id.iv_unconfirm);// 不愿接受

		ivBack = (ImageView) findViewById(R.id.btn_back);

		etAddress = (EditText) findViewById(R.id.et_detail_address);

		// The loading dialog stays up until handleResult3 or message 0 dismisses it.
		pd = new LoadingDialog(this);
		pd.show();

		provinceIndex = 0;
		cityIndex = 0;
		createBuilder();
		// 从配置文件读取登录用户信息
		SharedPreferences preferences = getSharedPreferences("loginUser", MODE_PRIVATE);
		userId = preferences.getString("pkPsndoc", "");
		// If the preference key is absent, a fixed id is used instead, so pkService is empty only
		// when an empty value was stored.
		pkService = preferences.getString("pkService", "100707");
	}

	/*
	 * 为控件设置监听
	 */
	private void addListener()
	{
		// 返回
		ivBack.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				backToMenu();
			}
		});
		// 选择时间段进入时间选择模块
		tvDur.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(TipActivity.this, DurationActivity.class);
				// The request code is not checked on return. onActivityResult branches only on
				// result code 20.
				startActivityForResult(intent, 100);
			}
		});
		ivDur.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				Intent intent = new Intent(TipActivity.this, DurationActivity.class);
				startActivityForResult(intent, 100);
			}
		});
		tvTime.setOnClickListener(new ButtonListener());
		ivTime.setOnClickListener(new ButtonListener());
		// 选择省份、城市、地区（同RegActivity）
		View.OnClickListener proListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(TipActivity.this, ProvinceActivity.class);
				startActivityForResult(intent, 10000);
				// Counted even if the user leaves the picker without choosing.
				provinceIndex++;
			}
		};
		tvPro.setOnClickListener(proListener);
		ivPro.setOnClickListener(proListener);
		View.OnClickListener cityListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cityIndex++;
				if (provinceIndex == 0)
				{
					showMsg("请先选择省份");
					// The counter was just raised, so it is reset to keep the district listener
					// blocked.
					cityIndex = 0;
				} else
				{
					Intent intent = new Intent(TipActivity.this, CityActivity.class);
					intent.putExtra("proId", proId);
					intent.putExtra("index", index);
					// The city and district pickers share request code 10001. Their returns are
					// told apart by result codes 7 and 12.
					startActivityForResult(intent, 10001);
				}
			}
		};
		tvCity.setOnClickListener(cityListener);
		ivCity.setOnClickListener(cityListener);
		View.OnClickListener squListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (cityIndex == 0)
				{
					showMsg("请先选择市");
				} else
				{
					Intent intent = new Intent(TipActivity.this, SRadioquActivity.class);
					intent.putExtra("cityId", cityId);
					intent.putExtra("index", index);
					startActivityForResult(intent, 10001);
				}
			}
		};
		tvSqu.setOnClickListener(squListener);
		ivSqu.setOnClickListener(squListener);
		btnConfirm.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// isSubmit blocks repeated taps while a check or submit is in flight. It is
				// cleared before chargeBack and set again on message 0, on any submit reply, on a
				// reply that is not JSON, or when the order turns out to be cancelled.
				if (isSubmit)
				{
					time = tvTime.getText().toString();// 日期
					dur = tvDur.getText().toString();// 时间段
					pro = tvPro.getText().toString();// 省份
					cityName = tvCity.getText().toString();// 城市
					squName = tvSqu.getText().toString();// 地区
					addr = etAddress.getText().toString();// 详细地址
					// The fields are checked in order: date, slot, province, city, district,
					// address. Only the first empty one is reported.
					if (time != null && !"".equals(time.trim()))
					{
						if (dur != null && !"".equals(dur.trim()))
						{
							if (pro != null && !"".equals(pro.trim()))
							{
								if (cityName != null && !"".equals(cityName.trim()))
								{
									if (squName != null && !"".equals(squName.trim()))
									{
										if (addr != null && !"".equals(addr.trim()))
										{
											// Only date, slot and address are compared with the
											// loaded values. If those three are unchanged, a new
											// province, city or district alone just returns to the
											// menu without submitting.
											if (!time.equals(startTime) || !dur.equals(endTime)
													|| !addr.equals(locationsString))
											{
												isSubmit = false;
												chargeBack();
											} else
											{
												backToMenu();
											}
										} else
										{
											showMsg("请输入具体地址");
										}
									} else
									{
										showMsg("请选择地区");
									}
								} else
								{
									showMsg("请选择城市");
								}
							} else
							{
								showMsg("请选择省份");
							}
						} else
						{
							showMsg("请选择时间段");
						}
					} else
					{
						showMsg("请选择日期");
					}
				}
			}
		});
		// 无效客户
		btnUnline.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Unlike confirm, the reason buttons do not check isSubmit, so repeated taps each
				// start a new check.
				pd.show();
				ivUnline.setBackgroundResource(R.drawable.press);
				ivUnconfirm.setBackgroundColor(Color.rgb(170, 170, 170));
				chargeBack1();
			}
		});
		// 不愿接受
		btnUnconfirm.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				pd.show();
				ivUnconfirm.setBackgroundResource(R.drawable.press);
				ivUnline.setBackgroundColor(Color.rgb(170, 170, 170));
				chargeBack2();
			}
		});
	}

	/*
	 * 界面跳转回调接收方法
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Coming back from a picker resumes this screen again, which is not a new showing.
		count--;
		if (resultCode == 20)
		{
			// 获取选择的时间段
			String duration = data.getExtras().getString("duration", "08:00-10:00");
			// 防止上门日期为空的情况
			if (tvTime.getText() != null && !"".equals(tvTime.getText()))
			{
				String nowDate, setDate, nowHours, setHour;
				nowDate = getNowDate();// 当前日期
				setDate = getData(tvTime.getText().toString());// 设置的日期
				// 日期是否相同
				if (Integer.parseInt(nowDate) == Integer.parseInt(setDate))
				{
					nowHours = getNowTime();// 获取当前小时
					setHour = sub(duration);// 获取设置的开始小时
					// 日期是当天是否相同
					if (Integer.parseInt(nowHours) > Integer.parseInt(setHour))
					{
						showMsg("请选择正确时间段!");
						tvDur.setText("");
					} else
					{
						tvDur.setText(duration);
					}
				} else if (Integer.parseInt(nowDate) > Integer.parseInt(setDate))
				{
					showMsg("请选择正确日期!");
					tvTime.setText("");
					tvDur.setText("");
				} else
				{
					tvDur.setText(duration);
				}
			} else
			{
				showMsg("请先选择日期");
				tvDur.setText("");
			}
		} else if (resultCode == 6)
		{
			// 省份页面返回结果
			String pro = data.getExtras().getString("province");
			proId = data.getExtras().getString("proid");
			tvPro.setText(pro);
			// The old city and district belong to the previous province, so they are cleared.
			tvCity.setText("");
			tvSqu.setText("");
		} else if (resultCode == 7)
		{
			// 城市页面返回结果
			String city = data.getExtras().getString("city");
			cityId = data.getExtras().getString("cityId");
			tvCity.setText(city);
			// The district depends on the city, so it is cleared too.
			tvSqu.setText("");
		} else if (resultCode == 12)
		{
			// 地区页面返回结果
			String squ = data.getExtras().getString("squ");
			tvSqu.setText(squ);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * dialog创建属性
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		DatePickerDialog dialog = null;
		switch (id)
		{
		case DATE_PICKER_ID:
			// Android creates a managed dialog on the first showDialog and reuses it afterwards.
			// The picker therefore starts on the day it was first opened.
			Calendar calendar = Calendar.getInstance();
			dialog = new DatePickerDialog(this, dateSetListener, calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * 时间日期选择监听
	 */
	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()
	{
		@Override
		public void onDateSet(DatePicker dp, int year, int monthOfYear, int dayOfMonth)
		{
			String nowDate, setDate;
			nowDate = getNowDate();// 当前日期年月日
			// monthOfYear counts from 0, so 1 is added. A month index of 2 and day 5 give "03" and
			// "05", making the same yyyyMMdd form as getNowDate.
			setDate = new StringBuilder().append(year).append(format(monthOfYear + 1))
					.append(format(dayOfMonth)).toString();
			// 如果选择的日期小于当前日期则弹出提示并清空时间文本框
			if (Integer.parseInt(nowDate) > Integer.parseInt(setDate))
			{
				showMsg("请选择正确时间");
				tvTime.setText("");
			} else
			{
				// Shown as yyyy-MM-dd. getData removes the dashes again for later comparisons.
				tvTime.setText(new StringBuilder()
						// 将选定的时间显示在时间控件上
						.append(year).append("-")
						.append((monthOfYear + 1 >= 10) ? (monthOfYear + 1) : ("0" + (monthOfYear + 1)))
						.append("-").append((dayOfMonth >= 10) ? dayOfMonth : ("0" + dayOfMonth)).toString());
				// Whether a slot is allowed depends on the date, so any earlier slot is cleared.
				tvDur.setText("");
			}

		}
	};
	/**
	 * 返回结果Handler
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			JSONObject json = null;
			try
			{
				// Non-JSON replies, including "no", leave json null. Message 0 is checked first,
				// so it never reaches the null branch.
				json = new JSONObject(msg.obj.toString());
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			if (msg.what == 0)
			{
				isSubmit = true;
				handleResult0(json);
			} else if (json == null && msg.what != 3)
			{
				isSubmit = true;
				pd.dismiss();
				showMsg("未请求到服务器");
			} else if (msg.what == 1)
			{
				handleResult(json);
			} else if (msg.what == 2)
			{
				handleResult2(json);
			} else if (msg.what == 3)
			{
				handleResult3(json);
			} else if (msg.what == 4)
			{
				handleResult4(json);
			} else if (msg.what == 5)
			{
				handleResult5(json);
			} else if (msg.what == 6)
			{
				handleResult6(json);
			}
		}
	};

	/**
	 * toast显示提示文本
	 * 
	 * @param text
	 *            提示文本
	 */
	private void showMsg(String text)
	{
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	private void commit()
	{// 提交服务单
		// Built from the values captured when confirm was tapped. isSubmit stays false until the
		// reply arrives as message 1.
		final JSONObject json = new JSONObject();
		try
		{
			if ("".equals(pkService))
			{
				builder.show();
			} else
			{
				json.accumulate("pkService", pkService);
				json.accumulate("sheng", pro);
				json.accumulate("city", cityName);
				json.accumulate("county", squName);
				json.accumulate("addrDetail", addr);
				json.accumulate("serviceDate", time);
				json.accumulate("datetimes", dur);
				json.accumulate("user_id", userId);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				String r = PubFun.post("workerAppointServiceAction", json.toString(), context);
				if ("no".equals(r))
				{
					sendMessage(0, r);
				} else
				{
					sendMessage(1, r);
				}
			}
		}).start();
	}

	/**
	 * 确认信息提交成功,以及失败后的回调
	 * 
	 * @param json
	 */
	private void handleResult(JSONObject json)
	{
		try
		{
			// getString throws if "success" is missing, so the catch below skips both dismissing
			// pd and resetting isSubmit.
			String station = json.getString("success");
			pd.dismiss();
			if ("true".equals(station))
			{
				isSubmit = true;
				showMsg("提交成功");
				Intent intent = new Intent(TipActivity.this, MenuActivity.class);
				// Same result code and count as backToMenu, so the menu handles a submit like a
				// normal return.
				intent.putExtra("count", count - 1);
				setResult(6, intent);
				finish();
			} else
			{
				isSubmit = true;
				String msg = json.getString("msg");
				showMsg(msg);
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 不愿接受、无效客户原因提交成功,以及失败后的回调
	 * 
	 * @param json
	 *            api接口服务端返回json
	 */
	private void handleResult2(JSONObject json)
	{// 不愿接受，无效客户提交
		try
		{
			String station = json.getString("success");
			pd.dismiss();
			if ("true".equals(station))
			{
				showMsg("原因提交成功");
				// 跳转到MenuActivity第二页
				Intent intent = new Intent(TipActivity.this, MenuActivity.class);
				// On success this opens a new MenuActivity on its second page instead of setting a
				// result.
				intent.putExtra("ver", "1");
				intent.putExtra("page", "2");
				startActivity(intent);
				finish();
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

	/**
	 * 初始化页面的返回数据
	 * 
	 * @param json
	 *            api接口服务端返回json
	 */
	private void handleResult3(JSONObject json)
	{
		// A null json (an unparseable reply) triggers a retry. requestCount allows four retries,
		// five requests in all, before "网络差" is shown.
		if (json != null && json.toString().length() != 0)
		{
			try
			{
				String station = json.getString("success");
				// mpService holds JSON as a string, so it is parsed a second time below.
				String obj = json.getJSONObject("singleResult").getString("mpService");
				JSONObject service = new JSONObject(obj);
				// 回显上门日期、时间段及地址
				String time = service.getString("doordate").replace(".", "-");
				tvTime.setText(time);
				tvDur.setText(service.getString("doortimers"));
				tvPro.setText(service.getString("province"));
				tvCity.setText(service.getString("city"));
				tvSqu.setText(service.getString("county"));
				etAddress.setText(service.getString("addr"));
				// Saved as the baseline for the change check in the confirm listener.
				startTime = time;
				endTime = service.getString("doortimers");
				locationsString = service.getString("addr");
				pd.dismiss();
				// The fields are filled even when success is "false". The server's msg is then
				// shown as well.
				if ("false".equals(station))
				{
					String msg = json.getString("msg");
					showMsg(msg);
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
				// A reply without the service data, such as a refusal, still ends the loading.
				pd.dismiss();
				showMsg(json.optString("msg"));
			}
		} else
		{
			if (requestCount > 3)
			{
				pd.dismiss();
				showMsg("网络差");
			} else
			{
				requestCount++;
				initGetData();
			}
		}
	}

	private void handleResult4(JSONObject json)
	{// 确认信息，判断是否已销单
		try
		{
			// A preset7 of "1" is treated as a withdrawn order: the dialog is shown and confirm is
			// unlocked. Any other value goes on to submit.
			String result = json.getJSONObject("singleResult").getString("preset7");
			if ("1".equals(result))
			{
				builder.show();
				isSubmit = true;
			} else
			{
				pd.show();
				commit();
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	private void handleResult5(JSONObject json)
	{// 无效客户，判断是否已销单
		try
		{
			String result = json.getJSONObject("singleResult").getString("preset7");
			if ("1".equals(result))
			{
				builder.show();
			} else
			{
				final JSONObject json1 = new JSONObject();
				try
				{
					if ("".equals(pkService))
					{
						builder.show();
					} else
					{
						json1.accumulate("pkService", pkService);
						// The reason sent is the button's own label text. The reply comes back as
						// message 2, handled by handleResult2.
						json1.accumulate("failyuanyin", btnUnline.getText());
					}

				} catch (Exception e)
				{
					e.printStackTrace();
				}
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						String r = PubFun.post("yuYueFailAction", json1.toString(), context);
						if ("no".equals(r))
						{
							sendMessage(0, r);
						} else
						{
							sendMessage(2, r);
						}
					}
				}).start();
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

	}

	private void handleResult6(JSONObject json)
	{// 不愿接受，判断是否已销单
		try
		{
			String result = json.getJSONObject("singleResult").getString("preset7");
			if ("1".equals(result))
			{
				builder.show();
			} else
			{
				final JSONObject json1 = new JSONObject();
				try
				{
					if ("".equals(pkService))
					{
						builder.show();
					} else
					{
						json1.accumulate("pkService", pkService);
						// Same flow as handleResult5, but the label of the "not willing" button is
						// sent.
						json1.accumulate("failyuanyin", btnUnconfirm.getText());
					}

				} catch (Exception e)
				{
					e.printStackTrace();
				}
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						String r = PubFun.post("yuYueFailAction", json1.toString(), context);
						if ("no".equals(r))
						{
							sendMessage(0, r);
						} else
						{
							sendMessage(2, r);
						}
					}
				}).start();
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 发送Handler消息传递服务端返回json数据
	 * 
	 * @param what
	 *            Handler返回状态标识
	 * @param obj
	 *            服务端返回json
	 */
	private void sendMessage(int what, Object obj)
	{
		// Message.obtain takes a message from the shared pool. Sending it to mHandler moves the
		// handling onto the main thread, where views may be touched.
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = obj;
		mHandler.sendMessage(msg);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Each resume adds one (a picker's return takes its one back), and the value returned
		// subtracts one. A single showing therefore sends back the count it received.
		count++;
		System.out.println("tipActivity-->" + count);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key goes through backToMenu so that the menu receives the count. The method
		// returns false for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			backToMenu();
		}
		return false;
	}

	/**
	 * 返回菜单
	 */
	private void backToMenu()
	{
		Intent intent = new Intent(context, MenuActivity.class);
		// count minus one, paired with the increment in onResume. This assumes MenuActivity reads
		// result code 6.
		intent.putExtra("count", count - 1);
		TipActivity.this.setResult(6, intent);
		finish();
	}

	/**
	 * 按钮监听
	 */
	class ButtonListener implements View.OnClickListener
	{
		@Override
		public void onClick(View arg0)
		{
			showDialog(DATE_PICKER_ID);
		}
	}

	public void createBuilder()
	{
		// Built once in initView and shown from initGetData, commit and handleResult4 to
		// handleResult6.
		builder = new AlertDialog.Builder(this).setIcon(R.drawable.ic_status_failed).setTitle("通知")
				.setMessage("该服务单已退单").setPositiveButton("确定", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						finish();
					}
				}).create();
	}

	/**
	 * chargeBack, chargeBack1 and chargeBack2 send the same lookup. They differ only in the
	 * message id used for the reply: 4 for confirm, 5 for the invalid-customer button, 6 for the
	 * not-willing button.
	 */
	public void chargeBack()
	{
		final JSONObject json = new JSONObject();
		try
		{
			json.accumulate("pkService", pkService);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				String r = PubFun.post("findMpServerBypkService", json.toString(), context);
				if ("no".equals(r))
				{
					sendMessage(0, r);
				} else
				{
					sendMessage(4, r);
				}
			}
		}).start();
	}

	public void chargeBack1()
	{
		final JSONObject json = new JSONObject();
		try
		{
			json.accumulate("pkService", pkService);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				String r = PubFun.post("findMpServerBypkService", json.toString(), context);
				if ("no".equals(r))
				{
					sendMessage(0, r);
				} else
				{
					sendMessage(5, r);
				}
			}
		}).start();
	}

	public void chargeBack2()
	{
		final JSONObject json = new JSONObject();
		try
		{
			json.accumulate("pkService", pkService);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				String r = PubFun.post("findMpServerBypkService", json.toString(), context);
				if ("no".equals(r))
				{
					sendMessage(0, r);
				} else
				{
					sendMessage(6, r);
				}
			}
		}).start();
	}

	/**
	 * 获得当前日期
	 * 
	 * @return String年月日
	 */
	public String getNowDate()
	{
		Calendar calendar = Calendar.getInstance();
		String year = format(calendar.get(Calendar.YEAR));
		String month = format(calendar.get(Calendar.MONTH) + 1);
		String day = format(calendar.get(Calendar.DATE));
		// Returns eight digits, yyyyMMdd. Month and day are padded, so the result can be compared
		// as an integer with the dates built in onDateSet and getData.
		return new StringBuilder(year).append(month).append(day).toString();
	}

	/**
	 * 获得当前小时
	 * 
	 * @return String小时
	 */
	public String getNowTime()
	{
		Calendar calendar = Calendar.getInstance();
		// Hour of day on the 24-hour clock, padded to two digits (00 to 23), matching the slot's
		// start hour from sub.
		String hour = format(calendar.get(Calendar.HOUR_OF_DAY));
		return hour;
	}

	/**
	 * 个位数字补零
	 * 
	 * @param d
	 * @return String
	 */
	public String format(int d)
	{
		// Pads 0 to 9 with a leading zero: 7 gives "07", 12 stays "12".
		return (d >= 10) ? (d + "") : ("0" + d);
	}

	/**
	 * 从字符串中获取小时用于时间段比较
	 * 
	 * @param text
	 *            时间段
	 * @return String
	 */
	public String sub(String text)
	{
		// Takes the first two characters as the start hour: "08:00-10:00" gives "08". Text shorter
		// than two characters throws.
		return text.substring(0, 2);
	}

	/**
	 * 从带"-"日期中获取数字日期用于日期比较
	 * 
	 * @param text
	 *            日期
	 * @return String
	 */
	public String getData(String text)
	{
		// Removes the dashes: a yyyy-MM-dd date becomes yyyyMMdd, matching getNowDate.
		String[] data = text.split("-");
		String txt = "";
		for (int i = 0; i < data.length; i++)
		{
			txt += data[i];
		}
		return txt;
	}

}
