package com.quaderen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import velvilia.plat.util.VelviliaPreferences;

import roboguice.fragment.RoboFragment;
import roboguice.util.RoboAsyncTask;

public class WifiFragment extends RoboFragment implements TabFragment.PageSelectedListener{

	private static final String LOG_TAG = LogUtil.getTag(WifiFragment.class);
	
	private static int tabIndex = 1;
	
	@Inject
	WifiAppUtils wifiHelper;
	@Inject
	PortalClient loginClient;
	@Inject
	WifiManager wifiManager;
	private Activity activity;
	private ListView wifiList;
	
	private RelativeLayout wifiEnableLayout;
	private ImageView wifiEnableIcon;
	private WifiListAdapter adapter;
	private BroadcastReceiver connectedReceiver;
	private BroadcastReceiver loginReceiver;
	private BroadcastReceiver uploadLogReceiver;
	private LoadingDialogBuilder waitDialog;
	private String loginAccount;
	private String loginPassword;
	private String loginLurl;
	private ConnectTimeoutTimer timer;
	private BroadcastReceiver mobileStateReceiver;
	private BroadcastReceiver locationReceiver;
	private ConnectTimeoutTimer mobileTimer;
	private ConnectTimeoutTimer locationTimer;
	private View uptimeView;
    private TimeObserver timeObserver = new TimeObserver();
    private AtomicBoolean loginInProgress = new AtomicBoolean(false);

