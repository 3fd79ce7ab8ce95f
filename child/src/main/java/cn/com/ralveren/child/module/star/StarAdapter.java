/*
 * Binds one photo cell per star: Helper loads the image by StarFragment.NAME, id and updateTime. A
 * tap goes to a DetailClickListener with this adapter and the position.
 */
package cn.com.ralveren.child.module.star;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.DetailClickListener;
import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.R;

/**
 * Grid cells of the class stars: the star's photo, opening StarDetailActivity on a tap.
 */
public class StarAdapter extends AbstractAdapter {

	public StarAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ImageView imageView;
		if (view == null) {
			view = super.getLayoutInflater().inflate(R.layout.list_star, null);
			imageView = (ImageView) view.findViewById(R.id.star_image);
			// The ImageView itself is the tag, so recycled cells reuse it without a lookup.
			view.setTag(imageView);
		} else {
			imageView = (ImageView) view.getTag();
		}

		JSONullableObject object = super.getList().get(position);
		Helper.displayImage(imageView, StarFragment.NAME, object.getLong("id"), object.getLong("updateTime"));
		// Set on every bind so a reused cell points at its current position.
		view.setOnClickListener(new DetailClickListener(this, super.getContext(), position, StarDetailActivity.class));
		return view;
	}
}
