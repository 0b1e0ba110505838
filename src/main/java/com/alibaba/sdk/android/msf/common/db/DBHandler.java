/*
 * Stores and reads the SDK's identify task records through the content provider's usertask table,
 * and keeps the last known location in default shared preferences. The constructor builds the
 * provider URIs from the host package name, so they match the authority MMasterProvider registers.
 * Inserts and full updates stamp each record with the current time, the IMSI from GlobalUserInfo
 * and flag 1. Reads return only rows whose mobile equals GlobalUserInfo's current mobile. The
 * flag, code and delete helpers address one row by its _id.
 */
package com.alibaba.sdk.android.msf.common.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.alibaba.sdk.android.msf.common.GlobalUserInfo;
import com.alibaba.sdk.android.msf.common.location.TMLocation;
import com.alibaba.sdk.android.msf.dto.MsfIdentifyDTO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DBHandler {
	private final String TAG = "DBHandler";
	
	private Context mContext;
	private ContentResolver mContentResolver = null;
	
	private Uri MASTER_USERINFO_URI;
	private Uri MASTER_TASKS_URI;
	
	public DBHandler(Context context) {
        String packageName = context.getPackageName();
            MASTER_USERINFO_URI = Uri.parse("content://"+packageName+".com.alibaba.sdk.android.msf.provider"+ "/userinfo");
            MASTER_TASKS_URI = Uri.parse("content://"+packageName+".com.alibaba.sdk.android.msf.provider"+ "/usertask");

        mContext = context;

        mContentResolver = mContext.getContentResolver();
	}
	public void insertLocation(TMLocation location){
         // Longitude is written before latitude; getLastTMLocation reads the two parts back in
         // that order.
         PreHandler.saveStringValue(mContext,"mmlocation",location.mLongitude+","+location.mLatitude);
	}
	
	 /**
	  * Returns 0,0 unless the stored text splits into exactly two parseable numbers. For example
	  * "120.1,30.2" gives longitude 120.1 and latitude 30.2, while the "" returned when nothing
	  * was saved splits into one part and keeps 0,0.
	  */
	 public TMLocation getLastTMLocation(){
		 TMLocation tm = new TMLocation();
		 tm.mLatitude = 0;
		 tm.mLongitude=0;
		 String locStr = PreHandler.getStringValue(mContext,"mmlocation");
		 if(locStr != null){
			 String[] locs = locStr.split(",");
			 if(locs.length == 2){
				 try{
					 tm.mLongitude = Double.parseDouble(locs[0]);
					 tm.mLatitude = Double.parseDouble(locs[1]);
				 }catch (Exception e){
					 Log.e(TAG,"",e);
				 }
			 }
		 }
		 return tm;
	 }
	 
	 public void insertMsfIdentifyDTO(MsfIdentifyDTO msfdto){

       ContentValues values = new ContentValues();
             values.clear();
             // A null _id lets the table's autoincrement primary key assign the row id.
             values.putNull(BaseColumns._ID);
             values.put("imsi", GlobalUserInfo.getImsi(mContext));
             values.put("mobile", msfdto.getIdentifyUserMobile());
             values.put("lot", msfdto.getIdentifyLongitude());
             values.put("lat", msfdto.getIdentifyLatitude());
             // The timestamp uses the device's local time zone and is stored as text in ctime.
             SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
              String time = sdf.format(new Date());
             values.put("ctime", time);
             values.put("vcode", msfdto.getIdentifyCode());
             values.put("imgb64", msfdto.getImgStr());
             // Every insert and full update sets flag 1, so the column default of 0 never applies
             // to rows written here.
             values.put("flag", 1);

              mContentResolver.insert(MASTER_TASKS_URI, values);
	 }
     public void updateMsfIdentifyDTO(MsfIdentifyDTO msfdto){

         ContentValues values = new ContentValues();
         values.clear();
         values.put("imsi", GlobalUserInfo.getImsi(mContext));
         values.put("mobile", msfdto.getIdentifyUserMobile());
         values.put("lot", msfdto.getIdentifyLongitude());
         values.put("lat", msfdto.getIdentifyLatitude());
         SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
         String time = sdf.format(new Date());
         values.put("ctime", time);
         values.put("vcode", msfdto.getIdentifyCode());
         values.put("imgb64", msfdto.getImgStr());
         values.put("flag", 1);

         // Rows are matched by verification code rather than _id, so every row sharing that code
         // is overwritten in all columns except _id.
         mContentResolver.update(MASTER_TASKS_URI, values, "vcode=?", new String[] { "" + msfdto.getIdentifyCode() });
     }
	 
	 public List<MsfIdentifyDTO> getMsfIdentifyDTOS(){
		 List<MsfIdentifyDTO> list = new ArrayList<MsfIdentifyDTO>();
		 Cursor mCursor = null;
		 
		 try {
		   // Only rows for the mobile currently held in GlobalUserInfo are returned; the
		   // projection requests every column of the task table.
		   mCursor = mContentResolver.query(MASTER_TASKS_URI, new String[] { BaseColumns._ID,"imsi","mobile","lot","lat","ctime","vcode","imgb64","flag" }, "mobile = ?", new String[] { "" + GlobalUserInfo.getMobile() }, null);
	        if (mCursor != null && mCursor.getCount() > 0) {
	            // The count check guarantees at least one row, so the do/while can read the first
	            // row before advancing.
	            mCursor.moveToFirst();
	            do{
	            	
	            	MsfIdentifyDTO msfidto = new MsfIdentifyDTO();
	            	// Each row is parsed in its own try block. A row whose mobile, lat or lot text
	            	// is null or not numeric is logged and skipped, and the remaining rows are
	            	// still returned.
	            	try {
			    		msfidto.setId(mCursor.getLong(mCursor
			    				.getColumnIndexOrThrow(BaseColumns._ID)));
			    		msfidto.setDeviceId(mCursor.getString(mCursor
			    				.getColumnIndexOrThrow("imsi")));
			    		msfidto.setIdentifyUserMobile(Long.valueOf(mCursor.getString(mCursor
			    				.getColumnIndexOrThrow("mobile"))));
			    		msfidto.setIdentifyLatitude(Double.valueOf(mCursor.getString(mCursor
			    				.getColumnIndexOrThrow("lat"))));
			    		msfidto.setIdentifyLongitude(Double.valueOf(mCursor.getString(mCursor
			    				.getColumnIndexOrThrow("lot"))));
			    		msfidto.setIdentifyCode(mCursor.getString(mCursor
			    				.getColumnIndexOrThrow("vcode")));
			    		msfidto.setImgStr(mCursor.getString(mCursor
			    				.getColumnIndexOrThrow("imgb64")));
			    		msfidto.setCtime(mCursor.getString(mCursor
			    				.getColumnIndexOrThrow("ctime")));
			    		msfidto.setFlag(mCursor.getInt(mCursor
			    				.getColumnIndexOrThrow("flag")));
			    	
			    		list.add(msfidto);
			    	} catch (Exception e) {
			    		Log.e(TAG, "", e);
			    	}

				    
	            }while(mCursor.moveToNext());
	           
	        }
			} catch (Exception ex) {
				Log.e(TAG, "", ex);
			} finally {
				if (mCursor != null)
					mCursor.close();
			}
		 return list;
	 }
	 
	 public void updateFlagMsfIdentifyDTOS(long id,int flag){
		 
		 ContentValues initialValues = new ContentValues();
	     initialValues.put("flag",flag);
		 // The id is inlined into the selection, so no selection arguments are passed, and only
		 // flag changes.
		 mContentResolver.update(MASTER_TASKS_URI, initialValues, "_id="+id, null);
	 
	 }

     public void updateVcodeMsfIdentifyDTOS(long id,String code,int flag){

         ContentValues initialValues = new ContentValues();
         // Code and flag change together in one update of the row with this _id.
         initialValues.put("vcode",code);
         initialValues.put("flag",flag);
         mContentResolver.update(MASTER_TASKS_URI, initialValues, "_id="+id, null);

    }

	 public void deleteMsfIdentifyDTOS(long id){
		 mContentResolver.delete(MASTER_TASKS_URI,"_id="+id,null);
	 }
}
