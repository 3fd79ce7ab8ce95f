/*
 * Binds each broadcast record in the adapter's list to a recycled row showing its date, scope,
 * title, description, an optional voice clip and an optional picture. getView inflates the row
 * layout only when no view is offered for reuse, and keeps the child views in a ViewHolder stored
 * as the row's tag. Voice rows get a VoiceClickListener built from the record id, a local .amr
 * path and a remote URL that includes the session's school id. Every row, even one whose binding
 * failed, opens BroadcastDetailActivity for its position when tapped.
 */
package cn.com.ralveren.child.module.broadcast;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.DetailClickListener;
import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.module.VoiceClickListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BroadcastAdapter extends AbstractAdapter {

	public BroadcastAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means a fresh row: inflate it and look up its children once; a reused
		// row gets its holder back from the tag.
		if (convertView == null) {
			convertView = super.getLayoutInflater().inflate(R.layout.list_broadcast, null);
			holder = new ViewHolder();
			holder.dateView = (TextView) convertView.findViewById(R.id.broadcast_date);
			holder.scopeText = (TextView) convertView.findViewById(R.id.broadcast_scope);
			holder.titleView = (TextView) convertView.findViewById(R.id.broadcast_title);
			holder.contentView = (TextView) convertView.findViewById(R.id.broadcast_content);
			holder.voiceLayout = (RelativeLayout) convertView.findViewById(R.id.broadcast_list_voice_layout);
			holder.voiceImage = (ImageView) convertView.findViewById(R.id.broadcast_list_voice);
			holder.voiceProgressBar = (ProgressBar) convertView.findViewById(R.id.broadcast_list_voice_progressbar);
			holder.image = (ImageView) convertView.findViewById(R.id.broadcast_pic);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();	
		}
		// A failing field read stops binding at that point and only prints the stack trace, so the
		// row is still returned and made clickable.
		try {
			JSONullableObject vo = super.getList().get(position);
			// createTime is read as epoch milliseconds and shown as month and day only.
			holder.dateView.setText(new SimpleDateFormat("MM月dd日").format(new Date(vo.getLong("createTime"))));
			holder.scopeText.setText(BroadcastHelper.getScope(vo));
			holder.titleView.setText(vo.getString("title"));
			holder.contentView.setText(vo.getString("description"));
			
			// A voiceLength of 0 marks a broadcast without a clip; INVISIBLE rather than GONE
			// keeps the voice area's space in the row.
			if (vo.getLong("voiceLength") == 0) {
				holder.voiceLayout.setVisibility(View.INVISIBLE);
			} else {
				holder.voiceLayout.setVisibility(View.VISIBLE);
				// For record id 42 the local file is "42.amr" in Helper's broadcast directory, and
				// the URL is URL_FILE + "/" + schoolId + "/broadcast/42/voice.amr".
				File file = new File(Helper.getPath("broadcast", new StringBuilder().append(vo.getLong("id")).append(".amr").toString()));
				String url = new StringBuilder().append(MainActivity.URL_FILE).append("/").append(Session.getInstance().getSchoolId()).append("/broadcast/").append(vo.getLong("id")).append("/voice.amr").toString();
				// A new listener is set on every bind, so a recycled row never plays the clip of
				// the record it showed before.
				VoiceClickListener listener = new VoiceClickListener(super.getContext(), holder.voiceImage, holder.voiceProgressBar, null, vo.getInt("voiceLength"), url, file);
				holder.voiceImage.setOnClickListener(listener);
				holder.voiceImage.setOnLongClickListener(listener);
			}
			
			if (vo.getLong("pic") == 0) {
				holder.image.setVisibility(View.INVISIBLE);
			} else {
				holder.image.setVisibility(View.VISIBLE);
				// The picture is fetched by record id, and updateTime is passed along with it.
				Helper.displayImage(holder.image, "broadcast", vo.getLong("id"), 0, vo.getLong("updateTime"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		convertView.setOnClickListener(new DetailClickListener(this, super.getContext(), position, BroadcastDetailActivity.class));
		return convertView;
	}

	/**
	 * Caches the row's child views so rebinding a recycled row needs no findViewById calls.
	 */
	class ViewHolder {
		public TextView dateView;
		public TextView scopeText;
		public TextView titleView;
		public TextView contentView;
		public RelativeLayout voiceLayout;
		public ImageView voiceImage;
		public ProgressBar voiceProgressBar;
		public ImageView image;
	}
	
}
