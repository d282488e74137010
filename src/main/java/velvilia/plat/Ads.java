/*
 * Ads parses an offer's JSON into its fields once, in the constructor, and can be passed between
 * Android components as a Parcelable. The private Parcel constructor reads the fields in exactly
 * the order writeToParcel writes them, and CREATOR hands that constructor to the platform. Only
 * the url can change after construction. The check-in and deep task lists stay null when the JSON
 * has no such arrays, and that null survives a parcel round trip.
 */
package velvilia.plat;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An offer (app task), built from an "ad" JSON object. The list rows carry no guide, check-ins or
 * deep tasks; the detail (VelviliaConnect.appDetail) does, so isLoaded() is true only for a loaded
 * detail. Status 0 is not yet installed, 10/20/30 the check-in phase (20: a check-in is open), 99
 * done. exp_time is the trial length in seconds.
 */
public class Ads implements Parcelable {
	private long id;
	private String name;
	private int award;
	private String icon;
	private String url;
	private String packageName;
	private int listorder;
	private String size;
	private String downloadCount;
	private String promo;
	private int status;
	private int expTime;
	private String expTimeText;
	private String preCondition;
	private String guide;
	private String guideInstall;
	private int guideAward;
	private String giftPacks;
	private String picFirst;
	private String picSecond;
	/**
	 * Set by whether the "guide" key exists at all, not by its value, so a detail whose guide is
	 * empty still counts as loaded.
	 */
	private boolean loaded;
	/**
	 * Null rather than empty when the JSON had no "cks" array; callers must check before
	 * iterating.
	 */
	private List<Cks> cksList;
	private List<Dps> dpsList;

	/**
	 * Every opt call falls back instead of throwing: a missing string key gives an empty string
	 * and a missing number gives 0, so a list row without "exp_time" has expTime 0.
	 */
	public Ads(JSONObject dict) {
		this.id = dict.optLong("id");
		this.name = dict.optString("name");
		this.award = dict.optInt("award");
		this.icon = dict.optString("icon");
		this.url = dict.optString("url");
		this.packageName = dict.optString("package_name");
		this.listorder = dict.optInt("listorder");
		this.size = dict.optString("size");
		this.downloadCount = dict.optString("download_count");
		this.promo = dict.optString("promo_text");
		this.status = dict.optInt("status");
		this.expTime = dict.optInt("exp_time");
		this.expTimeText = dict.optString("exp_time_text");
		this.preCondition = dict.optString("pre_condition");
		this.guide = dict.optString("guide");
		this.guideInstall = dict.optString("guide_install");
		this.guideAward = dict.optInt("guide_award");
		this.giftPacks = dict.optString("gift_packs");
		this.picFirst = dict.optString("pic1");
		this.picSecond = dict.optString("pic2");
		this.loaded = dict.has("guide");
		// Each array element becomes one Cks, kept in array order; the list is created only when
		// the key holds an array.
		JSONArray cks = dict.optJSONArray("cks");
		if (cks != null) {
			cksList = new ArrayList<Cks>();
			for (int i = 0; i < cks.length(); i++)
				cksList.add(new Cks(cks.optJSONObject(i)));
		}
		// Same pattern as the check-ins: dpsList stays null unless "dps" is an array.
		JSONArray dps = dict.optJSONArray("dps");
		if (dps != null) {
			dpsList = new ArrayList<Dps>();
			for (int i = 0; i < dps.length(); i++)
				dpsList.add(new Dps(dps.optJSONObject(i)));
		}
	}

	/**
	 * Must read the same types in the same order as writeToParcel; a field added at one position
	 * on one side only shifts every later field.
	 */
	private Ads(Parcel in) {
		this.id = in.readLong();
		this.name = in.readString();
		this.award = in.readInt();
		this.icon = in.readString();
		this.url = in.readString();
		this.packageName = in.readString();
		this.listorder = in.readInt();
		this.size = in.readString();
		this.downloadCount = in.readString();
		this.promo = in.readString();
		this.status = in.readInt();
		this.expTime = in.readInt();
		this.expTimeText = in.readString();
		this.preCondition = in.readString();
		this.guide = in.readString();
		this.guideInstall = in.readString();
		this.guideAward = in.readInt();
		this.giftPacks = in.readString();
		this.picFirst = in.readString();
		this.picSecond = in.readString();
		// The boolean travels as an int, and only 1 reads back as true.
		this.loaded = in.readInt() == 1;
		// writeTypedList writes a marker for a null list and createTypedArrayList returns null for
		// it, so a missing list stays missing after the round trip.
		this.cksList = in.createTypedArrayList(Cks.CREATOR);
		this.dpsList = in.createTypedArrayList(Dps.CREATOR);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeString(this.name);
		dest.writeInt(this.award);
		dest.writeString(this.icon);
		dest.writeString(this.url);
		dest.writeString(this.packageName);
		dest.writeInt(this.listorder);
		dest.writeString(this.size);
		dest.writeString(this.downloadCount);
		dest.writeString(this.promo);
		dest.writeInt(this.status);
		dest.writeInt(this.expTime);
		dest.writeString(this.expTimeText);
		dest.writeString(this.preCondition);
		dest.writeString(this.guide);
		dest.writeString(this.guideInstall);
		dest.writeInt(this.guideAward);
		dest.writeString(this.giftPacks);
		dest.writeString(this.picFirst);
		dest.writeString(this.picSecond);
		dest.writeInt(this.loaded ? 1 : 0);
		dest.writeTypedList(this.cksList);
		dest.writeTypedList(this.dpsList);
	}

	public static final Parcelable.Creator<Ads> CREATOR = new Parcelable.Creator<Ads>() {
		public Ads createFromParcel(Parcel in) {
			return new Ads(in);
		}

		public Ads[] newArray(int size) {
			return new Ads[size];
		}
	};

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getAward() {
		return award;
	}

	public String getIcon() {
		return icon;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * The only mutator; every other field stays as parsed.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	public String getPackageName() {
		return packageName;
	}

	public int getListorder() {
		return listorder;
	}

	public String getSize() {
		return size;
	}

	public String getDownloadCount() {
		return downloadCount;
	}

	public String getPromo() {
		return promo;
	}

	public int getStatus() {
		return status;
	}

	public int getExpTime() {
		return expTime;
	}

	public String getExpTimeText() {
		return expTimeText;
	}

	public String getPreCondition() {
		return preCondition;
	}

	public String getGuide() {
		return guide;
	}

	public String getGuideInstall() {
		return guideInstall;
	}

	public int getGuideAward() {
		return guideAward;
	}

	public String getGiftPacks() {
		return giftPacks;
	}

	public String getPicFirst() {
		return picFirst;
	}

	public String getPicSecond() {
		return picSecond;
	}

	/**
	 * False for list rows, which lack "guide"; their guide, guideInstall and lists then hold no
	 * detail data.
	 */
	public boolean isLoaded() {
		return loaded;
	}

	public List<Cks> getCksList() {
		return cksList;
	}

	public List<Dps> getDpsList() {
		return dpsList;
	}
}
