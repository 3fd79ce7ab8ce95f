/*
 * Lists shares in a pull-to-refresh swipe list, with an icon chosen by share type and the path,
 * time and count shown as text. Rows work in two modes. Normally the arrow expands one row at a
 * time through currentExpandIndex. In multi-select mode, taps flip per-position flags in
 * selectedArray, which getSelectedIndexs and getSelectedItems read back. Every add, insert and
 * remove override also adjusts folderCount and replaces selectedArray, so selections never outlive
 * a change to the list.
 */
package com.galnovik.android.melridex.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.widget.ptrlibrary.PullToRefreshSwipeListView;
import com.melridex.client.MelridexAPI;

import java.util.ArrayList;
import java.util.List;

public class CloudShareAdapter extends ArrayAdapter<MelridexAPI.Shares> {

    /**
     * Guards the folderCount updates in the add, insert and remove overrides.
     */
    private final Object mLock = new Object();

    private Boolean isMutilMode = false;

    private LayoutInflater inflater;

    private List<MelridexAPI.Shares> shareList;

    private View.OnClickListener onClickListener;

    private Context context;

    /**
     * When true, getView hides the back view of every row.
     */
    private boolean hiddenBack = false;

    // 跟踪点击事件专用的引用
    private SparseBooleanArray selectedArray;

    // 当前展开的项的位置
    private int currentExpandIndex = -1;

    // 文件夹的数量
    private int folderCount = 0;

    public CloudShareAdapter(Context context, List<MelridexAPI.Shares> shareList) {
        // The layout passed to the superclass is not used for rows, since getView inflates its own
        // share layout.
        super(context,
                R.layout.lw_cloud_file_list_item,
                shareList);
        this.shareList = shareList;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.selectedArray = new SparseBooleanArray(getCount());
    }

    public List<MelridexAPI.Shares> getShareList() {
        return shareList;
    }

