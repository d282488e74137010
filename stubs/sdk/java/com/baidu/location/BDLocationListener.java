// Stand-in for the Baidu location SDK (com.baidu.location.BDLocationListener), which no registry
// serves: the callback interface of LocationClient, with the two methods of the old SDK.
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}
