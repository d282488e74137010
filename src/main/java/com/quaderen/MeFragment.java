/*
 * Shows the user's id and coin balance and links to the gift log, task log, help and contact web
 * pages and to the settings screen. Each web link builds a relative path carrying the stored
 * account's token and uid as query parameters. It passes that path with a title to FmtHtml through
 * the hosting FragmentChangeActivity. The two labels are refreshed on every resume and again when
 * the point-success broadcast arrives, and that broadcast is received only between onResume and
 * onPause.
 */
package com.quaderen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaderen.util.AccountInfo;
import com.quaderen.util.WifiAppUtils;
import com.google.inject.Inject;
import com.umeng.analytics.MobclickAgent;

import roboguice.fragment.RoboFragment;

public class MeFragment extends RoboFragment implements TabFragment.PageSelectedListener {

	@Inject
	PortalClient giftService;

	@Inject
	WifiAppUtils dialogHelper;

	private TextView userIdText, coinText;

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The account is read on each click, so every URL uses the current token and uid.
			AccountInfo user = AccountInfo.getAccount(getActivity());
			String url;
			switch (v.getId()) {
			case R.id.gift_record:
				// For example, with token "t" and uid "7" the path becomes
				// /u/v1.0/gift_logs?vk=new&ck=android&tk=t&uk=7; the other three links differ only
				// in the path before the query.
				url = String.format("/u/v1.0/gift_logs?vk=new&ck=android&tk=%s&uk=%s", user.getToken(), user.getUid());
				((FragmentChangeActivity) getActivity()).switchContent(FmtHtml
						.newInstance(url, getString(R.string.me_gift_record)));
				break;
			case R.id.exchange_record:
				url = String.format("/u/v1.0/task_logs?vk=new&ck=android&tk=%s&uk=%s", user.getToken(), user.getUid());
				((FragmentChangeActivity) getActivity()).switchContent(FmtHtml
						.newInstance(url, getString(R.string.me_earn_record)));
				break;
			case R.id.qa:
				url = String.format("/app/v1.0/help?vk=new&ck=android&tk=%s&uk=%s", user.getToken(), user.getUid());
				((FragmentChangeActivity) getActivity()).switchContent(FmtHtml
						.newInstance(url, getString(R.string.me_qa)));
				break;
			case R.id.contact_us:
				url = String.format("/app/v1.0/contact?vk=new&ck=android&tk=%s&uk=%s", user.getToken(), user.getUid());
				((FragmentChangeActivity) getActivity()).switchContent(FmtHtml
						.newInstance(url, getString(R.string.me_contact_us)));
				break;
			// Settings opens a native fragment instead of a web page, so no URL is built.
			case R.id.setting:
				((FragmentChangeActivity) getActivity()).switchContent(new WifiSettingFragment());
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_me, container,
				false);

		// Kept in fields so onResume and pointReceiver can rewrite them later.
		userIdText = (TextView) rootView.findViewById(R.id.userid);
		coinText = (TextView) rootView.findViewById(R.id.usercoin);

		rootView.findViewById(R.id.gift_record).setOnClickListener(
				clickListener);
		rootView.findViewById(R.id.exchange_record).setOnClickListener(
				clickListener);
		rootView.findViewById(R.id.qa).setOnClickListener(clickListener);
		rootView.findViewById(R.id.contact_us).setOnClickListener(
				clickListener);
		rootView.findViewById(R.id.setting).setOnClickListener(clickListener);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The account is reread on every resume, so balance changes made on other screens show on
		// return.
		userIdText.setText(getString(R.string.user_cid, AccountInfo
				.getAccount(getActivity()).getUid()));
		coinText.setText(getString(R.string.user_cb,
				AccountInfo.getAccount(getActivity()).getCoins()));

		if (pointReceiver != null) {
			// Registered here and unregistered in onPause, so each registration is paired with one
			// unregistration and updates arrive only while the fragment is resumed.
			getActivity().registerReceiver(pointReceiver,
					new IntentFilter("quaderen.intent.action.point.SUCCESS"));
		}

		MobclickAgent.onPageStart(this.getClass().getName());
	}

	@Override
	public void onPause() {
		super.onPause();
		
		if (pointReceiver != null) {
			getActivity().unregisterReceiver(pointReceiver);
		}
		
		MobclickAgent.onPageEnd(this.getClass().getName());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Rereads the stored account and redraws both labels when the point-success action arrives;
	 * the action check repeats the registered filter.
	 */
	private BroadcastReceiver pointReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("quaderen.intent.action.point.SUCCESS".equals(intent.getAction())) {
				if (userIdText != null) {
					userIdText.setText(getString(R.string.user_cid, AccountInfo
							.getAccount(getActivity()).getUid()));
				}

				if (coinText != null) {
					coinText.setText(getString(R.string.user_cb,
							AccountInfo.getAccount(getActivity()).getCoins()));
				}
			}
		}
	};

	/**
	 * Tab selection does nothing here; the labels are refreshed by onResume and pointReceiver
	 * instead.
	 */
	@Override
	public void onPageSelected() {
	}

}
