package com.quaderen;

import android.app.Activity;

import com.quaderen.util.WifiAppUtils;

import velvilia.plat.VelviliaConnect;
import velvilia.plat.lib.VelviliaFmtActivityInstall;

public class FmtActivityInstall extends VelviliaFmtActivityInstall{
		
	/**
	 * Connects VelviliaConnect and initialises WifiAppUtils with the host activity as its Context.
	 */
	@Override
	public void onInit(Activity mActivity){
		VelviliaConnect.requestConnect(mActivity);
		WifiAppUtils.init(mActivity);
	}
	
}
