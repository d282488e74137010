/*
 * Tracks Wi-Fi and mobile connectivity for the app, keeps a filtered and sorted list of visible
 * access points, connects to them by raising their priority, and runs a timed session that ends in
 * a two-stage logout. System broadcasts registered in onCreate all go through handleWifiIntent,
 * which rebuilds the list with updateAccessPoints, refreshes connection state and re-broadcasts
 * app-specific intents. A HandlerThread-backed ScanHandler requests a Wi-Fi scan and schedules the
 * next one 10 seconds later, stopping after three failed attempts in a row. A non-null countdown
 * timer marks an active session; its finish, a Wi-Fi drop or an explicit call leads to logout or
 * local cleanup, with logoutInProgress keeping two logouts from overlapping. The access point list
 * is shared state, and most reads and writes lock on the list object itself.
 */
package com.quaderen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.Status;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.quaderen.faillog.FailLog;
import com.quaderen.faillog.FailLogStore;
import com.quaderen.util.BaseResult;
import com.quaderen.util.DeviceInfo;
import com.quaderen.util.ElapsedCountDownTimer;
import com.quaderen.util.LogUtil;
import com.quaderen.util.WifiAppUtils;
import com.quaderen.util.AccountInfo;
import com.google.inject.Inject;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import roboguice.RoboGuice;
import roboguice.util.RoboAsyncTask;
import velvilia.plat.util.VelviliaPreferences;

public class SuperWifiApplication extends Application {
    private final static String logTag = LogUtil.getTag(SuperWifiApplication.class);

    /**
     * 扫描WIFI列表信息
     */
    public static int wifiInfoLayout = R.layout.wifi_info;
    /**
     * 连接特定WIFI信息
     */
    public static int wifiConnectLayout = R.layout.wifi_connect;
    /**
     * Set by connectNetwork and cleared by enableNetworks. While it is true, updateAccessPoints
     * shows disabled saved networks as CURRENT. updateConnectionState re-enables all networks once
     * the attempt reaches CONNECTED, DISCONNECTED or FAILED.
     */
    private boolean connectPending = false;
    /**
     * Visible, allowed access points in WifiAccessPoint's natural sort order; index 0 is the
     * selected point used by connectSelected, logout and the notification text.
     */
    private List<WifiAccessPoint> accessPoints = new ArrayList<WifiAccessPoint>();
    /**
     * Replaced with a new object on each accepted network fix in LocationListener; null until the
     * first one arrives.
     */
    public JSONObject locationJson;
    /**
     * Highest priority among saved networks, recomputed by updateAccessPoints when the saved list
     * is available. connectNetwork hands out the next value; for example, saved priorities 3 and 7
     * give 7 here, so the next connect sets priority 8.
     */
    private int maxPriority;
    /**
     * Kept between broadcasts so that a call to updateConnectionState with a null state, as RSSI
     * changes make, reuses the last known state.
     */
    private WifiInfo wifiInfo;
    private DetailedState detailedState;
    /**
     * A non-null value means a session is running; isCountingDown reads only this reference, and
     * cancelCountdown sets it back to null.
     */
    private CountdownTimer countDownTimer;
    /**
     * Receives the elapsed milliseconds on every tick, and observers added through addTimeObserver
     * are notified each time.
     */
    private UptimeObservable uptimeObservable = new UptimeObservable();
    private IntentFilter intentFilter;
    private ScanHandler scanHandler;
    private BroadcastReceiver wifiReceiver;
    private LoginState loginState;
    private boolean checkUpdate;
    private boolean baiduError;
    private boolean cover;
    /**
     * Set when the Home or recent-apps key is pressed during a session, so that the background
     * notification is shown only once; nothing in this class sets it back to false.
     */
    private boolean showNotification;
    private int wiFiErrorCount;
    /**
     * Follows NetworkInfo.isConnected from NETWORK_STATE_CHANGED; while true, supplicant state
     * changes no longer drive updateConnectionState.
     */
    private AtomicBoolean networkConnected = new AtomicBoolean(false);
    /**
     * These two flags hold the last connection type seen through CONNECTIVITY_ACTION, so that
     * CONNECTED broadcasts and onWifiDisconnected fire on transitions rather than on every
     * broadcast.
     */
    private AtomicBoolean wifiConnected = new AtomicBoolean(false);
    private AtomicBoolean mobileConnected = new AtomicBoolean(false);
    /**
     * Becomes true whenever the list is non-empty and false when it empties, so the "networks
     * found" notification can appear at most once per stretch of non-empty results.
     */
    private AtomicBoolean notifiedFlag = new AtomicBoolean(false);

    /**
     * Set at the start of a logout and cleared on each of the exit paths below: a missing session
     * id, a first-stage exception, the end of the first stage, or any outcome of the second stage.
     */
    private AtomicBoolean logoutInProgress = new AtomicBoolean(false);
    /**
     * Set from outside through setWifiFailedBuffer. While it is non-null, supplicant, RSSI and
     * connectivity broadcasts append diagnostic text to it.
     */
    private StringBuffer wifiFailedBuffer;
    /**
     * 注销对话框
     */
    private LoadingDialogBuilder logoutDialog;
    /**
     * Both fields are filled by injectMembers near the end of onCreate, not when the object is
     * constructed.
     */
    @Inject
    WifiManager wifiManager;
    @Inject
    WifiAppUtils netHelper;
    /**
     * 百度定位
     */
    public LocationClient locationClient = null;
    public LocationListener locationListener = new LocationListener();

