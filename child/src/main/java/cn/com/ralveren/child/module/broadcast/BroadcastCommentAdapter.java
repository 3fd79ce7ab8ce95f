/*
 * Shows the comments on a broadcast, each with its author's name and avatar, its time, its text
 * and a delete link. The link is shown only to teacher admins and to the comment's own author.
 * Deleting asks for confirmation, shows a progress dialog shared by all rows and sends an HTTP
 * DELETE for that comment id. On success it removes the record from the list and refreshes the
 * rows.
 */
package cn.com.ralveren.child.module.broadcast;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.util.DateUtils;

public class BroadcastCommentAdapter extends AbstractAdapter {

	/**
	 * One dialog made in the constructor serves every deletion in this adapter, so the context
	 * passed in must be able to show dialogs.
	 */
	private ProgressDialog deleteProgressDialog;
	
	public BroadcastCommentAdapter(Context context) {
		super(context);
		deleteProgressDialog = new ProgressDialog(context);
		deleteProgressDialog.setMessage("删除中...");
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = super.getLayoutInflater().inflate(R.layout.list_broadcast_comment, null);
			holder = new ViewHolder();
			holder.dateView = (TextView) convertView.findViewById(R.id.comment_date);
			holder.titleView = (TextView) convertView.findViewById(R.id.comment_title);
			holder.imageView = (ImageView) convertView.findViewById(R.id.comment_image);
			holder.contentView = (TextView) convertView.findViewById(R.id.comment_content);
			holder.deleteText = (TextView) convertView.findViewById(R.id.comment_delete);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final JSONullableObject object = super.getList().get(position);
		// createTime is formatted with month, day, hour and minute.
		holder.dateView.setText(DateUtils.format(object.getLong("createTime"), "MM月dd日 HH:mm"));
		holder.titleView.setText(object.getString("createUserName"));
		// The avatar folder is "parents" when createUserType is 1 and "teacher" for any other
		// value.
		Helper.displayImage(holder.imageView, object.getInt("createUserType") == 1 ? "parents" : "teacher", object.getLong("createUserId"), object.getLong("createUserUpdateTime"));
		holder.contentView.setText(object.getString("description"));
		
		// The listener captures this bind's record, so a confirmed delete acts on the comment the
		// row showed when it was tapped.
		holder.deleteText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getContext()).setTitle("删除评论").setPositiveButton("确定", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteProgressDialog.show();
						HttpAsyncTask task = new HttpAsyncTask(HttpAsyncTask.DELETE, new StringBuilder().append(MainActivity.URL_REST).append("/broadcastComment/").append(object.getLong("id")).toString(), new HttpAsyncTask.Callback(){
							@Override
							public void execute(HttpAsyncTask.Response response) {
								deleteProgressDialog.dismiss();
								if (response.code == 200 || response.code == 204) {
									// The captured record is removed, not an index, and
									// notifyDataSetChanged redraws the rows.
									getList().remove(object);
									notifyDataSetChanged();
									Toast.makeText(getContext(), "删除成功", Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(getContext(), "删除失败", Toast.LENGTH_SHORT).show();
								}
							}
						});
						task.execute();
					}}).setNegativeButton("取消", null).show();
			}});
		// The link is hidden only when the user is neither a teacher admin nor the author, and is
		// made visible again otherwise, since recycled rows keep their last visibility.
		if (!Session.getInstance().isTeacherAdmin() && Session.getInstance().getAuthedId() != object.getLong("createUserId")) {
			holder.deleteText.setVisibility(View.GONE);
		} else {
			holder.deleteText.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	/**
	 * Caches the comment row's child views between binds.
	 */
	class ViewHolder {
		TextView dateView;
		TextView titleView;
		ImageView imageView;
		TextView contentView;
		TextView deleteText;
	}
	
}
