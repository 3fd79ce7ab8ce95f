/*
 * Holds a context and a news id. On any click it starts NewsDetailActivity with the id under the
 * extra "id".
 */
package cn.com.ralveren.child.module.news;

import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * Opens NewsDetailActivity for one news id.
 */
public class NewsClickListener implements View.OnClickListener {

	private Context context;
	private long id;

	public NewsClickListener(Context context, long id) {
		this.context = context;
		this.id = id;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(context, NewsDetailActivity.class);
		intent.putExtra("id", id);
		context.startActivity(intent);
	}
}
