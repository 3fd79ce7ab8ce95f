/*
 * Renders one raw device record per row: the record's time as month, day, hour and minute, the
 * device name, and a label from the reach flag. Rows come from the list held by AbstractAdapter,
 * which SecurityRecordActivity's base class fills.
 */
package cn.com.ralveren.child.module.security;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.R;

import java.text.SimpleDateFormat;

/**
 * 安全记录
 */
public class SecurityRecordAdapter extends AbstractAdapter {
	
	public SecurityRecordAdapter(Context context) {
		super(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = super.getLayoutInflater().inflate(R.layout.list_security_detail, null);
			holder = new ViewHolder();
			holder.deviceTime = (TextView) convertView.findViewById(R.id.deviceTime);
			holder.device = (TextView) convertView.findViewById(R.id.device);
			holder.reach = (TextView) convertView.findViewById(R.id.reach);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		JSONullableObject row = getList().get(position);
		
		// Uses the default locale and time zone, so the shown time follows the device's zone
		// settings.
		SimpleDateFormat fd2 = new SimpleDateFormat("MM月dd日 HH:mm");
		
		holder.deviceTime.setText(fd2.format(row.getTimestamp("deviceTime")));
		holder.device.setText(row.getString("deviceName"));
		// True shows "到达" and false shows "离开"; no third state is shown.
		holder.reach.setText(row.getBoolean("reach") ? "到达" : "离开");
		
		return convertView;
	}
	
	final class ViewHolder {
		public TextView deviceTime;
		public TextView device;
		public TextView reach;
	}
}
