/*
 * Checks the verification parameters and, if they pass, opens VerifyActivity with them as intent
 * extras. It also keeps static state that the verification screens read back. The constructor
 * stores the TopService in a static field, and registerCallback does the same with the completion
 * callback, so the most recent values serve every caller of the static getters. addActivity and
 * removeActivity track at most two open activities, so that closeMsf can finish them together.
 */
package com.alibaba.sdk.android.msf.plugin.impl;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.sdk.android.callback.FailureCallback;
import com.alibaba.sdk.android.msf.activity.VerifyActivity;
import com.alibaba.sdk.android.msf.plugin.MsfCallback;
import com.alibaba.sdk.android.msf.plugin.MsfParam;
import com.alibaba.sdk.android.msf.plugin.MsfService;
import com.alibaba.sdk.android.top.TopService;

import java.util.ArrayList;
import java.util.List;

public class MsfServiceImpl implements MsfService{
	private static List<Activity> activities = new ArrayList<Activity>();
	private static MsfCallback callback;
	private static TopService topService;
	public MsfServiceImpl(TopService topService){
		MsfServiceImpl.topService = topService;
	}
	@Override
	public void showMsf(Activity activity, MsfParam param, FailureCallback failCallback) {
		// 非空验证
		String userName = param.getUserName();
		String telephone = param.getTelephone();
		String userCompany = param.getUserCompany();
		String system = param.getSystem();
		// userCompany is not checked. Each of these three fields needs at least one non-whitespace
		// character, and a failure reports code 0 without starting anything.
		if(isBlank(telephone) || isBlank(userName) || isBlank(system)){
			failCallback.onFailure(0, "用户名或者联系电话不能为空");
			return;
		}
		// 大小验证
		if (isSizeTooLarge(param.getImg1()) || isSizeTooLarge(param.getImg2()) || isSizeTooLarge(param.getImg3()) || isSizeTooLarge(param.getImg4())) {
			failCallback.onFailure(0, "图片的尺寸太大");
			return;
		}
		Intent intent = new Intent(activity, VerifyActivity.class);
		intent.putExtra("userName", userName);
		intent.putExtra("telephone", telephone);
		intent.putExtra("companyName", userCompany);
		intent.putExtra("system", system);
		intent.putExtra("img1", param.getImg1());
		intent.putExtra("img2", param.getImg2());
		intent.putExtra("img3", param.getImg3());
		intent.putExtra("img4", param.getImg4());
		intent.putExtra("useSystemCamera", param.isUseSystemCamera());
		activity.startActivity(intent);
	}
	private boolean isSizeTooLarge(byte[] img) {
		// Integer division rounds the kilobyte count down, so rejection starts at 101 × 1024 =
		// 103424 bytes; 103423 bytes gives 100 and passes. A null image always passes.
		if (img != null && img.length / 1024 > 100) {
			return true;
		}
		return false;
	}
	
	private boolean isBlank(String str) {
        int strLen;
        // null, "" and all-whitespace strings such as " \t" count as blank, while " a " does not.
        if (str == null || (strLen = str.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if ((Character.isWhitespace(str.charAt(i)) == false)) {
                return false;
            }
        }
        return true;
    }
	public static void addActivity(Activity act) {
		activities.add(act);
		// Only the two newest entries are kept: adding A, B and C leaves B and C.
		if (activities.size() > 2) {
			activities.remove(0);
		}
	}

	public static void removeActivity(Activity act) {
		activities.remove(act);
	}

	@Override
	public void closeMsf() {
		for (int i = 0; i < activities.size(); i++) {
			try {
				// Each finish is tried even if an earlier one threw, and the list is cleared
				// afterwards in every case.
				activities.get(i).finish();
			} catch (Exception e) {
			}
		}
		activities.clear();
	}

	@Override
	public void registerCallback(MsfCallback callback) {
		MsfServiceImpl.callback = callback;
	}

	public static MsfCallback getCallback() {
		return callback;
	}
	public static TopService getTopService() {
		return topService;
	}

}
