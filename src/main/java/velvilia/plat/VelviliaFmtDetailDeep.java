/*
 * A fragment that shows one Dps record: icon, name, award, guide and precondition HTML, plus an
 * optional bottom action bar. newInstance puts the Dps into the arguments. onActivityCreated reads
 * it back, and on restore replaces it with the saved copy and wires the callback from the activity
 * or the fragment itself. Then the callback's onInit runs, and an unloaded Dps starts a
 * DetailLoadTask keyed by its id. onResume draws the data once loaded, onSaveInstanceState keeps
 * the Dps, and onDestroyView cancels an unfinished load.
 */
package velvilia.plat;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import velvilia.plat.util.ActivityHelper;
import velvilia.plat.lib.LogUtils;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class VelviliaFmtDetailDeep extends Fragment {
	static final String logTag = LogUtils.makeLogTag(VelviliaFmtDetailDeep.class);

	private TextView titleView;
	private TextView pointView;
	private ImageView iconView;
	private LinearLayout bottomLayout;
	private TextView actionView;
	private ImageView arrowView;
	private ScrollView bodyScroll;
	LinearLayout emptyLayout;
	ProgressBar emptyProgress;
	TextView emptyText;

	protected Dps dps;
	private HtmlTextView guideView;
	private HtmlTextView preconditionView;
	/**
	 * One shared listener built with a reference to this fragment; bindDetail attaches it to the
	 * bottom bar.
	 */
	View.OnClickListener actionClickListener = new DeepActionClickListener(this);

	private AsyncTask loadTask;

	Activity activity;

	/**
	 * Only logs until dps reports isLoaded(). The views must already exist from onCreateView.
	 */
	final void bindDetail() {

		if (!dps.isLoaded()) {
			LogUtils.LOGD(logTag, "init is not isLoader");
		} else {
			bodyScroll.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(dps.getIcon())) {
				Picasso.with(activity).load(dps.getIcon())
						.placeholder(R.drawable.velvilia_ic_vm_thumbnail_big_apps)
						.error(R.drawable.velvilia_ic_vm_thumbnail_big_apps)
						.into(iconView);
			} else {
				iconView.setImageResource(R.drawable.velvilia_ic_vm_thumbnail_big_apps);
			}
			titleView.setText(dps.getName());
			pointView.setText("奖励：" + dps.getAward());

			guideView.setHtmlFromString(dps.getGuide(), false);
			preconditionView.setHtmlFromString(dps.getPreCondition(), false);

			LogUtils.LOGD(logTag, "setupTask");
			bottomLayout.setTag(0);
			bottomLayout.setOnClickListener(actionClickListener);
			if (dps.getUpic() == 1) {
				bottomLayout.setVisibility(View.VISIBLE);
			} else {
				bottomLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The Dps goes into the fragment arguments, so it is still there when the system recreates the
	 * fragment.
	 */
	public static VelviliaFmtDetailDeep newInstance(Dps dps) {
		VelviliaFmtDetailDeep f = new VelviliaFmtDetailDeep();

		Bundle args = new Bundle();
		args.putParcelable("dps", dps);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The hosting activity is handed to ActivityHelper before any state is read.
		ActivityHelper.add(activity);

		final Bundle bundle = getArguments();
		// The argument copy is used unless a saved state exists, in which case the saved copy
		// replaces it.
		dps = bundle.getParcelable("dps");
		if (savedInstanceState != null) {
			// Restore last state for checked position.
			if (activity instanceof AdsCallback) {
				setAdsCallbackListener((AdsCallback) activity);
			} else if (this instanceof AdsCallback) {
				setAdsCallbackListener((AdsCallback) this);
			}
			LogUtils.LOGW(logTag, "recover savedInstanceState ok");
			dps = savedInstanceState.getParcelable("dps");
			// A saved state without a Dps ends setup early: onBack fires when a callback is set,
			// and no load starts.
			if (dps == null) {
				LogUtils.LOGI(logTag, "recover savedInstanceState ok dps is null");
				if (callback != null) {
					callback.onBack();
				}
				return;
			}
			LogUtils.LOGI(logTag, "recover savedInstanceState ok dps is not null");
			// The restored copy's precondition is cleared, so bindDetail later shows an empty
			// precondition block.
			dps.setPreCondition("");
		}

		if (callback != null) {
			callback.onInit(activity);
		}

		// A load starts only for an unloaded record and receives its id as a one-element string
		// array.
		if (!dps.isLoaded()) {
			loadTask = new DetailLoadTask(this);
			loadTask.execute(new String[] { String.valueOf(dps.getId()) });
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.velvilia_detail_deep, container,
				false);
		bodyScroll = (ScrollView) view.findViewById(R.id.velvilia_body);
		emptyLayout = (LinearLayout) view.findViewById(R.id.velvilia_empty);
		emptyProgress = (ProgressBar) view
				.findViewById(R.id.velvilia_emptyProgress);
		emptyText = (TextView) view.findViewById(R.id.velvilia_emptyText);

		iconView = (ImageView) view.findViewById(R.id.velvilia_ivIcon);
		titleView = (TextView) view.findViewById(R.id.velvilia_tvTitle);
		pointView = (TextView) view.findViewById(R.id.velvilia_tvPoint);

		guideView = (HtmlTextView) view.findViewById(R.id.velvilia_guideText);
		preconditionView = (HtmlTextView) view
				.findViewById(R.id.velvilia_precondition);
		bottomLayout = (LinearLayout) view
				.findViewById(R.id.velvilia_linearLayoutBottom);
		actionView = (TextView) view.findViewById(R.id.velvilia_btnAction);
		arrowView = (ImageView) view.findViewById(R.id.velvilia_btnArrow);

		view.findViewById(R.id.velvilia_btnBack).setOnClickListener(
				new DeepBackClickListener(this));

		return view;
	}

	@Override
	public void onDestroy() {
		LogUtils.LOGD(logTag, "onDestroy");
		super.onDestroy();

	}

	@Override
	public void onDestroyView() {
		LogUtils.LOGD(logTag, "onDestroyView");

		// An unfinished load is cancelled with interruption; a finished one is only logged. The
		// reference is dropped in both cases.
		if (loadTask != null) {
			if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
				LogUtils.LOGD(logTag, "mAsyncTask cancel");
				loadTask.cancel(true);
			} else {
				LogUtils.LOGD(logTag, "AsyncTask.Status.FINISHED");
			}
			loadTask = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtils.LOGD(logTag, "onResume");

		// dps can be null here after a restore that found no saved Dps.
		if (dps == null || (!dps.isLoaded())) {
			LogUtils.LOGD(logTag, "onResume is not isLoader");
			return;
		}
		bindDetail();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// With no Dps, nothing is saved, and a later restore takes the early onBack path.
		if (dps != null)
			outState.putParcelable("dps", dps);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Stays null unless setAdsCallbackListener or the restore path assigns it; each use checks for
	 * null first.
	 */
	AdsCallback callback;

	public void setAdsCallbackListener(AdsCallback callback) {
		this.callback = callback;
	}

}
