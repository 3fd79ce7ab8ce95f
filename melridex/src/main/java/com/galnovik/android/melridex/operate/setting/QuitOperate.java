/*
 * Shows a confirmation dialog before quitting. When its OK button is pressed, it calls
 * Utils.exitAppEnd on the context, which must be an Activity, and then dismisses the dialog.
 */
package com.galnovik.android.melridex.operate.setting;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.runnables.setting.FeedbackRunnable;
import com.galnovik.android.melridex.util.Utils;
import com.galnovik.android.melridex.widget.AlterPopupDialog;

public class QuitOperate {

    Context cxt;
    FeedbackRunnable runnable;

    public QuitOperate(Context cxt) {
        this.cxt = cxt;
    }

    public void quit() {
        final AlterPopupDialog popupDialog = new AlterPopupDialog(cxt, "退出程序",
                "退出将重新登录，确认退出？");
        popupDialog.show();

        View ok = popupDialog.findViewById(R.id.lw_btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // exitAppEnd runs before dismiss, so the dialog is still showing when the exit
                // starts.
                Utils.exitAppEnd((Activity) cxt);
                popupDialog.dismiss();
            }
        });
    }

}
