// Stand-in for the Baidu location SDK (com.baidu.location.BDLocation), which no registry serves:
// one location fix. Tests and the start build one with the setters and hand it to
// LocationClient.setNextLocation.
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

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public void setAddrStr(String addrStr) {
		this.addrStr = addrStr;
	}
}
