/*
 * Holds the detail fragment it redraws. The test on mAds and getView skips the redraw when no
 * offer is loaded or when the fragment's views are already gone, as after onDestroyView.
 */
package velvilia.plat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * UPDATE.UI (LocalService's count-down ended): the detail page is drawn again while it has views.
 */
class UiUpdateReceiver extends BroadcastReceiver {
	private final VelviliaFmtDetailInstall install;

	UiUpdateReceiver(VelviliaFmtDetailInstall install) {
		this.install = install;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (install.mAds != null && install.getView() != null) {
			install.refreshDetail();
		}
	}
}
