/*
 * Binds each type-3 news cell through a ViewHolder. It sets the title, has Helper load the image
 * by module "news", id and updateTime, and attaches a NewsClickListener for that id.
 */
package cn.com.ralveren.child.module.news;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.R;

/**
 * Grid cells of type-3 news: an image with its title under it.
 */
public class News3Adapter extends NewsAdapter {

	public News3Adapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder viewHolder;
		if (view == null) {
			view = super.getLayoutInflater().inflate(R.layout.list_news3, null);
			viewHolder = new ViewHolder();
			viewHolder.imageView = (ImageView) view.findViewById(R.id.teacher_image);
			viewHolder.titleView = (TextView) view.findViewById(R.id.teacher_title);
			// The holder stored as the tag lets recycled cells skip the findViewById lookups.
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		JSONullableObject object = super.getList().get(position);
		viewHolder.titleView.setText(object.getString("title"));
		Helper.displayImage(viewHolder.imageView, "news", object.getLong("id"), object.getLong("updateTime"));
		// The listener is replaced on every bind, so a recycled cell opens the news it now shows.
		view.setOnClickListener(new NewsClickListener(super.getContext(), object.getLong("id")));
		return view;
	}

	class ViewHolder {
		public ImageView imageView;
		public TextView titleView;
	}
}
