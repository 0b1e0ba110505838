/*
 * Plain holder for a remote call outcome: an error code, a message and a fastjson JSONObject
 * payload. A new instance has code 0 and a null message and payload.
 */
package com.alibaba.sdk.android.msf.dto;

import com.alibaba.fastjson.JSONObject;

/**
 * 远程调用的结果:错误码为0时成功,jsonObject为返回的对象
 */
public class Result {
	private int errorCode;
	private String errorMessage;
	private JSONObject jsonObject;

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public JSONObject getJsonObject() {
		return jsonObject;
	}

	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}
}
