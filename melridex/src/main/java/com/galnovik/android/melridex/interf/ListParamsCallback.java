/*
 * Getter and setter pairs for a list screen's sort, order, filter, limit, offset and action, plus
 * showing and hiding its wait indicator; hideWait also has a form taking a boolean.
 */
package com.galnovik.android.melridex.interf;

/**
 * Sort, filter and paging state of a list screen, and its wait indicator.
 */
public interface ListParamsCallback {
	public int getSort();

	public void setSort(int sort);

	public int getOrder();

	public void setOrder(int order);

	public int getFilter();

	public void setFilter(int filter);

	public int getLimit();

	public void setLimit(int limit);

	public int getOffset();

	public void setOffset(int offset);

	public int getAction();

	public void setAction(int action);

	public void showWait();

	public void hideWait();

	public void hideWait(boolean isShowEmpty);
}
