/*
 * Scans a barcode from the camera preview. Once the surface exists, initCamera opens the shared
 * CameraManager, starts the preview and asks for one preview frame and one autofocus; both answer
 * through mHandler. A DECODE message runs ZXing over the frame: a hit returns the text with
 * RESULT_OK and finishes, and a miss requests the next frame. AUTO_FOCUS messages re-arm focusing,
 * so the frame and focus requests keep looping until onPause clears pending messages and closes
 * the camera.
 */
package com.alibaba.sdk.android.msf.scanner.zxing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.sdk.android.msf.activity.BaseActivity;
import com.alibaba.sdk.android.msf.camera.CameraManager;
import com.alibaba.sdk.android.util.ResourceUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * 扫描二维码/条形码,识别出的文字以extra "result"返回
 */
public class MipcaActivityCapture extends BaseActivity implements SurfaceHolder.Callback {
	private static final int DECODE = 1;// 收到预览帧
	private static final int AUTO_FOCUS = 2;// 再次对焦
	/**
	 * Whether the preview surface is alive. onResume uses it to start the camera at once after a
	 * pause instead of waiting for surfaceCreated.
	 */
	private boolean hasSurface;
	private Handler mHandler;
	/**
	 * One reader is reused for every frame; decode resets it after each attempt.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceUtils.getRLayout("msf_activity_capture"));
		// Must run before any CameraManager.get() call, since get returns null before init.
		CameraManager.init(getApplication());
		Button backButton = (Button) findViewById(ResourceUtils.getRId("msf_button_back"));
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				back();
			}
		});
		TextView titleView = (TextView) findViewById(ResourceUtils.getRId("msf_top_title"));
		titleView.setText(ResourceUtils.getString("msf_title"));
		// Created in onCreate on the main thread, so frame decoding also runs on that thread.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == DECODE) {
					String text = decode((byte[]) msg.obj, msg.arg1, msg.arg2);
					if (text != null) {
						Intent intent = new Intent();
						intent.putExtra("result", text);
						setResult(RESULT_OK, intent);
						finish();
					} else {
						// 未识别,取下一帧
						CameraManager.get().requestPreviewFrame(this, msg.what);
					}
				} else if (msg.what == AUTO_FOCUS) {
					CameraManager.get().requestAutoFocus(this, msg.what);
				}
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = ((SurfaceView) findViewById(ResourceUtils.getRId("msf_preview_view"))).getHolder();
		if (hasSurface) {
			initCamera(holder);
		} else {
			// Without a surface yet, camera start is deferred to surfaceCreated.
			holder.addCallback(this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Drops queued DECODE and AUTO_FOCUS messages so none of them re-request frames or focus
		// while the camera is being closed.
		mHandler.removeCallbacksAndMessages(null);
		CameraManager.get().stopPreview();
		CameraManager.get().closeDriver();
	}

	private void initCamera(SurfaceHolder holder) {
		try {
			CameraManager.get().openDriver(holder);
			CameraManager.get().startPreview();
			CameraManager.get().requestPreviewFrame(mHandler, DECODE);
			CameraManager.get().requestAutoFocus(mHandler, AUTO_FOCUS);
		} catch (IOException e) {
			Log.e("MipcaActivityCapture", "", e);
		} catch (RuntimeException e) {
			Log.e("MipcaActivityCapture", "", e);
		}
	}

	/**
	 * 识别一帧NV21预览图,未识别时返回null
	 */
	private String decode(byte[] data, int width, int height) {
		// Uses the whole frame with no crop offset and no mirroring; ZXing reads the luminance
		// plane at the start of the NV21 data.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
				width, height, false);
		try {
			return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			// A frame without a readable code gives null, and the handler then asks for the next
			// frame.
			return null;
		} finally {
			// Clears the state that decodeWithState keeps, so each frame is decoded on its own.
			reader.reset();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The guard makes initCamera run once per surface lifetime.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The next onResume then waits for surfaceCreated again.
		hasSurface = false;
	}
}
