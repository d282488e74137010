/*
 * Compares explicitly instead of subtracting, so extreme listorder values cannot overflow.
 */
package com.quaderen.util;

import java.util.Comparator;

/**
 * Orders gifts by the server's "listorder", lowest first.
 */
public class GiftComparator implements Comparator<Gift> {

	@Override
	public int compare(Gift a, Gift b) {
		return a.listorder < b.listorder ? -1 : (a.listorder == b.listorder ? 0 : 1);
	}
}
