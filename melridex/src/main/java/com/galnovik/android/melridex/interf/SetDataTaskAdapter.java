/*
 * Adapter operations needed to merge a listing: count and read items, add and remove lists, sort
 * them, and switch change notifications on or off.
 */
package com.galnovik.android.melridex.interf;

import com.galnovik.android.melridex.model.Details;

import java.util.Comparator;
import java.util.List;

/**
 * The list adapter that SetDataTask merges a refreshed listing into.
 */
public interface SetDataTaskAdapter<T extends Details> {
	public int getCount();

	public T getItem(int position);

	public void add(List<T> list);

	public void remove(List<T> list);

	public void setNotifyOnChange(boolean notifyOnChange);

	public void sort(Comparator<? super T> comparator);
}
