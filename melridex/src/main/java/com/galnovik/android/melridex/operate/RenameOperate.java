/*
 * Renames a single file or folder on the server and mirrors the change locally. show builds the
 * edit dialog on first use and reuses it afterwards; setDetails picks the item and setRenameText
 * fills the field. The submit button validates the input, writes the new name and path into the
 * Details, and calls startRename, which sends the Details to a ReNameRunnable. onResponse then
 * copies the new name and path into the item, updates the local database and refreshes the view,
 * or on failure removes the matching entry and reports the error.
 */
package com.galnovik.android.melridex.operate;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.parent.OperateBase;
import com.galnovik.android.melridex.runnables.ReNameRunnable;
import com.galnovik.android.melridex.util.FileUtils;
import com.galnovik.android.melridex.util.Utils;
import com.galnovik.android.melridex.widget.EditPopupDialog;
import com.galnovik.android.melridex.widget.popupInterface.OnPopupCloseListener;
import com.melridex.client.MelridexAPI;
import com.melridex.client.exception.MelridexServerException;

import java.io.File;

/**
 * 重命名操作类
 */
public class RenameOperate extends OperateBase {

    EditPopupDialog popupDialog;
    Details details;
    /**
     * Created once and reused with fresh data for later renames.
     */
    ReNameRunnable renameRunnable;

    public RenameOperate(Context cxt, ListOperateCallback callback) {
        this.cxt = cxt;
        this.callback = (ListOperateCallback) cxt;
    }

    public void createDialog() {
        popupDialog = new EditPopupDialog(cxt, "重命名", "请输入文件夹名称");
        popupDialog.show();
        View submit = popupDialog.findViewById(R.id.lw_btn_ok);
        submit.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the details field at click time, so the item set last through setDetails
                // is the one that gets renamed.
                String createFileName = null;
                String oldName = details.getName();
                EditText editText = (EditText) popupDialog.findViewById(R.id.lw_textFileName);
                String newName = editText.getText().toString();
                if (!"".equals(newName)) {
                    // Each rejection (over 255 characters, an invalid name, or empty input) hides
                    // the dialog, shows a message and closes open items without sending a request.
                    if (newName.length() > 255) {
                        popupDialog.hide();
                        Utils.MessageBox(cxt,
                                cxt.getResources().getString(R.string.createdir_error5));
                        closeOpenedItems();
                        return;
                    }
                    if (!FileUtils.isValidFileName(newName)) {
                        popupDialog.hide();
                        Utils.MessageBox(cxt,
                                cxt.getResources().getString(R.string.createdir_error4));
                        closeOpenedItems();
                        return;
                    }
                    // For a type-0 item the old suffix is put back: old name "report.pdf" with
                    // input "final" gives "final.pdf". An old name without a suffix adds nothing.
                    if (details.getFileType() == 0) {
                        String suffix = Utils.getFileSuffix(oldName);
                        if (!"".equalsIgnoreCase(suffix)) {
                            newName += "." + suffix;
                        }
                    }
                    createFileName = newName;
                    File file = new File(details.getPath());
                    String newPath = file.getParent() + File.separator + createFileName;
                    // Example: path "/a.txt" has parent "/", which gives "//b.txt" and then
                    // "/b.txt".
                    newPath = newPath.replace("//", "/");
                    details.setNewName(createFileName);
                    details.setNewPath(newPath);
                    details.setMsg(newPath);
                } else {
                    Utils.MessageBox(cxt, cxt.getResources().getString(R.string.input_null));
                    popupDialog.hide();
                    closeOpenedItems();
                    return;
                }
                // A new name equal to the old one, ignoring case, sends no request and leaves the
                // dialog open.
                if (!"".equalsIgnoreCase(createFileName)
                        && !oldName.equalsIgnoreCase(createFileName)) {
                    popupDialog.hide();
                    closeOpenedItems();
                    startRename(details);
                }
            }
        });

        popupDialog.setOnPopupCloseListener(new OnPopupCloseListener() {

            @Override
            public void onClose() {
                closeOpenedItems();
            }
        });
    }

    /**
     * popupDialog must already exist, so show has to run first. For a type-0 item the suffix is
     * cut so the user edits only the base name, and the cursor is placed at the end.
     */
    public void setRenameText(Details details) {

        String name = details.getName();
        EditText editText = (EditText) popupDialog.findViewById(R.id.lw_textFileName);
        if (details.getFileType() == 0) {
            name = Utils.getFileNameNoSuffix(name);
        }
        editText.setText(name);
        editText.requestFocus();
        editText.setSelection(name.length());
    }

    public void show() {
        if (popupDialog == null) {
            createDialog();
        } else {
            popupDialog.show();
        }
    }

    public void startRename(Details details) {
        // Returns without sending a request when hasWorking() is false or there is no network.
        if (!hasWorking() || Utils.hasNoNet(cxt)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("detail", details);
        if (renameRunnable == null) {
            renameRunnable = new ReNameRunnable(bundle, (OperationListener) cxt);
        } else {
            renameRunnable.setData(bundle);
        }
        getmApplication().request(renameRunnable);
    }

    @Override
    public void onResponse(int id, Bundle extras, boolean success, String content, Object obj,
            MelridexServerException err) {
        Details dr = (Details) obj;
        if (success) {
            // The new path and name were stored by the submit handler; here they become the
            // current values before the database update.
            dr.setPath(dr.getNewPath());
            dr.setName(dr.getNewName());
            if (!ActionDB.updateDetail(cxt, dr, 0)) {
                Log.e(getClass().getSimpleName() + Utils.getFile() + " Line: " + Utils.getLine(),
                        "db_error: " + dr.toString());
            }
            notifyView();
        } else {
            // On failure obj, when there is one, is read as a MelridexAPI.Entry, and the matching
            // entry is removed from the list. A failed request brings none, only the error.
            MelridexAPI.Entry item = (MelridexAPI.Entry) obj;
            if (item != null) {
            Details inDetail = new Details();
            inDetail.setValue(item);
            remove(inDetail);
            }
            httpFalse(err);
        }
    }

    public Details getDetails() {
        return details;
    }

    public void setDetails(Details details) {
        this.details = details;
    }
}
