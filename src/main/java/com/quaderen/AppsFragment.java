package com.quaderen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.quaderen.util.BaseResult;
import com.quaderen.util.LogUtil;
import com.quaderen.util.TaskEntry;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import roboguice.fragment.RoboListFragment;
import roboguice.util.RoboAsyncTask;

/**
 * Earn time: the server's tasks as TaskListAdapter rows; a tap opens AppDetail with the "task"
 * extra. The list reloads on quaderen.intent.action.APPS, and a task that AppDetail sends back
 * on com.quaderen.intent.update.task replaces the row with the same id.
 */
public class AppsFragment extends RoboListFragment {
	private static final String tag = LogUtil.getTag(AppsFragment.class);
	private TaskListAdapter adapter;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.quaderen.intent.update.task".equals(intent.getAction())) {
				TaskEntry task = intent.getParcelableExtra("task");
				List<TaskEntry> tasks = adapter.getTasks();
				for (int i = 0; i < tasks.size(); i++) {
					if (tasks.get(i).getId() == task.getId()) {
						tasks.set(i, task);
					}
				}
				adapter.notifyDataSetChanged();
			} else {
				new LoadTasksTask(getActivity()).execute();
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new TaskListAdapter(getActivity());
		setListAdapter(adapter);
		setListShown(false);
		IntentFilter filter = new IntentFilter("quaderen.intent.action.APPS");
		filter.addAction("com.quaderen.intent.update.task");
		getActivity().registerReceiver(receiver, filter);
		new LoadTasksTask(getActivity()).execute();
	}

	@Override
	public void onDestroy() {
		if (adapter != null) {
			getActivity().unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(getActivity(), AppDetail.class);
		intent.putExtra("task", adapter.getTask(position));
		startActivity(intent);
	}

	private class LoadTasksTask extends RoboAsyncTask<BaseResult> {
		@Inject
		PortalClient api;

		LoadTasksTask(Context context) {
			super(context);
		}

		@Override
		public BaseResult call() throws Exception {
			return api.getTasks();
		}

		@Override
		protected void onSuccess(BaseResult br) throws Exception {
			if (!isAdded()) {
				return;
			}
			// The rows come as tasks.task, the shape the reward replies use for one task.
			if (br.handleResult(getActivity(), "2,0")) {
				JSONObject data = (JSONObject) new JSONTokener(br.getData()).nextValue();
				JSONArray array = data.getJSONObject("tasks").getJSONArray("task");
				List<TaskEntry> tasks = new ArrayList<TaskEntry>();
				for (int i = 0; i < array.length(); i++) {
					tasks.add(new TaskEntry(array.getJSONObject(i)));
				}
				Collections.sort(tasks);
				adapter.setTasks(tasks);
			}
		}

		@Override
		protected void onException(Exception e) throws RuntimeException {
			LogUtil.error(tag, "LoadTasksTask", e);
		}

		@Override
		protected void onFinally() throws RuntimeException {
			if (isAdded()) {
				setListShown(true);
			}
		}
	}

	public static AppsFragment newInstance() {
		return new AppsFragment();
	}
}
