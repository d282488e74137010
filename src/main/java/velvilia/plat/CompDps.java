/*
 * Orders Dps by a status rank and then by ascending list order. Status 0 sorts after status 2 (6 >
 * 5), and status 1 sorts before both.
 */
package velvilia.plat;

import java.util.Comparator;

public class CompDps implements Comparator {

	/**
	 * Raw-type entry point; it casts both arguments, so a non-Dps element throws
	 * ClassCastException.
	 */
	@Override
	public int compare(Object lhs, Object rhs) {
		return compare((Dps) lhs, (Dps) rhs);
	}

	// Status 0 ranks as 6 and status 2 as 5; equal ranks fall back to list order.
	public int compare(Dps lhs, Dps rhs) {
		int rightStatus = 6;
		int rightRank = 5;
		int leftRank = lhs.getStatus();
		if (leftRank == 0) {
			leftRank = 6;
		}
		if (leftRank == 2) {
			leftRank = 5;
		}
		int status = rhs.getStatus();
		if (status != 0) {
			rightStatus = status;
		}
		if (rightStatus != 2) {
			rightRank = rightStatus;
		}
		// Example: status 2 (rank 5) against status 0 (rank 6) returns -1 without looking at list
		// order.
		return leftRank == rightRank
				? lhs.getListorder() == rhs.getListorder() ? 0 : lhs.getListorder() > rhs.getListorder() ? 1 : -1
				: leftRank > rightRank ? 1 : -1;
	}
}
