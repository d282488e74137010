package velvilia.plat;

import android.app.Activity;

/**
 * Implemented by the host activity or by a fragment subclass, which VelviliaFmtDetailDeep picks up on
 * restore.
 */
public interface AdsCallback {
	public void onInit(Activity activity);

	// 应用详细页
	public void onDetailInstall(Ads ads);

	// 深度检测详细页
	public void onDetailUpload(Dps dps);

	// 深度的
	public void onDetailDeep(Dps dps);

	// 有应用下载提示
	public void onAppTodayDone(final Ads ads);

	// 有深度提示
	public void onDeepTodayDone(final Dps dps);

	public void onBack();

	public void onHandleException(Throwable e);
}
