// Stand-in for the Baidu location SDK (com.baidu.location.BDLocation), which no registry serves:
// one location fix. Tests build one with setLocType and hand it to
// LocationClient.setNextLocation; its place and address stay unset.
package com.baidu.location;

public class BDLocation {
	/** a fix from the network locator */
	public static final int TypeNetWorkLocation = 161;
	/** no fix: nothing to locate by */
	public static final int TypeCriteriaException = 62;

	private int locType = TypeCriteriaException;
	private double latitude;
	private double longitude;
	private float radius;
	private String province;
	private String city;
	private String district;
	private String addrStr;

	public int getLocType() {
		return locType;
	}

	public void setLocType(int locType) {
		this.locType = locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getAddrStr() {
		return addrStr;
	}
}
