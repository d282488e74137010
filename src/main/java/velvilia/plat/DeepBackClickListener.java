/*
 * Passes a back-button click to the deep page's callback, and ignores it while no callback is set.
 */
package velvilia.plat;

import android.view.View;

/**
 * The deep task detail page's back button.
 */
class DeepBackClickListener implements View.OnClickListener {
	private final VelviliaFmtDetailDeep deep;

	DeepBackClickListener(VelviliaFmtDetailDeep deep) {
		this.deep = deep;
	}

	@Override
	public void onClick(View v) {
		if (deep.callback != null)
			deep.callback.onBack();
	}
}
