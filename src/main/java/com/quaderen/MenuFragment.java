package com.quaderen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quaderen.util.AccountInfo;

/**
 * The sliding menu behind the content: Wi-Fi home, earn time and settings. Each entry hands its
 * fragment, titled through the "titleId" argument, to switchContent, which closes the menu.
 */
public class MenuFragment extends ListFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String[] entries = {getString(R.string.menu_wifi), getString(R.string.menu_get_score),
				getString(R.string.menu_setting)};
		setListAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, entries));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Fragment newContent;
		String title = (String) l.getItemAtPosition(position);
		if (position == 0) {
			// Home is the session screen while a countdown runs, titled as at start.
			SuperWifiApplication app = (SuperWifiApplication) getActivity().getApplication();
			newContent = app.isCountingDown() ? new WifiConnectFragment() : new WifiInfoFragment();
			AccountInfo account = AccountInfo.getAccount(getActivity());
			title = account.hasUid() ? getString(R.string.wifi_uid, account.getUid())
					: getString(R.string.app_name);
		} else if (position == 1) {
			newContent = new AppsFragment();
		} else {
			newContent = new WifiSettingFragment();
		}
		Bundle b = new Bundle();
		b.putString("titleId", title);
		newContent.setArguments(b);
		((FragmentChangeActivity) getActivity()).switchContent(newContent);
	}
}
