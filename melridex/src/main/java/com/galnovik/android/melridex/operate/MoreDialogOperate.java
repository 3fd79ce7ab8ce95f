/*
 * Builds an auto-hiding "more" popup whose share, collect and move items all report their clicks
 * to this object, and each click ends by hiding the popup. initListMorePopup must run before show,
 * which opens the popup centred and ignores any exception thrown while showing it. The item to act
 * on is held through setDetails and getDetails.
 */
package com.galnovik.android.melridex.operate;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.widget.PopupDialog;
import com.melridex.client.exception.MelridexServerException;

/**
 * 更多dialog 类
 */
public class MoreDialogOperate extends AbstractListOperate implements View.OnClickListener {

    PopupDialog listMorePopupWindow;
    View viewMore;
    /**
     * Item the popup refers to; this class only stores and returns it.
     */
    Details details;

    public MoreDialogOperate(Context cxt, ListOperateCallback callback) {
        this.cxt = cxt;
        this.callback = callback;
    }

    public PopupWindow initListMorePopup() {

        listMorePopupWindow = new PopupDialog(getCxt(), R.layout.popup_more);
        listMorePopupWindow.setAutoHide();
        viewMore = listMorePopupWindow.getView();

        View viewShare = viewMore.findViewById(R.id.share);
        viewShare.setOnClickListener(this);

        View viewCollect = viewMore.findViewById(R.id.collect);
        viewCollect.setOnClickListener(this);

        View viewMove = viewMore.findViewById(R.id.move);
        viewMove.setOnClickListener(this);

        return listMorePopupWindow;
    }

    /**
     * Does nothing when initListMorePopup has not run yet.
     */
    public void hide() {
        if (listMorePopupWindow != null) {
            listMorePopupWindow.hide();
        }
    }

    public void show() {
        try {
            listMorePopupWindow.showAtLocation(viewMore, Gravity.CENTER, 0, 0);
        } catch (Exception e) {
        }

    }

    @Override
    public void onClick(View v) {// 处理MorePopView点击事件的逻辑
        int viewId = v.getId();
        
        if (viewId == R.id.share) {// 分享
        } else if (viewId == R.id.collect) {// 收藏
        } else if (viewId == R.id.move) {// 移动
        }

        hide();
    }

    @Override
    public void onResponse(int id, Bundle extras, boolean success, String content, Object obj,
            MelridexServerException err) {
    }

    public Details getDetails() {
        return details;
    }

    public void setDetails(Details details) {
        this.details = details;
    }
}
