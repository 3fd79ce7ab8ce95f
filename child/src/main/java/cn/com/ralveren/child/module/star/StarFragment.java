/*
 * Lists star entries for the session's class in a pull-to-refresh grid backed by a StarAdapter
 * that is created once and reused. Pulling down calls refresh and pulling up calls refreshMore,
 * both inherited from RefreshableListFragment. url() supplies the path, filtered by the session's
 * classesId. When ok receives a response, the grid's refresh indicator is stopped. Only teachers
 * see the add button, which opens StarAddActivity.
 */
package cn.com.ralveren.child.module.star;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableListFragment;
import cn.com.ralveren.child.Session;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

public class StarFragment extends RefreshableListFragment {
	/**
	 * Module name used here in url(). The add and detail screens also use it as their REST path
	 * segment and as the image module key.
	 */
	static final String NAME = "star";
	private PullToRefreshGridView gridView;
	private AbstractAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		ImageView addImage = (ImageView) view.findViewById(R.id.star_add);
		addImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(view.getContext(), StarAddActivity.class);
				startActivityForResult(intent, 0);
			}
		});

		// Only teachers get the add button; for others it is removed from the layout with GONE.
		if (Session.getInstance().isTeacher()) {
			addImage.setVisibility(View.VISIBLE);
		} else {
			addImage.setVisibility(View.GONE);
		}

		gridView = (PullToRefreshGridView) view.findViewById(R.id.star_list);
		// BOTH turns on the pull-down and pull-up gestures, which map to the two callbacks below.
		gridView.setMode(PullToRefreshBase.Mode.BOTH);
		gridView.setAdapter(getAdapter());
		gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				// Do work to refresh the list here.
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtils.formatDateTime(refreshView.getContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
				System.out.println("down............................");
				refresh();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				System.out.println("up............................");
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtils.formatDateTime(refreshView.getContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
				refreshMore();
			}

		});
		return view;
	}

	@Override
	public void ok(String content, boolean more) {
		super.ok(content, more);

		// The grid is null until onCreateView has run, so only a grid that has been created gets
		// its spinner stopped.
		if (gridView != null) {
			gridView.onRefreshComplete();
		}
	}

	@Override
	protected String url() {
		// For example, classesId 7 gives "/star?classesId=7".
		return "/" + NAME + "?classesId=" + Session.getInstance().getClassesId();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_star;
	}

	@Override
	public int getTitleId() {
		return R.string.star;
	}

	@Override
	protected int getListId() {
		// Returns 0 rather than a view id; the grid is looked up and wired in onCreateView
		// instead.
		return 0;
	}

	@Override
	public AbstractAdapter getAdapter() {
		// Created on the first call and reused afterwards, so onCreateView and any other callers
		// share one adapter.
		if (adapter == null) {
			adapter = new StarAdapter(getActivity());
		}
		return adapter;
	}
}
