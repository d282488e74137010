/*
 * The task arrives as the parcelable argument "dps" and is read again in each onCreateView. A
 * picked image is decoded into the preview first and only then stored in slot 0, so a stream that
 * cannot be opened leaves the previous pick in place. The button starts at most one UploadTask at
 * a time: uploadTask stays set until onPostExecute clears it, and onDestroyView cancels and clears
 * it. The callback comes from setAdsCallbackListener or, failing that, from the host activity when
 * it implements AdsCallback.
 */
package velvilia.plat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import velvilia.plat.lib.LogUtils;
import velvilia.plat.util.ServerResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Upload page of a deep task: a tap on the picture picks a screenshot, the button sends it
 * (VelviliaConnect.uploadDetail, answer data.deep). On success the lists get DPS.UPLOAD.DONE
 * with the task and, when the page sits on an offer's detail (host intent "ads"), ADS.UPLOAD.DONE
 * with that offer loaded again; then the page goes back.
 */
public class VelviliaFmtDetailUpload extends Fragment {
	static final String logTag = LogUtils.makeLogTag(VelviliaFmtDetailUpload.class);

	private Dps dps;
	private AdsCallback callback;
	// the picked pictures by slot
	private final SparseArray<Uri> pics = new SparseArray<Uri>();
	private ImageView picView;
	/**
	 * Non-null while an upload runs; it keeps the button from starting a second one.
	 */
	private AsyncTask uploadTask;

	public static VelviliaFmtDetailUpload newInstance(Dps dps) {
		VelviliaFmtDetailUpload f = new VelviliaFmtDetailUpload();
		Bundle args = new Bundle();
		args.putParcelable("dps", dps);
		f.setArguments(args);
		return f;
	}

	public void setAdsCallbackListener(AdsCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A listener set before onActivityCreated takes precedence over the host activity.
		if (callback == null && getActivity() instanceof AdsCallback) {
			setAdsCallbackListener((AdsCallback) getActivity());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// After an upload the field holds the server's updated task, but a new view reads the
		// argument again.
		dps = getArguments().getParcelable("dps");
		View view = inflater.inflate(R.layout.velvilia_detail_upload, container, false);
		((TextView) view.findViewById(R.id.velvilia_tvTitle)).setText(dps.getName());
		picView = (ImageView) view.findViewById(R.id.velvilia_upload_pic);
		picView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
				pick.setType("image/*");
				// Request code 1 is the one onActivityResult matches.
				startActivityForResult(pick, 1);
			}
		});
		view.findViewById(R.id.velvilia_btnAction).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pics.size() == 0) {
					Toast.makeText(getActivity(), R.string.velvilia_upload_pic, Toast.LENGTH_SHORT).show();
				} else if (uploadTask == null) {
					// When the host activity has no "ads" extra, getParcelableExtra gives null;
					// the task then uploads for the deep task only and reloads no offer.
					uploadTask = new UploadTask(getActivity().getIntent().getParcelableExtra("ads")).execute();
				}
			}
		});
		view.findViewById(R.id.velvilia_btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null)
					callback.onBack();
			}
		});
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick, or one without a data Uri, leaves the preview and the slot untouched.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			Uri uri = data.getData();
			try {
				picView.setImageBitmap(BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(uri)));
			} catch (FileNotFoundException e) {
				LogUtils.LOGE(logTag, e.getMessage(), e);
				return;
			}
			// Only slot 0 is used, so a later pick replaces the earlier one. The slot number
			// becomes both the cache file's suffix and the key in the uploaded pics object.
			pics.put(0, uri);
		}
	}

	@Override
	public void onDestroyView() {
		if (uploadTask != null) {
			uploadTask.cancel(true);
			uploadTask = null;
		}
		super.onDestroyView();
	}

	/**
	 * Sends the pictures (copied to files in the cache, as VelviliaPlat sends files); with a host
	 * offer, loads it again after a successful upload.
	 */
	private class UploadTask extends AsyncTask<Void, Void, String[]> {
		private final Ads ads;
		/**
		 * Taken from the activity when the task is built, so doInBackground does not call
		 * getActivity on its worker thread.
		 */
		private final Context context = getActivity().getApplicationContext();

		UploadTask(Ads ads) {
			this.ads = ads;
		}

		@Override
		protected String[] doInBackground(Void... params) {
			SparseArray<String> files = new SparseArray<String>();
			try {
				for (int i = 0; i < pics.size(); i++) {
					// Each slot is copied to a fixed cache file named by its key, for example slot
					// 0 to velvilia_upload_0, overwriting the copy from an earlier upload.
					File file = new File(context.getCacheDir(), "velvilia_upload_" + pics.keyAt(i));
					Source in = Okio.source(context.getContentResolver().openInputStream(pics.valueAt(i)));
					BufferedSink out = Okio.buffer(Okio.sink(file));
					out.writeAll(in);
					out.close();
					in.close();
					files.put(pics.keyAt(i), file.getPath());
				}
			} catch (IOException e) {
				// A copy failure is returned in the "ex:" form that VelviliaPlat uses for
				// failures, with no offer result, and no upload is sent.
				return new String[] { "ex:" + e.getMessage(), null };
			}
			String result = VelviliaConnect.uploadDetail(dps.getId(), files, new JSONArray());
			String adsResult = null;
			// Here isSuccess gets a null context, on the worker thread. The offer is fetched again
			// only after the upload succeeded, so both calls run in the same background pass.
			if (ads != null && new ServerResponse(result).isSuccess(null, "upload")) {
				adsResult = VelviliaConnect.getInstance().appDetail(ads.getId());
			}
			return new String[] { result, adsResult };
		}

		@Override
		protected void onPostExecute(String[] results) {
			// Cleared first, so the button works again whatever the result.
			uploadTask = null;
			Activity activity = getActivity();
			ServerResponse response = new ServerResponse(results[0]);
			if (!response.isSuccess(activity, "upload")) {
				return;
			}
			try {
				JSONObject data = (JSONObject) new JSONTokener(response.body).nextValue();
				// The page's task becomes the server's updated one, which is what DPS.UPLOAD.DONE
				// carries.
				dps = new Dps(data.getJSONObject("deep"));
				Intent intent = new Intent("velvilia.plat.intent.action.DPS.UPLOAD.DONE");
				intent.putExtra("dps", dps);
				activity.sendBroadcast(intent);
				// A null second result means there was no host offer. A failed offer reload still
				// lets the task broadcast stand.
				if (results[1] != null) {
					ServerResponse adsResponse = new ServerResponse(results[1]);
					if (adsResponse.isSuccess(null, "detail")) {
						JSONObject adsData = (JSONObject) new JSONTokener(adsResponse.body).nextValue();
						Intent adsIntent = new Intent("velvilia.plat.intent.action.ADS.UPLOAD.DONE");
						adsIntent.putExtra("ads", new Ads(adsData.getJSONObject("ad")));
						activity.sendBroadcast(adsIntent);
					}
				}
			} catch (Exception e) {
				LogUtils.LOGE(logTag, e.getMessage(), e);
			}
			// Reached after a successful upload even when parsing the answer threw, so the page
			// goes back once the upload itself succeeded.
			if (callback != null)
				callback.onBack();
		}
	}
}
