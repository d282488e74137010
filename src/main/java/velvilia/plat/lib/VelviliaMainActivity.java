/*
 * Entry screen whose doAction opens either the app list or the deep list activity, depending on
 * which view was clicked.
 */
package velvilia.plat.lib;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

public class VelviliaMainActivity extends FragmentActivity {
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.velvilia_activity_main);
	}
	
	public void doAction(View view) {
		// Views with any other id are ignored.
		final int id = view.getId();
		if (R.id.app_list == id) {
			Intent intent = new Intent(this, VelviliaAppListActivity.class);
			startActivity(intent);
		} else if (R.id.deep_list == id) {
			Intent intent = new Intent(this, VelviliaDeepListActivity.class);
			startActivity(intent);
		}
	}

}
