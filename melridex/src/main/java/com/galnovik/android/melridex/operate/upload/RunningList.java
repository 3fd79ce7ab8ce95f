/*
 * Holds the running upload, download and other transfer entries in one process-wide instance. Each
 * kind is kept in its own map, keyed by a string and kept in insertion order. Getters hand out the
 * live maps, so changes made by one caller are seen by every other user of getInstance().
 */
package com.galnovik.android.melridex.operate.upload;

import android.widget.TextView;

import com.galnovik.android.melridex.model.Details;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class RunningList {
    /**
     * Created eagerly when the class loads, so getInstance() never returns null.
     */
    static RunningList _instance = new RunningList();

    private LinkedHashMap<String, Details> multiUploadList = new LinkedHashMap<String, Details>();

    private LinkedHashMap<String, Details> multiDownlaodList = new LinkedHashMap<String, Details>();

    private LinkedHashMap<String, Object[]> multiOtherList = new LinkedHashMap<String, Object[]>();

    private TextView mTopMultiNum;
    private Details wpsDetail;
    private String wpsPackage;

    public static RunningList getInstance() {
        return _instance;
    }

    public void setUploadMultiNum(int _uploadMultiNum) {}

    public void setWpsDetails(Details inDetail) {
        this.wpsDetail = inDetail;
    }

    public String getwpsPackage() {
        return this.wpsPackage;
    }

    public LinkedHashMap<String, Details> getMultiUploadList() {
        return multiUploadList;
    }
    
    public LinkedHashMap<String, Details> getMultiDownloadList() {
        return multiDownlaodList;
    }
    
    /**
     * Keys of the download map are passed as hash here; removing an absent key leaves the map
     * unchanged.
     */
    public void removeMultiDownloadList(String hash) {
        multiDownlaodList.remove(hash);
    }
    
    public void setMultiUploadList(ArrayList<Details> inList) {
        multiUploadList.clear();
        int len = inList.size();
        for (int i = 0; i < len; i++) {
            Details details = inList.get(i);
        }
    }

    public LinkedHashMap<String, Object[]> getMultiOtherList() {
        return multiOtherList;
    }

    public void removeMultiOtherList(String key) {
        multiOtherList.remove(key);
    }

    public void removeMultiUploadList(String key) {
        multiUploadList.remove(key);
    }

    /**
     * Empties all three maps; the wpsDetail and wpsPackage fields are left as they are.
     */
    public void destroy() {
        multiUploadList.clear();
        multiDownlaodList.clear();
        multiOtherList.clear();
    }
}
