// Stand-in for the Baidu location SDK (com.baidu.location.LocationClientOption), which no registry
// serves. Of the options only the scan span changes what the stand-in client does; the others are
// kept as given.
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;
	String coorType;
	String addrType;
	int scanSpan;
	int priority;
	String prodName;
	boolean cacheDisabled;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	/** ms between fixes while started; below 1000 the client locates once per start */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setProdName(String prodName) {
		this.prodName = prodName;
	}

	public void disableCache(boolean cacheDisabled) {
		this.cacheDisabled = cacheDisabled;
	}
}
