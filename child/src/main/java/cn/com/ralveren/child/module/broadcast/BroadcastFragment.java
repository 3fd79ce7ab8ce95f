/*
 * Supplies the broadcast screen's settings to RefreshableListFragment: the layout, list id, title
 * and class-scoped URL, plus a lazily made BroadcastAdapter that the base class fills. The add
 * button is wired for everyone but shown only to teachers.
 */
package cn.com.ralveren.child.module.broadcast;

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

/**
 * Broadcasts for the session's class. Teachers get a button that opens BroadcastAddActivity.
 */
public class BroadcastFragment extends RefreshableListFragment {

	/**
	 * Created on the first getAdapter call and reused, so every caller shares one list.
	 */
	private AbstractAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		ImageView addImage = (ImageView) view.findViewById(R.id.broadcast_add);
		addImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), BroadcastAddActivity.class);
				startActivity(intent);
			}
		});
		if (Session.getInstance().isTeacher()) {
			addImage.setVisibility(View.VISIBLE);
		} else {
			addImage.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	protected String url() {
		// The class id is read each time the URL is built, so a changed session class is used on
		// the next load.
		return "/broadcast?classesId=" + Session.getInstance().getClassesId();
	}

	@Override
	public AbstractAdapter getAdapter() {
		if (adapter == null) {
			adapter = new BroadcastAdapter(getActivity());
		}
		return adapter;
	}

	@Override
	protected int getTitleId() {
		return R.string.broadcast;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_broadcast;
	}

	@Override
	protected int getListId() {
		return R.id.broadcast_list;
	}
}
