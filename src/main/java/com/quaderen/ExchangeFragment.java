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
import android.widget.EditText;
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

/**
 * Screen for claiming one gift. It shows the gift's details, takes the target number twice,
 * submits it, then reloads the whole gift list.
 */
public class ExchangeFragment extends RoboFragment {
    private static final String TAG = LogUtil.getTag(ExchangeFragment.class);
    private GiftLoadTask giftLoadTask;

    /**
     * gid is read only on first creation. On restore, the saved Gift from the bundle is used
     * instead.
     */
    public static ExchangeFragment newInstance(long gid) {
        ExchangeFragment fragment = new ExchangeFragment();
        Bundle args = new Bundle();
        args.putLong("gid", gid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_exchange, container, false);

        ImageView backBtn = (ImageView) rootView.findViewById(R.id.backBtn);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(clickListener);

        exchangeNumEdit = (EditText) rootView.findViewById(R.id.exchange_num);
        verifyNumEdit = (EditText) rootView.findViewById(R.id.exchange_num_verify);
        rootView.findViewById(R.id.gift_get).setOnClickListener(clickListener);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restore path. If no gift was saved, it calls the fragment manager's popBackStack() and
        // returns before updateViews, which dereferences gift.
        if (savedInstanceState != null) {
            gift = savedInstanceState.getParcelable("gift");

            if (gift == null) {
                this.getFragmentManager().popBackStack();
                return;
            }

            exchangeNumEdit.setText(savedInstanceState.getString("s1"));
            verifyNumEdit.setText(savedInstanceState.getString("s2"));
        } else {
            // gid must name a known gift, since updateViews dereferences the result without a null
            // check.
            long gid = getArguments().getLong("gid");
            gift = Gift.findById(gid);
        }

        updateViews();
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

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The keys "gift", "s1" and "s2" must match those read back in onActivityCreated.
        bundle.putParcelable("gift", gift);
        bundle.putString("s1", exchangeNumEdit.getText().toString());
        bundle.putString("s2", verifyNumEdit.getText().toString());
    }

    private Gift gift;
    private ExchangeSubmitTask exchangeTask;
    @Inject
    private WifiAppUtils dialogHelper;

    @Inject
    private PortalClient apiClient;
    private EditText exchangeNumEdit;
    private EditText verifyNumEdit;

