/*
 * Works like a plain wait dialog: a Dialog over an inflated layout and theme that cancels on the
 * back key but not on an outside touch. It adds a LoadingCircleView found by the id
 * progressPercent. setProgress passes its value straight to that view, and setMessage writes into
 * progress_text.
 */
package com.galnovik.android.melridex.widget.load;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galnovik.android.melridex.R;

public class WaitProgressDialog implements DialogInterface.OnCancelListener
{

    private Context cxt;

    private Dialog dialog;

    private View view;

    // 样式
    private int theme;

    // 布局
    private int resId;

    /**
     * Looked up once in init. A custom layout without progressPercent leaves this null, and
     * setProgress then throws.
     */
    private LoadingCircleView loadingCircleView;

    // 构造方法
    public WaitProgressDialog(Context context)
    {
        this.cxt = context;
        this.theme = R.style.lw_waitdialog;
        this.resId = R.layout.lw_wait_progress_dialog;

        init();
    }

    public WaitProgressDialog(Context context, int resId, int theme)
    {
        this.cxt = context;
        this.theme = theme;
        this.resId = resId;
        init();
    }

    // 初始化
    public void init()
    {
        // Calling init again rebuilds the view, the Dialog and the circle view, and this object no
        // longer holds the earlier dialog.
        LayoutInflater inflater =
            (LayoutInflater) cxt.getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(this.resId, null);
        dialog = new Dialog(cxt, this.theme);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        loadingCircleView = (LoadingCircleView) view.findViewById(R.id.progressPercent);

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
    
    /**
     * The value is passed on unchanged, with no range check in this class.
     */
    public void setProgress(int progress){
    	loadingCircleView.setProgress(progress);
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener)
    {
        dialog.setOnCancelListener(listener);
    }

    /**
     * This body is empty and is not registered on the dialog. A cancel reaches only a listener set
     * through setOnCancelListener.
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

	public LoadingCircleView getLoadingCircleView() {
		return loadingCircleView;
	}

}
