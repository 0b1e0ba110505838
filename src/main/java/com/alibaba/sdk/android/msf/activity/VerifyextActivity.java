/*
 * Runs a sign-off screen where the operator photographs a delivery, enters the recipient's mobile
 * number and an optional order number, and submits them as one verification request. Photos can
 * come from the launching intent, the in-app CameraActivity or the system camera. They are kept in
 * imgs, a list shared with the GridViewAdapter, so each change is followed by
 * notifyDataSetChanged. checkVcode validates the input and calls startBackThread; backRun builds
 * the RPC request and posts a Result to mHandler as PRIDENTIFY. The handler then shows a success
 * dialog or reports the failure through MsfServiceImpl's callback.
 */
package com.alibaba.sdk.android.msf.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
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
import com.alibaba.sdk.android.msf.dto.MsfIdentifyDTO;
import com.alibaba.sdk.android.msf.dto.MsfUserDTO;
import com.alibaba.sdk.android.msf.dto.Result;
import com.alibaba.sdk.android.msf.plugin.MsfParam;
import com.alibaba.sdk.android.msf.plugin.impl.MsfComponent;
import com.alibaba.sdk.android.msf.plugin.impl.MsfServiceImpl;
import com.alibaba.sdk.android.msf.scanner.zxing.activity.MipcaActivityCapture;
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

/**
 * 签收界面
 */
public class VerifyextActivity extends BaseActivity {
    private final String TAG = VerifyextActivity.class.getSimpleName();
    /**
     * Request code for CameraActivity, whose result returns the picture bytes under the extra
     * "imgbtye".
     */
    private final int CAMERARS = 100;
    /**
     * Handler message code that makes the handler call imageCapture and then hide the progress
     * bar.
     */
    private final int PRCAMERARS = 10001;
    /**
     * Handler message code whose obj is the Result built by backRun.
     */
    private final int PRIDENTIFY = 10002;
    /**
     * Request code for MImgActivity; a RESULT_OK reply removes the image at currentIdx.
     */
    private final int IMAGEVIEW = 10005;
    /**
     * Request code for the scanner; its "result" string is written into the order field.
     */
    private static final int SCANNING_REQUEST_CODE = 50001;

    /**
     * Request code for the system camera intent, which writes its picture to mTempFilePath.
     */
    public static final int IMAGECAPTURE = 10008;

    private GridView gridView;
    private GridViewAdapter gridViewAdapter;
    private TMLocation tlocation;

    /**
     * Count of successful verifications, stored per operator mobile; onResume loads it and
     * verifyOk increments and saves it.
     */
    private int num = 0;
    /**
     * Parsed from the order field in checkVcode and null when that field is empty or not numeric.
     * When set, it switches the identify type to "mobileAndOrder" and is added to the request.
     */
    private Long orderId;
    private EditText order_et = null;

    private EditText mobile_et = null;
    private View showscannerlayout = null;

    /**
     * Grid position of the last tap, read back when the image viewer returns RESULT_OK.
     */
    private int currentIdx = -1;

    /**
     * Recipient mobile parsed in checkVcode; backRun sends it as the request's mobile.
     */
    private Long shmobile;

    /**
     * 图片的二进制文件
     */
    private List<byte[]> imgs = new LinkedList<byte[]>();
    /**
     * Reloaded in each onResume so that a change of operator is picked up before the next
     * submission.
     */
    private MsfUserDTO userDTO;
    private Handler mHandler;
    /**
     * Zero in both fields means no position is known yet; checkLocation fills them just before
     * each request.
     */
    private double mLongitude = 0;
    private double mLatitude = 0;

    /**
     * Path the system camera writes to, passed to ImgUtils.takePictured when the IMAGECAPTURE
     * result arrives.
     */
    private String mTempFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MsfServiceImpl.addActivity(this);
        // Window features must be requested before setContentView adds content, so this call has
        // to stay above it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(ResourceUtils.getRLayout("msf_activity_verifyext"));
        initProgressDialog();

        // mHandler must exist before the views are wired, because grid clicks and the location
        // binding in onResume post to it.
        initHandler();

        initTitleView();
        initBodyView();

