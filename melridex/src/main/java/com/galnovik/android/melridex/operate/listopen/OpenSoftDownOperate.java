/*
 * Decides, for the first entry of a list, whether a suitable app is installed to open it, and if
 * not shows a popup offering a download. Office-editable names are checked with getWpsPackage.
 * When that finds a package, the entry goes to the shared WpsOpenOfficeOperate from DialogFactory.
 * PDF names are checked with canOpenFile instead. When neither check finds an app, isNeedDown is
 * set, a fresh adapter gets one OpenSoft row, and the popup is shown. Tapping the row's download
 * button or the row itself fires an ACTION_VIEW intent on that row's download address and closes
 * the popup.
 */
package com.galnovik.android.melridex.operate.listopen;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.adapter.OpenSoftAdapter;
import com.galnovik.android.melridex.bean.OpenSoft;
import com.galnovik.android.melridex.interf.ListParamsCallback;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.AbstractListOperate;
import com.galnovik.android.melridex.operate.factory.DialogFactory;
import com.galnovik.android.melridex.util.CallOtherOpeanFile;
import com.galnovik.android.melridex.util.FileTypeUtils;
import com.galnovik.android.melridex.widget.PopupDialog;
import com.melridex.client.exception.MelridexServerException;

import java.util.ArrayList;
import java.util.List;

/**
 * 没有软件打开文件 下载软件直接打开
 * 
 * 
 */
public class OpenSoftDownOperate extends AbstractListOperate implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    Handler handler;
    PopupDialog popupDialog;
    OpenSoftAdapter openSoftAdapter;

    /**
     * True only when the latest non-empty open call found no app and showed the download popup, so
     * callers reading isNeedDown see that call's outcome.
     */
    boolean isNeedDown = false;
    Details currentDetails;

    ListParamsCallback listParamsCallback;

    public OpenSoftDownOperate(Context cxt) {
        this.cxt = cxt;
    }

    /**
     * Wraps the single entry in a one-element list so it follows the same path as the list
     * overload.
     */
    public void open(Details details) {
        List<Details> lDetails = new ArrayList<Details>();
        lDetails.add(details);
        open(lDetails);
    }

    public void open(List<Details> detailList) {
        // A null or empty list returns before isNeedDown is reset, so the flag keeps its value
        // from the previous call.
        if (detailList == null || detailList.size() == 0) {
            return;
        }
        isNeedDown = false;
        // Clears the old rows; a new adapter replaces this one only when a download is needed, so
        // otherwise the cleared adapter stays in the field.
        if (openSoftAdapter != null) {
            openSoftAdapter.clear();
        }
        // Only the first entry's name is checked; any further entries in the list are ignored.
        if (FileTypeUtils.checkCanOfficeEdit(detailList.get(0).getName())) {
            CallOtherOpeanFile call = new CallOtherOpeanFile();
            if (call.getWpsPackage(cxt) == null) {
                isNeedDown = true;
                openSoftAdapter = new OpenSoftAdapter(cxt);
                openSoftAdapter.setDatas(officeOpenSot());
            } else {
                // Nothing is opened here: the entry is only recorded and broadcast receivers
                // registered, so a later save and close can trigger an upload.
                openWpsSoft(detailList.get(0));
            }
        } else if (FileTypeUtils.checkIsPdf(detailList.get(0).getName())) {
            CallOtherOpeanFile cOtherOpeanFile = new CallOtherOpeanFile();
            boolean hasSoft = cOtherOpeanFile.canOpenFile(cxt, detailList
                    .get(0).getName());
            if (!hasSoft) {
                isNeedDown = true;
                openSoftAdapter = new OpenSoftAdapter(cxt);
                openSoftAdapter.setDatas(pdfOpenSot());
            }
        }
        if (isNeedDown) {
            // isNeedDown is true only after a branch above built a fresh adapter, so
            // openSoftAdapter is non-null here; passing this lets each row's download button reach
            // onClick.
            openSoftAdapter.setOnClickListener(this);
            popupDialog = new PopupDialog(cxt, R.layout.lw_popup_download_tip);
            popupDialog.setAutoHide();
            ListView listView = (ListView) popupDialog
                    .findViewById(R.id.openList);
            listView.setAdapter(openSoftAdapter);
            openSoftAdapter.notifyDataSetChanged();
            popupDialog.show();
        }
    }

    @Override
    public void onResponse(int id, Bundle extras, boolean success, String msg,
            Object result, MelridexServerException e) {
    }

    public void openWpsSoft(Details details) {
        // The name is checked again, so a direct call with a non-office file does nothing; the
        // stored entry replaces any earlier one on the shared operate.
        if (FileTypeUtils.checkCanOfficeEdit(details.getName())) {
            DialogFactory.getInstance().getWpsOpenOfficeOperate()
                    .setWpsDetail(details);
            DialogFactory.getInstance().getWpsOpenOfficeOperate()
                    .registerReceiver();
        }
    }

    /**
     * Builds a new single-entry list on every call, holding the display name, icon resource and
     * download address used by the popup row.
     */
    public List<OpenSoft> officeOpenSot() {
        List<OpenSoft> openSoftList = new ArrayList<OpenSoft>();
        OpenSoft openSoft = new OpenSoft();
        openSoft.setName("WPS Office");
        openSoft.setImage(R.drawable.lw_wps);
        openSoft.setDownUrl("http://wdl.cache.ijinshan.com/wps/download/android/kingsoftoffice_2052/moffice_2052_wpscn.apk");
        openSoftList.add(openSoft);
        return openSoftList;
    }

    /**
     * Same shape as officeOpenSot, but the one entry is the PDF viewer shown when canOpenFile
     * finds no app.
     */
    public List<OpenSoft> pdfOpenSot() {
        List<OpenSoft> openSoftList = new ArrayList<OpenSoft>();
        OpenSoft openSoft = new OpenSoft();
        openSoft.setName("Adobe reader");
        openSoft.setImage(R.drawable.lw_adobe_acrobat_reader);
        openSoft.setDownUrl("http://m.shouji.360tpcdn.com/131221/13257eea426e50cc27c659b7781f2861/com.adobe.reader_86198.apk");
        openSoftList.add(openSoft);
        return openSoftList;
    }

    public boolean isNeedDown() {
        return isNeedDown;
    }

    public void setNeedDown(boolean isNeedDown) {
        this.isNeedDown = isNeedDown;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.soft_down:
            // The button's tag is cast to Integer and used as the row position, so the adapter
            // must tag every download button before it can be clicked.
            OpenSoft openSoft = openSoftAdapter.getItem((Integer) v.getTag());
            Uri uri = Uri.parse(openSoft.getDownUrl());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            cxt.startActivity(intent);
            break;
        }
        // The popup closes after any click, including views whose id is not the download button.
        if (popupDialog != null) {
            popupDialog.dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Positions at or past the adapter's count are ignored; with the single row built in open,
        // only position 0 launches the download.
        if (position < this.openSoftAdapter.getCount()) {
            int location = position - 1;
            OpenSoft openSoft = openSoftAdapter.getItem(position);
            Uri uri = Uri.parse(openSoft.getDownUrl());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            cxt.startActivity(intent);
            if (popupDialog != null) {
                popupDialog.dismiss();
            }
        }
    }

}
