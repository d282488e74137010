/*
 * Checks the task list screen. Its rows come from the test ApiServer, and a tap opens AppDetail
 * with that task. An update broadcast changes one row and a reload broadcast refetches all rows in
 * server order. statusLineFollowsTheStatus builds rows directly and maps each status to the status
 * line the adapter shows.
 */
package com.quaderen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quaderen.util.TaskEntry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class AppsFragmentTest extends AppTestBase {

	/** The status line of row position, or null when it is hidden. */
	private static String statusLine(TaskListAdapter adapter, int position) {
		TextView status = (TextView) adapter.getView(position, null, null).findViewById(R.id.status);
		// A hidden status line is reported as null so the expected-text tables can use null for
		// it.
		return status.getVisibility() == View.VISIBLE ? status.getText().toString() : null;
	}

	@Test
	public void listsTheServersTasksOpensOneAndTakesItsUpdates() throws Exception {
		FragmentChangeActivity home = startHome();
		AppsFragment apps = openApps(home);
		TaskListAdapter adapter = (TaskListAdapter) apps.getListAdapter();
		assertEquals("记账本", adapter.getTask(0).getName());
		assertEquals("总共送60分钟", statusLine(adapter, 0));
		assertEquals("总共送20分钟", statusLine(adapter, 1));

		ListView list = apps.getListView();
		// The click at position 1 must start AppDetail with task 102 as the parcelable "task"
		// extra.
		list.performItemClick(list.getChildAt(1), 1, adapter.getItemId(1));
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(AppDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(102L, ((TaskEntry) detail.getParcelableExtra("task")).getId());

		// Status 99 is a done task; this JSON builds the replacement entry the broadcast will
		// carry.
		TaskEntry done = new TaskEntry(new JSONObject("{\"id\":102,\"name\":\"天气通\",\"a_status\":99,"
				+ "\"install_at\":\"\",\"done_at_c1\":\"\",\"done_at_c2\":\"\"}"));
		home.sendBroadcast(new Intent("com.quaderen.intent.update.task").putExtra("task", done));
		idleUntil(() -> adapter.getTask(1).getStatus() == 99);

		// a reload brings the server's rows back in TaskEntry's order: an installed task goes last
		RoboGuice.getInjector(app).getInstance(PortalClient.class).reportVerifiedInstall(101, "com.example.jizhang");
		home.sendBroadcast(new Intent("quaderen.intent.action.APPS"));
		// Status 0 here comes from the server's row, which replaces the 99 set by the earlier
		// broadcast.
		idleUntil(() -> adapter.getTask(0).getId() == 102 && adapter.getTask(0).getStatus() == 0);
		// Row 1 is now task 101, shown with the installed text.
		assertEquals("已安装", statusLine(adapter, 1));
	}

	@Test
	public void statusLineFollowsTheStatus() {
		TaskListAdapter adapter = new TaskListAdapter(app);
		List<TaskEntry> tasks = new ArrayList<TaskEntry>();
		// Each status gets percents 10, 20 and 25 so the line shows which percent a status picks.
		for (int status : new int[] {10, 20, 25, 30, 40, 45, 99, 50}) {
			TaskEntry t = new TaskEntry();
			t.setStatus(status);
			t.setPercentFirst(10);
			t.setPercentSecond(20);
			t.setPercentX(25);
			tasks.add(t);
		}
		adapter.setTasks(tasks);
		// 10, 20 and 25 show their own percent, 30, 40 and 45 share one text, 99 has its own text,
		// and 50 hides the line.
		String[] lines = {"签到送10分钟", "签到送20分钟", "签到送25分钟", "已安装", "已安装", "已安装", "已完成", null};
		for (int i = 0; i < lines.length; i++) {
			assertEquals(lines[i], statusLine(adapter, i));
		}
	}
}
