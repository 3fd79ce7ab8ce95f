/*
 * Holds a Dialog built from a wait layout and a theme, either the default pair or one supplied,
 * and forwards show, dismiss, isShowing and cancel-listener calls to it. The back key can cancel
 * the dialog, but touching outside it cannot. setMessage writes into the layout's progress_text
 * view.
 */
package com.galnovik.android.melridex.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galnovik.android.melridex.R;

public class WaitDialog implements DialogInterface.OnCancelListener
{

    private Context cxt;

    private Dialog dialog;

    private View view;

    // 样式
    private int theme;

    // 布局
    private int resId;

    // 构造方法
    public WaitDialog(Context context)
    {
        this.cxt = context;
        this.theme = R.style.lw_waitdialog;
        this.resId = R.layout.lw_wait_dialog;

        init();
    }

    public WaitDialog(Context context, int resId, int theme)
    {
        this.cxt = context;
        this.theme = theme;
        this.resId = resId;
        init();
    }

    // 初始化
    public void init()
    {
        // Each call builds a new view and Dialog and replaces both fields, so a dialog that is
        // already showing can no longer be reached through this object.
        LayoutInflater inflater =
            (LayoutInflater) cxt.getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(this.resId, null);
        dialog = new Dialog(cxt, this.theme);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

    }

    public boolean isShowing()
    {
        return dialog.isShowing();
    }

    public void show()
    {
        dialog.show();
    }

    public void dismiss()
    {
        dialog.dismiss();
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener)
    {
        dialog.setOnCancelListener(listener);
    }

    /**
     * This body is empty. The dialog is never given this object as its cancel listener, only the
     * listener passed to setOnCancelListener.
     */
    @Override
    public void onCancel(DialogInterface arg0)
    {

    }

    public void setMessage(String msg)
    {
        TextView tv = (TextView) view.findViewById(R.id.progress_text);
        tv.setText(msg);
    }

}
