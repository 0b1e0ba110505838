/*
 * Serializable bean for a user account, holding identity, company, device, login credentials, role
 * and business type, registration and login times and IPs, and an identification count. Every
 * member is a plain getter or setter with no checks.
 */
package com.alibaba.sdk.android.msf.dto;

import java.io.Serializable;
import java.util.Date;

public class MsfUserDTO implements Serializable{
	/**
	 * Fixed at 1, so serialized forms written before fields change still deserialize, with new
	 * fields left at their defaults.
	 */
	private static final long serialVersionUID = 1L;
	private Long id;
	private Date gmtCreate;
	private Date gmtModified;
	/**
	 * Starts as "" rather than null, so getName returns an empty string until a caller sets null
	 * explicitly; companyName behaves the same way.
	 */
	private String name = "";//姓名
	private String companyName = "";// 所属公司
	private Long mobile;//手机号码
	private String mobileCardId;//手机卡序列号
	private String deviceId;//设备ID
	private String password;// 密码
	/**
	 * Kept separately from password; the class does not derive one from the other.
	 */
	private String passwordView;
	private Long roleType;//角色类型
	private Long bizType;//业务类型
	/**
	 * Boxed Short, so an unset status is null rather than 0.
	 */
	private Short status;
	private Date regTime;
	private Date loginTime;
	private String regIp;
	private String loginIp;
	private String idCard;//身份证号
	/**
	 * Primitive int that starts at 0; the setter stores any value, negatives included.
	 */
	private int identifyCount = 0; // 验证次数
	private String system; // 设备操作系统

	public String getSystem() {
		return system;
	}

	public void setSystem(String system) {
		this.system = system;
	}

	public String getLoginIp() {
		return loginIp;
	}

	public void setLoginIp(String loginIp) {
		this.loginIp = loginIp;
	}

	public void setId(Long id) {this.id = id;}
	public Long getId() {return this.id;}
	/**
	 * Date fields store and return the same mutable Date object, so changing it after a set or get
	 * also changes this user.
	 */
	public void setGmtCreate(Date gmtCreate) {this.gmtCreate = gmtCreate;}
	public Date getGmtCreate() {return this.gmtCreate;}
    public void setGmtModified(Date gmtModified) {this.gmtModified = gmtModified;}
	public Date getGmtModified() {return this.gmtModified;}
    public void setName(String name) {this.name = name;}
	public String getName() {return this.name;}
    public void setCompanyName(String companyName) {this.companyName = companyName;}
	public String getCompanyName() {return this.companyName;}
    public void setMobile(Long mobile) {this.mobile = mobile;}
	public Long getMobile() {return this.mobile;}
    public void setMobileCardId(String mobileCardId) {this.mobileCardId = mobileCardId;}
	public String getMobileCardId() {return this.mobileCardId;}
    public void setDeviceId(String deviceId) {this.deviceId = deviceId;}
	public String getDeviceId() {return this.deviceId;}
    public void setPassword(String password) {this.password = password;}
	public String getPassword() {return this.password;}
	public void setPasswordView(String passwordView) {this.passwordView = passwordView;}
	public String getPasswordView() {return this.passwordView;}
    public void setRoleType(Long roleType) {this.roleType = roleType;}
	public Long getRoleType() {return this.roleType;}
    public void setBizType(Long bizType) {this.bizType = bizType;}
	public Long getBizType() {return this.bizType;}
    public void setStatus(Short status) {this.status = status;}
	public Short getStatus() {return this.status;}
    public void setRegTime(Date regTime) {this.regTime = regTime;}
	public Date getRegTime() {return this.regTime;}
    public void setLoginTime(Date loginTime) {this.loginTime = loginTime;}
	public Date getLoginTime() {return this.loginTime;}
    public void setRegIp(String regIp) {this.regIp = regIp;}
	public String getRegIp() {return this.regIp;}
    public void setIdCard(String idCard) {this.idCard = idCard;}
	public String getIdCard() {return this.idCard;}
    
    public int getIdentifyCount() {
        return identifyCount;
    }

    public void setIdentifyCount(int identifyCount) {
        this.identifyCount = identifyCount;
    }
}
