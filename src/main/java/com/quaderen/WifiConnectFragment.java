/*
 * Screen for a running online session: it shows signal quality, elapsed time and remaining points
 * as minutes, and lets the user end the session or open the apps list. Whenever the application
 * reports no running countdown, it replaces itself with WifiInfoFragment. Between onResume and
 * onPause it listens to three broadcast actions and to the application's uptime observable. On
 * resume and on minute ticks it writes reduced points under "pt" and broadcasts the POINT action,
 * which its own receiver turns into a fresh remaining-time line. The "sc_app" preference is set
 * the first time points are seen below 30; after that the remaining-time row is shown at any point
 * count.
 */
package com.quaderen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaderen.util.AccountInfo;
import com.quaderen.util.LogUtil;
import com.quaderen.util.WifiAppUtils;
import com.google.inject.Inject;
import com.umeng.analytics.MobclickAgent;

import java.util.Observable;
import java.util.Observer;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;
import velvilia.plat.util.VelviliaPreferences;

public class WifiConnectFragment extends RoboFragment {
	private static final String tag = LogUtil.getTag(WifiConnectFragment.class);
	@Inject
	WifiAppUtils wifiHelper;
	private TextView signalView;
	private TextView signalStatusView;
    private TextView remainingTimeView;
    private LinearLayout addTimeLayout;
	@InjectView(R.id.forget)
	private Button forgetButton;
	/**
	 * The same instance is added in onResume and removed in onPause, so removal finds the observer
	 * that was added.
	 */
	private UptimeObserver uptimeObserver = new UptimeObserver();
	/**
	 * The instance initializer fills the filter before onResume first registers the receiver with
	 * it.
	 */
	private final IntentFilter intentFilter = new IntentFilter();
	private Activity activity;
	{
		intentFilter.addAction("android.net.wifi.SUPER_SCAN_RESULTS");
		intentFilter.addAction("android.net.wifi.SUPER_WIFI_STATE_LOGOUT");
		intentFilter.addAction("quaderen.intent.action.POINT");
	}
	/**
	 * Registered only between onResume and onPause, so broadcasts sent while paused never reach
	 * handleEvent.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleEvent(intent);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater
				.inflate(R.layout.wifi_connect, container, false);
		// Acts only when the button's label is the forget text. With the error flag set, it clears
		// the saved network, cancels the countdown and broadcasts LOGOUT itself; this fragment's
		// receiver turns that into a switch to WifiInfoFragment. Otherwise it records the
		// "wifi_end" event and calls logout.
		v.findViewById(R.id.forget).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String text = forgetButton.getText().toString();
				if (text
						.equals(activity.getString(R.string.forget_wifi))) {
					if (wifiHelper.getApplication().isBaiduError()) {
						wifiHelper.getApplication().setBaiduError(false);
						wifiHelper.getApplication().clearSavedNetwork(
								activity);
						wifiHelper.getApplication().cancelCountdown();
						activity.sendBroadcast(new Intent(
								"android.net.wifi.SUPER_WIFI_STATE_LOGOUT"));
					} else {
						MobclickAgent.onEvent(activity,
								"wifi_end");
						wifiHelper.getApplication().logout(activity, true);
					}
				}
			}
		});

		// The cast requires the host activity to be a FragmentChangeActivity, or it throws
		// ClassCastException; the title argument is passed to AppsFragment in a Bundle.
		v.findViewById(R.id.start_tasks).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						FragmentChangeActivity fca = (FragmentChangeActivity) activity;
						Fragment newContent = new AppsFragment();
						Bundle b = new Bundle();
						b.putString(
								"titleId",
								activity.getString(R.string.menu_get_score));
						newContent.setArguments(b);
						fca.switchContent(newContent);
					}

				});
		signalView = (TextView) v.findViewById(R.id.signal);
		SharedPreferences pres = PreferenceManager
                .getDefaultSharedPreferences(activity);
        String sc_App = pres.getString("sc_app", "");
        int pt = AccountInfo.getAccount(activity).getPoints();
        addTimeLayout= (LinearLayout) v.findViewById(R.id.add_time);
		remainingTimeView = (TextView) v.findViewById(R.id.remaining_time);
		
		// With the flag empty, the row appears only below 30 points, and the flag is committed so
		// later passes take the else branch. For example, 25 points shows remaining_time1 at 16sp,
		// 8 points shows remaining_time2 at 13sp, and 40 points shows nothing.
		if(TextUtils.isEmpty(sc_App)){
			if (pt<30){
			    pres.edit().putString("sc_app", "sc_app").commit();
			    String timeText;
			    // The boundary is strict: 11 points uses the larger remaining_time1 text, while
			    // exactly 10 points uses remaining_time2 at 13sp.
			    if (pt>10){

                    remainingTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

    			    timeText = String.format(
    			            activity
    			                    .getString(R.string.remaining_time1),
    			            WifiAppUtils.formatMinutes(pt));
			    }else{
			        remainingTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

                    timeText = String.format(
                            activity
                                    .getString(R.string.remaining_time2),
                            WifiAppUtils.formatMinutes(pt));

			    }
                // Html.fromHtml renders any markup in the formatted string resource instead of
                // showing it as literal text.
                remainingTimeView.setText(Html.fromHtml(timeText));
                addTimeLayout.setVisibility(View.VISIBLE);
			}
		}else{
		    // Once the flag is set, the row is shown whatever the point count, with the same size
		    // and string split at 10 points.
		    String timeText;
		    if (pt>10){
                remainingTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                timeText = String.format(
                        activity
                                .getString(R.string.remaining_time1),
                        WifiAppUtils.formatMinutes(pt));
            }else{
                remainingTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

                timeText = String.format(
                        activity
                                .getString(R.string.remaining_time2),
                        WifiAppUtils.formatMinutes(pt));

            }
            remainingTimeView.setText(Html.fromHtml(timeText));
            v.findViewById(R.id.add_time).setVisibility(View.VISIBLE);
		}
        
		signalStatusView = (TextView) v.findViewById(R.id.signal_status);

		// With a countdown running, signal and uptime are drawn before the stored points are
		// adjusted; without one, the fragment swaps itself out while still building its view.
		if (wifiHelper.getApplication().isCountingDown()) {
			refreshView();
			showUptime(wifiHelper.getApplication().getUptime());
			if (!wifiHelper.getApplication().isBaiduError()) {
				long time = wifiHelper.getApplication()
						.getUptime()
						/ 1000;

                    int p = AccountInfo.getAccount(activity)
                              .getPoints()
                            - (int) (time % 60);
					// Clamped so the stored point count never goes below zero.
					if (p < 0)
						p = 0;
					AccountInfo.putInt(activity, "pt", p);
					activity.sendBroadcast(new Intent(
							"quaderen.intent.action.POINT"));
			}
		} else {
			Fragment newContent = new WifiInfoFragment();
			FragmentChangeActivity fca = (FragmentChangeActivity) activity;
			fca.switchContent(newContent);

		}

		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for listeners and receivers, which run after attach; onAttach precedes
		// onCreateView, so the field is set before any view code uses it.
		this.activity = activity;
	}

	/**
	 * Called from the receiver as well as from lifecycle methods, so the isAdded guard stops work
	 * once the fragment has left its activity.
	 */
	protected void refreshView() {
		if (!isAdded()) {
			LogUtil.error(tag,"refreshView:not attached to Activity");
			return;
		}
		if (!wifiHelper.getApplication().isCountingDown()) {
			Fragment newContent = new WifiInfoFragment();
			FragmentChangeActivity fca = (FragmentChangeActivity) activity;
			fca.switchContent(newContent);
		} else if (!wifiHelper.isConnectedToAppWifi()) {
			LogUtil.error(tag,"not isConnectionWlan");
			if (wifiHelper.getApplication().isBaiduError()) {
				wifiHelper.getApplication().setBaiduError(false);
				wifiHelper.getApplication()
						.clearSavedNetwork(activity);
				wifiHelper.getApplication().cancelCountdown();
				activity.sendBroadcast(new Intent(
						"android.net.wifi.SUPER_WIFI_STATE_LOGOUT"));
			} else {
				MobclickAgent.onEvent(activity, "wifi_end");
				wifiHelper.getApplication().logout(activity, true);
			}
		} else {
			// Index 1 of getCompoundDrawables is the top drawable; its level sets the signal bars,
			// so the layout must give signalView a top drawable or this throws.
			Drawable[] draw = signalView.getCompoundDrawables();
			draw[1].setLevel(wifiHelper.getApplication().getSignalLevel());
			// For example, level 2 or 3 shows signal_good, while 0 or 1 shows signal_weak.
			if (wifiHelper.getApplication().getSignalLevel() >= 2) {
				signalView.setText(R.string.signal_good);
			} else {
				signalView.setText(R.string.signal_weak);

			}

		}
	}

