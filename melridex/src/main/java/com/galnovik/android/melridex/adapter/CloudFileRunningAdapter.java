/*
 * Renders a transfer list of Details rows for either the download or the upload layout, chosen by
 * the layout id given to the constructor. Rows whose message equals one of four transport heading
 * strings become disabled section headers. Every other row gets a recycled ViewHolder, filled
 * first by setHolderData and then by the download- or upload-specific method. One row at a time
 * can show its expanded action bar, tracked in currentExpandIndex and flipped by toggleSelected.
 * While a transfer runs, the caller pushes progress into the visible row through updateItemView
 * and pause, which do nothing until setListView has been called.
 */
package com.galnovik.android.melridex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.util.NumberUtils;
import com.galnovik.android.melridex.util.StringUtils;
import com.galnovik.android.melridex.util.ThumbnailUtil;
import com.galnovik.android.melridex.util.Utils;
import com.galnovik.android.melridex.widget.CircleProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载/上传文件列表
 * 
 */
public class CloudFileRunningAdapter extends ArrayAdapter<Details> {

    private LayoutInflater inflater;

    /**
     * Layout id used both to inflate normal rows and to pick the download or upload fill path in
     * getView; a value matching neither layout leaves normal rows inflated but unfilled.
     */
    private int resource;

    /**
     * The same list handed to the ArrayAdapter superclass, so changes made through the superclass
     * show up here too; rows are read straight from it by position.
     */
    private List<Details> files;

    /**
     * Shared by the arrow checkbox, the expanded action buttons and the progress button; each of
     * those views carries its row position as its tag, so one listener can tell rows apart.
     */
    private View.OnClickListener onClickListener;

    private List<String> filesTags;

    private Context context;

    /**
     * Needed by updateItemView and pause to reach on-screen rows; while null, both do nothing.
     */
    private ListView listView;

    // 跟踪点击事件专用的引用
    private SparseBooleanArray selectedArray;

    // 当前展开的项的位置
    private int currentExpandIndex = -1;

    /**
     * First child of the expanded action bar of the row filled last. setHolderData sets and hides
     * it, and the download or upload fill method that runs right after may show it for a finished
     * transfer, so the two calls must stay in that order.
     */
    private View openBtn;

    public CloudFileRunningAdapter(Context context, int resource,
                                   List<Details> files) {
        super(context, resource, files);
        this.context = context;
        this.resource = resource;
        this.files = files;
        inflater = LayoutInflater.from(context);
        // getCount only sets the initial capacity; the array starts empty.
        this.selectedArray = new SparseBooleanArray(getCount());
    }

    /**
     * 设置listview
     * 
     * @param lv
     */
    public void setListView(ListView lv) {
        this.listView = lv;
    }

    public List<Details> getAdapterList() {
        return files;
    }

