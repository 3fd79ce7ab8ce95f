/*
 * Binds news rows in the list_news2 layout with the title, the description summary and an image
 * loaded through Helper.displayImage; each row opens its news item when tapped, and the holder
 * follows the same pattern as News1Adapter with different view ids.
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

public class News2Adapter extends NewsAdapter {

    public News2Adapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // The holder is built only for a newly inflated row; a recycled row takes it back from its
        // tag.
        if (view == null) {
            view = super.getLayoutInflater().inflate(R.layout.list_news2, null);
            viewHolder = new ViewHolder();
            viewHolder.titleView =(TextView) view.findViewById(R.id.teach_title);
            viewHolder.descriptionView =(TextView) view.findViewById(R.id.teach_content);
            viewHolder.imageView = (ImageView) view.findViewById(R.id.teach_image);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        JSONullableObject object = super.getList().get(position);
        viewHolder.titleView.setText(object.getString("title"));
        // descriptionView shows the summary field, not a full description.
        viewHolder.descriptionView.setText(object.getString("descriptionSummary"));
        Helper.displayImage(viewHolder.imageView, "news", object.getLong("id"), object.getLong("updateTime"));
        // A new listener is made on each bind, so a recycled row opens the news id of the position
        // it now shows.
        view.setOnClickListener(new NewsClickListener(super.getContext(), object.getLong("id")));

        return view;
    }

    class ViewHolder {
        public TextView titleView;
        public TextView descriptionView;
        public ImageView imageView;
    }

}
