/*
 * Forwards a click to the deep page's callback with the page's current Dps, and does nothing while
 * no callback is set.
 */
package velvilia.plat;

import android.view.View;

/**
 * The deep task detail page's bottom bar (shown when the task takes a picture): opens the upload page.
 */
class DeepActionClickListener implements View.OnClickListener {
	private final VelviliaFmtDetailDeep deep;

	DeepActionClickListener(VelviliaFmtDetailDeep deep) {
		this.deep = deep;
	}

	@Override
	public void onClick(View v) {
		if (deep.callback != null)
			deep.callback.onDetailUpload(deep.dps);
	}
}
