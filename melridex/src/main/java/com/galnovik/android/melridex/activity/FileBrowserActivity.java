/*
 * Lists the contents of external storage folders and lets the user check files to hand back to the
 * calling activity. onCreate calls init, which wires the two buttons and lists the root through
 * browseTo. browseTo fills the list through currentView, then resets the selection and the button
 * labels. A list click goes up a level, enters a folder or checks a file in the adapter's check
 * list, and files above the system's maximum block size are refused. The upload button packs the
 * checked items into a string array under the "data" extra, sets RESULT_OK and finishes.
 */
package com.galnovik.android.melridex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.common.app.MyApplication;
import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.base.BaseListActivity;
import com.galnovik.android.melridex.adapter.FileBrowserAdapter;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.model.ThumbnailItem;
import com.galnovik.android.melridex.util.Utils;
import com.galnovik.android.melridex.widget.AlterPopupDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick files under external storage. The selection is returned to the caller as a
 * string array.
 */
public class FileBrowserActivity extends BaseListActivity implements View.OnClickListener {

    /**
     * Both the start folder and the upper bound for upOneLevel.
     */
    private static final File ROOT_FILE = Environment.getExternalStorageDirectory();

    /**
     * The folder being listed. upOneLevel reads it to find the parent, and browseTo updates it
     * only when it lists a real directory.
     */
    private File currentDirectory;

    /**
     * Null until the first currentView call, so anything that touches it must run after the first
     * listing.
     */
    private FileBrowserAdapter fileAdpater;

    private Button allBtn;

    /**
     * Its label shows the number of checked files and goes back to the plain upload text on every
     * new listing.
     */
    private Button uploadBtn;

    MyApplication mApplication;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.lw_filebrowser_view);

        init();
    }

    private void init() {

        mApplication = MelridexContext.application;
        // Registers this activity as the application's current one before any view setup.
        mApplication.setCurActivity(this);
        mApplication.showSuccessIcon();
        
        LinearLayout btnView = (LinearLayout) findViewById(R.id.btn_view);
        btnView.setVisibility(View.VISIBLE);
        
        // bt_ok toggles the whole selection; bt_cancel returns the chosen files.
        allBtn = (Button) btnView.findViewById(R.id.bt_ok);
        allBtn.setOnClickListener(this);
        uploadBtn = (Button) btnView.findViewById(R.id.bt_cancel);
        uploadBtn.setOnClickListener(this);
        currentDirectory = ROOT_FILE;
        browseToRoot();
    }

    private void browseToRoot() {
        browseTo(ROOT_FILE);
    }

    private void upOneLevel() {
        // At the root nothing happens, so browsing never goes above external storage.
        if (!currentDirectory.getAbsolutePath().equals(ROOT_FILE.getPath())) {
            browseTo(currentDirectory.getParentFile());
        }
    }

    private void browseTo(final File aDirectory) {
        // Non-directories are ignored and leave the current listing as is.
        if (aDirectory.isDirectory()) {
            ArrayList<Details> arrList = Utils.getThumbnailForLocal(this,
                aDirectory);
            setTitle(aDirectory.getAbsolutePath() + " :: "
                + getString(R.string.filebrowser));
            currentDirectory = aDirectory;

            // Only folders below the root get a leading up-one-level row.
            if (!currentDirectory.getAbsolutePath().equals(ROOT_FILE.getPath())) {
                arrList.add(0, new Details(getString(R.string.up_one_level),
                    "retreat"));
            }
            currentView(arrList);
            // 初始化设置
            fileAdpater.getCheckList().clear();
            allBtn.setText(getString(R.string.upload_all));
            uploadBtn.setText(getString(R.string.upload));
        }
    }

    private void choseFile(final Details details, final int position) {

        // Files over the maximum block size are never checked; only the limit dialog is shown.
        if (details.getSize() > MelridexContext.mSystemInfo.getMaxBlock()) {
            // For example, with getMaxBlock() at 100, a size of 150 lands here, while a size of
            // exactly 100 goes to the else branch and is checked.
            this.getFaultDialog();
        } else {
            fileAdpater.checked(position);
            // The count comes from the check list after checked(position) has run, so with three
            // entries held, upload_multi is formatted with 3.
            String text = String.format(getString(R.string.upload_multi),
                fileAdpater.getCheckList().size());
            uploadBtn.setText(text);
            allBtn.setText(getString(R.string.upload_invert));
        }
    }
    
    public void getFaultDialog(){
        // Builds a popup with a single OK button from the upload_limit and upload_info strings and
        // shows it at once.
        AlterPopupDialog alertContent = new AlterPopupDialog(this, this.getString(R.string.upload_limit)
            , this.getString(R.string.upload_info), AlterPopupDialog.BtnOK);
        alertContent.show();
    }
    
    private void currentView(final ArrayList<Details> arrList) {
        ListView currentListView = getListView();
        // The adapter is built once; later listings replace its items in place.
        if (fileAdpater == null) {
            fileAdpater = new FileBrowserAdapter(this, arrList, R.layout.lw_filebrowser_row);
            currentListView.setAdapter(fileAdpater);
            currentListView.setFocusableInTouchMode(true);
            currentListView.setFocusable(true);
        } else {
            // Adding the items back one by one keeps the same adapter instance, and with it its
            // check list, across folders. browseTo clears that list afterwards.
            fileAdpater.clear();
            for (Details item : arrList) {
                fileAdpater.add(item);
            }
        }
        // Both branches reach this call, so the ListView redraws with the new rows either way.
        fileAdpater.notifyDataSetChanged();
    }

    @Override
    protected void onListItemClick(final ListView l, final View v,
        final int position, final long id) {
        super.onListItemClick(l, v, position, id);
        final Details selected = fileAdpater.getItem(position);
        // The icon is tested first, so an entry with the "back_up_level" icon goes up a level
        // whatever its file type. Anything that is neither that nor a folder is treated as a file
        // to select.
        if ("back_up_level".equals(selected.getIcon())) {
            upOneLevel();
        } else if (selected.getFileType() == 1L) { // 如果是目录则需要进入目录
            browseTo(new File(selected.getObjectPath()));
        } else {
            choseFile(selected, position);
        }
    }

    public void onClick(View v) {
        int nid = v.getId();
        if (nid == R.id.bt_ok) {
            // Passes the adapter's total row count, so the inversion spans every row currently
            // listed.
            fileAdpater.invertChecked(fileAdpater.getCount());
            String text = String.format(getString(R.string.upload_multi),
                fileAdpater.getCheckList().size());
            uploadBtn.setText(text);
            allBtn.setText(getString(R.string.upload_invert));
        } else if (nid == R.id.bt_cancel) {
            List<String> data = new ArrayList<String>();
            // Each entry is icon, icon and path joined by "::". An empty selection still returns
            // RESULT_OK with an empty array.
            for (int i : fileAdpater.getCheckList().keySet()) {
                ThumbnailItem item = fileAdpater.getCheckList().get(i);
                data.add(new StringBuilder(String.valueOf(item.getIcon())).append("::")
                    .append(item.getIcon()).append("::")
                    .append(item.getPath()).toString());
            }
            Intent intent = new Intent();
            Bundle extras = new Bundle();
            extras.putStringArray("data", data.toArray(new String[data.size()]));
            intent.putExtras(extras);
            // The caller receives the array in its activity result under the "data" key, and
            // finish closes the browser right after.
            this.setResult(Activity.RESULT_OK, intent);
            this.finish();
        }
    }
}
