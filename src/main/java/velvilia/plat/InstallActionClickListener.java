/*
 * InstallActionClickListener chooses its action from the Integer tag the detail page put on the
 * clicked view, so that tag must be an Integer. Check-in and trial continuation both call
 * startTrial and then launch, in that order. This way the stored start time and the LocalService
 * count-down are in place before the target app comes to the front.
 */
package velvilia.plat;

import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import velvilia.plat.util.VelviliaPreferences;
import velvilia.plat.util.VelviliaUtil;

/**
 * The offer detail page's actions, by the tag refreshDetail put on the view: 3 and 5 open the
 * installed app; 4 (check in) and 8 (continue the trial) open it and start the trial's count-down
 * from now; 6 and 7 (install, reinstall) go by the download's state; 9 opens the upload page for the
 * Dps row's task.
 */
class InstallActionClickListener implements View.OnClickListener {
	private final VelviliaFmtDetailInstall install;

	InstallActionClickListener(VelviliaFmtDetailInstall install) {
		this.install = install;
	}

	@Override
	public void onClick(View v) {
		int tag = (Integer) v.getTag();
		switch (tag) {
		case 3:
		case 5:
			launch();
			break;
		case 4:
			// Shows the offer's trial-length text as a tip before the trial starts.
			VelviliaUtil.showTip(install.mActivity, install.mAds.getExpTimeText());
			startTrial();
			launch();
			break;
		case 8:
			startTrial();
			launch();
			break;
		case 6:
		case 7:
			VelviliaFmtDetailInstall.handleDownloadState(install);
			break;
		case 9:
			if (install.mAdsCallback != null)
				install.mAdsCallback.onDetailUpload((Dps) v.getTag(R.id.VELVILIA_TAG_DPS_ID));
			break;
		default:
			break;
		}
	}

	private void launch() {
		// getLaunchIntentForPackage returns null when the package is not installed or has no
		// launcher activity; the click then does nothing.
		Intent intent = install.mActivity.getPackageManager().getLaunchIntentForPackage(install.mAds.getPackageName());
		if (intent != null)
			install.startActivity(intent);
	}

	// the trial counts from now; LocalService watches whether the app is in front
	private void startTrial() {
		Ads ads = install.mAds;
		// elapsedRealtime counts from boot, so a change of the wall clock does not shift the
		// stored trial start.
		VelviliaPreferences.putLong(install.mActivity, install.mInstalledTimeKey, SystemClock.elapsedRealtime());
		Intent local = new Intent(install.mActivity, LocalService.class);
		local.setAction("velvilia.plat.intent.action.COUNTTIMER");
		local.putExtra("aid", ads.getId());
		local.putExtra("packageName", ads.getPackageName());
		local.putExtra("millisInFuture", VelviliaUtil.getExpTime(ads));
		local.putExtra("status", ads.getStatus());
		install.mActivity.startService(local);
	}
}
