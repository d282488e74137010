/*
 * Shows the details of one gift and lets the user get or exchange it. The gift comes from saved
 * state on restore, or from Gift.findById with the id given to newInstance, and updateViews fills
 * the layout from it. The get button runs ExchangeTask with the gift id off the main thread. When
 * the result is accepted, the task may show a message, starts SrvMonitor if the result flag is
 * true, and then runs LoadGiftsTask to refetch, sort and cache the gift list and redraw with the
 * refreshed gift. Both tasks are held in fields so onDestroyView can cancel whichever is still
 * running.
 */
package com.quaderen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderen.util.BaseResult;
import com.quaderen.util.Gift;
import com.quaderen.util.GiftComparator;
import com.quaderen.util.LogUtil;
import com.quaderen.util.WifiAppUtils;
import com.google.inject.Inject;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import roboguice.fragment.RoboFragment;

public class GrabFragment extends RoboFragment {
	private static final String TAG = LogUtil.getTag(GrabFragment.class);
	
	@Inject
	private WifiAppUtils dialogHelper;
	
	@Inject
	private PortalClient giftService;
	
	/**
	 * The gift on screen. It is set in onActivityCreated, replaced after each successful reload,
	 * and read by updateViews and by the get button.
	 */
	private Gift gift;
	
	/**
	 * Kept so onDestroyView can cancel them. loadTask is started only from ExchangeTask after an
	 * accepted exchange result.
	 */
	private ExchangeTask exchangeTask;
	private LoadGiftsTask loadTask;

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.backBtn:
				getFragmentManager().popBackStack();
				break;
			case R.id.gift_get:
				// A new task is made on every click, since an AsyncTask instance can be executed
				// only once.
				exchangeTask = new ExchangeTask(getActivity());
				exchangeTask.execute(Long.toString(gift.getId()));
				break;
			}
		}
	};

	/**
	 * Only the id goes into the arguments; the Gift object itself is looked up in
	 * onActivityCreated.
	 */
	public static GrabFragment newInstance(long gid) {
		GrabFragment fragment = new GrabFragment();
		Bundle args = new Bundle();
		args.putLong("gid", gid);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_grab, container,
				false);
		
		ImageView backBtn = (ImageView)rootView.findViewById(R.id.backBtn);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(clickListener);
		
		View giftBtn = rootView.findViewById(R.id.gift_get);
		giftBtn.setOnClickListener(clickListener);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// On restore the parceled gift from onSaveInstanceState is used instead of a new lookup;
		// if none was saved, the fragment leaves the back stack rather than drawing without a
		// gift.
		if (savedInstanceState != null) {
			gift = savedInstanceState.getParcelable("gift");
			if (gift == null) {
				getFragmentManager().popBackStack();
				return;
			}
		} else {
			long gid = getArguments().getLong("gid");
			gift = Gift.findById(gid);
		}

		// Called here and not in onCreateView because updateViews reads getView(), which is only
		// set after onCreateView returns.
		updateViews();
	}

	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Nothing is saved when gift is null, which makes a later restore pop the fragment.
		if (gift != null) {
			bundle.putParcelable("gift", gift);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics page tracking keyed by class name, opened here and closed in onPause.
		MobclickAgent.onPageStart(this.getClass().getName());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (exchangeTask != null) {
			// cancel(true) also interrupts the worker thread, and AsyncTask then skips
			// onPostExecute, so no late result touches the destroyed views.
			if (exchangeTask.getStatus() != AsyncTask.Status.FINISHED) {
				LogUtil.debug(TAG, "getTask cancel");
				exchangeTask.cancel(true);
			} else {
				LogUtil.debug(TAG, "AsyncTask.Status.FINISHED");
			}
			// Cleared so a recreated view does not refer to the old task.
			exchangeTask = null;
		}

		if (loadTask != null) {
			if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
				LogUtil.debug(TAG, "getTask cancel");
				loadTask.cancel(true);
			} else {
				LogUtil.debug(TAG, "AsyncTask.Status.FINISHED");
			}
			loadTask = null;
		}
	}

	
	private void updateViews() {
		String btnText;
		// Type 0 gets the "get" label; every other type gets the "exchange" label.
		if (gift.getType() == 0) {
			btnText = getString(R.string.gift_get);
		} else {
			btnText = getString(R.string.gift_exchange);
		}

		View rootView = getView();
		
		((TextView)rootView.findViewById(R.id.txtTitle)).setText(gift.getName());
		
		TextView nameText = (TextView)rootView.findViewById(R.id.gift_name);
		nameText.setText(gift.getName());

		TextView chanceText = (TextView)rootView.findViewById(R.id.gift_chance);
		// The chance text is HTML and is rendered as styled text.
		chanceText.setText(Html.fromHtml(gift.getChance()));

		ImageView iconView = (ImageView)rootView.findViewById(R.id.gift_icon);
		// With no icon URL the default icon is set directly. With one, Picasso loads it
		// asynchronously and shows the default while loading and on error.
		if (!TextUtils.isEmpty(gift.getIconUrl())) {
			Picasso.with(getActivity()).load(gift.getIconUrl())
					.placeholder(R.drawable.detailicon_default)
					.error(R.drawable.detailicon_default).into(iconView);
		} else {
			iconView.setImageResource(R.drawable.detailicon_default);
		}

		Button getBtn = (Button)rootView.findViewById(R.id.gift_get);
		getBtn.setText(btnText);

		WebView descWebView = (WebView)rootView.findViewById(R.id.gift_desc_wv);
		// The description is an HTML string loaded with no base URL.
		descWebView
				.loadDataWithBaseURL(null, gift.getDescription(), "text/html", "utf-8", null);
	}

	/**
	 * Sends the exchange request for one gift id and shows a progress dialog on the main thread
	 * while it runs.
	 */
	private class ExchangeTask extends AsyncTask<String, Void, BaseResult> {

		private AlertDialog progressDialog;

		private Context context;

		/**
		 * The context is kept to start SrvMonitor after a successful exchange.
		 */
		public ExchangeTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = dialogHelper.showProgressDialog(getActivity());
		}

		@Override
		protected BaseResult doInBackground(String... params) {
			// params[0] is the gift id as a decimal string, from onClick.
			return giftService.exchangeGift(params[0], "");
		}

		@Override
		protected void onPostExecute(BaseResult response) {
			// The dialog is dismissed both here and in onCancelled, so it closes whether the task
			// completes or is cancelled.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			this.handleExchangeResult(response);
		}

		@Override
		protected void onCancelled() {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}

		/**
		 * Acts only when br is non-null and br.handleResult accepts it for "exch". The data is
		 * parsed as a JSON object with optional msg, dlg and result fields. For example,
		 * {"msg":"ok","dlg":0,"result":true} shows a long toast, starts SrvMonitor and reloads the
		 * list; a missing dlg defaults to 1, which shows a dialog instead.
		 */
		protected void handleExchangeResult(BaseResult br) {
			if (br != null && br.handleResult(getActivity(), "exch")) {
				try {
					JSONObject resultJson = (JSONObject) new JSONTokener(
							br.getData()).nextValue();
					
					String msg = resultJson.optString("msg", "");
					int dlg = resultJson.optInt("dlg", 1);
					// An empty or missing msg shows nothing.
					if (!TextUtils.isEmpty(msg)) {
						if (dlg == 1) {
							dialogHelper.showDialog(getActivity(),
									"\u5151\u6362\u63d0\u793a", msg, false);
						} else {
							Toast.makeText(getActivity(), msg,
									Toast.LENGTH_LONG).show();
						}
					}

					// A missing result field reads as false, so the service is not started.
					boolean result = resultJson.optBoolean("result");
					if (result) {
						Intent srvIntent = new Intent(context,
								SrvMonitor.class);
						context.startService(srvIntent);
					}

					// reload the gift list after an exchange
					loadTask = new LoadGiftsTask();
					loadTask.execute();
				} catch (Exception e) {
					LogUtil.error(TAG, e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Fetches the full gift list, parses and sorts it on the worker thread, and publishes it on
	 * the main thread.
	 */
	private class LoadGiftsTask extends AsyncTask<String, Void, BaseResult> {
		/**
		 * Filled in doInBackground and read in handleLoaded; AsyncTask makes the worker's writes
		 * visible to onPostExecute.
		 */
		private ArrayList<Gift> gifts = new ArrayList<Gift>();
		private AlertDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected BaseResult doInBackground(String... params) {
			BaseResult br = giftService.getGifts();
			// A cancel during the fetch drops the response by returning null.
			if (this.isCancelled()) {
				LogUtil.debug(TAG, "isCancelled");
				br = null;
			} else if (br.isOk()) {
				try {
					JSONObject json = (JSONObject) new JSONTokener(br.getData())
							.nextValue();
					JSONArray array = json.optJSONArray("gifts");
					// Each array entry wraps its gift under a "gift" key. A missing "gifts" array
					// or entry key throws, and the throw is caught below.
					for (int i = 0; i < array.length(); i++) {
						JSONObject giftJson = array.getJSONObject(i)
								.getJSONObject("gift");
						Gift item = new Gift(giftJson);
						gifts.add(item);
					}

					// The list order shown is whatever GiftComparator defines.
					Collections.sort(gifts, new GiftComparator());
				} catch (Exception e) {
					LogUtil.error(TAG, e.getMessage(), e);
					// Marking the result unsuccessful keeps handleLoaded from caching a partial
					// list.
					br.setSuccess(false);
				}
			}
			return br;
		}

		@Override
		protected void onPostExecute(BaseResult br) {
			if (dialog != null) {
			}
			handleLoaded(br);
		}

		/**
		 * Caches and redraws only when both isOk and isSuccess hold. A null or failed result
		 * leaves the cache and the shown gift unchanged.
		 */
		protected void handleLoaded(BaseResult br) {
			if (br == null) {
				LogUtil.debug(TAG, "br is null");
			} else if (br.isOk() && br.isSuccess()) {
				Gift.setCachedGifts(gifts);
				// Re-reading by id after setCachedGifts shows the refreshed copy of the same gift.
				gift = Gift.findById(gift.getId());
				updateViews();
			}
		}
	}
}
