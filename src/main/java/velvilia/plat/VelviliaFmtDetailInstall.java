/*
 * Shows the detail page for one Ads task: title, icon, screenshots, a track of reward steps and a
 * list of deep tasks, plus a bottom action button whose text and tag depend on install state and
 * task status. The Ads come from the fragment arguments, from saved state or from a new activity
 * intent, and refreshDetail and onResume do nothing until isLoaded() is true. onCreateView binds
 * LocalService, and refreshDetail reads that service's targetPackage and bound fields to decide
 * whether the elapsed experience time may complete the task. handleDownloadState looks up the ad's
 * download record and either starts a download, reports progress, or hands a verified APK to an
 * install, update or system-installer path. One AsyncTask at a time is kept in mAsyncTask; it is
 * cancelled on a new intent and when the view is destroyed.
 */
package velvilia.plat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.miji.MijiConnect;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.List;

import velvilia.plat.downloads.DownloadContract;
import velvilia.plat.downloads.DownloadInfo;
import velvilia.plat.downloads.DownloadReceiver;
import velvilia.plat.downloads.DownloadRecordStore;
import velvilia.plat.util.ActivityHelper;
import velvilia.plat.lib.LogUtils;
import velvilia.plat.util.VelviliaPreferences;
import velvilia.plat.util.VelviliaUtil;

import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * Detail page for one Ads task. The tag put on bottomLayout, or on a deep-task button, is the
 * action code that clickListener reads, so every tag set here must be one that
 * InstallActionClickListener handles.
 */
public class VelviliaFmtDetailInstall extends Fragment {
	final static String TAG=LogUtils.makeLogTag(VelviliaFmtDetailInstall.class);
	/**
	 * Current task. It is replaced when onResume sees a new intent and restored from saved state
	 * in onActivityCreated.
	 */
	protected Ads mAds;
	
	/**
	 * Preference key built in refreshDetail as the package name followed directly by
	 * "package_installed_time", with no separator: "com.example.app" gives
	 * "com.example.apppackage_installed_time". It stays empty until the first refresh.
	 */
	String mInstalledTimeKey="";
	/**
	 * Set in onAttach, which runs before onCreate, so onCreate can already register the receiver
	 * on it.
	 */
	Activity mActivity;
	
	/**
	 * Created in onCreateView. handleDownloadState reads and updates download rows through it.
	 */
	DownloadRecordStore downloadRecords;
	/**
	 * Set after bindService in onCreateView and cleared after unbinding, so onDestroyView unbinds
	 * only once for each bind.
	 */
	private boolean isServiceBound;
    /**
     * refreshDetail treats null as "not known yet" and then leaves isForeground at its previous
     * value, which starts as false.
     */
    LocalService mBoundService;
	/**
	 * The single slot for the running load, install or update task. A new task overwrites the
	 * reference, and onDestroyView and a new intent cancel whatever is held here.
	 */
	AsyncTask mAsyncTask=null;
	
	private NotificationManager mNotificationManager;
	/**
	 * Computed in refreshDetail from the bound service. Both elapsed-time branches need it to be
	 * true before they start the finishing task.
	 */
	private boolean isForeground=false;
	AdsCallback mAdsCallback;
	
	private ScrollView mBodyScroll;
	LinearLayout mEmptyLayout;
	ProgressBar mEmptyProgress;
	TextView mEmptyText;
	
	private TextView mTitleText;
	private HtmlTextView mDownloadText;
	private HtmlTextView mPointText;
	private HtmlTextView mDetailText;
	private ImageView mIconView;
	ImageView mPic1View,mPic2View;
	private LinearLayout bottomLayout;
	private TextView mActionText;
	private ImageView mArrowView;
	private LinearLayout mCksContainer;
	private LinearLayout mDpsLayout;
	private LinearLayout mDpsContainer;
	private LinearLayout mGiftLayout;
	private HtmlTextView mGiftPacksText;

	/**
	 * Listens for the UI update action. It is registered in onCreate and unregistered in
	 * onDestroy, so it outlives view recreation.
	 */
	private BroadcastReceiver updateReceiver = new UiUpdateReceiver(this);
    
    private ServiceConnection serviceConnection = new LocalServiceConnection(this);
    
