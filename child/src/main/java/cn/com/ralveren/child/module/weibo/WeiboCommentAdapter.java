/*
 * List adapter that shows each comment of a weibo post as a row and handles replying and deleting
 * from that row. getView reuses row views through a ViewHolder and rebinds every listener on each
 * call, because a recycled row may now show a different comment. The reply link writes into an
 * EditText supplied through setCommentEdit. Deletion goes through a confirm dialog, a shared
 * progress dialog and a DELETE request, and on success the comment is removed from the adapter's
 * list.
 */
package cn.com.ralveren.child.module.weibo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.HomeClickListener;
import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.Session;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 微博评论列表适配器
 */
public class WeiboCommentAdapter extends AbstractAdapter {

	// 删除对话框
	private ProgressDialog deleteProgressDialog;
	
	// 评论输入
	private EditText commentEdit;
	
	/**
	 * One progress dialog is created per adapter and shared by all rows. It is shown and dismissed
	 * around each delete request.
	 */
	public WeiboCommentAdapter(Context context) {
        super(context);
        deleteProgressDialog = new ProgressDialog(context);
        deleteProgressDialog.setMessage("删除中...");
    }
	
	/**
     * 设置评论输入
     */
    public void setCommentEdit(EditText commentEdit) {
    	// Must be called before any reply link is tapped, because the click handler writes into
    	// this field without a null check.
    	this.commentEdit = commentEdit;
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
        if (convertView == null) {
            convertView = super.getLayoutInflater().inflate(R.layout.list_weibo_comment, null);

            holder = new ViewHolder();
            holder.dateView = (TextView) convertView.findViewById(R.id.weibo_comment_date);
            holder.titleView = (TextView) convertView.findViewById(R.id.weibo_comment_title);
            holder.classesView = (TextView) convertView.findViewById(R.id.weibo_comment_classes);
            holder.imageView = (ImageView) convertView.findViewById(R.id.weibo_comment_image);
            holder.contentView = (TextView) convertView.findViewById(R.id.weibo_comment_content);
            holder.atView = (TextView) convertView.findViewById(R.id.weibo_comment_at);
            holder.deleteText = (TextView) convertView.findViewById(R.id.weibo_comment_delete);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Captured as final so the click handlers below act on the comment bound at this moment,
        // not on whatever a recycled row shows later.
        final JSONullableObject object = getList().get(position);
        
        holder.atView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Prefills the input with an @-mention of the comment's author and a trailing
            	// space (author name X gives "@X "). It then forces focus so typing continues
            	// there.
            	commentEdit.setText("@" + object.getString("createUserName") + " ");
            	commentEdit.setFocusable(true);
            	commentEdit.setFocusableInTouchMode(true);
            	commentEdit.requestFocus();
            }
        });
        
        // Formats the millisecond createTime as month, day and 24-hour time in the device's
        // default time zone.
        SimpleDateFormat format = new SimpleDateFormat("MM月dd日 HH:mm");
        holder.dateView.setText(format.format(new Date(object.getLong("createTime"))));

        holder.titleView.setText(object.getString("createUserName"));
        
        // User type 1 selects "parents" and every other type selects "teacher". The author's id
        // and update time are passed along with it.
        Helper.displayImage(holder.imageView,
				object.getInt("createUserType") == 1 ? "parents" : "teacher", object.getLong("createUserId"), object.getLong("createUserUpdateTime"));
		holder.imageView.setOnClickListener(new HomeClickListener(super.getContext(),
				object.getInt("createUserType"),
				false, object.getLong("createUserId")));

        holder.contentView.setText(object.getString("description"));

        // 删除
        holder.deleteText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 删除确认框
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle("删除评论");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// 显示删除对话框
						deleteProgressDialog.show();

						// 删除评论
						HttpAsyncTask.Callback deleteCallback = new HttpAsyncTask.Callback() {

						@Override
							public void execute(HttpAsyncTask.Response response) {
								// Dismissed before the code is checked, so the dialog closes on
								// failure as well as on success.
								deleteProgressDialog.dismiss();
								if (response.code == 200 || response.code == 204) {
									// Removes this comment object from the adapter's list and
									// refreshes the rows. Both 200 and 204 count as success.
									getList().remove(object);
									notifyDataSetChanged();
									Toast.makeText(getContext(), "删除成功", Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(getContext(), "删除失败", Toast.LENGTH_SHORT).show();
								}
							}
						};
						HttpAsyncTask task = new HttpAsyncTask(HttpAsyncTask.DELETE, MainActivity.URL_REST
								+ "/weiboComment/" + object.getLong("id"), deleteCallback);
						task.execute();
					}
				});
				builder.setNegativeButton("取消", null);
				builder.show();
			}
		});
		// The delete link shows only for a teacher admin or the comment's own author. Both
		// branches set the visibility, because a recycled row otherwise keeps the state of the
		// comment it showed before.
		if (!Session.getInstance().isTeacherAdmin() && Session.getInstance().getAuthedId() != object.getLong("createUserId")) {
			holder.deleteText.setVisibility(View.GONE);
		} else {
			holder.deleteText.setVisibility(View.VISIBLE);

		}
		
        return (convertView);
    }

    /**
     * Holds the row's child views so that findViewById runs only when a row is first inflated.
     */
    class ViewHolder {
        public TextView dateView;
        public TextView titleView;
        public TextView classesView;

        public ImageView imageView;
        public TextView contentView;
        public TextView atView;
        public TextView deleteText;
    }
}
