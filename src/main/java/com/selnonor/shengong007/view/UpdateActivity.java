/*
 * Checks for a newer package, downloads it to external storage and hands it to the system
 * installer. onCreate reads count, info, updateFlag and station from the intent; station 1 shows
 * the update prompt at once, and other values run UpdateCheck on a background thread that reports
 * through handler code -1. Tapping the prompt image swaps in the download layout and starts
 * mdownApkRunnable, which writes the progress and length fields and posts DOWN_UPDATE and
 * DOWN_OVER for handler to read. installApk opens the installer only for an archive with this
 * app's package name and signatures, and back handling returns result code 7 unless an update is
 * required.
 */
package com.selnonor.shengong007.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selnonor.shengong007.util.SysApplication;
import com.selnonor.shengong007.util.UpdateCheck;
import com.rentatro.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Arrays;

public class UpdateActivity extends Activity {
	private TextView tfunc;
	private TextView tvApkName;
	private TextView tvApkDuration;
	private TextView tvApkDown;
	private TextView tvApkJindu;
	private ProgressBar mProgress;
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;

	/**
	 * Percent done, computed on the download thread as bytes read over content length times 100.
	 */
	private int progress;
	private int length;
	private Thread downLoadThread;

	/**
	 * Fixed target path inside savePath; each new download overwrites the previous file.
	 */
	private final String saveFileName = Environment.getExternalStorageDirectory() + "/updatedemo/shengong007.apk";
	private String apkUrl;

	// 服务器
	private String url = "http://downloads.example/newapp/app_files";
	private String updateMsg = "有最新的软件包哦，亲快下载吧~";
	private String updateMsg2 = "当前为最新版本！";
	/**
	 * Set true by the first progress message and false again at DOWN_OVER; decides whether the
	 * back key asks before leaving.
	 */
	private Boolean downloading = false;

	private final String savePath = Environment.getExternalStorageDirectory() + "/updatedemo/";

	private ImageView ivBack;
	private ImageView imgUpdate;
	private TextView tvUpdate;
	private TextView tvNowVersion;

	private String info;

	/**
	 * Loop condition of the download; only the stop dialog's confirm button clears it, which ends
	 * the loop after the current write.
	 */
	private Boolean keepDownloading = true;
	/**
	 * 1 when the caller already knows an update exists, so check() is skipped.
	 */
	private int updateStation;
	private int count;
	/**
	 * The string "true" makes the update mandatory for the back key.
	 */
	private String updateFlag;
	/**
	 * Written by the check thread and read on the main thread once message -1 arrives.
	 */
	Boolean hasUpdate = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		SysApplication.getInstance().addActivity(this);
		count = getIntent().getIntExtra("count", 0);
		info = getIntent().getStringExtra("info");
		 updateFlag=getIntent().getStringExtra("updateFlag");
		updateStation = getIntent().getIntExtra("station", 0);

		initView();
		getNowVersion();
		addListener();