    public void setItemClick(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setMuliMode(boolean mode) {
        this.isMutilMode = mode;
    }

    public boolean getIsMuliMode() {
        return isMutilMode;
    }

    /**
     * 切换多选模式
     */
    public void toggleMutliMode() {
        // Entering multi-select collapses any expanded row and clears all selections; leaving it
        // keeps the flags as they were.
        isMutilMode = !isMutilMode;
        if (isMutilMode) {
            currentExpandIndex = -1;
            selectedArray = new SparseBooleanArray(getCount());
        }
        notifyDataSetChanged();
    }

    /**
     * 箭头被点击
     * 
     * @param position
     */
    public void toggleArrawClicked(int position) {
        // In multi-select the arrow flips that position's flag; otherwise it expands the row, or
        // collapses it if it was already expanded.
        if (isMutilMode) {
            // 多选模式
            Boolean hasSelected = selectedArray.get(position, false);
            selectedArray.put(position,
                    !hasSelected);
        } else {
            // 展开状态
            if (currentExpandIndex == position) {
                currentExpandIndex = -1;
            } else {
                currentExpandIndex = position;
            }
        }

        notifyDataSetChanged();
    }

    public void toggleSelected(int position) {
        // Outside multi-select this only redraws.
        if (isMutilMode) {
            // 多选模式
            Boolean hasSelected = selectedArray.get(position, false);
            selectedArray.put(position,
                    !hasSelected);
        }
        notifyDataSetChanged();
    }

    public void toggleSelectedAll(boolean status) {
        // Writes an explicit flag for every position, so passing false keeps the entries in the
        // array, but the selection getters skip them.
        for (int i = 0; i < getCount(); i++) {
            selectedArray.put(i, status);
        }
        notifyDataSetChanged();
    }

    public List<Integer> getSelectedIndexs() {

        List<Integer> ll = new ArrayList<Integer>();

        // SparseBooleanArray keeps its keys, which are row positions, in ascending order, so the
        // result lists selected positions from top to bottom.
        for (int i = 0; i < selectedArray.size(); i++) {
            int key = selectedArray.keyAt(i);
            Boolean hasSelected = selectedArray.get(key, false);
            if (hasSelected) {
                ll.add(key);
            }
        }

        return ll;
    }

    public List<MelridexAPI.Shares> getSelectedItems() {
        List<MelridexAPI.Shares> ll = new ArrayList<MelridexAPI.Shares>();

        for (int i = 0; i < selectedArray.size(); i++) {
            int key = selectedArray.keyAt(i);
            Boolean hasSelected = selectedArray.get(key, false);
            if (hasSelected) {
                // Keys map back to items through getItem, and every change to the list replaces
                // selectedArray, so stored positions refer to the current list.
                ll.add(getItem(key));
            }
        }

        return ll;
    }

    /**
     * Adds the specified object at the end of the array.
     * 
     * @param object The object to add at the end of the array.
     */
    @Override
    public void add(MelridexAPI.Shares object) {
        super.add(object);
        synchronized (mLock) {
            // folderCount rises for every added item, whatever its type.
            folderCount++;
        }

        // A new empty array drops all selections, since positions may no longer point at the same
        // shares.
        this.selectedArray = new SparseBooleanArray(getCount());
    }

    @Override
    public void clear() {
        // Runs before super.clear, so getCount here is the old size and only sets the new array's
        // initial capacity.
        folderCount = 0;

        this.selectedArray = new SparseBooleanArray(getCount());
        currentExpandIndex = -1;
        super.clear();
    }

    @Override
    public void remove(MelridexAPI.Shares object) {
        super.remove(object);
        synchronized (mLock) {
            folderCount--;
        }

        // Removing shifts later positions, so the expansion and all selections are reset.
        currentExpandIndex = -1;
        this.selectedArray = new SparseBooleanArray(getCount());
    }

    /**
     * Adds the specified object at the end of the array.
     * 
     * @param lists The objects to add at the end of the array.
     */
    public void add(List<MelridexAPI.Shares> lists) {
        for (MelridexAPI.Shares d : lists) {
            super.add(d);

            synchronized (mLock) {
                folderCount++;
            }
        }
        // Selections are reset once after the whole batch rather than once per item.
        this.selectedArray = new SparseBooleanArray(getCount());
    }

    public void remove(List<MelridexAPI.Shares> lists) {
        for (MelridexAPI.Shares d : lists) {
            super.remove(d);

            synchronized (mLock) {
                folderCount--;
            }
        }
        currentExpandIndex = -1;
        this.selectedArray = new SparseBooleanArray(getCount());
    }

    @Override
    public void insert(MelridexAPI.Shares object, int index) {
        // Only an expansion at exactly the insertion index is cleared.
        if (currentExpandIndex == index) {
            currentExpandIndex = -1;
        }

        super.insert(object, index);

        synchronized (mLock) {
            folderCount++;
        }

        this.selectedArray = new SparseBooleanArray(getCount());

    }

    @Override
    public View getView(int position, View convertView, ViewGroup vg) {

        MelridexAPI.Shares details = getItem(position);

        Boolean isSelected = selectedArray.get(position, false);

        ViewHolder holder;
        // The holder is built only for a freshly inflated row; reused views already carry it as
        // their tag.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.lw_share_list_item, vg, false);
            holder = new ViewHolder();
            convertView.setTag(holder);

            holder.cb = (ImageView) convertView.findViewById(R.id.imgListPhoto);
            holder.fileSize = (TextView) convertView
                    .findViewById(R.id.tvListFileSize);
            holder.name = (TextView) convertView.findViewById(R.id.tvListTitle);
            holder.pic = (ImageView) convertView.findViewById(R.id.imgListPic);
            holder.time = (TextView) convertView.findViewById(R.id.tvListTime);
            holder.count = (TextView) convertView.findViewById(R.id.tvShareCount);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (hiddenBack) {
            convertView.findViewById(R.id.lw_list_item_cloud_back).setVisibility(View.GONE);
        } else {
            convertView.findViewById(R.id.lw_list_item_cloud_back).setVisibility(View.VISIBLE);
        }

        // The swipe list's inner ListView is handed the row view and its position through recycle.
        if (vg instanceof PullToRefreshSwipeListView.InternalListView) {
            ((PullToRefreshSwipeListView.InternalListView) vg).recycle(convertView, position);
        }

        // Clears the pressed and selected state on every child of the parent, not just this row,
        // and prints the indexes that were pressed to standard error.
        for (int i = 0; i < vg.getChildCount(); i++) {
            if (vg.getChildAt(i).isPressed()) {
                System.err.println("pressed at p=" + position + "i = " + i);
            }
            vg.getChildAt(i).setPressed(false);
            vg.getChildAt(i).setSelected(false);
        }

        // Type 2 gets the ic_w_share icon; any other type gets the ic_w_beshare icon.
        if (details.type == 2) {
            holder.pic.setImageResource(R.drawable.ic_w_share); 
        } else {
            holder.pic.setImageResource(R.drawable.ic_w_beshare);
        }

        holder.name.setText(details.path);
        holder.time.setText(details.time);
        // Concatenation turns the count into a String, so the String overload of setText is used.
        holder.count.setText(details.count + "");

        return convertView;
    }

    private class ViewHolder {
        ImageView cb;

        TextView fileSize;

        TextView name;

        ImageView pic;

        TextView time;

        TextView count;
    }

    public int getFolderCount() {
        return folderCount;
    }

    public void setFolderCount(int folderCount) {
        // Overwrites the counter directly, without taking mLock.
        this.folderCount = folderCount;
    }

    public void clearSelected() {
        // Drops all selections without redrawing; callers need notifyDataSetChanged to update the
        // list.
        this.selectedArray = new SparseBooleanArray(getCount());
    }

    public boolean isHiddenBack() {
        return hiddenBack;
    }

    public void setHiddenBack(boolean hiddenBack) {
        this.hiddenBack = hiddenBack;
    }
}
