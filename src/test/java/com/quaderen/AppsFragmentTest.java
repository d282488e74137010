package com.quaderen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.quaderen.util.TaskEntry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppsFragmentTest extends AppTestBase {

	@Test
	public void listsTheServersTasksOpensOneAndTakesItsUpdates() throws Exception {
		FragmentChangeActivity home = startHome();
		idleUntil(() -> app.isLoggedInOnly());
		AppsFragment apps = new AppsFragment();
		apps.setArguments(new Bundle());
		home.switchContent(apps);
		idleUntil(() -> apps.getListAdapter() != null && apps.getListAdapter().getCount() == 2);
		TaskListAdapter adapter = (TaskListAdapter) apps.getListAdapter();
		assertEquals("记账本", adapter.getTask(0).getName());

		ListView list = apps.getListView();
		list.performItemClick(list.getChildAt(1), 1, adapter.getItemId(1));
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(AppDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(102L, ((TaskEntry) detail.getParcelableExtra("task")).getId());

		TaskEntry done = new TaskEntry(new JSONObject("{\"id\":102,\"name\":\"天气通\",\"a_status\":99,"
				+ "\"install_at\":\"\",\"done_at_c1\":\"\",\"done_at_c2\":\"\"}"));
		home.sendBroadcast(new Intent("com.quaderen.intent.update.task").putExtra("task", done));
		idleUntil(() -> adapter.getTask(1).getStatus() == 99);

		// a reload brings the server's rows back
		home.sendBroadcast(new Intent("quaderen.intent.action.APPS"));
		idleUntil(() -> adapter.getTask(1).getStatus() == 0);
	}
}
