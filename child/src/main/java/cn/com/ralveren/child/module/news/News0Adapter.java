/*
 * Binds news rows in the list_news0 layout: the title, an image loaded by Helper.displayImage from
 * the news id and update time, and a click listener that opens that news item. Which of the two
 * side images is visible alternates with row position.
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

public class News0Adapter extends NewsAdapter {

    public News0Adapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            view = super.getLayoutInflater().inflate(R.layout.list_news0, null);
            viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView) view.findViewById(R.id.overview_content);
            viewHolder.imageView = (ImageView) view.findViewById(R.id.overview_image);
            viewHolder.news0_left = (ImageView) view.findViewById(R.id.news_left);
            viewHolder.news0_right = (ImageView) view.findViewById(R.id.news_right);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        JSONullableObject object = super.getList().get(position);
        viewHolder.titleView.setText(object.getString("title"));
        // A new NewsClickListener is attached on each bind, so a recycled row points to the news
        // id of its current position.
        view.setOnClickListener(new NewsClickListener(super.getContext(), object.getLong("id")));

        Helper.displayImage(viewHolder.imageView, "news", object.getLong("id"), object.getLong("updateTime"));
        // Even positions show the left image and odd ones the right, so rows 0, 2 and 4 show it on
        // the left and rows 1 and 3 on the right; both branches set both views because a recycled
        // row keeps its last visibility.
        if (position % 2 == 0) {
            viewHolder.news0_right.setVisibility(View.GONE);
            viewHolder.news0_left.setVisibility(View.VISIBLE);
        } else {
            viewHolder.news0_right.setVisibility(View.VISIBLE);
            viewHolder.news0_left.setVisibility(View.GONE);
        }
        return view;
    }

    class ViewHolder {
        public TextView titleView;
        public ImageView imageView;
        public ImageView news0_left;
        public ImageView news0_right;
    }
}
