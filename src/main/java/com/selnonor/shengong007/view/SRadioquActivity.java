/*
 * Shows a single-choice list of a city's areas and returns the chosen area to the caller. initView
 * reads the city id and an index from the starting intent, posts them to the server on a worker
 * thread, and passes the reply to mHandler on the main thread. handleResult then fills the name
 * list and the parallel sIds array and attaches the adapter. Tapping a row stores its name in squ,
 * and Confirm maps that name back to its id and returns both with result code 12.
 */
package com.selnonor.shengong007.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnonor.shengong007.adapter.TestAdapter;
import com.selnonor.shengong007.util.PubFun;
import com.selnonor.shengong007.util.SysApplication;
import com.rentatro.app.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SRadioquActivity extends Activity {

    private Button btnConfirm, btnCancel;
    private ListView listView;
    private TextView tvTitle;
    private Context context;

    /**
     * Names shown in the list; list.get(i) belongs to the id in sIds[i], and both are rebuilt on
     * each successful reply.
     */
    private ArrayList<String> list;
    private TestAdapter adapter;
    /**
     * squ stays null until a row is tapped; id is filled only when Confirm is pressed.
     */
    private String cityId, squ, id;
    private int index;
    private String[] sIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_jobs);
        SysApplication.getInstance().addActivity(this);

        initView();
        addListener();
    }

    private void initView() {
        btnConfirm = (Button) findViewById(R.id.confirm);
        btnCancel = (Button) findViewById(R.id.cancel);
        listView = (ListView) findViewById(R.id.listView);
        tvTitle = (TextView) findViewById(R.id.title);
        tvTitle.setText("请选择区域");
        final JSONObject json = new JSONObject();
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        cityId = bundle.getString("cityId", "");
        // index defaults to 1 when the extra is absent and is sent to the server under the key
        // "i".
        index = bundle.getInt("index", 1);
        try {
            json.accumulate("company", PubFun.COMPANY);
            json.accumulate("city", cityId);
            json.accumulate("i", index);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // The request runs off the main thread, and its reply goes through sendMessage so that the
        // views are only touched on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String rs = PubFun.post("changeCountyAction", json.toString(), SRadioquActivity.this.context);
                // Only the literal reply "no" is treated as a failure (what 0, network message).
                // Any other reply, including an error body, goes to handleResult as what 5.
                if ("no".equals(rs)) {
                    sendMessage(0, rs);
                }else {
                    sendMessage(5, rs);
                }
            }
        }).start();
    }

    /**
     * If the reply is not valid JSON, json stays null and handleResult's catch says so, and no
     * list is shown.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            JSONObject json = null;
            try {
                json = new JSONObject(msg.obj.toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            if (msg.what == 0) {
                handleResult0(json);
            }else {
                handleResult(json);
            }
        }
    };

    /**
     * The json argument is ignored; for a "no" reply it is null anyway, because "no" is not valid
     * JSON.
     */
    private void handleResult0(JSONObject json) {
        PubFun.Msg(context, PubFun.NETWORK);
    }

    private void addListener() {
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // squ is null only if no row was ever tapped; the screen then closes without
                // setting a result, so the caller gets the default canceled result.
                if (squ != null) {
                    Intent intent = new Intent(SRadioquActivity.this, TipActivity.class);
                    // The loop does not stop at the first match, so with duplicate names the last
                    // one wins. For example, names ["A","B","A"] with ids ["1","2","3"] and squ
                    // "A" give id "3".
                    for (int i = 0; i < list.size(); i++) {
                        if (squ.equals(list.get(i))) {
                            id = sIds[i];
                        }
                    }
                    intent.putExtra("squ", squ);
                    intent.putExtra("sid", id);
                    SRadioquActivity.this.setResult(12, intent);
                    finish();
                }
                else {
                    finish();
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

                // 重置，确保最多只有一项被选中
                squ = "";
                // Every index is written into TestAdapter's shared selection map, with true only
                // for the tapped position, so at most one row shows as selected.
                for (int i = 0; i < list.size(); i++) {
                    if (i != position) {
                        TestAdapter.getIsSelected().put(i, false);
                        adapter.notifyDataSetChanged();
                    }
                    else {
                        TestAdapter.getIsSelected().put(i, true);
                        squ = listView.getItemAtPosition(i).toString();
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    private void handleResult(JSONObject json) {
        try {
            // mbcounty holds the array as a string, so it is parsed a second time with JSONArray.
            JSONObject resInfo = json.getJSONObject("singleResult");
            String data = resInfo.getString("mbcounty");
            System.out.println("squ:" + data.toString());
            JSONArray squAry = new JSONArray(data);
            int count = squAry.length();

            list = new ArrayList<String>();
            sIds = new String[count];
            // Each element needs both areaname and pkArea. A missing key throws, the toast is
            // shown, and the new adapter is not attached, because attaching happens only after the
            // whole loop.
            for (int i = 0; i < count; i++) {
                JSONObject obj = squAry.getJSONObject(i);
                String name = obj.getString("areaname");
                String id = obj.getString("pkArea");
                list.add(name);
                sIds[i] = id;
                System.out.println(name);
            }

            adapter = new TestAdapter(this, list);
            listView.setAdapter(adapter);
        }
        catch (Exception e) {
            e.printStackTrace();
            showMsg("未请求到服务器");
        }

    }

    /**
     * Message.obtain takes a message from the system pool instead of allocating a new one.
     */
    private void sendMessage(int what, Object obj) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        mHandler.sendMessage(msg);
    }

    private void showMsg(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