    /**
     * Order matters here. The location client is created and configured first, then the broadcast
     * receiver is registered and the scan thread started. Dependency injection comes last, which
     * fills wifiManager and netHelper.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        LogUtil.debug(logTag, "SuperWifiApplication:onCreate");
        //声明LocationClient类
        locationClient = new LocationClient(this);
        locationClient.setAK("YOUR_BAIDU_API_KEY");
        //注册监听函数
        locationClient.registerLocationListener(locationListener);
        initLocationOption();
        super.onCreate();

        initImageLoader(getApplicationContext());

        intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction("android.net.wifi.CONFIGURED_NETWORKS_CHANGE");
        intentFilter.addAction("android.net.wifi.LINK_CONFIGURATION_CHANGED");
        intentFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Uses the highest possible priority, so that for ordered broadcasts among these actions
        // this receiver runs before receivers with lower priority.
        intentFilter.setPriority(Integer.MAX_VALUE);
        // Runs on the main thread and passes every matching intent to handleWifiIntent.
        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleWifiIntent(intent);
            }
        };
        registerReceiver(wifiReceiver, intentFilter);
        // Gives scan requests their own looper, so ScanHandler's repeating delayed messages and
        // startScan calls do not run on the main thread.
        HandlerThread messageThread = new HandlerThread("MessageThread");
        messageThread.start();
        scanHandler = new ScanHandler(messageThread.getLooper());

        DeviceInfo.prepareSdcardDirs(this);
        DeviceInfo.initDeviceInfo(this);
        RoboGuice.getInjector(this).injectMembers(this);
        configureHttpKeepAlive();
        LogUtil.info(logTag, "... Application onCreate... pid=" + android.os.Process.myPid());
    }

    /**
     * Md5FileNameGenerator gives disk cache files fixed-length hashed names. Denying multiple
     * sizes keeps only one decoded size per image URI in the memory cache.
     */
    public static void initImageLoader(Context context) {
        // Image loader setup: thread priority 3, LIFO task order
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPriority(3)
                .denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO).build();
        ImageLoader.getInstance().init(config);
    }


    /**
     * Connects to index 0 of the list. If toConfiguration returns null, the point connects by its
     * own networkId. If it returns a configuration with networkId -1, the network is added and
     * then connected. Any other configuration is only updated and saved through resetNetworkState,
     * without a connect call. An empty list sends a DISCONNECTED broadcast instead.
     */
    public void connectSelected() {
        WifiAccessPoint mSelected = getSelectedAccessPoint();
        if (mSelected == null) {
            LogUtil.error(logTag, "connect mSelected is null");
            if (wifiFailedBuffer != null) {
                wifiFailedBuffer.append("connect AccessPoint is null");
            }
            sendBroadcast(new Intent("android.net.wifi.SUPER_WIFI_STATE_DISCONNECTED"));
            return;
        }
        WifiConfiguration config = mSelected.toConfiguration();
        if (config == null) {
            if (mSelected != null) {
                connectNetwork(mSelected.networkId);
            }
        } else {
            if (config.networkId == -1) {
                // addNetwork returns -1 when the add is refused. In that case no connection is
                // attempted and no broadcast follows.
                int netid = wifiManager.addNetwork(config);
                if (netid != -1) {
                    wifiManager.enableNetwork(netid, false);
                    config.networkId = netid;
                    connectNetwork(netid);
                }
            } else if (mSelected != null) {
                wifiManager.updateNetwork(config);
                resetNetworkState();
            }
        }
    }

    /**
     * Raises the target network above all others, saves and re-enables the configuration set, then
     * asks the supplicant to connect to this one alone and reconnect. The id is stored in default
     * preferences under "networkId" so that clearSavedNetwork can remove this network later. An id
     * of -1 is logged and ignored.
     */
    private void connectNetwork(int networkId) {
        if (networkId == -1) {
            LogUtil.debug(logTag, "networkId:-1");
            return;
        }
        // Keeps priorities from growing without limit. Once the maximum passes 1000000, every
        // saved network with an id is reset to priority 0, and maxPriority restarts from 0, so the
        // line below gives this network priority 1.
        if (maxPriority > 1000000) {
            List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
            if (configs != null) {
                for (WifiConfiguration config : configs) {
                    WifiAccessPoint am = new WifiAccessPoint(config);
                    if (am.networkId != -1) {
                        WifiConfiguration c = new WifiConfiguration();
                        c.networkId = am.networkId;
                        c.priority = 0;
                        wifiManager.updateNetwork(c);
                    }
                }
                maxPriority = 0;
            }
        }
        WifiConfiguration config = new WifiConfiguration();
        config.networkId = networkId;
        // A configuration holding only the id and the priority is enough for updateNetwork to
        // change the priority; for example, with maxPriority 7 this network becomes 8, and 8 is
        // also kept as the new maximum.
        config.priority = ++maxPriority;
        wifiManager.updateNetwork(config);
        resetNetworkState();
        // Passing true to enableNetwork disables every other saved network so the supplicant picks
        // this one; enableNetworks turns them back on once the attempt ends.
        wifiManager.enableNetwork(networkId, true);
        wifiManager.reconnect();
        // This must come after resetNetworkState(), because enableNetworks() inside it clears
        // connectPending.
        connectPending = true;
        // commit writes synchronously, so clearSavedNetwork can read the id back at once.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("networkId", networkId).commit();
    }

    /**
     * 若弹出注销对话框，需要把context变为Activity
     *
     * @param showDialog 是否弹出注销对话框
     */
    public void logout(boolean showDialog) {
        logout(this, showDialog);
    }

    /**
     * Cancels the scheduled ping, broadcasts LOGOUT, stops the countdown and clears notifications.
     * Then, if a session id exists, it stores traffic figures and starts LogoutTask. Pass an
     * Activity as context if the progress dialog should appear, because LogoutTask shows it only
     * for an Activity.
     */
    public void logout(Context context, boolean showDialog) {
        // A second call while a logout is still running only records an analytics event and
        // returns.
        if (!logoutInProgress.get()) {
            logoutInProgress.set(true);
        } else {
            MobclickAgent.onEvent(this, "forget_lock");
            return;
        }
        netHelper.cancelScheduledTask("quaderen.intent.action.PING");
        sendBroadcast(new Intent("android.net.wifi.SUPER_WIFI_STATE_LOGOUT"));
        cancelCountdown();
        netHelper.cancelAllNotifications();
        AccountInfo account = AccountInfo.getAccount(context);
        String sid = account.getSessionId();
        // With no session id there is nothing to end on the server, so the guard is released here
        // and no task is started.
        if (TextUtils.isEmpty(sid)) {
            MobclickAgent.onEvent(this, "fsid_null");
            LogUtil.error(logTag, "forget sid is empty");
            logoutInProgress.set(false);
            return;
        }
        AccountInfo.putLong(this, "expTime", 0L);
        // Stores the bytes used since login as the current total minus the baseline saved at
        // login; for example, a total rx of 5,000,000 with a baseline of 1,200,000 stores
        // 3,800,000 under "rx". The baselines are then zeroed.
        long TxBytes = account.getTxBytes();//流量
        long RxBytes = account.getRxBytes();//流量
        VelviliaPreferences.putLong(context, "rx", netHelper.getTotalRxBytes() - RxBytes);
        VelviliaPreferences.putLong(context, "tx", netHelper.getTotalTxBytes() - TxBytes);
        AccountInfo.putLong(this, "rxBytes", 0L);
        AccountInfo.putLong(this, "txBytes", 0L);
        VelviliaPreferences.putInt(context, "pt", 0);
        // The SSID comes from the selected point, or from the current connection if the list is
        // empty. The second logout stage uses it to pick the logout URL and the portal call.
        String ssid = "";
        WifiAccessPoint mSelected = getSelectedAccessPoint();
        if (mSelected != null) {
            ssid = mSelected.ssid;
        } else {
            ssid = netHelper.getSsid();
        }
        new LogoutTask(context, sid, showDialog, ssid).execute();
    }

    /**
     * Re-enables each listed network whose configuration is not already ENABLED, without disabling
     * any others. It clears connectPending even when the list is empty.
     */
    private void enableNetworks() {
        // Re-enable every saved network that is not already enabled
        for (WifiAccessPoint accessPoint : accessPoints) {
            WifiConfiguration config = accessPoint.toConfiguration();
            if (config != null && config.status != Status.ENABLED) {
                wifiManager.enableNetwork(config.networkId, false);
            }
        }
        connectPending = false;
    }

    /**
     * Re-enables, then saves, then rebuilds the list. The rebuild also broadcasts fresh scan
     * results, so callers need no broadcast of their own.
     */
    public void resetNetworkState() {
        enableNetworks();
        wifiManager.saveConfiguration();
        updateAccessPoints();
    }

    /**
     * Dispatches on the intent action. Scan, configuration and network-id changes rebuild the
     * list. Supplicant, network-state and RSSI changes refresh the connection state.
     * CONNECTIVITY_ACTION tracks Wi-Fi and mobile transitions. System-dialog closes caused by the
     * Home key show a session notification.
     */
    private void handleWifiIntent(Intent intent) {
        String action = intent.getAction();
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            onWifiStateChanged(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
        } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)
                || "android.net.wifi.CONFIGURED_NETWORKS_CHANGE".equals(action)
                || "android.net.wifi.LINK_CONFIGURATION_CHANGED".equals(action)) {
            updateAccessPoints();
        } else if (WifiManager.NETWORK_IDS_CHANGED_ACTION.equals(action)) {
            updateAccessPoints();
        } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
            SupplicantState state = (SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
            if (wifiFailedBuffer != null) {
                wifiFailedBuffer.append(String.format("\r\n\r\nWifiManager.SUPPLICANT_STATE_CHANGED_ACTION:%s", state));
                netHelper.appendWifiDiagnostics(wifiFailedBuffer);
            }
            // Supplicant states affect the list only while no network is connected and the state
            // is a connecting one. Once connected, NETWORK_STATE_CHANGED takes over.
            if (!networkConnected.get() && WifiAccessPoint.isConnectingState(state)) {
                updateConnectionState(WifiInfo.getDetailedStateOf(state));
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            networkConnected.set(info.isConnected());
            updateAccessPoints();
            updateConnectionState(info.getDetailedState());
        } else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
            // A null state keeps the stored detailedState but still refreshes the connection info
            // and reschedules scanning.
            updateConnectionState(null);
            if (wifiFailedBuffer != null) {
                wifiFailedBuffer.append("\r\n\r\nWifiManager.RSSI_CHANGED_ACTION");
                netHelper.appendWifiDiagnostics(wifiFailedBuffer);
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // Reads the active network rather than the intent extras. If the active network is
            // Wi-Fi, any mobile connection is marked dropped. If it is mobile, any Wi-Fi
            // connection is marked dropped. A null active network means neither is connected.
            final ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            LogUtil.debug(logTag, "CONNECTIVITY_ACTION --");
            NetworkInfo info = connectMgr.getActiveNetworkInfo();
            if (info != null) {
                if (wifiFailedBuffer != null) {
                    wifiFailedBuffer.append("\r\n\r\nConnectivityManager.CONNECTIVITY_ACTION");
                    wifiFailedBuffer.append(String.format("\r\n %s", info.toString()));
                    netHelper.appendWifiDiagnostics(wifiFailedBuffer);
                }
                String typeName = info.getTypeName();
                LogUtil.debug(logTag, "getTypeName --" + typeName);
                if ("WIFI".equalsIgnoreCase(typeName)) {
                    if (mobileConnected.get()) {// 如果已连接3G
                        LogUtil.debug(logTag, "wifi -- mobile -- 断开");
                        mobileConnected.set(false);
                        sendBroadcast(new Intent("android.net.wifi.SUPER_MOBILE_STATE_DISCONNECTED"));
                    }
                    if (info.isConnectedOrConnecting()) {// 如果连接上
                        LogUtil.debug(logTag, "wifi -- 连接中 ");
                        if (notifiedFlag.get()) {
                            netHelper.cancelNotification(wifiInfoLayout);
                        }
                        // The CONNECTED broadcast goes out only on the change from not connected
                        // to connected. A connecting-only state clears the availability
                        // notification but leaves wifiConnected unchanged.
                        if (!wifiConnected.get() && info.isConnected()) {
                            LogUtil.debug(logTag, "wifi -- 成功了");
                            wifiConnected.set(info.isConnected());
                            sendBroadcast(new Intent("android.net.wifi.SUPER_WIFI_STATE_CONNECTED"));
                        }
                    } else {// 如果未连接上
                        LogUtil.error(logTag, "wifi -- 断开");
                        if (wifiConnected.get()) {
                            wifiConnected.set(false);
                            onWifiDisconnected();
                        }
                        // Unlike the connect case, this DISCONNECTED broadcast is sent on every
                        // non-connected Wi-Fi report, while onWifiDisconnected runs only on the
                        // change from connected.
                        sendBroadcast(new Intent("android.net.wifi.SUPER_WIFI_STATE_DISCONNECTED"));
                        WifiAccessPoint.resetPrefixes();
                    }

                } else if ("MOBILE".equalsIgnoreCase(typeName)) {// 如果正在使用移动网络
                    if (wifiConnected.get()) {// 如果已连接wifi
                        LogUtil.debug(logTag, "mobile -- wifi -- 断开");
                        wifiConnected.set(false);
                        onWifiDisconnected();
                        WifiAccessPoint.resetPrefixes();
                    }
                    if (info.isConnectedOrConnecting()) {// 如果连接上
                        LogUtil.debug(logTag, "mobile -- 连接中");
                        if (!mobileConnected.get() && info.isConnected()) {
                            LogUtil.debug(logTag, "mobile -- 成功了");
                            mobileConnected.set(info.isConnected());
                            sendBroadcast(new Intent("android.net.wifi.SUPER_MOBILE_STATE_CONNECTED"));
                            WifiAccessPoint.resetPrefixes();
                        }
                    } else {// 如果未连接上
                        LogUtil.error(logTag, "mobile -- 断开");
                        mobileConnected.set(info.isConnected());
                        sendBroadcast(new Intent("android.net.wifi.SUPER_MOBILE_STATE_DISCONNECTED"));
                    }
                }
            } else {
                // With no active network both flags are cleared. Only Wi-Fi runs the disconnect
                // handling, and no mobile broadcast is sent.
                if (wifiConnected.get()) {
                    wifiConnected.set(false);// 为空则3g,wifi都断开
                    onWifiDisconnected();
                    LogUtil.debug(logTag, "getActiveNetworkInfo:wifi -- 断开");
                }
                mobileConnected.set(false);
                LogUtil.debug(logTag, "getActiveNetworkInfo is null");
                WifiAccessPoint.resetPrefixes();
            }
        } else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            String reason = intent.getStringExtra("reason");
            if (reason != null) {
                // Both reasons do the same thing: during a session, the first key press shows the
                // ongoing session notification so the timer stays visible in the background.
                if (reason.equals("homekey")) {
                    LogUtil.info(logTag, "按Home键:" + reason);
                    if (isCountingDown() && !showNotification) {
                        setShowNotification(true);
                        netHelper.showNotification(this, wifiConnectLayout, getResources().getString(R.string.app_name), getResources().getString(R.string.bg_title), true);
                    }
                } else if (reason.equals("recentapps")) {
                    LogUtil.info(logTag, "长按Home键");
                    if (isCountingDown() && !showNotification) {
                        setShowNotification(true);
                        netHelper.showNotification(this, wifiConnectLayout, getResources().getString(R.string.app_name), getResources().getString(R.string.bg_title), true);
                    }
                }
            }
        }
    }

    /**
     * Does nothing outside a session. With a session id, it repeats logout's local traffic and
     * expiry bookkeeping without calling the portal, removes the saved network and records a
     * type-30 event. Without one, it clears the saved network and stops the countdown only when
     * the error flag read through netHelper.getApplication() is set.
     */
    private void onWifiDisconnected() {
        LogUtil.error(logTag, "wifiConnected wifi -- 断开");
        netHelper.cancelNotification(wifiConnectLayout);
        AccountInfo account = AccountInfo.getAccount(this);
        String sid = account.getSessionId();
        if (isCountingDown()) {
            if (!TextUtils.isEmpty(sid)) {
                LogUtil.debug(logTag, "disconnected:forget");
                long TxBytes = account.getTxBytes();//流量
                long RxBytes = account.getRxBytes();//流量
                VelviliaPreferences.putLong(this, "rx", netHelper.getTotalRxBytes() - RxBytes);
                VelviliaPreferences.putLong(this, "tx", netHelper.getTotalTxBytes() - TxBytes);
                AccountInfo.putLong(this, "expTime", 0L);
                AccountInfo.putLong(this, "rxBytes", 0L);
                AccountInfo.putLong(this, "txBytes", 0L);
                netHelper.cancelScheduledTask("quaderen.intent.action.PING");
                VelviliaPreferences.putInt(this, "pt", 0);
                this.clearSavedNetwork(this);
                cancelCountdown();
                sendBroadcast(new Intent("android.net.wifi.SUPER_WIFI_STATE_LOGOUT"));
                this.logEvent(sid, "wifi_disconnected", "", 30);
                MobclickAgent.onEvent(this, "wifi_disconnected");
            } else if (netHelper.getApplication().isBaiduError()) {
                LogUtil.debug(logTag, "disconnected:forget");
                this.setBaiduError(false);
                this.clearSavedNetwork(this);
                cancelCountdown();
                sendBroadcast(new Intent("android.net.wifi.SUPER_WIFI_STATE_LOGOUT"));
            }
        }
    }

    /**
     * Does nothing but cancel scans when Wi-Fi is off. Scans are paused during OBTAINING_IPADDR
     * and scheduled again for any other state. Every point whose connection display changes sends
     * its own SCAN_RESULTS broadcast, so one call can send several.
     */
    private void updateConnectionState(DetailedState state) {
        if (wifiManager.isWifiEnabled()) {
            // Reschedule the scans
            if (state == DetailedState.OBTAINING_IPADDR) {
                scanHandler.cancelScan();
            } else {
                scanHandler.scheduleScan();
            }
            wifiInfo = wifiManager.getConnectionInfo();
            if (state != null) {
                detailedState = state;
            }
            for (WifiAccessPoint accessPoint : accessPoints) {
                if (accessPoint.updateConnection(wifiInfo, detailedState)) {
                    sendBroadcast(new Intent("android.net.wifi.SUPER_SCAN_RESULTS"));
                    LogUtil.info(logTag, "updateConnectionState -- sendBroadcast");
                }
            }
            // Only end states finish a pending connect: the list is rebuilt first, so it reflects
            // the new state, and then all networks are re-enabled, which also clears
            // connectPending.
            if (connectPending && (state == DetailedState.CONNECTED
                    || state == DetailedState.DISCONNECTED || state == DetailedState.FAILED)) {
                LogUtil.info(logTag, "updateConnectionState -- updateAccessPoints");
                updateAccessPoints();
                enableNetworks();
            }
        } else {
            scanHandler.cancelScan();
        }
    }

    /**
     * Any state other than ENABLED, including ENABLING and UNKNOWN, stops scanning and empties the
     * list. No broadcast is sent for the emptied list.
     */
    private void onWifiStateChanged(int state) {
        if (state == WifiManager.WIFI_STATE_ENABLED) {
            scanHandler.scheduleScan();
            updateAccessPoints();
        } else {// 关闭wifi清空accessPoints
            scanHandler.cancelScan();
            synchronized (accessPoints) {
                accessPoints.clear();
            }
        }
    }

    /**
     * Builds the list in four steps. First, one entry per saved network. Then scan results are
     * merged in, adding new entries for unmatched SSIDs. Then it keeps entries that pass the
     * prefix and signal checks and sorts them. Finally it updates the availability notification
     * and broadcasts SCAN_RESULTS. When getConfiguredNetworks returns null, maxPriority keeps its
     * old value.
     */
    public void updateAccessPoints() {
        List<WifiAccessPoint> existingAccessPoints = new ArrayList<WifiAccessPoint>();
        // Update the configured networks (already known about)
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            maxPriority = 0;
            for (WifiConfiguration config : configs) {
                if (config.priority > maxPriority) {
                    maxPriority = config.priority;
                }
                // Changes only the WifiConfiguration objects passed to WifiAccessPoint; nothing is
                // written back with updateNetwork. CURRENT is shown as ENABLED. During a pending
                // connect, DISABLED networks are shown as CURRENT.
                if (config.status == Status.CURRENT) {
                    config.status = Status.ENABLED;
                } else {
                    if (connectPending && config.status == Status.DISABLED) {
                        config.status = Status.CURRENT;
                    }
                }
                WifiAccessPoint accessPoint = new WifiAccessPoint(config);
                accessPoint.updateConnection(wifiInfo, detailedState);
                existingAccessPoints.add(accessPoint);
            }
        }
        // Update with the latest scan results
        List<ScanResult> scanResults = wifiManager.getScanResults();
        if (scanResults != null) {
            for (ScanResult result : scanResults) {
                // Ignore hidden and ad-hoc networks.
                if (result.SSID == null || result.SSID.length() == 0 || result.capabilities.contains("[IBSS]")) {
                    continue;
                }
                // One scan result can update several saved entries; a new entry is created only
                // when none of them matched it.
                boolean found = false;
                for (WifiAccessPoint accessPoint : existingAccessPoints) {
                    if (accessPoint.updateFromScan(result)) {
                        found = true;
                    }
                }
                if (!found) {
                    WifiAccessPoint accessPoint = new WifiAccessPoint(result);
                    existingAccessPoints.add(accessPoint);
                }
            }
        }
        // Pick out the ones we want to display
        synchronized (accessPoints) {
            this.accessPoints.clear();
            for (WifiAccessPoint accessPoint : existingAccessPoints) {
                // Entries with signal level -1 are dropped, as are entries whose prefix check
                // fails.
                if (accessPoint.isPrefixAllowed() && accessPoint.getSignalLevel() != -1) {
                    accessPoints.add(accessPoint);
                }
            }
            Collections.sort(accessPoints);
        }
        // The notification names the first SSID and needs four things: the app is in the
        // background, notifications are enabled, Wi-Fi is not connected, and no notification has
        // been shown yet. Because the flag below is set even when these fail, a later result
        // cannot show it until the list has been empty once.
        if (accessPoints.size() > 0) {
            if (!netHelper.isAppInForeground() && WifiSettingFragment.isNotificationEnabled(this)
                    && !netHelper.isWifiConnected() && !notifiedFlag.get()) {
                notifiedFlag.set(true);
                netHelper.showNotification(this, wifiInfoLayout, getResources().getString(R.string.wifi_notificaion_title), "\"" + accessPoints.get(0).ssid + "\"", false);
            }
            notifiedFlag.set(true);
        } else {
            notifiedFlag.set(false);
            netHelper.cancelAllNotifications();
        }
        sendBroadcast(new Intent("android.net.wifi.SUPER_SCAN_RESULTS"));
    }

    int getSignalLevel() {
        return getSignalLevel(4);
    }

    /**
     * Uses the first, that is the selected, access point and returns -1 when the list is empty;
     * the no-argument form uses 4 levels.
     */
    int getSignalLevel(int numLevels) {
        int signalLevel = -1;
        if (accessPoints != null) {
            synchronized (accessPoints) {
                if (accessPoints.size() > 0) {
                    signalLevel = accessPoints.get(0).calculateLevel(numLevels);
                }
            }
        }
        return signalLevel;
    }

    public void enableWifiAndScan() {
        netHelper.enableWifi();
        startScanning();
    }

    public void startScanning() {
        scanHandler.scheduleScan();
    }

    @Override
    public void onTerminate() {
        LogUtil.debug(logTag, "onTerminate");
    }

    /**
     * Ticks every 1000 ms. Seconds become milliseconds, so 3600 gives a session of 3,600,000 ms.
     * The new timer replaces the reference held in countDownTimer.
     */
    public void startCountdown(long seconds) {
        countDownTimer = new CountdownTimer(seconds * 1000, 1000);
        countDownTimer.start();
    }

    /**
     * Same as startCountdown, but the second argument is passed on to ElapsedCountDownTimer.start.
     */
    public void startCountdownFrom(long seconds, long time) {
        countDownTimer = new CountdownTimer(seconds * 1000, 1000);
        countDownTimer.start(time);
    }

    /**
     * Clearing the reference is what ends the session for isCountingDown; calling this with no
     * timer does nothing.
     */
    public void cancelCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public void addTimeObserver(Observer observer) {
        uptimeObservable.addObserver(observer);
    }

    public void removeTimeObserver(Observer observer) {
        uptimeObservable.deleteObserver(observer);
    }

    public long getUptime() {
        return uptimeObservable.getUptime();
    }

    /**
     * 设置百度定位参数
     */
    private void initLocationOption() {
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(false);//是否打开GPS
        option.setCoorType("bd09ll");//设置返回值的坐标类型。
        option.setAddrType("all");//设置定位结果包含地址信息类型
        option.setScanSpan(3000);//设置发起定位请求的间隔时间为3000ms
        option.setPriority(2);
        option.setProdName("com.quaderen");//产品线名称
        option.disableCache(false);//是否禁用缓存定位
        locationClient.setLocOption(option);
    }

    /**
     * 百度定位监听
     */
    public class LocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation lc) {
            //接收位置信息
            if (lc != null) {
                int locType = lc.getLocType();
                //161    网络定位结果，网络定位成功,必须在网络连接的状态下
                if (locType == BDLocation.TypeNetWorkLocation) {
                    try {
                        locationJson = new JSONObject();
                        locationJson.put("loct", lc.getLocType());
                        locationJson.put("lat", lc.getLatitude());
                        locationJson.put("lon", lc.getLongitude());
                        locationJson.put("rad", lc.getRadius());
                        locationJson.put("pro", lc.getProvince());
                        locationJson.put("city", lc.getCity());
                        locationJson.put("dist", lc.getDistrict());
                        locationJson.put("addr", lc.getAddrStr());
                    } catch (JSONException e1) {
                        LogUtil.error(logTag, e1.getMessage(), e1);
                    }
                    //停止定位
                    locationClient.stop();
                    sendBroadcast(new Intent("quaderen.intent.action.Location"));
                    LogUtil.debug(logTag, locationJson.toString());
                } else {
                    LogUtil.debug(logTag, "locType:" + locType);
                }
            }
        }

        @Override
        public void onReceivePoi(BDLocation poiLocation) {
        }
    }

    public boolean isCountingDown() {
        return countDownTimer != null;
    }

    /**
     * Reads the id stored by connectNetwork, removes that network and rebuilds the list, then
     * always writes -1. A second call finds -1 and only writes it again.
     */
    public void clearSavedNetwork(Context context) {
        int networkId = PreferenceManager.getDefaultSharedPreferences(context).getInt("networkId", -1);
        if (networkId != -1) {
            wifiManager.removeNetwork(networkId);
            resetNetworkState();
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("networkId", -1).commit();
    }

    /**
     * onFinish logs out with the dialog requested, and onTick publishes the elapsed time and may
     * warn once about a low points balance.
     */
    private class CountdownTimer extends ElapsedCountDownTimer {

        public CountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            LogUtil.info(logTag, "MyCount:onFinish Date:" + DateFormat.format("yyyy:MM:dd kk:mm:ss", Calendar.getInstance().getTimeInMillis()).toString());
            // Uses the foreground activity when there is one, because LogoutTask shows its
            // progress dialog only for an Activity context.
            Activity activity = netHelper.getCurrentActivity();
            if (activity != null) {
                logout(activity, true);
            } else {
                logout(true);
            }
        }

        @Override
        public void onTick(long millisElapsed) {
            uptimeObservable.setUptime(millisElapsed);

            int pt = AccountInfo.getAccount(SuperWifiApplication.this).getPoints();
            boolean isEmpty = TextUtils.isEmpty(VelviliaPreferences.getString2(SuperWifiApplication.this, "toastMin"));
            // Example: with 7 points and no "toastMin" marker, the toast shows and the marker is
            // written, so later ticks skip it while the marker stays set.
            if (pt < 10 && isEmpty) {
                VelviliaPreferences.putString(SuperWifiApplication.this, "toastMin", "toastMin");
                netHelper.showToast(getString(R.string.login_succeed_time_message, pt));
            }
        }
    }

    /*
     * Wifi扫描handler
     */
    private class ScanHandler extends Handler {
        private int scanRetries = 0;

        public ScanHandler(Looper looper) {
            super(looper);
        }

        void scheduleScan() {
            // Keeps repeated scheduling from frequent broadcasts from starting a second, parallel
            // scan loop.
            if (!hasMessages(10)) {
                sendEmptyMessage(10);
            }
        }

        void cancelScan() {
            // cancel any pending scan request
            scanRetries = 0;
            removeMessages(10);
        }

        @Override
        public void handleMessage(Message message) {
            // 10: scan request
            if (message.what == 10) {
                if (wifiManager.startScan()) {
                    scanRetries = 0;
                } else if (++scanRetries >= 3) {
                    scanRetries = 0;
                    Toast.makeText(getApplicationContext(), R.string.wifi_fail_to_scan, Toast.LENGTH_LONG).show();
                    return;
                }
                sendEmptyMessageDelayed(10, 10000L);
            }
        }
    }

    /*
     * Wifi注销任务，包括Portal注销，清空保存的网络，通知
     */
    private class LogoutTask extends RoboAsyncTask<BaseResult> {
        private boolean showToast;
        @Inject
        PortalClient portalService;
        @Inject
        WifiAppUtils netHelper;
        private String sessionId;
        private String ssid;

        public LogoutTask(Context context, String sessionId, boolean showToast, String ssid) {
            super(context);
            this.showToast = showToast;
            this.sessionId = sessionId;
            this.ssid = ssid;
            LogUtil.info(logTag, "at ssid:" + ssid);
        }

        @Override
        protected void onPreExecute() {
            // logout(boolean) passes the application itself, so that path never shows a dialog.
            if (context instanceof Activity) {
                logoutDialog = new LoadingDialogBuilder(context)
                        .setTitle(getString(R.string.logout_dialog_message)).build();
                logoutDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        LogUtil.debug(logTag, "有可能是取消");
                    }
                });
                logoutDialog.show();
            } else {
                logoutDialog = null;
            }
        }

        @Override
        public BaseResult call() throws Exception {
            LogUtil.debug(logTag, "service.aend call");
            // Runs on the task's background thread; the session id and the current time in
            // milliseconds are sent.
            return portalService.endSession(sessionId, System.currentTimeMillis());
        }

        @Override
        protected void onSuccess(BaseResult br) throws Exception {
            onLogoutResult(br);
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            super.onException(e);
            if (logoutDialog != null && logoutDialog.isShowing()) {
                logoutDialog.dismiss();
            }
            logoutInProgress.set(false);
        }

        protected void onLogoutResult(BaseResult br) throws Exception {
            // On success the returned data is parsed for the new points balance. The stored
            // session id is cleared only if it still equals this task's id, so a newer session
            // keeps its own id. Any parse error is logged and the rest of the cleanup continues.
            if (br.isOk()) {
                LogUtil.debug(logTag, "service.aend success");
                MobclickAgent.onEvent(context, "wifi_aend");
                try {
                    // The cast fails for data that is not a JSON object; that exception is caught
                    // below.
                    JSONObject json = (JSONObject) new JSONTokener(br.getData()).nextValue();
                    int pt = json.optInt("pt", 0);
                    AccountInfo.putInt(context, "pt", pt);
                    String csid = AccountInfo.getAccount(context).getSessionId();
                    if (sessionId.equals(csid)) {
                        AccountInfo.putString(context, "sid", "");
                    } else {
                        LogUtil.error(logTag, "aend:sid不一置");
                    }
                } catch (Exception e) {
                    LogUtil.error(logTag, "AendTask", e);
                }
            } else {
                LogUtil.error(logTag, "service.aend fail");
                Toast.makeText(context, getString(R.string.net_error, "6,0"), Toast.LENGTH_LONG).show();
                MobclickAgent.onEvent(context, "wifi_aend_fail");
            }
            // Without the error flag, the logout URL is chosen by SSID. The portal stage runs only
            // if the device is on the app's Wi-Fi and a URL is stored, and it takes over the
            // dialog, toasts and guard release. Otherwise all of that finishes here.
            if(!isBaiduError()){
            	SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(context);
            	String lurl = null;
            	if("CMCC".equals(ssid)) {
            		lurl = pre.getString("cmcc_lurl","");
            	}else if("ChinaNet".equals(ssid)) {
            		lurl = pre.getString("chinanet_lurl","");
            	}else {
            		LogUtil.error(logTag, "wifi type is null");
            	}
            	if(netHelper.isConnectedToAppWifi() && !TextUtils.isEmpty(lurl)) {
            		new WifiLogoutTask(context,lurl, sessionId, ssid).execute();
            	}else {
            		clearSavedNetwork(context);
                    if (logoutDialog != null && logoutDialog.isShowing()) {
                        logoutDialog.dismiss();
                    }
                    if (showToast) {
                        if (br.isOk()) {
                            netHelper.showToast(getString(R.string.logout_succeed_message), 150);
                        } else {
                            netHelper.showToast(getString(R.string.logout_failed_message), 150);
                        }
                    }
                    logoutInProgress.set(false);
            	}
            }else {
            	clearSavedNetwork(context);
            	if (logoutDialog != null && logoutDialog.isShowing()) {
            		logoutDialog.dismiss();
            	}
            	logoutInProgress.set(false);
            }
        }
    }

    /**
     * portal注销
     *
     */
    public class WifiLogoutTask extends RoboAsyncTask<BaseResult> {
        String lurl;
        @Inject
        PortalClient portalService;
        String sessionId;
        String ssid;
        @Inject
        WifiAppUtils netHelper;

        public WifiLogoutTask(Context context, String lurl, String sessionId, String ssid) {
            super(context);
            this.lurl = lurl;
            this.sessionId = sessionId;
            this.ssid = ssid;
        }

        @Override
        public BaseResult call() throws Exception {
            LogUtil.info(logTag, "wo ssid:" + ssid);
            // Any ssid other than the string compared here goes to cmccLogout, including an empty
            // one.
            return "ChinaNet".equals(ssid) ? portalService.chinanetLogout(lurl) : portalService.cmccLogout(lurl);
        }

        @Override
        protected void onSuccess(BaseResult br) throws Exception {
            onLogoutResult(br);
        }

        /**
         * Clearing the saved network and this SSID's URL and cookie happens before the result is
         * checked, so even a failed logout forgets them.
         */
        protected void onLogoutResult(BaseResult br) throws Exception {
            clearSavedNetwork(context);
            if("CMCC".equals(ssid)) {
            	PreferenceManager.getDefaultSharedPreferences(context).edit().putString("cmcc_lurl", "").commit();
            	PreferenceManager.getDefaultSharedPreferences(context).edit().putString("cmcc_cookie", "").commit();
            }else if("ChinaNet".equals(ssid)) {
            	PreferenceManager.getDefaultSharedPreferences(context).edit().putString("chinanet_lurl", "").commit();
            	PreferenceManager.getDefaultSharedPreferences(context).edit().putString("chinanet_cookie", "").commit();
            }else {
        		LogUtil.error(logTag, "wifi type is null");
        	}
            if (logoutDialog != null && logoutDialog.isShowing()) {
                logoutDialog.dismiss();
            }
            if (br.isOk()) {
                MobclickAgent.onEvent(context, "wifi_logout");
                AccountInfo.putString(context, "sid", "");
                boolean als = AccountInfo.getAccount(context).isAutoLogin();
                if (als) {
                    // On success a type-30 record is always written, and a type-20 record is added
                    // only when auto login is on; failures write both.
                    logEvent(sessionId, br.getErrorType(), br.getErrorMessage(), 20);
                }
                logEvent(sessionId, "offline_succeed", br.getData(), 30);
                netHelper.showToast(getString(R.string.logout_succeed_message), 150);
            } else {
                MobclickAgent.onEvent(context, "wifi_logout_fail");
                netHelper.showToast(getString(R.string.logout_failed_message), 150);
                logEvent(sessionId, br.getErrorType(), br.getData(), 30);
                logEvent(sessionId, br.getErrorType(), br.getErrorMessage(), 20);
            }
            logoutInProgress.set(false);
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            LogUtil.error(logTag, "WifiLoginTask-onException");
            clearSavedNetwork(context);
            if("CMCC".equals(ssid)) {
            	PreferenceManager.getDefaultSharedPreferences(context).edit().putString("cmcc_lurl", "").commit();
            	PreferenceManager.getDefaultSharedPreferences(context).edit().putString("cmcc_cookie", "").commit();
            }else if("ChinaNet".equals(ssid)) {
            	PreferenceManager.getDefaultSharedPreferences(context).edit().putString("chinanet_lurl", "").commit();
            	PreferenceManager.getDefaultSharedPreferences(context).edit().putString("chinanet_cookie", "").commit();
            }else {
        		LogUtil.error(logTag, "wifi type is null");
        	}
            if (logoutDialog != null && logoutDialog.isShowing()) {
                logoutDialog.dismiss();
            }
            MobclickAgent.onEvent(context, "wifi_logout_fail");
            netHelper.showToast(getString(R.string.logout_failed_message), 150);
            logEvent(sessionId, "wifiLogout_exception", WifiAppUtils.stackTraceToString(e), 30);
            logEvent(sessionId, "wifiLogout_exception", WifiAppUtils.stackTraceToString(e), 20);
            logoutInProgress.set(false);
        }

        /**
         * Does the same cleanup as onException, under throwable event names.
         */
        @Override
        protected void onThrowable(Throwable t) throws RuntimeException {
            LogUtil.error(logTag, "WifiLoginTask-onThrowable");
            clearSavedNetwork(context);
            if("CMCC".equals(ssid)) {
            	PreferenceManager.getDefaultSharedPreferences(context).edit().putString("cmcc_lurl", "").commit();
            	PreferenceManager.getDefaultSharedPreferences(context).edit().putString("cmcc_cookie", "").commit();
            }else if("ChinaNet".equals(ssid)) {
            	PreferenceManager.getDefaultSharedPreferences(context).edit().putString("chinanet_lurl", "").commit();
            	PreferenceManager.getDefaultSharedPreferences(context).edit().putString("chinanet_cookie", "").commit();
            }else {
        		LogUtil.error(logTag, "wifi type is null");
        	}
            if (logoutDialog != null && logoutDialog.isShowing()) {
                logoutDialog.dismiss();
            }
            MobclickAgent.onEvent(context, "wifi_logout_fail");
            netHelper.showToast(getString(R.string.logout_failed_message), 150);
            logEvent(sessionId, "wifiLogout_throwable", WifiAppUtils.stackTraceToString(t), 30);
            logEvent(sessionId, "wifiLogout_throwable", WifiAppUtils.stackTraceToString(t), 20);
            logoutInProgress.set(false);
        }

        /**
         * Runs after every outcome of this task, so the LOGOUT broadcast is sent whether the
         * portal call worked or not.
         */
        @Override
        protected void onFinally() throws RuntimeException {
            sendBroadcast(new Intent("android.net.wifi.SUPER_WIFI_STATE_LOGOUT"));
        }
    }

    public void logEvent(String sessionId, String ftype, String fstr, int what) {
        logEvent(sessionId, ftype, fstr, null, what);
    }

    /**
     * Null or empty session id, type, text and redirect URL all become empty strings, so none of
     * these fields is stored as null. LogUploadService is started after every insert.
     */
    public void logEvent(String sessionId, String ftype, String fstr, String rurl, int what) {
        LogUtil.debug(logTag, String.format("send ftype %s what %s", ftype, what));
        String sid = sessionId;
        if (WifiAppUtils.isEmptyOrNull(sessionId)) {
            sid = "";
        }
        String type = ftype;
        if (TextUtils.isEmpty(ftype)) {
            type = "";
        }
        String str = fstr;
        if (TextUtils.isEmpty(fstr)) {
            str = "";
        }
        String ru = rurl;
        if (TextUtils.isEmpty(rurl)) {
            ru = "";
        }
        FailLog log = new FailLog();
        log.setSsid(sid);
        log.setEncryptType(type);
        log.setPassword(str);
        log.setType(what);
        log.setCreatedTime(System.currentTimeMillis());
        log.setRedirectUrl(ru);
        FailLogStore.insertLog(this, log);

        Intent uploadIntent = new Intent(this, LogUploadService.class);
        startService(uploadIntent);
    }

    public boolean isCheckUpdate() {
        return checkUpdate;
    }

    public void setCheckUpdate(boolean checkUpdate) {
        this.checkUpdate = checkUpdate;
    }

    public boolean isBaiduError() {
        return baiduError;
    }

    public void setBaiduError(boolean baiduError) {
        this.baiduError = baiduError;
    }

    public boolean isCover() {
        return cover;
    }

    public void setCover(boolean cover) {
        this.cover = cover;
    }

    public boolean isShowNotification() {
        return showNotification;
    }

    public void setShowNotification(boolean showNotification) {
        this.showNotification = showNotification;
    }

    public int getWiFiErrorCount() {
        return wiFiErrorCount;
    }

    public void setWiFiErrorCount(int wiFiErrorCount) {
        this.wiFiErrorCount = wiFiErrorCount;
    }

    public void incrementWiFiErrorCount() {
        wiFiErrorCount++;
    }

    /**
     * Below API 8 this turns off HTTP keep-alive for the platform's URL connections; later
     * versions keep the default.
     */
    private void configureHttpKeepAlive() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * LOGINING counts as logged in here. Before any state is set the field is null, so all three
     * checks return false.
     */
    public boolean isLoggedIn() {
        synchronized (this) {
            return loginState == LoginState.LOGINED || loginState == LoginState.LOGINING;
        }
    }

    public boolean isLoggingIn() {
        synchronized (this) {
            return loginState == LoginState.LOGINING;
        }
    }

    public boolean isLoggedInOnly() {
        synchronized (this) {
            return loginState == LoginState.LOGINED;
        }
    }

    public void setLoginState(LoginState loginState) {
        this.loginState = loginState;
    }

    public enum LoginState {
        LOGINING,
        LOGINED,
        UNKNOWN
    }

    /**
     * Holds the last elapsed session time. Each set notifies observers without an argument, so
     * they read getUptime.
     */
    public class UptimeObservable extends Observable {
        private long uptimeMillis = 0;

        public long getUptime() {
            return uptimeMillis;
        }

        public void setUptime(long uptimeMillis) {
            this.uptimeMillis = uptimeMillis;
            // Observable skips notifyObservers unless setChanged was called first.
            setChanged();
            notifyObservers();
        }
    }

    public StringBuffer getWifiFailedBuffer() {
        return wifiFailedBuffer;
    }

    public void setWifiFailedBuffer(StringBuffer wifiFailedBuffer) {
        this.wifiFailedBuffer = wifiFailedBuffer;
    }

    /**
     * Returns null when the list is empty. The point itself is shared, not copied.
     */
    public WifiAccessPoint getSelectedAccessPoint() {
        synchronized (accessPoints) {// 需要在连接WIFI类同步
            return accessPoints.size() > 0 ? accessPoints.get(0) : null;
        }
    }

    /**
     * Each point gives id, ssid, bssid and rssi; a point whose JSON fails is logged and left out.
     */
    public JSONArray getAccessPointsJson() {
        JSONArray apsJson = new JSONArray();
        synchronized (accessPoints) {//转json需要同步
            for (WifiAccessPoint accessPoint : accessPoints) {
                try {
                    JSONObject apJson = new JSONObject();
                    apJson.put("id", accessPoint.networkId);
                    apJson.put("ssid", accessPoint.ssid);
                    apJson.put("bssid", accessPoint.bssid);
                    apJson.put("rssi", accessPoint.signalLevel);
                    apsJson.put(apJson);
                } catch (JSONException e) {
                    LogUtil.error(logTag, e.getMessage(), e);
                }
            }
        }
        return apsJson;
    }

    /**
     * Set once the list of access points has been sent to the log.
     */
    public boolean wifiListLogged;

    /**
     * A copy of the access points, for a list that adds rows of its own.
     */
    public List<WifiAccessPoint> getAccessPoints() {
        // A shallow copy, so callers can add or remove rows without touching the shared list, but
        // the WifiAccessPoint objects are shared.
        synchronized (accessPoints) {
            return new ArrayList<WifiAccessPoint>(accessPoints);
        }
    }

    /**
     * Makes the access point with this SSID the selected one, the first of the list.
     */
    public void selectAccessPoint(WifiAccessPoint ap) {
        // Moves the first point with an equal SSID to index 0. With no match the order stays. The
        // next updateAccessPoints re-sorts the list, so this choice lasts only until then.
        synchronized (accessPoints) {
            for (int i = 0; i < accessPoints.size(); i++) {
                if (accessPoints.get(i).ssid.equals(ap.ssid)) {
                    accessPoints.add(0, accessPoints.remove(i));
                    break;
                }
            }
        }
    }

    public void connect(WifiAccessPoint ap) {
        connect(ap, "");
    }

    /**
     * A saved network connects by its network id; an unsaved open or PSK one is added first, a PSK
     * one with this password.
     */
    public void connect(WifiAccessPoint ap, String password) {
        // No networkId check is made here. When toConfiguration returns a configuration it goes to
        // addNetwork; when it returns null the point connects by its stored id.
        WifiConfiguration config = ap.toConfiguration();
        if (config == null) {
            connectNetwork(ap.networkId);
            return;
        }
        if (ap.securityType == WifiAccessPoint.SECURITY_PSK) {
            // The passphrase is stored between double quotes, the form WifiConfiguration uses for
            // an ASCII key; for example, abc123 becomes the same six characters with a quote on
            // each side.
            config.preSharedKey = '"' + password + '"';
        }
        int netid = wifiManager.addNetwork(config);
        // When addNetwork refuses the configuration (-1), nothing further happens and no broadcast
        // is sent.
        if (netid != -1) {
            wifiManager.enableNetwork(netid, false);
            connectNetwork(netid);
        }
    }

    /**
     * Removes the network by id and rebuilds the list; unlike clearSavedNetwork, it leaves the
     * stored "networkId" preference unchanged.
     */
    public void forgetNetwork(Context context, int networkId) {
        wifiManager.removeNetwork(networkId);
        resetNetworkState();
    }
}
