/*
 * Shows a fixed number of server pictures for one item. set stores the module, id, count and
 * update time, getCount reports the count, and each cell loads picture number position through
 * Helper. A tap builds the full URL list in the same order so ImageActivity can start at the
 * tapped picture.
 */
package cn.com.ralveren.child.module;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.Session;

import java.util.ArrayList;

/**
 * Grid of the pictures of one item: count images at URL_FILE/<schoolId>/<module>/<id>/<index>.png.
 * A tap opens them in ImageActivity, starting at the tapped one.
 */
public class ImageAdapter extends BaseAdapter {

	private Context context;
	private int res;
	private String module;
	private long id;
	/**
	 * Zero until set is called, so the grid stays empty before that.
	 */
	private int count = 0;
	private long time;

	public ImageAdapter(Context context, int res) {
		this.context = context;
		this.res = res;
	}

	public void set(String module, long id, int count, long time) {
		this.module = module;
		this.id = id;
		this.count = count;
		this.time = time;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Cells have no model object; the position is the picture's number.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(res, null);
		}
		ImageView imageView = (ImageView) convertView.findViewById(R.id.weibo_pic);
		Helper.displayImage(imageView, module, id, position, time);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> urlList = new ArrayList<String>();
				// Each URL carries time as a query value, so the fourth picture is
				// .../3.png?time=<time>.
				for (int i = 0; i < count; i++) {
					urlList.add(MainActivity.URL_FILE + "/" + Session.getInstance().getSchoolId() + "/" + module + "/" + id + "/" + i
							+ ".png?time=" + time);
				}
				Intent intent = new Intent(context, ImageActivity.class);
				// Needed because context may not be an Activity, and starting an activity from
				// another context requires a new task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("urlList", urlList);
				intent.putExtra("index", position);
				context.startActivity(intent);
			}
		});
		return convertView;
	}
}