	@Override
	public void onResume() {
		// The receiver and observer are registered first so ticks and broadcasts that follow the
		// resume are delivered; onPause undoes both.
		activity.registerReceiver(receiver, intentFilter);
		wifiHelper.getApplication().addTimeObserver(uptimeObserver);
		if (wifiHelper.getApplication().isCountingDown()) {
			refreshView();
			showUptime(wifiHelper.getApplication().getUptime());
			if (!wifiHelper.getApplication().isBaiduError()) {
				long time = wifiHelper.getApplication()
						.getUptime()
						/ 1000;

                    // The whole minutes online come off the "pt" kept at session start. For
                    // example, 3725 s gives 62 minutes, so 62 is subtracted.
                    int p = VelviliaPreferences.getInt2(activity, "pt")
                            - (int) (time / 60);
					if (p < 0)
						p = 0;
					AccountInfo.putInt(activity, "pt", p);
					// The receiver registered above also gets this broadcast, so handleEvent
					// redraws the remaining time from the new points.
					activity.sendBroadcast(new Intent(
							"quaderen.intent.action.POINT"));
			}
		} else {
			Fragment newContent = new WifiInfoFragment();
			FragmentChangeActivity fca = (FragmentChangeActivity) activity;
			fca.switchContent(newContent);

		}

		super.onResume();
	}

