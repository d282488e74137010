/*
 * Passes a back-button click to the offer page's callback, and ignores it while no callback is
 * set.
 */
package velvilia.plat;

import android.view.View;

/**
 * The offer detail page's back button.
 */
class InstallBackClickListener implements View.OnClickListener {
	private final VelviliaFmtDetailInstall install;

	InstallBackClickListener(VelviliaFmtDetailInstall install) {
		this.install = install;
	}

	@Override
	public void onClick(View v) {
		if (install.mAdsCallback != null)
			install.mAdsCallback.onBack();
	}
}
