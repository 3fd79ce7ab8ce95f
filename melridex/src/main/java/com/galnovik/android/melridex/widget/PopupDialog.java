/*
 * Wraps a PopupWindow around an inflated layout that fills the screen, takes focus, has a
 * transparent background and accepts outside touches. show centres it on the Activity window and
 * hide dismisses it. setCancelListen and setAutoHide wire clicks to hide, and the first of them
 * also notifies the registered close listener.
 */
package com.galnovik.android.melridex.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.widget.popupInterface.OnPopupCloseListener;

@SuppressLint("ViewConstructor")
public class PopupDialog extends PopupWindow
{

    /**
     * The quit-button wiring calls this after the popup is dismissed. It may be null.
     */
    OnPopupCloseListener listener;

    Context cxt;

    /**
     * This is the inflated root. setCancelListen and setAutoHide search this field, while
     * findViewById searches the window's content view, so the two differ after setView.
     */
    View view;

    public void setOnPopupCloseListener(OnPopupCloseListener listener)
    {
        this.listener = listener;
    }

    @SuppressWarnings("deprecation")
    public PopupDialog(Context cxt, int resourceId)
    {
        super(cxt);
        this.cxt = cxt;
        LayoutInflater inflater =
            (LayoutInflater) cxt.getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        view = inflater.inflate(resourceId, null);

        // 设置弹出窗体的View
        this.setContentView(view);
        // 设置弹出窗体的宽
        this.setWidth(LayoutParams.MATCH_PARENT);
        // 设置弹出窗体的高
        this.setHeight(LayoutParams.MATCH_PARENT);
        // 设置弹出窗体可获得焦点
        this.setFocusable(true);

        // 设置弹出窗体动画效果
        this.setAnimationStyle(android.R.style.Animation_Toast);
        // 实例化一个ColorDrawable颜色为透明
        ColorDrawable dw = new ColorDrawable(0);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);

        this.setOutsideTouchable(true);

    }

    public void show()
    {
        // The content view has no window token until shown, so anchor to the activity window instead.
        View anchor = cxt instanceof Activity ? ((Activity) cxt).getWindow().getDecorView() : view;
        this.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    public void hide()
    {
        this.dismiss();
    }

    public View findViewById(int id)
    {
        return this.getContentView().findViewById(id);
    }

    public void setCancelListen()
    {

        // The layout must contain lw_btn_quit. Otherwise findViewById returns null and setting the
        // listener throws.
        View cancelView = view.findViewById(R.id.lw_btn_quit);
        cancelView.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                hide();
                if (listener != null)
                {
                    listener.onClose();
                }

            }
        });
    }

    /**
     * Only clicks that land on the root itself hide the popup. A child that handles its own clicks
     * keeps them.
     */
    public void setAutoHide()
    {
        view.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                hide();

            }
        });
    }

    public View getView()
    {
        return view;
    }

    public void setView(View view)
    {
        this.view = view;
    }

}
