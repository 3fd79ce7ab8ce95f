/*
 * Creates a folder. A popup asks for a name and checks it, a pending local row is written to
 * ActionDB, and a CreateDirRunnable is sent through the application. onResponse stores the
 * server's entry, adds it to the navigation's add list and puts it at the top of the list view. On
 * failure it removes the matching item and reports the error.
 */
package com.galnovik.android.melridex.operate;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.LocalNavigation;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.parent.OperateBase;
import com.galnovik.android.melridex.runnables.CreateDirRunnable;
import com.galnovik.android.melridex.util.FileUtils;
import com.galnovik.android.melridex.util.MLog;
import com.galnovik.android.melridex.util.Utils;
import com.galnovik.android.melridex.widget.EditPopupDialog;
import com.melridex.client.MelridexAPI;
import com.melridex.client.exception.MelridexServerException;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * 新建目录操作
 */
public class CreateFolderOperate extends OperateBase {
    /**
     * A new dialog is built on each createFolder call, and the click handler reads from it.
     */
    EditPopupDialog popupDialog;

    /**
     * @param cxt
     * @param callback
     */
    public CreateFolderOperate(Context cxt, ListOperateCallback callback) {
	super();
	this.cxt = cxt;
	this.callback = callback;
    }

    /**
     * 新建文件夹操作
     */
    public void createFolder(final String parentPath, final int parentID) {
	popupDialog = new EditPopupDialog(cxt);
	popupDialog.show();
	final View submit = popupDialog.findViewById(R.id.lw_btn_ok);
	submit.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View view) {
		// 创建文件夹
		String str = popupDialog.getText().toString().trim();

		// The name is checked in order: empty, longer than 255 characters, then
		// FileUtils.isValidFileName. Each failure shows a message and returns.
		if ("".equals(str)) {
		    Utils.MessageBox(
			    cxt,
			    cxt.getResources()
				    .getString(R.string.input_null));
		    popupDialog.hide();
		    return;
		}
		if (str.length() > 255) {
		    popupDialog.hide();
		    Utils.MessageBox(
			    cxt,
			    cxt.getResources().getString(
				    R.string.createdir_error5));
		    return;
		}
		if (!FileUtils.isValidFileName(str)) {
		    popupDialog.hide();
		    Utils.MessageBox(
			    cxt,
			    cxt.getResources().getString(
				    R.string.createdir_error4));
		    return;
		}
		// Joining can double the slash. For example, parent "/" and name "docs" give "//docs",
		// which the replace turns into "/docs".
		String path = parentPath + File.separator + str;
		path = path.replace("//", "/");
		// Creation starts only when ActionDB.queryFileExist returns true. Otherwise an error
		// message is shown and the dialog stays open.
		if (ActionDB.queryFileExist(cxt, path)) {
		    startCreateDirHanding(path, parentID);
		    popupDialog.hide();
		} else {
		    Utils.MessageBox(
			    cxt,
			    cxt.getResources()
				    .getString(R.string.createdir_error2));
		}
	    }
	});
    }

    /**
     * 创建文件夹
     * 
     * @param path
     */
    protected void startCreateDirHanding(String path, int parentID) {
	// Nothing happens, and no message is shown, unless hasWorking is true and Utils.hasNoNet is
	// false.
	if (hasWorking() && !Utils.hasNoNet(cxt)) {

	    extras = new Bundle();
	    Details inDetail = new Details(path, path);

	    inDetail.setIcon("bt_folder");
	    inDetail.setParentID(parentID);
	    // A pending folder row gets status -5 until the server answers.
	    inDetail.setStatus(-5);
	    inDetail.setOldStatus(-5);
	    inDetail.setNameByPath();
	    inDetail.setFileType(1L);
	    inDetail.setModifyTime(new Date().getTime());

	    // The local database id is kept on the detail. The special flag comes from the current
	    // navigation details.
	    inDetail.setID((int) ActionDB.addOneDetails(cxt, inDetail, LocalNavigation.getInstance()
		    .getCurrentDetails().isSpecial()));

	    MelridexContext.mSystemInfo.setCurRowNum(inDetail.getRow());
	    extras.putSerializable("detail", inDetail);
	    doCreateDir();
	    // The flag is cleared only after the request has been handed to the application.
	    MelridexContext.threadIsable = false;

	}
    }

    private void doCreateDir() {
	if (extras != null) {
	    // One runnable is kept and reused: it is created the first time, and later calls only give
	    // it new data.
	    if (runnable == null) {
		runnable = new CreateDirRunnable(extras, (OperationListener) cxt);
	    } else {
		((CreateDirRunnable) runnable).setData(extras);
	    }
	    callback.getmApplication().request(runnable);
	}
    }

    /**
     * 执行完创建目录后处理函数
     */
    @Override
    public void onResponse(int id, Bundle extras, boolean success, String content, Object obj,
	    MelridexServerException err) {
	// On success obj must be a MelridexAPI.Entry, and content must hold the parent id as a decimal
	// string, or Integer.valueOf throws NumberFormatException.
	if (success) {

	    final MelridexAPI.Entry item = (MelridexAPI.Entry) obj;
	    Details inDetail = new Details();
	    inDetail.setValue(item);
	    inDetail.setStatus(1);
	    inDetail.setOldStatus(1);
	    inDetail.setParentID(Integer.valueOf(content));

	    long dbid = ActionDB.addOneDetails(cxt, inDetail, false);
	    // A non-positive id from the database is only logged. The detail then stays out of the add
	    // list but is still put into the view.
	    if (dbid <= 0) {
		MLog.e(getClass().getSimpleName(),
			String.format("## save db, details path : %1$s  error !!! ", inDetail.getPath()));
	    } else {
		inDetail.setID((int) dbid);
		List<Details> list = LocalNavigation.getInstance( ).getAddList() ;
		list.add(inDetail);
	    }

	    if (callback != null) {
		// Index 0 puts the new folder first in the list.
		callback.insert(inDetail,0);
		callback.notifyView();

	    }

	    Utils.MessageBox(cxt, cxt.getResources().getString(R.string.createdir_success));
	} else {

	    // On failure, an entry returned by the server is used to remove the matching item before
	    // httpFalse reports the error.
	    final MelridexAPI.Entry item = (MelridexAPI.Entry) obj;
	    if (item != null) {
		Details inDetail = new Details();
		inDetail.setValue(item);
		remove(inDetail);
	    }
	    httpFalse(err);
	}

    }

}
