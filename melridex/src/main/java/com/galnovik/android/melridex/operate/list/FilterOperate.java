/*
 * Shows a popup of file-type filter items over the cloud file list. When an item is tapped, it
 * clears the list adapter and records the chosen filter and action through the host's
 * ListParamsCallback. It then retitles the head bar and asks the shared load-data operation from
 * DialogFactory to fetch the list again. initAllPopup must run before show, showAsDropDown,
 * dismiss or any item click, because only it creates allPopupWindow. The context is cast to
 * ListParamsCallback in the constructor and to CloudFileActivity in show, so it must be both.
 */
package com.galnovik.android.melridex.operate.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.CloudFileActivity;
import com.galnovik.android.melridex.adapter.CloudFileAdapter;
import com.galnovik.android.melridex.common.LocalNavigation;
import com.galnovik.android.melridex.components.FilterComponent;
import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.interf.ListParamsCallback;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.AbstractListOperate;
import com.galnovik.android.melridex.operate.factory.DialogFactory;
import com.galnovik.android.melridex.runnables.FilterRunnable;
import com.galnovik.android.melridex.widget.HeadBar;
import com.melridex.client.exception.MelridexServerException;

import java.util.HashMap;

/**
 * The suppression covers the Integer-keyed HashMap built in setFilterItemSelected.
 */
@SuppressLint("UseSparseArrays")
public class FilterOperate extends AbstractListOperate {

    private PopupWindow allPopupWindow;
    /**
     * One listener instance serves all eight filter items and tells them apart by view id.
     */
    private PopUpItemOnClickListener listener = new PopUpItemOnClickListener();

    /**
     * Holds the value FilterComponent derived from the last clicked item; it is passed both to the
     * callback and to the reload.
     */
    private int filter = 0;

    FilterRunnable fRunnable;

    Handler handler;

    Details currentDetails;

    ListParamsCallback listParamsCallback;

    public FilterOperate(Context cxt, ListOperateCallback cb) {
        this.cxt = cxt;
        this.callback = cb;
        // The cast throws ClassCastException at construction if the context does not implement
        // ListParamsCallback.
        listParamsCallback = (ListParamsCallback)cxt;

    }

