/*
 * Mutable bean carried into verification and back out. Callers fill in user details, up to four
 * images as byte arrays and the camera choice. The outcome comes back in errorCode and errorMsg.
 * activity, errorCode, identifyType and orderId have setters but no getters in this class.
 */
package com.alibaba.sdk.android.msf.plugin;

import android.app.Activity;

/**
 * 验证参数:调用方传入用户信息和默认图片,验证完成后回调中带回结果
 */
public class MsfParam {
	private String userName;// 登录用户名
	private String telephone;// 手机号
	private String userCompany;// 公司名称
	private String system;// 系统和业务名称
	/**
	 * The image setters store the caller's array itself, with no copy, so later changes by the
	 * caller show through the getters.
	 */
	private byte[] img1;
	private byte[] img2;
	private byte[] img3;
	private byte[] img4;
	private boolean useSystemCamera = true;// 默认使用系统相机
	private Activity activity;// 完成验证的界面
	private int errorCode;
	private String errorMsg;
	private String identifyType;// code、mobile 或 mobileAndOrder
	private String orderId;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getUserCompany() {
		return userCompany;
	}

	public void setUserCompany(String userCompany) {
		this.userCompany = userCompany;
	}

	public String getSystem() {
		return system;
	}

	public void setSystem(String system) {
		this.system = system;
	}

	public byte[] getImg1() {
		return img1;
	}

	/**
	 * Passing null clears this image slot.
	 */
	public void setImg1(byte[] img1) {
		this.img1 = img1;
	}

	public byte[] getImg2() {
		return img2;
	}

	public void setImg2(byte[] img2) {
		this.img2 = img2;
	}

	public byte[] getImg3() {
		return img3;
	}

	public void setImg3(byte[] img3) {
		this.img3 = img3;
	}

	public byte[] getImg4() {
		return img4;
	}

	public void setImg4(byte[] img4) {
		this.img4 = img4;
	}

	public boolean isUseSystemCamera() {
		return useSystemCamera;
	}

	public void setUseSystemCamera(boolean useSystemCamera) {
		this.useSystemCamera = useSystemCamera;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public void setIdentifyType(String identifyType) {
		this.identifyType = identifyType;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
}
