package com.selnonor.shengong007.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.callback.FailureCallback;
import com.alibaba.sdk.android.msf.plugin.MsfCallback;
import com.alibaba.sdk.android.msf.plugin.MsfParam;
import com.alibaba.sdk.android.msf.plugin.MsfService;
import com.lxb.uploadwithprogress.http.HttpMultipartPost;
import com.phonegap.DroidGap;
import com.selnonor.shengong007.util.PubFun;
import com.selnonor.shengong007.util.SysApplication;
import com.rentatro.app.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ShandmenActivity extends DroidGap {
	private Context context;
	private Bitmap myBitmap;
	private ImageView ivBack;
	private WebView webView;
	private byte[] mContent;
	/**
	 * Incremented in every onResume and decremented on every activity result; the back paths
	 * report count-1 to MenuActivity.
	 */
	int count=0;
	/**
	 * Media-store file path of the last captured or picked image, sent to the page together with
	 * its Base64 data.
	 */
	String path;
	
	/**
	 * Attached only by showHeXiao. It reloads the user fields, then opens the MsfService screen
	 * with them. The callback is registered before showMsf so the outcome reaches this activity;
	 * the FailureCallback covers the screen failing to open.
	 */
	private View.OnClickListener baichuanClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			getUser2Baichuan();
			MsfParam p = new MsfParam();
			
			
			p.setTelephone(userPhone);//手机号
			p.setUserCompany(userCompany);//公司名称
			p.setUserName(userName);//登录用户名
			p.setSystem(userSystem);//系统和业务名称
			
			MsfService myService = AlibabaSDK.getService(MsfService.class);
			
			myService.registerCallback(new MsfCallback() {           
	            @Override           
	            public void onFailure(MsfParam msfParam) {  
	            	showMsg("核销失败:"+msfParam.getErrorMsg());
	            }
	            
	            @Override           
	            public void onSuccess(MsfParam msfParam) {  
	            	// hexiao returns as soon as its thread starts, so the completion toast appears
	            	// before the server post finishes.
	            	hexiao();
	            	showMsg("核销验证完成");
	            }  
	        });
			
	        myService.showMsf(ShandmenActivity.this, p, new FailureCallback() {    
	            @Override   
	            public void onFailure(int code, String msg) {  
	            	showMsg("核销失败");
	            }
	        }); 
		}
	};
	private String userName;
	private String userCompany;
	private String userSystem;
	private String userPhone;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted by
	 * showHeXiao touch views on the UI thread.
	 */
	private Handler mainHandler = new Handler();
	private boolean isTianmao = false;
	private boolean isShengongShop = false;
	private TextView tvBaichuan;

	/**
	 * openurl names the page function that receives image results; act, afpo and pageData hold the
	 * last dopost request.
	 */
	String openurl="";
	String act="";
	String afpo="";
	JSONObject pageData = null;
	
	/** Called when the activity is first created. */
	@SuppressLint("JavascriptInterface")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_shangmen);
		SysApplication.getInstance().addActivity(this);
		
		// Starts from the value MenuActivity passed in; onResume adds one right after creation.
		count = getIntent().getIntExtra("count", 0);
		
		
		getUser2Baichuan();
		
		
		ivBack = (ImageView) findViewById(R.id.btn_back);
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context, MenuActivity.class);
				intent.putExtra("count", count-1);
				setResult(6, intent); 
				finish();
			}
		});
		
		tvBaichuan = (TextView) findViewById(R.id.tv_baichuan);
		
		// 实例化未命名的内部类。
		webView = (WebView) findViewById(R.id.shangmen);
		webView.setWebViewClient(PubFun.ownPagesClient(this));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient());
		// The bridge method runs on a WebView background thread, so every action is posted to the
		// main looper before it touches views or starts activities. The method always returns an
		// empty string, and unknown action types do nothing.
		webView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public String todo(final String actionType,final String actionData){
		          new Handler(Looper.getMainLooper()).post(new Runnable() {
			          public void run()  {
		            	if ("getUser".equals(actionType)){//商门户调取用户信息
		            		getUser_2();
			            }else if("operation".equals(actionType)){//弹出用户选择活动框，拍照或相册选择图片
			            	dooperation(actionData);
			            }else if("dopost".equals(actionType)){//上传数据进行登录，获取用户数据及订单列表
			            	dopost(actionData);
			            }else if("getImei".equals(actionType)){
			            	PubFun.jsgetImei(webView,context);
			            }else if("isTianMao".equals(actionType)){
			            	isMSFShow(actionData);
			            }
		            }
		         });
			    return "";
		     }
		 
		}, "AndroidAPI");
		// Caching is turned off before the load, so the page is fetched again each time the
		// activity is created.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.loadUrl(PubFun.WebRoot+"taskPro.html");
		
	}
	/**
	 * 若是天猫链接进入 显示核销功能
	 * @param d
	 */
	private void isMSFShow(String d){
		// Expects JSON such as {"isTianmao":"yes"}; any other value clears the flag. Malformed
		// JSON or a missing key is only logged, leaving the flag and the button unchanged.
		try {
			JSONObject jsdata = new JSONObject(d);
			String tmpv = jsdata.getString("isTianmao");
			if (tmpv.equals("yes")) {
				isTianmao = true;
			} else {
				isTianmao = false;
			}
			showHeXiao();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Name and phone fall back to empty strings when absent; company and system are fixed values.
	 */
	private void getUser2Baichuan() {
		SharedPreferences mSharedPreferences = getSharedPreferences("loginUser", MODE_PRIVATE);
		userName = mSharedPreferences.getString("username", "");
		userPhone = mSharedPreferences.getString("phone", "");
		userCompany = "神工呼叫";
		userSystem = "神工众志";
	}
	/*
	 * 显示核销按钮
	 */
	private void showHeXiao(){
		// Both flags must be true. isShengongShop is set only by getUser_2, so the page must
		// request the user before it sends isTianMao.
		if (isTianmao && isShengongShop) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					tvBaichuan.setText("核销");
					tvBaichuan.setOnClickListener(baichuanClick);
				}
			});
		}
	}
	/*
	 * 从缓存中获取登录的用户信息，并传递到商门户*/
	public void getUser_2() {
		SharedPreferences mSharedPreferences = getSharedPreferences(
				"loginUser", MODE_PRIVATE);
		String user_id = mSharedPreferences.getString("pkPsndoc", "");
		String pkService = mSharedPreferences.getString("pkService", "");
		// Passes pkService and the user id as two quoted string arguments to the page's backUser2
		// function.
		webView.loadUrl("javascript:backUser2('" + pkService + "','" + user_id + "');");

		String sName = mSharedPreferences.getString("shopName", "");
		// This flag is read only by showHeXiao, which is triggered from isMSFShow and not from
		// here.
		if( sName.equals("神工众志")){
			isShengongShop = true;
		}else{
			isShengongShop = false;
		}
	}
	
	/*打开相册或相机同时上传图片，并且压缩图片数据*/
	public void dooperation(String data) {// 如果是拍照需要将照片上传

		// If the JSON lacks "openurl", the error is logged, the previous openurl is kept and the
		// dialog is still shown.
		try {
			JSONObject jsdata = new JSONObject(data);
			openurl = jsdata.getString("openurl");// 得到需要给商门户传递的方法名
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		final CharSequence[] items = { "相册", "拍照" };
		AlertDialog dlg = new AlertDialog.Builder(this).setTitle("选择图片")
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// 这里item是根据选择的方式，在items数组里面定义了两种方式，拍照的下标为1所以就调用拍照方法
						if (item == 1) {
							Intent getImageByCamera = new Intent(
									"android.media.action.IMAGE_CAPTURE");
							startActivityForResult(getImageByCamera, 2);
						} else {
							Intent getImage = new Intent(Intent.ACTION_PICK,
									android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(getImage, 3);
						}
					}
				}).create();
		dlg.show();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for every result, including cancellation, to offset the onResume that follows the
		// return.
		count--;// 从相机或相册回来会再执行一次onResume，不算新的打开
		if(resultCode==RESULT_OK) {
			if (requestCode == 2) { 
				try {
					Bundle extras = data.getExtras();
					StringBuffer string = new StringBuffer();
					// The capture intent sets no output URI, so the camera returns only a small
					// bitmap in the "data" extra.
					myBitmap = (Bitmap) extras.get("data");
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					myBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
					baos.flush();
					baos.close();
					
					mContent = baos.toByteArray();
					// Saving the bitmap to the media store yields a content URI, which is then
					// resolved to a file path for the page.
					String urlString = MediaStore.Images.Media.insertImage(getContentResolver(), myBitmap, null,null);
					Uri uri2 =Uri.parse(urlString);//拿到的拍照后图片地址
					path = getRealPathFromURI(uri2);
					
					
					string.append(Base64.encodeToString(mContent, Base64.NO_WRAP));
					// Calls the page function named by openurl with (path, base64 JPEG).
					webView.loadUrl("javascript:"+ openurl+ "('"+path+"','"+string+"');");
				} catch (Exception e) {
					e.printStackTrace();
					showMsg("获取图片失败");
				}
			} else if (requestCode == 3) {
				try {
					Uri uri = data.getData();
					StringBuffer string = new StringBuffer();
					// The gallery image is decoded downsampled toward a longest side of 80 pixels
					// before being re-encoded as JPEG quality 80.
					myBitmap = getBitmap(uri, 80);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					myBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
					baos.flush();
					baos.close();
					
					byte[] imageBuf = baos.toByteArray();
					string.append(Base64.encodeToString(imageBuf, Base64.NO_WRAP));

					path = getRealPathFromURI(uri);
					webView.loadUrl("javascript:"+ openurl+ "('"+path+"','"+string+"');");
				} catch (Exception e) {
					e.printStackTrace();
					showMsg("获取图片失败");
				}
			}
		}
	}
	
	/**
	 * First decodes bounds only, then decodes pixels with a power-of-two sample size. Example:
	 * 1600x1200 with size 80 gives longest side 1600, ratio 1600/80 = 20, sample size 16, so the
	 * result is 100x75. Returns null if the bounds cannot be read, and the caller then shows its
	 * failure toast.
	 */
	private Bitmap getBitmap (Uri uri,int size)throws FileNotFoundException,IOException  {
			final int IMAGE_MAX_SIZE = size;
			Bitmap bitmap=null;
			InputStream in = getContentResolver().openInputStream(uri);
			//如果在 decodeStream上指定 inJustDecodeBounds标志 ,不产生实际的点阵
			BitmapFactory.Options o = new BitmapFactory.Options();
			//只是获取图片尺寸
			o.inJustDecodeBounds = true;
			o.inDither = true;
			o.inPreferredConfig = Bitmap.Config.ARGB_8888;
			BitmapFactory.decodeStream(in,null,o);
			// The first decode consumes the stream, so it is closed here and reopened for the real
			// decode.
			in.close();
			if(o.outWidth != -1 && o.outHeight != -1){
				int maxPreferredSize =  (o.outHeight > o.outWidth)? o.outHeight : o.outWidth; 
				double ratio = 1.0;
				if(maxPreferredSize > IMAGE_MAX_SIZE){
					ratio = maxPreferredSize / IMAGE_MAX_SIZE;
				}
				BitmapFactory.Options _options = new BitmapFactory.Options();
				_options.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
				//需要获取实际的图像点阵
				_options.inDither = true;
				_options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				in = context.getContentResolver().openInputStream(uri);
				bitmap = BitmapFactory.decodeStream(in, null, _options);
				in.close();
			}
			return bitmap;
	}
	
	private static int getPowerOfTwoForSampleRatio(double ratio) {
		   // Rounds the ratio down to a power of two: 20 becomes 16 and 1.0 becomes 1. Ratios
		   // below 1 give 0, which is mapped to 1 (no downsampling).
		   int k = Integer.highestOneBit((int)Math.floor(ratio));
		   if(k==0) return 1;
		   else return k;
	}
	
	/**
	 * Reads the DATA column of the first row for the URI. managedQuery ties the cursor to this
	 * activity's lifecycle.
	 */
	public  String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);	    
	}

	/*
	 * 上传数据到服务器进行登录，并且获取用户信息和用户订单信息*/
	private void dopost(String data) {
		// Expects JSON with act, afpo, openurl and data. If a key is missing, the rest is skipped,
		// but fields already parsed stay updated.
		try {
			JSONObject o=new JSONObject(data);
			act=o.getString("act");//定义方法名，为""则表示直接调用
			afpo=o.getString("afpo");
			openurl=o.getString("openurl");
			pageData = o.getJSONObject("data");
			
			// An empty act means navigation. "map.html" saves pkService and opens MapActivity,
			// while "login" opens LoginActivity with rMsg and finishes this activity.
			if("".equals(act)){ //若函数为空，执行以下代码
				String page=pageData.getString("page");
				if("map.html".equals(page)){
					//获取一键加载页面地址pkService，保存到缓存中
					String pkService=pageData.getString("pkService");
					setPkService(pkService);
					
					Intent i=new Intent(this, MapActivity.class);
					startActivity(i);
				}else if("login".equals(page)){
					String rsMsg=o.getString("rMsg");// 传递给登录页的消息
					
					Intent i=new Intent(this, LoginActivity.class);
					i.putExtra("solo",rsMsg);
					startActivity(i);
					finish();
				}
			}
			// Uploads the file at data.path with n, pkService and the saved user id to the order
			// photo URL; HttpMultipartPost runs via execute().
			if("savePhont2app".equals(act)){ // 如果上传工单照片， 执行以下代码
				String filePath=pageData.getString("path");
				System.out.println(filePath);
				File file=new File(filePath);
				System.out.println(file.getName());
				// Paths that resolve inside the app's own data directory are skipped without an
				// upload.
				if(isInAppDataDir(file)){
					return;
				}
				String n=pageData.getString("n");
				String pkService=pageData.getString("pkService");
				SharedPreferences mSharedPreferences = getSharedPreferences("loginUser", MODE_PRIVATE);
				String user_id = mSharedPreferences.getString("pkPsndoc", "");
				HttpMultipartPost post=new HttpMultipartPost(this, filePath, user_id, pkService, n, PubFun.orderPhotoUploadUrl);
				post.execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Compares canonical paths so "..", "." and symlinks are resolved first. Example: with base
	 * /data/data/pkg, /data/data/pkg/files/a is inside, but /data/data/pkg2/a is not because of
	 * the separator suffix.
	 */
	private boolean isInAppDataDir(File file) throws IOException {
		String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
		String target = file.getCanonicalPath();
		return target.equals(base) || target.startsWith(base + File.separator);
	}
	/*
	 * 将信息保存到共享存储中*/
	private void setPkService(String pkService) {
		try {
			SharedPreferences mSharedPreferences = this.getSharedPreferences("loginUser", MODE_PRIVATE);
			SharedPreferences.Editor mEditor = mSharedPreferences.edit();
			mEditor.putString("pkService", pkService);
			// commit writes synchronously, so pkService is stored before MapActivity starts.
			mEditor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back reports count-1 with result code 6 and finishes, the same as the back button.
		if(KeyEvent.KEYCODE_BACK == keyCode){
			Intent intent = new Intent(context, MenuActivity.class);
			intent.putExtra("count", count-1);
			setResult(6, intent); 
			finish();
		}
		return false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Also counts returns from camera or gallery, which onActivityResult cancels out.
		count++;
		System.out.println("shandmenActivity-->"+count);
	}
	
	public void showMsg(String msg){
		Toast.makeText( this,msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Builds {pkService, workerName, cellphone} from saved preferences, refreshes userPhone, and
	 * posts "WorkerHeXiao" on a new thread to keep the network call off the main thread.
	 */
	private void hexiao(){
		SharedPreferences mSharedPreferences = getSharedPreferences("loginUser", MODE_PRIVATE);
		final String pkService = mSharedPreferences.getString("pkService", "");
		final String user = mSharedPreferences.getString("username", "");
		final String phone = mSharedPreferences.getString("phone", "");
		userPhone = phone;
		final JSONObject json = new JSONObject();
		try {
			json.accumulate("pkService", pkService);
			json.accumulate("workerName", user);
			json.accumulate("cellphone", phone);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 提交核销信息
		new Thread(new Runnable() { 
			@Override
			public void run() {
				PubFun.post("WorkerHeXiao", json.toString(), context);			    
			}
		}).start();
	}
}
