/*
 * Runs the home screen: it puts a connect or info fragment in front of a sliding menu and starts
 * the background work of an update check, a login and a log upload service. The inner
 * RoboAsyncTasks chain together. CheckUpgradeTask either shows the update dialog or, when there is
 * no update and nobody asked for the check, starts NoticeTask. The dialog's update button calls
 * startDownload, and DownloadTask opens the saved APK only when matchesInstalledSignature accepts
 * it. A receiver registered in onCreate and unregistered in onDestroy handles check requests and
 * point updates, and appManager holds this activity between those two calls.
 */
package com.quaderen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderen.util.AccountInfo;
import com.quaderen.util.BaseResult;
import com.quaderen.util.LogUtil;
import com.quaderen.util.WifiAppUtils;
import com.google.inject.Inject;
import com.umeng.analytics.MobclickAgent;
import com.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

import org.json.JSONObject;
import org.json.JSONTokener;

import roboguice.inject.InjectView;
import roboguice.util.RoboAsyncTask;
import velvilia.plat.util.VelviliaPreferences;

/**
 * setBehindContentView, getSlidingMenu and toggle are inherited from BaseActivity or its
 * ancestors, not declared here.
 */
public class FragmentChangeActivity extends BaseActivity {
	
	private static final String logTag = LogUtil.getTag(FragmentChangeActivity.class);
	/**
	 * RoboGuice fills these view fields when setContentView runs, so they cannot be used before
	 * the layout is set in onCreate.
	 */
	@InjectView(R.id.btnMenu)
	ImageButton menuButton;
	@InjectView(R.id.txtTitle)
	TextView titleView;
	@InjectView(R.id.txtTotal)
	TextView totalView;

    @Inject
    FragmentManager fragmentManager;

    @Inject
    WifiAppUtils appManager;
   
    /**
     * Tracks the fragment shown in content_frame; onCreate sets it first and switchContent
     * replaces it later.
     */
    private Fragment currentFragment;
    /**
     * Becomes true only when a CHECK broadcast arrives and is never reset, so from then on a "no
     * update" result shows a toast instead of starting NoticeTask.
     */
    private boolean checkRequested;

   
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before any task runs, because CheckUpgradeTask reads it back via
		// getCurrentActivity; onDestroy clears it again.
		appManager.setActivity(this);
		
		setContentView(R.layout.home);
		
		
		// The connection is refreshed only when no countdown is running.
		if (!appManager.getApplication().isCountingDown()){
			appManager.refreshConnection();
    	}
        // isCountingDown is read again instead of reusing the first result, so the fragment choice
        // reflects the state after refreshConnection.
        if (appManager.getApplication().isCountingDown()){
        	
        	currentFragment = new WifiConnectFragment();
        } else {
        	
        	currentFragment = new WifiInfoFragment();
        }
        
        // With a stored uid the title is the formatted wifi_uid string; otherwise it falls back to
        // the app name.
        AccountInfo account = AccountInfo.getAccount(this);
        if (account.hasUid()){
            titleView.setText(getString(R.string.wifi_uid, account.getUid()));
        }else{
            titleView.setText(R.string.app_name);
        }
			
	    // set the Above View
	    fragmentManager.beginTransaction()
	      .replace(R.id.content_frame, currentFragment)
	      .commit();
	    
