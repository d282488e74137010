// Stand-in for the Baidu location SDK (com.baidu.location.LocationClient), which no registry serves.
// There is no Baidu locator here: while started, the client hands its listeners the location set
// with setNextLocation (by a test or the start), or a "no fix" location when none is set. Each fix is
// delivered on the main thread, the first right after start(), then every scan span (>= 1000 ms).
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private static volatile BDLocation nextLocation;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private volatile boolean started;

	private final Runnable delivery = new Runnable() {
		public void run() {
			deliver();
		}
	};

	public LocationClient(Context context) {
	}

	/** Every later fix reports this location; null means no fix. */
	public static void setNextLocation(BDLocation location) {
		nextLocation = location;
	}

	// the stand-in asks no server, so the key is not checked
	public void setAK(String key) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		handler.post(delivery);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(delivery);
	}

	public boolean isStarted() {
		return started;
	}

	private void deliver() {
		if (!started) {
			return;
		}
		BDLocation location = nextLocation;
		if (location == null) {
			location = new BDLocation();
			location.setLocType(BDLocation.TypeCriteriaException);
		}
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
			listener.onReceiveLocation(location);
		}
		if (started && option.scanSpan >= 1000) {
			handler.postDelayed(delivery, option.scanSpan);
		}
	}
}
