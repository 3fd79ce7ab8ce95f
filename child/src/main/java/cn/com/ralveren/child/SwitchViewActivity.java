/*
 * Links the paging guide to its dot row: the activity listens for page changes from the
 * ScrollLayout and lights the matching dot. It calls OnViewChange(0) itself so the first dot is
 * lit before any swipe.
 */
package cn.com.ralveren.child;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * The guide shown on the first run (and from the settings page): pages swiped in a ScrollLayout,
 * with one dot per page in llayout. A tap on the last page closes it.
 */
public class SwitchViewActivity extends Activity implements OnViewChangeListener {

	private LinearLayout pointLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		ScrollLayout scrollLayout = (ScrollLayout) findViewById(R.id.ScrollLayout);
		scrollLayout.setOnViewChangeListener(this);
		pointLayout = (LinearLayout) findViewById(R.id.llayout);
		findViewById(R.id.guid_3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		OnViewChange(0);
	}

	@Override
	public void OnViewChange(int position) {
		// Every child of llayout is cast to ImageView, and dot i is taken to belong to page i.
		for (int i = 0; i < pointLayout.getChildCount(); i++) {
			((ImageView) pointLayout.getChildAt(i)).setImageResource(i == position ? R.drawable.page_indicator_focused
					: R.drawable.page_indicator);
		}
	}
}