        Intent intent = getIntent();
        // Images arrive from the intent only when the stored preference allows it. The chain stops
        // at the first missing or empty extra, so if "img2" is absent, "img3" and "img4" are never
        // read. This gives at most four images, matching the four slots in getMsfParam.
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
    }

    @Override
    protected void onResume() {
        super.onResume();
        userDTO = PreHandler.getUserDTO(VerifyextActivity.this);//更新取件人
        // The counter is keyed by the operator's mobile, so each operator keeps a separate tally.
        this.num = PreHandler.getNum(this, userDTO.getMobile());
        // Location updates arrive on mHandler under the "msf_locationonce" id and are stored in
        // tlocation. onPause unbinds, so updates only flow while the screen is in front.
        UILocationManager.getInstance().bindLocation(this, mHandler, ResourceUtils.getRId("msf_locationonce"));
        UILocationManager.getInstance().requestLocation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        UILocationManager.getInstance().unbindLocation();
    }

    private void initHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Capture is started through the handler, so the progress bar shown by the caller
                // is drawn before the camera launches.
                if (PRCAMERARS == msg.what) {
                    imageCapture();
                    VerifyextActivity.this.hideProgressBar();
                } else if (ResourceUtils.getRId("msf_locationonce") == msg.what) {
                    VerifyextActivity.this.hideProgressBar();
                    if (msg.obj instanceof TMLocation) {
                        VerifyextActivity.this.tlocation = (TMLocation) msg.obj;
                    }
                } else if (PRIDENTIFY == msg.what) {
                    VerifyextActivity.this.hideProgressBar();
                    if (msg.obj instanceof Result) {
                        Result rs = (Result) msg.obj;
                        // Error code 0 is success. Code 313 reveals the scanner row so the user
                        // can scan an order number and retry. Any other code, including the -1
                        // that backRun sets locally, is shown as a toast and passed to the failure
                        // callback together with the current images.
                        switch (rs.getErrorCode()) {
                            case 0:
                                verifyOk(rs);
                                break;
                            case 313:
                                VerifyextActivity.this.showscannerlayout.setVisibility(View.VISIBLE);
                                Toast.makeText(VerifyextActivity.this, rs.getErrorMessage(), Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                Toast.makeText(VerifyextActivity.this, rs.getErrorMessage(), Toast.LENGTH_SHORT).show();
                                MsfParam mp = getMsfParam(rs);
                                mp.setErrorCode(rs.getErrorCode());
                                mp.setErrorMsg(rs.getErrorMessage());
                                MsfServiceImpl.getCallback().onFailure(mp);
                        }
                    }
                }
            }
        };
    }

    private void verifyOk(Result rs) {
        // The count is incremented and saved before the dialog appears, so it stays counted even
        // if the dialog is never confirmed.
        this.num = this.num + 1;
        PreHandler.saveNum(this, userDTO.getMobile(), num);
        new AlertDialog.Builder(this)
                .setTitle("友情提示")
                .setCancelable(false)
                .setMessage("核销成功.")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // getMsfParam runs before imgs.clear(), so the success callback still
                        // receives the submitted images. Clearing afterwards empties the grid for
                        // the next delivery.
                        try {
                            order_et.setText("");
                            mobile_et.setText("");
                            showscannerlayout.setVisibility(View.GONE);
                            MsfParam param = getMsfParam(rs);
                            // Replaces the type set in getMsfParam: "mobile" without an order
                            // number, "mobileAndOrder" with one.
                            param.setIdentifyType("mobile");
                            if (orderId != null) {
                                param.setIdentifyType("mobileAndOrder");
                            }
                            MsfServiceImpl.getCallback().onSuccess(param);

                            imgs.clear();
                            gridViewAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            Log.e(getClass().getName(), "", e);
                        }
                    }
                }).show();
    }

    /**
     * Builds the callback payload from the current screen state. imgs are copied by position into
     * img1 to img4, and the order id is taken from the response JSON.
     */
    private MsfParam getMsfParam(Result rs) {
        MsfParam param = new MsfParam();
        param.setIdentifyType("code");
        if (orderId != null) {
            param.setIdentifyType("mobileAndOrder");
        }

        // With two images, only img1 and img2 are set and img3 and img4 stay untouched; any image
        // past the fourth is skipped by the switch.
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
        param.setActivity(VerifyextActivity.this);
        // backRun sets a JSON object only on success when the response has a non-empty "object",
        // so failure payloads carry no order id.
        if (rs.getJsonObject() != null) {
            param.setOrderId(rs.getJsonObject().getString("orderId"));
        }
        return param;
    }

    /**
     * 初始化头部
     */
    private void initTitleView() {
        Button leftBtn = (Button) findViewById(ResourceUtils.getRId("msf_button_back"));
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                back();
            }
        });

        TextView titleView = (TextView) findViewById(ResourceUtils.getRId("msf_top_title"));
        titleView.setText(ResourceUtils.getString("msf_title"));
    }

    /**
     * 初始化身体
     */
    private void initBodyView() {
        order_et = (EditText) findViewById(ResourceUtils.getRId("msf_orderid_EditText"));
        mobile_et = (EditText) findViewById(ResourceUtils.getRId("msf_mobile_EditText"));
        showscannerlayout = findViewById(ResourceUtils.getRId("msf_showscanner"));
        gridView = (GridView) findViewById(ResourceUtils.getRId("msf_id_gridView"));
        // 创建GridView适配器
        gridViewAdapter = new GridViewAdapter(getApplicationContext(),
                imgs);

        gridView.setAdapter(gridViewAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int pos, long id) {
                // Positions below the image count open a stored photo; any other position is
                // treated as the take-photo tile. With two images, positions 0 and 1 open the
                // viewer and position 2 starts capture.
                int imgsize = imgs.size();
                currentIdx = pos;
                if (pos < imgsize) {
                    //点击图片 带出照片
                    Intent intent = new Intent(VerifyextActivity.this, MImgActivity.class);
                    intent.putExtra("imgbtye", imgs.get(pos));
                    Log.w(".......", "imgb:  " + imgs.get(pos));
                    startActivityForResult(intent, IMAGEVIEW);
                    overridePendingTransition(-1, -1);
                } else {
                    //点击拍照图标
                    VerifyextActivity.this.showProgressBar();
                    VerifyextActivity.this.mHandler.sendEmptyMessage(PRCAMERARS);
                }

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CAMERARS:
                // The in-app camera's reply adds its returned bytes as a new grid image.
                if (requestCode == CAMERARS) {
                    if (resultCode == RESULT_OK) {
                        byte[] imgdata = data.getByteArrayExtra("imgbtye");
                        imgs.add(imgdata);
                        Log.w(TAG, "imgdata[]:" + imgdata.length);
                        gridViewAdapter.notifyDataSetChanged();
                        // Requests a garbage collection after taking a large byte array from the
                        // returned intent.
                        System.gc();
                    }
                }
                break;
            case IMAGEVIEW:
                if (resultCode == RESULT_OK) {
                    // The index comes from the tap that opened the viewer, so only the image that
                    // was shown is removed.
                    imgs.remove(currentIdx);
                    gridViewAdapter.notifyDataSetChanged();
                }
                break;
            case IMAGECAPTURE:
                if (resultCode == RESULT_OK) {
                    try {
                        // Reads the picture saved at mTempFilePath; a null result adds nothing.
                        // Failures are logged instead of thrown, so a bad capture leaves the list
                        // unchanged.
                        byte[] bytes = ImgUtils.takePictured(data, this, mTempFilePath);
                        if (bytes != null) {
                            imgs.add(bytes);
                            gridViewAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "meet exception to captured", e);
                    }
                }
                break;
            case SCANNING_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    order_et.setText(bundle.getString("result"));
                    // Hides the progress bar only when a scan result arrives.
                    this.hideProgressBar();
                }
                break;
        }
    }

    public void photograph(View v) {
        this.showProgressBar();
        this.mHandler.sendEmptyMessage(PRCAMERARS);
    }

    public void scannerOrder(View v) {
        // Opens the scanner activity, whose decoded text is returned under SCANNING_REQUEST_CODE.
        initProgressDialog();
        Intent intent = new Intent();
        intent.setClass(this, MipcaActivityCapture.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, SCANNING_REQUEST_CODE);
    }

    public void checkVcode(View v) {
        // The mobile must parse as a Long, or a toast is shown and nothing is sent. The order
        // number is optional, and at least one photo is required before the request starts.
        String mobile = mobile_et.getText().toString().trim();
        if (TextUtils.isEmpty(mobile)) {
            Toast.makeText(this, "收货人手机号码不能为空。", Toast.LENGTH_SHORT).show();
        }
        try {
            this.shmobile = Long.valueOf(mobile);
        } catch (Exception e) {
            Toast.makeText(this, "请输入合法的手机号。", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            orderId = Long.valueOf(order_et.getText().toString().trim());
        } catch (Exception e) {
            orderId = null;
        }
        if (imgs == null || imgs.size() == 0) {
            Toast.makeText(this, "照片不能为空。", Toast.LENGTH_SHORT).show();
            return;
        }
        this.showProgressBar();
        startBackThread();
    }

    private void checkLocation() {
        // A fresh fix is used only when both coordinates are non-zero. If both stored values are
        // still zero, the last location saved in the database is used instead. Values found
        // earlier stay in the fields across requests.
        if (tlocation != null && tlocation.mLongitude != 0 && tlocation.mLatitude != 0) {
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
     * 拍照
     */
    private void imageCapture() {
        // The "useSystemCamera" preference selects the system camera, preferring the
        // "com.android.camera" package when it is installed. Any Throwable while preparing or
        // launching it falls back to the in-app CameraActivity.
        boolean useSystem = PreHandler.getBooleanValue(this, "useSystemCamera");
        if (useSystem) {
            try {
                this.mTempFilePath = TMBaseFileUtil.getSavePicPathWithRandomName(this);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                Intent intent_camera = getPackageManager().getLaunchIntentForPackage("com.android.camera");
                if (intent_camera != null) {
                    intent.setPackage("com.android.camera");
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(new File(this.mTempFilePath)));

                startActivityForResult(intent, IMAGECAPTURE);
            } catch (Throwable e) {
                Log.e(TAG, "exception", e);
                Intent intent = new Intent(VerifyextActivity.this, CameraActivity.class);
                startActivityForResult(intent, CAMERARS);
                overridePendingTransition(-1, -1);
            }
        } else {
            Intent intent = new Intent(VerifyextActivity.this, CameraActivity.class);
            startActivityForResult(intent, CAMERARS);
            overridePendingTransition(-1, -1);
        }
    }

    @Override
    public void backRun() {
        checkLocation();
        List<String> imgStrs = new ArrayList<String>();
        for (int i = 0; i < imgs.size(); i++) {
            // Base64.DEFAULT adds line breaks to long output, so each image string is multi-line.
            imgStrs.add(Base64.encodeToString(imgs.get(i), Base64.DEFAULT));
        }

        MsfIdentifyDTO orderinfo = new MsfIdentifyDTO();
        orderinfo.setIdentifyUserMobile(userDTO.getMobile());
        orderinfo.setIdentifySource(userDTO.getSystem());
        orderinfo.setIdentifyCompany(userDTO.getCompanyName());
        orderinfo.setDeviceId(GlobalUserInfo.getImei(this));
        orderinfo.setMobile(Long.valueOf(GlobalUserInfo.getMobile()));
        orderinfo.setTtid(GlobalUserInfo.getTtid());
        orderinfo.setIdentifyLatitude(mLatitude);
        orderinfo.setIdentifyLongitude(mLongitude);
        orderinfo.setImgs(imgStrs);
        // Replaces the mobile set above, so the request carries the number the user typed.
        orderinfo.setMobile(this.shmobile);
        if (orderId != null) {
            orderinfo.setOrderId(orderId);
        }

        Result r = new Result();
        try {
            RpcRequest rpcRequest = new RpcRequest();
            rpcRequest.target = "tmall-msf-android-sdk-new";
            rpcRequest.version = "1.0.0";
            Map<String, Object> rpcParams = new HashMap<String, Object>();
            // The DTO is sent as one pretty-printed JSON string under the "msfIdentifyDTO" key.
            rpcParams.put("msfIdentifyDTO", JSON.toJSONString(orderinfo, true));
            rpcRequest.params = rpcParams;
            String rst = MsfComponent.getRpcService().invoke(rpcRequest);
            // A null reply becomes error -1 with a retry message, which the handler treats as a
            // failure.
            if (rst == null) {
                r.setErrorCode(-1);
                r.setErrorMessage("核销失败,数据返回为空,请重试");
            } else {
                JSONObject json = JSON.parseObject(rst);
                Integer ret = json.getInteger("errorCode");
                // A missing or zero errorCode counts as success. The "object" field is itself a
                // JSON string and is parsed again into the Result.
                if (ret != null && ret != 0) {
                    String msgdata = json.getString("errorMessage");
                    Log.e("msf", ret + "_" + msgdata);
                    r.setErrorCode(ret);
                    r.setErrorMessage(msgdata);
                } else {
                    r.setErrorCode(0);
                    String jstr = json.getString("object");
                    if (jstr != null && !"".equals(jstr)) {
                        json = JSON.parseObject(jstr);
                        r.setJsonObject(json);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception during the call becomes error -1 with the exception text appended, so
            // the handler always receives a Result.
            r.setErrorCode(-1);
            r.setErrorMessage("核销遇到未知异常" + e.getMessage());
        }
        // The Result goes back through mHandler so that the toasts, dialogs and callbacks run in
        // the handler rather than in this method.
        Message msg = new Message();
        msg.what = PRIDENTIFY;
        msg.obj = r;
        mHandler.sendMessage(msg);
    }
}
