/*
 * Fetches the file lists of several folders at once, sending one ListFileRunnable request per
 * Details. Each reply's entries go into the NewsAdapter page of the pager adapter, chosen from the
 * returned folder's name. reqCount tracks how many replies are still expected: doListAppdata sets
 * it, and each reply lowers it. The callback's notifyView runs once the count reaches zero or
 * below. The context must implement EntryAppdataCallback and supply a NewsPagerAdapter.
 */
package com.galnovik.android.melridex.operate.list;

import android.content.Context;
import android.os.Bundle;

import com.galnovik.android.melridex.adapter.NewsAdapter;
import com.galnovik.android.melridex.adapter.NewsPagerAdapter;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.interf.BaseOperate;
import com.galnovik.android.melridex.interf.EntryAppdataCallback;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.AbstractListOperate;
import com.galnovik.android.melridex.runnables.ListFileRunnable;
import com.melridex.client.MelridexAPI;
import com.melridex.client.common.Utils;
import com.melridex.client.exception.MelridexServerException;

import java.util.ArrayList;
import java.util.List;

public class ListAppdataOperate extends AbstractListOperate {

    private EntryAppdataCallback appdataCallback;

    private NewsPagerAdapter adapter;

    private int reqCount = 0;

    private boolean updated = false;

    /**
     * Constructor
     */
    public ListAppdataOperate(Context activity, BaseOperate cb) {
        this.cxt = activity;
        this.appdataCallback = (EntryAppdataCallback) activity;
        // The pager adapter is read once here, and every reply looks up its page in this same
        // instance.
        this.adapter = (NewsPagerAdapter) appdataCallback.getAdapter();
    }

    public void doListAppdata(List<Details> detailList) {
        if(detailList != null) {
            // The count is set before any request goes out, so early replies lower the full total;
            // a null list sends nothing and leaves the count unchanged.
            reqCount = detailList.size();
            for(Details d : detailList) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("detail", d);
                // Each folder gets its own bundle and runnable, but all replies come back through
                // the same operation listener.
                ListFileRunnable lRunnable = new ListFileRunnable(bundle, getOperationListener());
                MelridexContext.application.request(lRunnable);
            }
        }

    }

    @Override
    public void onResponse(int cid, Bundle extras, boolean success, String rawResult, Object ret, MelridexServerException ex) {
        onListFileCompleted(success, extras, ret, ex);
    }

    public void onListFileCompleted(boolean success, Bundle extras, Object ret, MelridexServerException ex) {
        //设定新闻资讯数据
        reqCount-- ;
        // The count has already been lowered above, so failed replies also count toward
        // completion.
        if (success) {
            if(ret == null)
                return;
            MelridexAPI.Entry entry = (MelridexAPI.Entry) ret;
            List<MelridexAPI.Entry> getContents = entry.contents;//get file list
            //Entry转换为Details
            List<Details> details = new ArrayList<Details>();
            for(MelridexAPI.Entry getEntry : getContents) {
                Details d = new Details(getEntry);
                details.add(d);
            }
            // The flag from Utils.type2Flag is treated as 1-based: a flag of 3 selects pager item
            // 2.
            int postion = Utils.type2Flag(entry.fileName().trim());

            NewsAdapter news = adapter.getItem(postion-1);
            news.setDatas(details);
            news.notifyDataSetChanged();
        }
        // Checked after every reply, success or failure, so the view is refreshed once the
        // expected replies are in.
        if(reqCount <= 0){
            appdataCallback.notifyView();
        }
    }



}
