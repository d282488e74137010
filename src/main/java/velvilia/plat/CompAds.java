/*
 * Orders Ads by a status rank and then by ascending list order. With this mapping, status 10 sorts
 * after status 0 (35 > 32), and status 5 sorts before both.
 */
package velvilia.plat;

import java.util.Comparator;

public class CompAds implements Comparator {

	/**
	 * Raw-type entry point; it casts both arguments, so a non-Ads element throws
	 * ClassCastException.
	 */
	@Override
	public int compare(Object lhs, Object rhs) {
		return compare((Ads) lhs, (Ads) rhs);
	}

	// Status 0 ranks as 32 and status 10 as 35; equal ranks fall back to list order.
	public int compare(Ads lhs, Ads rhs) {
		int rightRank = 35;
		int rightStatus = 32;
		int leftRank = lhs.getStatus();
		if (leftRank == 0) {
			leftRank = 32;
		}
		if (leftRank == 10) {
			leftRank = 35;
		}
		int status = rhs.getStatus();
		if (status != 0) {
			rightStatus = status;
		}
		if (rightStatus != 10) {
			rightRank = rightStatus;
		}
		// Example: two Ads with status 0 both rank 32, so list orders 3 and 7 give -1.
		return leftRank == rightRank
				? lhs.getListorder() == rhs.getListorder() ? 0 : lhs.getListorder() > rhs.getListorder() ? 1 : -1
				: leftRank > rightRank ? 1 : -1;
	}
}
