package com.quaderen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quaderen.util.BaseResult;
import com.quaderen.util.LogUtil;
import com.google.inject.Inject;

import roboguice.util.RoboAsyncTask;

/**
 * Receives the quaderen.intent.action.PING alarm that WifiAppUtils.scheduleRepeatingTask arms for a
 * session and sends the back end the session's keep-alive, with the session id of the "sid" extra.
 */
public class PingReceiver extends BroadcastReceiver {
	private static final String logTag = LogUtil.getTag(PingReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		new PingTask(context, intent.getStringExtra("sid")).execute();
	}

	private static class PingTask extends RoboAsyncTask<BaseResult> {
		@Inject
		PortalClient portalClient;
		private String sid;

		PingTask(Context context, String sid) {
			super(context);
			this.sid = sid;
		}

		@Override
		public BaseResult call() throws Exception {
			return portalClient.ping(sid);
		}

		@Override
		protected void onSuccess(BaseResult br) throws Exception {
			if (!br.handleResult(null, "11,0")) {
				LogUtil.error(logTag, "ping " + sid + ": " + br.getErrorCode());
			}
		}
	}
}
