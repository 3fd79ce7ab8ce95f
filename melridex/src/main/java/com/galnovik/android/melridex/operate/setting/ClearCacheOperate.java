/*
 * Asks the user to confirm clearing the locally downloaded files. On confirmation it starts a
 * CacheClearTack with the handler from the context, which must implement BaseOperate.
 */
package com.galnovik.android.melridex.operate.setting;

import android.content.Context;
import android.view.View;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.interf.BaseOperate;
import com.galnovik.android.melridex.task.setting.CacheClearTack;
import com.galnovik.android.melridex.widget.AlterPopupDialog;

public class ClearCacheOperate {
    Context cxt;
    BaseOperate callback;
    
    public ClearCacheOperate(Context cxt) {
        this.cxt = cxt;
        this.callback = (BaseOperate)cxt;
    }
    
	public void clearCache() {
        final AlterPopupDialog popupDialog= new AlterPopupDialog(cxt,"清除",
        		"将清除下载到本地的文件，确认清除？");
        popupDialog.show();

        View ok=popupDialog.findViewById(R.id.lw_btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Only the OK button gets a listener here. The task is handed the handler of the
                // context's BaseOperate so it can post back to it, and the dialog is dismissed
                // after the task starts.
                new CacheClearTack(cxt,callback.getmHandler()).execute();
                popupDialog.dismiss();

            }
        });
    }

}
