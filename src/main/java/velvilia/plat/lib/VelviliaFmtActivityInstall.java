/*
 * Shows one Ads entry in a single container and switches between an install detail fragment and an
 * upload fragment. It mirrors the deep detail activity, but it writes each shown Ads back into its
 * own intent, so back from the upload view restores the last one shown. New intents are marked
 * with "isNewIntent" before they replace the stored intent. onDetailDeep does nothing here.
 */
package velvilia.plat.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import velvilia.plat.Ads;
import velvilia.plat.AdsCallback;
import velvilia.plat.Dps;
import velvilia.plat.VelviliaConnect;
import velvilia.plat.VelviliaFmtDetailInstall;
import velvilia.plat.VelviliaFmtDetailUpload;

import org.json.JSONException;
import org.json.JSONObject;

public class VelviliaFmtActivityInstall extends FragmentActivity implements AdsCallback {
	/**
	 * The tag is built from VelviliaFmtDetailInstall, so this activity's log lines carry that
	 * class's tag.
	 */
	private static final String TAG = LogUtils.makeLogTag(VelviliaFmtDetailInstall.class);
	private FragmentManager fragmentMgr;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.velvilia_activity_install);
		fragmentMgr = getSupportFragmentManager();
		LogUtils.LOGI(TAG, "action:" + getIntent().getAction());
		if (savedInstanceState == null) {
			LogUtils.LOGI(TAG, "savedInstanceState is null");
			Ads ads = getIntent().getParcelableExtra("ads");
			onDetailInstall(ads);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		LogUtils.LOGI(TAG, "onNewIntent:action:" + intent.getAction());
		// The flag is added before setIntent, so getIntent() afterwards carries "isNewIntent" set
		// to true.
		intent.putExtra("isNewIntent", true);
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	public void onBackPressed() {
		onBack();
	}

	@Override
	public void onBack() {
		Fragment current = fragmentMgr.findFragmentById(R.id.velvilia_install_container);
		// Back from the upload view reopens the install detail for the stored Ads; back from any
		// other state finishes the activity.
		if (current != null && current instanceof VelviliaFmtDetailUpload) {
			Ads ads = getIntent().getParcelableExtra("ads");
			onDetailInstall(ads);
		} else {
			finish();
		}
	}

	@Override
	public void onHandleException(Throwable ex) {

	}

	@Override
	public void onInit(Activity mActivity) {
		VelviliaConnect.requestConnect(mActivity);
		JSONObject j = new JSONObject();
		try {
			j.put("uid", "test");
			VelviliaConnect.setUdata(j.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDetailInstall(Ads ads) {
		// Keeps the intent's "ads" extra in step with the shown entry, which onBack reads.
		getIntent().putExtra("ads", ads);
		VelviliaFmtDetailInstall detailInstall = VelviliaFmtDetailInstall.newInstance(ads);
		detailInstall.setAdsCallbackListener(this);
		FragmentTransaction ft = fragmentMgr.beginTransaction();
		ft.replace(R.id.velvilia_install_container, detailInstall).commit();
	}

	@Override
	public void onDetailUpload(Dps dps) {
		VelviliaFmtDetailUpload detailUpload = VelviliaFmtDetailUpload.newInstance(dps);
		detailUpload.setAdsCallbackListener(this);
		FragmentTransaction ft = fragmentMgr.beginTransaction();
		// No back stack entry is added, so onBack alone handles the return from this view.
		ft.replace(R.id.velvilia_install_container, detailUpload).commit();
	}

	@Override
	public void onDetailDeep(Dps dps) {

	}

	@Override
	public void onAppTodayDone(Ads ads) {
		onBack();
	}

	@Override
	public void onDeepTodayDone(Dps dps) {
		onBack();
	}

}
