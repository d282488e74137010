/*
 * Hosts the deep-task list. It connects the platform, sets the user data to a JSON object with a
 * "uid", and places VelviliaDeepListFragment in its container.
 */
package velvilia.plat.lib;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import velvilia.plat.VelviliaConnect;

import org.json.JSONException;
import org.json.JSONObject;

public class VelviliaDeepListActivity extends FragmentActivity {
 
	@Override
 	protected void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
 		
 		setContentView(R.layout.velvilia_activity_list_deep);
 		// 初始化
 		VelviliaConnect.requestConnect(this);
 		// 设置用户数据
 		JSONObject j = new JSONObject();
 		try {
 			j.put("uid", "test");
 			VelviliaConnect.setUdata(j.toString());
 		} catch (JSONException e) {
 			e.printStackTrace();
 		}
 		
         // Done only on first creation. After recreation the fragment manager has already restored
         // the fragment, and replacing it would swap the restored one for a new instance.
         if (savedInstanceState == null) {
         	getSupportFragmentManager().beginTransaction().replace(R.id.velvilia_deeplist_container, VelviliaDeepListFragment.newInstance()).commit();
         }

    }
}
