/*
 * Plain bean of three strings (ttid, mobile number and app key) with getters and setters and no
 * checks on the values.
 */
package com.alibaba.sdk.android.msf.dto;

/**
 * 查询配置的参数,以JSON发给服务端
 */
public class ConfigDTO {
	private String ttid;
	private String mobile;// 手机号码
	private String appKey;

	public String getTtid() {
		return ttid;
	}

	public void setTtid(String ttid) {
		this.ttid = ttid;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
}