    /**
     * One shared listener for the bottom button and for every deep-task button. It tells them
     * apart by the tag each view carries.
     */
    View.OnClickListener clickListener =new InstallActionClickListener(this);
	
	
	/**
	 * Rebuilds the whole page from mAds, then chooses what the bottom button does. If the app is
	 * installed and the task is tracked as in progress, it may finish the task straight away when
	 * the experience time has passed; otherwise it shows a continue prompt or defers to
	 * updateActionButton. The installed-time record is consumed at the end of each installed
	 * refresh.
	 */
	final void refreshDetail(){
		if(!mAds.isLoaded()){
			LogUtils.LOGD(TAG,"init is not isLoader");
			return;
		}
		//取消当前任务倒计时--->清除service中的相关状态
		Intent intent=new Intent(mActivity, LocalService.class);
		// The service receives this action on every refresh, before any install or timing state is
		// read here.
		intent.setAction("velvilia.plat.intent.action.CANNEL.COUNTTIMER");
		mActivity.startService(intent);
		
		mBodyScroll.setVisibility(View.VISIBLE);
		// Rebuilt on each refresh, because mAds can change after a new intent.
		mInstalledTimeKey=mAds.getPackageName()+"package_installed_time";
		
		mTitleText.setText(mAds.getName());
		mDownloadText.setHtmlFromString(mAds.getDownloadCount(), false);
		
		if(TextUtils.isEmpty(mAds.getGiftPacks())){
			mGiftLayout.setVisibility(View.GONE);
		}else{
			mGiftPacksText.setHtmlFromString(mAds.getGiftPacks(), false);
			mGiftLayout.setVisibility(View.VISIBLE);
		}
		if(mPointText!=null)
			mPointText.setHtmlFromString(mAds.getSize(), false);
		if(mAds.getGuide()!=null)
			mDetailText.setHtmlFromString(mAds.getGuide(), false);
		
		if(!TextUtils.isEmpty(mAds.getIcon())){
			Picasso.with(mActivity).load(mAds.getIcon()).placeholder(R.drawable.velvilia_ic_vm_thumbnail_big_apps)
				.error(R.drawable.velvilia_ic_vm_thumbnail_big_apps).into(mIconView);
		}else{
			mIconView.setImageResource(R.drawable.velvilia_ic_vm_thumbnail_big_apps);
		}
		// Screenshots with a URL load into target objects that take the fragment rather than
		// straight into the views. Without a URL, the placeholder is set directly.
		if(!TextUtils.isEmpty(mAds.getPicFirst())){
			Picasso.with(mActivity).load(mAds.getPicFirst())
			.placeholder(R.drawable.velvilia_ic_vm_thumbnail_big_apps)
			.error(R.drawable.velvilia_ic_vm_thumbnail_big_apps)
			.into(new Pic1LoadTarget(this));
		}else{
			mPic1View.setImageResource(R.drawable.velvilia_ic_vm_thumbnail_big_apps);
		}
		if(!TextUtils.isEmpty(mAds.getPicSecond())){
			Picasso.with(mActivity).load(mAds.getPicSecond())
			.placeholder(R.drawable.velvilia_ic_vm_thumbnail_big_apps)
			.error(R.drawable.velvilia_ic_vm_thumbnail_big_apps)
			.into(new Pic2LoadTarget(this));
		}else{
			mPic2View.setImageResource(R.drawable.velvilia_ic_vm_thumbnail_big_apps);
		}
		// Resets the "from" marker to -1 in both preferences and the connect library on each
		// refresh, the same as onDestroy does.
		VelviliaPreferences.putInt(mActivity, "from_package", -1);
		MijiConnect.setFrom(mActivity, -1);
		LogUtils.LOGD(TAG, "check");
		
		boolean isInstalled=VelviliaUtil.isInstalled(mActivity, mAds.getPackageName());
		
		// With no target package in the service, the page counts as foreground. With this ad's
		// package as the target, it follows the service's bound flag. With any other package, it
		// does not count. Example: target "com.a", this ad "com.b" gives false.
		if(mBoundService!=null){
			 String packageName=mAds.getPackageName();
			 if(TextUtils.isEmpty(mBoundService.targetPackage)){
				 isForeground=true;
			 }else if(packageName.equals(mBoundService.targetPackage)){
				 if(mBoundService.bound){
					 isForeground=true;
				 }else{
					 isForeground=false;
				 }
			 }else{
				 isForeground=false;
			 }
			 LogUtils.LOGD(TAG, "mBoundService isForeground:"+isForeground);
		}else{
			LogUtils.LOGD(TAG, "mBoundService is null");
		}
		
		if(isInstalled){
			// The stored value is divided by 1000 and compared in seconds against elapsedRealtime.
			// Example: stored 1000000 gives 1000 s; with current at 1200 s and expTime 120, 1200 -
			// 1000 = 200 > 120, so the time has passed.
			long installedTime=VelviliaPreferences.getLong(mActivity,mInstalledTimeKey)/1000L;//记录任务体验开始时间
			long current=SystemClock.elapsedRealtime()/1000L;//当前启动时间
			int expTime=VelviliaUtil.getExpTime(mAds);
			
			// Progress marker keyed by package and id, such as "com.example.app:42". Only the
			// exact value "doing" enters the first branch.
			String value=VelviliaPreferences.getString2(mActivity, mAds.getPackageName()+":"+mAds.getId());
			if("doing".equals(value)&&(mAds.getStatus()==0)){//新体验
				populateRewardList();//强制刷新体验列表
				// The time counts only when a start was recorded (non-zero), the clock has moved
				// past it, the difference exceeds expTime and the page is foreground. If any of
				// these fails, the user is told the required time and the button gets tag 8.
				if((installedTime != 0) && (current > installedTime)&&(current-installedTime > expTime)&&isForeground) {//体验时间已到
					mAsyncTask=new InstallTask(this, mActivity,9,null);
			        mAsyncTask.execute(new String[0]);
				} else {
					VelviliaUtil.showTip(mActivity, mAds.getExpTimeText());
					mArrowView.setVisibility(View.GONE);
					mActionText.setText("继续体验");
					bottomLayout.setTag(8);
					bottomLayout.setOnClickListener(clickListener);
				}
			}else if (mAds.getStatus()==20 || mAds.getStatus()==30) {
				if((installedTime != 0) &&(current > installedTime)&&(current-installedTime > expTime)&&isForeground) {//体验时间已到
					populateRewardList();//强制刷新体验列表
					mAsyncTask=new UpdateTask(this,mActivity,9,null);
			        mAsyncTask.execute(new String[0]);
				}else if(installedTime!=0){
					populateRewardList();//强制刷新体验列表
					VelviliaUtil.showTip(mActivity, mAds.getExpTimeText());
					mArrowView.setVisibility(View.GONE);
					mActionText.setText("继续体验");
					bottomLayout.setTag(8);
					bottomLayout.setOnClickListener(clickListener);
				}else{
					updateActionButton();
				}
			}else{
				updateActionButton();
			}
			// Writes -1 after every installed refresh. -1L / 1000L truncates to 0 in Java, so the
			// next refresh sees installedTime 0 and cannot take a time-up branch until a new start
			// is stored.
			VelviliaPreferences.putLong(mActivity, mInstalledTimeKey, -1L);
		}else{
			updateActionButton();
		}
	}

