/*
 * Serializable bean holding one identification record: the user and mobile being identified, the
 * device, the position and IP it came from, the related order, and the code, source and company of
 * the check. It has only plain getters and setters with no validation or conversion.
 */
package com.alibaba.sdk.android.msf.dto;

import java.io.Serializable;
import java.util.List;

public class MsfIdentifyDTO implements Serializable {
    /**
     * Fixed at 1, so serialized instances stay readable after fields are added; missing fields
     * deserialize to null or 0.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Primitive long, so an unset id reads as 0, unlike the boxed Long fields, which read as null.
     */
    private long id;//记录的Id
    private Long identifyUserMobile;
    private String ttid;
    /**
     * Photos are kept both as this list and as imgStr; nothing here keeps the two in step.
     */
    private List<String> imgs;//照片列表
    private String imgStr;//照片字符串
    private String deviceId;//设备ID
    /**
     * Boxed Double, so a missing coordinate is null rather than 0.0, which is a valid longitude.
     */
    private Double identifyLongitude;//经度
    private Double identifyLatitude;//纬度
    private String identifyIp;//IP
    private Long mobile;//手机号码
    private Long orderId;//订单的Id
    private String identifyCode;//验证码
    private String identifySource;//验证来源
    private String identifyCompany;//验证公司
    /**
     * Kept as a string, so its format is whatever the caller puts in.
     */
    private String ctime;//请求时间
    /**
     * Primitive int that defaults to 0 when never set.
     */
    private int flag;//业务标记

    public String getTtid() {
		return ttid;
	}

	public void setTtid(String ttid) {
		this.ttid = ttid;
	}

	/**
	 * Returns the stored list itself, so changes the caller makes to it show up in this object.
	 */
	public List<String> getImgs() {
		return imgs;
	}

	public void setImgs(List<String> imgs) {
		this.imgs = imgs;
	}

	public String getIdentifyCompany() {
        return identifyCompany;
    }

    public void setIdentifyCompany(String identifyCompany) {
        this.identifyCompany = identifyCompany;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIdentifyCode() {
        return identifyCode;
    }

    public void setIdentifyCode(String identifyCode) {
        this.identifyCode = identifyCode;
    }

    public Long getOrderId() {
        return orderId;
    }

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    public Long getMobile() {
        return mobile;
    }

    public void setMobile(Long mobile) {
        this.mobile = mobile;
    }

    public String getImgStr() {
        return imgStr;
    }

    public void setImgStr(String imgStr) {
        this.imgStr = imgStr;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Double getIdentifyLongitude() {
        return identifyLongitude;
    }

    public void setIdentifyLongitude(Double identifyLongitude) {
        this.identifyLongitude = identifyLongitude;
    }

    public Double getIdentifyLatitude() {
        return identifyLatitude;
    }

    public void setIdentifyLatitude(Double identifyLatitude) {
        this.identifyLatitude = identifyLatitude;
    }

    public String getIdentifyIp() {
        return identifyIp;
    }

    public void setIdentifyIp(String identifyIp) {
        this.identifyIp = identifyIp;
    }

    public String getIdentifySource() {
        return identifySource;
    }

    public void setIdentifySource(String identifySource) {
        this.identifySource = identifySource;
    }

    public Long getIdentifyUserMobile() {
        return identifyUserMobile;
    }

    public void setIdentifyUserMobile(Long identifyUserMobile) {
        this.identifyUserMobile = identifyUserMobile;
    }

    public String getCtime() {
        return ctime;
    }

    public void setCtime(String ctime) {
        this.ctime = ctime;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
