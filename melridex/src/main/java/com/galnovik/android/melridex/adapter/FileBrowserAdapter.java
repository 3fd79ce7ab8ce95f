/*
 * Shows Details entries as file rows with a checkbox and tracks which of them are ticked. checked
 * toggles one position and invertChecked toggles positions 0 to count-1; both go through doCheck,
 * which flips the item's click flag and keeps checkArray in step, and then redraw. Only entries
 * whose file type is 0 or below can be toggled, and only rows that are neither folder nor parent
 * level show the checkbox, set from the item's flag. Rows reuse views through a ViewHolder, and a
 * thumbnail replaces the type icon unless the thumbnail string is "-1" or no usable bitmap comes
 * back.
 */
package com.galnovik.android.melridex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.model.ThumbnailItem;
import com.galnovik.android.melridex.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Silences the lint suggestion to use a SparseArray for the Integer-keyed map in checkArray.
 */
@SuppressLint("UseSparseArrays")
public class FileBrowserAdapter extends ArrayAdapter<Details> {

    private LayoutInflater inflater;
    private Context context;
    private int RESOURCE;

    /**
     * Maps a list position to the icon and object path captured when that item was checked; keys
     * are positions as they were at check time.
     */
    private Map<Integer, ThumbnailItem> checkArray = new HashMap<Integer, ThumbnailItem>();

    public FileBrowserAdapter(Context _context, ArrayList<Details> _listFiles,
            int row) {
        super(_context, row, _listFiles);
        this.context = _context;
        this.RESOURCE = row;
        inflater = LayoutInflater.from(context);
    }

    public void checked(int position) {
        doCheck(position);
        notifyDataSetChanged();
    }

    /**
     * Toggles rather than sets: with positions 0 and 2 checked and count 3, only position 1 is
     * checked afterwards, provided all three are checkable.
     */
    public void invertChecked(int count) {

        for (int i = 0; i < count; i++) {
            doCheck(i);
        }
        notifyDataSetChanged();
    }

    private void doCheck(int position) {
        Details data = getItem(position);
        // Entries with a positive file type are ignored, so neither call can check them or put
        // them in checkArray.
        if (data.getFileType() <= 0) {

            if (data.isClick()) {
                data.setClick(false);
                checkArray.remove(position);
            } else {
                // The item's flag and the map are changed together, so isClick() and the map's
                // keys agree for positions toggled here.
                data.setClick(true);
                checkArray.put(position, new ThumbnailItem(data.getIcon(), data
                        .getObjectPath()));
            }
        }
    }

    /**
     * Returns the live map rather than a copy, so later toggles show up in it and edits made by
     * the caller change the adapter's state.
     */
    public Map<Integer, ThumbnailItem> getCheckList() {
        return checkArray;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Details details = getItem(position);

        if (details != null) {

            ViewHolder holder;

            if (convertView == null) {

                convertView = inflater.inflate(RESOURCE, null);

                holder = new ViewHolder();
                holder.imgIV = (ImageView) convertView
                        .findViewById(R.id.ImageView01);

                holder.imgMedia = (ImageView) convertView
                        .findViewById(R.id.ImageView02);

                holder.imgarIv = (ImageView) convertView
                        .findViewById(R.id.image_arrow);

                holder.nameTV = (TextView) convertView
                        .findViewById(R.id.d_name_tv);

                holder.sizeTV = (TextView) convertView
                        .findViewById(R.id.d_size_tv);

                holder.check = (CheckBox) convertView.findViewById(R.id.check);

                convertView.setTag(holder);
            } else {

                holder = (ViewHolder) convertView.getTag();
            }

            holder.nameTV.setText(details.getName());
            // The arrow stays hidden on every row, folders included, since nothing below makes it
            // visible again.
            holder.imgarIv.setVisibility(View.GONE);

            // Hidden and non-clickable by default, so folder and parent rows never show it and a
            // tap on the box cannot change it by itself; its state comes only from the item's
            // flag.
            holder.check.setVisibility(View.GONE);
            holder.check.setClickable(false);

            String icon = details.getIcon();

            if ("bt_folder".equals(icon)) {
                holder.sizeTV.setText(context.getResources().getString(
                        R.string.normal_folder));

            } else if ("back_up_level".equals(icon)) {
                holder.sizeTV.setText("");

            } else {
                holder.sizeTV.setText(context.getResources().getString(
                        R.string.file_size)
                        + Utils.getSize(details.getSize()));

                holder.check.setVisibility(View.VISIBLE);
                holder.check.setChecked(details.isClick());
            }

            Bitmap bm = null;

            String thumb = details.getThumbnail();
            // A thumbnail string of "-1" skips the lookup, leaving bm null, so the type icon is
            // used.
            if (!"-1".equals(thumb)) {
                bm = Utils.getThumbnail(context, thumb, icon);
            }

            holder.imgMedia.setVisibility(View.GONE);
            if (bm == null || bm.isRecycled()) {

                // load type icon
                holder.imgIV.setImageResource(Utils.getDetailsIcon(context,
                        details));

            } else {
                holder.imgIV.setImageBitmap(bm);

                if ("bt_avi".equals(icon)) {
                    holder.imgMedia.setVisibility(View.VISIBLE);
                }
            }

        }
        return convertView;
    }

    static class ViewHolder {

        ImageView imgIV;
        ImageView imgMedia;
        ImageView imgarIv;

        CheckBox check;

        TextView nameTV;
        TextView sizeTV;
    }

}
