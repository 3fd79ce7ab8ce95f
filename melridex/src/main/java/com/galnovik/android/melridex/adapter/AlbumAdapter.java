/*
 * Shows a fixed number of square grid cells, each holding a check mark and a rounded image whose
 * selected state follows a per-position flag. No item data is kept, so getItem returns null. click
 * flips a flag and redraws the grid, getCheckedIndexs reads the set positions back, and getView
 * sizes every cell from the display width the first time it runs.
 */
package com.galnovik.android.melridex.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.widget.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends BaseAdapter
{

    /**
     * Maps a grid position to its checked flag; a position that was never clicked reads as false.
     */
    private SparseBooleanArray checkArray;
    private Context context;
    private LayoutInflater inflater;
    private int count = 0;
    // 每个图片的宽度
    private int imgWidth = -1;

    /**
     * context must be an Activity, because getView casts it to read the display size; count fixes
     * how many cells the grid shows.
     */
    public AlbumAdapter(Context context, int count)
    {
        this.context = context;
        this.count = count;
        inflater = LayoutInflater.from(context);
        checkArray = new SparseBooleanArray();
    }

    /**
     * Flips the flag at index, so a second click on the same cell unchecks it, then redraws so
     * getView picks up the new state.
     */
    public void click(int index)
    {
        Boolean checked = checkArray.get(index, false);
        checkArray.put(index, !checked);
        this.notifyDataSetChanged();
    }

    /**
     * Keys come back in ascending order. A position clicked an even number of times stays in the
     * array as false and is left out.
     */
    public List<Integer> getCheckedIndexs()
    {
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < checkArray.size(); i++)
        {
            int key = checkArray.keyAt(i);
            Boolean checked = checkArray.get(key, false);
            if (checked)
            {
                list.add(key);
            }
        }
        return list;
    }

    @Override
    public int getCount()
    {
        return count;
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The width is worked out once and reused for every cell. Example: a 1080 px display, no
        // padding and a 10 px spacing give a margin of 20 and cells of (1080 - 20) / 2 = 530 px. A
        // parent that is not a GridView keeps the full display width.
        if (this.imgWidth == -1)
        {
            // 首次进入gridview 解析容器的宽高 获取最佳的imageview宽高
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            imgWidth = display.getWidth();
            int marginWidth = parent.getPaddingLeft() + parent.getPaddingRight();
            if (parent instanceof GridView)
            {
                GridView grid = (GridView) parent;
                marginWidth += context.getResources().getDimensionPixelSize(
                        R.dimen.lw_cloud_album_gridview_hor_spacing)
                        * 2;
                imgWidth = (imgWidth - marginWidth) / 2;
            }
        }
        ViewHolder holder;
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.lw_photobackup_gridview_item, parent, false);
            holder = new ViewHolder();
            convertView.setTag(holder);
            holder.cb = (ImageView) convertView.findViewById(R.id.imgListCBPhoto);
            holder.img = (RoundedImageView) convertView.findViewById(R.id.imgListPic);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        Boolean checked = checkArray.get(position, false);
        holder.cb.setVisibility(checked ? View.VISIBLE : View.GONE);
        holder.img.setSelected(checked);
        holder.cb.setSelected(checked);

        // The image is square at imgWidth and its cell is 2 px larger each way.
        holder.img.getLayoutParams().width = imgWidth;
        holder.img.getLayoutParams().height = imgWidth;
        convertView.getLayoutParams().width = imgWidth + 2;
        convertView.getLayoutParams().height = imgWidth + 2;

        return convertView;
    }

    private static class ViewHolder
    {
        ImageView cb;
        RoundedImageView img;
    }

}
