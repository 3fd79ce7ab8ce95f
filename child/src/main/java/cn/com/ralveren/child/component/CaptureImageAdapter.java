/*
 * Backs a photo-picker grid. It queries the device's external image store for file paths, newest
 * first, and shows each row as a thumbnail with a selection overlay. Tapping a thumbnail toggles
 * its position in a shared selection set, capped at num entries, and redraws the grid.
 * getSelectedList later turns those positions into files. getItem, getView and getSelectedList all
 * move one shared cursor, so its position holds only until the next call.
 */
package cn.com.ralveren.child.component;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import cn.com.ralveren.child.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CaptureImageAdapter extends BaseAdapter {

	private Context context;
	
	private Cursor cursor;
	
	private LayoutInflater layoutInflater;
	
	/**
	 * Layout resource inflated for each grid cell; it must contain the capture_pic views looked up
	 * in getView.
	 */
	private int res;
	
	/**
	 * Maximum number of positions that may be selected at once.
	 */
	private int num;
	
	/**
	 * Holds cursor positions of the selected images, not their paths, so the entries stay
	 * meaningful only while the cursor's row order does.
	 */
	private Set<Integer> selectedSet;
	
	private DisplayImageOptions displayImageOptions;
	
	public CaptureImageAdapter(Context context, int res, int num) {
		displayImageOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.placeholder)
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.showImageOnFail(R.drawable.placeholder)
			.considerExifParams(true)
			.cacheInMemory()
			.build();
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.res = res;
		this.num = num;
		this.selectedSet = new HashSet<Integer>();
		String[] proj = {MediaStore.Images.Media.DATA};
		// Only the DATA column is projected, so column 0 read in getItem is the file path.
		cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null, "datetaken DESC");
	}
	
	/**
	 * Files come back in HashSet iteration order, not in the order the user tapped them.
	 */
	public List<File> getSelectedList() {
		List<File> set = new ArrayList<File>();
		for (Integer i : selectedSet) {
			set.add(new File(getItem(i).toString()));
		}
		return set;
	}
	
	@Override
	public int getCount() {
		return cursor.getCount();
	}

	@Override
	public Object getItem(int position) {
		cursor.moveToPosition(position);
		return cursor.getString(0);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		public ImageView imageView; 
		public ImageView selectedImageView; 
		public ImageView unselectedImageView; 
		public View backgroundView; 
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(res, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.capture_pic);
			holder.selectedImageView = (ImageView) convertView.findViewById(R.id.capture_pic_selected);
			holder.unselectedImageView = (ImageView) convertView.findViewById(R.id.capture_pic_unselected);
			holder.backgroundView = convertView.findViewById(R.id.capture_pic_background);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The listener is replaced on every bind because a recycled cell arrives with a listener
		// that captured an older position.
		holder.imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedSet.contains(position)) {
					selectedSet.remove(position);
				} else {
					// With num 3 and three positions already selected, a fourth tap adds nothing
					// and only shows a toast.
					if (selectedSet.size() < num) {
						selectedSet.add(position);
					} else {
						Toast.makeText(context, "已超过可选图片数量", Toast.LENGTH_SHORT).show();
					}
				}
				notifyDataSetChanged();
			}
		});
		
		// Both branches set every overlay view because a recycled cell keeps the visibility left
		// by its previous row.
		if (selectedSet.contains(position)) {
			holder.backgroundView.setVisibility(View.VISIBLE);
			holder.selectedImageView.setVisibility(View.VISIBLE);
			holder.unselectedImageView.setVisibility(View.INVISIBLE);
		} else {
			holder.backgroundView.setVisibility(View.INVISIBLE);
			holder.selectedImageView.setVisibility(View.INVISIBLE);
			holder.unselectedImageView.setVisibility(View.VISIBLE);
		}

		// ImageLoader takes a URI string, so the raw path is turned into a file URI first.
		ImageLoader.getInstance().displayImage(Uri.fromFile(new File(getItem(position).toString())).toString(), holder.imageView, displayImageOptions);
		return convertView;
	}

}
