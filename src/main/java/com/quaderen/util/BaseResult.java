/*
 * Turns a raw server reply string into a result object and later reports any failure to the user.
 * The String constructor handles two kinds of reply. A reply starting with "ex:" is kept as error
 * text. Any other reply is read as a JSON envelope, and its isok flag decides between the
 * err/etype/msg fields and a data string; data is decrypted through DesCrypto when it carries the
 * cipher prefix. handleResult runs after construction: it injects the WifiAppUtils dependency
 * through RoboGuice, shows a toast or dialog, and returns true only when the envelope was read and
 * isok was true.
 */
package com.quaderen.util;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.quaderen.R;
import com.google.inject.Inject;

import org.json.JSONObject;
import org.json.JSONTokener;

import roboguice.RoboGuice;

public class BaseResult {
	private static final String logTag = LogUtil.getTag(BaseResult.class);

	/**
	 * Leaves parsed false with errorMessage "empty", so handleResult reports this object as a
	 * failed reply unless setSuccess and setOk are called first.
	 */
	public BaseResult() {
		this.errorMessage = "empty";
	}

	public BaseResult(String result) {
		// result must not be null: startsWith runs outside the try block, so a null reply throws
		// instead of being recorded as a failure.
		if (result.startsWith("ex:")) {
			LogUtil.info(logTag, "BaseResult:ex:");
			this.parsed = false;
			this.errorMessage = result;
		} else {
			LogUtil.info(logTag, "BaseResult:result");
			try {
				String s = result.trim();
				// A blank or whitespace-only reply is only logged; parsed stays false and
				// errorMessage stays null.
				if (TextUtils.isEmpty(s)) {
					LogUtil.error(logTag, "服务器报错，返回数据为空!");
				} else {
					// A top-level value that is not an object, such as an array, fails this cast
					// and goes to the catch block, leaving parsed false.
					JSONObject rootObj = (JSONObject) new JSONTokener(s).nextValue();
					if (rootObj != null) {
						this.ok = rootObj.optBoolean("isok", false);
						if (!this.ok) {
							this.errorCode = rootObj.optString("err", "");
							this.errorType = rootObj.optString("etype", "");
							this.message = rootObj.optString("msg", "");
						} else {
							this.data = rootObj.optString("data", "");
							// 带密文前缀的数据需要先解密
							if (this.data.length() > 9 && this.data.startsWith(Jni.getInstance().j5("dk#@48451!~@-=0-=9DSf,.d"))) {
								this.data = DesCrypto.getInstance().decrypt(this.data);

							}
						}
						this.parsed = true;

					} else {
						this.parsed = false;
						this.errorMessage = "rootObj null";

					}

				}

			} catch (Exception e) {
				LogUtil.error(logTag, e.getMessage(), e);
				this.errorMessage = e.getMessage();
				this.parsed = false;
			}
		}
	}

	/**
	 * Filled only when handleResult runs with a non-null activity; otherwise it stays null.
	 */
	@Inject
	WifiAppUtils appUtils;
	private boolean parsed = false;

	private boolean ok = false;

	private boolean showError = false;

	private String errorMessage;

	private String errorCode;

	private String errorType;

	private String message;

	private String data;
	private String url;
	
	private String redirectUrl;

	public boolean isOk() {
		return this.ok;
	}

	/**
	 * True when the server's reply was read as a JSON envelope, whatever its isok.
	 */
	public boolean isSuccess() {
		return this.parsed;
	}

	public void setSuccess(boolean parsed) {
		this.parsed = parsed;
	}

	public void setOk(boolean ok) {
		this.ok = ok;
	}

	/**
	 * {@link #ok} is true -> {@link #data} would be not null
	 */
	public String getData() {
		return this.data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getErrorCode() {
		return this.errorCode;
	}

	public String getErrorType() {
		return this.errorType;
	}

	public void setErrorType(String errorType) {
		this.errorType = errorType;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean handleResult(Activity activity, String where) {
		return handleResult(activity, where, false);
	}

	public boolean handleResult(Activity activity, String where, boolean finish) {
		// Injection comes first because the dialog branches below use appUtils, and those branches
		// also require a non-null activity.
		if (activity != null)
			RoboGuice.getInjector(activity).injectMembers(this);
		boolean result = false;
		if (!this.parsed) {
			if (activity != null) {
				setShowError(true);
				// The where codes "9,0" and "8,0" select a different message resource; both
				// resources receive where as their format argument.
				if ("9,0".equals(where) || "8,0".equals(where))
					Toast.makeText(activity, activity.getString(R.string.net_error_9, where), Toast.LENGTH_LONG).show();
				else
				Toast.makeText(activity, activity.getString(R.string.net_error, where), Toast.LENGTH_LONG).show();
				LogUtil.error(logTag, "json 网络连接错误  请重启手机再试或截图后联系超级WiFi客服！***" + where + "**" + this.errorMessage);
				if (finish)
					activity.finish();
			} else {
				LogUtil.error(logTag, "json 网络连接错误  请重启手机再试或截图后联系超级WiFi客服！***" + where + "**" + this.errorMessage);
			}
		} else {
			if (!this.ok) {
				// Relies on errorType being set, which the parsing constructor guarantees through
				// optString's "" default.
				if (this.errorType.equals("warning")) {
					if (activity != null) {
						setShowError(true);
						// Warnings always pass false here, so finish has no effect on this path;
						// other errors hand finish on to showDialog.
						this.appUtils.showDialog(activity, "出错了", this.message, false);
					} else {
						LogUtil.error(logTag, "json 网络连接错误  " + this.message);
					}
				} else {
					if (activity != null) {
						setShowError(true);
						this.appUtils.showDialog(activity, "程序错误" + this.errorCode, this.message, finish);
					} else {
						LogUtil.error(logTag, "程序错误  " + this.errorCode + " " + this.message);
					}
				}
			} else {
				result = this.ok;
			}
		}
		return result;
	}

	public void setErrorMessage(String errstr) {
		this.errorMessage = errstr;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isShowError() {
		return showError;
	}

	public void setShowError(boolean showError) {
		this.showError = showError;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public void setRedirectUrl(String rurl) {
		this.redirectUrl = rurl;
	}
}
