/*
 * Shows a drop-down popup for choosing whether the file list is sorted by name or by time and in
 * which direction, then reloads the list to match. create builds the popup and must run before
 * show. The item listener stores the new sort and order through ListParamsCallback and asks the
 * shared LoadDataOperate from DialogFactory to reload, choosing filtered loading or search by the
 * current action code.
 */
package com.galnovik.android.melridex.operate.list;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.adapter.CloudFileAdapter;
import com.galnovik.android.melridex.common.LocalNavigation;
import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.interf.ListParamsCallback;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.AbstractListOperate;
import com.galnovik.android.melridex.operate.factory.DialogFactory;
import com.melridex.client.exception.MelridexServerException;

public class SortListOperate extends AbstractListOperate {

    private PopupWindow sortPopupWindow;

    private PopUpItemOnClickListener listener = new PopUpItemOnClickListener();
    private View btnSortWithName;
    private View btnSortWithTime;
    ListParamsCallback listParamsCallback;
    /**
     * The context must implement ListParamsCallback, which supplies the current sort, order,
     * filter and action read throughout.
     */
    public SortListOperate(Context cxt,ListOperateCallback callback) {
        this.cxt = cxt;
        super.callback=callback;
        listParamsCallback=(ListParamsCallback)cxt;
    }

	public void create() {
		Activity activity = getActivity();
		if (activity.getParent() != null) {
			activity = activity.getParent();
		}
		sortPopupWindow = new PopupWindow(activity);

		View view = getActivity().getLayoutInflater().inflate(
				R.layout.popup_sort, null);
		btnSortWithName = view.findViewById(R.id.btnSortWithName);
		btnSortWithTime = view.findViewById(R.id.btnSortWithTime);

		imgSortWithName = (ImageView) view.findViewById(R.id.imgSortWithName);
		imgSortWithTime = (ImageView) view.findViewById(R.id.imgSortWithTime);

		// Sort 0 means by name and any other value means by time; the matching button starts
		// selected.
		if (listParamsCallback.getSort() == 0) {
			btnSortWithName.setSelected(true);
			btnSortWithTime.setSelected(false);
		} else {
			btnSortWithName.setSelected(false);
			btnSortWithTime.setSelected(true);
		}

		refreshSortView(view);
		btnSortWithName.setOnClickListener(listener);
		btnSortWithTime.setOnClickListener(listener);
		sortPopupWindow.setContentView(view);
		sortPopupWindow.setWidth(LayoutParams.WRAP_CONTENT);
		sortPopupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		sortPopupWindow.setFocusable(true);
		sortPopupWindow.setOutsideTouchable(true);
		sortPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);

		// A fully transparent background drawable is set so the focusable, outside-touchable popup
		// can be closed by tapping outside it.
		ColorDrawable dw = new ColorDrawable(0x00000000);
		sortPopupWindow.setBackgroundDrawable(dw);

		sortPopupWindow
				.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						// Closing the popup clears the selected state of the activity's sort
						// button.
						getActivity().findViewById(R.id.btnSort).setSelected(
								false);
					}

				});
	}

	ImageView imgSortWithName, imgSortWithTime;

	/**
	 * Reads the image views stored by create, so it must not run before create.
	 */
	private void refreshSortView(View view) {

		if (view == null) {
			getActivity().getLayoutInflater().inflate(R.layout.popup_sort,
					null);
		}

		if (listParamsCallback.getSort() == 0) {
			imgSortWithName.setVisibility(View.VISIBLE);
			imgSortWithTime.setVisibility(View.INVISIBLE);
		} else {
			imgSortWithName.setVisibility(View.INVISIBLE);
			imgSortWithTime.setVisibility(View.VISIBLE);

		}
		// Order 0 shows the up arrow and any other value shows the down arrow. Both images get the
		// same arrow, and only the active sort's image is visible.
		int resId = R.drawable.sort_down;
		if (listParamsCallback.getOrder() == 0) {
			resId = R.drawable.sort_up;
		}

		imgSortWithName.setImageResource(resId);
		imgSortWithTime.setImageResource(resId);

	}

    /**
     * Anchors the popup below the given view; create must have been called first.
     */
    public void show(View view) {
        sortPopupWindow.showAsDropDown(view);
    }

    @Override
    public void onResponse(int type, Bundle parameters, boolean success,
            String errorMsg, Object datas, MelridexServerException exception) {

    }

    private class PopUpItemOnClickListener implements View.OnClickListener {
        // 重写onClick事件
        @Override
        public void onClick(View v) {
        	int sort=listParamsCallback.getSort();
        	int order=listParamsCallback.getOrder();
            int viewID = v.getId();
            // Each tap flips the order between 0 and 1, even when switching fields: order 1
            // becomes 2, which wraps to 0, and order 0 becomes 1.
            v.setSelected(true);
            if (viewID == R.id.btnSortWithName) {
            	btnSortWithTime.setSelected(false);
            	sort=0;
                if(++order>1){
                	order=0;
                }
            } else if (viewID == R.id.btnSortWithTime) {
            	btnSortWithName.setSelected(false);
            	sort=1;
                if(++order>1){
                	order=0;
                }
            }
            // The new values are stored before reloading, because the reload calls read them back
            // from listParamsCallback.
            listParamsCallback.setOrder(order);
            listParamsCallback.setSort(sort);
            refreshSortView(null);
			((CloudFileAdapter) getAdapter()).clear();
			// The adapter has already been emptied. Actions 8 and 29 reload through startLoadData
			// with the current filter, and action 24 through startSearch, both for the
			// navigation's current folder.
			int action = listParamsCallback.getAction();
			Details details = LocalNavigation.getInstance().getCurrentDetails();
			// 8 and 29: list/filter actions, 24: search action
			if (action == 8
					|| action == 29) {

				DialogFactory
						.getInstance()
						.getLoadDataOperate()
						.setCurrentDetails(details)
						.startLoadData(listParamsCallback.getFilter(),
								listParamsCallback.getSort(),
								listParamsCallback.getOrder());

			} else if (action == 24) {

				DialogFactory
						.getInstance()
						.getLoadDataOperate()
						.setCurrentDetails(details)
						.startSearch(
								listParamsCallback.getSort(),
								listParamsCallback.getOrder());

			}
            // The filter popup is closed, and this popup is dismissed only if it is still showing.
            DialogFactory.getInstance().getFilterOperate().dismiss();

            if (sortPopupWindow.isShowing()) {
                sortPopupWindow.dismiss();
            }

        }
    }

}
