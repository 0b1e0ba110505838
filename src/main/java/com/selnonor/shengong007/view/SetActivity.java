/*
 * Runs the settings screen: opening feedback, going back, logging out after a confirmation dialog,
 * and toggling duty status. The duty toggle swaps the texts of tvStation and btnOpen. It then
 * either starts LocationProvider's client, or stops it and posts a logout to the server on a
 * worker thread. Confirming the exit also calls updateWorkerAddr before it clears the saved login
 * and opens LoginActivity. A count passed in by the caller is raised on each resume, handed to the
 * feedback screen, replaced by that screen's result, and returned minus one with result code 7 on
 * leaving.
 */
package com.selnonor.shengong007.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnonor.shengong007.util.LocationProvider;
import com.selnonor.shengong007.util.PubFun;
import com.selnonor.shengong007.util.SysApplication;
import com.rentatro.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SetActivity extends Activity {

    private ImageView ivBack;
    private ImageButton imFeedback;
    private TextView tvStation;
    private Button btnOpen, btnExit;
    int count;
    private String stationLabel, openLabel, swapLabel, pkPsndoc;
    private Context context;

    /**
     * Both dialog buttons share this listener. Only the positive button acts; the other one just
     * lets the dialog dismiss itself.
     */
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // The logout post and location stop are started before confirmExit finishes
                    // this screen. The post itself runs on its own thread.
                    updateWorkerAddr();
                    confirmExit();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_set);
        SysApplication.getInstance().addActivity(this);
        count = this.getIntent().getIntExtra("count", 0);
        initView();
        addListener();
    }

    private void addListener() {
        imFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(SetActivity.this, FeedbackActivity.class);
                intent.putExtra("count", count - 1);
                // Request code 1 opens the feedback screen; onActivityResult takes a new count
                // back only when that screen returns result code 1.
                startActivityForResult(intent, 1);
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(SetActivity.this, MenuActivity.class);
                intent.putExtra("count", count - 1);
                setResult(7, intent);
                finish();
            }
        });

        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                exit();
            }
        });

        // The two labels are read from the layout once. After that, each tap swaps them using
        // swapLabel as a temporary.
        stationLabel = tvStation.getText().toString();
        openLabel = btnOpen.getText().toString();

        btnOpen.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                swapLabel = stationLabel;
                stationLabel = openLabel;
                openLabel = swapLabel;
                tvStation.setText(stationLabel);
                btnOpen.setText(openLabel);
                // The check uses the label after the swap. For example, if tvStation shows "A" and
                // the button shows "下班", a tap makes tvStation show "下班", which stops location
                // updates and reports the logout; the next tap swaps the labels back and starts
                // the location client again.
                if ("下班".equals(stationLabel)) {
                    updateWorkerAddr();
                } else {
                    LocationProvider.mLocationClient.start();
                }
            }

        });
    }

    private void initView() {
        ivBack = (ImageView) findViewById(R.id.back_set);
        imFeedback = (ImageButton) findViewById(R.id.btn_feedback);
        tvStation = (TextView) findViewById(R.id.set_station);
        btnOpen = (Button) findViewById(R.id.open_station);
        btnExit = (Button) findViewById(R.id.set_exit);
        SharedPreferences mSharedPreferences = getSharedPreferences("loginUser", MODE_PRIVATE);
        // The pkPsndoc field is read once here and is only used in the onResume log line.
        pkPsndoc = mSharedPreferences.getString("pkPsndoc", "");
    }

    public void showMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void exit() {
        AlertDialog exitDialog = new AlertDialog.Builder(this).create();
        exitDialog.setTitle("系统提示");
        exitDialog.setMessage("确定要退出吗？");
        exitDialog.setButton("确定", listener);
        exitDialog.setButton2("取消", listener);
        exitDialog.show();

    }

    public void confirmExit() {

        SharedPreferences mSharedPreferences = getSharedPreferences("loginUser", MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // commit writes the values synchronously, so checkAuto 0 and an empty login are already
        // stored when LoginActivity starts.
        editor.putInt("checkAuto", 0);
        editor.putString("login", "");
        editor.commit();
        Intent intent1 = new Intent(SetActivity.this, LoginActivity.class);
        startActivity(intent1);
        finish();
    }

    public void updateWorkerAddr() {
        try {
            // Stopping the client is inside the try block, so an exception there or while building
            // the JSON skips the post and is only printed.
            LocationProvider.mLocationClient.stop();

            SharedPreferences pre = getSharedPreferences("loginUser", Context.MODE_PRIVATE);
            String empID = pre.getString("pkPsndoc", "");
            final JSONObject last = new JSONObject();
            last.accumulate("pkPsndoc", empID);

            // The server's reply to "loginout" is discarded; nothing on screen depends on it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PubFun.post("loginout", last.toString(), SetActivity.this.context);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onActivityResult runs before onResume, so a count returned by the feedback screen is
        // also incremented here. For example, a returned 2 becomes 3.
        count++;
        Log.i("info", count + ":" + PubFun.getCurrentDate() + " " + PubFun.getCurrentTime() + ":" + pkPsndoc);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(SetActivity.this, MenuActivity.class);
            intent.putExtra("count", count - 1);
            setResult(7, intent);
            finish();
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code leaves count unchanged; with result code 1 the returned intent
        // must carry extras.
        if (resultCode == 1) {
            count = data.getExtras().getInt("count");
        }
    }

    private void sendMessage(int what, Object obj) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        mHandler.sendMessage(msg);
    }

    /**
     * The handler is created while the activity is constructed, so it runs on the main thread.
     * what 0 shows the network message, and any other what is logged by handleResult2.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            JSONObject json = null;
            try {
                json = new JSONObject(msg.obj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (msg.what == 0) {
                handleResult0(json);
            } else {
                handleResult2(json);
            }
        }

        private void handleResult2(JSONObject json) {
            try {
                // success is compared as the string "true". Otherwise msg is logged as well, and a
                // missing key throws a JSONException that is only printed.
                String flag = json.getString("success");
                if ("true".equals(flag)) {
                    Log.i("info", flag);
                }else {
                    String msg = json.getString("msg");
                    Log.i("info", flag + ":" + msg);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void handleResult0(JSONObject json) {
            PubFun.Msg(SetActivity.this.context, PubFun.NETWORK);
        }
    };

}
