/*
 * Keeps process-wide static device and app details: phone number, IMEI, IMSI, MAC address, package
 * version and the external storage path. It also holds settings for location updates, network
 * timeouts and a banner. init fills the device fields once by calling the private init helpers in
 * sequence; the helpers catch and log their own lookup errors, so a failed lookup leaves that
 * field at its earlier value while the later ones still run. Getters for timeouts and location
 * settings put back defaults for unset values, and the IMEI and IMSI getters fall back to the MAC
 * when the identifier is null. Small file and directory helpers report their outcome on standard
 * output.
 */
package com.alibaba.sdk.android.msf.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public final class GlobalUserInfo{

	private static final String ttid = "701480@msfsdk_android_1.0.1";
	private static String sdDir = null;
	private static String imsi = "";
	private static String imei = "";
	/**
	 * Starts as "5555" and keeps that value only if getLine1Number throws; a null number becomes
	 * "".
	 */
	private static String mobile = "5555";
	private static String mac = "";
	private static String versionName;
	private static Integer versionCode;
	private static int locationTime = 60000;
	private static float locationDistance = 25;
	/**
	 * These two are public and can be assigned directly, bypassing any setter; their getters
	 * restore 5000 and 10000 for any value of 0 or below.
	 */
	public static int connTimeout = 5000;
	public static int socketTimeout = 10000;
	
	//广告页面
	private static boolean viewBanner = false;
	private static String BannerUrl = "";
	private static String BannerLink = "";
	/**
	 * Set in the finally block, so it becomes true even when a lookup threw, and later init calls
	 * never retry.
	 */
	private static boolean init = false;
	
	public static void init(Context context){
		try{
			if(init){
				return;
			}
			initMobile(context);
			initImei(context);
			initImsi(context);
			initVersion(context);
		 	sdDir = getSdDir();
		 	mac = getMAC(context);
		 	Log.i("GlobalUserInfo","sdDir:"+sdDir+" imsi:"+imsi+" imei:"+imei+" mobile:"+mobile+" mac:"+mac+" versionName:"+versionName+" versionCode:"+versionCode);
		}catch(Throwable t){
			Log.e("","",t);
		}finally{
			init = true;
		}
	}
	
	/**
	 * Asks WifiManager for the current connection's MAC first. Only when that throws or yields
	 * null does it fall back to parsing shell output through getMacAddress, so the result can
	 * still be null if both paths fail.
	 */
	private static String getMAC(Context context) {
		 String mac = null;
		 try{
		 WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		 WifiInfo info    = wifi.getConnectionInfo();
		 mac = info.getMacAddress();
	 }catch(Exception e){
		 Log.w("GlobalUserInfo", "", e);
	 }
	 
	 if(mac == null){
		 try{
			 mac = getMacAddress();
		 }catch(Exception e){
			 Log.w("GlobalUserInfo", "", e); 
		 }
	 }
	 return mac;
	 }
	
	private static void initMobile(Context context){
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  
		try{
			mobile = tm.getLine1Number();  
			if(mobile != null){
				mobile = mobile.trim();
				// Keeps the last 11 characters after trimming; for example "+0012345678901" (14
				// characters) becomes "12345678901".
				if(mobile.length() > 11){
					mobile = mobile.substring(mobile.length() - 11);
				}
			}else{
				mobile = "";
			}
		}
		catch(Exception e){
			Log.w("GlobalUserInfo", "", e); 
		}		 
	}
	
	private static void initImei(Context context){
		 TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  
		 try{
			 // getDeviceId can return null, and getImei later treats null as not yet loaded and
			 // retries.
			 imei = tm.getDeviceId();
		 }catch(Exception e){
			 Log.w("GlobalUserInfo", "", e); 
		 }
			
	}
	private static void initImsi(Context context){
		 TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  
		 try{
			 imsi = tm.getSubscriberId();
		 }catch(Exception e){
			 Log.w("GlobalUserInfo", "", e); 
		 }
			
	}
	
	private static void initVersion(Context context){
		try{
			PackageManager manager = context.getPackageManager();	
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName;
			versionCode = info.versionCode;
		}catch(Exception e){
			Log.w("GlobalUserInfo", "", e); 
		}
	}
	
	// 获得sd卡路径
	public static String getSdDir() {
		// Computed lazily and cached; init stores the same value, so later calls skip the
		// Environment lookup.
		if(null==sdDir){
			sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return sdDir;
	}

	/* 创建文件 */
	public static boolean createFile(String destFileName) {
		// Returns true only when a new file was created. It returns false when the path exists,
		// ends in a separator, its parent directories cannot be made, or createNewFile fails or
		// throws.
		boolean result = false;
		File file = new File(destFileName);
		if (file.exists()) {
			System.out.println("创建单个文件" + destFileName + "失败，目标文件已存在！");
		} else if (destFileName.endsWith(File.separator)) {
			System.out.println("创建单个文件" + destFileName + "失败，目标文件不能为目录！");
		} else {
			if (!file.getParentFile().exists()) {
				System.out.println("目标文件所在目录不存在，准备创建它！");
				if (!file.getParentFile().mkdirs()) {
					System.out.println("创建目标文件所在目录失败！");
					return result;
				}
			}
			try {
				if (file.createNewFile()) {
					System.out.println("创建单个文件" + destFileName + "成功！");
					result = true;
				} else {
					System.out.println("创建单个文件" + destFileName + "失败！");
				}
			} catch (IOException e) {
				e.printStackTrace();
				System.out.println("创建单个文件" + destFileName + "失败！"
						+ e.getMessage());
			}

		}
		return result;
	}

	/* 创建目录 */
	public static boolean createDir(String destDirName) {
		// Returns false when anything already exists at the path, even a plain file, or when
		// mkdirs fails.
		boolean result = false;
		File dir = new File(destDirName);
		if (dir.exists()) {
			System.out.println("创建目录" + destDirName + "失败，目标目录已经存在");
			return result;
		}
		// dir was built before this step, so the added separator only shows up in the printed
		// messages.
		if (!destDirName.endsWith(File.separator)) {
			destDirName = destDirName + File.separator;
		}
		if (dir.mkdirs()) {
			System.out.println("创建目录" + destDirName + "成功！");
			result = true;
		} else {
			System.out.println("创建目录" + destDirName + "失败！");
		}
		return result;
	}
	
	public static boolean hasSdcard(){
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			return true;
		}else{
			return false;
		}
	}
	
	public static String getImsi(Context context) {
		if(imsi == null){
			initImsi(context);
		}
		// imsi starts as "", so a call before init returns "" without a lookup. Only a null
		// triggers a retry, and if the retry still gives null, the MAC, which may itself be null,
		// is returned.
		return imsi==null?mac:imsi;
	}

	public static void setImsi(String imsi) {
		GlobalUserInfo.imsi = imsi;
	}
	
	public static String getImei(Context context) {
		if(imei == null){
			initImei(context);
		}
		return imei==null?mac:imei;
	}
	
	public static void setImei(String imei) {
		GlobalUserInfo.imei = imei;
	}

	public static String getMobile() {
		return mobile;
	}

	public static void setMobile(String mobile) {
		GlobalUserInfo.mobile = mobile;
	}
	public static String getVersionName() {
		return versionName;
	}
	public static void setVersionName(String versionName) {
		GlobalUserInfo.versionName = versionName;
	}

	public static Integer getVersionCode() {
		return versionCode;
	}

	public static void setVersionCode(Integer versionCode) {
		GlobalUserInfo.versionCode = versionCode;
	}

	public static int getLocationTime(){
		// Only 0 counts as unset here. A negative value is returned unchanged, while
		// setLocationTime(0) followed by this getter yields and stores 60000.
		if(locationTime == 0){
			locationTime = 60000;
		}
		return locationTime;
	}

	public static void setLocationTime(int locationTime) {
		GlobalUserInfo.locationTime = locationTime;
	}

	public static float getLocationDistance() {
		if(locationDistance == 0){
			locationDistance = 25;
		}
		return locationDistance;
	}

	public static void setLocationDistance(float locationDistance) {
		GlobalUserInfo.locationDistance = locationDistance;
	}

	public static boolean isViewBanner() {
		return viewBanner;
	}

	public static void setViewBanner(boolean viewBanner) {
		GlobalUserInfo.viewBanner = viewBanner;
	}

	public static String getBannerUrl() {
		// Reading an empty or null URL also turns viewBanner off. isViewBanner therefore reflects
		// missing banner data only after getBannerUrl or getBannerLink has been called.
		if(BannerUrl == null||"".equals(BannerUrl)){
			viewBanner = false;
		}
		return BannerUrl;
	}

	public static void setBannerUrl(String bannerUrl) {
		BannerUrl = bannerUrl;
	}

	public static String getBannerLink() {
		if(BannerLink == null||"".equals(BannerLink)){
			viewBanner = false;
		}
		return BannerLink;
	}

	public static void setBannerLink(String bannerLink) {
		BannerLink = bannerLink;
	}

	public static String getTtid() {
		return ttid;
	}

	/**
	 * Takes the first "busybox ifconfig" line containing "HWaddr", keeps the text after that
	 * marker minus its last character, then removes spaces and colons. For example, "
	 * 00:11:22:33:44:55 " becomes "001122334455". A null from callCmd, meaning no matching line,
	 * is replaced by a fixed error message text, which is then returned as the MAC.
	 */
	private static String getMacAddress() {
        String Mac = null;
        String first = "HWaddr";// 此为mac地址前面的字符。
        Mac = callCmd("busybox ifconfig", first);
        if (Mac == null) {
            Mac = "网络出错，请检查网络";
        } else {
            if (Mac.length() > 0 && Mac.contains(first)) {
                String hwAddr = Mac.substring(Mac.indexOf(first) + first.length(),
                        Mac.length()-1);
                Log.i("test", "Mac:" + hwAddr + " Mac.length: " + hwAddr.length());
                if (hwAddr.length() > 1) {
                    hwAddr = hwAddr.replaceAll(" ", "");
                    String tmp = "";
                    String tmp2 = "";

                    for (int i = 0; i < hwAddr.length(); i++) {
                        tmp = hwAddr.substring(i, i + 1);
                        tmp2 = tmp2 + tmp;
                    }
                    String[] macArray = tmp2.split(":");
                    tmp2 = "";
                    for (int i = 0; i < macArray.length; i++) {
                        tmp2 = tmp2 + macArray[i];
                    }
                    Mac = tmp2;
                }
                Log.i("test", Mac + " result.length: " + Mac.length());
            }
        }
        return Mac;
    }

    /**
     * Runs cmd and reads its standard output line by line. It returns the first line containing
     * filter, null if the output ends first, or "" if starting the process or reading throws.
     */
    private static String callCmd(String cmd, String filter) {
        String result = "";
        String line = "";
        InputStreamReader is = null;
        try {
            Process proc = Runtime.getRuntime().exec(cmd);
            is = new InputStreamReader(proc.getInputStream());
            BufferedReader br = new BufferedReader(is);

            // returns the first output line containing the filter, or null
            while ((line = br.readLine()) != null
                    && line.contains(filter) == false) {
                Log.i("test", "line: " + line);
            }

            result = line;
            Log.i("GlobalUserInfo", "result: " + result);
        } catch (Exception e) {
            Log.w("GlobalUserInfo", "", e);
        } finally {
            // Only the reader is closed here; the process itself is neither waited for nor
            // destroyed.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return result;
    }

	/**
	 * Any non-positive value, including a direct assignment to the public field, is reset to 10000
	 * and stored.
	 */
	public static int getSocketTimeout() {
		if(socketTimeout <= 0){
			socketTimeout = 10000;
		}
		return socketTimeout;
	}

	public static int getConnTimeout() {
		if(connTimeout <=0){
			connTimeout = 5000;
		}
		return connTimeout;
	}
}