	public WifiFragment(){
		scanResultFilter.addAction("android.net.wifi.SUPER_SCAN_RESULTS");
		scanResultFilter.addAction("quaderen.intent.action.point.SUCCESS");
		scanResultFilter.addAction("quaderen.intent.action.POINT");
		scanResultFilter.addAction("android.net.wifi.SUPER_WIFI_STATE_ENABLED");
		scanResultFilter.addAction("android.net.wifi.SUPER_WIFI_STATE_DISABLED");
		
		connectedFilter = new IntentFilter();
		connectedFilter.addAction("android.net.wifi.SUPER_WIFI_STATE_CONNECTED");
		connectedFilter.addAction("android.net.wifi.SUPER_WIFI_STATE_DISCONNECTED");
		
		loginFilter = new IntentFilter();
		loginFilter.addAction("quaderen.intent.action.login.SUCCESS");
		loginFilter.addAction("quaderen.intent.action.login.FAIL");
		
		uploadLogFilter = new IntentFilter();
		uploadLogFilter.addAction("quaderen.intent.action.uploadlog.Done");
		
		mobileFilter = new IntentFilter();
		mobileFilter.addAction("android.net.wifi.SUPER_MOBILE_STATE_CONNECTED");
		mobileFilter.addAction("android.net.wifi.SUPER_MOBILE_STATE_DISCONNECTED");
		
		locationFilter = new IntentFilter();
		locationFilter.addAction("quaderen.intent.action.Location");
		
		receiver = (new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handleBroadcast(intent);
			}
		});
    }
	
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.fragment_wifi, container, false);
    	wifiList = (ListView)rootView.findViewById(R.id.wifilist);
    	wifiEnableLayout = (RelativeLayout)rootView.findViewById(R.id.wifi_enable_layout);
    	wifiEnableIcon = (ImageView)wifiEnableLayout.findViewById(R.id.wifi_enable);
    	
    	wifiEnableIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((AnimationDrawable)(wifiEnableIcon.getDrawable())).start();
				wifiManager.setWifiEnabled(true);
			}
		});
    	return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        if (adapter == null) {
        	adapter = new WifiListAdapter(getActivity());
        }
        adapter.setAccessPoints(wifiHelper.getApplication().getAccessPoints());
        wifiList.setAdapter(adapter);
    }
    
    @Override	
    public void onResume() {
    	super.onResume();
    	if (receiver != null) {
    		getActivity().registerReceiver(receiver, scanResultFilter);
    	}
    	MobclickAgent.onPageStart(getClass().getName());
    	wifiHelper.getApplication().addTimeObserver(timeObserver);
    	
    	
    	int state = wifiManager.getWifiState();
    	if (state == WifiManager.WIFI_STATE_DISABLING || state == WifiManager.WIFI_STATE_DISABLED) {
    		wifiList.setVisibility(View.GONE);
    		wifiEnableLayout.setVisibility(View.VISIBLE);
    	} else {
    		wifiList.setVisibility(View.VISIBLE);
    		wifiEnableLayout.setVisibility(View.GONE);
    	}
    	
    	refreshWifiList();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	if (receiver != null) {
    		getActivity().unregisterReceiver(receiver);
    	}
    	MobclickAgent.onPageEnd(getClass().getName());
    	wifiHelper.getApplication().removeTimeObserver(timeObserver);

    }
    
    @Override
    public void onDestroyView() {
		super.onDestroyView();
	}
    
    @Override
    public void onDestroy() {
    	
    	if (connectedReceiver != null) {
    		getActivity().unregisterReceiver(connectedReceiver);
    		connectedReceiver = null;
    	}
    	
    	if (loginReceiver != null) {
    		getActivity().unregisterReceiver(loginReceiver);
    		loginReceiver = null;
    	}
    	if (uploadLogReceiver != null) {
    		getActivity().unregisterReceiver(uploadLogReceiver);
    		uploadLogReceiver = null;
    	}
    	if (mobileStateReceiver != null) {
    		getActivity().unregisterReceiver(mobileStateReceiver);
    		mobileStateReceiver = null;
    	}
    	if (locationReceiver != null) {
    		getActivity().unregisterReceiver(locationReceiver);
    		locationReceiver = null;
    	}
    	// a timeout that fired after this would reach a detached fragment
    	if (timer != null) {
    		timer.cancel();
    		timer = null;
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

	@Override
	public void onPageSelected() {
	}
    
	private void refreshWifiList() {
		if (adapter == null) {
        	adapter = new WifiListAdapter(getActivity());
        }
        adapter.setAccessPoints(wifiHelper.getApplication().getAccessPoints());
	}
	
	private void handleBroadcast(Intent intent) {
		String action = intent.getAction();
		if ("android.net.wifi.SUPER_SCAN_RESULTS".equals(action) || "quaderen.intent.action.point.SUCCESS".equals(action)) {
			refreshWifiList();
		} else if ("android.net.wifi.SUPER_WIFI_STATE_ENABLED".equals(action)) {
			wifiList.setVisibility(View.VISIBLE);
			wifiEnableLayout.setVisibility(View.GONE);
			
			((AnimationDrawable)(wifiEnableIcon.getDrawable())).stop();
			
			wifiEnableIcon.setImageDrawable(null);
			wifiEnableIcon.setImageResource(R.drawable.wifi_connecting_animation);
			
		} else if ("android.net.wifi.SUPER_WIFI_STATE_DISABLED".equals(action)) {
			wifiList.setVisibility(View.GONE);
			wifiEnableLayout.setVisibility(View.VISIBLE);
		} else if ("android.net.wifi.SUPER_WIFI_STATE_CONNECTED".equals(action)) {
			if (connectedReceiver != null) {
				wifiHelper.getApplication().setWifiFailedBuffer(null);
				getActivity().unregisterReceiver(connectedReceiver);
				connectedReceiver = null;
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				wifiHelper.getApplication().setWiFiErrorCount(0);
				
				String ssid = wifiHelper.getApplication().getSelectedAccessPoint().ssid;
    			if (TextUtils.isEmpty(ssid)) {
    				ssid = wifiHelper.getSsid();
    			}
				new LoginTask(getActivity(), ssid).execute();
			} else {
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
			}
		} else if ("android.net.wifi.SUPER_WIFI_STATE_DISCONNECTED".equals(action)) {
			if (connectedReceiver != null) {
				getActivity().unregisterReceiver(connectedReceiver);
				connectedReceiver = null;
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				if (wifiHelper.isConnectedToAppWifi()) {
					MobclickAgent.onEvent(getActivity(), "wifi_connect_retry");
					wifiHelper.getApplication().setWiFiErrorCount(0);
					new LoginTask(getActivity(), wifiHelper.getSsid()).execute();
				} else {
					if (waitDialog != null && waitDialog.isShowing()) {
						waitDialog.dismiss();
					}
					wifiHelper.getApplication().incrementWiFiErrorCount();
					if (wifiHelper.getApplication().getWiFiErrorCount() < 3) {
						wifiHelper.showToast(getString(R.string.connect_failed_toast));
					} else {
						wifiHelper.getApplication().setWiFiErrorCount(0);
						wifiHelper.showToast(getString(R.string.connect_error_toast));
					}
					wifiHelper.getApplication().clearSavedNetwork(getActivity());
				
					LogUtil.debug(LOG_TAG, "wifi_failed");
					final AccountInfo account = AccountInfo.getAccount(getActivity());
	    			String sid = account.getSessionId();
	    			if (!TextUtils.isEmpty(sid)) {
	    				wifiHelper.getApplication().logEvent(sid, "wifi_failed", "", 30);
	    				if (account.isAutoLogin()) {
	    					wifiHelper.getApplication().logEvent(sid, "wifi_failed", wifiHelper.getApplication().getWifiFailedBuffer().toString(), 20);
	    				}
	    			}
	    			
	    			wifiHelper.getApplication().setWifiFailedBuffer(null);
	    			WifiAccessPoint.resetPrefixes();
				}
			} else {
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
			}
		} else if ("quaderen.intent.action.login.SUCCESS".equals(action)) {
			loginInProgress.set(false);
			uploadLogsIfNeeded();
			LogUtil.debug(LOG_TAG, "quaderen.intent.action.login.SUCCESS");
		} else if ("quaderen.intent.action.login.FAIL".equals(action)) {
			loginInProgress.set(false);
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			android.widget.Toast.makeText(getActivity(), getActivity().getString(R.string.net_error, "9,1"), android.widget.Toast.LENGTH_LONG).show();
			
			LogUtil.debug(LOG_TAG, "quaderen.intent.action.login.FAIL");
		} else if ("quaderen.intent.action.uploadlog.Done".equals(action)) {
			if (uploadLogReceiver != null) {
				getActivity().unregisterReceiver(uploadLogReceiver);
				uploadLogReceiver = null;
				startLocationUpdates();
			}
		} else if ("android.net.wifi.SUPER_MOBILE_STATE_CONNECTED".equals(action)) {
			if (mobileStateReceiver != null) {
				getActivity().unregisterReceiver(mobileStateReceiver);
				mobileStateReceiver = null;
				
				if (mobileTimer != null) {
					mobileTimer.cancel();
					mobileTimer = null;
				}
				startLoginFlow();
			} else {
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
			}
			LogUtil.debug(LOG_TAG, "android.net.wifi.SUPER_MOBILE_STATE_CONNECTED");
		} else if ("android.net.wifi.SUPER_MOBILE_STATE_DISCONNECTED".equals(action)) {
			if (mobileStateReceiver != null) {
				getActivity().unregisterReceiver(mobileStateReceiver);
				mobileStateReceiver = null;
				
				if (mobileTimer != null) {
					mobileTimer.cancel();
					mobileTimer = null;
				}
				
				
                new RoboAsyncTask<Boolean>(getActivity()) {

                	@Override
                    public Boolean call() throws Exception {
            			return checkConnected();
            		}
            		
                	@Override
                	protected void onSuccess(Boolean isConnected) throws Exception {
            			handleConnected(isConnected);
            		}
            		
            		public Boolean checkConnected() throws Exception {
            			return loginClient.isConnected();
            		}
            		
                    protected void handleConnected(Boolean isConnected) throws Exception {
        				if (isConnected) {
        					startLoginFlow();
        					LogUtil.error(LOG_TAG, "startAget");
        				} else {
        					LogUtil.error(LOG_TAG, "not isConnected");
        					loginInProgress.set(false);
        					if (waitDialog != null && waitDialog.isShowing()) {
        						waitDialog.dismiss();
        					}
        					android.widget.Toast.makeText(getActivity(), R.string.gprs_message_error,  android.widget.Toast.LENGTH_LONG).show();
        					
        					// mobile data was switched on by this app, so switch it off again
        					if (VelviliaPreferences.getBoolean(getActivity(), "open_gprs")) {
        						try {
        							setMobileDataEnabled(getActivity(), false);
                				} catch (Exception e) {
                					LogUtil.error(LOG_TAG, e.getMessage(), e);
                				}
                				VelviliaPreferences.remove(getActivity(), "open_gprs");
        					}
        				}
        			}

                }.execute();
			} else {
				loginInProgress.set(false);
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
			}
			LogUtil.debug(LOG_TAG, "android.net.wifi.SUPER_MOBILE_STATE_DISCONNECTED");
		} else if ("quaderen.intent.action.Location".equals(action)) {
			LogUtil.debug(LOG_TAG, "quaderen.intent.action.Location");
			if (wifiHelper.getApplication().locationClient.isStarted()) {
				wifiHelper.getApplication().locationClient.stop();
			}
			if (locationReceiver != null) {
				getActivity().unregisterReceiver(locationReceiver);
				locationReceiver = null;
				if (locationTimer != null) {
					locationTimer.cancel();
					locationTimer = null;
				}
			}
			
			WifiAccessPoint ap = wifiHelper.getApplication().getSelectedAccessPoint();
			JSONArray array = wifiHelper.getApplication().getAccessPointsJson();
    		if (array.length() <= 0) {
    			LogUtil.error(LOG_TAG, "aget mSelected is null");
    			if (wifiHelper.getApplication().getWifiFailedBuffer() != null) {
					wifiHelper.getApplication().getWifiFailedBuffer().append("aget AccessPoint is null");
				}
    			getActivity().sendBroadcast(new Intent("android.net.wifi.SUPER_WIFI_STATE_DISCONNECTED"));
    		} else {
    			new AgetTask(getActivity(), array, ap).execute();
    		}
		
		} else if ("quaderen.intent.action.POINT".equals(action)) {
			refreshWifiList();
		}
	}
	
	private final IntentFilter scanResultFilter = new IntentFilter();
	private IntentFilter connectedFilter;
	private IntentFilter loginFilter;
	private IntentFilter uploadLogFilter;
	private IntentFilter mobileFilter;
	private IntentFilter locationFilter;
	private BroadcastReceiver receiver;
	
	private void connectWifi() {
		if (!loginInProgress.get()) {
			loginInProgress.set(true);
		
			boolean isWifiActive = wifiHelper.isWifiConnected();
			boolean toggleMobile = isMobileDataEnabled();
			List<WifiConfiguration> configs =wifiManager.getConfiguredNetworks();
			if (configs != null) {
				
				for(WifiConfiguration config:configs){
					WifiAccessPoint accessPoint = new WifiAccessPoint(config);
					if(accessPoint.isPrefixAllowed()){
						wifiManager.removeNetwork(config.networkId);
					}else{
						wifiManager.disableNetwork(config.networkId);
					}
				}
				wifiManager.saveConfiguration();
			}
			
			if (!isWifiActive && toggleMobile) {
				startLoginFlow();
			} else {
				if (mobileStateReceiver == null) {
					mobileStateReceiver = new BroadcastReceiver(){
			        	@Override
			        	public void onReceive(Context context, Intent intent) {
			        		handleBroadcast(intent);
			        	}
			        };
			        getActivity().registerReceiver(mobileStateReceiver, mobileFilter);
				}
				
		        
		        if (waitDialog == null) {
					waitDialog = new LoadingDialogBuilder(getActivity()).setTitle(getString(R.string.mobile_dialog_message)).build();
					waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							LogUtil.debug(LOG_TAG, "有可能是取消");
						}
					});
				} else {
					waitDialog.setTitle(getString(R.string.mobile_dialog_message));
				}
				waitDialog.show();
				
				mobileTimer = new ConnectTimeoutTimer(60 * 1000, 60 * 1000, "android.net.wifi.SUPER_MOBILE_STATE_DISCONNECTED");
				mobileTimer.start();
			}
			
			if (!toggleMobile) {
				try {
					setMobileDataEnabled(getActivity(), true);
				} catch (Exception e) {
					LogUtil.error(LOG_TAG, e.getMessage(), e);
					Toast.makeText(getActivity(), R.string.gprs_message_error,  android.widget.Toast.LENGTH_LONG).show();
	                loginInProgress.set(false);
				}
				
				VelviliaPreferences.putBoolean(getActivity(), "open_gprs", true);
			}
		}
	}
	
	private void startLoginFlow() {
		if (waitDialog == null) {
			waitDialog = new LoadingDialogBuilder(getActivity()).setTitle(getString(R.string.aget_request_dialog_message)).build();
			waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					LogUtil.debug(LOG_TAG, "有可能是取消");
				}
			});
		} else {
			waitDialog.setTitle(getString(R.string.aget_request_dialog_message));
		}
		waitDialog.show();
		MobclickAgent.onEvent(getActivity(), "wifi_start");
		
		if (loginReceiver == null) {
			loginReceiver = new BroadcastReceiver(){
	        	@Override
	        	public void onReceive(Context context, Intent intent) {
	        		handleBroadcast(intent);
	        	}
	        };
	        getActivity().registerReceiver(loginReceiver, loginFilter);
		}
        if (wifiHelper.getApplication().isLoggedInOnly()) {
        	uploadLogsIfNeeded();
        } else if (!wifiHelper.getApplication().isLoggingIn()) {
			wifiHelper.getApplication().setLoginState(SuperWifiApplication.LoginState.LOGINING);
        	new AuthTask(getActivity()).execute();
        }
	}
	
	private void uploadLogsIfNeeded() {
		if (FailLogStore.getCount(getActivity()) > 0) {
			if (uploadLogReceiver == null) {
				uploadLogReceiver = new BroadcastReceiver(){
		        	@Override
		        	public void onReceive(Context context, Intent intent) {
		        		handleBroadcast(intent);
		        	}
		        };
		        getActivity().registerReceiver(uploadLogReceiver, uploadLogFilter);
		        
		        Intent t = new Intent(getActivity(), LogUploadService.class);
        		getActivity().startService(t);
			}
		} else {
			startLocationUpdates();
		}
	}
	
	private void startLocationUpdates() {
		LogUtil.debug(LOG_TAG, "getLocation");
		if (locationReceiver == null) {
			locationReceiver = new BroadcastReceiver(){
	        	@Override
	        	public void onReceive(Context context, Intent intent) {
	        		handleBroadcast(intent);
	        	}
	        };
	        getActivity().registerReceiver(locationReceiver, locationFilter);
		}
        locationTimer = new ConnectTimeoutTimer(20 * 1000, 20 * 1000, "quaderen.intent.action.Location");
        locationTimer.start();
        
    	wifiHelper.getApplication().locationJson = null;
    	wifiHelper.getApplication().locationClient.start();
    			
	}
	
	public void showNoticeDialog(final Activity mActivity, String title, String msg, final String newurl, boolean html) {
		final AlertDialog dlg = new AlertDialog.Builder(mActivity).create();
		dlg.setCanceledOnTouchOutside(false);
		try {
			dlg.show();
		} catch (Exception e) {
			LogUtil.error(LOG_TAG, e.getMessage(), e);
		}
		
		
		Window window = dlg.getWindow();
		
		window.setContentView(R.layout.activity_dlg);

		TextView t = (TextView)window.findViewById(R.id.activity_title);
		t.setText(title);
		
		TextView message = (TextView)window.findViewById(R.id.activity_message);
		if (html) {
			message.setText(Html.fromHtml(msg));
			message.setMovementMethod(LinkMovementMethod.getInstance());
			CharSequence text = message.getText();
			 if (text instanceof Spannable) {
				 int end = text.length();
	           Spannable sp = (Spannable) message.getText();
	           URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
	           SpannableStringBuilder style = new SpannableStringBuilder(text);
	           style.clearSpans();// should clear old spans
	           for(URLSpan url : urls){
	        	   WifiAppUtils.DialogUrlSpan myURLSpan = new WifiAppUtils.DialogUrlSpan(mActivity, dlg, url.getURL());
	               style.setSpan(myURLSpan, sp.getSpanStart(url),
	               sp.getSpanEnd(url),
	               Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	           }
	           message.setText(style);
			 }
		} else {
			message.setText(msg);
		}
		
		final Button gotit = (Button)window.findViewById(R.id.gotit);
		gotit.setText("知道了");
		gotit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		
		Button action = (Button)window.findViewById(R.id.action);
		if (TextUtils.isEmpty(newurl)) {
			action.setText("加超贝");
			action.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dlg.dismiss();
					MobclickAgent.onEvent(getActivity(), "connected_getcb");
					
					((FragmentChangeActivity) getActivity()).switchContent(AppsFragment.newInstance());
				}
			});
		} else {
			action.setText("升级");
			action.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dlg.dismiss();
					new UpdateTask(mActivity, newurl).execute();
				}
			});
		}
	}
	
	// Reads the hidden mobile data flag through reflection; assumes enabled when it cannot be read.
	public boolean isMobileDataEnabled() {
        try {
            ConnectivityManager connMgr = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            Field iConMgrField = Class.forName(connMgr.getClass().getName()).getDeclaredField("mService");
            iConMgrField.setAccessible(true);
            Object iConMgr = iConMgrField.get(connMgr);
            Class<?> iConMgrClass = Class.forName(iConMgr.getClass().getName());
            Method getMobileDataEnabledMethod = iConMgrClass.getDeclaredMethod("getMobileDataEnabled");
            getMobileDataEnabledMethod.setAccessible(true);
            return (Boolean)getMobileDataEnabledMethod.invoke(iConMgr);
        } catch (ClassNotFoundException e) {
        	LogUtil.error(LOG_TAG, e.getMessage(), e);
        } catch (NoSuchFieldException e) {
        	LogUtil.error(LOG_TAG, e.getMessage(), e);
        } catch (SecurityException e) {
        	LogUtil.error(LOG_TAG, e.getMessage(), e);
        } catch (NoSuchMethodException e) {
        	LogUtil.error(LOG_TAG, e.getMessage(), e);
        } catch (IllegalArgumentException e) {
        	LogUtil.error(LOG_TAG, e.getMessage(), e);
        } catch (IllegalAccessException e) {
        	LogUtil.error(LOG_TAG, e.getMessage(), e);
        } catch (InvocationTargetException e) {
        	LogUtil.error(LOG_TAG, e.getMessage(), e);
        }
        return true;
    }
	
    // Switches mobile data through the hidden connectivity service method.
    public static void setMobileDataEnabled(Context context, boolean enabled) throws Exception {
        ConnectivityManager conman = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Class<?> conmanClass = Class.forName(conman.getClass().getName());
        Field iConnectivityManagerField = conmanClass.getDeclaredField("mService");
        iConnectivityManagerField.setAccessible(true);
        Object iConnectivityManager = iConnectivityManagerField.get(conman);
        Class<?> iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
        Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
        setMobileDataEnabledMethod.setAccessible(true);

        setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
    }
	
    private String buildWifiListLog(List<WifiAccessPoint> accessPoints) {
    	StringBuffer strbuffer = new StringBuffer();
    	for(WifiAccessPoint ap : accessPoints) {
    		if (ap.type != WifiListAdapter.TYPE_OPERATOR_HEADER && ap.type != WifiListAdapter.TYPE_OTHER_HEADER) {
    			strbuffer.append("|ssid:"+ap.ssid +"|bssid:"+ ap.bssid +"|mRssi:"+ ap.signalLevel+"|security:"+ap.securityType+"\n");
    		}
    	}
    	return strbuffer.toString();
    }
    
	private String twoDigits(int n) {
        return (n>=10) ? String.valueOf(n) : "0" + String.valueOf(n);
    }
    
    private String formatDuration(long t) {  
        int s = (int) (t % 60);
        int m = (int) (t / 60 % 60);
        int h = (int) (t / 3600);
        return h+":"+twoDigits(m)+":"+twoDigits(s);
    }
    
    void updateUptime(long millis) {
    	if (wifiHelper.getApplication().isCountingDown()) {
	        String mUptime;
	        
	        if (wifiHelper.getApplication().isBaiduError()) {
	        	mUptime = String.format(
	                    activity.getString(R.string.uptime_baidu), formatDuration(millis / 1000));
	        } else {
	        	mUptime = String.format(
	                    activity.getString(R.string.uptime), formatDuration(millis / 1000));
	        }
	        
	        
	        if (uptimeView != null) {
	        	((TextView)uptimeView).setText(mUptime);
	        }
	        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("connecttime", mUptime).commit();
    	}
    }
    
    


    class TimeObserver implements Observer {
    	@Override
    	public void update(Observable timeObserable, Object data){
    	    if (!wifiHelper.getApplication().isBaiduError()) {
    			long time = ((SuperWifiApplication.UptimeObservable) timeObserable).getUptime() / 1000;
    			if (time % 60 == 0) {
					int pt = VelviliaPreferences.getInt2(activity, "pt") - (int)(time / 60);
					if (pt < 0) {
						pt = 0;
					}
					AccountInfo.putInt(activity, "pt", pt);
					activity.sendBroadcast(new Intent("quaderen.intent.action.POINT"));
    			}
    		}
        	updateUptime(((SuperWifiApplication.UptimeObservable) timeObserable).getUptime());
    	}
    }
    
    
    class UpdateTask extends RoboAsyncTask<String> {
		
		@Inject
		PortalClient connector;
		public final String apkPath = VelviliaPreferences.getString2(getActivity(), "download_path") + "/quaderen_update.apk";
		private String downloadUrl;
		
		@Override
        public String call() throws Exception {
            return downloadApk();
        }

		@Override
    	protected void onSuccess(String result) throws Exception{
    		installApk(result);
    	}
		

    	public UpdateTask(Context context, String newurl) {
			super(context);
			downloadUrl = newurl;
		}

		public String downloadApk() throws Exception {	  
		  String resultPath = null; 
	      InputStream is = null;
	      FileOutputStream fos = null;
	      try {
	         URL url = new URL(downloadUrl);
	         URLConnection conn = url.openConnection();
	         conn.connect();
	         is = conn.getInputStream();       
	         if (is != null) {
	        	 File file = new File(apkPath);
		         if(file.exists()){
	               file.delete();
	            }			         
	            fos = new FileOutputStream(file);
	            byte[] buf = new byte[1024];
	            int numread = 0;
				while (true) {
					numread = is.read(buf);
					if (numread == -1) {
						break;
					}
					fos.write(buf, 0, numread);
				}
	            resultPath = apkPath;
	         }	         
	      }catch(MalformedURLException e){
	        LogUtil.error(LOG_TAG, e.getMessage(), e);
	        return resultPath;
	      }catch(IOException e){
	        LogUtil.error(LOG_TAG, e.getMessage(), e);
	        return resultPath;
	      }finally{
	         try {
	            if(is != null){
	               is.close();
	            }
	            if (fos != null) {
	            	fos.close();
	            }
	         } catch (IOException e) {
	        	 LogUtil.error(LOG_TAG, e.getMessage(), e);
	         }
	      }
	      return resultPath;
		}
		
		@Override
		protected void onPreExecute() {
			Toast.makeText(context, R.string.download_start, Toast.LENGTH_LONG).show();
		 }
		
		protected void installApk(String result) throws Exception {
			try {
				if (result != null) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.setDataAndType(Uri.parse("file://"+apkPath), "application/vnd.android.package-archive");
					getActivity().startActivity(i);
				} else {
					Toast.makeText(context, R.string.download_exp, Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				LogUtil.error(LOG_TAG, e.getMessage(), e);
			}
		}
	} 

    
	public class AuthTask extends RoboAsyncTask<BaseResult> {
		
		BaseResult result;
		
		@Override
		public BaseResult call() throws Exception {
			return fetchAuth();
		}

		@Override
		public void onSuccess(final BaseResult result) throws Exception {
			handleAuthResponse(result);
		}

		protected AuthTask(Context context) {
			super(context);
		}

		public BaseResult fetchAuth() throws Exception {
			return result = loginClient.login();
		}

		public void handleAuthResponse(BaseResult br) throws Exception {
			if (br.handleResult(wifiHelper.getCurrentActivity(), "9,0")) {
				JSONObject j = (JSONObject)new JSONTokener(br.getData()).nextValue();
				AccountInfo.putString(context, "sec", j.optString("sec", ""));
				AccountInfo.putString(context, "uid", j.optString("uid", ""));
				AccountInfo.putString(context, "tk", j.optString("tk", ""));
				AccountInfo.putString(context, "tsina", j.optString("tsina", ""));
				AccountInfo.putString(context, "tqq", j.optString("tqq", ""));
				AccountInfo.putInt(context, "pt", j.optInt("pt", 0));
				AccountInfo.putInt(context, "cb", j.optInt("cb", 0));
				AccountInfo.putInt(context, "h", j.optInt("h", 0));
				AccountInfo.putBoolean(context, "als", j.optBoolean("als", false));
				
				if (j.optBoolean("ats")) {
					PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sc_app", "sc_app").commit();
				}
				
				
				wifiHelper.getApplication().setLoginState(SuperWifiApplication.LoginState.LOGINED);
				getActivity().sendBroadcast(new Intent("quaderen.intent.action.APPS"));
				
				uploadLogsIfNeeded();
			} else {
				wifiHelper.getApplication().setLoginState(SuperWifiApplication.LoginState.UNKNOWN);
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				
				if (!br.isShowError()) {
					br.setShowError(true);
					Toast.makeText(context, context.getString(R.string.net_error, "9,1"), Toast.LENGTH_LONG).show();
				}
			}
			loginInProgress.set(false);
		}
		@Override
        protected void onException(final Exception e) throws RuntimeException {
			super.onException(e);
			wifiHelper.getApplication().setLoginState(SuperWifiApplication.LoginState.UNKNOWN);
			loginInProgress.set(false);
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			
			if (result == null || result.isShowError()) {
				android.widget.Toast.makeText(context, context.getString(R.string.net_error, "9,2"), android.widget.Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, context.getString(R.string.net_error, "9,2"), Toast.LENGTH_LONG).show();
			}
			LogUtil.error(LOG_TAG, "onException", e);
		}
	}
	
	public class PostLoginTask extends RoboAsyncTask<BaseResult> {
		private String data;
		private String lurl;
		private String rurl;

		@Override
        public BaseResult call() throws Exception {
			return submitLogin();
		}

		@Override
		protected void onSuccess(BaseResult result) throws Exception {
			handleLoginResponse(result);
		}

		public PostLoginTask(Context context, String data, String lurl, String rurl, String ssid) {
			super(context);
			this.data = data;
			this.lurl = lurl;
			this.rurl = rurl;
		}

		@Override
		protected void onPreExecute() {
			waitDialog.show();
		}

		public BaseResult submitLogin() throws Exception {
			return loginClient.beginSession(data, lurl, rurl);
		}

		protected void handleLoginResponse(BaseResult br) throws Exception {
			if (br.handleResult(getActivity(), "7,0")) {
				try {
					JSONObject j = (JSONObject)new JSONTokener(br.getData()).nextValue();
					int exp = j.optInt("exp", 0);
					int pt = j.optInt("pt", 0);
					String sid = j.optString("sid", "");
					AccountInfo.putString(context, "sid", sid);
					AccountInfo.putInt(context, "pt", pt);
					AccountInfo.putInt(context, "exp", exp);
					VelviliaPreferences.putInt(context, "pt", pt);
					if (j.has("aout")) {
						LogUtil.debug(LOG_TAG, "aoutJson...");
						final JSONArray aoutJson = j.optJSONArray("aout");
						for(int i = 0;i<aoutJson.length();i++){
							JSONObject aj = aoutJson.getJSONObject(i);
							Intent t = new Intent(context, MyIntentService.class);  
							t.putExtra("aid", aj.getString("aid"));
							t.putExtra("lurl", aj.getString("lurl"));
							context.startService(t);
						}
					}
					
					String sl = VelviliaPreferences.getString2(context, "sl");
					if (j.has("ajobs") && !TextUtils.isEmpty(sl)) {
						LogUtil.debug(LOG_TAG, "ajobs...");
						final JSONArray adetailJson = j.optJSONArray("ajobs");
						for(int i = 0;i<adetailJson.length();i++){
							JSONObject aj = adetailJson.getJSONObject(i);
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
					
					int val = AccountInfo.getAccount(context).getPingInterval();
					LogUtil.debug(LOG_TAG, "exp..." + exp);
					LogUtil.debug(LOG_TAG, "val..." + val);
					LogUtil.debug(LOG_TAG, "pt..." + pt);
					
					wifiHelper.getApplication().startCountdown(exp);
					refreshWifiList();
					
					if (exp > val) {
						LogUtil.debug(LOG_TAG, "服务时间大于ping的时间");
						wifiHelper.scheduleRepeatingTask("quaderen.intent.action.PING", sid, val);
					} else {
						LogUtil.debug(LOG_TAG, "服务时间小于ping的时间,把服务时间设成ping直接end掉");
						wifiHelper.scheduleRepeatingTask("quaderen.intent.action.PING", sid, exp);
					}
					
					AccountInfo.putLong(context, "expTime", SystemClock.elapsedRealtime());
					AccountInfo.putLong(context, "rxBytes", wifiHelper.getTotalRxBytes());
					AccountInfo.putLong(context, "txBytes", wifiHelper.getTotalTxBytes());
					
					VelviliaPreferences.putString(context, "toastMin", "");
					if (waitDialog.isShowing()) {
						waitDialog.dismiss();
					}
					
					
					if (wifiHelper.isAppInForeground()) {
						if (j.has("notice")) {
							JSONObject jnotice=j.getJSONObject("notice");
							showNoticeDialog(getActivity(), jnotice.optString("title"), jnotice.optString("desc"), jnotice.optString("newurl"), true);
						}
					} else {
						LogUtil.debug(LOG_TAG, "is not TopActivity");
					}
				} catch (Exception e) {
					LogUtil.error(LOG_TAG, "AbeginTask", e);
					if (waitDialog.isShowing()) {
						waitDialog.dismiss();
					}
				} 
			} else {
				String sid = AccountInfo.getAccount(context).getSessionId();
				String ssid = wifiHelper.getApplication().getSelectedAccessPoint().ssid;
    			if (TextUtils.isEmpty(ssid)) {
    				ssid = wifiHelper.getSsid();
    			}
    			new LogoutTask(context, lurl, sid, ssid).execute();
			}
		}
	}
	
	public class LoginTask extends RoboAsyncTask<BaseResult> {
		private String ssid;
		
		@Override
        public BaseResult call() throws Exception {
			return performLogin();
		}

		@Override
		protected void onSuccess(BaseResult result) throws Exception {
			onLoginResult(result);
		}

		public LoginTask(Context context, String ssid) {
			super(context);
			this.ssid = ssid;
		}

		@Override
        protected void onPreExecute() throws Exception {
			waitDialog.setTitle(getString(R.string.login_dialog_message));
			waitDialog.show();
        }

		public BaseResult performLogin() throws Exception {
			LogUtil.info(LOG_TAG, "wl ssid:" + ssid);
			return "ChinaNet".equals(ssid) ? loginClient.chinanetLogin(loginAccount, loginPassword, loginLurl) : loginClient.cmccLogin(loginAccount, loginPassword, loginLurl);
		}

		protected void onLoginResult(BaseResult br) throws Exception {	
			final AccountInfo account = AccountInfo.getAccount(context);
			String sid = account.getSessionId();
			
			if (br.isOk()) {
				MobclickAgent.onEvent(context, "wifi_login");
				if (account.isAutoLogin()) {
					wifiHelper.getApplication().logEvent(sid, br.getErrorType(), br.getErrorMessage(), 20);
				}
				new PostLoginTask(context, br.getData(), br.getUrl(), br.getRedirectUrl(), ssid).execute();
				if ("CMCC".equals(ssid) || "CMCC-WEB".equals(ssid)) {
					try {
						String group = br.getData();
						if (!TextUtils.isEmpty(group)) {
							String[] fields = group.split("[|]", -1);
							VelviliaPreferences.putString(context, "sl", fields[5]);
						}
					} catch (Exception e1) {
						VelviliaPreferences.putString(context, "sl", "");
					}
				}
			} else {
    			MobclickAgent.onEvent(context, "wifi_login_fail");
    		
    			if ("baidu_error".equals(br.getErrorType()) || "net_baidu_error".equals(br.getErrorType())) {
    				if (!TextUtils.isEmpty(sid)) {
    					wifiHelper.getApplication().logEvent(sid, br.getErrorType(), "", 30);
        				wifiHelper.getApplication().logEvent(sid, br.getErrorType(), br.getErrorMessage(), 20);
        			}
    				
    				wifiHelper.getApplication().setBaiduError(true);
	        		wifiHelper.getApplication().startCountdown(Integer.MAX_VALUE);
	        		if (waitDialog.isShowing()) {
	        			waitDialog.dismiss();
	        		}
					
					if (!wifiHelper.isAppInForeground()) {
						LogUtil.debug(LOG_TAG, "is not TopActivity");
					}
    				return;
    			}

    			if (waitDialog.isShowing()) {
    				waitDialog.dismiss();
    			}
        		
        		if ("login_ssid".equals(br.getErrorType()) || "net_login_ssid".equals(br.getErrorType())) {
        			wifiHelper.showToast(getString(R.string.login_failed_ssid));
        		} else if ("login_res_error".equals(br.getErrorType()) || "parse_form_error".equals(br.getErrorType()) || "login_req_error".equals(br.getErrorType()) || "login_req_exp".equals(br.getErrorType())
        				 || "net_login_res_error".equals(br.getErrorType()) || "net_parse_form_error".equals(br.getErrorType()) || "net_login_req_error".equals(br.getErrorType()) || "net_login_req_exp".equals(br.getErrorType())) {
        			wifiHelper.showToast(getString(R.string.page_error));
        		} else {
        			wifiHelper.showToast(getString(R.string.login_failed_message));
        		}
        		wifiHelper.getApplication().clearSavedNetwork(context);
        		if (!TextUtils.isEmpty(sid)) {
        			wifiHelper.getApplication().logEvent(sid, br.getErrorType(), br.getData(), br.getRedirectUrl(), 30);
        			wifiHelper.getApplication().logEvent(sid, br.getErrorType(), br.getErrorMessage(), 20);
        		}
			}
		}

		@Override
		protected void onException(Exception e) throws RuntimeException {
			LogUtil.error(LOG_TAG, "WifiLoginTask-onException");
			MobclickAgent.onEvent(context, "wifi_login_fail");
			if (waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			wifiHelper.showToast(getString(R.string.login_failed_message), 150);
			wifiHelper.getApplication().clearSavedNetwork(context);
			String sid = AccountInfo.getAccount(getActivity()).getSessionId();
			if (!TextUtils.isEmpty(sid)) {
				wifiHelper.getApplication().logEvent(sid, "wifiLogin_exception", WifiAppUtils.stackTraceToString(e), 30);
				wifiHelper.getApplication().logEvent(sid, "wifiLogin_exception", WifiAppUtils.stackTraceToString(e), 20);
			}
		}

		@Override
		protected void onThrowable(Throwable t) throws RuntimeException {
			LogUtil.error(LOG_TAG, "WifiLoginTask-onThrowable");
			MobclickAgent.onEvent(context, "wifi_login_fail");
			if (waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			wifiHelper.showToast(getString(R.string.login_failed_message), 150);
			wifiHelper.getApplication().clearSavedNetwork(context);
			String sid = AccountInfo.getAccount(getActivity()).getSessionId();
			if (!TextUtils.isEmpty(sid)) {
				wifiHelper.getApplication().logEvent(sid, "wifiLogin_throwable", "", 30);
				wifiHelper.getApplication().logEvent(sid, "wifiLogin_throwable", "", 20);
			}
		}
	}
	
	public class AgetTask extends RoboAsyncTask<BaseResult> {
		JSONArray accessPoints;
		WifiAccessPoint selectedAp;
		
		@Override
        public BaseResult call() throws Exception {
			return fetchAget();
		}

		@Override
		protected void onSuccess(BaseResult result) throws Exception {
			handleAgetResponse(result);
		}

		public AgetTask(Context context, JSONArray accessPoints, WifiAccessPoint ap) {
			super(context);
			this.accessPoints = accessPoints;
			selectedAp = ap;
		}

		public BaseResult fetchAget() throws Exception {
			return loginClient.requestAccess(accessPoints);
		}

		protected void handleAgetResponse(BaseResult br) throws Exception {
			if (br.handleResult(getActivity(), "8,0")) {
				try {
					MobclickAgent.onEvent(getActivity(), "wifi_aget");
					JSONObject j = (JSONObject)new JSONTokener(br.getData()).nextValue();
					loginAccount = j.optString("n");
					loginPassword = j.optString("p");
					loginLurl = j.optString("lurl");
					LogUtil.debug(LOG_TAG, "w:" + j.optString("w"));
					
					wifiHelper.getApplication().updateAccessPoints();
					AccountInfo.putString(context, "sid", j.optString("sid"));
					AccountInfo.putInt(context, "exp", j.optInt("exp"));
					AccountInfo.putInt(context, "pt", j.optInt("pt"));
					AccountInfo.putInt(context, "val", j.optInt("val"));
					if (connectedReceiver == null) {
						connectedReceiver = new BroadcastReceiver(){
				        	@Override
				        	public void onReceive(Context context, Intent intent) {
				        		handleBroadcast(intent);
				        	}
				        };
				        getActivity().registerReceiver(connectedReceiver, connectedFilter);
					}
					waitDialog.setTitle(getString(R.string.connect_dialog_message));
					wifiHelper.getApplication().setWifiFailedBuffer(new StringBuffer());
					wifiHelper.getApplication().connect(selectedAp);
					timer = new ConnectTimeoutTimer(120 * 1000, 120 * 1000, "android.net.wifi.SUPER_WIFI_STATE_DISCONNECTED");
					timer.start();
				} catch (Exception e1) {
					LogUtil.error(LOG_TAG, "AgetTask", e1);
					if (waitDialog.isShowing()) {
						waitDialog.dismiss();
					}
				} 
				
			} else if ("e05".equals(br.getErrorCode())) {
				if (waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				Intent intent = new Intent("quaderen.intent.action.CHECK");
				intent.putExtra("pos", "aget");
				getActivity().sendBroadcast(intent);
			} else {
				if (waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				MobclickAgent.onEvent(getActivity(), "wifi_aget_fail");		
    			if (!br.isShowError()) {
    				wifiHelper.showToast(getString(R.string.request_failed_message));
    			}
			}
			
			loginInProgress.set(false);
			if (VelviliaPreferences.getBoolean(context, "open_gprs")) {
				try {
					setMobileDataEnabled(context, false);
				} catch (Exception e) {
					LogUtil.error(LOG_TAG, e.getMessage(), e);
				}
				VelviliaPreferences.remove(context, "open_gprs");
			}
		}
		@Override
        protected void onException(final Exception e) throws RuntimeException {
			super.onException(e);
			if (waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			wifiHelper.showToast(getString(R.string.request_failed_message));
			loginInProgress.set(false);
			if (VelviliaPreferences.getBoolean(context, "open_gprs")) {
				try {
					setMobileDataEnabled(context, false);
				} catch (Exception e1) {
					LogUtil.error(LOG_TAG, e.getMessage(), e1);
				}
				VelviliaPreferences.remove(context, "open_gprs");
			}
		}
	}
	
	public class LogoutTask extends RoboAsyncTask<BaseResult> {
		@Inject
        PortalClient loginClient;
		@Inject
        WifiAppUtils helper;
		
		String lurl;
	    String sid;
	    String ssid;
		// The portal logged out of ("cmcc"/"chinanet"): its logout URL and cookie are cleared under
		// the keys PortalClient writes them under ("cmcc_lurl", "cmcc_cookie", ...).
		String portal;

		@Override
        public BaseResult call() throws Exception {
			return performLogout();
		}

		@Override
		protected void onSuccess(BaseResult result) throws Exception {
			onLogoutResult(result);
		}

		public LogoutTask(Context context, String lurl, String sid, String ssid) {
			super(context);
			this.lurl = lurl;
			this.sid = sid;
			this.ssid = ssid;
			this.portal = "ChinaNet".equals(ssid) ? "chinanet" : "cmcc";
		}

		public BaseResult performLogout() throws Exception {
			LogUtil.info(LOG_TAG, "wo ssid:" + ssid);
			return "ChinaNet".equals(ssid) ? loginClient.chinanetLogout(lurl) : loginClient.cmccLogout(lurl);
		}

		protected void onLogoutResult(BaseResult br) throws Exception {
			helper.getApplication().clearSavedNetwork(context);
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(portal + "_lurl", "").commit();
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(portal + "_cookie", "").commit();
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			
			if (br.isOk()) {
				MobclickAgent.onEvent(context, "wifi_logout");
				AccountInfo.putString(context, "sid", "");
	        	boolean als = AccountInfo.getAccount(context).isAutoLogin();
	        	if (als) {
	        		helper.getApplication().logEvent(sid, br.getErrorType(), br.getErrorMessage(), 20);
	        	}
	        	helper.getApplication().logEvent(sid, "offline_succeed", br.getData(), 30);
			} else {
				MobclickAgent.onEvent(context, "wifi_logout_fail");
				helper.getApplication().logEvent(sid, br.getErrorType(), br.getData(), 30);
				helper.getApplication().logEvent(sid, br.getErrorType(), br.getErrorMessage(), 20);
			}
			helper.showToast(getString(R.string.login_failed_message), 150);
		}

		@Override
		protected void onException(Exception e) throws RuntimeException {
			LogUtil.error(LOG_TAG, "WifiLoginTask-onException");
			helper.getApplication().clearSavedNetwork(context);
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(portal + "_lurl", "").commit();
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(portal + "_cookie", "").commit();
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			MobclickAgent.onEvent(context, "wifi_logout_fail");
			helper.showToast(getString(R.string.login_failed_message), 150);
			helper.getApplication().logEvent(sid, "wifiLogout_exception", WifiAppUtils.stackTraceToString(e), 30);
			helper.getApplication().logEvent(sid, "wifiLogout_exception", WifiAppUtils.stackTraceToString(e), 20);
		}

		@Override
		protected void onThrowable(Throwable t) throws RuntimeException {
			LogUtil.error(LOG_TAG, "WifiLoginTask-onThrowable");
			helper.getApplication().clearSavedNetwork(context);
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(portal + "_lurl", "").commit();
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(portal + "_cookie", "").commit();
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			MobclickAgent.onEvent(context, "wifi_logout_fail");
			helper.showToast(getString(R.string.login_failed_message), 150);
			helper.getApplication().logEvent(sid, "wifiLogout_throwable", WifiAppUtils.stackTraceToString(t), 30);
			helper.getApplication().logEvent(sid, "wifiLogout_throwable", WifiAppUtils.stackTraceToString(t), 20);
		}

		@Override
        protected void onFinally() throws RuntimeException {
			helper.getApplication().sendBroadcast(new Intent("android.net.wifi.SUPER_WIFI_STATE_LOGOUT"));
		}
	}
	
	public class ConnectTimeoutTimer extends CountDownTimer {

		private String action;

		public ConnectTimeoutTimer(long millisInFuture, long countDownInterval, String action) {
			super(millisInFuture, countDownInterval);
			
			this.action = action;
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			LogUtil.error(LOG_TAG, "连接超时:" + action);
			if ("android.net.wifi.SUPER_WIFI_STATE_DISCONNECTED".equals(action)) {
				StringBuffer buf = wifiHelper.getApplication().getWifiFailedBuffer();
				if (buf != null) {
					buf.append("wifi connected timeout");
				}
				getActivity().sendBroadcast(new Intent(action));
			} else if ("android.net.wifi.SUPER_MOBILE_STATE_DISCONNECTED".equals(action)) {
				getActivity().sendBroadcast(new Intent(action));
			} else if ("quaderen.intent.action.Location".equals(action)) {
				getActivity().sendBroadcast(new Intent("quaderen.intent.action.Location"));
			}
		}
	}
	
	private class WifiListAdapter extends BaseAdapter {
		
		private List<WifiAccessPoint> accessPoints;
		private int cmccCount;
		private int chinaNetCount;
		private int otherCount;
		public static final int TYPE_OPERATOR_HEADER = 1;
		public static final int TYPE_OTHER_HEADER = 2;
		private static final int TYPE_ABSENT_OPERATOR = 3;
		private Context context;
		
		
		public WifiListAdapter(Context context) {
			this.context = context;
		}
		
		public void setAccessPoints(List<WifiAccessPoint> list) {
			if (accessPoints != null) {
				accessPoints.clear();
			}
			cmccCount = 0;
			chinaNetCount = 0;
			otherCount = 0;
			
			accessPoints = list;
			for (WifiAccessPoint ap : list) {
				if (ap.isCmcc()) {
					cmccCount++;
				} else if (ap.isChinaNet()) {
					chinaNetCount++;
				} else {
					otherCount++;
				}
			}

			// operator header first, placeholder entries for missing operators, then the header of other networks
			accessPoints.add(0, new WifiAccessPoint(TYPE_OPERATOR_HEADER));
			if (cmccCount == 0 && chinaNetCount == 0) {
				accessPoints.add(1, new WifiAccessPoint("CMCC", TYPE_ABSENT_OPERATOR));
				cmccCount ++;
				accessPoints.add(2, new WifiAccessPoint("ChinaNet", TYPE_ABSENT_OPERATOR));
				chinaNetCount ++;
			} else if (cmccCount == 0) {
				accessPoints.add(chinaNetCount + 1, new WifiAccessPoint("CMCC", TYPE_ABSENT_OPERATOR));
				cmccCount ++;
			} else if (chinaNetCount == 0) {
				accessPoints.add(cmccCount + 1, new WifiAccessPoint("ChinaNet", TYPE_ABSENT_OPERATOR));
				chinaNetCount ++;
			}
			if (otherCount > 0) {
				accessPoints.add(cmccCount + chinaNetCount + 1, new WifiAccessPoint(TYPE_OTHER_HEADER));
			}
			notifyDataSetChanged();
			
			if (!wifiHelper.getApplication().wifiListLogged) {
				String listlog = buildWifiListLog(accessPoints);
				if (!TextUtils.isEmpty(listlog)) {
					wifiHelper.getApplication().logEvent("", "wifilist_log", listlog, 20);
					wifiHelper.getApplication().wifiListLogged = true;
				}
			}
		}
		
		@Override
		public long getItemId(int position) {		
			return position;
		}

		@Override
		public int getCount() {
			return accessPoints.size();
		}

		@Override
		public Object getItem(int position) {
			return accessPoints.get(position);
		}
		 
		@Override
		public int getViewTypeCount() {
			return 4;
		}
		
		@Override
		public int getItemViewType(int position) {
			return ((WifiAccessPoint) getItem(position)).type;
		}
		
		
		private OnClickListener itemClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.getwifitime:
					((TabFragment) getParentFragment()).setCurrentTab(tabIndex);
					break;
					
				default: {
					final AlertDialog dialog = wifiHelper.createDialog((Activity)context, R.layout.connect_dialog, 0.9f);
					ViewHolder holder = (ViewHolder) v.getTag();
					final WifiAccessPoint ap = (WifiAccessPoint)getItem(holder.position);
					
					Window window = dialog.getWindow();
		        	TextView t = (TextView)window.findViewById(R.id.activity_title);
					t.setText(ap.ssid);
					final EditText editText = (EditText)window.findViewById(R.id.activity_message_edit);
					final Button cancel = (Button)window.findViewById(R.id.gotit);
					View divider = window.findViewById(R.id.btn_divider);
					final Button unsave = (Button)window.findViewById(R.id.unsave);
					View unsaveDivider = window.findViewById(R.id.unsave_divider);
					Button sure = (Button)window.findViewById(R.id.action);
					if (ap.matchesPrefix(true)) {
						if (ap.type == TYPE_ABSENT_OPERATOR) {
							editText.setEnabled(false);
							editText.setText(getString(R.string.no_signal, ap.ssid));
							cancel.setVisibility(View.GONE);
							divider.setVisibility(View.GONE);
							sure.setText("确定");
							
							sure.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
						} else if (ap.getState() == State.CONNECTED && wifiHelper.getApplication().isCountingDown()) {
							editText.setEnabled(false);
							editText.setText(getString(R.string.wifi_connected_ssid, ap.ssid));
							cancel.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
							sure.setText("断开");
							sure.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();
									if (wifiHelper.getApplication().isBaiduError()) {
										wifiHelper.getApplication().setBaiduError(false);
										
										wifiHelper.getApplication().clearSavedNetwork(activity);
										wifiHelper.getApplication().cancelCountdown();
										activity.sendBroadcast(new Intent("android.net.wifi.SUPER_WIFI_STATE_LOGOUT"));
									} else {
										MobclickAgent.onEvent(activity, "wifi_end");
										
										wifiHelper.getApplication().logout(activity, true);
									}
									refreshWifiList();
								}
							});
						} else {
							editText.setEnabled(false);
							String tips = "";
							String ssid = ap.ssid;
							
							if (ap.getSignalLevel() >= 2) {
								tips = getString(R.string.connect_tips_strong, ssid);
							} else {
								tips = getString(R.string.connect_tips_weak, ssid);
							}
							editText.setText(tips);
							
							cancel.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
							
							sure.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();
									wifiHelper.getApplication().selectAccessPoint(ap);
									connectWifi();
								}
							});
						}
					} else {
						if (ap.networkId != -1) {
							unsave.setVisibility(View.VISIBLE);
							unsaveDivider.setVisibility(View.VISIBLE);
							editText.setEnabled(false);
							editText.setText(getString(R.string.saved_connection));
							
							cancel.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});

							unsave.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();
									wifiHelper.getApplication().forgetNetwork(activity, ap.networkId);
								}
							});

							sure.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();
									
									wifiHelper.getApplication().connect(ap);
								}
							});
						} else {
							if (ap.isOpen()) {
								editText.setEnabled(false);
								editText.setText(getString(R.string.open_connection));
								
								cancel.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});

								sure.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										dialog.dismiss();
										
										wifiHelper.getApplication().connect(ap);
									}
								});
							} else {
								editText.setText("");
								editText.setHint(getString(R.string.pwd_connection));
								editText.setEnabled(true);
								
								cancel.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});

								sure.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										dialog.dismiss();
										wifiHelper.getApplication().connect(ap, editText.getText().toString());
									}
								});
							}
						}
						
					}
				};
				break;
				
			}
		}
	};
	

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			WifiAccessPoint ap = (WifiAccessPoint)getItem(position);
			
			
			if (ap.type == TYPE_OPERATOR_HEADER) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_operator_header, parent, false);
				((TextView)convertView.findViewById(R.id.remainTime)).setText("今日剩余时长" + AccountInfo.getAccount(getActivity()).getPoints() + "分钟");
				
				convertView.findViewById(R.id.getwifitime).setOnClickListener(itemClickListener);
				
			} else if (ap.type == TYPE_OTHER_HEADER) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_other_header, parent, false);
			} else {
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(R.layout.item_wifilist, parent, false);
					ViewHolder holder = new ViewHolder();
					holder.icon = (ImageView) convertView.findViewById(R.id.wifi_icon);
					holder.ssidView = (TextView) convertView.findViewById(R.id.wifi_ssid);
					holder.tipsView = (TextView) convertView.findViewById(R.id.wifi_tips);
					
					convertView.setTag(holder);
				}
				
				ViewHolder holder = (ViewHolder) convertView.getTag();
				switch (ap.getSignalLevel()) {
				case 0:
					if (ap.isOpen()) {
						holder.icon.setBackgroundResource(R.drawable.wifi_signal_1);
					} else {
						holder.icon.setBackgroundResource(R.drawable.wifi_pwd_signal_1);
					}
					break;
				case 1:
					if (ap.isOpen()) {
						holder.icon.setBackgroundResource(R.drawable.wifi_signal_2);
					} else {
						holder.icon.setBackgroundResource(R.drawable.wifi_pwd_signal_2);
					}
					break;
				case 2:
					if (ap.isOpen()) {
						holder.icon.setBackgroundResource(R.drawable.wifi_signal_3);
					} else {
						holder.icon.setBackgroundResource(R.drawable.wifi_pwd_signal_3);
					}
					break;
				case 3:
					if (ap.isOpen()) {
						holder.icon.setBackgroundResource(R.drawable.wifi_signal_4);
					} else {
						holder.icon.setBackgroundResource(R.drawable.wifi_pwd_signal_4);
					}
					break;
				default:
					if (ap.isOpen()) {
						holder.icon.setBackgroundResource(R.drawable.wifi_signal_0);
					} else {
						holder.icon.setBackgroundResource(R.drawable.wifi_pwd_signal_0);
					}
					break;
				}
				holder.ssidView.setText(ap.ssid);
				if (holder.tipsView == uptimeView) {
					if (!ap.matchesPrefix(true) || !ap.ssid.equals(wifiHelper.getApplication().getSelectedAccessPoint().ssid)) {
						uptimeView = null;
					}
				}
				if (ap.matchesPrefix(true)) {
					if (wifiHelper.getApplication().isCountingDown() && ap.ssid.equals(wifiHelper.getApplication().getSelectedAccessPoint().ssid)) {
						final String uptime = PreferenceManager.getDefaultSharedPreferences(activity).getString("connecttime", "");
						holder.tipsView.setText(uptime);
						uptimeView = holder.tipsView;
					} else {
						if (ap.type == TYPE_ABSENT_OPERATOR) {
							holder.tipsView.setText(R.string.wifi_no_signal);
						} else {
							holder.tipsView.setText(R.string.wifi_free_connect);
						}
					}
				} else {
					if (ap.getState() == State.CONNECTED) {
						holder.tipsView.setText(R.string.wifi_connected);
					} else if (ap.getState() == State.CONNECTING) {
						holder.tipsView.setText(R.string.wifi_connecting);
					} else {
						if (ap.networkId != -1 ) {
							holder.tipsView.setText(R.string.wifi_saved);
						} else if (ap.isOpen()) {
							holder.tipsView.setText(R.string.wifi_free);
						} else {
							holder.tipsView.setText(R.string.wifi_need_pwd);
						}
					}
				}
				holder.position = position;
				
				convertView.setOnClickListener(itemClickListener);
			}
			return convertView;
		}
		
		private class ViewHolder {
			private ImageView icon;
			private TextView ssidView;
			private TextView tipsView;
			private int position;
		}
	}

	
}
