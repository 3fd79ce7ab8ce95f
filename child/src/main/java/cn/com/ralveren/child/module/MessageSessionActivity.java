/*
 * Screen listing the user's message sessions, fetched from the REST "message/session" endpoint.
 * The list loads each time the activity starts and on a pull from the top; a 200 reply replaces
 * the adapter's rows, and a 401 reply goes to an empty handler. The pull-to-refresh spinner is
 * stopped after every reply, including a null one.
 */
package cn.com.ralveren.child.module;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.ListView;

import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableActivity;
import cn.com.ralveren.child.util.JSONUtils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

public class MessageSessionActivity extends RefreshableActivity {

	private MessageSessionAdapter adapter;
	private PullToRefreshListView listView;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_message_session;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		adapter = new MessageSessionAdapter(this);
		listView = (PullToRefreshListView) findViewById(R.id.message_session_list);
		listView.setAdapter(adapter);
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Stamps the pull header with the current abbreviated date and time before
				// fetching.
				String label = DateUtils.formatDateTime(refreshView.getContext(), System
						.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);

				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				refresh();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		refresh();
	}

	@Override
	public void refresh() {
		// Null check guards calls made before onCreate has set up the list view.
		if (listView != null) {
			listView.setRefreshing();
		}

		new HttpAsyncTask(getUrl(), new HttpAsyncTask.Callback() {
			@Override
			public void execute(HttpAsyncTask.Response response) {
				if (response != null) {
					switch (response.code) {
					case 200:
						ok(response.content);
						break;
					case 401:
						unauthorized();
						break;
					}
				}
				// Runs for every outcome so the spinner never stays on after an error or unknown
				// status.
				if (listView != null) {
					listView.onRefreshComplete();
				}
			}
		}).execute();
	}

	/**
	 * Parses the body into rows; on a parse failure the old rows are kept but the adapter is still
	 * told to redraw.
	 */
	private void ok(String response) {
		System.out.println("ok...." + response);

		try {
			List<JSONullableObject> rowList = JSONUtils.nullableList(response);
			System.out.println(rowList);
			adapter.setList(rowList);

		} catch (Exception e) {
			e.printStackTrace();
		}

		adapter.notifyDataSetChanged();
	}

	private void unauthorized() {
	}

	@Override
	protected int getTitleId() {
		return R.string.messageSession;
	}

	@Override
	protected String getUrl() {
		return MainActivity.URL_REST + "/message/session";
	}

}
