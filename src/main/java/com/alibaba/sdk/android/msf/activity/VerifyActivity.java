/*
 * Lets a worker enter a service confirmation code, attach up to four photos and submit them with
 * the device location for verification over RPC. onCreate builds the user from intent extras, may
 * preload photos passed in as img1 to img4, and saves the user; onResume fetches the remote config
 * once per instance and refreshes the per-mobile counter and the location binding. Photos live in
 * the imgs list, which also backs the grid adapter. Camera results add to it, deletion from the
 * image viewer removes from it, and a confirmed success clears it. checkVcode validates input and
 * calls startBackThread; backRun sends the request and posts its Result as PRIDENTIFY to mHandler,
 * which shows the outcome and reports it through MsfServiceImpl's callback.
 */
package com.alibaba.sdk.android.msf.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.msf.adapter.GridViewAdapter;
import com.alibaba.sdk.android.msf.common.GlobalUserInfo;
import com.alibaba.sdk.android.msf.common.db.DBHandler;
import com.alibaba.sdk.android.msf.common.db.PreHandler;
import com.alibaba.sdk.android.msf.common.location.TMLocation;
import com.alibaba.sdk.android.msf.common.location.UILocationManager;
import com.alibaba.sdk.android.msf.dto.ConfigDTO;
import com.alibaba.sdk.android.msf.dto.MsfIdentifyDTO;
import com.alibaba.sdk.android.msf.dto.MsfUserDTO;
import com.alibaba.sdk.android.msf.dto.Result;
import com.alibaba.sdk.android.msf.plugin.MsfParam;
import com.alibaba.sdk.android.msf.plugin.impl.MsfComponent;
import com.alibaba.sdk.android.msf.plugin.impl.MsfServiceImpl;
import com.alibaba.sdk.android.msf.service.LocationService;
import com.alibaba.sdk.android.msf.util.ImgUtils;
import com.alibaba.sdk.android.msf.util.TMBaseFileUtil;
import com.alibaba.sdk.android.rpc.model.RpcRequest;
import com.alibaba.sdk.android.util.ResourceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class VerifyActivity extends BaseActivity {

	private final String TAG = VerifyActivity.class.getSimpleName();

	private GridView gridView;// 图片列表
	private GridViewAdapter gridViewAdapter;// GridView的adapter

	private Handler mHandler;
	/**
	 * Static, so it is shared by every instance in the process: LocationService is started only
	 * from the first onCreate that sees it true.
	 */
	private static volatile boolean firstTime = true;

	/**
	 * Request code for CameraActivity, which returns the photo bytes under the "imgbtye" extra.
	 */
	private final int CAMERARS = 100; // 拍照返回码

	/**
	 * Message codes for mHandler and request codes for activity results; they must not collide
	 * with each other, with CAMERARS or with IMAGECAPTURE.
	 */
	private final int PRCAMERARS = 10001; // 调用摄像头
	private final int PRIDENTIFY = 10002; // 从后台同步核销访问结果
	private final int PRHISTORY = 10003;// 从后台核销历史访问结果
	private final int IMAGEVIEW = 10005;// 查看大图

	/**
	 * Verification count for the current mobile, shown in num_tv and persisted through PreHandler
	 * under that mobile.
	 */
	private int num = 0;

	private String vcode;
	private TextView num_tv = null;
	private EditText vcode_et = null;
	private TextView name_tv;

	private View masklayout = null;

	/**
	 * Coordinates sent with a verification; checkLocation fills them from tlocation or from the
	 * last stored location.
	 */
	private double mLongitude;
	private double mLatitude;
	private TMLocation tlocation;

	/**
	 * Grid position last tapped; when the image viewer returns RESULT_OK, the image at this index
	 * is removed.
	 */
	private int currentIdx = -1;

	/**
	 * The adapter is built on this same list, so every change must be followed by
	 * notifyDataSetChanged for the grid to match.
	 */
	private List<byte[]> imgs = new LinkedList<byte[]>();

	private MsfUserDTO userDTO;

	/**
	 * Per instance, so the config query runs on the first resume only, not on every return to the
	 * screen.
	 */
	private boolean queryRemote = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MsfServiceImpl.addActivity(this);
		GlobalUserInfo.init(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(ResourceUtils.getRLayout("msf_activity_verify"));
		initProgressDialog();
		initHandler();
		initTitleView();

		initBodyView();

		Intent intent = getIntent();
		userDTO = new MsfUserDTO();
		String mobile = intent.getStringExtra("telephone");
		// A missing or non-numeric telephone extra makes parseLong throw here, so callers must
		// supply it.
		userDTO.setMobile(Long.parseLong(mobile));
		userDTO.setName(intent.getStringExtra("userName"));
		userDTO.setCompanyName(intent.getStringExtra("companyName"));
		userDTO.setSystem(intent.getStringExtra("system"));
		boolean useSystemCamera = intent.getBooleanExtra("useSystemCamera",
				true);
		// Persisted because imageCapture reads the choice back from preferences, not from the
		// intent.
		PreHandler.saveBooleanValue(this, "useSystemCamera", useSystemCamera);
		// 默认带上的图片
		if (PreHandler.getAllowPassImg(this)) {
			byte[] tmp = intent.getByteArrayExtra("img1");
			if (tmp != null && tmp.length > 0) {
				imgs.add(tmp);
				tmp = intent.getByteArrayExtra("img2");
				if (tmp != null && tmp.length > 0) {
					imgs.add(tmp);
					tmp = intent.getByteArrayExtra("img3");
					if (tmp != null && tmp.length > 0) {
						imgs.add(tmp);
						tmp = intent.getByteArrayExtra("img4");
						if (tmp != null && tmp.length > 0) {
							imgs.add(tmp);
						}
					}
				}
			}
		}
		PreHandler.saveUserDTO(userDTO, this);

		// Cleared before starting the service, so a failed start is logged and not retried by
		// later instances.
		if (firstTime) {
			firstTime = false;
			try {
				Intent servicedIntent = new Intent(this, LocationService.class);
				startService(servicedIntent);
			} catch (Throwable e) {
				Log.e(TAG, "meet exception", e);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkGPS();
		if (!queryRemote) {
			new QueryConfigTask().execute();
			queryRemote = true;
		}
		// The counter is re-read on every resume, keyed by the user's mobile.
		num = PreHandler.getNum(this, this.userDTO.getMobile());
		num_tv.setText(num + "");
		name_tv.setText(userDTO.getName() + "师傅");
		// Location updates arrive on mHandler under the msf_locationonce id; the binding is
		// released in onPause.
		UILocationManager.getInstance().bindLocation(this, mHandler,
				ResourceUtils.getRId("msf_locationonce"));
		UILocationManager.getInstance().requestLocation();
	}

	@Override
	protected void onPause() {
		super.onPause();
		UILocationManager.getInstance().unbindLocation();
	}

	private void initHandler() {
		// Created in onCreate, so messages are handled on the main thread and may touch views,
		// including those posted from backRun.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == PRCAMERARS) {
					// 调用摄像头
					imageCapture();
					hideProgressBar();
				} else if (msg.what == ResourceUtils
						.getRId("msf_locationonce")) {
					hideProgressBar();
					if (msg.obj instanceof TMLocation) {
						tlocation = (TMLocation) msg.obj;
					}
				} else if (msg.what == PRHISTORY) {
					hideProgressBar();
					if (msg.obj instanceof Result) {
						Result rs = (Result) msg.obj;
						// Only errorCode 0 increments the counter; any other code is ignored apart
						// from checkTask.
						switch (rs.getErrorCode()) {
						case 0:
							addNum();
							break;
						default:
							break;
						}
						checkTask();
					}
				} else if (msg.what == PRIDENTIFY) {
					checkTask();
					hideProgressBar();

					if (msg.obj instanceof Result) {
						Result rs = (Result) msg.obj;
						switch (rs.getErrorCode()) {
						case 0:
							verifyOk(rs);
							break;

						// On failure the server message is shown and also passed to onFailure,
						// with the orderId added when the server returned an object.
						default:
							Toast.makeText(VerifyActivity.this,
									rs.getErrorMessage(), Toast.LENGTH_SHORT)
									.show();
							MsfParam mp = new MsfParam();
							mp.setIdentifyType("code");
							if (rs.getJsonObject() != null) {
								mp.setOrderId(rs.getJsonObject()
										.getString("orderId"));
							}

							mp.setErrorCode(rs.getErrorCode());
							mp.setErrorMsg(rs.getErrorMessage());
							MsfServiceImpl.getCallback().onFailure(mp);
							break;
						}
					}
				}
			}

		};
	}

	/**
	 * The dialog cannot be dismissed without pressing the button, so the reset and the success
	 * callback always run together.
	 */
	private void verifyOk(final Result rs) {
		new AlertDialog.Builder(VerifyActivity.this)
				.setTitle("友情提示")
				.setMessage("核销成功.")
				.setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							vcode_et.setText("");
							addNum();// 增加计数
							// Must run before imgs.clear(), because getMsfParam reads the photos
							// from imgs.
							MsfParam param = getMsfParam(rs);
							MsfServiceImpl.getCallback().onSuccess(param);
							// 设置图片
							imgs.clear();
							gridViewAdapter.notifyDataSetChanged();
						} catch (Exception e) {
							Log.e(this.getClass().getName(), "", e);
						}
					}
				}).show();

	}

	/**
	 * Copies the photos by position into img1 to img4; with two photos only img1 and img2 are set,
	 * and any photo beyond the fourth is dropped.
	 */
	private MsfParam getMsfParam(Result rs) {
		MsfParam param = new MsfParam();
		param.setIdentifyType("code");
		for (int i = 0; i < imgs.size(); i++) {
			byte[] img = imgs.get(i);

			switch (i) {
			case 0:
				param.setImg1(img);
				break;
			case 1:
				param.setImg2(img);
				break;
			case 2:
				param.setImg3(img);
				break;
			case 3:
				param.setImg4(img);
				break;
			}
		}
		param.setActivity(this);
		if (rs.getJsonObject() != null) {
			param.setOrderId(rs.getJsonObject().getString("orderId"));
		}
		return param;
	}

	/**
	 * 在原有基础上增加1
	 */
	private void addNum() {
		// Updates the field, the label and the stored value together, so the next onResume reads
		// the same count.
		num++;
		num_tv.setText(num + "");
		PreHandler.saveNum(this, this.userDTO.getMobile(), num);
	}

	/**
	 * title初始化
	 */
	private void initTitleView() {
		// Clickable and focusable so the overlay takes touches while visible; a tap hides it.
		masklayout = findViewById(ResourceUtils.getRId("msf_masklayout"));
		masklayout.setFocusable(true);
		masklayout.setClickable(true);
		masklayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				masklayout.setVisibility(View.GONE);
			}
		});
		Button leftBtn = (Button) findViewById(ResourceUtils
				.getRId("msf_verify_button_back"));
		leftBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				back();
			}
		});

		TextView titleView = (TextView) findViewById(ResourceUtils
				.getRId("msf_top_title"));
		titleView.setText(ResourceUtils.getString("msf_title"));
	}

	/**
	 * 初始化核销界面
	 */
	private void initBodyView() {
		name_tv = (TextView) findViewById(ResourceUtils.getRId("msf_name_tv"));
		num_tv = (TextView) findViewById(ResourceUtils.getRId("msf_num_tv"));
		vcode_et = (EditText) findViewById(ResourceUtils
				.getRId("msf_vcode_EditText"));
		vcode_et.addTextChangedListener(new TextWatcher() {
			int flag_text = 0;

			public void afterTextChanged(Editable s) {
				// Bold while any text is present, normal weight when the field is empty.
				if (s.toString().equals("")) {
					vcode_et
							.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				} else {
					vcode_et
							.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Insertions only (before == 0). flag_text stops the setText below from
				// re-entering this branch. A space goes after the fifth character: typing "123456"
				// shows "12345 6", and the cursor follows the inserted text past that space,
				// capped at the text length.
				if (before == 0 && flag_text == 0) {
					flag_text = 1;
					String ts = s.toString().replace(" ", "");
					// characters, spaces left out, up to the end of the inserted text
					int end = s.subSequence(0, start + count).toString().replace(" ", "").length();
					StringBuffer temp = new StringBuffer();
					for (int i = 0; i < ts.length(); i++) {
						temp.append(ts.charAt(i));
						// Only one space is added, after the fifth character; twelve digits
						// "123456789012" become "12345 6789012".
						if (i == 4) {
							temp.append(" ");
						}
					}
					ts = temp.toString();
					int length = ts.length();
					vcode_et.setText(ts);
					// The cursor lands just after the inserted text, shifted by one if the space
					// comes before it, and never past the end of the reformatted text.
					int maxs = end < 5 ? end : end + 1;
					if (maxs > length) {
						maxs = length;
					}
					try {
						vcode_et.setSelection(maxs);
					} catch (Exception e) {
						Log.e(TAG, "exception", e);
					}
					flag_text = 0;
				}

			}
		});
		gridView = (GridView) findViewById(ResourceUtils.getRId("msf_id_gridView"));
		gridViewAdapter = new GridViewAdapter(getApplicationContext(),
				imgs);
		gridView.setAdapter(gridViewAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Positions below the photo count open that photo in MImgActivity; any other
				// position starts the camera.
				int imgsize = imgs.size();
				currentIdx = pos;
				if (pos < imgsize) {
					Intent intent = new Intent(VerifyActivity.this,
							MImgActivity.class);
					intent.putExtra("imgbtye", imgs.get(pos));
					Log.w(".......", "imgb:  " + imgs.get(pos));
					startActivityForResult(intent, IMAGEVIEW);
					overridePendingTransition(-1, -1);
				} else {
					// The camera is started through mHandler, whose PRCAMERARS branch calls
					// imageCapture and then hides the progress bar.
					showProgressBar();
					// 调用摄像头
					mHandler.sendEmptyMessage(PRCAMERARS);

				}
			}

		});
	}

	/**
	 * CAMERARS returns bytes from CameraActivity, IMAGEVIEW returns when the viewer asks to
	 * delete, and IMAGECAPTURE means the system camera wrote its file to mTempFilePath.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CAMERARS && resultCode == RESULT_OK) {
			// 添加图片
			byte[] imgdata = data.getByteArrayExtra("imgbtye");
			imgs.add(imgdata);
			Log.w(TAG, "imgdata[]:" + imgdata.length);
			gridViewAdapter.notifyDataSetChanged();
			System.gc();
		} else if (requestCode == IMAGEVIEW && resultCode == RESULT_OK) {
			// 删除图片

			imgs.remove(currentIdx);
			gridViewAdapter.notifyDataSetChanged();
		} else if (requestCode == IMAGECAPTURE && resultCode == RESULT_OK) {
			try {
				// A null result adds nothing; exceptions are logged and the list is left
				// unchanged.
				byte[] bytes = ImgUtils
						.takePictured(data, this, mTempFilePath);
				if (bytes != null) {
					imgs.add(bytes);
					gridViewAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				Log.e(TAG, "meet exception to captured", e);
			}
		}
	}

	public void photograph(View v) {
		showProgressBar();
		// 调用摄像头
		mHandler.sendEmptyMessage(PRCAMERARS);
	}

	/**
	 * Spaces are stripped, so "12345 6" is sent as "123456"; the value is kept in the vcode field
	 * because backRun reads it there.
	 */
	public void checkVcode(View v) {
		vcode = vcode_et.getText().toString().trim();
		vcode = vcode.replace(" ", "");
		if (TextUtils.isEmpty(vcode)) {
			Toast.makeText(VerifyActivity.this, "服务确认码不能为空。",
					Toast.LENGTH_SHORT).show();
		} else if (imgs == null || imgs.size() == 0) {
			Toast.makeText(VerifyActivity.this, "照片不能为空。", Toast.LENGTH_SHORT)
					.show();
		} else {
			showProgressBar();
			startBackThread();
		}
	}

	/**
	 * Forwards the photos under the same img1 to img4 keys that onCreate reads, but only when the
	 * saved config allows passing images.
	 */
	public void forgetVcode(View v) {
		Intent intent = new Intent(this, VerifyextActivity.class);
		if (PreHandler.getAllowPassImg(VerifyActivity.this) && imgs.size() > 0) {
			for (int i = 0; i < imgs.size(); i++) {
				switch (i) {
				case 0:
					intent.putExtra("img1", imgs.get(i));
					break;
				case 1:
					intent.putExtra("img2", imgs.get(i));
					break;
				case 2:
					intent.putExtra("img3", imgs.get(i));
					break;
				case 3:
					intent.putExtra("img4", imgs.get(i));
					break;
				}
			}
		}
		this.startActivity(intent);
	}

	/**
	 * A fresh fix is used only when both coordinates are nonzero, so (0, 30.2) is ignored and the
	 * earlier values remain. If both fields are still zero, the last location stored by DBHandler
	 * is used.
	 */
	private void checkLocation() {
		if (tlocation != null && tlocation.mLongitude != 0
				&& tlocation.mLatitude != 0) {
			mLongitude = tlocation.mLongitude;
			mLatitude = tlocation.mLatitude;
		}
		if (mLongitude == 0 && mLatitude == 0) {
			DBHandler dbhandler = new DBHandler(this);
			TMLocation tmlocation = dbhandler.getLastTMLocation();
			mLongitude = tmlocation.mLongitude;
			mLatitude = tmlocation.mLatitude;
		}
	}

	/**
	 * Fetches the per-mobile config: the count, the allowed image number, whether images may be
	 * passed between screens, and an optional tip.
	 */
	private class QueryConfigTask extends
			AsyncTask<String, Void, Result> {
		@Override
		protected Result doInBackground(
				String... urls) {
			ConfigDTO conf = new ConfigDTO();
			conf.setTtid(GlobalUserInfo.getTtid());
			conf.setMobile(userDTO.getMobile().toString());
			conf.setAppKey(MsfComponent.getAppKey());
			Result r = new Result();
			try {
				RpcRequest rpcRequest = new RpcRequest();
				rpcRequest.target = "tmall-msf-android-sdk-config";
				rpcRequest.version = "1.0.0";
				Map<String, Object> rpcParams = new HashMap<String, Object>();
				rpcParams.put("conf", JSON.toJSONString(conf, true));
				rpcRequest.params = rpcParams;
				String rst = MsfComponent.getRpcService().invoke(rpcRequest);
				// A null reply and any exception give errorCode -1. A reply without errorCode
				// counts as success, and its "object" string, when non-empty, is parsed again as
				// nested JSON.
				if (rst == null) {
					r.setErrorCode(-1);
					r.setErrorMessage("核销失败,数据返回为空,请重试");
				} else {
					JSONObject json = JSON
							.parseObject(rst);
					Integer errorCode = json.getInteger("errorCode");

					if (errorCode == null || errorCode == 0) {
						r.setErrorCode(0);
						String jstr = json.getString("object");
						if (jstr != null && !"".equals(jstr)) {
							json = JSON.parseObject(jstr);
							r.setJsonObject(json);
						}
					} else {
						String msg = json.getString("errorMessage");
						Log.e("msf", errorCode + "_" + msg);
						r.setErrorCode(errorCode);
						r.setErrorMessage(msg);
					}
				}
			} catch (Exception e) {
				Log.e("msf", "exception", e);
				r.setErrorCode(-1);
				r.setErrorMessage("获取配置遇到未知异常,请重试");
			}
			return r;
		}

		/**
		 * Runs on the main thread, so it may update views and show dialogs; non-zero results are
		 * ignored silently.
		 */
		@Override
		protected void onPostExecute(Result rs) {
			if (rs != null) {
				switch (rs.getErrorCode()) {
				case 0:
					JSONObject json = rs.getJsonObject();
					if (json != null) {
						int count = json.getIntValue("count");
						correctNum(count);
						int imageNum = json.getIntValue("imageNum");
						PreHandler.saveIntValue(VerifyActivity.this,
								"imageNum", imageNum);
						boolean allowPassImg = json
								.getBooleanValue("allowPassImg");
						PreHandler.saveAllowPassImg(VerifyActivity.this,
								allowPassImg);

						String updateMsg = json.getString("tip");
						boolean force = json.getBooleanValue("force");
						// With force set, the tip appears in a dialog that needs a tap; otherwise
						// it appears as a short toast.
						if (updateMsg != null && !updateMsg.isEmpty()) {
							if (force) {

								new AlertDialog.Builder(VerifyActivity.this)
										.setTitle("友情提示")
										.setMessage(updateMsg)
										.setPositiveButton(
												"确定",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface arg0,
															int arg1) {
													}
												}).show();
							} else {
								Toast.makeText(VerifyActivity.this, updateMsg,
										Toast.LENGTH_SHORT).show();

							}

						}

					}

					break;
				default:
					break;
				}
			}
		}

	}

	/**
	 * checkLocation runs first, so the coordinates sent are the latest available. Each photo is
	 * Base64-encoded with the DEFAULT flag into a string list inside MsfIdentifyDTO.
	 */
	@Override
	public void backRun() {
		checkLocation();
		List<String> imgStrs = new ArrayList<String>();
		for (int i = 0; i < imgs.size(); i++) {
			imgStrs.add(Base64.encodeToString(imgs.get(i), Base64.DEFAULT));
		}
		MsfIdentifyDTO orderinfo = new MsfIdentifyDTO();
		orderinfo.setIdentifyUserMobile(this.userDTO.getMobile());
		orderinfo.setIdentifySource(userDTO.getSystem());
		orderinfo.setIdentifyCompany(userDTO.getCompanyName());
		orderinfo.setDeviceId(GlobalUserInfo.getImei(this));
		orderinfo.setTtid(GlobalUserInfo.getTtid());
		orderinfo.setIdentifyLatitude(mLatitude);
		orderinfo.setIdentifyLongitude(mLongitude);
		orderinfo.setIdentifyCode(vcode);

		orderinfo.setImgs(imgStrs);
		Result r = new Result();
		try {
			RpcRequest rpcRequest = new RpcRequest();
			rpcRequest.target = "tmall-msf-android-sdk-new";
			rpcRequest.version = "1.0.0";
			Map<String, Object> rpcParams = new HashMap<String, Object>();
			rpcParams.put("msfIdentifyDTO",
					JSON.toJSONString(orderinfo, true));

			rpcRequest.params = rpcParams;
			String rst = MsfComponent.getRpcService().invoke(rpcRequest);
			// Response handling matches QueryConfigTask: null gives -1, a missing or zero
			// errorCode gives success with the nested object, and an exception gives -1 with its
			// message appended.
			if (rst == null) {
				r.setErrorCode(-1);
				r.setErrorMessage("核销失败,数据返回为空,请重试");
			} else {
				JSONObject json = JSON.parseObject(rst);
				Integer errorCode = json.getInteger("errorCode");
				if (errorCode == null || errorCode == 0) {
					r.setErrorCode(0);
					String jstr = json.getString("object");
					if (jstr != null && !"".equals(jstr)) {
						json = JSON.parseObject(jstr);
						r.setJsonObject(json);
					}
				} else {
					String msg = json.getString("errorMessage");
					Log.e("msf", errorCode + "_" + msg);
					r.setErrorCode(errorCode);
					r.setErrorMessage(msg);
				}
			}

		} catch (Exception e) {
			Log.e("msf", "exception", e);
			r.setErrorCode(-1);
			r.setErrorMessage("核销失败,遇到未知异常,请重试" + e.getMessage());
		}
		// The Result is handed to mHandler, not applied here, so the dialog, toast and callbacks
		// run in the PRIDENTIFY branch.
		Message msg = new Message();
		msg.what = PRIDENTIFY;
		msg.obj = r;
		mHandler.sendMessage(msg);
	}

	/**
	 * 以服务器端最新数据为准,矫正页面数据
	 */
	private void correctNum(int count) {
		int tmp = PreHandler.getNum(VerifyActivity.this, userDTO.getMobile());
		if (tmp < count) {
			num = count;
			num_tv.setText(num + "");
			PreHandler.saveNum(VerifyActivity.this, userDTO.getMobile(), num);
		}
	}

	/**
	 * Set just before the system camera starts and read in onActivityResult, so it must survive
	 * between the two calls.
	 */
	private String mTempFilePath;
	public static final int IMAGECAPTURE = 10008;

	/**
	 * The stored preference decides the camera. The system path asks for a full-size image written
	 * to a fresh random file and uses the com.android.camera package when it can be launched. Any
	 * Throwable on that path falls back to CameraActivity under CAMERARS.
	 */
	private void imageCapture() {
		boolean useSystem = PreHandler.getBooleanValue(this,
				"useSystemCamera");
		if (useSystem) {
			try {
				mTempFilePath = TMBaseFileUtil.getSavePicPathWithRandomName(this);
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);

				Intent intent_camera = this
						.getPackageManager().getLaunchIntentForPackage(
								"com.android.camera");
				if (intent_camera != null) {
					intent.setPackage("com.android.camera");
				}
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(mTempFilePath)));
				startActivityForResult(intent, IMAGECAPTURE);
			}catch(Throwable e){
				Log.e(TAG, "exception", e);
				// 系统相机不可用时改用内置相机
				Intent intent = new Intent(this, CameraActivity.class);
				startActivityForResult(intent, CAMERARS);
				overridePendingTransition(-1, -1);
			}
		} else {
			Intent intent = new Intent(this, CameraActivity.class);
			startActivityForResult(intent, CAMERARS);
			overridePendingTransition(-1, -1);
		}
	}

	private void checkTask() {

	}
}
