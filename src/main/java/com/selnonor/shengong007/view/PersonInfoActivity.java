/*
 * Shows the personal-info web page in a WebView and connects it to native features. Page scripts
 * call the AndroidAPI bridge with an action name and JSON text, and each call is replayed on the
 * main thread and routed to user lookup, image picking, posting or IMEI retrieval. Results go back
 * by running a JavaScript call named by the page. The openurl field is shared state: dooperation
 * or dopost stores it, and onActivityResult later uses it as the callback for a taken or picked
 * photo. The count extra comes in from the caller and goes back out, decremented, with result code
 * 7.
 */
package com.selnonor.shengong007.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.lxb.uploadwithprogress.http.HttpMultipartPost;
import com.phonegap.DroidGap;
import com.selnonor.shengong007.util.PubFun;
import com.selnonor.shengong007.util.SysApplication;
import com.rentatro.app.R;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

@SuppressLint("JavascriptInterface")
public class PersonInfoActivity extends DroidGap {

	private WebView webView;
	private ImageView ivBack,ivEdit;
	private Context context;
	private Bitmap myBitmap;
	/**
	 * openurl holds the name of the page function that receives image results, and it is checked
	 * by isFunctionName before being spliced into script.
	 */
	String openurl="",act ="",afpo=""; 
	JSONObject dataObj=null;
	/**
	 * Counter received from the caller; onActivityResult decrements it on each return from camera
	 * or gallery, and both back paths report count-1.
	 */
	int count = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		this.setContentView(R.layout.activity_personinfo);
		SysApplication.getInstance().addActivity(this);
		// Defaults to 0 when the caller supplies none.
		count = getIntent().getIntExtra("count", 0);
		ivBack = (ImageView)findViewById(R.id.btn_back);
		ivEdit = (ImageView)findViewById(R.id.iv_edit);
		ivBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PersonInfoActivity.this,MenuActivity.class);
				// onKeyDown builds the same intent, with result code 7 and count-1, for the
				// hardware back key.
				intent.putExtra("count", count-1);
				setResult(7, intent);
				finish();
			}
		});
		ivEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PersonInfoActivity.this,EditPersonInfoActivity.class);
				startActivity(intent);
				// The edit screen replaces this one instead of stacking on top of it.
				finish();
			}
		});
		
		webView = (WebView) this.findViewById(R.id.personinfo);
		webView.setWebViewClient(PubFun.ownPagesClient(this));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new Object() { 
			
			@JavascriptInterface
			public String todo(final String actionType,final String actionData) { 
				Handler handler = new Handler(Looper.getMainLooper());  
		        handler.post(new Runnable() {  

		             public void run() {         
		            	 if("getUser".equals(actionType)){
		            		 getUser_2();
		            	 }else if("operation".equals(actionType)){
		            		 dooperation(actionData);
		            	 }else if("dopost".equals(actionType)){
		            		 dopost(actionData);
		       
		            	 }else if("getImei".equals(actionType)){
		            		 PubFun.jsgetImei(webView, context);
		            	 }
		             } 
		        }); 
				return ""; 
					}                                            
		}, "AndroidAPI"); 
		
		webView.addJavascriptInterface(new Object() { 
			@JavascriptInterface
			public void nextA()  {
				startActivity(new Intent(PersonInfoActivity.this, AddBankCardActivity.class));
				
				PersonInfoActivity.this.finish();
			}
		}, "AndroidAPI2"); 
		
		// LOAD_NO_CACHE makes the page be fetched fresh on each load.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		webView.loadUrl(PubFun.WebRoot+"myinfo.html");
		WebSettings webSettings = webView.getSettings();
		// 支持缩放，默认为true(关闭才设为false)。 
		webSettings.setSupportZoom(false);         
		webSettings.setTextSize(WebSettings.TextSize.NORMAL);	
	}
	
	//获取用户名，发送到页面
	public void getUser_2(){
		SharedPreferences shareInfo = this.getSharedPreferences("loginUser", MODE_PRIVATE);
		String username = shareInfo.getString("username", "");
		String pkPsndoc = shareInfo.getString("pkPsndoc", "");
		// JSONObject.quote turns each stored value into an escaped JavaScript string literal, so
		// quotes in a name cannot break the call; missing preferences arrive as "".
		webView.loadUrl("javascript:"+ "backUser("+JSONObject.quote(pkPsndoc)+","+JSONObject.quote(username)+");"); 
	}
	
	/**
	 * The openurl read from data names the callback that onActivityResult uses later. If parsing
	 * fails, the previous openurl is kept and the picker dialog still opens.
	 */
	public void dooperation(String data){
		try {
			JSONObject jsonobj = new JSONObject(data);
			openurl = jsonobj.getString("openurl");
		} catch (Exception e) {
			e.printStackTrace();
		}
		final CharSequence[] items = {"相册","拍照"};
		AlertDialog dlg = new AlertDialog.Builder(PersonInfoActivity.this)
		.setTitle("选择图片")
		.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Item 1 is the camera (request 2) and item 0 the gallery (request 3);
				// onActivityResult tells the two apart by these request codes.
				if(item==1){
					//相机
					Intent getImageByCamera= new Intent("android.media.action.IMAGE_CAPTURE");  
					startActivityForResult(getImageByCamera, 2);  
				}else{
					//相册
					Intent getImage = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(getImage, 3);
				}
			}
		}).create();
		dlg.show();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs on every return, including cancelled picks, before the result code is checked.
		count--;//从相机或相册回来会再执行一次onResume，不算新的打开
		if(resultCode==RESULT_OK){
			//拍照
			if(requestCode==2){
				try {
					// When no output URI is given, the camera returns only a small bitmap under
					// the "data" extra.
					Bundle extras = data.getExtras(); 
					StringBuffer sb = new StringBuffer();
					//根据返回的data获取bitmap对象
					myBitmap = (Bitmap)extras.get("data");
					ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
					// JPEG at quality 80; the bytes then become one unbroken Base64 line because
					// of NO_WRAP.
					myBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
					baos.flush(); 
					baos.close();
					// 转换为字节数组 
					byte[] mContent = baos.toByteArray(); 
					// Saving the bitmap into the media store yields a content URI, from which
					// getRealPathFromURI reads a file path for the callback.
					String path = MediaStore.Images.Media.insertImage(getContentResolver(), myBitmap, null,null);
					Uri uri = Uri.parse(path);
					sb.append(Base64.encodeToString(mContent, Base64.NO_WRAP));
					if (isFunctionName(openurl)) {
						// Example: openurl "page.setPhoto" produces
						// javascript:page.setPhoto("<path>","<base64>"); a name that fails
						// isFunctionName means no script is run.
						webView.loadUrl("javascript:"+ openurl+ "("+JSONObject.quote(getRealPathFromURI(uri))+","+JSONObject.quote(sb.toString())+");");
					}
				} catch (Exception e) {
					e.printStackTrace();
					PubFun.Msg(context, "获取图片失败");
				} 
				//相册
			}else if(requestCode==3){
				try {
					Uri uri = data.getData();
					StringBuffer sb = new StringBuffer();
					// A gallery pick already has a content URI, so the full-size bitmap is loaded
					// from it and nothing is inserted.
					myBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
					ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
					myBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
					baos.flush(); 
					baos.close();
					sb.append(Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP));
					if (isFunctionName(openurl)) {
						webView.loadUrl("javascript:"+ openurl+"("+JSONObject.quote(getRealPathFromURI(uri))+","+JSONObject.quote(sb.toString())+");");
					}
				} catch (Exception e) {
					e.printStackTrace();
					PubFun.Msg(context, "获取图片失败");
				}
			}
		}else if(resultCode==1){
			Bundle b = data.getExtras();
			count = b.getInt("count");
		}
	}
	
	
	/**
	 * Accepts a dotted JavaScript identifier path: "app.onPhoto" and "$cb" pass, while "f(1)" and
	 * "a..b" fail, so only a bare function reference is concatenated into script.
	 */
	private static boolean isFunctionName(String name) {
		return name != null && name.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");
	}
	
	//通过Uri返回文件路径 
	public String getRealPathFromURI(Uri contentUri) {  
		// Reads the DATA column for the URI from the first row; managedQuery ties the cursor to
		// the activity lifecycle.
		String[] proj = { MediaStore.Images.Media.DATA };        
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);        
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);        
		cursor.moveToFirst();        
		return cursor.getString(column_index);    
	} 
	
	/**
	 * act, afpo, openurl and data are all required. A missing key throws before the later steps
	 * run, and the exception is only logged.
	 */
	private void dopost(String data){
		try {
			JSONObject jo = new JSONObject(data);
			act = jo.getString("act");
			afpo = jo.getString("afpo");
			openurl = jo.getString("openurl");
			dataObj = jo.getJSONObject("data");
			
            if("saveHeadPhoto".equals(act)){
            	String filePath = dataObj.getString("path");
    			// Starts uploading the file at data.path, keyed by data.pkPsndoc, to the
    			// head-photo upload URL.
    			HttpMultipartPost post = new HttpMultipartPost(this,filePath,dataObj.getString("pkPsndoc"),"","",PubFun.headPhotoUploadUrl);
    			post.execute();
           }
            
            // This check comes after any upload, so a saveHeadPhoto request without data.page
            // still starts the upload before this lookup throws.
            String page = jo.getJSONObject("data").getString("page");
			if("login".equals(page)){
				String rMsg = jo.getJSONObject("data").getString("rMsg");
				Intent intent = new Intent(PersonInfoActivity.this,LoginActivity.class);
				// The message from the data object is passed to the login screen as the "solo"
				// extra.
				intent.putExtra("solo", rMsg);
				startActivity(intent);
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-fetches the same view and reapplies the client and JavaScript setting on every
		// resume, including returns from camera or gallery.
		webView = (WebView) this.findViewById(R.id.personinfo);
		webView.setWebViewClient(PubFun.ownPagesClient(this));
		webView.getSettings().setJavaScriptEnabled(true);
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent intent = new Intent(PersonInfoActivity.this,MenuActivity.class);
			intent.putExtra("count", count-1);
			setResult(7, intent);
			finish();
		}
		return false;
	}
	
}
