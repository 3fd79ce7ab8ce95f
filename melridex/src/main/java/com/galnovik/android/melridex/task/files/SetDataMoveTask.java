/*
 * Turns a server listing into directory rows for the move-file screen, saves each row to the local
 * database and adds new ones to the activity's adapter. doInBackground takes the entry list and
 * the parent ID from params[0] and params[1] and runs compareData off the UI thread. compareData
 * sends the Handler a message whose what is the number of rows saved. onPostExecute, on the UI
 * thread, adds only the rows the adapter does not already hold.
 */
package com.galnovik.android.melridex.task.files;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.galnovik.android.melridex.activity.CloudMoveFileActivity;
import com.galnovik.android.melridex.adapter.CloudFileAdapter;
import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.upload.RunningList;
import com.galnovik.android.melridex.util.MLog;
import com.melridex.client.MelridexAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SetDataMoveTask extends
        AsyncTask<Object, Object, List<Details>> {

    private CloudMoveFileActivity    activity;

    private CloudFileAdapter    adapter;

    Handler      handler;

    public SetDataMoveTask(CloudMoveFileActivity activity, Handler handler) {
        this.activity = activity;
        adapter = this.activity.getAdapter();
        this.handler = handler;
    }

    @Override
    protected void onPostExecute(List<Details> result) {
        if (result.size() > 0) {
            for (int i = 0; i < result.size(); i++) {
                Details d = result.get(i);
                // A position below zero means the adapter has no equal row, so loading the same
                // listing again adds no duplicates.
                if (adapter.getPosition(d) < 0) {
                    adapter.add(d);
                }
            }
        }
        super.onPostExecute(result);
    }

    @Override
    protected List<Details> doInBackground(Object... params) {
        @SuppressWarnings("unchecked")
        List<MelridexAPI.Entry> list = (List<MelridexAPI.Entry>) params[0];
        int parentID = (Integer) params[1];
        return compareData(list, parentID);
    }

    private List<Details> compareData(List<MelridexAPI.Entry> list, int parentID) {
        List<Details> items = new ArrayList<Details>();
        LinkedHashMap<String, Object[]> runningOther = RunningList
                .getInstance().getMultiOtherList();
        Iterator<String> iter = runningOther.keySet().iterator();
        Map<String, Boolean> dirs = new HashMap<String, Boolean>();
        // Collects the paths of directories queued in RunningList as type 39 with a Details of
        // non-zero file type; entries with fewer than two elements are ignored.
        while (iter.hasNext()) {
            String key = iter.next();
            Object[] obj = runningOther.get(key);
            if (obj.length >= 2) {
                // directories that are queued for deletion
                if ((Integer) obj[0] == 39) {
                    Details details = (Details) obj[1];
                    if (details.getFileType() != 0) {
                        dirs.put(details.getPath(), true);
                    }
                }
            }
        }
        try {
            int len = list.size();
            for (int i = 0; i < len; i++) {
                MelridexAPI.Entry item = list.get(i);
                if (item.isDir) {
                    // A directory is kept when its path is null or is not in the queued set. For
                    // example, with /a queued, entries /a and /b yield only /b. Files are never
                    // kept.
                    if ((item.path == null)
                            || (dirs.get(item.path) == null)
                            || (!dirs.get(item.path).booleanValue())) {
                        Details additem = new Details(item);
                        additem.setParentID(parentID);
                        additem.setStatus(1);
                        ActionDB.getThumbnail(activity, additem);
                        long id = ActionDB.addOneDetails(activity, additem,
                                false);
                        // A non-positive id means the insert failed; that row is logged and left
                        // out, so the Handler count covers only rows that got a database ID.
                        if (id <= 0) {
                            MLog.e(getClass().getSimpleName(),
                                    String.format(
                                            "## save db, details path : %1$s  error !!! ",
                                            additem.getPath()));
                            continue;
                        }
                        additem.setID((int) id);
                        items.add(additem);
                    }
                }
            }
            Message message = handler.obtainMessage(items.size());
            handler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }
}
