/*
 * Settings screen with a notification toggle stored under "notification", the signed-in uid when
 * the account has one, the app's version name, a button that broadcasts a check request, and an
 * exit button. Exit shows MyAlertDialogFragment. While a countdown runs, the dialog only informs
 * the user and offers a single button. Otherwise it asks for confirmation, then finishes the
 * activity and ends the process. onResume and onPause report page start and end to the analytics
 * agent.
 */
package com.quaderen;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.quaderen.util.AccountInfo;
import com.quaderen.util.LogUtil;
import com.quaderen.util.WifiAppUtils;
import com.google.inject.Inject;
import com.umeng.analytics.MobclickAgent;

import roboguice.fragment.RoboDialogFragment;

public class WifiSettingFragment extends Fragment {
	private static final String tag = LogUtil.getTag(WifiSettingFragment.class);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.setting_frame, container, false);

		final SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
		final ToggleButton localToggleButton = (ToggleButton) v
				.findViewById(R.id.tglNotification);
		// Each click writes the new checked state, and commit stores it before returning, so
		// isNotificationEnabled sees it at once.
		localToggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramAnonymousView) {
				boolean bool = localToggleButton.isChecked();
				settings.edit().putBoolean("notification", bool).commit();
			}
		});
		// setChecked does not fire the OnClickListener, so setting the initial state writes
		// nothing back.
		localToggleButton.setChecked(isNotificationEnabled(this.getActivity()));

		final AccountInfo account = AccountInfo.getAccount(this.getActivity());
		// Without a uid, both the account row and the sign-out button are hidden.
		if (account.hasUid()) {
			v.findViewById(R.id.account_layout).setVisibility(View.VISIBLE);
			v.findViewById(R.id.btnSignout).setVisibility(View.VISIBLE);
			TextView txtSignout = (TextView) v.findViewById(R.id.txtSignout);
			txtSignout.setText(account.getUid());

		} else {
			v.findViewById(R.id.account_layout).setVisibility(View.GONE);
			v.findViewById(R.id.btnSignout).setVisibility(View.GONE);
		}
		try {
			// Looks up this app's own package; on NameNotFoundException the error is logged and
			// the version text keeps its layout value.
			PackageInfo pInfo = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 128);
			TextView tv = (TextView) v.findViewById(R.id.txtVersion);
			tv.setText(pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.error(tag, "onCreateView", e);
		}
		v.findViewById(R.id.btnCheck).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Toast.makeText(getActivity(), R.string.check_ing,
						Toast.LENGTH_SHORT).show();
				// The "pos" extra tags the request as coming from "setting".
				Intent intent = new Intent("quaderen.intent.action.CHECK");
				intent.putExtra("pos", "setting");
				getActivity().sendBroadcast(intent);
			}
		});

		v.findViewById(R.id.exitApp).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View paramAnonymousView) {

				showExitDialog();
			}
		});
		return v;
	}

	/**
	 * Defaults to true, so notifications count as enabled until the user turns them off.
	 */
	public static boolean isNotificationEnabled(Context paramContext) {
		return PreferenceManager.getDefaultSharedPreferences(paramContext)
				.getBoolean("notification", true);
	}

	void showExitDialog() {
		// Shown through the activity's support fragment manager under the tag "dialog".
		DialogFragment newFragment = MyAlertDialogFragment.newInstance();
		newFragment.show(getActivity().getSupportFragmentManager(),
				"dialog");
	}

	public static class MyAlertDialogFragment extends RoboDialogFragment {

		public static MyAlertDialogFragment newInstance() {
			return new MyAlertDialogFragment();
		}
		@Inject
    	WifiAppUtils wifiHelper;

		@SuppressLint("NewApi")
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			View v = View.inflate(getActivity(), R.layout.wifi_alert_dialog,
					null);
			
			TextView messageView = (TextView) v
					.findViewById(R.id.message_view);
			AlertDialog.Builder builder;
			// The themed Builder constructor needs API 11 (HONEYCOMB), so older devices get the
			// default theme; the SuppressLint annotation covers this guarded call.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				builder = new AlertDialog.Builder(this.getActivity(),
						AlertDialog.THEME_HOLO_DARK);
			} else {
				builder = new AlertDialog.Builder(this.getActivity());
			}
			// Returns early while a countdown runs: the only button dismisses the dialog, so
			// exiting is not offered during a session.
			if (wifiHelper.getApplication().isCountingDown()) {
				messageView.setText(getString(com.quaderen.R.string.exit_title));
			
				return builder
						.setView(v)
						.setPositiveButton(R.string.gotit,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {

									}
								}).create();
			} else {
				messageView.setText(getString(com.quaderen.R.string.exit_message_text));
			}

	
			return builder
					.setView(v)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {

									// finish() is followed by System.exit(0), which stops the
									// whole process at once rather than waiting for the activity
									// to wind down; any exception thrown here is logged.
									try {
										getActivity().finish();
										System.exit(0);
									} catch (Exception localException) {
										LogUtil.error(tag,
												localException
														.getMessage(),
												localException);
									}

								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {

								}
							}).create();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().getName());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getName());
	}
}
