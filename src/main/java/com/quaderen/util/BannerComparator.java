/*
 * Sorts banners by pos, and also carries a dp-to-pixel helper that uses the system density.
 */
package com.quaderen.util;

import android.content.res.Resources;

import java.util.Comparator;

/**
 * Orders banners by the server's "pos", lowest first.
 */
public class BannerComparator implements Comparator<Banner> {

	@Override
	public int compare(Banner a, Banner b) {
		return a.pos < b.pos ? -1 : (a.pos == b.pos ? 0 : 1);
	}

	/**
	 * Pixels for dp on the device screen, rounded.
	 */
	public static int dpToPx(float dp) {
		// Adding 0.5 rounds to nearest: 9 dp at density 1.5 is 13.5, plus 0.5 gives 14.
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}
}
