package com.quaderen;

import android.content.Intent;

import com.quaderen.util.BaseResult;
import com.quaderen.util.LogUtil;
import com.google.inject.Inject;

import roboguice.service.RoboIntentService;

/**
 * One "ajobs" entry of a session start: reads the usage of a portal account (n, p) for the days
 * s..e of month m of year y from the portal's detail address "sl", and uploads it to the back end
 * under the job's id.
 */
public class DetailIntentService extends RoboIntentService {
	private static final String logTag = LogUtil.getTag(DetailIntentService.class);

	@Inject
	PortalClient portalClient;

	public DetailIntentService() {
		super("DetailIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String id = intent.getStringExtra("id");
		try {
			BaseResult br = portalClient.queryAccountDetail(intent.getStringExtra("n"), intent.getStringExtra("p"),
					intent.getIntExtra("y", 0), intent.getIntExtra("m", 0), intent.getIntExtra("s", 0),
					intent.getIntExtra("e", 0));
			if (br.isOk()) {
				portalClient.uploadAccountDetail(id, br.getData());
			} else {
				LogUtil.error(logTag, "ajobs " + id + ": " + br.getErrorType());
			}
		} catch (Exception e) {
			LogUtil.error(logTag, "ajobs " + id, e);
		}
	}
}
