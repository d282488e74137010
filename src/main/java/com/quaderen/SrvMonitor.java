/*
 * Fetches the balance on the service's worker thread, copies its "pt" and "cb" values into
 * AccountInfo and only then broadcasts. Nothing is stored or sent when handleResult rejects the
 * result.
 */
package com.quaderen;

import android.content.Intent;

import com.quaderen.util.AccountInfo;
import com.quaderen.util.BaseResult;
import com.quaderen.util.LogUtil;
import com.google.inject.Inject;

import org.json.JSONObject;

import roboguice.service.RoboIntentService;

/**
 * Refreshes the balances from the back end into AccountInfo (pt: minutes, cb: coins), then
 * broadcasts quaderen.intent.action.point.SUCCESS.
 */
public class SrvMonitor extends RoboIntentService {
	private static final String logTag = LogUtil.getTag(SrvMonitor.class);

	@Inject
	PortalClient portalClient;

	public SrvMonitor() {
		super("SrvMonitor");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		BaseResult br = portalClient.getBalance();
		if (br.handleResult(null, "10,0")) {
			try {
				JSONObject balance = new JSONObject(br.getData());
				// A key missing from the data stores 0, which overwrites the previous balance.
				AccountInfo.putInt(this, "pt", balance.optInt("pt", 0));
				AccountInfo.putInt(this, "cb", balance.optInt("cb", 0));
				// Sent only after both values are committed, so a receiver that reads AccountInfo
				// sees the new balances.
				sendBroadcast(new Intent("quaderen.intent.action.point.SUCCESS"));
			} catch (Exception e) {
				// A data string that is not a JSON object ends here, and no broadcast is sent.
				LogUtil.error(logTag, "SrvMonitor", e);
			}
		}
	}
}
