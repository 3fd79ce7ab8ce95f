/*
 * Lists notices from the "/notice" path through the shared refreshable-list base class, backed by
 * one lazily created NoticeAdapter. The add button opens NoticeAddActivity and is visible only to
 * teacher admins. NAME is package-visible and serves as the module key for the detail screen's
 * voice file path, voice URL and picture adapter.
 */
package cn.com.ralveren.child.module.notice;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableListFragment;
import cn.com.ralveren.child.Session;

public class NoticeFragment extends RefreshableListFragment {
	static final String NAME = "notice";
	private AbstractAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		ImageView addImage = (ImageView) view.findViewById(R.id.notice_add);
		addImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), NoticeAddActivity.class);
				startActivity(intent);
			}
		});
		// Non-admins never see the add button, although its click listener is still attached.
		if (Session.getInstance().isTeacherAdmin()) {
			addImage.setVisibility(View.VISIBLE);
		} else {
			addImage.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	protected String url() {
		return "/notice";
	}

	@Override
	public AbstractAdapter getAdapter() {
		// Created on the first call and then returned each time, so every caller works with the
		// same adapter instance.
		if (adapter == null) {
			adapter = new NoticeAdapter(getActivity());
		}
		return adapter;
	}

	@Override
	protected int getTitleId() {
		return R.string.notice;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_notice;
	}

	@Override
	protected int getListId() {
		return R.id.notice_list;
	}
}
