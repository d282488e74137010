/*
 * Starting FragmentChangeActivity and calling finish at once removes this screen, so Back from the
 * home screen does not return to it.
 */
package com.quaderen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher activity, also the target of the home-screen shortcut. It opens FragmentChangeActivity
 * and finishes.
 */
public class SuperWifi extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, FragmentChangeActivity.class));
		finish();
	}
}
