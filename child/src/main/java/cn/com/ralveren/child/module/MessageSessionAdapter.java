/*
 * Draws one row per message session with the other user's avatar, name and last time as HH:mm. A
 * name in green marks a session with unread messages. Tapping a row opens MessageActivity with
 * that user's type, id and name as extras.
 */
package cn.com.ralveren.child.module;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.util.DateUtils;

public class MessageSessionAdapter extends AbstractAdapter {

	public MessageSessionAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = super.getLayoutInflater().inflate(R.layout.list_message_session, null);

			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.message_session_image);
			holder.nameView = (TextView) convertView.findViewById(R.id.message_session_name);
			holder.dateView = (TextView) convertView.findViewById(R.id.message_session_date);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			final JSONullableObject object = getList().get(position);

			// user_type 1 selects the parents image folder, any other value teacher;
			// user_update_time is passed along with the id.
			Helper.displayImage(holder.imageView, object.getInt("user_type") == 1 ? "parents" : "teacher", object
					.getLong("user_id"), object.getLong("user_update_time"));

			holder.nameView.setText(object.getString("user_name"));

			// Both colours are set because a recycled row may keep the previous session's colour.
			if (object.getInt("unreaded") > 0) {
				holder.nameView.setTextColor(Color.parseColor("#56803D"));

			} else {
				holder.nameView.setTextColor(Color.BLACK);
			}

			holder.dateView.setText(DateUtils.format(object.getLong("time"), "HH:mm"));

			// The listener captures this row's object, replacing any listener left from a recycled
			// view.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(), MessageActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("userType", object.getInt("user_type"));
					intent.putExtra("userId", object.getLong("user_id"));
					intent.putExtra("userName", object.getString("user_name"));
					getContext().startActivity(intent);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	class ViewHolder {
		public ImageView imageView;
		public TextView nameView;
		public TextView dateView;
	}
}
