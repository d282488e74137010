package com.quaderen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderen.faillog.FailLogStore;
import com.quaderen.util.AccountInfo;
import com.quaderen.util.BaseResult;
import com.quaderen.util.LogUtil;
import com.quaderen.util.WifiAppUtils;
import com.google.inject.Inject;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import roboguice.fragment.RoboFragment;
import roboguice.util.RoboAsyncTask;
import velvilia.plat.util.VelviliaPreferences;

public class WifiInfoFragment extends RoboFragment {

    private final static String TAG = LogUtil.getTag(WifiInfoFragment.class);

    @Inject
    WifiManager wifiManager;

    @Inject
    WifiAppUtils appContext;

    @Inject
    PortalClient wifiApi;

    private Activity activity;

    private LinearLayout guideLayout;

    private LinearLayout guideLayoutNoSignal;

    private LinearLayout noSignalLayout;

    private String loginUrl;

    private TextView signalText;

    private Button signalButton;

    private Button noSignalButton;
    private boolean showGuide;

    private boolean pendingConnect;
    private BroadcastReceiver receiver;

    private WifiTimer connectTimer;
    private WifiTimer mobileTimer;
    private WifiTimer locationTimer;
    private String password;
    private String account;

    private AtomicBoolean loginInProgress = new AtomicBoolean(false);
    private LoadingDialogBuilder progressDialog;
    private BroadcastReceiver connectReceiver;
    private BroadcastReceiver mobileReceiver;
    private BroadcastReceiver locationReceiver;
    private BroadcastReceiver loginReceiver;
    private BroadcastReceiver uploadLogReceiver;

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            Button mButton = (Button) v;
            String text = mButton.getText().toString();
            if (text.equals(getString(R.string.gotit))) {
                SharedPreferences pres = PreferenceManager
                        .getDefaultSharedPreferences(activity);
                pres.edit().putString("ft_token", "ft_token")
                        .commit();
                showGuide = false;
                guideLayout.setVisibility(View.GONE);
                noSignalLayout.setVisibility(View.VISIBLE);
                guideLayoutNoSignal.setVisibility(View.GONE);

                if (receiver != null) {
                    activity.registerReceiver(receiver, scanResultFilter);
                }
                if (appContext.getApplication().isCountingDown()) {
                    Fragment newContent = new WifiConnectFragment();
                    FragmentChangeActivity fca = (FragmentChangeActivity) activity;
                    fca.switchContent(newContent);
                }
                refreshView();
            } else if (text.equals(getString(R.string.wifi_refresh))) {
                appContext.getApplication().startScanning();

            } else if (text.equals(getString(R.string.wifi_open))) {

                appContext.getApplication().enableWifiAndScan();
                pendingConnect = true;

            } else if (text.equals(getString(R.string.start_connect))) {
                startConnect();

            }
        }
    };

    private final IntentFilter scanResultFilter = new IntentFilter();
    {
        scanResultFilter.addAction("android.net.wifi.SUPER_SCAN_RESULTS");
    }

    private IntentFilter connectStateFilter;
    {
        connectStateFilter = new IntentFilter();
        connectStateFilter.addAction("android.net.wifi.SUPER_WIFI_STATE_CONNECTED");
        connectStateFilter.addAction("android.net.wifi.SUPER_WIFI_STATE_DISCONNECTED");
    }

    private IntentFilter loginFilter;
    {
        loginFilter = new IntentFilter();
        loginFilter.addAction("quaderen.intent.action.login.SUCCESS");
        loginFilter.addAction("quaderen.intent.action.login.FAIL");
    }

    private IntentFilter uploadLogFilter;
    {
        uploadLogFilter = new IntentFilter();
        uploadLogFilter.addAction("quaderen.intent.action.uploadlog.Done");
    }

    private IntentFilter mobileStateFilter;
    {
        mobileStateFilter = new IntentFilter();
        mobileStateFilter.addAction("android.net.wifi.SUPER_MOBILE_STATE_CONNECTED");
        mobileStateFilter.addAction("android.net.wifi.SUPER_MOBILE_STATE_DISCONNECTED");
    }

    private IntentFilter locationFilter;
    {
        locationFilter = new IntentFilter();
        locationFilter.addAction("quaderen.intent.action.Location");
    }

    public WifiInfoFragment() {
        super();
        receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                onBroadcast(intent);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        RelativeLayout v = (RelativeLayout) inflater.inflate(
                R.layout.wifi_info, container, false);

        SharedPreferences pres = PreferenceManager
                .getDefaultSharedPreferences(activity);
        String ftToken = pres.getString("ft_token", "");
        showGuide = TextUtils.isEmpty(ftToken);
        guideLayout = (LinearLayout) v.findViewById(R.id.layout_guide);

        noSignalLayout = (LinearLayout) v.findViewById(R.id.layout_no_signal);
        guideLayoutNoSignal = (LinearLayout) v.findViewById(R.id.layout_signal);
        v.findViewById(R.id.guide_button).setOnClickListener(buttonClickListener);
        signalButton = (Button) v.findViewById(R.id.signal_button);
        signalButton.setOnClickListener(buttonClickListener);

        noSignalButton = (Button) v.findViewById(R.id.no_signal_button);
        noSignalButton.setOnClickListener(buttonClickListener);

        signalText = (TextView) v.findViewById(R.id.signal);

        if (appContext.getApplication().isCountingDown()) {
            Fragment newContent = new WifiConnectFragment();
            FragmentChangeActivity fca = (FragmentChangeActivity) activity;
            fca.switchContent(newContent);

        }

        if (showGuide) {
            guideLayout.setVisibility(View.VISIBLE);
            noSignalLayout.setVisibility(View.GONE);
            guideLayoutNoSignal.setVisibility(View.GONE);
        } else {
            guideLayout.setVisibility(View.GONE);
            noSignalLayout.setVisibility(View.VISIBLE);
            guideLayoutNoSignal.setVisibility(View.GONE);
            refreshView();
        }

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;
    }

    @Override
    public void onResume() {
        if (!showGuide) {
            if (receiver != null) {
                activity.registerReceiver(receiver, scanResultFilter);
            }
            if (appContext.getApplication().isCountingDown()) {
                Fragment newContent = new WifiConnectFragment();
                FragmentChangeActivity fca = (FragmentChangeActivity) activity;
                fca.switchContent(newContent);

            }
            refreshView();
        }
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
    }

    @Override
    public void onPause() {
        if (!showGuide && receiver != null) {
            activity.unregisterReceiver(receiver);
        }
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onDestroy() {
        if (!showGuide && connectReceiver != null) {
            activity.unregisterReceiver(connectReceiver);
            connectReceiver = null;
        }
        if (loginReceiver != null) {
            activity.unregisterReceiver(loginReceiver);
            loginReceiver = null;
        }
        if (uploadLogReceiver != null) {
            activity.unregisterReceiver(uploadLogReceiver);
            uploadLogReceiver = null;
        }
        if (mobileReceiver != null) {
            activity.unregisterReceiver(mobileReceiver);
            mobileReceiver = null;
        }
        if (locationReceiver != null) {
            activity.unregisterReceiver(locationReceiver);
            locationReceiver = null;
        }
        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }
        if (mobileTimer != null) {
            mobileTimer.cancel();
            mobileTimer = null;
        }
        if (locationTimer != null) {
            locationTimer.cancel();
            locationTimer = null;
        }
        super.onDestroy();
    }

    protected void refreshView() {
        if (!isAdded()) {
            LogUtil.error(TAG, "refreshView:not attached to Activity");
            return;
        }
        SuperWifiApplication superWifi = appContext.getApplication();
        WifiAccessPoint ap = superWifi.getSelectedAccessPoint();
        if (ap == null) {
            guideLayout.setVisibility(View.GONE);
            noSignalLayout.setVisibility(View.VISIBLE);
            guideLayoutNoSignal.setVisibility(View.GONE);
            if (connectReceiver != null) {
                LogUtil.error(TAG, "refreshView AccessPoint is null");
                StringBuffer buf = appContext.getApplication().getWifiFailedBuffer();
                if (buf != null) {
                    buf.append("refreshView AccessPoint is null");
                }
                activity.sendBroadcast(new Intent("android.net.wifi.SUPER_WIFI_STATE_DISCONNECTED"));
            }
            if (!wifiManager.isWifiEnabled()) {
                noSignalButton.setText(R.string.wifi_open);
            } else {
                noSignalButton.setText(R.string.wifi_refresh);
            }

        } else {
            guideLayout.setVisibility(View.GONE);
            noSignalLayout.setVisibility(View.GONE);
            Drawable[] draw = signalText.getCompoundDrawables();
            if (ap.calculateLevel(10) >= 3) {
                signalText.setText(R.string.signal_good);
                signalButton.setText(R.string.start_connect);

                draw[1].setLevel(ap.calculateLevel(4));
                if (pendingConnect) {
                    pendingConnect = false;
                    startConnect();
                }
            } else {
                signalText.setText(R.string.signal_weak);
                signalButton.setText(R.string.wifi_refresh);
                draw[1].setLevel(0);
            }
            guideLayoutNoSignal.setVisibility(View.VISIBLE);
        }
    }

    private void onBroadcast(Intent intent) {
        final String action = intent.getAction();
        if ("android.net.wifi.SUPER_SCAN_RESULTS".equals(action)) {
            refreshView();
        } else if ("android.net.wifi.SUPER_WIFI_STATE_CONNECTED".equals(action)) {

            if (connectReceiver != null) {
                appContext.getApplication().setWifiFailedBuffer(null);
                activity.unregisterReceiver(connectReceiver);
                connectReceiver = null;

                if (connectTimer != null) {
                    connectTimer.cancel();
                    connectTimer = null;
                }
                appContext.getApplication().setWiFiErrorCount(0);
                String ssid;
                WifiAccessPoint mSelected = appContext.getApplication().getSelectedAccessPoint();
                if (mSelected != null){
                    ssid = mSelected.ssid;
                }else {
                    ssid = appContext.getSsid();
                }
                new WifiLoginTask(activity, ssid).execute();
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } else if ("android.net.wifi.SUPER_WIFI_STATE_DISCONNECTED".equals(action)) {
            if (connectReceiver != null) {
                activity.unregisterReceiver(connectReceiver);
                connectReceiver = null;
                if (connectTimer != null) {
                    connectTimer.cancel();
                    connectTimer = null;
                }

                if (appContext.isConnectedToAppWifi()) {
                    MobclickAgent.onEvent(activity, "wifi_connect_retry");
                    appContext.getApplication().setWiFiErrorCount(0);
                    new WifiLoginTask(activity, appContext.getSsid()).execute();
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    appContext.getApplication().incrementWiFiErrorCount();

                    if (appContext.getApplication().getWiFiErrorCount() < 3) {
                        appContext.showToast(getString(R.string.connect_failed_toast));
                    } else {
                        appContext.getApplication().setWiFiErrorCount(0);
                        appContext.showToast(getString(R.string.connect_error_toast));
                    }
                    appContext.getApplication().clearSavedNetwork(activity);
                    LogUtil.debug(TAG, "wifi_failed");
                    AccountInfo user = AccountInfo.getAccount(activity);
                    String sid = user.getSessionId();
                    if (!TextUtils.isEmpty(sid)) {
                        appContext.getApplication().logEvent(sid, "wifi_failed", "", 30);
                        if (user.isAutoLogin()) {
                            appContext.getApplication().logEvent(sid, "wifi_failed",
                                    appContext.getApplication().getWifiFailedBuffer().toString(), 20);
                        }
                    }
                    appContext.getApplication().setWifiFailedBuffer(null);

                    WifiAccessPoint.resetPrefixes();

                }
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } else if ("quaderen.intent.action.login.SUCCESS".equals(action)) {
            loginInProgress.set(false);
            startLogUpload();
            LogUtil.debug(TAG, "quaderen.intent.action.login.SUCCESS");
        } else if ("quaderen.intent.action.login.FAIL".equals(action)) {
            loginInProgress.set(false);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Toast.makeText(activity, activity.getString(R.string.net_error, "9,1"),
                    Toast.LENGTH_LONG).show();
            LogUtil.debug(TAG, "quaderen.intent.action.login.FAIL");
        } else if ("quaderen.intent.action.uploadlog.Done".equals(action)) {
            if (uploadLogReceiver != null) {
                activity.unregisterReceiver(uploadLogReceiver);
                uploadLogReceiver = null;
                requestLocation();
            }

        } else if ("android.net.wifi.SUPER_MOBILE_STATE_CONNECTED".equals(action)) {

            if (mobileReceiver != null) {
                activity.unregisterReceiver(mobileReceiver);
                mobileReceiver = null;

                if (mobileTimer != null) {
                    mobileTimer.cancel();
                    mobileTimer = null;
                }

                startAget();
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            LogUtil.debug(TAG, "android.net.wifi.SUPER_MOBILE_STATE_CONNECTED");
        } else if ("android.net.wifi.SUPER_MOBILE_STATE_DISCONNECTED".equals(action)) {

            if (mobileReceiver != null) {
                activity.unregisterReceiver(mobileReceiver);
                mobileReceiver = null;

                if (mobileTimer != null) {
                    mobileTimer.cancel();
                    mobileTimer = null;
                }
                // the mobile state broadcast may be missed, so ask the API whether the network is up
                new RoboAsyncTask<Boolean>(activity) {
                    @Override
                    public Boolean call() throws Exception {
                        return fetch();
                    }

                    @Override
                    protected void onSuccess(Boolean br) throws Exception {
                        handleResponse(br);
                    }

                    public Boolean fetch() throws Exception {
                        return wifiApi.isConnected();
                    }

                    protected void handleResponse(Boolean br) throws Exception {
                        if (br) {
                            startAget();
                            LogUtil.error(TAG, "startAget");
                        } else {
                            LogUtil.error(TAG, "not isConnected");
                            loginInProgress.set(false);
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            Toast.makeText(activity, R.string.gprs_message_error, Toast.LENGTH_LONG)
                                    .show();
                            if (VelviliaPreferences.getBoolean(activity, "open_gprs")) {

                                try {
                                    setMobileDataEnabled(activity, false);
                                } catch (Exception e1) {
                                    LogUtil.error(TAG, e1.getMessage(), e1);
                                }
                                VelviliaPreferences.remove(activity, "open_gprs");
                            }
                        }
                    }

                    @Override
                    protected void onException(Exception e) throws RuntimeException {
                        super.onException(e);
                        // the check could not reach the API: handled as no network
                        try {
                            handleResponse(false);
                        } catch (Exception e1) {
                            LogUtil.error(TAG, e1.getMessage(), e1);
                        }
                    }
                }.execute();

            } else {
                loginInProgress.set(false);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            LogUtil.debug(TAG, "android.net.wifi.SUPER_MOBILE_STATE_DISCONNECTED");
        } else if ("quaderen.intent.action.Location".equals(action)) {
            LogUtil.debug(TAG, "quaderen.intent.action.Location");
            if (appContext.getApplication().locationClient.isStarted()) {
                appContext.getApplication().locationClient.stop();
            }
            if (locationReceiver != null) {
                activity.unregisterReceiver(locationReceiver);
                locationReceiver = null;

                if (locationTimer != null) {
                    locationTimer.cancel();
                    locationTimer = null;
                }
            }

            JSONArray array = appContext.getApplication().getAccessPointsJson();
            if (array.length() <= 0) {
                LogUtil.error(TAG, "aget mSelected is null");
                if (appContext.getApplication().getWifiFailedBuffer() != null) {
                    appContext.getApplication().getWifiFailedBuffer().append("aget AccessPoint is null");
                }
                activity.sendBroadcast(new Intent("android.net.wifi.SUPER_WIFI_STATE_DISCONNECTED"));
            } else {
                new AgetTask(activity, array).execute();
            }

        }
    }

    // uploads pending fail logs first if there are any, otherwise goes straight to locating
    private void startLogUpload() {
        if (FailLogStore.getCount(activity) > 0L) {
            if (uploadLogReceiver == null) {
                uploadLogReceiver = new BroadcastReceiver() {
                    public void onReceive(Context context, Intent intent) {
                        onBroadcast(intent);
                    }
                };

                activity.registerReceiver(uploadLogReceiver, uploadLogFilter);
                Intent t = new Intent(activity, LogUploadService.class);
                activity.startService(t);
            }
        } else {
            requestLocation();
        }
    }

    private void requestLocation() {
        LogUtil.debug(TAG, "getLocation");
        if (locationReceiver == null) {
            locationReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    onBroadcast(intent);
                }
            };
            activity.registerReceiver(locationReceiver, locationFilter);
        }
        locationTimer = new WifiTimer(20000L, 20000L, "quaderen.intent.action.Location");
        locationTimer.start();
        appContext.getApplication().locationJson = null;
        appContext.getApplication().locationClient.start();// 调用Location SDK
    }

    // 获取当前的移动网络状态
    public boolean isMobileDataEnabled() {
        try {
            // 取出ConnectivityManager对象
            ConnectivityManager connMgr = (ConnectivityManager) activity
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // 取出ConnectivityManager对象中的内部变量mService
            Field iConMgrField;

            iConMgrField = Class.forName(connMgr.getClass().getName()).getDeclaredField("mService");

            iConMgrField.setAccessible(true); // 将mService设置为可访问
            Object iConMgr = iConMgrField.get(connMgr);// 获取mService的实例（实际上是ConnectivityService的对象）
            Class<?> iConMgrClass = Class.forName(iConMgr.getClass().getName());
            // 取出ConnectivityService类中的getMobileDataEnabled的方法对象
            Method getMobileDataEnabledMethod = iConMgrClass
                    .getDeclaredMethod("getMobileDataEnabled");
            getMobileDataEnabledMethod.setAccessible(true);// 将getMobileDataEnabled设置为可访问

            // 执行mService的getMobileDataEnabled方法，返回值为boolean型
            return (Boolean) getMobileDataEnabledMethod.invoke(iConMgr);
        } catch (ClassNotFoundException e1) {
            LogUtil.error(TAG, e1.getMessage(), e1);
        } catch (NoSuchFieldException e1) {
            LogUtil.error(TAG, e1.getMessage(), e1);
        } catch (SecurityException e1) {
            LogUtil.error(TAG, e1.getMessage(), e1);
        } catch (NoSuchMethodException e) {
            LogUtil.error(TAG, e.getMessage(), e);
        } catch (IllegalArgumentException e1) {
            LogUtil.error(TAG, e1.getMessage(), e1);
        } catch (IllegalAccessException e1) {
            LogUtil.error(TAG, e1.getMessage(), e1);
        } catch (InvocationTargetException e1) {
            LogUtil.error(TAG, e1.getMessage(), e1);
        }
        return true;
    }

    public static void setMobileDataEnabled(Context context, boolean enabled) throws Exception {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Field iConMgrField = Class.forName(connMgr.getClass().getName()).getDeclaredField("mService");
        iConMgrField.setAccessible(true);//将mService设置为可访问
        Object iConMgr = iConMgrField.get(connMgr);//获得mService的实例——ConnectivityService
        Class<?> iConMgrClass = Class.forName(iConMgr.getClass().getName());
        Method setMobileDataEnabledMethod = iConMgrClass.getDeclaredMethod("setMobileDataEnabled",
                Boolean.TYPE);
        setMobileDataEnabledMethod.setAccessible(true);//将setMobileDataEnabled设置为可访问
        setMobileDataEnabledMethod.invoke(iConMgr, enabled);//调用mService的setMobileDataEnabled方法
    }

    private void startConnect() {
        if (!loginInProgress.get()) {
            loginInProgress.set(true);
            boolean isWifiActive = appContext.isWifiConnected();
            boolean toggleMobile = isMobileDataEnabled();

            List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
            if (configs != null) {
                for (WifiConfiguration config : configs) {

                    WifiAccessPoint accessPoint = new WifiAccessPoint(config);
                    if (accessPoint.isPrefixAllowed()) {
                        wifiManager.removeNetwork(config.networkId);
                    } else {
                        wifiManager.disableNetwork(config.networkId);
                    }
                }
                wifiManager.saveConfiguration();
            }
            if (isWifiActive || !toggleMobile) {
                // wait for the mobile connection before requesting an access point
                if (mobileReceiver == null) {
                    mobileReceiver = new BroadcastReceiver() {
                        public void onReceive(Context context, Intent intent) {
                            onBroadcast(intent);
                        }
                    };
                    activity.registerReceiver(mobileReceiver, mobileStateFilter);
                }
                if (progressDialog == null) {
                    progressDialog = new LoadingDialogBuilder(activity)
                            .setTitle(getString(R.string.mobile_dialog_message))
                            .build();
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        public void onCancel(DialogInterface dialog) {
                            LogUtil.debug(TAG, "有可能是取消");
                        }
                    });
                } else {
                    progressDialog.setTitle(getString(R.string.mobile_dialog_message));
                }

                progressDialog.show();
                mobileTimer = new WifiTimer(60000L,
                        60000L, "android.net.wifi.SUPER_MOBILE_STATE_DISCONNECTED");
                mobileTimer.start();

            } else {
                startAget();
            }
            if (!toggleMobile) {
                try {
                    setMobileDataEnabled(activity, true);
                } catch (Exception ex) {
                    LogUtil.error(TAG, ex.getMessage(), ex);
                    Toast.makeText(activity, R.string.gprs_message_error, Toast.LENGTH_LONG).show();
                    loginInProgress.set(false);
                }
                VelviliaPreferences.putBoolean(activity, "open_gprs", true);
            }

        }
    }

    private void startAget() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialogBuilder(activity)
                    .setTitle(getString(R.string.aget_request_dialog_message))
                    .build();
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    LogUtil.debug(TAG, "有可能是取消");
                }
            });
        } else {
            progressDialog.setTitle(getString(R.string.aget_request_dialog_message));
        }

        progressDialog.show();
        MobclickAgent.onEvent(activity, "wifi_start");
        if (loginReceiver == null) {
            loginReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    onBroadcast(intent);
                }
            };
            activity.registerReceiver(loginReceiver, loginFilter);
        }
        if (appContext.getApplication().isLoggedInOnly()) {
            startLogUpload();
        } else if (!appContext.getApplication().isLoggingIn()) {
            appContext.getApplication().setLoginState(SuperWifiApplication.LoginState.LOGINING);
            new AuthTask(activity).execute();
        }
    }

    public class BeginSessionTask extends RoboAsyncTask<BaseResult> {
        private String data;
        private String lurl;
        private String rurl;

        public BeginSessionTask(Context context, String data, String lurl, String rurl) {
            super(context);
            this.data = data;
            this.lurl = lurl;
            this.rurl = rurl;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        public BaseResult call() throws Exception {
            return fetch();
        }

        @Override
        protected void onSuccess(BaseResult br) throws Exception {
            handleResponse(br);
        }

        public BaseResult fetch() throws Exception {
            return wifiApi.beginSession(data, lurl, rurl);
        }

        protected void handleResponse(BaseResult br) throws Exception {
            if (br.handleResult(activity, "7,0")) {

                try {

                    JSONObject j = (JSONObject) new JSONTokener(br.getData()).nextValue();
                    int exp = j.optInt("exp", 0);
                    int pt = j.optInt("pt", 0);
                    String sid = j.optString("sid", "");

                    AccountInfo.putString(context, "sid", sid);
                    AccountInfo.putInt(context, "pt", pt);
                    AccountInfo.putInt(context, "exp", exp);
                    VelviliaPreferences.putInt(context, "pt", pt);

                    JSONArray aoutJson;
                    JSONObject aj;
                    if (j.has("aout")) {
                        LogUtil.debug(TAG, "aoutJson...");
                        aoutJson = j.optJSONArray("aout");
                        for (int i = 0; i < aoutJson.length(); i++) {
                            aj = aoutJson.getJSONObject(i);
                            Intent t = new Intent(context, MyIntentService.class);
                            t.putExtra("aid", aj.getString("aid"));
                            t.putExtra("lurl", aj.getString("lurl"));
                            context.startService(t);
                        }
                    }
                    String sl = VelviliaPreferences.getString2(context, "sl");
                    if (j.has("ajobs") && !TextUtils.isEmpty(sl)) {
                        LogUtil.debug(TAG, "ajobs...");
                        JSONArray adetailJson = j.optJSONArray("ajobs");
                        for (int i = 0; i < adetailJson.length(); i++) {
                            aj = adetailJson.getJSONObject(i);
                            Intent t = new Intent(context, DetailIntentService.class);
                            t.putExtra("id", aj.getString("id"));
                            t.putExtra("n", aj.getString("account"));
                            t.putExtra("p", aj.getString("password"));
                            t.putExtra("y", aj.getInt("year"));
                            t.putExtra("m", aj.getInt("month"));
                            t.putExtra("s", aj.getInt("start_day"));
                            t.putExtra("e", aj.getInt("end_day"));
                            context.startService(t);

                        }
                    }
                    AccountInfo user = AccountInfo.getAccount(context);
                    int val = user.getPingInterval();
                    LogUtil.debug(TAG, "exp..." + exp);
                    LogUtil.debug(TAG, "val..." + val);
                    LogUtil.debug(TAG, "pt..." + pt);
                    appContext.getApplication().startCountdown(exp);
                    if (exp > val) {
                        LogUtil.debug(TAG, "服务时间大于ping的时间");
                        appContext.scheduleRepeatingTask(
                                "quaderen.intent.action.PING", sid, val);
                    } else {
                        LogUtil.debug(TAG, "服务时间小于ping的时间,把服务时间设成ping直接end掉");
                        appContext.scheduleRepeatingTask(
                                "quaderen.intent.action.PING", sid, exp);
                    }
                    AccountInfo.putLong(context, "expTime",
                            SystemClock.elapsedRealtime());
                    AccountInfo.putLong(context, "rxBytes",
                            appContext.getTotalRxBytes());
                    AccountInfo.putLong(context, "txBytes",
                            appContext.getTotalTxBytes());
                    VelviliaPreferences.putString(context, "toastMin", "");

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (appContext.isAppInForeground()) {
                        Fragment newContent = new WifiConnectFragment();
                        FragmentChangeActivity fca = (FragmentChangeActivity) activity;
                        fca.switchContent(newContent);
                        if (j.has("notice")) {
                            JSONObject jnotice = j.getJSONObject("notice");
                            showNoticeDialog(activity, jnotice.optString("title"),
                                    jnotice.optString("desc"), jnotice.optString("newurl"), true);
                        }
                    } else {
                        LogUtil.debug(TAG, "is not TopActivity");
                    }

                } catch (Exception e1) {
                    LogUtil.error(TAG, "AbeginTask", e1);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            } else {
                AccountInfo user = AccountInfo.getAccount(context);
                String sid = user.getSessionId();

                String ssid;
                WifiAccessPoint mSelected = appContext.getApplication().getSelectedAccessPoint();
                if (mSelected != null) {
                    ssid = mSelected.ssid;
                } else {
                    ssid = appContext.getSsid();
                }
                new WifiLogoutTask(context, lurl, sid, ssid).execute();
            }

        }

    }

    public class AgetTask extends RoboAsyncTask<BaseResult> {

        JSONArray accessPoints;

        public AgetTask(Context context, JSONArray accessPoints) {
            super(context);
            this.accessPoints = accessPoints;
        }

        @Override
        public BaseResult call() throws Exception {
            return fetch();
        }

        @Override
        protected void onSuccess(BaseResult br) throws Exception {
            handleResponse(br);
        }

        public BaseResult fetch() throws Exception {

            return wifiApi.requestAccess(accessPoints);

        }

        protected void handleResponse(BaseResult br) throws Exception {
            if (br.handleResult(activity, "8,0")) {
                try {
                    MobclickAgent.onEvent(activity, "wifi_aget");

                    JSONObject j = (JSONObject) new JSONTokener(br.getData()).nextValue();

                    account = j.optString("n");
                    password = j.optString("p");
                    loginUrl = j.optString("lurl");
                    
                    LogUtil.debug(TAG, "w:" + j.optString("w"));
                    WifiAccessPoint.setSsidPrefix(j.optString("w"));
                    
                    appContext.getApplication().updateAccessPoints();
                    AccountInfo.putString(context, "sid", j.optString("sid"));
                    AccountInfo.putInt(context, "exp", j.optInt("exp"));
                    AccountInfo.putInt(context, "pt", j.optInt("pt"));
                    AccountInfo.putInt(context, "val", j.optInt("val"));
                    if (connectReceiver == null) {
                        connectReceiver = new BroadcastReceiver() {
                            public void onReceive(Context context, Intent intent) {
                                onBroadcast(intent);
                            }
                        };
                        activity.registerReceiver(connectReceiver, connectStateFilter);
                    }
                    progressDialog.setTitle(getString(R.string.connect_dialog_message));

                    appContext.getApplication().setWifiFailedBuffer(new StringBuffer());
                    appContext.getApplication().connectSelected();

                    connectTimer = new WifiTimer(120000L,
                            120000L,
                            "android.net.wifi.SUPER_WIFI_STATE_DISCONNECTED");
                    connectTimer.start();

                } catch (Exception e1) {
                    LogUtil.error(TAG, "AgetTask", e1);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

            } else if ("e05".equals(br.getErrorCode())) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Intent intent = new Intent(
                        "quaderen.intent.action.CHECK");
                intent.putExtra("pos", "aget");
                activity.sendBroadcast(intent);
            } else {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                MobclickAgent.onEvent(activity, "wifi_aget_fail");
                if (!br.isShowError()) {
                    appContext.showToast(getString(R.string.request_failed_message));
                }
            }
            loginInProgress.set(false);
            if (VelviliaPreferences.getBoolean(context, "open_gprs")) {

                try {
                    setMobileDataEnabled(context, false);
                } catch (Exception e1) {
                    LogUtil.error(TAG, e1.getMessage(), e1);
                }
                VelviliaPreferences.remove(context, "open_gprs");
            }
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            super.onException(e);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            appContext.showToast(getString(R.string.request_failed_message));
            loginInProgress.set(false);
            if (VelviliaPreferences.getBoolean(context, "open_gprs")) {

                try {
                    setMobileDataEnabled(context, false);
                } catch (Exception ex) {
                    LogUtil.error(TAG, e.getMessage(), ex);
                }
                VelviliaPreferences.remove(context, "open_gprs");
            }
        }
    }

    public class AuthTask extends RoboAsyncTask<BaseResult> {

        BaseResult response;

        protected AuthTask(Context context) {
            super(context);
        }

        @Override
        public BaseResult call() throws Exception {
            return fetch();
        }

        public BaseResult fetch() throws Exception {
            return response = wifiApi.login();
        }

        @Override
        public void onSuccess(BaseResult br) throws Exception {
            handleResponse(br);
        }

        public void handleResponse(BaseResult br) throws Exception {
            if (br.handleResult(appContext.getCurrentActivity(), "9,0")) {

                JSONObject j = (JSONObject) new JSONTokener(br.getData()).nextValue();

                AccountInfo.putString(context, "sec", j.optString("sec", ""));
                AccountInfo.putString(context, "uid", j.optString("uid", ""));
                AccountInfo.putString(context, "tk", j.optString("tk", ""));
                AccountInfo.putString(context, "tsina", j.optString("tsina", ""));
                AccountInfo.putString(context, "tqq", j.optString("tqq", ""));
                AccountInfo.putInt(context, "pt", j.optInt("pt", 0));
                AccountInfo.putInt(context, "h", j.optInt("h", 0));
                AccountInfo.putBoolean(context, "als", j.optBoolean("als", false));
                if (j.optBoolean("ats")) {
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putString("sc_app", "sc_app").commit();
                }
                appContext.getApplication().setLoginState(SuperWifiApplication.LoginState.LOGINED);
                activity.sendBroadcast(new Intent("quaderen.intent.action.APPS"));
                startLogUpload();
            } else {
                appContext.getApplication().setLoginState(SuperWifiApplication.LoginState.UNKNOWN);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (!br.isShowError()) {
                    br.setShowError(true);
                    Toast.makeText(context, context.getString(R.string.net_error, "9,1"),
                            Toast.LENGTH_LONG).show();
                }
            }
            loginInProgress.set(false);
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            super.onException(e);
            appContext.getApplication().setLoginState(SuperWifiApplication.LoginState.UNKNOWN);
            loginInProgress.set(false);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (response != null && !response.isShowError()) {
                Toast.makeText(context, context.getString(R.string.net_error, "9,2"),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, context.getString(R.string.net_error, "9,2"),
                        Toast.LENGTH_LONG).show();
            }

            LogUtil.error(TAG, "onException", e);
        }

    }

    // on timeout, broadcasts the failure action it was created for
    public class WifiTimer extends CountDownTimer {
        private String action;

        public WifiTimer(long millisInFuture, long countDownInterval, String action) {
            super(millisInFuture, countDownInterval);
            this.action = action;
        }

        public void onFinish() {
            LogUtil.error(TAG, "连接超时:" + action);
            if ("android.net.wifi.SUPER_WIFI_STATE_DISCONNECTED".equals(action)) {
                StringBuffer buf = appContext.getApplication().getWifiFailedBuffer();
                if (buf != null) {
                    buf.append("wifi connected timeout");
                }
                activity.sendBroadcast(new Intent("android.net.wifi.SUPER_WIFI_STATE_DISCONNECTED"));
            } else if ("android.net.wifi.SUPER_MOBILE_STATE_DISCONNECTED".equals(action)) {

                activity.sendBroadcast(new Intent("android.net.wifi.SUPER_MOBILE_STATE_DISCONNECTED"));
            } else if ("quaderen.intent.action.Location".equals(action)) {

                activity.sendBroadcast(new Intent("quaderen.intent.action.Location"));
            }

        }

        public void onTick(long millisUntilFinished) {
        }
    }

    public class WifiLoginTask extends RoboAsyncTask<BaseResult> {

        private String ssid;

        public WifiLoginTask(Context context, String ssid) {
            super(context);
            this.ssid = ssid;

        }

        @Override
        protected void onPreExecute() throws Exception {
            progressDialog.setTitle(getString(R.string.login_dialog_message));
            progressDialog.show();
        }

        @Override
        public BaseResult call() throws Exception {
            return login();
        }

        @Override
        protected void onSuccess(BaseResult br) throws Exception {
            handleLoginResult(br);
        }

        public BaseResult login() throws Exception {
            LogUtil.info(TAG, "wl ssid:" + ssid);

            return "ChinaNet".equals(ssid) ? wifiApi.chinanetLogin(account, password,
                    loginUrl) : wifiApi.cmccLogin(account, password, loginUrl);
        }

        protected void handleLoginResult(BaseResult br) throws Exception {
            AccountInfo user = AccountInfo.getAccount(context);
            String sid = user.getSessionId();
            if (br.isOk()) {
                MobclickAgent.onEvent(context, "wifi_login");
                if (user.isAutoLogin()) {
                    appContext.getApplication().logEvent(sid, br.getErrorType(), br.getErrorMessage(), 20);
                }
                new BeginSessionTask(context, br.getData(), br.getUrl(), br.getRedirectUrl()).execute();
                if ("CMCC".equals(ssid)) {
                    String group;

                    try {
                        group = br.getData();

                        if (!TextUtils.isEmpty(group)) {
                            String[] fields = group.split("[|]", -1);
                            VelviliaPreferences.putString(context, "sl",
                                    fields[5]);
                        }
                    } catch (Exception e1) {
                        group = "";
                        VelviliaPreferences
                                .putString(context, "sl", group);
                    }
                }
                return;
            } else {
                MobclickAgent.onEvent(context, "wifi_login_fail");
                if ("baidu_error".equals(br.getErrorType())
                        || "net_baidu_error".equals(br
                                .getErrorType())) {
                    if (!TextUtils.isEmpty(sid)) {
                        appContext.getApplication().logEvent(sid, br.getErrorType(), "", 30);
                        appContext.getApplication()
                                .logEvent(sid, br.getErrorType(), br.getErrorMessage(), 20);
                    }
                    appContext.getApplication().setBaiduError(true);
                    appContext.getApplication().startCountdown((long) Integer.MAX_VALUE);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (appContext.isAppInForeground()) {
                        Fragment newContent = new WifiConnectFragment();
                        FragmentChangeActivity fca = (FragmentChangeActivity) activity;
                        fca.switchContent(newContent);

                    } else {
                        LogUtil.debug(TAG, "is not TopActivity");
                    }
                    return;
                }
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if ("login_ssid".equals(br.getErrorType())
                        || "net_login_ssid".equals(br.getErrorType())) {
                    appContext.showToast(getString(R.string.login_failed_ssid));
                } else if ("login_res_error".equals(br.getErrorType())
                        || "parse_form_error".equals(br
                                .getErrorType())
                        || "login_req_error".equals(br.getErrorType())
                        || "login_req_exp".equals(br.getErrorType())
                        || "net_login_res_error".equals(br.getErrorType())
                        || "net_parse_form_error".equals(br
                                .getErrorType())
                        || "net_login_req_error".equals(br
                                .getErrorType())
                        || "net_login_req_exp".equals(br
                                .getErrorType())) {
                    appContext.showToast(getString(R.string.page_error));
                } else {
                    appContext.showToast(getString(R.string.login_failed_message));
                }
                appContext.getApplication().clearSavedNetwork(context);
                if (!TextUtils.isEmpty(sid)) {
                    appContext.getApplication().logEvent(sid, br.getErrorType(), br.getData(), br.getRedirectUrl(), 30);
                    appContext.getApplication().logEvent(sid, br.getErrorType(), br.getErrorMessage(), 20);
                }
            }

        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            LogUtil.error(TAG, "WifiLoginTask-onException");

            MobclickAgent.onEvent(context, "wifi_login_fail");
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            appContext.showToast(getString(R.string.login_failed_message), 150);
            appContext.getApplication().clearSavedNetwork(context);
            AccountInfo user = AccountInfo.getAccount(activity);
            String sid = user.getSessionId();
            if (!TextUtils.isEmpty(sid)) {

                appContext.getApplication().logEvent(sid, "wifiLogin_exception",
                        WifiAppUtils.stackTraceToString(e), 30);
                appContext.getApplication().logEvent(sid, "wifiLogin_exception",
                        WifiAppUtils.stackTraceToString(e), 20);
            }
        }

        @Override
        protected void onThrowable(Throwable t) throws RuntimeException {
            LogUtil.error(TAG, "WifiLoginTask-onThrowable");
            MobclickAgent.onEvent(context, "wifi_login_fail");
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            appContext.showToast(getString(R.string.login_failed_message), 150);
            appContext.getApplication().clearSavedNetwork(context);
            AccountInfo user = AccountInfo.getAccount(activity);
            String sid = user.getSessionId();
            if (!TextUtils.isEmpty(sid)) {

                appContext.getApplication().logEvent(sid, "wifiLogin_throwable", "", 30);
                appContext.getApplication().logEvent(sid, "wifiLogin_throwable", "", 20);
            }
        }
    }

    public class WifiLogoutTask extends RoboAsyncTask<BaseResult> {

        String lurl;

        String sid;

        String ssid;

        // The portal logged out of ("cmcc"/"chinanet"): its logout URL and cookie are cleared under
        // the keys PortalClient writes them under ("cmcc_lurl", "cmcc_cookie", ...).
        String portal;

        @Inject
        PortalClient wifiApi;

        @Inject
        WifiAppUtils appContext;

        public WifiLogoutTask(Context context, String lurl, String sid, String ssid) {
            super(context);
            this.lurl = lurl;
            this.sid = sid;
            this.ssid = ssid;
            this.portal = "ChinaNet".equals(ssid) ? "chinanet" : "cmcc";

        }

        @Override
        public BaseResult call() throws Exception {
            return logout();
        }

        @Override
        protected void onSuccess(BaseResult br) throws Exception {
            handleLogoutResult(br);
        }

        public BaseResult logout() throws Exception {
            LogUtil.info(TAG, "wo ssid:" + ssid);

            return "ChinaNet".equals(ssid) ? wifiApi.chinanetLogout(lurl)
                    : wifiApi.cmccLogout(lurl);
        }

        protected void handleLogoutResult(BaseResult br) throws Exception {
            appContext.getApplication().clearSavedNetwork(context);

            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(portal + "_lurl", "")
                    .commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(portal + "_cookie", "")
                    .commit();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (br.isOk()) {
                MobclickAgent.onEvent(context, "wifi_logout");
                AccountInfo.putString(context, "sid", "");

                boolean als = AccountInfo.getAccount(context).isAutoLogin();
                if (als) {

                    appContext.getApplication().logEvent(sid, br.getErrorType(), br.getErrorMessage(), 20);
                }

                appContext.getApplication().logEvent(sid, "offline_succeed", br.getData(), 30);

            } else {
                MobclickAgent.onEvent(context, "wifi_logout_fail");
                appContext.getApplication().logEvent(sid, br.getErrorType(), br.getData(), 30);
                appContext.getApplication().logEvent(sid, br.getErrorType(), br.getErrorMessage(), 20);
            }

            appContext.showToast(getString(R.string.login_failed_message), 150);
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            LogUtil.error(TAG, "WifiLoginTask-onException");
            appContext.getApplication().clearSavedNetwork(context);
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(portal + "_lurl", "")
                    .commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(portal + "_cookie", "")
                    .commit();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            MobclickAgent.onEvent(context, "wifi_logout_fail");
            appContext.showToast(getString(R.string.login_failed_message), 150);
            appContext.getApplication().logEvent(sid, "wifiLogout_exception",
                    WifiAppUtils.stackTraceToString(e), 30);
            appContext.getApplication().logEvent(sid, "wifiLogout_exception",
                    WifiAppUtils.stackTraceToString(e), 20);
        }

        @Override
        protected void onThrowable(Throwable t) throws RuntimeException {
            LogUtil.error(TAG, "WifiLoginTask-onThrowable");
            appContext.getApplication().clearSavedNetwork(context);
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(portal + "_lurl", "")
                    .commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(portal + "_cookie", "")
                    .commit();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            MobclickAgent.onEvent(context, "wifi_logout_fail");
            appContext.showToast(getString(R.string.login_failed_message), 150);

            appContext.getApplication().logEvent(sid, "wifiLogout_throwable",
                    WifiAppUtils.stackTraceToString(t), 30);
            appContext.getApplication().logEvent(sid, "wifiLogout_throwable",
                    WifiAppUtils.stackTraceToString(t), 20);
        }

        @Override
        protected void onFinally() throws RuntimeException {
            appContext.getApplication().sendBroadcast(new Intent("android.net.wifi.SUPER_WIFI_STATE_LOGOUT"));
        }

    }

    public void showNoticeDialog(final Activity mActivity, String title, String msg, final String newurl,
            boolean html) {
        final AlertDialog dlg = new AlertDialog.Builder(mActivity).create();
        dlg.setCanceledOnTouchOutside(false);
        try {
            dlg.show();
        } catch (Exception e) {
            LogUtil.error(TAG, e.getMessage(), e);
        }
        Window window = dlg.getWindow();

        window.setContentView(R.layout.activity_dlg);

        TextView t = (TextView) window.findViewById(R.id.activity_title);
        t.setText(title);
        TextView message = (TextView) window.findViewById(R.id.activity_message);
        if (html) {
            CharSequence text;
            message.setText(Html.fromHtml(msg));
            message.setMovementMethod(LinkMovementMethod.getInstance());
            text = message.getText();
            if (text instanceof Spannable) {
                // replace the plain URL spans with ones that also close the dialog
                int end = text.length();
                Spannable sp = (Spannable) message.getText();
                URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
                SpannableStringBuilder style = new SpannableStringBuilder(text);
                style.clearSpans();
                for (URLSpan url : urls) {
                    WifiAppUtils.DialogUrlSpan myURLSpan = new WifiAppUtils.DialogUrlSpan(
                            mActivity, dlg, url.getURL());
                    style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                message.setText(style);
            }
        } else {
            message.setText(msg);
        }
        Button gotit = (Button) window.findViewById(R.id.gotit);
        gotit.setText("知道了");
        gotit.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dlg.dismiss();

            }
        });
        Button action = (Button) window.findViewById(R.id.action);
        if (TextUtils.isEmpty(newurl)) {
            action.setText("加时长");
            action.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    dlg.dismiss();
                    FragmentChangeActivity fca = (FragmentChangeActivity) mActivity;
                    Fragment newContent = new AppsFragment();
                    Bundle b = new Bundle();
                    b.putString("titleId", mActivity.getString(R.string.menu_get_score));
                    newContent.setArguments(b);
                    fca.switchContent(newContent);

                }
            });
        } else {
            action.setText("升级");
            action.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    dlg.dismiss();

                    new UpdateDownloadTask(mActivity, newurl).execute();
                }
            });
        }
    }

    class UpdateDownloadTask extends RoboAsyncTask<String> {
        private String url;

        public final String apkPath;
        {
            apkPath = VelviliaPreferences.getString2(activity, "download_path")
                    + "/quaderen_update.apk";
        }

        public UpdateDownloadTask(Context context, String newurl) {
            super(context);
            url = newurl;

        }

        @Override
        public String call() throws Exception {
            return fetch();
        }

        public String fetch() throws Exception {
            FileOutputStream fos = null;
            InputStream is = null;
            try {
                URL url = new URL(this.url);
                URLConnection conn = url.openConnection();
                conn.connect();

                is = conn.getInputStream();
                if (is != null) {

                    File file = new File(apkPath);
                    if (file.exists()) {
                        file.delete();
                    }
                    fos = new FileOutputStream(file);
                    byte[] buf = new byte[1024];

                    int numread = 0;
                    while ((numread = is.read(buf)) != -1) {
                        fos.write(buf, 0, numread);
                    }

                    return apkPath;
                }
            } catch (MalformedURLException e1) {
                LogUtil.error(TAG, e1.getMessage(), e1);
            } catch (IOException e1) {
                LogUtil.error(TAG, e1.getMessage(), e1);
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e1) {
                    LogUtil.error(TAG, e1.getMessage(), e1);
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            Toast.makeText(context, R.string.download_start, Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onSuccess(String result) throws Exception {
            installApk(result);
        }

        protected void installApk(String result) throws Exception {
            try {
                if (result != null) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setDataAndType(Uri.parse("file://" + apkPath),
                            "application/vnd.android.package-archive");
                    activity.startActivity(i);
                } else {
                    Toast.makeText(context, R.string.download_exp, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e1) {
                LogUtil.error(TAG, e1.getMessage(), e1);
            }
        }
    }
}