	/**
	 * Maps install state and status to the button text and tag: installed with 0 gives tag 3;
	 * installed with 10, 30 or 99 gives tag 5; installed with 20 gives tag 4; not installed with 0
	 * gives tag 6; not installed with 10, 20, 30 or 99 gives tag 7. For any other status, the
	 * button keeps its previous text, tag and listener.
	 */
	private void updateActionButton() {
		LogUtils.LOGD(TAG, "setupTask");
		boolean isInstalled=VelviliaUtil.isInstalled(mActivity, mAds.getPackageName());
		// The reward track is rebuilt here too, so every path through refreshDetail ends with a
		// current list.
		populateRewardList();
		if(isInstalled){
			switch(mAds.getStatus()){
			case 0:
				mArrowView.setVisibility(View.GONE);
				mActionText.setText("已安装");
				bottomLayout.setTag(3);
				bottomLayout.setOnClickListener(clickListener);
				break;
			case 10:
			case 30:
			case 99:
				mArrowView.setVisibility(View.GONE);
				mActionText.setText("继续体验");
				bottomLayout.setTag(5);
				bottomLayout.setOnClickListener(clickListener);
				break;
			case 20:
				mArrowView.setVisibility(View.GONE);
				mActionText.setText("立即签到");
				bottomLayout.setTag(4);
				bottomLayout.setOnClickListener(clickListener);
				break;
			default:
				break;
			}
		}else{
			switch(mAds.getStatus()){
			case 0:
				mArrowView.setVisibility(View.GONE);
				mActionText.setText("立即安装");
				bottomLayout.setTag(6);
				bottomLayout.setOnClickListener(clickListener);
				break;
			case 10:
			case 20:
			case 30:
			case 99:
				mArrowView.setVisibility(View.GONE);
				mActionText.setText("重新安装");
				bottomLayout.setTag(7);
				bottomLayout.setOnClickListener(clickListener);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Builds the reward track in mCksContainer: first an install row, then one row per Cks. It
	 * then builds deep-task rows in mDpsContainer. Each row's circle and connecting lines come
	 * from the shared drawables made below. Gray marks a pending step, red the current step and
	 * green a finished step.
	 */
	private void populateRewardList(){		
        Resources resource=mActivity.getResources();
        int trackLGray=resource.getColor(R.color.velvilia_track_lgray);
        int trackGreen=resource.getColor(R.color.velvilia_track_green);
        int trackCGray=resource.getColor(R.color.velvilia_track_cgray);
        int trackCRed=resource.getColor(R.color.velvilia_track_cred);
        int trackCared=resource.getColor(R.color.velvilia_track_cared);			
        
		// Sizes are converted from dp to pixels. The red current-step circle is 22 dp with an 8 dp
		// stroke; the other circles are 10 dp.
		int sizeMini=VelviliaUtil.dip2px(mActivity,10.0f);
		int sizeBig=VelviliaUtil.dip2px(mActivity,22.0f);
		int strokeMini=VelviliaUtil.dip2px(mActivity,8.0f);
		
		GradientDrawable lLGray=new GradientDrawable();
			lLGray.setShape(GradientDrawable.RECTANGLE);
	        lLGray.setColor(trackLGray);
	    GradientDrawable lLGray2=new GradientDrawable();
	    	lLGray2.setShape(GradientDrawable.RECTANGLE);
		    lLGray2.setColor(trackLGray);
		GradientDrawable lLGray3=new GradientDrawable();
			lLGray3.setShape(GradientDrawable.RECTANGLE);
			lLGray3.setColor(trackLGray);
		GradientDrawable lCGreen=new GradientDrawable();
			lCGreen.setShape(GradientDrawable.OVAL);
			lCGreen.setColor(trackGreen);
			lCGreen.setSize(sizeMini, sizeMini);
		GradientDrawable lCCGray=new GradientDrawable();
			lCCGray.setShape(GradientDrawable.OVAL);
			lCCGray.setColor(trackCGray);
			lCCGray.setSize(sizeMini, sizeMini);
		GradientDrawable lCCRed=new GradientDrawable();
			lCCRed.setShape(GradientDrawable.OVAL);
			lCCRed.setColor(trackCRed);
			lCCRed.setSize(sizeBig,sizeBig);
			lCCRed.setStroke(strokeMini, trackCared);				

		// Both containers are emptied before rows are added, so repeated calls replace the rows
		// instead of adding duplicates.
		mCksContainer.removeAllViews();
		View mainItem=mActivity.getLayoutInflater().inflate(R.layout.velvilia_cks_layout, null);

		TextView rowOrder=(TextView)mainItem.findViewById(R.id.velvilia_rof);
		View lineOne=mainItem.findViewById(R.id.velvilia_loo);
		View lineTwo=mainItem.findViewById(R.id.velvilia_lot);
		
		HtmlTextView rowTextOne=(HtmlTextView)mainItem.findViewById(R.id.velvilia_rowTextOne);
		TextView rowMoneyOne=(TextView)mainItem.findViewById(R.id.velvilia_rowMoneyOne);
		Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(),"velvilia_Impact.ttf"); 
		rowMoneyOne.setTypeface(typeface);
		// With status 0 the install step is current: its text has the precondition appended, and
		// it gets the tall row, the large red circle and 16 sp red amount. Any other status shows
		// the install step as done, in green, with its upper line hidden.
		if(mAds.getStatus()==0){
			String installText=mAds.getGuideInstall()+mAds.getPreCondition();
			rowTextOne.setHtmlFromString(installText, false);
			mainItem.setMinimumHeight(VelviliaUtil.dip2px(mActivity,30.0f));
			rowOrder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			rowMoneyOne.setTextSize(16);
			rowMoneyOne.setTextColor(trackCRed);
			VelviliaUtil.setViewBackground(rowOrder, lCCRed);
			VelviliaUtil.setViewBackground(lineOne, lLGray);
			VelviliaUtil.setViewBackground(lineTwo, lLGray2);
		}else{
			lineOne.setVisibility(View.INVISIBLE);
			rowTextOne.setHtmlFromString(mAds.getGuideInstall(), false);
			rowMoneyOne.setTextColor(trackGreen);
			VelviliaUtil.setViewBackground(rowOrder, lCGreen);
			VelviliaUtil.setViewBackground(lineOne, lLGray);
			VelviliaUtil.setViewBackground(lineTwo, lLGray2);
		}
		// Amounts are shown as "+" followed by the award value, for example "+5".
		rowMoneyOne.setText("+"+mAds.getGuideAward());
		mCksContainer.addView(mainItem);
        
        
        List<Cks> cksList=mAds.getCksList();
        // Cks status 0 draws a gray pending row, 1 a taller red current row, and any other value a
        // green done row. The last row's lower line is hidden so the track ends at it.
        if(cksList!=null && cksList.size()>0){
        	for(int i=0;i<cksList.size();i++){
        		Cks cks=cksList.get(i);
        		View item=mActivity.getLayoutInflater().inflate(R.layout.velvilia_cks_layout, null);
        		TextView rowOrderX=(TextView)item.findViewById(R.id.velvilia_rof);
        		
        		View lineOneX=item.findViewById(R.id.velvilia_loo);
        		View lineTwoX=item.findViewById(R.id.velvilia_lot);
        		
        		HtmlTextView rowTextK=(HtmlTextView)item.findViewById(R.id.velvilia_rowTextOne);
        		TextView rowMoneyK=(TextView)item.findViewById(R.id.velvilia_rowMoneyOne);
        		rowMoneyK.setTypeface(typeface);
        		rowTextK.setHtmlFromString(cks.getGuide(), false);
        		rowMoneyK.setText("+"+cks.getAward());     
        		int status=cks.getStatus();
        		if(status==0){
        			rowMoneyK.setTextColor(trackCGray);	
        			lineOneX.setVisibility(View.VISIBLE);
        			VelviliaUtil.setViewBackground(rowOrderX, lCCGray);
        			VelviliaUtil.setViewBackground(lineOneX, lLGray);
        			VelviliaUtil.setViewBackground(lineTwoX, lLGray3);        			
        		}else if(status==1){
        			item.setMinimumHeight(VelviliaUtil.dip2px(mActivity,30.0f));
        			rowOrderX.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        			rowMoneyK.setTextSize(16);
        			rowMoneyK.setTextColor(trackCRed);
        			VelviliaUtil.setViewBackground(rowOrderX, lCCRed);
        			VelviliaUtil.setViewBackground(lineOneX, lLGray);
        			VelviliaUtil.setViewBackground(lineTwoX, lLGray3);
        		}else{
        			rowMoneyK.setTextColor(trackGreen);
        			lineOneX.setVisibility(View.VISIBLE);
        			VelviliaUtil.setViewBackground(rowOrderX, lCGreen);
        			VelviliaUtil.setViewBackground(lineOneX, lLGray);
        			VelviliaUtil.setViewBackground(lineTwoX, lLGray3);        			
        		}
        		if(i==cksList.size()-1){
        			lineTwoX.setVisibility(View.INVISIBLE);
        		}		
        		mCksContainer.addView(item);
        	}
        }else{
        	// With no Cks rows, the install row is the last one, so its own lower line is hidden.
        	lineTwo.setVisibility(View.INVISIBLE);
        }
        
		mDpsContainer.removeAllViews();
        List<Dps> dpsList=mAds.getDpsList();	
        
        // The deep-task section is shown only when at least one Dps exists; otherwise the whole
        // layout is gone.
        if(dpsList!=null && dpsList.size()>0){ 	
            for(int i=0;i<dpsList.size();i++){
                Dps dps=dpsList.get(i);
                View itemDeep=mActivity.getLayoutInflater().inflate(R.layout.velvilia_dps_layout, null);
                
                HtmlTextView rowTextDeep=(HtmlTextView)itemDeep.findViewById(R.id.velvilia_rowTextOne);
                TextView rowMoneyDeep=(TextView)itemDeep.findViewById(R.id.velvilia_rowMoneyOne);
                TextView rowStatusDeep=(TextView)itemDeep.findViewById(R.id.velvilia_rowStatusOne);
                Button rowDeep=(Button)itemDeep.findViewById(R.id.velvilia_rowDeepOne);
                
                rowTextDeep.setHtmlFromString(dps.getDescription(), false);
                rowMoneyDeep.setTypeface(typeface);  
                rowMoneyDeep.setText("+"+dps.getAward());

                // Dps status picks the row form: 0 gray with no status text or button; 1 an upload
                // button; 2 the under-review text; 3 the rejected text with a re-upload button; 9
                // the approved text in green. Any other status adds the row with its layout
                // defaults.
                if(dps.getStatus()==0 ){
            		//验证还没完成时隐藏按钮
                	itemDeep.setMinimumHeight(VelviliaUtil.dip2px(mActivity, 0.0f));
                	rowMoneyDeep.setTextColor(trackCGray);
                	rowStatusDeep.setVisibility(View.GONE);
                	rowDeep.setVisibility(View.GONE);
                }else if(1==dps.getStatus()){
                	//上传验证
                	itemDeep.setMinimumHeight(VelviliaUtil.dip2px(mActivity,58.0f));
                	rowMoneyDeep.setTextSize(16);
                	rowMoneyDeep.setTextColor(trackCRed);
                	rowStatusDeep.setVisibility(View.GONE);
                	rowDeep.setText("上传");
                	rowDeep.setTag(9);
                	// The plain tag carries the action code 9, and the keyed tag carries the Dps
                	// itself, so the listener can tell which deep task was clicked. The two are
                	// separate tag slots on the View.
                	rowDeep.setTag(R.id.VELVILIA_TAG_DPS_ID,dps);
                	rowDeep.setOnClickListener(clickListener);
                	
                }else if(2==dps.getStatus()){
                	//审核中
                	itemDeep.setMinimumHeight(VelviliaUtil.dip2px(mActivity,46.0f));
                	rowMoneyDeep.setTextSize(16);
                	rowMoneyDeep.setTextColor(trackCRed);
                	rowStatusDeep.setText("审核中");	
                	rowStatusDeep.setTextColor(trackCRed);
                	rowDeep.setVisibility(View.GONE);
                }else if(3==dps.getStatus()){
                	//审核不过
                	rowMoneyDeep.setTextSize(16);
                	// Status 3 keeps the button visible, with the same action code and Dps tag as
                	// status 1.
                	rowMoneyDeep.setTextColor(trackCRed);
                	rowStatusDeep.setText("审核不过");
                	rowStatusDeep.setTextColor(trackCRed);
                	rowDeep.setText("重新上传");
                	rowDeep.setTag(9);
                	rowDeep.setTag(R.id.VELVILIA_TAG_DPS_ID,dps);
                	rowDeep.setOnClickListener(clickListener);
                	
                }else if(9==dps.getStatus()){
                	//审核通过
                	itemDeep.setMinimumHeight(VelviliaUtil.dip2px(mActivity,46.0f));
                	rowMoneyDeep.setTextColor(trackGreen);
                	rowStatusDeep.setText("审核通过");
                	rowStatusDeep.setTextColor(trackGreen);
                	rowDeep.setVisibility(View.GONE);
                }

                mDpsContainer.addView(itemDeep);
            }	
            mDpsLayout.setVisibility(View.VISIBLE);
        }else{
        	mDpsLayout.setVisibility(View.GONE);
        }
	}
	
	//根据当前下载状态处理安装操作
	static void handleDownloadState(VelviliaFmtDetailInstall install){
		// Static, it reads the fragment's fields directly. With no download record for the ad, it
		// starts a download. Pending or paused shows the queued toast. Running shows a percentage
		// when the size is known. Successful verifies the file and package before installing.
		// Failed hides the notification and passes the record to the shared error handler.
		DownloadInfo downloadInfo=install.downloadRecords.getDownloadByAdId(install.mAds.getId());
		if(downloadInfo!=null){
			switch(downloadInfo.status){
			case DownloadContract.STATUS_PENDING:
			case DownloadContract.STATUS_PAUSED:
				Toast.makeText(install.mActivity, R.string.velvilia_download_queued, Toast.LENGTH_LONG).show();
				break;
			case DownloadContract.STATUS_RUNNING:
				if(downloadInfo.totalBytes!=-1){
					// Example: 512 of 2048 bytes gives 0.25, which the locale's percent format
					// shows as "25%". A totalBytes of -1 skips this and shows the plain running
					// message.
					String percent=NumberFormat.getPercentInstance().format((double)downloadInfo.currentBytes/downloadInfo.totalBytes);
					String text=install.mActivity.getString(R.string.velvilia_download_running_percent, percent);
					Toast.makeText(install.mActivity, text, Toast.LENGTH_LONG).show();
					break;
				}
				Toast.makeText(install.mActivity, R.string.velvilia_download_running, Toast.LENGTH_LONG).show();
				break;
			case DownloadContract.STATUS_SUCCESSFUL:
				try{
					// Opening and closing the file checks that it still exists. A
					// FileNotFoundException skips the install and goes to the error path below.
					install.downloadRecords.openDownloadedFile(downloadInfo.id).close();
					// The archive's package name must equal the name stored with the download. A
					// mismatch or an unreadable archive deletes the record instead of installing.
					PackageInfo info=VelviliaUtil.getArchiveInfo(install.mActivity, downloadInfo.localUri);
					if(info!=null){
						if(downloadInfo.packageName.equals(info.packageName)){
							Uri uri=Uri.parse(downloadInfo.localUri);
							if(uri.getScheme()==null){
								uri=Uri.fromFile(new File(downloadInfo.localUri));
							}
							// Status 0 runs InstallTask with code 1. Status 20 runs UpdateTask
							// with code 2. Any other status opens the system package installer on
							// the APK.
							if(install.mAds.getStatus()==0){
								install.mAsyncTask=new InstallTask(install, install.mActivity, 1, uri);
								install.mAsyncTask.execute(new String[0]);
							}else if(install.mAds.getStatus()==20){
								// Before an update, the stored status, experience time and Cks
								// count are overwritten when any of them differs from the current
								// Ads, together with a fresh lastmod. Example: a stored exptime of
								// 60 against 120 now triggers the write.
								if(downloadInfo.appStatus!=install.mAds.getStatus()
										||downloadInfo.appExpTime!=VelviliaUtil.getExpTime(install.mAds)
										||downloadInfo.appCksNum!=VelviliaUtil.getCksNum(install.mActivity, install.mAds)){
									LogUtils.LOGD(TAG, "updateApp");
									DownloadRecordStore store=install.downloadRecords;
									long id=downloadInfo.id;
									int expTime=VelviliaUtil.getExpTime(install.mAds);
									int status=install.mAds.getStatus();
									int cksNum=VelviliaUtil.getCksNum(install.mActivity, install.mAds);
									ContentValues values=new ContentValues();
									values.put("appexptime", expTime);
									values.put("appstatus", status);
									values.put("appcksnum", cksNum);
									values.put("lastmod", System.currentTimeMillis());
									store.mResolver.update(store.mBaseUri, values, DownloadRecordStore.getWhereClauseForIds(new long[]{id}),
											DownloadRecordStore.getWhereArgsForIds(new long[]{id}));
								}
								install.mAsyncTask=new UpdateTask(install, install.mActivity, 2, uri);
								install.mAsyncTask.execute(new String[0]);
							}else{
								Intent intent=new Intent("android.intent.action.VIEW");
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setDataAndType(uri, "application/vnd.android.package-archive");
								install.startActivity(intent);
							}
						}else{
							// The APK belongs to a different package. The record is deleted and
							// the mismatch is reported with the download URL and both package
							// names.
							VelviliaUtil.showToast(install.mActivity, R.string.velvilia_download_pkg_net);
							int count=install.downloadRecords.markRowDeleted(new long[]{downloadInfo.id});
							LogUtils.LOGW(TAG, "packageName equals markRowDeleted count:"+count);
							VelviliaUtil.reportPackageMismatch(install.mActivity, downloadInfo.uri, downloadInfo.packageName, info.packageName);
						}
					}else{
						VelviliaUtil.showToast(install.mActivity, R.string.velvilia_download_pkg);
						int count=install.downloadRecords.markRowDeleted(new long[]{downloadInfo.id});
						LogUtils.LOGW(TAG, "Uninatll markRowDeleted count:"+count);
					}
					// The download notification is hidden after every outcome of the successful
					// case that reaches here, including deletions. An IOException thrown while
					// closing the file skips this and is only logged.
					Uri hideUri=ContentUris.withAppendedId(DownloadContract.CONTENT_URI, downloadInfo.id);
					Intent hideIntent=new Intent("android.intent.action.DOWNLOAD_HIDE", hideUri, install.mActivity, DownloadReceiver.class);
					install.mActivity.sendBroadcast(hideIntent);
				}catch(FileNotFoundException e){
					// The record says successful but the file cannot be opened. The notification
					// is hidden, and the shared error handler gets the reason text, the same as
					// for a failed download.
					LogUtils.LOGE(TAG, "Failed to open download "+downloadInfo.id, e);
					Uri hideUri=ContentUris.withAppendedId(DownloadContract.CONTENT_URI, downloadInfo.id);
					Intent hideIntent=new Intent("android.intent.action.DOWNLOAD_HIDE", hideUri, install.mActivity, DownloadReceiver.class);
					install.mActivity.sendBroadcast(hideIntent);
					LogUtils.LOGV(TAG, "STATUS_SUCCESSFUL:"+VelviliaUtil.getDownloadReason(install.mActivity, downloadInfo));
					VelviliaUtil.handleDownloadError(install.downloadRecords, install.mActivity, downloadInfo, VelviliaUtil.getDownloadReason(install.mActivity, downloadInfo), install.mAds);
				}catch(IOException e){
					LogUtils.LOGW(TAG, e.getMessage(), e);
				}
				break;
			case DownloadContract.STATUS_FAILED:
				{
					// For a failed download, the notification is hidden first, and then the error
					// handler receives the record's reason.
					Uri hideUri=ContentUris.withAppendedId(DownloadContract.CONTENT_URI, downloadInfo.id);
					Intent hideIntent=new Intent("android.intent.action.DOWNLOAD_HIDE", hideUri, install.mActivity, DownloadReceiver.class);
					install.mActivity.sendBroadcast(hideIntent);
					LogUtils.LOGV(TAG, "STATUS_FAILED:"+VelviliaUtil.getDownloadReason(install.mActivity, downloadInfo));
					VelviliaUtil.handleDownloadError(install.downloadRecords, install.mActivity, downloadInfo, VelviliaUtil.getDownloadReason(install.mActivity, downloadInfo), install.mAds);
					break;
				}
			default:
				break;
			}
		}else{
			// No record for this ad id yet, so a new download is started for it.
			VelviliaUtil.startDownload(install.mActivity, install.mAds);
		}
	}
	
	/**
	 * The Ads travel in the arguments under "ads". onActivityCreated reads them there, and
	 * onResume writes newer ones back under the same key.
	 */
	public static VelviliaFmtDetailInstall newInstance(Ads ads){
		VelviliaFmtDetailInstall f = new VelviliaFmtDetailInstall();
        Bundle args = new Bundle();
        args.putParcelable("ads", ads);
        f.setArguments(args);
        return f;
	}
	
	public void setAdsCallbackListener(AdsCallback callback){
		this.mAdsCallback=callback;
    }
	
	/**
	 * Reads mAds from the arguments. After a recreation, saved state takes priority, and the
	 * callback is taken from the activity or from this fragment if either implements AdsCallback.
	 * If saved state holds no Ads, onBack is called and setup stops before onInit. Restored Ads
	 * get an empty URL.
	 */
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActivityHelper.add(mActivity);
        mAds = getArguments().getParcelable("ads");
        if (savedInstanceState != null) {
        	if(mActivity instanceof AdsCallback){
        		setAdsCallbackListener((AdsCallback)mActivity);
        	}else if(this instanceof AdsCallback){
        		setAdsCallbackListener((AdsCallback)this);
        	}
            LogUtils.LOGV(TAG,"recover savedInstanceState ok");
            mAds = savedInstanceState.getParcelable("ads");
            if(mAds==null){
            	LogUtils.LOGI(TAG, "recover savedInstanceState ok ads is null");
            	if(mAdsCallback!=null)
            		mAdsCallback.onBack();            	
            	return;
            }else{
            	LogUtils.LOGI(TAG, "recover savedInstanceState ok ads is not null");
            	mAds.setUrl("");
            }
        }
        
        if(mAdsCallback!=null)
        	mAdsCallback.onInit(mActivity);
        // Ads not yet loaded are fetched by id. refreshDetail and onResume do nothing until
        // isLoaded() is true.
        if(!mAds.isLoaded()){
        	mAsyncTask = new LoadAdsTask(this).execute(new String[]{String.valueOf(mAds.getId())});	
		}
    }
	
	/**
	 * mActivity must be set here, because onCreate and later callbacks use it instead of
	 * getActivity().
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mActivity=activity;
	}
	
    /**
     * The receiver registered here pairs with the unregister in onDestroy. A second onCreate
     * without onDestroy would register it twice.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity.registerReceiver(updateReceiver, new IntentFilter("velvilia.plat.intent.action.UPDATE.UI"));
        LogUtils.LOGD(TAG, "onCreate");
        
	}

    /**
     * Besides finding the views, this creates the download store and binds LocalService with
     * BIND_AUTO_CREATE. The bind pairs with the unbind in onDestroyView, so the service connection
     * follows the view's lifetime.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
    	View view=inflater.inflate(R.layout.velvilia_detail_install, container,false);
    	mBodyScroll=(ScrollView)view.findViewById( R.id.velvilia_body);
		mEmptyLayout=(LinearLayout)view.findViewById( R.id.velvilia_empty);	
		mEmptyProgress=(ProgressBar)view.findViewById( R.id.velvilia_emptyProgress);
		mEmptyText=(TextView)view.findViewById( R.id.velvilia_emptyText);	
		
		mTitleText=(TextView)view.findViewById( R.id.velvilia_tvTitle);
		mDownloadText=(HtmlTextView)view.findViewById( R.id.velvilia_tvDown);
		mPointText=(HtmlTextView)view.findViewById( R.id.velvilia_tvPoint);//积分
		mCksContainer=(LinearLayout)view.findViewById( R.id.velvilia_cks_container);
		mDpsLayout=(LinearLayout)view.findViewById( R.id.velvilia_dps_layout);
		mDpsContainer=(LinearLayout)view.findViewById( R.id.velvilia_dps_container);
		mGiftLayout=(LinearLayout)view.findViewById( R.id.velvilia_gift_layout);
		mGiftPacksText=(HtmlTextView)view.findViewById( R.id.velvilia_gift_packs);
		mDetailText=(HtmlTextView)view.findViewById( R.id.velvilia_detailText);
		mIconView=(ImageView)view.findViewById( R.id.velvilia_ivIcon);
		mPic1View=(ImageView)view.findViewById( R.id.velvilia_pic1);
		mPic2View=(ImageView)view.findViewById( R.id.velvilia_pic2);
		bottomLayout=(LinearLayout)view.findViewById( R.id.velvilia_linearLayoutBottom);
		mActionText=(TextView)view.findViewById( R.id.velvilia_btnAction);
		mArrowView=(ImageView)view.findViewById( R.id.velvilia_btnArrow);
		
		view.findViewById(R.id.velvilia_btnBack).setOnClickListener(new InstallBackClickListener(this));
		
		downloadRecords=new DownloadRecordStore(mActivity.getContentResolver(),mActivity.getPackageName());
		mNotificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		mActivity.bindService(new Intent(mActivity,LocalService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		isServiceBound=true;
		return view;
	}

	/**
	 * Clears the same "from" marker as refreshDetail before unregistering the receiver.
	 */
	@Override
	public void onDestroy() {
		LogUtils.LOGD(TAG, "onDestroy");
		VelviliaPreferences.putInt(mActivity, "from_package", -1);
		MijiConnect.setFrom(mActivity, -1);
		mActivity.unregisterReceiver(updateReceiver);
		super.onDestroy();
	}
	
	/**
	 * Cancels with interruption any task that is not finished, so it does not report into the
	 * destroyed views. It then drops the reference and unbinds the service if it is bound.
	 */
	@Override
	public void onDestroyView() {
		LogUtils.LOGD(TAG, "onDestroyView");
		if(mAsyncTask!=null){
			if(mAsyncTask.getStatus()!=AsyncTask.Status.FINISHED){
				LogUtils.LOGD(TAG, "mAsyncTask cancel");
				mAsyncTask.cancel(true);		
			}else{
				LogUtils.LOGD(TAG, "AsyncTask.Status.FINISHED");
			}
			mAsyncTask=null;
		}
		if(isServiceBound){
			mActivity.unbindService(serviceConnection);
			isServiceBound=false;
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
		LogUtils.LOGD(TAG, "onResume");
		// A new intent brings new Ads. The running task is cancelled, the Ads are saved into the
		// arguments so a recreation uses them, and Ads not yet loaded are fetched by id. The flag is
		// then cleared so a later resume does not load them again.
		if(mActivity.getIntent().getBooleanExtra("isNewIntent", false)){
			LogUtils.LOGD(TAG, "onResume newIntent");
			if(mAsyncTask!=null){
				if(mAsyncTask.getStatus()!=AsyncTask.Status.FINISHED){
					LogUtils.LOGD(TAG, "onResume mAsyncTask cancel");
					mAsyncTask.cancel(true);		
				}else{
					LogUtils.LOGD(TAG, "onResume AsyncTask.Status.FINISHED");
				}
				mAsyncTask=null;
			}
			mAds=mActivity.getIntent().getParcelableExtra("ads");
			getArguments().putParcelable("ads", mAds);
			if(!mAds.isLoaded()){
				mAsyncTask = new LoadAdsTask(this).execute(new String[]{String.valueOf(mAds.getId())});
			}
			mActivity.getIntent().putExtra("isNewIntent", false);
		}
		if(mAds==null || !mAds.isLoaded()){
			LogUtils.LOGD(TAG, "onResume is not isLoader");
			return;
		}
		// From here on mAds is loaded. The point notification is removed, and the page is rebuilt
		// on every resume.
		mNotificationManager.cancel(R.id.VELVILIA_TAG_POINT_NOTIFY_ID);
		refreshDetail();
	}
	
	/**
	 * Ads are saved only when present. onActivityCreated treats their absence in a restored state
	 * as a reason to go back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if(mAds!=null){
			outState.putParcelable("ads",mAds);
		}
		super.onSaveInstanceState(outState);
	}
	
}
