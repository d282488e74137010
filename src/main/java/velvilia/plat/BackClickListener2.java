package velvilia.plat;

import android.view.View;

/**
 * The offer detail page's back button.
 */
class BackClickListener2 implements View.OnClickListener {
	private final VelviliaFmtDetailInstall install;

	BackClickListener2(VelviliaFmtDetailInstall install) {
		this.install = install;
	}

	@Override
	public void onClick(View v) {
		if (install.mAdsCallback != null)
			install.mAdsCallback.onBack();
	}
}
