/*
 * Cks holds one check-in step parsed from JSON, with missing keys falling back to an empty string
 * or 0. It travels as a Parcelable whose reader takes guide, award and status in the order the
 * writer puts them.
 */
package velvilia.plat;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One check-in step of an Ads task, from the "cks" array of the ad's detail. Status 0 is
 * pending, 1 the current step, any other value done.
 */
public class Cks implements Parcelable {
	private String guide;
	private int award;
	private int status;

	public Cks(JSONObject dict) {
		this.guide = dict.optString("guide");
		this.award = dict.optInt("award");
		this.status = dict.optInt("status");
	}

	/**
	 * Field order here must match writeToParcel exactly, or award and status swap or misread.
	 */
	private Cks(Parcel in) {
		this.guide = in.readString();
		this.award = in.readInt();
		this.status = in.readInt();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.guide);
		dest.writeInt(this.award);
		dest.writeInt(this.status);
	}

	public static final Parcelable.Creator<Cks> CREATOR = new Parcelable.Creator<Cks>() {
		public Cks createFromParcel(Parcel in) {
			return new Cks(in);
		}

		public Cks[] newArray(int size) {
			return new Cks[size];
		}
	};

	public String getGuide() {
		return guide;
	}

	public int getAward() {
		return award;
	}

	public int getStatus() {
		return status;
	}
}