    /**
     * Builds the full-screen popup and wires the quit button only when the layout has one. It then
     * marks the all item selected, which also sets the head bar title, and gives each item the
     * shared listener. Every item id must exist in the layout, since the loop calls
     * setOnClickListener without a null check.
     */
    public void initAllPopup() {
        allPopupWindow = getPopupWindow(R.layout.lw_popup_cloud_all, false);
        View allPopView = allPopupWindow.getContentView();

        View quitBtn = allPopView.findViewById(R.id.lw_btn_quit);
        if (quitBtn != null) {
            quitBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    allPopupWindow.dismiss();
                }
            });
        }
        int allItemIds[] = { R.id.pop_item_all, R.id.pop_item_application, R.id.pop_item_archive, R.id.pop_item_document,
                R.id.pop_item_favorite, R.id.pop_item_image, R.id.pop_item_music, R.id.pop_item_video };

        // Must come after allPopupWindow is assigned, because setFilterItemSelected reads the
        // popup's content view.
        setFilterItemSelected(R.id.pop_item_all);
        for (int i = 0; i < allItemIds.length; i++) {
            View allItem = allPopView.findViewById(allItemIds[i]);
            allItem.setOnClickListener(listener);
        }

    }

    /**
     * A hasText of false gives MATCH_PARENT for both width and height, and true gives
     * WRAP_CONTENT; initAllPopup passes false, so the popup fills the window.
     */
    private PopupWindow getPopupWindow(int resource, Boolean hasText) {
        PopupWindow pw = new PopupWindow(getActivity().getParent());

        View view = getActivity().getLayoutInflater().inflate(resource, null);
        pw.setContentView(view);

        int wrapState = ViewGroup.LayoutParams.MATCH_PARENT;
        if (hasText)
            wrapState = ViewGroup.LayoutParams.WRAP_CONTENT;

        pw.setWidth(wrapState);
        pw.setHeight(wrapState);
        pw.setFocusable(true);
        pw.setOutsideTouchable(true);

        pw.setAnimationStyle(android.R.style.Animation_Toast);
        // PopupWindow needs a background drawable to dismiss on outside touches on older platform
        // versions; a ColorDrawable of 0 supplies one that draws nothing.
        ColorDrawable dw = new ColorDrawable(0);
        pw.setBackgroundDrawable(dw);
        return pw;
    }

    /**
     * Deselects all eight items, selects only the one matching id, then shows that id's title from
     * the map in the activity's head bar. For example, pop_item_video leaves only the video item
     * selected and sets the video title.
     */
    private void setFilterItemSelected(int id) {
        View view = allPopupWindow.getContentView();
        int itemIds[] = { R.id.pop_item_all, R.id.pop_item_application, R.id.pop_item_archive, R.id.pop_item_document,
                R.id.pop_item_favorite, R.id.pop_item_image, R.id.pop_item_music, R.id.pop_item_video };
        for (int i = 0; i < itemIds.length; i++) {
            // Each item view must be a ViewGroup, or this cast throws.
            ViewGroup vg = (ViewGroup) view.findViewById(itemIds[i]);
            vg.setSelected(false);
            if (itemIds[i] == id)
                vg.setSelected(true);
        }

        HashMap<Integer, String> hashMapFilter = new HashMap<Integer, String>();
        hashMapFilter.put(R.id.pop_item_all, "云端文件");
        hashMapFilter.put(R.id.pop_item_video, "云端视频");
        hashMapFilter.put(R.id.pop_item_image, "云端图片");
        hashMapFilter.put(R.id.pop_item_music, "云端音乐");
        hashMapFilter.put(R.id.pop_item_document, "云端文档");
        hashMapFilter.put(R.id.pop_item_application, "云端应用");
        hashMapFilter.put(R.id.pop_item_archive, "云端压缩包");
        // The head bar belongs to the activity, not the popup, so it is found through
        // getActivity().
        HeadBar headBar = (HeadBar) getActivity().findViewById(R.id.lw_headbar);
        headBar.getCenterTitleView().setText(hashMapFilter.get(id));
    }

    public void showAsDropDown(View v) {
        allPopupWindow.showAsDropDown(v);
    }

    public void show() {

        CloudFileActivity cloudFileActivity = (CloudFileActivity)cxt;
        // Centers the popup over the activity's list view; cxt must be a CloudFileActivity for the
        // cast to succeed.
        allPopupWindow.showAtLocation(cloudFileActivity.lv, Gravity.CENTER, 0, 0);
    }

    public void dismiss() {
        allPopupWindow.dismiss();
    }

    private void hide() {
        // Dismisses only when showing, so calling it on a closed popup does nothing.
        if (allPopupWindow.isShowing())
            allPopupWindow.dismiss();

    }

    /**
     * Left empty because this operation sends no requests of its own; reloading after a click is
     * handed to the load-data operation.
     */
    @Override
    public void onResponse(int cid, Bundle bundle, boolean success, String rawResult, Object result,
                           MelridexServerException ex) {

    }

    private class PopUpItemOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // A click on any other id skips the reload and only hides the popup.
            if (id == R.id.pop_item_all || id == R.id.pop_item_application || id == R.id.pop_item_archive || id == R.id.pop_item_document
                    || id == R.id.pop_item_favorite || id == R.id.pop_item_image || id == R.id.pop_item_music || id == R.id.pop_item_video) {

                ((CloudFileAdapter) getAdapter()).clear();

                // The adapter is cleared just before this, so the old list is gone before new data
                // arrives; the filter comes from the clicked view's id.
                filter = FilterComponent.getFilterFromId(v.getId());

                setFilterItemSelected(id);

                listParamsCallback.setFilter(filter);

                // The all item sends action 8 and each of the other seven sends 29, so those seven
                // differ only by filter.
                if(id == R.id.pop_item_all) {
                    listParamsCallback.setAction(8);
                }else {
                    listParamsCallback.setAction(29);
                }

                // The reload targets the folder LocalNavigation reports as current, with the new
                // filter and the sort and order already held by the callback.
                Details details = LocalNavigation.getInstance().getCurrentDetails();
                DialogFactory.getInstance().getLoadDataOperate().setCurrentDetails(details).
                    startLoadData(filter, listParamsCallback.getSort(), listParamsCallback.getOrder());
            }
            // Runs for every click, so the popup closes whether or not a reload was started.
            hide();
        }
    }

}
