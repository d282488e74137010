package com.quaderen;

import android.os.Bundle;

import com.quaderen.util.ActivityStack;
import com.quaderen.util.LogUtil;
import com.umeng.analytics.MobclickAgent;

import roboguice.activity.RoboFragmentActivity;

/**
 * Base activity. Each instance is registered with ActivityStack from onCreate until onDestroy, and
 * reports page and session timing to MobclickAgent.
 */
public abstract class ActBase extends RoboFragmentActivity {
    private static final String TAG = LogUtil.getTag(ActBase.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.verbose(TAG, "onCreate");
        if (savedInstanceState != null) {
            LogUtil.debug(TAG, "from saved instance");
        }
        // Registration runs after super.onCreate. The matching removal is in onDestroy.
        ActivityStack.getInstance().addActivity(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        LogUtil.verbose(TAG, "on save instance");
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().removeActivity(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPageStart is keyed by the concrete class name and pairs with onPageEnd in onPause.
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }
}
