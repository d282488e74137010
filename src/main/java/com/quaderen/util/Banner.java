/*
 * Parses a banner object into title, picture and position, using "" and 0 for missing keys. The
 * last list is held in a static field shared by the whole process.
 */
package com.quaderen.util;

import java.util.List;

import org.json.JSONObject;

/**
 * One banner of the gift screen (the "banner_ad" object of the server's list). The last banners
 * loaded are kept here.
 */
public class Banner {

	private static List<Banner> cachedBanners;

	private String title;
	private String pic;
	/**
	 * Package-private so that BannerComparator can read it.
	 */
	int pos;

	public Banner(JSONObject json) {
		title = json.optString("title", "");
		pic = json.optString("pic", "");
		pos = json.optInt("pos", 0);
	}

	public String getTitle() {
		return title;
	}

	public String getPic() {
		return pic;
	}

	public static List<Banner> getCachedBanners() {
		return cachedBanners;
	}

	public static void setCachedBanners(List<Banner> banners) {
		cachedBanners = banners;
	}
}