		apkUrl = url + "/" + "shengong007.apk";
		// The update prompt is shown at once, without asking the server, when the caller passed
		// station 1.
		if (updateStation == 1) {
			updateStation();
		} else {
			check();
		}

	}

	private void getNowVersion() {
		try {
			PackageManager packageManager = getPackageManager();
			PackageInfo packInfo;
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			String nowVersionName = packInfo.versionName;
			tvNowVersion.setText("当前版本为:" + nowVersionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void initView() {
		imgUpdate = (ImageView) findViewById(R.id.update_img);
		tvUpdate = (TextView) findViewById(R.id.tv_update);
		tfunc = (TextView) findViewById(R.id.func);
		ivBack = (ImageView) findViewById(R.id.btn_back);
		tvNowVersion = (TextView) findViewById(R.id.nowversion);
	}

	private void addListener() {
		ivBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// From the guide flow the back image never closes the screen; it only warns when
				// an update is pending.
				if ("guide".equals(info)) {
					if (updateStation == 1) {
						showMsg("请先升级才能进行正常业务操作");
					}
				} else {
					Intent intent = new Intent(UpdateActivity.this,
							MenuActivity.class);
					intent.putExtra("count", count - 1);
					UpdateActivity.this.setResult(7, intent);
					finish();
				}
			}
		});
	}

	/**
	 * Shows the update-available prompt; the download starts only when the image is tapped.
	 */
	private void updateStation() {
		downloading = false;
		imgUpdate.setBackgroundResource(R.drawable.update_adv);
		tvUpdate.setText(updateMsg);
		imgUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The progress views exist only in the download layout, so they are looked up
				// after the swap and before downloadApk starts posting progress.
				setContentView(R.layout.activity_downlode);
				tvApkName = (TextView) findViewById(R.id.apk_name);
				tvApkDown = (TextView) findViewById(R.id.apk_down);
				tvApkDuration = (TextView) findViewById(R.id.apk_duration);
				tvApkJindu = (TextView) findViewById(R.id.apk_jindu);
				mProgress = (ProgressBar) findViewById(R.id.progress);
				tvApkName.setText("神工007");
				tvApkDown.setText("下载中...");
				downloadApk();
			}
		});
		tfunc.setText(UpdateCheck.func);
	}

	/**
	 * checkUpdate runs off the main thread; an exception leaves hasUpdate false, and message -1 is
	 * sent in both cases so the screen updates.
	 */
	private void check() {
		final UpdateCheck check = new UpdateCheck(this);
		new Thread() {
			public void run() {
				try {
					hasUpdate = check.checkUpdate();
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(-1);
			}
		}.start();
	}

	public void downloadApk() {
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	/**
	 * Reads 1 KB at a time; a read of 0 or less posts DOWN_OVER and leaves the loop. Example:
	 * 512000 of 1024000 bytes gives (512000 / 1024000) * 100 = 50 percent.
	 */
	private Runnable mdownApkRunnable = new Runnable() {
		public void run() {
			try {
				URL url = new URL(apkUrl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();
				length = conn.getContentLength();
				InputStream is = conn.getInputStream();
				File file = new File(savePath);
				if (!file.exists()) {
					// mkdir creates only the last directory level under the external storage root.
					file.mkdir();
				}
				File apkFile = new File(saveFileName);
				FileOutputStream fos = new FileOutputStream(apkFile);
				int count = 0;
				byte[] buf = new byte[1024];
				do {
					int numread = is.read(buf);
					count += numread;
					progress = (int) (((float) count / length) * 100);
					// One progress message is posted per read, including the final read that ends
					// the loop.
					handler.sendEmptyMessage(DOWN_UPDATE);
					if (numread <= 0) {
						handler.sendEmptyMessage(DOWN_OVER);
						break;
					}
					fos.write(buf, 0, numread);
				} while (keepDownloading);
				fos.close();
				is.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	};

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				downloading = true;
				mProgress.setProgress(progress);
				// Remaining size from percent: length 5242880 at progress 40 leaves (5242880 -
				// 2097152) / 1048576 = 3.0, shown as "3.0MB"; below 1 MB the label switches to
				// whole kilobytes.
				float remainingMb = (float) ((length - progress * length / 100.0) / 1024.0 / 1024.0);
				DecimalFormat df = new DecimalFormat("#.0");
				// The long cast keeps progress * length from overflowing an int, since 100 times a
				// 30 MB length already exceeds the int range.
				int remainingKb = (int) ((length - (long) progress * length / 100) / 1024);
				tvApkDuration.setText(df.format(remainingMb) + "MB");
				if (remainingMb < 1) {
					tvApkDuration.setText(remainingKb + "KB");
				}
				tvApkJindu.setText(progress + "%");
				break;
			// Closes this screen and then opens the installer for the saved file.
			case DOWN_OVER:
				downloading = false;
				tvApkJindu.setText("100%");
				finish();
				installApk();
				break;
			case -1:
				if (hasUpdate) {
					updateStation();
				} else {
					imgUpdate.setBackgroundResource(R.drawable.update_none);
					tvUpdate.setText(updateMsg2);
				}
				tfunc.setText(UpdateCheck.func);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Does nothing if the file is missing, and deletes an archive that fails the signature check
	 * instead of opening it. The file URI goes to ACTION_VIEW with the package-archive MIME type.
	 */
	private void installApk() {
		File apkfile = new File(saveFileName);
		if (!apkfile.exists()) {
			return;
		}
		if (!hasSameSignature(apkfile)) {
			apkfile.delete();
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		startActivity(i);
	}

	/**
	 * Accepts the archive only if it parses, has at least one signature and this app's package
	 * name, and its signature array equals the installed one element by element; any exception
	 * counts as a mismatch.
	 */
	private boolean hasSameSignature(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(
					apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo own = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return Arrays.equals(own.signatures, archive.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * When the update is mandatory (updateFlag "true" plus the guide flow or a found update) back
	 * sends the user to the home screen instead of closing. Otherwise result 7 with count minus
	 * one is set, and the screen closes when no download is running.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (("guide".equals(info)||hasUpdate) && "true".equals(updateFlag)) {
				showMsg("请先升级才能进行正常业务操作");
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addCategory(Intent.CATEGORY_HOME);
				startActivity(i);
				return true;
			}
			Intent intent = new Intent(this, MenuActivity.class);
			intent.putExtra("count", count - 1);
			UpdateActivity.this.setResult(7, intent);
			if (!downloading) {
				finish();
			}
			// Cancel leaves the download running; confirm clears keepDownloading so the loop stops
			// after its current write, then closes.
			AlertDialog builder = new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_status_failed)
					.setTitle("退出后将停止更新！")
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface arg0,
										int arg1) {
								}
							})
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface arg0,
										int arg1) {
									keepDownloading = false;
									finish();
								}
							}).create();
			if (downloading) {
				// 下载中：等用户确认后再停止下载并退出
				builder.show();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onResume() {
		super.onResume();
		count++;
		System.out.println("updateActivity-->" + count);
	}

	private void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
}