    /**
     * Requires a non-null gift and a created view.
     */
    private void updateViews() {
        String btnText;
        // Type 0 gets the gift_get label. Any other type gets gift_exchange.
        if (gift.getType() == 0) {
            btnText = getString(R.string.gift_get);
        } else {
            btnText = getString(R.string.gift_exchange);
        }

        // Both hints stay empty for exchange types other than 2 and 3.
        String numberHint = "";
        String verifyNumberHint = "";

        // exchange type 2: mobile number, 3: QQ number
        if (gift.getType() == 2) {
            numberHint = getString(R.string.input_phonenumber);
            verifyNumberHint = getString(R.string.confirm_phonenumber);
        } else if (gift.getType() == 3) {
            numberHint = getString(R.string.input_qqnumber);
            verifyNumberHint = getString(R.string.confirm_qqnumber);
        }

        View rootView = getView();

        ((TextView) rootView.findViewById(R.id.txtTitle)).setText(gift.getName());
        ((TextView) rootView.findViewById(R.id.gift_name)).setText(gift.getName());
        ((TextView) rootView.findViewById(R.id.gift_chance)).setText(Html.fromHtml(gift.getChance()));
        ImageView giftIcon = (ImageView) rootView.findViewById(R.id.gift_icon);
        // A null or empty icon URL sets the default drawable directly. Otherwise the URL and the
        // same default drawable go through Picasso.
        if (!TextUtils.isEmpty(gift.getIconUrl())) {
            Picasso.with(getActivity()).load(gift.getIconUrl())
                    .placeholder(R.drawable.detailicon_default)
                    .error(R.drawable.detailicon_default)
                    .into(giftIcon);
        } else {
            giftIcon.setImageResource(R.drawable.detailicon_default);
        }
        ((Button) rootView.findViewById(R.id.gift_get)).setText(btnText);
        ((WebView) rootView.findViewById(R.id.gift_desc_wv)).loadDataWithBaseURL(null, gift.getDescription(), "text/html", "utf-8", null);
        exchangeNumEdit.setHint(numberHint);
        verifyNumEdit.setHint(verifyNumberHint);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.backBtn:
                    ExchangeFragment.this.getFragmentManager().popBackStack();
                    break;
                case R.id.gift_get:
                    // validateInput shows its own toast on failure, so the click just stops here.
                    if (!(validateInput(gift.getType()))) {
                        break;
                    }

                    // The trimmed first field is submitted. validateInput has already checked that
                    // it equals the trimmed second field.
                    String num = exchangeNumEdit.getText().toString().trim();

                    exchangeTask = new ExchangeSubmitTask(getActivity());
                    // Parameter order is gift id as a decimal string, then the number.
                    // submitExchange reads them as params[0] and params[1].
                    exchangeTask.execute(new String[]{Long.toString(gift.getId()), num});
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Raw AsyncTask, so params and result are Object. The casts must match what execute passes
     * (String[]) and what submitExchange returns (BaseResult).
     */
    private class ExchangeSubmitTask extends AsyncTask {

        private Context context;
        private AlertDialog progressDialog;

        public ExchangeSubmitTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before the request. handleExchangeResult dismisses it first
            // on every path, including a null response.
            progressDialog = dialogHelper.showProgressDialog(getActivity());
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return submitExchange((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleExchangeResult((BaseResult) result);
        }

        protected BaseResult submitExchange(String... params) {
            return apiClient.exchangeGift(params[0], params[1]);
        }

        /**
         * Runs on the UI thread. A null response, or one rejected by handleResult under tag "exch",
         * ends here with no list reload.
         */
        protected void handleExchangeResult(BaseResult br) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (null == br) {
                return;
            }
            if (!br.handleResult(getActivity(), "exch")) {
                return;
            }

            try {
                // Content must be a JSON object. Otherwise the cast throws, the catch only logs,
                // and no reload happens.
                JSONObject result = (JSONObject) new JSONTokener(br.getData()).nextValue();
                String msg = result.optString("msg", "");
                // dlg defaults to 1, which means a message dialog. Any other value gives a long
                // toast instead. An empty msg shows nothing.
                int dialog = result.optInt("dlg", 1);
                if (!TextUtils.isEmpty(msg)) {
                    if (dialog == 1)
                        dialogHelper.showDialog(ExchangeFragment.this.getActivity(), "兑换提示", msg, false);
                    else
                        Toast.makeText(ExchangeFragment.this.getActivity(), msg, Toast.LENGTH_LONG).show();
                }

                // Only a true "result" starts SrvMonitor. A missing key counts as false.
                if (result.optBoolean("result")) {
                    Intent intent = new Intent(this.context, SrvMonitor.class);
                    this.context.startService(intent);
                }
                // refresh
                giftLoadTask = new GiftLoadTask();
                // The list reload runs whether or not the exchange succeeded.
                giftLoadTask.execute(new String[0]);
            } catch (Exception ex) {
                LogUtil.error(TAG, ex.getMessage(), ex);
            }
        }
    }

    /**
     * Reloads all gifts. On success it replaces the stored set via Gift.setCachedGifts and re-reads
     * this fragment's gift by id.
     */
    private class GiftLoadTask extends AsyncTask {
        private AlertDialog dialog;

        private ArrayList<Gift> gifts = new ArrayList<Gift>();

        protected Object doInBackground(Object[] params) {
            return loadGifts((String[]) params);
        }

        protected void onPostExecute(Object result) {
            applyGifts((BaseResult) result);
        }

        protected BaseResult loadGifts(String... params) {
            BaseResult br = apiClient.getGifts();
            // A cancelled task returns null whatever the server answered, so applyGifts stores
            // nothing.
            if (isCancelled()) {
                LogUtil.info(TAG, "isCancelled");
                br = null;
            } else if (br.isSuccess()) {
                try {
                    JSONObject json = (JSONObject) new JSONTokener(br.getData()).nextValue();
                    // Each array element wraps its gift under a "gift" key. A missing "gifts"
                    // array throws at length(), and the catch turns that into failure.
                    JSONArray giftsJson = json.optJSONArray("gifts");

                    for (int i = 0; i < giftsJson.length(); ++i) {
                        JSONObject giftJson = giftsJson.getJSONObject(i).getJSONObject("gift");
                        Gift giftItem = new Gift(giftJson);
                        gifts.add(giftItem);
                    }

                    // Sorted with GiftComparator before Gift.setCachedGifts stores it.
                    Collections.sort(gifts, new GiftComparator());
                } catch (Exception ex) {
                    LogUtil.error(TAG, ex.getMessage(), ex);
                    br.setSuccess(false);
                }
            }
            return br;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void applyGifts(BaseResult br) {
            if (dialog != null) {
            }
            if (null == br) {
                LogUtil.info(TAG, "br is null");
            } else if (br.isSuccess()) {
                Gift.setCachedGifts(gifts);
                gift = Gift.findById(gift.getId());
            }
        }
    }

    /**
     * Returns true only for valid input. Type 2 needs both trimmed fields to be exactly 11
     * characters and equal. Type 3 needs them equal only, so two empty fields pass. Any other type
     * returns false with no toast.
     */
    private boolean validateInput(int exchangeType) {
        boolean ret = false;
        String number = exchangeNumEdit.getText().toString().trim();
        String verifyNumber = verifyNumEdit.getText().toString().trim();
        switch (exchangeType) {
            case 2:
                // Only the length is checked, so any 11 characters pass.
                if (number.length() != 11 || verifyNumber.length() != 11) {
                    Toast.makeText(getActivity(), "不合法的手机号码，请重新检查", Toast.LENGTH_LONG).show();
                } else if (!number.equals(verifyNumber)) {
                    Toast.makeText(getActivity(), "两次输入的号码不一致，请重新检查", Toast.LENGTH_LONG).show();
                } else {
                    ret = true;
                }
                break;
            case 3:
                if (!number.equals(verifyNumber)) {
                    Toast.makeText(getActivity(), "两次输入的号码不一致，请重新检查", Toast.LENGTH_LONG).show();
                } else {
                    ret = true;
                }
                break;

        }
        return ret;
    }

}
