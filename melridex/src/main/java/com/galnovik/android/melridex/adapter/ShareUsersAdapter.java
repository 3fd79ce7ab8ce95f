/*
 * Backs a list of shared files and folders held as Details, with an optional multi-select mode.
 * Selection is kept in a SparseBooleanArray keyed by row position, and one expanded row is kept in
 * currentExpandIndex. Because positions shift, every add, remove and insert replaces the selection
 * with an empty one, and remove and clear also collapse the expanded row. getView binds name, size
 * and time, and wires the row's action buttons to one shared click listener through position tags.
 * For files it starts a background thumbnail load whose result is applied only if the row still
 * shows the same position.
 */
package com.galnovik.android.melridex.adapter;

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
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.interf.LoadImageCallback;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.runnables.LoadImageThread;
import com.galnovik.android.melridex.util.MLog;
import com.galnovik.android.melridex.util.Utils;
import com.galnovik.android.melridex.widget.ptrlibrary.PullToRefreshSwipeListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ShareUsersAdapter extends ArrayAdapter<Details> {
    private LayoutInflater inflater;
    private Context context;
    private Map<String, Boolean> detailsMap;
    /**
     * Maps row position to selected flag; a missing key reads as not selected.
     */
    private SparseBooleanArray selectedArray;
    private final Object mLock = new Object();
    private Boolean isMutilMode = false;
    private View.OnClickListener onClickListener;
	private DisplayImageOptions options;
    private boolean hiddenBack = false; // 隐藏条目背景
	/**
	 * Expanded row in single mode, -1 for none; entering multi mode resets it.
	 */
	private int currentExpandIndex=-1;

	// 文件夹计数
	private int folderCount = 0;
	private ThreadPoolExecutor threadPool = null;
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * Created on the first thumbnail load; see loadDrawable.
     */
    private ExecutorService executorService;

    public ShareUsersAdapter(Context context, List<Details> details){
        super(context , R.layout.lw_cloud_file_list_item , details);
        this.context = context;
        inflater = LayoutInflater.from(context);
        // The argument is only an initial capacity; the array starts empty, so every row reads as
        // unselected.
        selectedArray =  new SparseBooleanArray(getCount());
        detailsMap = new HashMap<String, Boolean>();
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.showImageOnLoading(R.drawable.lw_img_default).delayBeforeLoading(100).build();

    }
    
    public void setItemClick(View.OnClickListener onClickListener){
        this.onClickListener = onClickListener;
    }

    public void setMuliMode(boolean is){
        isMutilMode = is;
    }

    public boolean getIsMuliMode(){
        return isMutilMode;
    }

    /**
     * Turning multi mode on collapses any expanded row and drops old selections. Turning it off
     * keeps them in selectedArray, though the check marks are hidden.
     */
    public void toggleMutliMode(){
        isMutilMode = !isMutilMode;
        if(isMutilMode){
            currentExpandIndex =-1;
			selectedArray = new SparseBooleanArray(getCount());
        }
        notifyDataSetChanged();
    }

	/**
	 * In multi mode an arrow click flips that row's selection. Otherwise it expands the row, or
	 * collapses it when it is already expanded. Example: with row 2 expanded, clicking 2 gives -1
	 * and clicking 5 gives 5.
	 */
	public void toggleArrawClicked(int index) {
		if(isMutilMode){
            Boolean selected = selectedArray.get(index, false);
            selectedArray.put(index, selected?false:true);
        }else{
            if(currentExpandIndex==index){
                currentExpandIndex = -1;
            }else{
                currentExpandIndex = index;  
            }
        }
		notifyDataSetChanged();
	}

	/**
	 * Outside multi mode nothing changes apart from the redraw.
	 */
	public void toggleSelected(int position) {
		if (isMutilMode) {
            Boolean selected = selectedArray.get(position, false);
            selectedArray.put(position, !selected ? true : false);
        }
		notifyDataSetChanged();
	}

    /**
     * Writes the flag for every row from 0 to getCount()-1, whatever the mode.
     */
    public void toggleSelectedAll(boolean flag){
		for (int i = 0; i < getCount(); i++) {
            selectedArray.put(i, flag);
        }
		notifyDataSetChanged();
    }

    /**
     * SparseBooleanArray keeps its keys in ascending order, so the indexes come back sorted. Rows
     * toggled back to false remain as keys but are skipped.
     */
    public List<Integer> getSelectedIndexs() {
        List<Integer> indexs = new ArrayList<Integer>();
        for (int i = 0; i < selectedArray.size(); i++) {
			int key = selectedArray.keyAt(i);
			Boolean flag = selectedArray.get(key, false);
			if (flag) {
                indexs.add(key);
            }
        }
        return indexs;
    }

    /**
     * Same walk as getSelectedIndexs, mapping each selected position to its item through getItem.
     */
    public List<Details> getSelectedItems() {
        List<Details> details = new ArrayList<Details>();
        for (int i = 0; i < selectedArray.size(); i++) {
            int key = selectedArray.keyAt(i);
            Boolean flag = selectedArray.get(key, false);
            if (flag) {
				details.add(getItem(key));
            }
		}
		return details;
    }

    @Override
    public void add(Details object) {
        // Folders are counted under mLock. The selection is replaced after the item is in place,
        // so its capacity matches the new count.
        super.add(object);
        if(object.getFileType() >0 ){
            synchronized (mLock){
                folderCount ++;
            }
        }
        selectedArray = new SparseBooleanArray(getCount());
    }

    @Override
    public void clear() {
        // Runs before super.clear, so folder count, selection and expansion are reset before the
        // list empties.
        folderCount = 0;
        selectedArray = new SparseBooleanArray(getCount());
        currentExpandIndex = -1;
        super.clear();
    }

    @Override
    public void remove(Details object) {
        // Any removal collapses the expanded row and clears the selection, because later rows move
        // up by one.
        super.remove(object);
        if(object.getFileType() >0 ){
            synchronized (mLock){
                folderCount --;
            }
        }
        currentExpandIndex = -1;
        selectedArray = new SparseBooleanArray(getCount());
    }
    
	/**
	 * Same bookkeeping as add(Details) for each item, but the selection is replaced only once, at
	 * the end.
	 */
	public void add(List<Details> datas) {
        for (Details details : datas){
            super.add(details);
            if(details.getFileType() >0 ){
                synchronized (mLock){
                    folderCount ++;
                }
            }
        }
		selectedArray = new SparseBooleanArray(getCount());
	}

	public void remove(List<Details> datas) {
        for (Details details : datas){
            super.remove(details);
            if(details.getFileType() >0 ){
                synchronized (mLock){
                    folderCount --;
                }
            }
        }
		currentExpandIndex = -1;
		selectedArray = new SparseBooleanArray(getCount());
	}
	
    @Override
	public void insert(Details object, int index) {
		// Only an expanded row sitting exactly at index is collapsed; an expanded row after it
		// keeps its old number.
		if (currentExpandIndex == index) {
			currentExpandIndex = -1;
		}
        super.insert(object, index);
        if(object.getFileType() >0 ){
            synchronized (mLock){
                folderCount ++;
            }
        }
        selectedArray = new SparseBooleanArray(getCount());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup vg) {
        final Details details = getItem(position);
        // Read before rebinding; a position that was never touched reads false.
        Boolean selected = selectedArray.get(position, false);
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.lw_cloud_file_list_item, vg, false);
            holder = new ViewHolder();
            convertView.setTag(holder);
            holder.cb = (ImageView) convertView.findViewById(R.id.imgListPhoto);
            holder.fileSize = (TextView) convertView.findViewById(R.id.tvListFileSize);
            holder.name = (TextView) convertView.findViewById(R.id.tvListTitle);
            holder.pic = (ImageView) convertView.findViewById(R.id.imgListPic);
            holder.time = (TextView) convertView.findViewById(R.id.tvListTime);
            holder.moreContainerInner = (ViewGroup) convertView.findViewById(R.id.llListMoreInner);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Set in both branches because the row may be recycled from one with the other setting.
        if (hiddenBack) {
        	convertView.findViewById(R.id.lw_list_item_cloud_back).setVisibility(View.GONE);
		}else {
			convertView.findViewById(R.id.lw_list_item_cloud_back).setVisibility(View.VISIBLE);
		}
        
        // In the swipe list, each row is handed to its recycle with its position before rebinding.
        if (vg instanceof PullToRefreshSwipeListView.InternalListView) {
            ((PullToRefreshSwipeListView.InternalListView) vg).recycle(convertView, position);
        }
        // 状态恢复默认
        for (int i = 0; i < vg.getChildCount(); i++) {
            if (vg.getChildAt(i).isPressed()) {
                System.err.println("pressed at p=" + position + "i = " + i);
            }
            vg.getChildAt(i).setPressed(false);
            vg.getChildAt(i).setSelected(false);
        }
		// File type 0 is a plain file, with size and time shown; any other value is treated as a
		// folder, and both are hidden.
		if (details.getFileType() == 0) {
			holder.fileSize.setVisibility(View.VISIBLE);
			holder.time.setVisibility(View.VISIBLE);
			holder.fileSize.setText(Utils.getSize(details.getSize()));
		} else {
			holder.time.setVisibility(View.GONE);
			holder.fileSize.setVisibility(View.GONE);
		}
        // The type icon is always set first. Folders and files without a thumbnail keep it, and a
        // late thumbnail replaces it.
        int f_id = Utils.getResItByFileName(context,details.getFileType(), details.getName());
        holder.pic.setImageResource(f_id);
        setCurrentStatus(details, holder);
        
		// 给加载图片设置holder位置tag
		holder.pic.setTag(position);
		
		// 文件才加载缩略图
        if(details.getFileType()==0) {
            // The position stored in pic's tag just above is what the load callback compares
            // against. A result that arrives after the row was reused for another position is
            // therefore dropped.
            setValue(convertView, holder, details, position);
        }

		holder.name.setText(details.getName());
		holder.time.setText(Utils.toDate(details.getModifyTime()));
		// Marks the item as successful once its object path names an existing local file; nothing
		// here resets it to false.
		if(null!=details.getObjectPath() && !"".equalsIgnoreCase(details.getObjectPath()) 
				&& new File(details.getObjectPath()).exists()){
			details.setSuccess(true);
		}

        // Each action button carries the row position in its tag, so the single shared listener
        // can tell which item was clicked; the download button is hidden for folders.
        for (int i = 0; i < holder.moreContainerInner.getChildCount(); i++) {
            final View view = holder.moreContainerInner.getChildAt(i);
            view.setTag(position);
            view.setOnClickListener(onClickListener);
			if ((details.getFileType() > 0) && (view.getId() == R.id.btnListDownload)) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
			}
        }

        // The check box image shows the selected state only in multi mode.
        if (isMutilMode) {
			holder.cb.setSelected(selected);
			holder.cb.setVisibility(View.VISIBLE);
        } else {
			holder.cb.setVisibility(View.GONE);
        }
        return convertView;
    }
    
	/**
	 * First tries a thumbnail found through Utils.getThumbnail. If there is none, it starts a
	 * background download into a local thumbnail file, but only when there is an SD card and a
	 * network, no cached image exists for the lower-cased path, and the item reports a server
	 * thumbnail. Otherwise the type icon from getView stays.
	 */
	private void setValue(View convertView, final ViewHolder holder, final Details details, final int position) {

		// 这里可以优化，比如网络路径，联网状态，和本地查询异步。来处理图片
		// 检查内存缓存
		Bitmap bm = Utils.getThumbnail(context, details.getThumbnail(), details.getIcon());
		// 有直接设置
		if (bm != null) {
            holder.pic.setImageBitmap(bm);
		} else if (MelridexContext.mSystemInfo.hasSdcard() && MelridexContext.mSystemInfo.hasNet()
				&& !MelridexContext.imageCache.containsKey(details.getPath().toLowerCase()) && 0 == details.getFileType()
				&& bm == null) {
			// 检查网路和缓存路径中是否缓存有
			if (!details.isThumbExists()) {
				return;
			}
            // Example: a path of /docs/a.jpg becomes <sd path>/.ebox/thumbnail/docs/a.jpg,
            // mirroring the server path under the thumbnail folder.
            String outPath = MelridexContext.mSystemInfo.getUserSdPath() + File.separator + ".ebox" + File.separator
                    + "thumbnail" + details.getPath();

			MLog.d(this.getClass().getSimpleName(), " get thumbnail path: " + outPath);
					Utils.isExitParent(outPath);
			
			// 转入线程查询
            loadDrawable(position, details.getPath(), outPath, details.getIcon(), new LoadImageCallback() {
				// Runs on the thread that created the handler in loadDrawable. After a bitmap is
				// shown, the item's thumbnail is recorded in the database and set on the item as
				// its path, so later binds pass a non-null thumbnail to Utils.getThumbnail.
				public void imageLoaded(Bitmap bm, int position) {
					if (bm != null) {
						// 查看是否当前位置，防止图片位置错乱
						if (position == Integer.valueOf(holder.pic.getTag().toString())) {
							holder.pic.setImageBitmap(bm);
							// 没有缩略图数据库信息
							if (details.getThumbnail() == null) {
								// 添加缩略图信息数据库
								ActionDB.updateDetailThumbnail(context, details.getPath());
																					
								details.setThumbnail(details.getPath());
							}
						}
					}
				}
			});
		}
	}

	/**
	 * 异步方式加载图片
	 * 
	 * @param path
	 * @param outPath
	 * @param callback
	 */
	private void loadDrawable(final int position, final String path, final String outPath, final String icon,
			final LoadImageCallback callback) {
		// Created on the calling thread, which is the UI thread when reached from getView, so
		// imageLoaded is delivered there. The message's what carries the position, but the
		// callback uses the captured position.
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				callback.imageLoaded((Bitmap) message.obj, position);
			}
		};

		try {
            if (executorService == null) {
                // 5 threads with an unbounded queue, created on first use; they end after 5 idle
                // seconds, so a closed screen's pool keeps none.
                ThreadPoolExecutor pool = new ThreadPoolExecutor(5, 5, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
                pool.allowCoreThreadTimeOut(true);
                executorService = pool;
            }    
            // The worker's imageLoaded runs off the UI thread and only posts the bitmap back
            // through the handler.
            executorService.submit(new LoadImageThread(context, path, outPath, false, position) {
                @Override
                public void imageLoaded(Bitmap bm,int position) {
                    handler.sendMessage(handler.obtainMessage(position, bm));
                }
            });
		} catch (RejectedExecutionException e) {
			// A rejected or failing submit drops this load, and the row keeps its type icon.
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * 查询传输中条目的运行状态
	 * 
	 * @param details 数据对象
	 * @param holder ViewHolder对象
	 */
	private void setCurrentStatus(Details details, ViewHolder holder) {
		// For status -1 or -2, only isRunning is called, and its result is discarded; the holder
		// is not changed.
		if (details.getStatus() == -1) {
			details.isRunning();
		} else if (details.getStatus() == -2) {
			details.isRunning();
		}
	}

	/**
	 * 获取文件夹数量
	 * 
	 * @return 文件夹数量
	 */
	public int getFolderCount() {
		return folderCount;
	}

	/**
	 * Overwrites the running count kept by add, remove and insert.
	 */
	public void setFolderCount(int folderCount) {
		this.folderCount = folderCount;
	}


	/**
	 * 清楚选择
	 */
	public void clearSelected() {
		// Does not redraw; callers must refresh the list for the check marks to change.
		selectedArray = new SparseBooleanArray(getCount());
	}

    private class ViewHolder{
        ViewGroup moreContainerInner;
        ImageView cb;
        TextView name;
        ImageView pic;
        TextView time;
        TextView fileSize;
    };

    public boolean isHiddenBack() {
    	return hiddenBack;
    }

    /**
     * Applied to each row on its next getView.
     */
    public void setHiddenBack(boolean hiddenBack) {
    	this.hiddenBack = hiddenBack;
    }
}
