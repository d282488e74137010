package com.quaderen;

import android.os.Bundle;

import com.google.inject.Key;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;
import roboguice.util.RoboContext;

/**
 * Sliding-menu activity with RoboGuice injection, done as RoboFragmentActivity does it: @Inject
 * members before onCreate, @InjectView members whenever the content view changes, and the
 * context's injector dropped on destroy.
 */
public abstract class BaseActivity extends SlidingFragmentActivity implements RoboContext {
	private HashMap<Key<?>, Object> scopedObjects = new HashMap<Key<?>, Object>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		RoboGuice.getInjector(this).injectMembersWithoutViews(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		RoboGuice.getInjector(this).injectViewMembers(this);
	}

	@Override
	protected void onDestroy() {
		try {
			RoboGuice.destroyInjector(this);
		} finally {
			super.onDestroy();
		}
	}

	@Override
	public Map<Key<?>, Object> getScopedObjectMap() {
		return scopedObjects;
	}
}