	    // Set the Behind View
	    setBehindContentView(R.layout.menu_frame);
	    // Must come after setBehindContentView so that R.id.menu_frame exists when the menu
	    // fragment is placed.
	    fragmentManager.beginTransaction()
	    .replace(R.id.menu_frame, new MenuFragment())
	    .commit();
	    // customize the SlidingMenu
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menuButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				toggle();
			}
		});
		
		// show shortcut
		SharedPreferences pres = PreferenceManager.getDefaultSharedPreferences(this);
		// An empty default means the shortcut was never created; any non-empty value written back
		// makes createShortcut run once per preference store.
		String scToken = pres.getString("sc_token", "");
		if(TextUtils.isEmpty(scToken)){
			pres.edit().putString("sc_token", "sc_token").commit();
			createShortcut();
		}
		
		//Check App
	    if (appManager.isNetworkAvailable() && !appManager.getApplication().isCheckUpdate()){
        	// The flag is set before the task starts, so a re-created activity does not start a
        	// second automatic check; handleCheck may clear it again for a mandatory update.
        	appManager.getApplication().setCheckUpdate(true);
        	// The automatic check passes pos "cover", so handleCheck gives handleResult a null
        	// activity.
        	new CheckUpgradeTask(this, "cover").execute();
        }
		
	    // Register the Broadcast Receiver
		IntentFilter mFilter = new IntentFilter();
		// CHECK requests start a user-driven update check; see actionReceiver.
		mFilter.addAction("quaderen.intent.action.CHECK");
		// point.SUCCESS: the balance SrvMonitor stored is shown.
		mFilter.addAction("quaderen.intent.action.point.SUCCESS");
		// Paired with unregisterReceiver in onDestroy; registering without that pairing would leak
		// the receiver.
		registerReceiver(this.actionReceiver, mFilter);
		
		if (appManager.isNetworkAvailable() && !appManager.getApplication().isLoggedIn()){
			// LOGINING is set before the task runs; LoginTask later moves the state to LOGINED or
			// back to UNKNOWN.
			appManager.getApplication().setLoginState(SuperWifiApplication.LoginState.LOGINING);
 			new LoginTask(this).execute();
 		}
		//Log Upload Service
		Intent serviceIntent = new Intent(this, LogUploadService.class);
		// The service is started on every onCreate, not only on the first launch.
		startService(serviceIntent);

	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getClass().getName());
		MobclickAgent.onResume(this);
		// Runs on every resume so that the shared state is refreshed whenever the screen comes
		// back.
		appManager.updateState();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
		MobclickAgent.onPause(this);	
	}
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	LogUtil.info(logTag, "keyCode:" + keyCode);
    	
    	
    	// Back or search during a countdown posts the background notification once, guarded by
    	// isShowNotification, and the key still reaches super, so the default handling goes on.
    	if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
    		LogUtil.info(logTag, "KEYCODE_BACK|KEYCODE_SEARCH");
    		SuperWifiApplication app = appManager.getApplication();
        	if (app.isCountingDown() && !app.isShowNotification()){
        		app.setShowNotification(true);
        		appManager.showNotification(this, SuperWifiApplication.wifiConnectLayout,
        				getResources().getString(R.string.app_name), 
        				getResources().getString(R.string.bg_title), true);
        		
        	}
        }
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the reference set in onCreate so that appManager no longer points at a destroyed
		// activity.
		appManager.setActivity(null);
		unregisterReceiver(this.actionReceiver);
	}
	
   

    

    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		LogUtil.warn(logTag, "FragmentChangeActivity onSaveInstanceState");
	}

	
	/**
	 * Swaps the content fragment and closes the menu. The "titleId" argument is used directly as
	 * title text, and the points counter is visible only while an AppsFragment is shown.
	 */
	public void switchContent(Fragment fragment) {
		Bundle args = fragment.getArguments();
		if (args != null) {
			titleView.setText(args.getString("titleId"));
		}
		currentFragment = fragment;
		if (currentFragment instanceof AppsFragment) {
			// Points are read fresh from AccountInfo each time and shown with a fixed suffix; for
			// example, 30 points gives "30" followed by that suffix.
			int pt = AccountInfo.getAccount(this).getPoints();
			totalView.setText(pt + "分钟");
			totalView.setVisibility(View.VISIBLE);
		} else {
			totalView.setVisibility(View.GONE);
		}
		fragmentManager.beginTransaction()
	      .replace(R.id.content_frame, fragment)
	      .commit();
		// Slides the menu away so the newly placed fragment is visible.
		getSlidingMenu().showContent();
	}	
	
	/**
	 * Only updates the text; visibility is left as switchContent last set it.
	 */
	public void refreshPoints() {
		int pt = AccountInfo.getAccount(this).getPoints();
		totalView.setText(pt + "分钟");
	}
	
	/**
	 * Handles the two actions registered in onCreate. A CHECK marks the check as user-requested
	 * and runs CheckUpgradeTask with the intent's "pos" extra. point.SUCCESS re-reads the stored
	 * points into the counter.
	 */
	BroadcastReceiver actionReceiver = new BroadcastReceiver(){
    	
    	@Override
		public void onReceive(Context context, Intent intent) {
    		if("quaderen.intent.action.CHECK".equals(intent.getAction())){
    			// Setting this before the task starts ensures that handleCheck shows the "check
    			// done" toast instead of the notice.
    			checkRequested = true;
    			appManager.getApplication().setCheckUpdate(true);
    			String pos = intent.getStringExtra("pos");
    			new CheckUpgradeTask(
    			        FragmentChangeActivity.this, pos).execute();
    		}else if("quaderen.intent.action.point.SUCCESS".equals(intent.getAction())){
    			int pt = AccountInfo.getAccount(context).getPoints();
    			totalView.setText(pt + "分钟");
    			LogUtil.info(logTag, "列表显示积分更新成功：" + String.valueOf(pt));
    		}
    		
		}
    	
    };
    
	/**
	 * RoboAsyncTask runs call on a background thread and onSuccess on the UI thread; the field api
	 * is injected by RoboGuice.
	 */
	private class CheckUpgradeTask extends RoboAsyncTask<BaseResult> {
    	@Inject
		PortalClient api;
    	private String pos;
    	
    	public CheckUpgradeTask(Context context, String pos) {
            super(context);
            this.pos = pos;
    	}


		public BaseResult call() throws Exception {
			return fetchCheck();	
    	}
		
    	public BaseResult fetchCheck() throws Exception {
			return api.checkUpdate(pos);
    	}
		
		protected void onSuccess(BaseResult response) throws Exception {
            handleCheck(response);
		}
		
		
		protected void handleCheck(BaseResult response) throws Exception{
			Activity activity = null;
			// Only the "setting" position gives handleResult an activity to work with; "cover" and
			// any other value pass null.
			if("setting".equals(pos)){
				activity = appManager.getCurrentActivity();
			}
		    // The payload is parsed only when handleResult returns true; otherwise the response is
		    // dropped without a dialog.
		    boolean handled = response.handleResult(activity, "5,0");
			try {
				if(handled){
					// A payload that is not a JSON object makes this cast throw, which the catch
					// below logs.
					JSONObject j = (JSONObject) new JSONTokener(response.getData()).nextValue();
					boolean bUpdate = j.optBoolean("isnew");
					// With no new version, a user-requested check shows a toast; an automatic
					// check goes on to the notice request instead.
					if(!bUpdate){
						if(checkRequested){
							Toast.makeText(context, R.string.check_done, Toast.LENGTH_SHORT).show();	
						}else{
							new NoticeTask(FragmentChangeActivity.this).execute();		
						}
					}else{
						String ver = j.optString("ver");
						String desc = j.optString("desc");
						String url = j.optString("url");
						boolean must = j.optBoolean("must");
						// A mandatory update sets the flag to false, so the next onCreate checks
						// again; an optional one sets it to true. For example, must=true leads to
						// setCheckUpdate(false).
						appManager.getApplication().setCheckUpdate(!must);
						showUpdateDialog(must, ver, desc, url);
					}
				}
			} catch (Exception e) {
				LogUtil.error(logTag, "CheckUpgradeTask", e);
			}	
		}
    }

	/**
	 * The dialog is shown through the support fragment manager under the tag "updateDialog".
	 */
	@SuppressLint("NewApi")
	public void showUpdateDialog(boolean must, String ver, String desc, String url){
        DialogFragment newFragment = 
                MyUpdateDialogFragment.newInstance(must, ver, desc, url);
        newFragment.show(getSupportFragmentManager(), "updateDialog");
    }
	
	public static class MyUpdateDialogFragment extends DialogFragment{
	    /**
	     * The values are kept in the arguments Bundle so that a re-created fragment can rebuild
	     * the same dialog in onCreateDialog.
	     */
	    public static MyUpdateDialogFragment newInstance (boolean must, String ver, String desc, String url) {
	        MyUpdateDialogFragment frag = new MyUpdateDialogFragment();
	        Bundle args = new Bundle();
	        args.putBoolean("must", must);
	        args.putString("ver", ver);
	        args.putString("desc", desc);
	        args.putString("url", url);
	        frag.setArguments(args);
	        return frag;
	    }
	    @Override
	    @SuppressLint("NewApi")
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // These are final because the key and click listeners below read them after this
	        // method returns.
	        final Boolean must = getArguments().getBoolean("must");
	        String ver = getArguments().getString("ver");
            String desc = getArguments().getString("desc");
            final String url = getArguments().getString("url");
            View upv = View.inflate(getActivity(), R.layout.updatedlg, null);
            TextView tvv = (TextView) upv.findViewById(R.id.upTvVersion);
            tvv.setText("版本: " + ver);
            TextView tvc = (TextView) upv.findViewById(R.id.upTvContent);
            tvc.setText(desc);
            final ProgressBar pb = (ProgressBar) upv.findViewById(R.id.upPbDownload);
            Button upbt = (Button) upv.findViewById(R.id.upBtnUpdate);
            Button cancelbt = (Button) upv.findViewById(R.id.cancelBtnUpdate);
            // A mandatory update hides the cancel button and its divider, so the update button is
            // the only action left.
            if (must) {
                cancelbt.setVisibility(View.GONE);
                upv.findViewById(R.id.btn_divider).setVisibility(View.GONE);
            }
            AlertDialog.Builder builder;
            // On Honeycomb and newer the dialog uses the Holo dark theme; older releases use the
            // default builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
            }else {
                builder = new AlertDialog.Builder(getActivity());
            }
            builder.setTitle("发现新版本");
            builder.setView(upv);
            builder.setCancelable(false);
            // Returning must means every key, back included, is consumed while the update is
            // mandatory; for an optional update, keys fall through to default handling.
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                        KeyEvent event) {
                    return must;// consumes keys while the update is mandatory
                }
            });
            final AlertDialog dlg = builder.create();
            cancelbt.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The check repeats the rule even though the button is hidden when must is
                    // true.
                    if(!must){
                        dlg.dismiss();
                    }
                }
            });
            
            // The host is cast to FragmentChangeActivity, and the dialog's own progress bar is
            // handed to the download so that progress shows inside the dialog.
            upbt.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    ((FragmentChangeActivity)getActivity()).startDownload(pb, url);
                }
            });
            
            return dlg;
	        
	    }
	}

    
    /**
     * Each instance keeps its own byte counters, so a new download starts again from zero.
     */
    class DownloadTask extends RoboAsyncTask<String> {
    	
    	private ProgressBar progressBar;
    	
    	private String downloadUrl;
    	
    	private int contentLength = 0;
    	private int downloadedBytes = 0;
    	
    	
    	/**
    	 * The path is built once per task from the "download_path" preference plus a fixed file
    	 * name.
    	 */
    	public final String apkPath = VelviliaPreferences.getString2(
    	        FragmentChangeActivity.this, "download_path")
    	        + "/quaderen_update.apk";

    	public DownloadTask(Context context, ProgressBar pb, String url) {
            super(context);
            this.progressBar = pb;
            this.downloadUrl = url;
    	}

    	public String call() throws Exception {
			return downloadApk();	
    	}
    	
    	@Override
    	protected void onSuccess(String result) throws Exception {
    		openApk(result);
    	}
		
    	/**
    	 * Returns apkPath after the stream is fully read. A null stream, a malformed URL or an
    	 * IOException yields null, and the exception is logged, not thrown, so onSuccess still
    	 * runs and receives null.
    	 */
    	public String downloadApk() throws Exception {
    		InputStream is = null;
    		FileOutputStream fos = null;
    		try {
    		    URL url = new URL(downloadUrl);
    		    URLConnection conn = url.openConnection();
    		    conn.connect();
    		    is = conn.getInputStream();
    		    contentLength = conn.getContentLength();
    		    
    		    if(is != null){
    		    	File file = new File(apkPath);
    		    	// Any earlier file at the path is deleted before the new bytes are written.
    		    	if(file.exists()){
    		    		file.delete();
    		    	}
    		    	fos = new FileOutputStream(file);
    		      byte[] buf = new byte[1024];
    		      int numread = 0;
    		      while ((numread = is.read(buf)) != -1) {
    		      	fos.write(buf, 0, numread);
    		      	downloadedBytes += numread;
    		      	// Progress is the percentage read so far; for example, 512 of 2048 bytes gives
    		      	// (512/2048)*100 = 25.
    		      	updateProgress((int) (((float)downloadedBytes / contentLength) * 100));
    		      }
    		      // Forces the bar to 100 after the last read, whatever the running ratio reached.
    		      updateProgress(100);
    		      return apkPath;
    		    }
    		} catch (MalformedURLException e) {
    			LogUtil.error(logTag, e.getMessage(), e);
    		} catch (IOException e) {
    			LogUtil.error(logTag, e.getMessage(),e);
    		}finally {
    			// Both streams are closed whether the download ended normally or with an error;
    			// failures while closing are only logged.
    			try {
    				if (is != null) {
    		        	is.close();
    		        }
    				if (fos != null) {
    					fos.close();
    				}
    			} catch (IOException e) {
    				LogUtil.error(logTag, e.getMessage(), e);
    			}
    		}
    		return null;
        }
    	
    	@Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
    	}
		
		
    	protected void updateProgress(int progress) {
            // Indeterminate mode is turned off only once a positive percentage arrives.
            if (progress > 0){
            	progressBar.setIndeterminate(false);
            }
        	progressBar.setProgress(progress);
        }
    	
    	
    	protected void openApk(String result) throws Exception {
    	    try {
                if (result != null && matchesInstalledSignature(apkPath)) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setDataAndType(Uri.parse("file://" + apkPath),
                            "application/vnd.android.package-archive");
                    startActivity(i);
                } else {
                    Toast.makeText(context, R.string.download_exp,
                            Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                LogUtil.error(logTag, "DownloadTask", e);
            }
    	}
    }
    
    
    public void startDownload(ProgressBar pb, String url){
    	new DownloadTask(this, pb, url).execute();
    }
    
    /**
     * Returns false when the archive can't be read, carries no signatures, or declares another
     * package name. Otherwise Arrays.equals compares the installed and archive signature arrays
     * element by element, in order, and any exception also gives false.
     */
    private boolean matchesInstalledSignature(String path) {
    	try {
    		PackageManager pm = getPackageManager();
    		PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
    		if (archive == null || archive.signatures == null || archive.signatures.length == 0
    				|| !getPackageName().equals(archive.packageName)) {
    			return false;
    		}
    		PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
    		return Arrays.equals(installed.signatures, archive.signatures);
    	} catch (Exception e) {
    		LogUtil.error(logTag, "DownloadTask", e);
    		return false;
    	}
    }
    
    /**
     * Logs in through the injected PortalClient and stores the returned account fields; the UI
     * thread gets the result in onSuccess or onException.
     */
    public class LoginTask extends RoboAsyncTask<BaseResult> {
    	@Inject
		PortalClient api;
    		
       	public LoginTask(Context context) {
            super(context);
           
    	}
       	
       	public BaseResult call() throws Exception {
 			return fetchLogin();	
     	}
 		
     	public BaseResult fetchLogin() throws Exception {
     		
 			return api.login();
     	}
 		
 		protected void onSuccess(BaseResult response) throws Exception {
             handleLogin(response);
 		}
 		
 		protected void handleLogin(BaseResult response) throws Exception{
 			// No activity is passed here, unlike the "setting" update check.
 			boolean handled = response.handleResult(null, "9,0");
 			if(handled){
 	            JSONObject j = (JSONObject) new JSONTokener(response.getData()).nextValue();
                // Missing fields are stored as "", 0 or false, so a partial response overwrites
                // earlier values with these defaults.
                AccountInfo.putString(context, "sec", j.optString("sec",""));
                AccountInfo.putString(context, "uid", j.optString("uid",""));
                AccountInfo.putString(context, "tk", j.optString("tk",""));
                AccountInfo.putString(context, "tsina", j.optString("tsina",""));
                AccountInfo.putString(context, "tqq", j.optString("tqq",""));
                AccountInfo.putInt(context, "pt", j.optInt("pt",0));
                AccountInfo.putInt(context, "h", j.optInt("h",0));
                AccountInfo.putBoolean(context, "als", j.optBoolean("als",false));
                boolean ats = j.optBoolean("ats");
                // A true "ats" writes the sc_app marker; false leaves any existing value in place.
                if(ats){
                	PreferenceManager.getDefaultSharedPreferences(context).edit()
        				.putString("sc_app", "sc_app").commit();
                }
                // The state is set to LOGINED before the broadcasts go out, so receivers see the
                // logged-in state.
                appManager.getApplication().setLoginState(SuperWifiApplication.LoginState.LOGINED);
                //refresh account info
                sendBroadcast(new Intent("quaderen.intent.action.APPS"));
                sendBroadcast(new Intent("quaderen.intent.action.login.SUCCESS"));
 			}else{
 				LogUtil.warn(logTag, "LoginTask fail");
 				// Both the failed-result path and onException set UNKNOWN and send login.FAIL, so
 				// the state never stays at LOGINING after the task ends.
 				appManager.getApplication().setLoginState(SuperWifiApplication.LoginState.UNKNOWN);
 				sendBroadcast(new Intent("quaderen.intent.action.login.FAIL"));
 			}
 		}
 		
 		@Override
 		protected void onException(Exception e) throws RuntimeException {
 		    super.onException(e);
 		    LogUtil.error(logTag, "onException", e);
 		    appManager.getApplication().setLoginState(SuperWifiApplication.LoginState.UNKNOWN);
 			sendBroadcast(new Intent("quaderen.intent.action.login.FAIL"));
 		}
       
    } 
    
    
    /**
     * Started only from handleCheck, when an automatic update check finds no new version.
     */
    public class NoticeTask extends RoboAsyncTask<BaseResult> {
    	@Inject
		PortalClient api;
    		
       	public NoticeTask(Context context) {
            super(context);
           
    	}
       	
       	public BaseResult call() throws Exception {
 			return fetchNotice();	
     	}
 		
     	public BaseResult fetchNotice() throws Exception {
     		
 			return api.getNotice();
     	}
 		
 		protected void onSuccess(BaseResult response) throws Exception {
             handleNotice(response);
 		}
 		
 		protected void handleNotice(BaseResult response) throws Exception{
 			// Unlike the other tasks, this one tests isSuccess directly instead of calling
 			// handleResult.
 			if(response.isSuccess()){
 			  try {
 	            JSONObject j = (JSONObject) new JSONTokener(response.getData()).nextValue();
                boolean isnew = j.optBoolean("is_new");
                // A dialog appears only when "is_new" is true; its version string is what the
                // "stop reminding" button saves.
                if(isnew){
                	String ver = j.optString("version");
    				String title = j.optString("title");
    				String desc = j.optString("content");
                	showNoticeDialog(FragmentChangeActivity.this, title, desc, true, ver);
                }
 			  } catch (Exception e) {
 	           LogUtil.error(logTag, e.getMessage(), e);
 	            }
 			}
 		}
       
    } 
    
	/**
	 * Disables both ways of opening the menu: the button and the sliding gesture.
	 */
	public void setMenuEnabled(boolean enabled){
		menuButton.setEnabled(enabled);
		getSlidingMenu().setSlidingEnabled(enabled);
	}
	
	
	/**
	 * Asks the launcher, by broadcast, to add a home-screen shortcut that starts SuperWifi with
	 * this app's icon and name.
	 */
	private void createShortcut(){
		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
		shortcutIntent.setClassName(SuperWifi.class.getPackage().getName(), SuperWifi.class.getName());
		
		Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		
		Parcelable icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher);
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent); // 设置好快捷方式所对应的Intent
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon); // 设置好图标
		intent.putExtra("duplicate", false);  //不重复创建快捷方式

		sendBroadcast(intent);
		LogUtil.info(logTag, "created broadcast!!!");
	}
	
	/**
	 * Shows a notice in the activity_dlg layout, with two buttons: one only dismisses, the other
	 * also saves ver under "dlg_nv" in VelviliaPreferences.
	 */
	public void showNoticeDialog(final Activity mActivity, String title,final String msg,final boolean html, final String ver){

		final AlertDialog dlg = new AlertDialog.Builder(mActivity).create();
		dlg.setCanceledOnTouchOutside(false);
		try {
			// Content is set after show because the dialog builds its own layout when it is first
			// shown, which would replace a layout set earlier; if show throws, the error is only
			// logged.
			dlg.show();
		} catch (Exception e) {
			LogUtil.error(logTag, e.getMessage(), e);
		}
		Window window = dlg.getWindow();
		window.setContentView(R.layout.activity_dlg);

		TextView t = (TextView) window.findViewById(R.id.activity_title);
		t.setText(title);
		TextView message = (TextView) window.findViewById(R.id.activity_message);
		// The HTML is rebuilt so that each URLSpan becomes a WifiAppUtils.DialogUrlSpan over the
		// same range, bound to this dialog. clearSpans removes every span, so only these link
		// spans remain.
		if(html){
			message.setText(Html.fromHtml(msg));
			message.setMovementMethod(LinkMovementMethod.getInstance());
			
			CharSequence text = message.getText();  
			if (text instanceof Spannable) {  
			    int end = text.length();
			    Spannable sp = (Spannable) message.getText();  
			    URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);  
			    SpannableStringBuilder style = new SpannableStringBuilder(text);  
			    style.clearSpans();//should clear old spans  
			    for (URLSpan url : urls) {  
			    	WifiAppUtils.DialogUrlSpan myURLSpan = new WifiAppUtils.DialogUrlSpan(mActivity, dlg, url.getURL());  
			        style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
			    }  
			    message.setText(style);  
			} 
			
		}else{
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
		action.setText("不再提醒");
		action.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
				VelviliaPreferences.putString(mActivity, "dlg_nv", ver);
			}
		});
	}

	
}
