// Stand-in for the Miji points SDK (com.miji.MijiConnect), which no registry serves. It keeps the
// install source the app hands it and logs the connect request; there is no Miji service to reach.
package com.miji;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class MijiConnect {
	private static final String TAG = "MijiConnect";

	private static volatile int from = -1;

	// 3 marks an install started from the offer wall, -1 clears the mark
	public static void setFrom(Context context, int value) {
		from = value;
		Log.d(TAG, "from " + value);
	}

	public static void requestConnect(Activity activity) {
		Log.d(TAG, "connect " + activity.getClass().getName() + " from " + from);
	}
}