	@Override
	public void onPause() {
		// Mirrors onResume; unregistering a receiver that was never registered throws
		// IllegalArgumentException, so the two must stay paired.
		activity.unregisterReceiver(receiver);
		wifiHelper.getApplication().removeTimeObserver(uptimeObserver);
		super.onPause();
	}

	/**
	 * The cast assumes only an UptimeObservable ever notifies this observer.
	 */
	class UptimeObserver implements Observer {

		@Override
		public void update(Observable observable, Object data) {
			SuperWifiApplication.UptimeObservable uptimeObservable = (SuperWifiApplication.UptimeObservable) observable;
			if (!wifiHelper.getApplication().isBaiduError()) {
				long time = uptimeObservable.getUptime() / 1000;
				// update the stored points once per full minute
				if (time % 60 == 0) {

					// For example, a stored 50 and an uptime of 180000 ms gives time 180, which
					// passes the check, so 50 - 3 = 47 is written.
					int pt = VelviliaPreferences.getInt2(activity, "pt")
							- (int) (time / 60);
					if (pt < 0)
						pt = 0;
					AccountInfo.putInt(activity, "pt", pt);
                    activity.sendBroadcast(new Intent(
                            "quaderen.intent.action.POINT"));

				}
			}

			// The uptime text is refreshed on every tick, including ticks that change no points
			// and ticks while the error flag is set.
			showUptime(uptimeObservable.getUptime());

		}

	}

