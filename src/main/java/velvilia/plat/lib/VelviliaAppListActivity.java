/*
 * Shows the app list screen by inflating its layout and placing VelviliaAppsFragment in the
 * container.
 */
package velvilia.plat.lib;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class VelviliaAppListActivity extends FragmentActivity {
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.velvilia_activity_list_app);
        
        // On recreation the fragment manager restores the fragment itself, so adding it only on
        // first creation avoids a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.velvilia_applist_container,
            		VelviliaAppsFragment.newInstance()).commit();
        }
    }
}
