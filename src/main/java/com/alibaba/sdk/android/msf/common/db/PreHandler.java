/*
 * Reads and writes values in the app's default SharedPreferences. Every setter writes its keys
 * through an Editor and calls commit(), which writes synchronously before returning. Getters
 * return a fixed default when a key is absent. The user profile is split across several string
 * keys, and its login time round-trips through "yyyy-MM-dd HH:mm:ss". Reading the profile also
 * pushes the stored mobile into GlobalUserInfo, and DBHandler filters task rows by that value.
 */
package com.alibaba.sdk.android.msf.common.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alibaba.sdk.android.msf.common.GlobalUserInfo;
import com.alibaba.sdk.android.msf.dto.MsfUserDTO;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PreHandler {
	
	/**
	 * Defaults to true until setFirst stores a value.
	 */
	public static boolean isFirst(Context context){		 
		SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(context);
		// The key "isFrist" must match exactly the key setFirst writes.
		return spf.getBoolean("isFrist", true);
		
	}
	/**
	 * The Boolean is unboxed for putBoolean, so it must not be null.
	 */
	public static void setFirst(Context context,Boolean isFirst){		 
		SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit = spf.edit();
		edit.putBoolean("isFrist", isFirst);
		edit.commit();	
		
	} 
	
	public static int saveNum(Context context,Long mobile,int num){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context); 
			
		Editor preEdit = prefs.edit(); 
		
		// The key is the mobile's decimal text, for example 13800000000 becomes "13800000000", so
		// it shares one namespace with the fixed keys in this class.
		preEdit.putInt(mobile+"", num); 
		preEdit.commit();
		// Returns the argument as given, not a value read back from preferences.
		return num;
	}
	
	public static int getNum(Context context,Long mobile){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Returns 0 when no count has been stored for this mobile.
		return prefs.getInt(mobile+"",0);
	}
	
	public static int saveIntValue(Context context,String key,int num){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context); 
			
		Editor preEdit = prefs.edit(); 
		
		preEdit.putInt(key, num); 
		preEdit.commit();
		return num;
	}
	
	public static int getIntValue(Context context,String key){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		return prefs.getInt(key,0);
	}
	
	public static boolean saveBooleanValue(Context context,String key,boolean val){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context); 
			
		Editor preEdit = prefs.edit(); 
		
		preEdit.putBoolean(key, val); 
		preEdit.commit();
		return val;
	}
	
	public static String getStringValue(Context context,String key){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Returns "" rather than null when the key is absent.
		return prefs.getString(key,"");
	}
	
	public static String saveStringValue(Context context,String key, String val){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context); 
			
		Editor preEdit = prefs.edit(); 
		
		preEdit.putString(key, val); 
		preEdit.commit();
		return val;
	}
	
	public static boolean getBooleanValue(Context context,String key){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Defaults to false, unlike getAllowPassImg below, which defaults to true.
		return prefs.getBoolean(key,false);
	}

    public static boolean saveAllowPassImg(Context context,boolean allow){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        Editor preEdit = prefs.edit();

        preEdit.putBoolean("allowPassImg",allow);
        preEdit.commit();
        return allow;
    }

    public static boolean getAllowPassImg(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Defaults to true until saveAllowPassImg stores a value.
        return prefs.getBoolean("allowPassImg",true);
    }

	public static void saveUserDTO(MsfUserDTO userdto,Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		Editor preEdit = prefs.edit();

		preEdit.putString("name",userdto.getName());
		preEdit.putString("companyName",userdto.getCompanyName());
		// The long mobile is stored as text; getUserDTO parses it back with Long.valueOf.
		preEdit.putString("mobile",String.valueOf(userdto.getMobile()));

		preEdit.putString("system",userdto.getSystem());

		// With a null login time the key is left untouched, so a previously saved time remains.
		if(userdto.getLoginTime() != null){
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				preEdit.putString("loginTime",sdf.format(userdto.getLoginTime()));
			}catch (Exception e){
				Log.e("PreHandler","",e);
			}
		}
		// One commit writes all the profile keys together.
		preEdit.commit();

	}

	public static MsfUserDTO getUserDTO(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		MsfUserDTO userdto = new MsfUserDTO();
		try {
			// When no mobile is saved, Long.valueOf("") throws and the empty catch leaves both the
			// DTO's mobile and GlobalUserInfo unchanged. A stored "13800000000" sets both to that
			// number.
			long mobile = Long.valueOf(prefs.getString("mobile", ""));
			userdto.setMobile(mobile);
			// This sets the mobile that DBHandler.getMsfIdentifyDTOS later uses to filter task
			// rows.
			GlobalUserInfo.setMobile(mobile+"");
		}catch (Exception e){

		}
		userdto.setCompanyName(prefs.getString("companyName", ""));
		userdto.setName(prefs.getString("name", ""));
		userdto.setSystem(prefs.getString("system", ""));
		String loginTime = prefs.getString("loginTime", "");
		// An empty string means no time was saved. A value that fails to parse is logged and the
		// login time stays unset.
		if(loginTime != null && !"".equals(loginTime)){
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				Date date = format.parse(loginTime);
				userdto.setLoginTime(date);
			} catch (ParseException e) {
				Log.e("PreHandler","",e);
			}
		}
		return userdto;
	}
}
