/*
 * Measures the list with an AT_MOST height of Integer.MAX_VALUE >> 2, which fits in a
 * MeasureSpec's size bits. The list therefore takes the full height of all its rows, whatever
 * height the parent offers.
 */
package cn.com.ralveren.child.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that is as high as all its rows, for use inside a ScrollView.
 */
public class HeightListView extends ListView {

	public HeightListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
