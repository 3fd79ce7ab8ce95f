/*
 * Backs a list of share users: each row shows a user name and a cancel button whose tag holds the
 * row position, so the one click listener given to setItemClick can tell which row fired. Every
 * add, insert and remove goes through ArrayAdapter, also moves a separate userCount under mLock,
 * and then rebuilds the selection array sized to the new count. Removals and clear also reset
 * currentExpandIndex to -1. toggleMutliMode flips the multi-select flag, and on entering it drops
 * the expansion and selection before redrawing. getSelectedItems turns the selection array back
 * into users by position.
 */
package com.galnovik.android.melridex.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.bean.Users;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CloudUserAdapter extends ArrayAdapter<Users> {
	private LayoutInflater inflater;
	private List<Users> shareList;
	private Context context;
	/**
	 * Maps row positions to a selected flag; it is replaced by an empty array after every list
	 * change, so no selection survives an add, insert, remove or clear.
	 */
	private SparseBooleanArray selectedArray;
	private final Object mLock = new Object();
	/**
	 * Kept apart from getCount(): it moves by one per added or removed user, is zeroed by clear
	 * and can be overwritten through setFolderCount, so it can differ from the adapter's real
	 * size.
	 */
	private int userCount;

	private View.OnClickListener onClickListener;

	private Map<String, Boolean> detailsMap;
	private Boolean isMutilMode = false;
	private boolean hiddenBack = false;
	/**
	 * Position of the expanded row, -1 when none; reset whenever rows can shift or vanish.
	 */
	private int currentExpandIndex = -1;

	public CloudUserAdapter(Context _context, List<Users> shareList) {
		super(_context, R.layout.lw_share_user_item_of, shareList);
		userCount = 0;
		this.shareList = shareList;
		this.context = _context;
		inflater = LayoutInflater.from(context);
		selectedArray = new SparseBooleanArray(getCount());
	}

	public List<Users> getShareList() {
		return shareList;
	}

	public void setItemClick(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	public void setMuliMode(boolean isMuliMode) {
		this.isMutilMode = isMuliMode;
	}

	public boolean getIsMuliMode() {
		return isMutilMode;
	}

	public void toggleMutliMode() {
		this.isMutilMode = !this.isMutilMode;
		if (this.isMutilMode) {
			this.currentExpandIndex = -1;
			this.selectedArray = new SparseBooleanArray(this.getCount());
		}
		this.notifyDataSetChanged();
	}

	/**
	 * Walks only the keys present in selectedArray and keeps those mapped to true; for example
	 * keys {0:true, 3:false, 5:true} give the users at positions 0 and 5.
	 */
	public List<Users> getSelectedItems() {
		List<Users> details = new ArrayList<Users>();
		for (int i = 0; i < this.selectedArray.size(); i++) {
			int key = this.selectedArray.keyAt(i);
			Boolean hasSelected = this.selectedArray.get(key, false);
			if (hasSelected) {
				details.add(this.getItem(key));
			}
		}
		return details;
	}

	@Override
	public void add(Users object) {
		super.add(object);
		synchronized (mLock) {
			userCount++;
		}
		selectedArray = new SparseBooleanArray(this.getCount());
	}

	@Override
	public void clear() {
		// The count is reset and the selection rebuilt before super.clear(), so the new array is
		// sized from the old item count, though it holds no entries either way.
		userCount = 0;

		selectedArray = new SparseBooleanArray(this.getCount());
		currentExpandIndex = -1;
		super.clear();
	}

	@Override
	public void remove(Users object) {
		super.remove(object);
		synchronized (mLock) {
			userCount--;
		}
		// Rows after the removed one move up by one, so the expanded index would no longer match
		// the same user.
		currentExpandIndex = -1;
		selectedArray = new SparseBooleanArray(this.getCount());
	}

	public void add(List<Users> list) {
		// Each user goes through super.add, so the overriding add(Users) does not run per item and
		// the selection array is rebuilt only once, after the loop.
		for (Users d : list) {
			super.add(d);
			synchronized (mLock) {
				userCount++;
			}
		}
		selectedArray = new SparseBooleanArray(this.getCount());
	}

	public void remove(List<Users> list) {
		for (Users d : list) {
			super.remove(d);
			synchronized (mLock) {
				userCount--;
			}
		}
		currentExpandIndex = -1;
		selectedArray = new SparseBooleanArray(this.getCount());
	}

	@Override
	public void insert(Users object, int index) {
		// Only an expanded row at exactly the insertion index is cleared; any other value of
		// currentExpandIndex is kept unchanged.
		if (currentExpandIndex == index) {
			currentExpandIndex = -1;
		}
		super.insert(object, index);
		synchronized (mLock) {
			userCount++;
		}
		selectedArray = new SparseBooleanArray(this.getCount());
	}

	public View getView(final int position, View convertView, ViewGroup vg) {

		final Users details = getItem(position);

		ViewHolder holder;

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.lw_share_user_item_of, vg,
					false);

			holder = new ViewHolder();

			convertView.setTag(holder);

			holder.itemUsername = (TextView) convertView
					.findViewById(R.id.item_username);

			holder.cancelShare = (Button) convertView
					.findViewById(R.id.cancelShare);

			// The listener is attached once, when the row is inflated; recycled rows keep
			// whichever listener was set at that time.
			holder.cancelShare
					.setOnClickListener(this.onClickListener);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Retagged on every bind because recycled rows come back at new positions, so a click
		// handler can read which position the pressed button belongs to.
		holder.cancelShare.setTag(position);

		holder.itemUsername.setText(details.getUserName());

		return convertView;
	}

	public int getFolderCount() {
		return userCount;
	}

	public void setFolderCount(int folderCount) {
		this.userCount = folderCount;
	}

	private class ViewHolder {
		TextView itemUsername;
		Button cancelShare;
	}

	public void clearSelected() {
		selectedArray = new SparseBooleanArray(this.getCount());
	}

	public boolean isHiddenBack() {
		return hiddenBack;
	}

	public void setHiddenBack(boolean hiddenBack) {
		this.hiddenBack = hiddenBack;
	}
}
