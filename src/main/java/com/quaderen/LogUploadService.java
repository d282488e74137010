package com.quaderen;

import android.content.Intent;

import com.quaderen.faillog.FailLog;
import com.quaderen.faillog.FailLogStore;
import com.quaderen.util.BaseResult;
import com.quaderen.util.LogUtil;
import com.google.inject.Inject;

import java.util.List;

import roboguice.service.RoboIntentService;

/**
 * Uploads the stored fail logs to the back end and deletes the ones it took, then broadcasts
 * quaderen.intent.action.uploadlog.Done. The broadcast goes out after a failed upload too: the
 * connect flow waits for it before it goes on.
 */
public class LogUploadService extends RoboIntentService {
	private static final String logTag = LogUtil.getTag(LogUploadService.class);

	@Inject
	PortalClient portalClient;

	public LogUploadService() {
		super("LogUploadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			List<FailLog> logs = FailLogStore.getLogs(this);
			if (logs.size() > 0) {
				BaseResult br = portalClient.uploadLogs(logs);
				if (br.isOk()) {
					for (FailLog log : logs) {
						FailLogStore.deleteLog(this, log.getId());
					}
				} else {
					LogUtil.error(logTag, "upload failed: " + br.getErrorMessage());
				}
			}
		} catch (Exception e) {
			LogUtil.error(logTag, "LogUploadService", e);
		}
		sendBroadcast(new Intent("quaderen.intent.action.uploadlog.Done"));
	}
}
