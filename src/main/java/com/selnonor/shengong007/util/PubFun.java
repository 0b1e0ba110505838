/*
 * Shared helpers for the worker app: server address constants, dialogs and toasts, stored user and
 * service state, date strings, the device id, and the single HTTP entry point, post. post adds the
 * device id under "solo" and, outside the login, registration and settings screens, the stored
 * pkPsndoc to the JSON payload. It sends the payload as form fields to SrvRoot and returns the
 * reply's "message" text or a short status word. A reply saying the account is disabled or logged
 * in elsewhere opens LoginActivity.
 */
package com.selnonor.shengong007.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.selnonor.shengong007.view.LoginActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PubFun {
	 public static final String url = "http://service.example";
	/**
	 * Every page and upload address is built from url. WebRoot is also the prefix ownPagesClient
	 * checks to keep links inside the WebView.
	 */
	public static String WebRoot = url + "/newapp/appPage/";
	public static String SrvRoot = url + "/newapp/postaction.action";
	public static String workerDetailUrl = WebRoot + "web/workerdetail.jsp";
	public static String orderPhotoUploadUrl = url + "/newapp/upload.action";
	public static String headPhotoUploadUrl = url + "/newapp/upload2.action";
	public static String COMPANY = "61";
	public static String NETWORK = "网络连接未启用,请稍候再试";

	// 验证网络连接是否成功
	public static boolean isNetworkConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			// No active network means not connected.
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;

	}

	public static void alert(Context ct, String title, String msg) {
		new AlertDialog.Builder(ct).setTitle(title).setMessage(msg).setPositiveButton("确定", null).show();
	}

	public static void alert(Context ct, String msg) {
		PubFun.alert(ct, "提示信息", msg);
	}

	public static void Msg(Context ct, String msg) {
		Toast.makeText(ct, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * The stored credentials are overwritten with empty strings; the keys are not removed.
	 */
	public static void clearUserData(Context ct) {
		SharedPreferences user = ct.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = user.edit();
		editor.putString("username", "");
		editor.putString("password", "");
		editor.commit();
	}

	public static void startMsgService(Context ct) {
		SharedPreferences user = ct.getSharedPreferences("user_status", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = user.edit();
		editor.putString("status", "on");
		editor.commit();
		// commit writes the status flag synchronously before the service is started or stopped.
		ct.startService(new Intent("com.demo.SERVICE_DEMO").setPackage(ct.getPackageName()));
	}

	public static void stopMsgService(Context ct) {
		SharedPreferences user = ct.getSharedPreferences("user_status", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = user.edit();
		editor.putString("status", "off");
		editor.commit();
		ct.stopService(new Intent("com.demo.SERVICE_DEMO").setPackage(ct.getPackageName()));
	}

	public static String getCurrentDate() {
		String pattern = "yyyy-MM-dd";
		// A new formatter on each call avoids sharing a SimpleDateFormat across threads. It uses
		// the device's default time zone and locale.
		SimpleDateFormat df = new SimpleDateFormat(pattern);// 设置日期格式
		return df.format(new Date());
	}

	public static String getCurrentTime() {
		String pattern = "HH:mm:ss";
		SimpleDateFormat df = new SimpleDateFormat(pattern);// 设置日期格式
		return df.format(new Date());
	}

	// 设置连接和读取超时
	public static HttpClient getHttpClient() {
		HttpClient client = new DefaultHttpClient();
		// 请求超时
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60 * 1000);
		// 读取超时
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60 * 1000);
		return client;
	}

	public static String post(String act, String data, Context context) {
		// The caller is recognised by its toString text, for example "...LoginActivity@1a2b". A
		// context whose text contains one of the three names skips the pkPsndoc step and never
		// triggers the redirect to login.
		String contextStr = context.toString();
		boolean flag = false;
		String r = "";
		String imei = getImei(context);
		try {
			JSONObject solo = new JSONObject(data);
			// If data is not valid JSON, it is sent unchanged, without "solo".
			solo.accumulate("solo", imei);
			data = solo.toString();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if (contextStr.indexOf("LoginActivity") == -1 && contextStr.indexOf("RegActivity") == -1 && contextStr.indexOf("SetActivity") == -1) {
			SharedPreferences preferences = context.getSharedPreferences("loginUser", Context.MODE_PRIVATE);
			String pkPsndoc = preferences.getString("pkPsndoc", "");
			try {
				// This is a plain substring test: any occurrence of "pkPsndoc" anywhere in the
				// payload, even inside a value, skips adding it.
				if (data.indexOf("pkPsndoc") == -1) {
					JSONObject jo = new JSONObject(data);
					jo.accumulate("pkPsndoc", pkPsndoc);
					data = jo.toString();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			flag = true;
		}

		// A String never equals a Context, so the first test is always true and only the network
		// check decides.
		if (!"".equals(context) && !isNetworkConnected(context)) {
			r = "no";
		} else {
			HttpClient client = getHttpClient();
			try {
				// A 200 reply replaces this marker with the message. It survives only for a
				// non-200 reply or an exception that has no handler of its own below.
				if ("getNotice".equals(act)) {
					r = "getNotice";
				}
				// 新建HttpPost对象
				HttpPost httpPost = new HttpPost(SrvRoot + "?pd.action=workerAppBL");
				// Post参数
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("pd.data", data));
				params.add(new BasicNameValuePair("pd.operate", act));
				httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				// 发起请求 并返回请求的响应
				HttpResponse httpResponse = client.execute(httpPost);
				// 若状态码为200 返回
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// 获取响应内容
					String entityString = EntityUtils.toString(httpResponse.getEntity());
					JSONObject js = new JSONObject(entityString);
					// "message" holds a JSON string with "msg" and "success" keys. r takes the raw
					// string before it is parsed, so a later parse failure still returns it.
					r = js.getString("message");
					JSONObject message = new JSONObject(r);
					String rMsg = message.getString("msg");
					String rStation = message.getString("success");
					//如果信息是账号被禁用或者您的账号已在其他设备登录且返回状态是false就跳转到登陆界面
					String soloTip = "您的账号已在其他设备登录,如非本人操作,建议修改密码!";
					
					// "success" is read as a string, so the redirect requires exactly "false".
					if (("工人账号被禁用!".equals(rMsg) || soloTip.equals(rMsg)) && "false".equals(rStation)) {
						if(!flag){
							Intent intent = new Intent(context,LoginActivity.class);
							intent.putExtra("solo", rMsg); //提示账号被禁用或在别处登录
							context.startActivity(intent);
						}
					}
				}
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
				r = "timeout";
			} catch (HttpHostConnectException e) {
				e.printStackTrace();
				r = "cannotConnection";
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Each call creates its own client and shuts it down here, so no connection is
				// reused between calls.
				client.getConnectionManager().shutdown();
			}
		}
		// Possible results: "no" when offline, "timeout", "cannotConnection", the message text,
		// "getNotice" as described above, or "".
		return r;
	}

	public static String getImei(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = manager.getDeviceId();
		if (imei == null || imei.length() == 0) {// 获取不到IMEI时改用ANDROID_ID
			imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return imei;
	}

	// 页面接口只对本应用的页面开放：其它网址交给浏览器打开，不在应用的WebView里加载
	public static WebViewClient ownPagesClient(final Context context) {
		return new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// This is a plain prefix test, so ".../newapp/appPage/web/x.jsp" loads in place,
				// while ".../newapp/other" on the same host is handed to an ACTION_VIEW intent;
				// returning true stops the WebView from loading it.
				if (url.startsWith(WebRoot)) {
					return false;
				}
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
		};
	}

	public static void jsgetImei(WebView webView, Context context) {
		String imei = getImei(context);
		// The id is placed inside a single-quoted JavaScript string and passed to the page's
		// getImei function.
		webView.loadUrl("javascript:getImei('" + imei + "');");
	}

}
