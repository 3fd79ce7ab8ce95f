/*
 * Serves a fixed list of fragments to a ViewPager by index, keeping the caller's list reference,
 * so the page count is the list's size.
 */
package com.galnovik.android.melridex.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of the transfer screen, one fragment each, in list order.
 */
public class CloudFileFragmentAdapter extends FragmentPagerAdapter {

	private List<Fragment> fragments;

	public CloudFileFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		// FragmentPagerAdapter calls this only for positions without an existing fragment; a
		// position past the list's end throws.
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

}
