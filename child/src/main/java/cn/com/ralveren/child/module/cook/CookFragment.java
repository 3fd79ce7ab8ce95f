/*
 * Lists cook entries by supplying the parent list fragment with the /cook path, the list's view
 * id, title, layout and adapter.
 */
package cn.com.ralveren.child.module.cook;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableListFragment;

public class CookFragment extends RefreshableListFragment {

	private AbstractAdapter adapter;

	@Override
	protected String url() {
		return "/cook";
	}

	@Override
	protected AbstractAdapter getAdapter() {
		// Created on first use and then reused, so every call returns the same adapter with its
		// list.
		if (adapter == null) {
			this.adapter = new CookAdapter(super.getActivity());
		}
		return this.adapter;
	}

	@Override
	protected int getTitleId() {
		return R.string.cook;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_cook;
	}
	
	@Override
	protected int getListId() {
		return R.id.menu_list;
	}
	
}
