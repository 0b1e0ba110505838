/*
 * Supplies shared helpers for the SDK's activities: a back key that leaves through an overridable
 * back(), a quit dialog that ends the process, a loading dialog, keyboard hiding, a camera feature
 * check, page identifiers and a GPS check. The loading dialog must be created with
 * initProgressDialog before showProgressBar or hideProgressBar is called, because the dialog field
 * starts null. Subclasses put off-UI work in backRun and launch it with startBackThread, which
 * logs any Exception instead of letting it escape.
 */
package com.alibaba.sdk.android.msf.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.alibaba.sdk.android.msf.application.MasterApplication;
import com.alibaba.sdk.android.msf.common.TMFlexibleLoadingDialog;
import com.alibaba.sdk.android.msf.common.location.MMasterLocationUtil;

public class BaseActivity  extends Activity {
    protected final int UPDATEMSG = 0x1F5;
    private TMFlexibleLoadingDialog dialog;
    private MasterApplication app = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 开启线程
     */
    protected void startBackThread() {

        // Each call starts a new thread. backRun runs off the UI thread, so overrides must not
        // touch views directly, and an Exception thrown there is only logged.
        new Thread() {
            public void run() {
                super.setName("BaseActivity.TempThread");
                try {
                    backRun();
                } catch (Exception e) {
                    Log.e("BaseActivity", "subthread excption!", e);
                }
            }

            ;
        }.start();
    }

    /**
     * Empty hook that does nothing unless a subclass overrides it.
     */
    public void backRun() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Only the back key is consumed and routed to back(). Any other key returns false without
        // calling the superclass handler.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                back();
                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }

    /**
     * Subclasses and button listeners call this to leave the screen, so overriding it changes both
     * the back key and those buttons.
     */
    protected void back() {
        finish();
        overridePendingTransition(-1, -1);
    }

    public void QuitAppDialog() {
        new AlertDialog.Builder(BaseActivity.this).setTitle("友情提示").setMessage("您确定要退出程序?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // System.exit sits in finally so the process is ended even if killProcess
                        // throws.
                        try {
                            /* 退出进程 */
                            android.os.Process.killProcess(android.os.Process.myPid());
                        } catch (Exception e) {
                            Log.e(getClass().getName(), "", e);
                        } finally {
                            System.exit(0);
                        }
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            // Cancel does nothing beyond the dialog's own dismissal.
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        }).show();

    }

    public void initProgressDialog() {
        dialog = new TMFlexibleLoadingDialog(this);
    }

    /**
     * The keyboard is hidden first so it does not stay over the loading dialog.
     */
    public void showProgressBar() {
        hideInput();
        dialog.show();
    }

    public void hideProgressBar() {
        dialog.cancel();
    }

    public void hideInput() {
        // 隐藏软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        boolean isOpen = imm.isActive();
        View focused = getCurrentFocus();
        // Hides only when the input method is active and some view holds focus, because the window
        // token comes from that view. HIDE_NOT_ALWAYS leaves a keyboard that the user opened
        // explicitly.
        if (isOpen && focused != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public boolean checkCameraHardWare() {
        PackageManager packageManager = this.getPackageManager();
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both identifiers return the runtime class's full name, so each subclass gets its own value
     * without overriding either method.
     */
    public String getPageKey() {
        return this.getClass().getName();
    }

    public String getPageName() {
        return this.getClass().getName();
    }

    /**
     * Asks the location helper to open GPS only when it reports GPS as off.
     */
    protected void checkGPS() {
        if (!MMasterLocationUtil.isGPSOpen(this)) {
            MMasterLocationUtil.openGPS(this);
        }

    }
}
