/*
 * Binds news rows in the list_news1 layout, showing the title, the summary text and an image
 * fetched by Helper.displayImage from the news id and update time; each row opens its news item
 * when tapped.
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

public class News1Adapter extends NewsAdapter {

    public News1Adapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // Views are looked up only when a row is first inflated; recycled rows reuse the holder
        // stored in their tag.
        if (view == null) {
            view = super.getLayoutInflater().inflate(R.layout.list_news1, null);
            viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView) view.findViewById(R.id.news1_title);
            viewHolder.descriptionSummaryView = (TextView) view.findViewById(R.id.news1_description_summary);
            viewHolder.imageView = (ImageView) view.findViewById(R.id.news1_image);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        JSONullableObject object = super.getList().get(position);
        viewHolder.titleView.setText(object.getString("title"));
        viewHolder.descriptionSummaryView.setText(object.getString("descriptionSummary"));
        Helper.displayImage(viewHolder.imageView, "news", object.getLong("id"), object.getLong("updateTime"));
        // The listener is replaced on every bind, so a recycled row opens the item at its new
        // position.
        view.setOnClickListener(new NewsClickListener(super.getContext(), object.getLong("id")));

        return view;
    }

    class ViewHolder {
        public TextView titleView;
        public TextView descriptionSummaryView;
        public ImageView imageView;
    }

}
