package com.quaderen;

import android.content.Intent;

import com.quaderen.util.BaseResult;
import com.quaderen.util.LogUtil;
import com.google.inject.Inject;

import roboguice.service.RoboIntentService;

/**
 * One "aout" entry of a session start: the back end names a portal account that is still online
 * (aid) with its portal logout URL (lurl). This logs it off the portal and tells the back end how
 * that went.
 */
public class MyIntentService extends RoboIntentService {
	private static final String logTag = LogUtil.getTag(MyIntentService.class);

	@Inject
	PortalClient portalClient;

	public MyIntentService() {
		super("MyIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String aid = intent.getStringExtra("aid");
		try {
			BaseResult br = portalClient.cmccLogout(intent.getStringExtra("lurl"));
			portalClient.reportAccountOut(aid, br.isOk(), br.getData());
		} catch (Exception e) {
			LogUtil.error(logTag, "aout " + aid, e);
		}
	}
}
