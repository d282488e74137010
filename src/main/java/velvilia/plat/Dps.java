/*
 * Dps parses a deep task's JSON into its fields once and crosses component boundaries as a
 * Parcelable, with the Parcel constructor reading each field in the order writeToParcel writes it.
 * Missing keys become an empty string or 0 rather than an error. Only preCondition can change
 * after construction.
 */
package velvilia.plat;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A deep task, built from a "deep" JSON object. The list rows carry no guide; the detail
 * (VelviliaConnect.deepDetail) does, so isLoaded() is true only for a loaded detail.
 */
public class Dps implements Parcelable {
	private long id;
	private String name;
	private String icon;
	private int award;
	private int status;
	private int listorder;
	private String description;
	private String guide;
	private String preCondition;
	private int upic;
	/**
	 * Set by whether the "guide" key exists at all, so a detail with an empty guide still counts
	 * as loaded.
	 */
	private boolean loaded;

	/**
	 * Missing string keys give an empty string and missing numbers give 0; no key here throws.
	 */
	public Dps(JSONObject dict) {
		this.id = dict.optLong("id");
		this.name = dict.optString("name");
		this.icon = dict.optString("icon");
		this.award = dict.optInt("award");
		this.status = dict.optInt("status");
		this.listorder = dict.optInt("listorder");
		this.description = dict.optString("desc");
		this.guide = dict.optString("guide");
		this.preCondition = dict.optString("pre_condition");
		this.upic = dict.optInt("upic");
		this.loaded = dict.has("guide");
	}

	/**
	 * Reads in writeToParcel's order; a field added to only one side shifts every field after it.
	 */
	private Dps(Parcel in) {
		this.id = in.readLong();
		this.name = in.readString();
		this.icon = in.readString();
		this.award = in.readInt();
		this.status = in.readInt();
		this.listorder = in.readInt();
		this.description = in.readString();
		this.guide = in.readString();
		this.preCondition = in.readString();
		this.upic = in.readInt();
		// The boolean travels as an int, and only 1 reads back as true.
		this.loaded = in.readInt() == 1;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeString(this.name);
		dest.writeString(this.icon);
		dest.writeInt(this.award);
		dest.writeInt(this.status);
		dest.writeInt(this.listorder);
		dest.writeString(this.description);
		dest.writeString(this.guide);
		dest.writeString(this.preCondition);
		dest.writeInt(this.upic);
		// Written as 1 or 0 to match the int read in the Parcel constructor.
		dest.writeInt(this.loaded ? 1 : 0);
	}

	public static final Parcelable.Creator<Dps> CREATOR = new Parcelable.Creator<Dps>() {
		public Dps createFromParcel(Parcel in) {
			return new Dps(in);
		}

		public Dps[] newArray(int size) {
			return new Dps[size];
		}
	};

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}

	public int getAward() {
		return award;
	}

	public int getStatus() {
		return status;
	}

	public int getListorder() {
		return listorder;
	}

	public String getDescription() {
		return description;
	}

	public String getGuide() {
		return guide;
	}

	public String getPreCondition() {
		return preCondition;
	}

	/**
	 * The one setter; every other field stays as parsed.
	 */
	public void setPreCondition(String preCondition) {
		this.preCondition = preCondition;
	}

	public int getUpic() {
		return upic;
	}

	/**
	 * False for list rows, whose JSON lacks "guide"; their guide field is then empty.
	 */
	public boolean isLoaded() {
		return loaded;
	}
}