	/**
	 * Scan results redraw the signal, LOGOUT swaps in WifiInfoFragment, and POINT forwards an APPS
	 * broadcast and then redraws the remaining time with the same rules as onCreateView.
	 */
	private void handleEvent(Intent intent) {
		String action = intent.getAction();
		LogUtil.debug(tag,action);
		if ("android.net.wifi.SUPER_SCAN_RESULTS"
				.equals(action)) {
			refreshView();
		} else if ("android.net.wifi.SUPER_WIFI_STATE_LOGOUT".equals(action)) {
			if (!isAdded()) {
				LogUtil.error(tag,	"handleEvent:not attached to Activity");
				return;
			}
			Fragment newContent = new WifiInfoFragment();
			FragmentChangeActivity fca = (FragmentChangeActivity) activity;
			fca.switchContent(newContent);
		} else if ("quaderen.intent.action.POINT".equals(action)) {

			if (!isAdded()) {
				LogUtil.error(tag,	"not attached to Activity");
				return;
			}

			// Forwarded before the redraw, so the APPS broadcast still goes out whichever branch
			// follows.
			activity.sendBroadcast(new Intent("quaderen.intent.action.APPS"));

			SharedPreferences pres = PreferenceManager
	                .getDefaultSharedPreferences(activity);
	        String sc_App = pres.getString("sc_app", "");
	        int pt = AccountInfo.getAccount(activity).getPoints();
	        
			if(TextUtils.isEmpty(sc_App)){
				if (pt<30){
				    pres.edit().putString("sc_app", "sc_app").commit();
				    String timeText;
				    if (pt>10){
				        remainingTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

				        timeText = String.format(
	                            activity
	                                    .getString(R.string.remaining_time1),
	                            WifiAppUtils.formatMinutes(pt));
				    }else{
				        remainingTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

	                    timeText = String.format(
	                            activity
	                                    .getString(R.string.remaining_time2),
	                            WifiAppUtils.formatMinutes(pt));


				    }
	                remainingTimeView.setText(Html.fromHtml(timeText));
	                addTimeLayout.setVisibility(View.VISIBLE);
				}
			}else{
			    String timeText;
			    if (pt>10){
			        remainingTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

	                timeText = String.format(
	                        activity
	                                .getString(R.string.remaining_time1),
	                        WifiAppUtils.formatMinutes(pt));
	            }else{
	                remainingTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

	                timeText = String.format(
	                        activity
	                                .getString(R.string.remaining_time2),
	                        WifiAppUtils.formatMinutes(pt));

	            }
	            remainingTimeView.setText(Html.fromHtml(timeText));
	            addTimeLayout.setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * A tick that arrives after the countdown ends swaps this fragment out instead of drawing; the
	 * error flag selects the uptime_baidu string instead of uptime.
	 */
	void showUptime(long millis) {
		if (!wifiHelper.getApplication().isCountingDown()) {

			Fragment newContent = new WifiInfoFragment();
			FragmentChangeActivity fca = (FragmentChangeActivity) activity;
			fca.switchContent(newContent);
		} else {

			String mUptime;

			if (wifiHelper.getApplication().isBaiduError()) {
				mUptime = String.format(
						activity.getString(R.string.uptime_baidu),
						formatUptime(millis / 1000));
			} else {
				mUptime = String.format(
						activity.getString(R.string.uptime),
						formatUptime(millis / 1000));
			}
			signalStatusView.setText(Html.fromHtml(mUptime));

		}
	}

	/**
	 * For example, 3725 s gives s 5, m 2, h 1 and "1:02:05"; hours are neither padded nor capped
	 * at 24.
	 */
	private String formatUptime(long t) {
		int s, m, h;
		s = (int) (t % 60);
		m = (int) ((t / 60) % 60);
		h = (int) (t / 3600);
		return String.valueOf(h) + ":" + padTwoDigits(m) + ":"
				+ padTwoDigits(s);
	}

	/**
	 * For example, 5 becomes "05" and 12 stays "12".
	 */
	private String padTwoDigits(int n) {
		return (n >= 10) ? String.valueOf(n) : "0" + String.valueOf(n);
	}
}
