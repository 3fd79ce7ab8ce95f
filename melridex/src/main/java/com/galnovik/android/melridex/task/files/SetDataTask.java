/*
 * Reconciles the adapter's Details rows with a fresh server listing and keeps the database in
 * step. doInBackground takes the entry list and the parent ID, runs compareData, then publishes
 * what 65537 with value 1. onProgressUpdate forwards every published pair to the Handler as a
 * Message. compareData fills the add, mod, del and change lists. When it returns true,
 * onPostExecute passes add and del to setdata to update the adapter, then sorts by order and sort.
 */
package com.galnovik.android.melridex.task.files;

import android.os.AsyncTask;
import android.os.Handler;

import com.galnovik.android.melridex.common.LocalNavigation;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.components.DetailsComparator;
import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.interf.SetDataTaskAdapter;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.util.MLog;
import com.melridex.client.MelridexAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SetDataTask extends AsyncTask<Object, Object, Boolean> {

	private int action;

	private int order = 0;

	private int sort = 0;

	private int parentID = 0;

	private Handler mHandler;

	private SetDataTaskAdapter adapter;

	/**
	 * add holds new rows to insert, mod rows whose content changed, del rows to drop, and change
	 * rows that need only a status, sort or remark update in the database.
	 */
	List<Details> add = new ArrayList<Details>();

	List<Details> mod = new ArrayList<Details>();

	List<Details> del = new ArrayList<Details>();

	List<Details> change = new ArrayList<Details>();

	public SetDataTask(Handler mHandler, SetDataTaskAdapter adapter, int order,
			int sort) {
		this.mHandler = mHandler;
		this.adapter = adapter;
		this.order = order;
		this.sort = sort;
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		@SuppressWarnings("unchecked")
		List<MelridexAPI.Entry> list = (List<MelridexAPI.Entry>) params[0];
		int parentID = (Integer) params[1];
		boolean r = compareData(list, parentID);
		publishProgress(65537, 1);
		return r;
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		mHandler.sendMessage(mHandler.obtainMessage((Integer) values[0],
				values[1]));
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			setdata(add, del);
		}
		DetailsComparator comparator = new DetailsComparator();
		comparator.setMode(order);
		comparator.setSort(sort);
		adapter.setNotifyOnChange(false);
		adapter.sort(comparator);
		publishProgress(65537, 0);
		super.onPostExecute(result);
	}

	private Boolean compareData(List<MelridexAPI.Entry> list, int parentID) {
		this.parentID = parentID;
		try {
			HashMap<String, Integer> map = new HashMap<String, Integer>();
			int i = 0;
			int len = list.size();
			// Keys are lower-cased paths mapped to list indexes, so matching ignores case and a
			// later entry with the same path overwrites an earlier one; a null path throws, and
			// compareData then returns false.
			while (i < len) {
				MelridexAPI.Entry item = list.get(i);
				map.put(item.path.toLowerCase(), i);
				i += 1;
			}
			len = adapter.getCount();
			i = 0;
			while (i < len) {
				Details detail = adapter.getItem(i);
				// Rows with a negative status are left out of the comparison, so they are neither
				// deleted nor updated.
				if (detail.getStatus() >= 0) {
					String keyPath = detail.getPath().toLowerCase();
					if (!map.containsKey(keyPath)) {
						del.add(detail);
					} else {
						int n = (map.get(detail.getPath().toLowerCase())).intValue();
						MelridexAPI.Entry item = list.get(n);
						// marks entries already present locally
						item.description = "NOMARL_STATUS";
						if (item.isDir) {
							// A local file replaced by a server directory at the same path is
							// swapped: the old row gets status 5 and goes to del, and a new row
							// with status 2 goes to add.
							if (detail.getFileType() == 0) {
								detail.setStatus(5);
								Details additem = new Details(item);
								additem.setParentID(parentID);
								additem.setStatus(2);
								ActionDB.getThumbnail(MelridexContext.cxt, additem);
								add.add(additem);
								del.add(detail);
							} else {
								// A type change rewrites the row from the entry with status 3.
								// Otherwise only the first of status, sort or remark that differs
								// is synced and the row goes to change.
								if (item.type != detail.getFileType()) {
									detail.setValue(item);
									ActionDB.getThumbnail(MelridexContext.cxt, detail);
									detail.setStatus(3);
									mod.add(detail);
								} else if ((this.action != 23)
										&& (detail.getStatus() > 1)) {
									detail.setStatus(1);
									detail.setSort(item.sort);
									change.add(detail);
								} else if (detail.getSort() != item.sort) {
									detail.setSort(item.sort);
									change.add(detail);
								} else if ((detail.getRemark() == null)
										|| (!detail.getRemark()
												.equals(item.remark))) {
									detail.setRemark(item.remark);
									change.add(detail);
								}
							}
						} else if (detail.getFileType() > 0) {
							detail.setStatus(5);
							Details additem = new Details(item);
							additem.setParentID(parentID);
							additem.setStatus(2);
							ActionDB.getThumbnail(MelridexContext.cxt, additem);
							add.add(additem);
							del.add(detail);
						} else if (detail.getHash().equals(item.hash)
								&& String.valueOf(item.rev).equals(
										detail.getVersion())) {
							if ((this.action != 23)
									&& (detail.getStatus() > 1)) {
								detail.setStatus(1);
								detail.setSort(item.sort);
								change.add(detail);
							} else if (detail.getSort() != item.sort) {
								detail.setSort(item.sort);
								change.add(detail);
							} else if ((detail.getRemark() == null)
									|| (!detail.getRemark()
											.equals(item.remark))) {
								detail.setRemark(item.remark);
								change.add(detail);
							}
						} else {
							detail.setValue(item);
							detail.setSuccess(false);
							detail.setObjectPath(null);
							detail.setThumbnail(detail.getPath());
							detail.setStatus(3);
							String key = detail.getPath().toLowerCase();
							MelridexContext.imageCache.remove(new String(key));
							mod.add(detail);
						}
					}
				}
				i += 1;
			}
			// Entries left unmarked by the scan have no local row and become new rows with status
			// 2.
			for (MelridexAPI.Entry item : list) {
				if(!"NOMARL_STATUS".equals(item.description)){
					Details additem = new Details(item);
					additem.setParentID(parentID);
					additem.setStatus(2);
					ActionDB.getThumbnail(MelridexContext.cxt, additem);
					this.add.add(additem);
				}
			}
			if (change.size() > 0) {
				ActionDB.updateToDetails(MelridexContext.cxt, change,
						1);
			}
			// len begins as the adapter count and drops by one for each delete. For example, 10
			// items with 3 deleted gives 7; when it reaches 0 the duplicate scan below is skipped.
			for(Details d: del){
				ActionDB.delToDetails(MelridexContext.cxt, d);
				len--;
			}
			// Drops each candidate in add whose lower-cased path matches an adapter row that is
			// not being deleted, so a path already shown is not inserted twice.
			int count = adapter.getCount() - 1;
			List<Details> same = new ArrayList<Details>();
			for (Details d : add) {
				if (len == 0) {
					break;
				}
				for (int i1=0;i1<= count;i1++) {
					if (!del.contains(adapter.getItem(i1))
							&& (adapter.getItem(i1)).getPath().toLowerCase().equals(d.getPath().toLowerCase())){
						MLog.e(getClass().getSimpleName(),
								String.format(
										"## here same details path : %1$s  error !!! ",
										d.getPath()));
						same.add(d);
						break;
					}
				}
			}
			add.removeAll(same);
			// the directory is real directory or special
			boolean isSpe = LocalNavigation.getInstance().getCurrentDetails()
					.isSpecial();
			// Rows with parent ID -1 go to the Handler with what 2 instead of being saved. The
			// rest are saved with the current location's special flag and take the returned
			// database ID.
			for (Details d : add) {
				if (d.getParentID() == -1) {
					publishProgress(2, d);
				} else {
					long id = ActionDB.addOneDetails(MelridexContext.cxt, d,
							isSpe);
					if (id <= 0) {
						MLog.e(getClass().getSimpleName(),
								String.format(
										"## save db, details path : %1$s  error !!! ",
										d.getPath()));
					} else {
						d.setID((int) id);
					}
				}
			}
			for (Details d : mod) {
				ActionDB.updateDetail(MelridexContext.cxt, d, 0);
			}
			map.clear();
			// True means rows were added, deleted or modified. Change-only updates and any
			// exception give false, and onPostExecute then skips setdata.
			return add.size() + del.size() + mod.size() > 0 ? true : false;
		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * Removes del and adds add with adapter notifications off, sorts, turns notifications back on
	 * and publishes 65537 with 0. onPostExecute sorts again afterwards with notifications off.
	 */
	public void setdata(List<Details> add, List<Details> del) {
		adapter.setNotifyOnChange(false);
		adapter.remove(del);
		adapter.add(add);
		DetailsComparator comparator = new DetailsComparator();
		comparator.setMode(order);
		comparator.setSort(sort);
		adapter.sort(comparator);
		adapter.setNotifyOnChange(true);
		publishProgress(65537, 0);
	}

	private String getString(int resId) {
		return MelridexContext.cxt.getString(resId);
	}
}
