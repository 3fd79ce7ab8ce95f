/*
 * Click listener that opens the detail activity cls for one list row, passing that row's "id" as a
 * long extra named "id".
 */
package cn.com.ralveren.child;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;

public class DetailClickListener implements View.OnClickListener {

	private final BaseAdapter adapter;
	private Context context;
	private int position = 0;
	private Class<?> cls;

	public DetailClickListener(BaseAdapter adapter, Context context, int position, Class<?> cls) {
		this.adapter = adapter;
		this.context = context;
		this.position = position;
		this.cls = cls;
	}

	@Override
	public void onClick(View v) {
		// The item is fetched when the click happens, not when the listener is made, so a changed
		// adapter yields whatever now sits at position; items must be JSONullableObject, and a
		// missing id is sent as 0.
		JSONullableObject object = (JSONullableObject) adapter.getItem(position);
		Intent intent = new Intent(context, cls);
		intent.putExtra("id", object.getLong("id"));
		context.startActivity(intent);
	}

}
