/*
 * Builds and shows a full-screen popup of upload choices and routes each tapped choice to the
 * matching operation from DialogFactory. create() must run before show() or hide(), since both use
 * the popupWindow it sets. A tap closes the popup, then checks the network and, for upload
 * choices, the SD card. It then either asks for a new folder in the current location or starts an
 * upload with a type code chosen by the button.
 */
package com.galnovik.android.melridex.operate.upload;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.LocalNavigation;
import com.galnovik.android.melridex.operate.factory.DialogFactory;
import com.galnovik.android.melridex.util.Utils;

public class UploadDialog implements OnClickListener{
    Context cxt;
    PopupWindow popupWindow;

    public UploadDialog(Context cxt) {
        this.cxt = cxt;
    }
    
    public PopupWindow create() {
        popupWindow = initPopup(R.layout.lw_popup_cloud_upload);
        popupWindow.getContentView().findViewById(R.id.btnUploadImge).setOnClickListener(this);
        popupWindow.getContentView().findViewById(R.id.btnUploadVideo).setOnClickListener(this);
        popupWindow.getContentView().findViewById(R.id.btnPhotograph).setOnClickListener(this);
        popupWindow.getContentView().findViewById(R.id.btnCameraVideo).setOnClickListener(this);
        popupWindow.getContentView().findViewById(R.id.btnUploadAll).setOnClickListener(this);
        popupWindow.getContentView().findViewById(R.id.btnCreateNewFolder).setOnClickListener(this);
        // The quit button only closes the popup and is not routed through onClick.
        popupWindow.getContentView().findViewById(R.id.lw_btn_quit).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        return popupWindow;
    }

    public void show() {
        popupWindow.showAtLocation(((Activity) cxt).getWindow().getDecorView(),
                android.view.Gravity.CENTER, 0, 0);
    }
    
    public void hide() {
        popupWindow.dismiss();
    }

    /**
     * The popup fills the parent, takes focus and accepts outside touches. A fully transparent
     * ColorDrawable is set as background because PopupWindow needs one to react to outside touches
     * and the back key. Tapping anywhere on the inflated root view also dismisses it.
     */
    private PopupWindow initPopup(int id) {
        final PopupWindow pw = new PopupWindow(cxt);
        LayoutInflater inflater = (LayoutInflater) cxt.getApplicationContext()
                .getSystemService("layout_inflater");
        View view = inflater.inflate(id, null);

        view.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                pw.dismiss();
            }
        });

        pw.setContentView(view);
        pw.setWidth(LayoutParams.FILL_PARENT);
        pw.setHeight(LayoutParams.FILL_PARENT);
        pw.setFocusable(true);
        pw.setAnimationStyle(android.R.style.Animation_Toast);
        ColorDrawable dw = new ColorDrawable(0);
        pw.setBackgroundDrawable(dw);
        pw.setOutsideTouchable(true);
        return pw;
    }

    @Override
    public void onClick(View v) {
        hide();
        int id = v.getId();
        // Creating a folder needs only a network connection, while every upload choice also needs
        // an SD card through check(). If the test fails the popup is already closed and nothing
        // else happens.
        if (id == R.id.btnCreateNewFolder ? !Utils.hasNoNet(cxt) : check()) {
            // Type starts at 5, the same value btnUploadAll sets, so any other id reaching here
            // uploads with 5. The camera video, photograph, image and video buttons map to 1, 0, 3
            // and 4.
            int type = 5;
            if (id == R.id.btnCameraVideo) {
                type = 1;
            } else if (id == R.id.btnPhotograph) {
                type = 0;
            } else if (id == R.id.btnUploadImge) {
                type = 3;
            } else if (id == R.id.btnUploadVideo) {
                type = 4;
            } else if (id == R.id.btnUploadAll) {
                type = 5;
            } else if (id == R.id.btnCreateNewFolder) {
                DialogFactory.getInstance()
                        .getCreateFolderOperate()
                        .createFolder(
                                LocalNavigation.getInstance().getCurrentDetails()
                                        .getPath(),
                                LocalNavigation.getInstance().getCurrentDetails()
                                        .getID());
                // Returns so that creating a folder never also starts an upload.
                return;
            }
            DialogFactory.getInstance().getUploadFileOperate().uploadFile(type);
        } 
    }
    
    
    public boolean check() {
        return !Utils.hasNoNet(cxt) && !Utils.hasNoSdcard(cxt);
    }
}
