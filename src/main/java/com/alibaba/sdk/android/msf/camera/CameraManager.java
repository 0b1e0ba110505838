/*
 * Wraps the camera behind one process-wide instance: init creates it once and get returns it.
 * Callers then call openDriver with a surface, then startPreview, then the request methods. Each
 * request method registers one camera callback and reports through the caller's Handler. The
 * previewing flag guards every request method and start or stop, so calls made before startPreview
 * or after closeDriver do nothing. closeDriver releases the camera and clears the flag, so a later
 * openDriver opens a fresh one.
 */
package com.alibaba.sdk.android.msf.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * 管理摄像头:预览、对焦、拍照与取预览帧,结果以消息发给调用方的Handler
 */
public final class CameraManager {
	private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;
	/**
	 * Set only by init; get returns null until init has run.
	 */
	private static CameraManager cameraManager;

	private Camera camera;
	private Camera.Size previewSize;
	private boolean previewing;

	public static void init(Context context) {
		if (cameraManager == null) {
			cameraManager = new CameraManager();
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	/**
	 * 打开摄像头(已打开时不重复打开),在holder上显示预览
	 */
	public void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("no back-facing camera");
			}
			// 竖屏显示
			camera.setDisplayOrientation(90);
			// Read once when the camera is first opened and kept, because requestPreviewFrame
			// reports this width and height with every frame.
			previewSize = camera.getParameters().getPreviewSize();
		}
		// Runs on every call, so calling again with another holder moves the preview to that
		// surface without reopening the camera.
		camera.setPreviewDisplay(holder);
	}

	public void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
			previewing = false;
		}
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			camera.stopPreview();
			previewing = false;
		}
	}

	/**
	 * 对焦完成后隔1.5秒发出what消息,调用方收到后可再次对焦
	 */
	public void requestAutoFocus(final Handler handler, final int what) {
		if (camera != null && previewing) {
			camera.autoFocus(new Camera.AutoFocusCallback() {
				public void onAutoFocus(boolean success, Camera camera) {
					// Sent whether focusing succeeded or not, so a handler that refocuses on this
					// message keeps a focus loop running until preview stops.
					handler.sendEmptyMessageDelayed(what, AUTO_FOCUS_INTERVAL_MS);
				}
			});
		}
	}

	/**
	 * 拍照,JPEG数据以msg.obj发出
	 */
	public void requestPictureCallback(final Handler handler, final int what) {
		if (camera != null && previewing) {
			previewing = false;// 拍照后预览停止
			camera.takePicture(null, null, new Camera.PictureCallback() {
				public void onPictureTaken(byte[] data, Camera camera) {
					handler.obtainMessage(what, data).sendToTarget();
				}
			});
		}
	}

	/**
	 * 取下一帧预览(NV21),以msg.obj发出,arg1、arg2为宽和高
	 */
	public void requestPreviewFrame(final Handler handler, final int what) {
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				public void onPreviewFrame(byte[] data, Camera camera) {
					// One-shot callback: only a single frame is delivered, so a caller that wants
					// more frames must call this again after each message.
					handler.obtainMessage(what, previewSize.width, previewSize.height, data).sendToTarget();
				}
			});
		}
	}
}
