/*
 * Shows a live camera preview and returns a captured photo to the activity that started this one.
 * onResume opens the shared CameraManager camera on the preview surface, either at once or later
 * from surfaceCreated if the surface is not ready. onPause stops the preview and closes the camera
 * again. Auto-focus and picture results come back to one Handler as messages whose what codes are
 * resource ids looked up by name. The shutter button asks for a picture, and the handler
 * compresses the bytes, puts them in the result and finishes.
 */
package com.alibaba.sdk.android.msf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.alibaba.sdk.android.msf.camera.CameraManager;
import com.alibaba.sdk.android.msf.common.util.BitmapUtil;
import com.alibaba.sdk.android.util.ResourceUtils;

import java.io.IOException;

public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback {
    /**
     * state becomes SUCCESS once the camera opens, and DONE on pause or when a picture is
     * requested.
     */
    private enum State {
        PREVIEW, SUCCESS, DONE
    }

    /**
     * Whether the surface exists (surfaceCreated fired and surfaceDestroyed has not since). onResume
     * uses it to open the camera at once or to wait for the callback.
     */
    private boolean hasSurface;
    private SurfaceView surfaceView;
    private State state;
    private Handler mHandler;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getRLayout("msf_activity_camera"));
        initHandler();
        // Sets up the camera manager with the application before onResume and the surface
        // callbacks call CameraManager.get().
        CameraManager.init(this.getApplication());
        Button backButton = (Button) findViewById(ResourceUtils.getRId("msf_button_back"));
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                back();
            }
        });
        Button paizhaoButton = (Button) findViewById(ResourceUtils.getRId("msf_paizhao"));
        paizhaoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                takePic();
            }
        });

        hasSurface = false;
        initProgressDialog();
    }

    private void initHandler() {
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                // Message codes are compared with resource ids, so the sender and this check must
                // use the same names. An auto-focus message sends another focus request to this
                // same handler, so focusing continues while those messages keep arriving.
                if (msg.what == ResourceUtils.getRId("msf_auto_focus")) {
                    CameraManager.get().requestAutoFocus(this, ResourceUtils.getRId("msf_auto_focus"));
                } else if (msg.what == ResourceUtils.getRId("msf_take_picure")) {
                    // A message whose obj is not a byte array is ignored, and the activity stays
                    // open.
                    if (msg.obj instanceof byte[]) {
                        byte[] data = (byte[]) msg.obj;
                        Log.e("IMG", "" + data.length);
                        // comp replaces the captured bytes, so only the compressed data goes into
                        // the result.
                        data = BitmapUtil.comp(data);
                        Log.e("IMG after", "" + data.length);
                        Intent intent = new Intent(CameraActivity.this, VerifyActivity.class);
                        intent.putExtra("imgbtye", data);
                        // setResult passes the intent's extras to the caller's onActivityResult.
                        // The class named in the intent does not choose the receiver.
                        setResult(RESULT_OK, intent);
                        finish();
                        overridePendingTransition(-1, -1);
                    }
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 设置显示构造Surface和回调函数
        surfaceView = (SurfaceView) findViewById(ResourceUtils.getRId("msf_preview_view"));
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // After a pause that kept the surface alive, surfaceCreated will not fire again, so the
        // camera is opened here. Otherwise the activity registers for the callback and waits for
        // it.
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
            // Push-buffer type was required for camera preview surfaces on older Android releases
            // and is ignored on newer ones.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        state = State.DONE;
        // Releasing the camera on every pause frees it for other apps. onResume or the surface
        // callbacks open it again.
        CameraManager.get().stopPreview();
        CameraManager.get().closeDriver();
    }

    /**
     * Notification that the provided holder's surface has been created.
     * @param holder The SurfaceHolder whose surface has changed.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Guards against opening the camera twice for the same surface.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    /**
     * Notification that the provided holder's surface has been changed.
     * Changes could include format or size of the surface.
     * @param holder The SurfaceHolder whose surface has changed.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Any size or format change restarts the preview. It is stopped first, ignoring errors
        // such as a preview that is not running, then opened and started again through initCamera.
        try {
            CameraManager.get().stopPreview();
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        try {
            // 显示
            initCamera(surfaceView.getHolder());
            CameraManager.get().requestAutoFocus(mHandler, ResourceUtils.getRId("msf_auto_focus"));
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Notification that the provided holder's surface has been destroyed.
     * @param holder The SurfaceHolder whose surface has been destroyed.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so the next onResume registers for surfaceCreated instead of opening the camera
        // on a surface that no longer exists.
        hasSurface = false;
    }


    private void initCamera(SurfaceHolder surfaceHolder) {
        // The driver must be open on the holder before the preview starts, and focus is requested
        // only once the preview runs. Failures to open or start are logged and swallowed, so the
        // screen stays up without a preview.
        try {
            CameraManager.get().openDriver(surfaceHolder);
            state = State.SUCCESS;
            CameraManager.get().startPreview();
            CameraManager.get().requestAutoFocus(mHandler, ResourceUtils.getRId("msf_auto_focus"));
        } catch (IOException ioe) {
            Log.e(CameraActivity.class.getSimpleName(), "", ioe);
        } catch (RuntimeException e) {
            Log.e(CameraActivity.class.getSimpleName(), "", e);
        }
    }

    /**
     * The photo arrives later as a msf_take_picure message to mHandler, and that handler finishes
     * the activity.
     */
    private void takePic() {
        state = State.DONE;
        CameraManager.get().requestPictureCallback(mHandler, ResourceUtils.getRId("msf_take_picure"));
    }

}
