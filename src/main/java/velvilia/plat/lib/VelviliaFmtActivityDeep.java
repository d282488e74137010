/*
 * Shows one Dps in a single container and switches between a detail fragment and an upload
 * fragment. The entry comes from the "dps" extra of the launching intent. As the AdsCallback for
 * both fragments, it swaps them on request. Back, or finishing today's task, returns from the
 * upload view to the detail view and otherwise closes the activity.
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
import velvilia.plat.VelviliaFmtDetailDeep;
import velvilia.plat.VelviliaFmtDetailUpload;

import org.json.JSONException;
import org.json.JSONObject;

public class VelviliaFmtActivityDeep extends FragmentActivity implements AdsCallback {
	private FragmentManager fragmentMgr;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.velvilia_activity_deep);
		fragmentMgr = getSupportFragmentManager();
		// After recreation the FragmentManager restores the fragment, so it is only created on a
		// fresh start.
		if (savedInstanceState == null) {
			Dps dps = getIntent().getParcelableExtra("dps");
			onDetailDeep(dps);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that a later onBack rebuilds the detail view from the
		// newest "dps" extra.
		setIntent(intent);
	}

	@Override
	public void onBackPressed() {
		onBack();
	}

	@Override
	public void onBack() {
		Fragment current = fragmentMgr.findFragmentById(R.id.velvilia_deep_container);
		// Back from the upload view goes to the detail view; back from any other state finishes
		// the activity.
		if (current != null && current instanceof VelviliaFmtDetailUpload) {
			Dps dps = getIntent().getParcelableExtra("dps");
			onDetailDeep(dps);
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
		// Sends user data as a JSON object with a single "uid" field after requesting the
		// connection.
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

	}

	@Override
	public void onDetailUpload(Dps dps) {
		VelviliaFmtDetailUpload detailUpload = VelviliaFmtDetailUpload.newInstance(dps);
		detailUpload.setAdsCallbackListener(this);
		FragmentTransaction ft = fragmentMgr.beginTransaction();
		// The replace is not added to the back stack, so only onBack decides where back navigation
		// goes.
		ft.replace(R.id.velvilia_deep_container, detailUpload).commit();
	}

	@Override
	public void onDetailDeep(Dps dps) {
		VelviliaFmtDetailDeep detailDeep = VelviliaFmtDetailDeep.newInstance(dps);
		detailDeep.setAdsCallbackListener(this);
		FragmentTransaction ft = fragmentMgr.beginTransaction();
		ft.replace(R.id.velvilia_deep_container, detailDeep).commit();
	}

	@Override
	public void onAppTodayDone(Ads ads) {
		// Finishing a task follows the same path as the back key.
		onBack();
	}

	@Override
	public void onDeepTodayDone(Dps dps) {
		onBack();
	}

}
