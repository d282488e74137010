/*
 * A plain holder for one row of the failure-log table. FailLogStore fills it when reading back and
 * reads it field by field when inserting.
 */
package com.quaderen.faillog;

/**
 * One stored failure report, waiting for upload. SuperWifiApplication.logEvent reuses the fields:
 * ssid holds the session id, encryptType the event type and password the message text.
 */
public class FailLog {
	private long id;
	private String ssid;
	private String encryptType;
	private String password;
	private int type;
	/**
	 * Stored exactly as given. insertLog does not fill it in, so the caller must set it before
	 * inserting.
	 */
	private long createdTime;
	private String redirectUrl;

	/** The row id, set when the log is read back from the store. */
	public long getId() {
		return id;
	}

	/**
	 * Package-private, so only the store in this package assigns ids. A log built elsewhere keeps
	 * 0 until it is read back.
	 */
	void setId(long id) {
		this.id = id;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getEncryptType() {
		return encryptType;
	}

	public void setEncryptType(String encryptType) {
		this.encryptType = encryptType;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}
}
