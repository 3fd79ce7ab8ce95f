/*
 * Both methods measure item views built by the adapter and write their summed height into the
 * view's layout params. That fixed height replaces the one-row height a scrolling parent would
 * give.
 */
package cn.com.ralveren.child.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Sizes lists and grids that sit inside a ScrollView, where they would otherwise show one row.
 */
public class UIUtils {

	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			// A measure spec of 0 means UNSPECIFIED with size 0, so each item reports its natural
			// height under no constraint.
			item.measure(0, 0);
			height += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers sit only between items: 3 items of 50 px with 2 px dividers give 150 + 2 × 2 =
		// 154. With no items, max() keeps the divider term at 0.
		params.height = height + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
		listView.setLayoutParams(params);
	}

	/**
	 * All items are taken to be as high as the first one.
	 */
	public static void setGridViewHeightBasedOnChildren(GridView gridView, int numColumns) {
		ListAdapter adapter = gridView.getAdapter();
		if (adapter == null) {
			return;
		}
		// Ceiling division: 7 items in 3 columns give (7 + 2) / 3 = 3 rows, and 0 items give 0
		// rows, which leaves only the padding.
		int rows = (adapter.getCount() + numColumns - 1) / numColumns;
		int height = 0;
		if (rows > 0) {
			View item = adapter.getView(0, null, gridView);
			item.measure(0, 0);
			// Vertical spacing lies between rows only, hence rows − 1: 3 rows of 40 px with 8 px
			// spacing give 120 + 16 = 136.
			height = item.getMeasuredHeight() * rows + gridView.getVerticalSpacing() * (rows - 1);
		}
		ViewGroup.LayoutParams params = gridView.getLayoutParams();
		params.height = height + gridView.getPaddingTop() + gridView.getPaddingBottom();
		gridView.setLayoutParams(params);
	}
}