    /**
     * 点击事件
     * 
     * @param onClickListener
     */
    public void setItemClick(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * 关闭展开更多
     */
    public void closeExpandSelected() {
        // Only clears the index; the list is not redrawn until the next notifyDataSetChanged.
        currentExpandIndex = -1;
    }

    /**
     * 展开或关闭一个菜单
     * 
     * @param position
     */
    public void toggleSelected(int position) {
        // Tapping the expanded row again collapses it and starts a new empty selection array;
        // tapping another row moves the expansion there, so at most one row is expanded.
        if (currentExpandIndex == position) {
            currentExpandIndex = -1;
            this.selectedArray = new SparseBooleanArray(getCount());
        } else {
            currentExpandIndex = position;
        }

        notifyDataSetChanged();
    }

    /**
     * 得到所有已选中项的序号
     * 
     * @return
     */
    public List<Integer> getSelectedIndexs() {

        List<Integer> ll = new ArrayList<Integer>();

        for (int i = 0; i < selectedArray.size(); i++) {
            int key = selectedArray.keyAt(i);
            Boolean hasSelected = selectedArray.get(key, false);
            if (hasSelected) {
                ll.add(i);
            }
        }

        return ll;
    }

    /**
     * Linear search by path. When nothing matches it returns files.size(), for example 3 for a
     * three-item list, so callers must check the result against the size; a null path throws
     * NullPointerException.
     */
    public int getItemRow(String path) {
        int row = 0;
        for (Details movie : files) {
            if (path.equals(movie.getPath())) {
                break;
            }
            row++;
        }
        return row;
    }

    public View getView(int position, View convertView, ViewGroup arg2) {

        // A null item skips all binding and returns convertView as given, which may itself be
        // null.
        Details file = files.get(position);
        if (file != null) {

            // A message equal to one of the four transport heading strings marks a section header
            // row, which shows that message as its title.
            if (context.getString(R.string.transport_downloading).equals(
                    file.getMsg())
                    || context.getString(R.string.transport_downloaded).equals(
                            file.getMsg())
                    || context.getString(R.string.transport_uploading).equals(
                            file.getMsg())
                    || context.getString(R.string.transport_uploaded).equals(
                            file.getMsg())) {
                convertView = createTagsViewHolder(file.getMsg());
            } else {
                convertView = createViewHolder(convertView);

                // Which fill path runs depends on the layout chosen at construction, not on the
                // item.
                if (resource == R.layout.list_cloud_download_item) {
                    convertView = createDonwloadView(convertView, file, position);
                } else if (resource == R.layout.list_cloud_upload_item) {
                    convertView = createUploadView(convertView, file, position);
                }
            }
        }
        return convertView;
    }

    /**
     * 创建Tag View
     * 
     * @param tag
     * @return
     */
    private View createTagsViewHolder(String tag) {
        // Always inflates a new view, so header rows are never recycled; their ViewHolderTag tag
        // is what lets updateItemView and pause skip them.
        View convertView = inflater.inflate(R.layout.group_list_item_tag, null);
        ViewHolderTag holder = new ViewHolderTag();
        holder.name = (TextView) convertView.findViewById(R.id.tvListTitle);
        holder.name.setText(tag);
        convertView.setTag(holder);
        return convertView;
    }

    public boolean isEnabled(int position) {

        Details file = files.get(position);

        // Uses the same four heading strings as getView, so header rows cannot be clicked.
        if (context.getString(R.string.transport_downloading).equals(
                file.getMsg())
                || context.getString(R.string.transport_downloaded).equals(
                        file.getMsg())
                || context.getString(R.string.transport_uploading).equals(
                        file.getMsg())
                || context.getString(R.string.transport_uploaded).equals(
                        file.getMsg())) {
            return false;
        }

        return super.isEnabled(position);
    }

    /**
     * 创建View
     * 
     * @param convertView
     * @return
     */
    private View createViewHolder(View convertView) {
        ViewHolder holder;
        // convertView is reused only when its view id equals the layout resource value; otherwise
        // a new row is inflated and its holder is built once.
        if (convertView == null || convertView.getId() != resource) {
            convertView = inflater.inflate(resource, null);
            holder = new ViewHolder();
            holder.arraw = (CheckBox) convertView.findViewById(R.id.cbListArraw);
            holder.fileSize = (TextView) convertView
                    .findViewById(R.id.tvListFileSize);
            holder.moreContainer = (ViewGroup) convertView
                    .findViewById(R.id.llListMore);
            holder.moreContainerInner = (ViewGroup) convertView
                    .findViewById(R.id.llListMoreInner);
            holder.name = (TextView) convertView.findViewById(R.id.tvListTitle);
            holder.pic = (ImageView) convertView.findViewById(R.id.imgListPic);
            holder.time = (TextView) convertView
                    .findViewById(R.id.tvListTime);
            holder.btnProRelay = (RelativeLayout) convertView.findViewById(R.id.rlCircleProgress);
            holder.btnPause = (ImageView) convertView.findViewById(R.id.btnPause);
            holder.progress = (CircleProgressBar) convertView.findViewById(R.id.circleProgressbar);
            holder.fileSize.setVisibility(View.VISIBLE);
            convertView.setTag(holder);
            // The listener is attached only once per inflated view; the arrow's position tag is
            // refreshed on every bind in setHolderData.
            holder.arraw.setOnClickListener(onClickListener);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        return convertView;
    }

    private ViewHolder setHolderData(View convertView, Details file, int position) {

        // Assumes createViewHolder has just set a ViewHolder tag on convertView.
        ViewHolder holder = (ViewHolder) convertView.getTag();

        // Only the expanded row shows its action bar, and each of its buttons is tagged with the
        // row position so the shared listener knows which item was hit.
        if (currentExpandIndex == position) {
            holder.moreContainer.setVisibility(View.VISIBLE);
            for (int i = 0; i < holder.moreContainerInner.getChildCount(); ++i) {
                View childAt = holder.moreContainerInner.getChildAt(i);
                childAt.setTag(position);
                childAt.setOnClickListener(onClickListener);
            }
        } else {
            holder.moreContainer.setVisibility(View.GONE);
        }

        // openBtn is hidden by default on every bind, so a recycled row does not keep the button
        // from an earlier finished item.
        openBtn = holder.moreContainerInner.getChildAt(0);
        openBtn.setVisibility(View.GONE);

        holder.name.setText(file.getName());

        // Progress, pause button and arrow are reset to hidden first, because the view may be
        // recycled from a row in a different state.
        holder.btnProRelay.setVisibility(View.GONE);
        holder.progress.setVisibility(View.GONE);
        holder.arraw.setVisibility(View.GONE);

        getImage(holder, file);

        // A running transfer, or status 6 or 7, shows the progress ring instead of the arrow.
        if (file.isRunning()
            || (6 == file.getStatus() || 7 == file
                .getStatus())) {
            showProgress(holder, file, position);
        }

        holder.arraw.setTag(position);

        return holder;
    }

    private View createDonwloadView(View convertView, Details file, int position) {

        ViewHolder holder = setHolderData(convertView, file, position);

        // Rows with a negative status or with status 6 or 7 keep the state set by setHolderData
        // and get no arrow.
        if (file.getStatus() >= 0
            && ((6 != file.getStatus()) && (7 != file
                .getStatus()))) {

            boolean isShowArraw = true;
            // Folder rows show the folder label and no time; back_up_level rows show no text and
            // no arrow.
            if ("bt_folder".equals(file.getIcon())) {
                holder.fileSize
                        .setText(context.getResources().getString(R.string.normal_folder));
                holder.time.setText("");

            } else if ("back_up_level".equals(file.getIcon())) {
                holder.time.setText("");
                holder.fileSize.setText("");
                isShowArraw = false;

            } else if (-2 == file.getStatus()) {
                holder.time.setText(context
                        .getString(R.string.transport_download_wait));
                holder.fileSize.setText(Utils.getSize(file.getSize()));

            } else if (file.hasSuccess()) {
                // openBtn was set by setHolderData for this same row just above.
                openBtn.setVisibility(View.VISIBLE);
                holder.time.setText(Utils.toDate(file.getModifyTime()) + "");
                holder.fileSize.setText(Utils.getSize(file.getSize()));
            }

            if (isShowArraw) {
                holder.arraw.setVisibility(View.VISIBLE);
                // The checkbox is checked while the row is collapsed and unchecked while it is
                // expanded.
                holder.arraw.setChecked(currentExpandIndex != position);
            }
        }

        return convertView;
    }

    private View createUploadView(View convertView, Details file, int position) {

        ViewHolder holder = setHolderData(convertView, file, position);

        if (file.getStatus() >= 0
            && ((6 != file.getStatus()) && (7 != file
                .getStatus()))) {

            // Unlike the download list, every upload row in this status range shows the arrow,
            // whatever its icon.
            holder.arraw.setVisibility(View.VISIBLE);
            holder.arraw.setChecked(currentExpandIndex != position);

            if (file.hasSuccess()) {
                openBtn.setVisibility(View.VISIBLE);
                holder.time.setText(Utils.toDate(file.getModifyTime()) + "");
                holder.fileSize.setText(Utils.getSize(file.getSize()));

            } else if (-1 == file.getStatus()) {
                holder.time.setText(context.getString(
                                R.string.transport_upload_wait));
                holder.fileSize.setText(Utils.getSize(file.getSize()));
            }
        }

        return convertView;
    }

    private void showProgress(ViewHolder holder, Details file, int position) {
        holder.arraw.setVisibility(View.GONE);
        holder.time.setText(Utils.toDate(file.getModifyTime()) + "");
        holder.fileSize.setText(Utils.getSize(file.getSize()));
        holder.progress.setVisibility(View.VISIBLE);
        holder.btnProRelay.setVisibility(View.VISIBLE);
        // The tap target is the surrounding layout, tagged with the row position.
        holder.btnProRelay.setOnClickListener(onClickListener);
        holder.btnProRelay.setTag(position);

        // Status 6 or 7 always shows the play icon even when running; the button tag records the
        // icon shown, "0" for pause and "1" for play.
        if((file.getStatus() != 6 && file.getStatus() != 7)
           && file.isRunning()) {
            holder.btnPause.setBackgroundResource(R.drawable.pause);
            holder.btnPause.setTag("0");
        } else {
            holder.btnPause.setBackgroundResource(R.drawable.play);
            holder.btnPause.setTag("1");
        }

    }

    private void getImage(ViewHolder holder, Details details) {
        Bitmap bm = null;

        // A numeric thumbnail value is handed to Utils.getThumbnail together with the icon;
        // otherwise a thumbnail is made from objectPath, but only if that file exists on disk.
        if (NumberUtils.isNumeric(details.getThumbnail())) {
            bm = Utils.getThumbnail(context, details.getThumbnail(),
                    details.getIcon());
        } else {
            if (details.getObjectPath() != null) {
                File f = new File(details.getObjectPath());
                if (f.exists()) {
                    bm = ThumbnailUtil.getImageThumbnail(context,
                            context.getContentResolver(),
                            details.getObjectPath());
                }
            }
        }

        // Falls back to the item's type icon when no bitmap was made or the bitmap was already
        // recycled.
        if (bm == null || bm.isRecycled()) {
            holder.pic.setImageResource(Utils.getDetailsIcon(
                    context, details));
        } else {
            holder.pic.setImageBitmap(bm);
        }
    }

    public void updateItemView(int needUpdate) {
        // Converts the adapter position to a child index of the ListView, for example position 12
        // with first visible 10 gives child 2. Rows above the screen give a negative index and are
        // skipped; rows below it give a null child.
        if (listView != null && needUpdate != 0) {
            final int first = listView.getFirstVisiblePosition();
            int wantedChild = needUpdate - first;
            if (wantedChild < 0 || files.size() <= needUpdate) {
                // Not visible
                return;
            }
            View wantedView = listView.getChildAt(wantedChild);
            // Header rows carry a ViewHolderTag, so this check skips them.
            if (wantedView == null || !(wantedView.getTag() instanceof ViewHolder)) {
                return;
            }

            Details file = files.get(needUpdate);
            ViewHolder holder = (ViewHolder) wantedView.getTag();
            // A row bound before its transfer started still has its progress hidden, so it is
            // switched to the progress layout first.
            if (holder.progress.getVisibility() == View.GONE) {
                showProgress(holder, file, needUpdate);
            }
            holder.progress.setProgress(file.getProgress());
            String totalSize = StringUtils.getSize((file.getSize()), 2, 2);
            // Bytes done are derived from the percentage, for example size 2000 at progress 25
            // gives 2000*25/100 = 500. Multiplying before dividing keeps integer division from
            // truncating the percentage to zero.
            String ingSize = StringUtils.getSize((file.getSize() * (file.getProgress())) / 100L, 2, 2);
            holder.time.setText(ingSize + "/" + totalSize);
            // While a transfer runs, the time field shows done over total and the size field shows
            // the speed.
            holder.fileSize.setText(file.getProSpeed() + " KB/S");
        }
    }

    /**
     * Swaps the size text for the pause tip on a visible row; the same visibility checks as
     * updateItemView apply.
     */
    public void pause(int needUpdate, Object tag) {
        if (listView != null && needUpdate != 0) {
            final int first = listView.getFirstVisiblePosition();
            int wantedChild = needUpdate - first;
            if (wantedChild < 0 || files.size() <= needUpdate) {
                // Not visible
                return;
            }
            View wantedView = listView.getChildAt(wantedChild);
            if (wantedView == null || !(wantedView.getTag() instanceof ViewHolder)) {
                return;
            }
            // A tag of "0" shows the pause tip; any other value, including null, shows the size
            // again.
            if ("0".equals(tag)) {
                wantedView.findViewById(R.id.tvListFileSize).setVisibility(View.GONE);
                wantedView.findViewById(R.id.pauseTip).setVisibility(View.VISIBLE);
            } else {
                wantedView.findViewById(R.id.tvListFileSize).setVisibility(View.VISIBLE);
                wantedView.findViewById(R.id.pauseTip).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Cached child views of a normal row, stored as the row's tag so rebinding avoids
     * findViewById.
     */
    private static class ViewHolder {
        CheckBox arraw;
        TextView fileSize;
        ViewGroup moreContainer;
        ViewGroup moreContainerInner;
        TextView name;
        ImageView pic;
        TextView time;
        RelativeLayout btnProRelay;
        ImageView btnPause;
        CircleProgressBar progress;
    }

    /**
     * Tag of header rows; its type lets other methods tell headers from normal rows.
     */
    private static class ViewHolderTag {
        TextView name;

    }
}
