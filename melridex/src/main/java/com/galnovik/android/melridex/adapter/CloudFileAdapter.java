/*
 * Lists cloud Details rows and tracks several kinds of state: which rows are selected in multi
 * mode, which row is expanded in single mode, how many folders the list holds, and how many files
 * and folders are selected. The list-changing overrides replace the position-keyed selection map
 * with an empty one after their change, because a changed list would leave old keys pointing at
 * other rows. getView rebinds a recycled row from its item, its selection flag and the mode, and
 * for files asks Universal Image Loader for a server thumbnail. Selection counting treats file
 * type 0 as a file and any other type as a folder.
 */
package com.galnovik.android.melridex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.LocalNavigation;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.interf.LoadImageCallback;
import com.galnovik.android.melridex.interf.SetDataTaskAdapter;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.runnables.LoadImageThread;
import com.galnovik.android.melridex.util.MLog;
import com.galnovik.android.melridex.util.PathUtils;
import com.galnovik.android.melridex.util.Utils;
import com.galnovik.android.melridex.widget.ptrlibrary.PullToRefreshSwipeListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melridex.client.MelridexAPI;
import com.melridex.client.exception.MelridexException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CloudFileAdapter extends ArrayAdapter<Details> implements SetDataTaskAdapter<Details>
{
    /**
     * Guards the folderCount updates made in the add, remove and insert overrides.
     */
    private final Object mLock = new Object();

    private Context context;

    private ExecutorService executorService;

    private SparseBooleanArray selectedArray;

    private LayoutInflater inflater;

    /**
     * When true, rows show a check mark, arrow clicks select instead of expanding, and the back
     * panel is hidden.
     */
    private Boolean isMutilMode = false;

    private boolean hiddenBack = false;

    /**
     * Position of the expanded row, or -1 when none is expanded.
     */
    private int currentExpandIndex = -1;

    /**
     * Number of listed items whose file type is above 0, kept in step by the add, remove and
     * insert overrides and reset by clear.
     */
    private int folderCount = 0;

    private Map<ImageView, String> imageViews = Collections
            .synchronizedMap(new WeakHashMap<ImageView, String>());

    /**
     * Selected-item counters, raised and lowered by toggleSelected and rebuilt from the flags by
     * toggleSelectedAll and getSelectedItems.
     */
    private Integer selectFolderCountInteger = 0;

    private Integer selectFileCountInteger = 0;

    private View.OnClickListener onClickListener;

    private DisplayImageOptions options;

    /**
     * The listener is attached to every button in a row's inner more container, and each button is
     * tagged with its row position so the listener can find the item.
     */
    public void setItemClick(View.OnClickListener onClickListener)
    {
        this.onClickListener = onClickListener;
    }

    public CloudFileAdapter(Context context, List<Details> files)
    {
        super(context, R.layout.lw_cloud_file_list_item, files);
        this.context = context;
        inflater = LayoutInflater.from(context);
        // The count only sets the starting capacity; the map begins empty, so every position reads
        // as unselected.
        selectedArray = new SparseBooleanArray(getCount());

        // Thumbnails are cached in memory and on disc, so rows scrolled back into view do not
        // fetch them again.
        options = (new DisplayImageOptions.Builder()).cacheInMemory(true).cacheOnDisc(true).build();
    }

    public void setMuliMode(boolean isMuliMode)
    {
        this.isMutilMode = isMuliMode;
    }

    public boolean getIsMuliMode()
    {
        return isMutilMode;
    }

    /**
     * Entering multi mode collapses any expanded row and starts with an empty selection; leaving
     * it keeps the map as it is.
     */
    public void toggleMutliMode()
    {
        isMutilMode = !isMutilMode;
        if (isMutilMode)
        {
            currentExpandIndex = -1;
            selectedArray = new SparseBooleanArray(getCount());
        }
        notifyDataSetChanged();
    }

    /**
     * In multi mode this flips the selection flag at index. Otherwise it toggles the expansion:
     * with row 3 expanded, clicking 3 gives -1, and clicking 5 moves the expansion to 5.
     */
    public void toggleArrawClicked(int index)
    {
        if (isMutilMode)
        {
            Boolean hasSelected = selectedArray.get(index, false);
            selectedArray.put(index, !hasSelected);
        }
        else
        {
            if (currentExpandIndex == index)
            {
                currentExpandIndex = -1;
            }
            else
            {
                currentExpandIndex = index;
            }
        }
        notifyDataSetChanged();

    }

    /**
     * The previous flag decides the direction: for a folder at position 2 that was unselected, the
     * flag becomes true and the folder count goes from 0 to 1; a second call sets it back to 0.
     * Outside multi mode the method only redraws.
     */
    public void toggleSelected(int position)
    {
        if (isMutilMode)
        {
            Boolean hasSelected = selectedArray.get(position, false);
            selectedArray.put(position, !hasSelected);
            Details details = getItem(position);
            long filetype = details.getFileType();
            if (!hasSelected)
            {
                if (filetype == 0)
                {
                    selectFileCountInteger = selectFileCountInteger + 1;
                }
                else
                {
                    selectFolderCountInteger = selectFolderCountInteger + 1;
                }
            }
            else
            {
                if (filetype == 0)
                {
                    selectFileCountInteger = selectFileCountInteger - 1;
                }
                else
                {
                    selectFolderCountInteger = selectFolderCountInteger - 1;
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Writes an explicit flag for every position and recounts from zero, so passing false leaves
     * both counters at 0.
     */
    public void toggleSelectedAll(boolean tag)
    {
        selectFileCountInteger = 0;
        selectFolderCountInteger = 0;
        for (int i = 0; i < getCount(); i++)
        {
            selectedArray.put(i, tag);
            Details details = getItem(i);
            if (tag)
            {
                if (details.getFileType() == 0)
                {
                    selectFileCountInteger = selectFileCountInteger + 1;
                }
                else
                {
                    selectFolderCountInteger = selectFolderCountInteger + 1;
                }

            }
        }
        notifyDataSetChanged();
    }

    /**
     * Keys are returned in ascending order, and entries stored as false are skipped.
     */
    public List<Integer> getSelectedIndexs()
    {
        List<Integer> datas = new ArrayList<Integer>();
        for (int i = 0; i < selectedArray.size(); i++)
        {
            int key = selectedArray.keyAt(i);
            Boolean hasSelected = selectedArray.get(key, false);
            if (hasSelected)
            {
                datas.add(key);
            }
        }
        return datas;

    }

    /**
     * Besides collecting the selected items in list order, this rebuilds both selection counters
     * from the flags. It only walks positions 0 to getCount() - 1, so keys past the end are
     * ignored.
     */
    public List<Details> getSelectedItems()
    {
        selectFileCountInteger = 0;
        selectFolderCountInteger = 0;
        List<Details> items = new ArrayList<Details>();
        for (int i = 0; i < this.getCount(); i++)
        {
            Boolean hasSelected = selectedArray.get(i, false);
            if (hasSelected)
            {
                Details details = getItem(i);
                if (details.getFileType() == 0)
                {
                    selectFileCountInteger = selectFileCountInteger + 1;
                }
                else
                {
                    selectFolderCountInteger = selectFolderCountInteger + 1;
                }
                items.add(details);
            }
        }
        return items;
    }

    @Override
    public void add(Details object)
    {
        // The base add runs first, so the selection reset at the end is sized to the new count.
        super.add(object);
        if (object.getFileType() > 0)
        {
            synchronized (mLock)
            {
                folderCount++;
            }
        }
        selectedArray = new SparseBooleanArray(getCount());
    }

    @Override
    public void clear()
    {
        // State is reset before super.clear, so getCount still gives the old size here; it is only
        // used as the capacity of the new map.
        folderCount = 0;
        selectedArray = new SparseBooleanArray(getCount());
        currentExpandIndex = -1;
        selectFileCountInteger = 0;
        selectFolderCountInteger = 0;
        super.clear();
    }

    @Override
    public void remove(Details object)
    {
        // Removing a row shifts the rows after it, so the expansion and selection are both
        // dropped.
        super.remove(object);
        if (object.getFileType() > 0)
        {
            synchronized (mLock)
            {
                folderCount--;
            }
        }
        currentExpandIndex = -1;
        selectedArray = new SparseBooleanArray(getCount());
    }

    public void removeObject(Details object)
    {
        for (int i = 0; i < getCount(); i++)
        {
        }

    }

    /**
     * Each item must have the current navigation folder as its parent. The method returns at the
     * first item that does not; items before it stay added, and the selection map is not rebuilt
     * on that path.
     */
    @Override
    public void add(List<Details> list)
    {
        for (Details details : list)
        {
            Details currentDetils = LocalNavigation.getInstance().getCurrentDetails();
            if (details.getParentID() != currentDetils.getID())
            {
                return;
            }
            super.add(details);
            if (details.getFileType() > 0)
            {
                synchronized (mLock)
                {
                    folderCount++;
                }
            }
        }
        selectedArray = new SparseBooleanArray(getCount());
    }

    /**
     * Same parent check as add(List): the first item outside the current folder ends the method,
     * and rows removed before it stay removed.
     */
    @Override
    public void remove(List<Details> list)
    {
        for (Details details : list)
        {
            Details currentDetils = LocalNavigation.getInstance().getCurrentDetails();
            if (details.getParentID() != currentDetils.getID())
            {
                return;
            }
            super.remove(details);
            if (details.getFileType() > 0)
            {
                synchronized (mLock)
                {
                    folderCount--;
                }
            }
        }
        currentExpandIndex = -1;
        selectedArray = new SparseBooleanArray(getCount());
    }

    @Override
    public void insert(Details object, int index)
    {

        // The expansion is dropped only when a row is inserted at exactly the expanded index.
        if (currentExpandIndex == index)
        {
            currentExpandIndex = -1;
        }
        super.insert(object, index);

        if (object.getFileType() > 0)
        {
            synchronized (mLock)
            {
                folderCount++;
            }

        }
        selectedArray = new SparseBooleanArray(getCount());
    }

    /**
     * Starts with the item at position, whatever its type, then adds every other file that has a
     * thumbnail, in list order. Example: for [img0, folder1, img2, img3] and position 2 the result
     * is [img2, img0, img3], assuming each image has a thumbnail.
     */
    public List<Details> getImagesList(int position)
    {
        List<Details> list = new ArrayList<Details>();
        Details v = this.getItem(position);
        list.add(v);
        for (int i = 0; i < CloudFileAdapter.this.getCount(); i++)
        {
            if (i == position)
                continue;
            Details details = CloudFileAdapter.this.getItem(i);
            if (details.getFileType() == 0 && details.isThumbExists())
            {
                list.add(details);
            }
        }

        return list;
    }

    public List<Details> getImagesList(Details details)
    {
        List<Details> list = new ArrayList<Details>();

        list.add(details);
        // If details is not in the adapter, getPosition returns -1, so no row is skipped in the
        // loop.
        int position = this.getPosition(details);
        for (int i = 0; i < CloudFileAdapter.this.getCount(); i++)
        {
            if (i == position)
                continue;
            Details itemDetails = CloudFileAdapter.this.getItem(i);
            if (itemDetails.getFileType() == 0 && itemDetails.isThumbExists())
            {
                list.add(itemDetails);
            }
        }

        return list;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup vg)
    {

        ViewHolder holder;

        final Details details = getItem(position);

        Boolean selected = selectedArray.get(position, false);

        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.lw_cloud_file_list_item, vg, false);
            holder = new ViewHolder();
            convertView.setTag(holder);
            holder.cb = (ImageView) convertView.findViewById(R.id.imgListPhoto);
            holder.fileSize = (TextView) convertView.findViewById(R.id.tvListFileSize);
            holder.name = (TextView) convertView.findViewById(R.id.tvListTitle);
            holder.pic = (ImageView) convertView.findViewById(R.id.imgListPic);
            holder.time = (TextView) convertView.findViewById(R.id.tvListTime);
            holder.moreContainerInner = (ViewGroup) convertView.findViewById(R.id.llListMoreInner);
            holder.imgStatesShow = (ImageView) convertView.findViewById(R.id.imgStatesShow);

        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // Recycled rows may carry another item's status icon, so it is reset to the hidden
        // downloaded icon and then set again further down.
        holder.imgStatesShow.setImageResource(R.drawable.lw_icon_downloaded);
        holder.imgStatesShow.setVisibility(View.GONE);

        View front = convertView.findViewById(R.id.lw_list_item_cloud_front);
        View back = convertView.findViewById(R.id.lw_list_item_cloud_back);
        back.setVisibility(View.GONE);
        front.setVisibility(View.VISIBLE);
        // Front and back panels carry the position so click handlers on them can find the row.
        front.setTag(position);
        back.setTag(position);

        if (hiddenBack || isMutilMode)
        {
            convertView.findViewById(R.id.lw_list_item_cloud_back).setVisibility(View.GONE);
        }
        else
        {
            convertView.findViewById(R.id.lw_list_item_cloud_back).setVisibility(View.VISIBLE);
        }

        // For the swipe list, the row is handed to its recycle method together with its position
        // before it is bound.
        if (vg instanceof PullToRefreshSwipeListView.InternalListView)
        {
            PullToRefreshSwipeListView.InternalListView listView = (PullToRefreshSwipeListView.InternalListView) vg;
            listView.recycle(convertView, position);
        }

        // Clears the pressed and selected look on every child the list currently holds, not only
        // this row.
        for (int i = 0; i < vg.getChildCount(); i++)
        {
            vg.getChildAt(i).setPressed(false);
            vg.getChildAt(i).setSelected(false);
        }

        // Files show size and time; for folders both views are hidden.
        if (details.getFileType() == 0)
        {
            holder.fileSize.setVisibility(View.VISIBLE);
            holder.time.setVisibility(View.VISIBLE);
            holder.fileSize.setText(Utils.getSize(details.getSize()));
        }
        else
        {
            holder.time.setVisibility(View.GONE);
            holder.fileSize.setVisibility(View.GONE);
        }

        // A type-based icon is shown first as a placeholder. For files with a thumbnail,
        // loadImageBackground later replaces this tag with the thumbnail URL.
        int resId = Utils.getResItByFileName(context, details.getFileType(), details.getName());

        holder.pic.setImageResource(resId);
        holder.pic.setTag("drawable://resourceId/" + resId);
        if (details.getFileType() == 0)
        {
            loadImageBackground(details, holder.pic);
        }

        holder.name.setText(details.getName());

        holder.time.setText(Utils.toDate(details.getModifyTime()));

        // A completed item counts as downloaded only if its local file still exists inside the app
        // folder. If it does not, the item's success flag is cleared, so getView can change the
        // Details it displays.
        if (details.hasSuccess() && details.getObjectPath() != null
                && !"".equalsIgnoreCase(details.getObjectPath()))
        {
            File file = new File(details.getObjectPath());
            if (file.exists() && PathUtils.isInApplicationFolder(details.getObjectPath()))
            {
                details.setSuccess(true);
                convertView.findViewById(R.id.imgStatesShow).setVisibility(View.VISIBLE);
            }
            else
            {
                details.setSuccess(false);
            }
        }

        // Runs after the downloaded check, so an item with status -2 shows the downloading icon in
        // place of the downloaded one.
        setCurrentStatus(details, holder);

        for (int i = 0; i < holder.moreContainerInner.getChildCount(); i++)
        {
            View btn = holder.moreContainerInner.getChildAt(i);
            btn.setTag(position);
            btn.setOnClickListener(onClickListener);
            // Folders have the download button hidden; every other button is shown again, because
            // the row may have been recycled from a folder.
            if (details.getFileType() > 0L && btn.getId() == R.id.btnListDownload)
            {
                btn.setVisibility(View.GONE);
            }
            else
            {
                btn.setVisibility(View.VISIBLE);
            }
        }

        if (isMutilMode)
        {
            holder.cb.setSelected(selected);
            holder.cb.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.cb.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * 
     * 加载web图片
     * 
     * @param details
     * @param image
     */
    private void loadImageBackground(final Details details, ImageView image)
    {
        // Only items flagged as having a thumbnail are fetched. The URL asks the API for a 128x128
        // JPEG, and the image view is tagged with that URL before the loader fills it in. Any
        // exception is printed, and the placeholder icon stays.
        if (details.isThumbExists())
        {
            try
            {
                if (MelridexContext.mApi == null)
                {
                    MLog.i("impossible is nothing!!!!!");
                }
                else
                {
                    String url = MelridexContext.mApi.thumbLink(details.getPath(),
                            details.getVersion(), MelridexAPI.ThumbSize.ICON_128x128,
                            MelridexAPI.ThumbFormat.JPEG);
                    image.setTag(url);

                    ImageLoader.getInstance().displayImage(url, image, options);
                }
            }
            catch (MelridexException e)
            {

                e.printStackTrace();
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses a locally stored thumbnail if Utils finds one. Otherwise, when there is an SD card and
     * a network connection, the path is not in the image cache, the item is a file and a thumbnail
     * exists, it loads one into a path under the user SD folder plus the item path.
     */
    @SuppressWarnings("unused")
    private void setValue(View v, final ViewHolder holder, final Details details, final int position)
    {
        Bitmap bm = Utils.getThumbnail(context, details.getThumbnail(), details.getIcon());
        if (bm != null)
        {
            holder.pic.setImageBitmap(bm);
        }

        else if (MelridexContext.mSystemInfo.hasSdcard()
                && MelridexContext.mSystemInfo.hasNet()
                && !(MelridexContext.imageCache.containsKey(details.getPath().toLowerCase()))
                && details.getFileType() == 0 && bm == null && details.isThumbExists())
        {

            final String path = new StringBuilder().append(MelridexContext.mSystemInfo.getUserSdPath())
                    .append(File.separator).append(".ebox").append(File.separator)
                    .append("thumbnail").append(details.getPath()).toString();
            MLog.d(this.getClass().getSimpleName(), " get thumbnail path: " + path);
            Utils.isExitParent(path);
            loadDrawable(position, details.getPath(), path, details.getIcon(), new LoadImageCallback()
            {

                @Override
                public void imageLoaded(Bitmap bm, int position)
                {
                    // The bitmap is applied only if the image view's tag still parses as this
                    // position, so a row that was recycled for another item keeps its own picture.
                    // The first load also records the thumbnail in the database and on the item.
                    if (bm != null
                            && position == Integer.valueOf(holder.pic.getTag().toString()).intValue())
                    {
                        holder.pic.setImageBitmap(bm);

                        if (details.getThumbnail() == null)
                        {
                            ActionDB.updateDetailThumbnail(context, details.getPath());
                            details.setThumbnail(details.getPath());
                        }
                    }
                }
            });
        }
    }

    /**
     * 
     * 加载图片
     * 
     * @param position
     * @param path
     * @param outPath
     * @param icon
     * @param callback
     */
    @SuppressLint("HandlerLeak")
    private void loadDrawable(final int position, final String path, final String outPath,
            String icon, final LoadImageCallback callback)
    {
        // The no-argument Handler binds to the calling thread's looper, so this must be called
        // from a looper thread such as the UI thread. The callback then runs there with the
        // position captured here.
        final Handler handler = new Handler()
        {
            public void handleMessage(Message message)
            {
                callback.imageLoaded((Bitmap) message.obj, position);
            }
        };
        try
        {
            // Created lazily on first use with 5 threads, which end after 5 idle seconds, so a
            // closed screen's pool keeps none. Rejected or failed submissions are ignored.
            if (executorService == null)
            {
                ThreadPoolExecutor pool = new ThreadPoolExecutor(5, 5, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
                pool.allowCoreThreadTimeOut(true);
                executorService = pool;
            }
            executorService.submit(new LoadImageThread(context, path, outPath, false, position)
            {

                @Override
                public void imageLoaded(Bitmap imageDrawable, int position)
                {
                    // The worker sends the bitmap as the message object, with the position as its
                    // what field.
                    handler.sendMessage(handler.obtainMessage(position, imageDrawable));
                }
            });

        }
        catch (RejectedExecutionException e)
        {

        }
        catch (Exception e)
        {

        }
    }

    private void setCurrentStatus(Details details, ViewHolder holder)
    {
        // Only status -2 changes the view, by showing the downloading icon; other statuses leave
        // the icon as getView set it.
        if (details.getStatus() == -1)
        {
            details.isRunning();
        }
        else if (details.getStatus() == -2)
        {
            details.isRunning();
            holder.imgStatesShow.setImageResource(R.drawable.lw_icon_downloading);
            holder.imgStatesShow.setVisibility(View.VISIBLE);
        }
    }

    public int getFolderCount()
    {
        return folderCount;
    }

    /**
     * Overwrites the count kept by the add, remove and insert overrides.
     */
    public void setFolderCount(int folderCount)
    {
        this.folderCount = folderCount;
    }

    /**
     * Resets the selection and both counters without redrawing; the caller has to call
     * notifyDataSetChanged to update the rows.
     */
    public void clearSelected()
    {
        selectedArray = new SparseBooleanArray(getCount());
        selectFileCountInteger = 0;
        selectFolderCountInteger = 0;
    }

    public boolean isHiddenBack()
    {
        return hiddenBack;
    }

    public void setHiddenBack(boolean hiddenBack)
    {
        this.hiddenBack = hiddenBack;
    }

    /**
     * Matches on path ignoring case and returns at the first hit.
     */
    public boolean isExist(Details details1)
    {
        String path1 = details1.getPath();
        for (int i = 0; i < getCount(); i++)
        {
            Details details = getItem(i);
            String path = details.getPath();
            if (path.equalsIgnoreCase(path1))
            {
                return true;
            }
        }
        return false;
    }

    public Integer getSelectFolderCountInteger()
    {
        return selectFolderCountInteger;
    }

    public Integer getSelectFileCountInteger()
    {
        return selectFileCountInteger;
    }

    /**
     * Sum of the two running counters, so it is only as current as the last toggle or recount.
     */
    public int getSelectedCount()
    {
        return selectFileCountInteger + selectFolderCountInteger;
    }

    private static class ViewHolder
    {
        ImageView imgStatesShow;

        TextView name;

        TextView fileSize;

        ImageView pic;

        ImageView cb;

        TextView time;

        ViewGroup moreContainerInner;

    }

}
