/*
 * Holds one gift parsed from the server's JSON and carries it between components as a Parcelable.
 * The last loaded list sits in a static field that findById searches. writeToParcel and the Parcel
 * constructor must keep the same field order and types, or an unparcelled gift gets shifted
 * values.
 */
package com.quaderen.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One gift of the gift list (the "gift" object of the server's list). The last list loaded is kept
 * here, so a gift screen opened by id finds its gift.
 */
public class Gift implements Parcelable {

	private static List<Gift> cachedGifts;

	private long id;
	private String name;
	private int price;
	private int type;
	private String icon;
	private String chance;
	private String desc;
	/**
	 * Package-private so that GiftComparator can sort by it.
	 */
	int listorder;

	public Gift(JSONObject json) throws JSONException {
		// getLong throws JSONException when id is missing or cannot be read as a number, so no
		// gift is built without an id. Every other field falls back to "" or 0.
		id = json.getLong("id");
		name = json.optString("name", "");
		price = json.optInt("price", 0);
		type = json.optInt("type", 0);
		icon = json.optString("icon", "");
		chance = json.optString("chance", "");
		desc = json.optString("desc", "");
		listorder = json.optInt("listorder", 0);
	}

	private Gift(Parcel in) {
		id = in.readLong();
		name = in.readString();
		price = in.readInt();
		type = in.readInt();
		icon = in.readString();
		chance = in.readString();
		desc = in.readString();
		listorder = in.readInt();
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getPrice() {
		return price;
	}

	public int getType() {
		return type;
	}

	public String getIconUrl() {
		return icon;
	}

	public String getChance() {
		return chance;
	}

	public String getDescription() {
		return desc;
	}

	public static List<Gift> getCachedGifts() {
		return cachedGifts;
	}

	public static void setCachedGifts(List<Gift> gifts) {
		cachedGifts = gifts;
	}

	/**
	 * Null when the loaded list holds no gift with this id, or no list was loaded.
	 */
	public static Gift findById(long id) {
		// Read once into a local, so a list swapped in by setCachedGifts during the search does
		// not affect this loop. With duplicate ids, the first match wins.
		List<Gift> gifts = cachedGifts;
		if (gifts != null) {
			for (Gift gift : gifts) {
				if (gift.id == id)
					return gift;
			}
		}
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(id);
		out.writeString(name);
		out.writeInt(price);
		out.writeInt(type);
		out.writeString(icon);
		out.writeString(chance);
		out.writeString(desc);
		out.writeInt(listorder);
	}

	public static final Parcelable.Creator<Gift> CREATOR = new Parcelable.Creator<Gift>() {
		@Override
		public Gift createFromParcel(Parcel in) {
			return new Gift(in);
		}

		@Override
		public Gift[] newArray(int size) {
			return new Gift[size];
		}
	};
}
