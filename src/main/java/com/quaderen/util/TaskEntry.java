/*
 * Holds one task record and moves it between three forms. fromJson copies fields from a server
 * JSON object; writeToParcel and the private Parcel constructor pass the entry between Android
 * components; compareTo orders lists of entries. Status uses the A_STATUS_* values. Dates are kept
 * as Date objects and turned into strings through WifiAppUtils only for parceling. The Parcel
 * writer and reader must list the fields in exactly the same order and types, because a Parcel
 * carries no field names.
 */
package com.quaderen.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskEntry implements Parcelable, Comparable<TaskEntry> {

	/**
	 * Integer codes for kinds of task; this class stores the kind in taskCat as a plain int and
	 * never checks it against these constants.
	 */
	public static final int TK_INVITE = 1;
	public static final int TK_SHARE = 2;
	public static final int TK_INSTALL = 3;
	public static final int TK_SUB_REFERER = 4;
	public static final int TK_CHECKIN = 5;
	public static final int TK_REG = 6;
	public static final int TK_WAPS = 7;
	public static final int TK_AFFILIATE = 8;
	public static final int TK_TAPJOY = 9;
	public static final int TK_YOUMI = 10;
	public static final int TK_UMENG = 11;
	public static final int TK_DIANJOY = 12;
	public static final int TK_LUCK = 13;
	public static final int TK_REG_20 = 15;
	public static final int TK_JUZI = 16;
	public static final int TK_JIANG = 17;
	public static final int TK_HTML = 18;
	public static final int TK_UUCUN = 19;
	public static final int TK_APPDRIVER = 20;
	public static final int TK_DIANJIN = 21;
	public static final int TK_DATOU = 22;
	public static final int TK_INSTALL_LIST = 23;
	public static final int TK_LOTTERY = 24;
	public static final int TK_CHECKIN_LIST = 25;
	public static final int TK_APP_CHECKIN = 26;
	public static final int TK_YJF = 27;
	public static final int TK_WIYUN = 28;
	public static final int TK_COMMENT = 29;
	public static final int TK_MIJI = 31;
				
	/**
	 * Values for status, which is read from "a_status"; compareTo ranks A_STATUS_READY as 28,
	 * which places it between A_STATUS_READY_CX and A_STATUS_WAIT_C1.
	 */
	public static final int A_STATUS_READY = 0;
	public static final int A_STATUS_READY_C1 = 10;
	public static final int A_STATUS_READY_C2 = 20;
	public static final int A_STATUS_READY_CX = 25;
	public static final int A_STATUS_WAIT_C1 = 30;
	public static final int A_STATUS_WAIT_C2 = 40;
	public static final int A_STATUS_WAIT_CX = 45;
	public static final int A_STATUS_DONE = 99;

	private long id;
	private String name;
	private int taskCat;
	private int award;
	private String icon;
	private String url;
	private String packageName;
	private String field2;
	private int listorder;
	private String size;
	private String preCondition;
	private String desc;
	private String promoText;
	private int totalAward;
	private int percentFirst;
	private int percentSecond;
	private int status;
	/**
	 * install, doneFirst and doneSecond stay null until a readable date string arrives from JSON
	 * or a Parcel.
	 */
	private Date install;
	private Date doneFirst;
	private Date doneSecond;
	private int expTime;
	private int todaylimit;
	private String picFirst;
	private String picSecond;
	private int req;
	/**
	 * Starts at 10 and keeps that value when the JSON has no "percent_cx"; every other int field
	 * starts at 0.
	 */
	private int percentX = 10;
	private int checkin;

	public TaskEntry() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; adding or moving one read
	 * without the matching write shifts every later value. For example, percentX is read right
	 * after percentSecond because that is where it is written.
	 */
	private TaskEntry(Parcel in) {
		this.id = in.readLong();
		this.name = in.readString();
		this.taskCat = in.readInt();
		this.award = in.readInt();
		this.icon = in.readString();
		this.url = in.readString();
		this.packageName = in.readString();
		this.field2 = in.readString();
		listorder = in.readInt();
		this.size = in.readString();
		this.preCondition = in.readString();
		this.desc = in.readString();
		this.promoText = in.readString();
		this.totalAward = in.readInt();
		this.percentFirst = in.readInt();
		this.percentSecond = in.readInt();
    	this.percentX=in.readInt();
		this.status = in.readInt();
		String tmp;
		tmp = in.readString();
		// The formatted date string is turned back into a Date only when it is non-empty, so a
		// date that was absent keeps the field null.
		if (!TextUtils.isEmpty(tmp))
			this.install = WifiAppUtils.parseDate(tmp);
		tmp = in.readString();
		if (!TextUtils.isEmpty(tmp))
			this.doneFirst = WifiAppUtils.parseDate(tmp);
		tmp = in.readString();
		if (!TextUtils.isEmpty(tmp))
			this.doneSecond = WifiAppUtils.parseDate(tmp);
		this.expTime = in.readInt();
		this.todaylimit=in.readInt();
		this.req=in.readInt();
		this.picFirst=in.readString();
		this.picSecond=in.readString();
		this.checkin=in.readInt();
		
	}

	/**
	 * Fields missing from jo keep their defaults, so percentX stays 10 and the other numbers stay
	 * 0.
	 */
	public TaskEntry(JSONObject jo) throws JSONException {
		fromJson(jo);
	}

	/**
	 * 0 means the parcel holds no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Dates go out as strings through WifiAppUtils.formatDate, so a round trip depends on
	 * parseDate accepting what formatDate produces.
	 */
	public void writeToParcel(android.os.Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeString(this.name);
		dest.writeInt(this.taskCat);
		dest.writeInt(this.award);
		dest.writeString(this.icon);
		dest.writeString(this.url);
		dest.writeString(this.packageName);
		dest.writeString(this.field2);
		dest.writeInt(this.listorder);
		dest.writeString(this.size);
		dest.writeString(this.preCondition);
		dest.writeString(this.desc);
		dest.writeString(this.promoText);
		
		dest.writeInt(this.totalAward);
		dest.writeInt(percentFirst);
		dest.writeInt(percentSecond);
		dest.writeInt(percentX);
		
		dest.writeInt(this.status);
		dest.writeString(WifiAppUtils.formatDate(install));
		dest.writeString(WifiAppUtils.formatDate(doneFirst));
		dest.writeString(WifiAppUtils.formatDate(doneSecond));
		dest.writeInt(this.expTime);
		dest.writeInt(this.todaylimit);
		dest.writeInt(this.req);
		dest.writeString(this.picFirst);
		dest.writeString(this.picSecond);
		dest.writeInt(this.checkin);
	}

	/**
	 * Only keys present in dict overwrite fields, so calling this on an existing entry merges the
	 * new values over the old ones; it returns this. getInt and getLong throw JSONException when a
	 * present value cannot be read as a number, and the fields assigned before that point keep
	 * their new values.
	 */
	public TaskEntry fromJson(JSONObject dict) throws JSONException {
		if (dict.has("id"))
			this.id = dict.getLong("id");
		if (dict.has("name"))
			this.name = dict.getString("name");
		if (dict.has("task_cat"))
			this.taskCat = dict.getInt("task_cat");
		if (dict.has("award"))
			this.award = dict.getInt("award");
		if (dict.has("icon"))
			this.icon = dict.getString("icon");
		if (dict.has("url"))
			this.url = dict.getString("url");
		if (dict.has("package_name"))
			this.packageName = dict.getString("package_name");
		if (dict.has("field2"))
			this.field2 = dict.getString("field2");
		if (dict.has("listorder"))
			this.listorder = dict.getInt("listorder");
		if (dict.has("size"))
			this.size = dict.getString("size");
		if (dict.has("pre_condition"))
			this.preCondition = dict.getString("pre_condition");
		if (dict.has("desc"))
			this.desc = dict.getString("desc");
		if (dict.has("promo_text"))
			this.promoText = dict.getString("promo_text");
		if (dict.has("total_award"))
			this.totalAward = dict.getInt("total_award");
		if (dict.has("percent_c1"))
			this.percentFirst = dict.getInt("percent_c1");
		if (dict.has("percent_c2"))
			this.percentSecond = dict.getInt("percent_c2");
		if (dict.has("percent_cx"))
			this.percentX = dict.getInt("percent_cx");
		if (dict.has("a_status"))
			this.status = dict.getInt("a_status");
		if (dict.has("req"))
			this.req = dict.getInt("req");
		// Dates use optString, so a missing key yields "" and is skipped; a string that parseDate
		// returns null for leaves the earlier date unchanged.
		if (!WifiAppUtils.isEmptyOrNull(dict.optString("install_at"))) {
			Date d = WifiAppUtils.parseDate(dict.optString("install_at"));
			if (d != null)
				this.install = d;
		}
		if (!WifiAppUtils.isEmptyOrNull(dict.optString("done_at_c1"))) {
			Date d = WifiAppUtils.parseDate(dict.optString("done_at_c1"));
			if (d != null)
				this.doneFirst = d;
		}
		if (!WifiAppUtils.isEmptyOrNull(dict.optString("done_at_c2"))) {
			Date d = WifiAppUtils.parseDate(dict.optString("done_at_c2"));
			if (d != null)
				this.doneSecond = d;
		}
		if (dict.has("exp_time"))
			this.expTime = dict.getInt("exp_time");
		
		if (dict.has("today_limit"))
			this.todaylimit = dict.getInt("today_limit");
		if (dict.has("pic1"))
			this.picFirst=dict.getString("pic1");
		if (dict.has("pic2"))
			this.picSecond=dict.getString("pic2");
		if (dict.has("checkin"))
			this.checkin=dict.getInt("checkin");
		return this;
	}

	/**
	 * Raw Creator: createFromParcel and newArray pass the work to the typed helpers, which call
	 * the private Parcel constructor or allocate a TaskEntry array.
	 */
	public static final Parcelable.Creator<TaskEntry> CREATOR = new Parcelable.Creator() {

		public Object createFromParcel(android.os.Parcel parcel) {
			return readFromParcel(parcel);
		}

		public TaskEntry readFromParcel(android.os.Parcel in) {
			return new TaskEntry(in);
		}

		public Object[] newArray(int size) {
			return createArray(size);
		}

		public TaskEntry[] createArray(int size) {
			return new TaskEntry[size];
		}

	};

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getTaskCat() {
		return taskCat;
	}

	public void setTaskCat(int taskCat) {
		this.taskCat = taskCat;
	}

	public String getPreCondition() {
		return preCondition;
	}

	public void setPreCondition(String preCondition) {
		this.preCondition = preCondition;
	}

	public int getAward() {
		return award;
	}

	public void setAward(int award) {
		this.award = award;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getField2() {
		return field2;
	}

	public void setField2(String field2) {
		this.field2 = field2;
	}

	public int getListorder() {
		return listorder;
	}

	public void setListorder(int listorder) {
		this.listorder = listorder;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getPromoText() {
		return promoText;
	}

	public void setPromoText(String promoText) {
		this.promoText = promoText;
	}

	public int getTotalAward() {
		return totalAward;
	}

	public void setTotalAward(int totalAward) {
		this.totalAward = totalAward;
	}

	public int getPercentFirst() {
		return percentFirst;
	}

	public void setPercentFirst(int percentFirst) {
		this.percentFirst = percentFirst;
	}

	public int getPercentSecond() {
		return percentSecond;
	}

	public void setPercentSecond(int percentSecond) {
		this.percentSecond = percentSecond;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Date getInstall() {
		return install;
	}

	public void setInstall(Date install) {
		this.install = install;
	}

	public Date getDoneFirst() {
		return doneFirst;
	}

	public void setDoneFirst(Date doneFirst) {
		this.doneFirst = doneFirst;
	}

	public Date getDoneSecond() {
		return doneSecond;
	}

	public void setDoneSecond(Date doneSecond) {
		this.doneSecond = doneSecond;
	}

	public int getExpTime() {
		return expTime;
	}

	public void setExpTime(int expTime) {
		this.expTime = expTime;
	}

	public int getTodaylimit() {
		return todaylimit;
	}

	public void setTodaylimit(int todaylimit) {
		this.todaylimit = todaylimit;
	}

	public int getReq() {
		return req;
	}

	public void setReq(int req) {
		this.req = req;
	}

	public String getPicFirst() {
		return picFirst;
	}

	public void setPicFirst(String picFirst) {
		this.picFirst = picFirst;
	}

	public String getPicSecond() {
		return picSecond;
	}

	public void setPicSecond(String picSecond) {
		this.picSecond = picSecond;
	}

	public int getPercentX() {
		return percentX;
	}

	public void setPercentX(int percentX) {
		this.percentX = percentX;
	}

	public int getCheckin() {
		return checkin;
	}

	public void setCheckin(int checkin) {
		this.checkin = checkin;
	}

	/**
	 * Orders by status rank first, then by listorder ascending, comparing with > rather than
	 * subtracting so large values cannot overflow. A_STATUS_READY (0) counts as 28. A ready entry
	 * therefore sorts after an A_STATUS_READY_CX entry (28 > 25 gives 1) and before an
	 * A_STATUS_WAIT_C1 entry (28 < 30 gives -1).
	 */
	@Override
	public int compareTo(TaskEntry o2) {
		int s1 = getStatus();
		if (s1 == A_STATUS_READY)
			s1 = 28;
		int s2 = o2.getStatus();
		if (s2 == A_STATUS_READY)
			s2 = 28;
		if (s1 == s2) {
			// Equal status rank and equal listorder return 0 even when ids differ, so a sorted set
			// keeps only one such entry.
			if (getListorder() == o2.getListorder())
				return 0;
			return getListorder() > o2.getListorder() ? 1 : -1;
		}
		return s1 > s2 ? 1 : -1;
	}

}
