/*
 * Shows local picture files in a grid. The adapter owns a mutable list that callers fill through
 * getFileList, and each cell turns its File into a file URI string for ImageLoader.
 */
package cn.com.ralveren.child.module;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.com.ralveren.child.R;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the local pictures chosen for a form. Callers add to getFileList() and then notify.
 */
public class ImageFileAdapter extends BaseAdapter {

	private Context context;
	private int res;
	private List<File> fileList = new ArrayList<File>();

	public ImageFileAdapter(Context context, int res) {
		this.context = context;
		this.res = res;
	}

	/**
	 * Returns the live list, not a copy, so changes show only after notifyDataSetChanged.
	 */
	public List<File> getFileList() {
		return fileList;
	}

	@Override
	public int getCount() {
		return fileList.size();
	}

	@Override
	public Object getItem(int position) {
		return fileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled cell keeps its inflated view, and only the image is set again for the new
			// position.
			convertView = LayoutInflater.from(context).inflate(res, null);
		}
		ImageView imageView = (ImageView) convertView.findViewById(R.id.weibo_pic);
		ImageLoader.getInstance().displayImage(Uri.fromFile(fileList.get(position)).toString(), imageView);
		return convertView;
	}
}
