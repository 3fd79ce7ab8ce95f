/*
 * Builds each row of a weibo list from a JSONullableObject in the inherited list. Inflated rows
 * are reused through a ViewHolder stored as the view's tag. A row shows the date, the author's
 * avatar, the class, the comment count, the text and a picture grid. It also wires reporting
 * through a complaint dialog posted to /feedback, favorite toggling through POST or DELETE on
 * /weiboFavorit, and opening the author's home or WeiboDetailActivity. The dialog fields are
 * rebuilt on every getView call and shared by all rows, and feedbackIndex keeps the last chosen
 * complaint reason across rows.
 */
package cn.com.ralveren.child.module.weibo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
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
import cn.com.ralveren.child.module.ImageAdapter;
import cn.com.ralveren.child.util.UIUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WeiboAdapter extends AbstractAdapter {

	/**
	 * Replaced on every getView call. A handler that reads the field when clicked gets the dialog
	 * made for the most recently bound row.
	 */
	private ProgressDialog progressDialog;
	private ProgressDialog feedbackProgressDialog;
	/**
	 * Index into MainActivity.FEEDBACKS of the last chosen reason. It is preselected in the next
	 * complaint dialog, for any row.
	 */
	private int feedbackIndex;

	public WeiboAdapter(Context context) {
		super(context);
	}

	public View getView(final int position, View convertView, ViewGroup parentViewGroup) {

		final ViewHolder holder;
		// Child views are inflated and looked up only for a new row; a recycled row reuses the
		// holder from its tag.
		if (convertView == null) {
			convertView = super.getLayoutInflater().inflate(R.layout.list_weibo, null);
			holder = new ViewHolder();
			holder.dateView = (TextView) convertView.findViewById(R.id.weibo_date);
			holder.titleView = (TextView) convertView.findViewById(R.id.weibo_title);
			holder.classesView = (TextView) convertView.findViewById(R.id.weibo_classes);
			holder.imageView = (ImageView) convertView.findViewById(R.id.weibo_image);
			holder.contentView = (TextView) convertView.findViewById(R.id.weibo_content);
			holder.commentView = (TextView) convertView.findViewById(R.id.weibo_comment);
			holder.favoritOnImage = (ImageView) convertView.findViewById(R.id.weibo_favorit_on);
			holder.favoritOffImage = (ImageView) convertView.findViewById(R.id.weibo_favorit_off);
			holder.favoritLayout = (ViewGroup) convertView.findViewById(R.id.weibo_favorit_layout);
			holder.feedbackText = (TextView) convertView.findViewById(R.id.weibo_feedback);
			holder.gridView = (GridView) convertView.findViewById(R.id.weibo_pic_grid);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		progressDialog = new ProgressDialog(super.getContext());
		progressDialog.setMessage("操作中...");

		feedbackProgressDialog = new ProgressDialog(super.getContext());
		feedbackProgressDialog.setMessage("投诉中...");

		final JSONullableObject object = getList().get(position);
		// Formats the createTime milliseconds as month, day and 24-hour time with the literal 月
		// and 日 markers; the year is dropped.
		holder.dateView.setText(new SimpleDateFormat("MM月dd日 HH:mm").format(new Date(object.getLong("createTime"))));

		holder.commentView.setText(object.getLong("commentCount") + "");
		holder.classesView.setText(object.getString("classesName"));

		// Posts with no classesName get the favorite control hidden with INVISIBLE, so it still
		// takes up its space.
		if (object.getString("classesName") == null) {
			holder.favoritLayout.setVisibility(View.INVISIBLE);
		} else {
			holder.favoritLayout.setVisibility(View.VISIBLE);
		}

		Long schoolId = object.getLong("schoolId");
		holder.titleView.setText(object.getString("createUserName"));
		// createUserType 1 picks the "parents" image module and any other value picks "teacher";
		// the same type goes to HomeClickListener.
		Helper.displayImage(holder.imageView, object.getInt("createUserType") == 1 ? "parents" : "teacher", object.getLong("createUserId"), object.getLong("createUserUpdateTime"));
		holder.imageView.setOnClickListener(new HomeClickListener(super.getContext(), object.getInt("createUserType"), false, object.getLong("createUserId")));

		if (object.getBoolean("favorit")) {
			holder.favoritOnImage.setVisibility(View.VISIBLE);
			holder.favoritOffImage.setVisibility(View.INVISIBLE);
		} else {
			holder.favoritOnImage.setVisibility(View.INVISIBLE);
			holder.favoritOffImage.setVisibility(View.VISIBLE);
		}

		holder.feedbackText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle("投诉");
				builder.setCancelable(true);
				// Picking a reason only stores its index; nothing is sent until the positive
				// button is pressed.
				builder.setSingleChoiceItems(MainActivity.FEEDBACKS, feedbackIndex, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						feedbackIndex = which;
					}
				});
				// Posts module "weibo", this row's post id and the text of the selected reason as
				// key/value pairs.
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						feedbackProgressDialog.show();
						// 2 = POST
						new HttpAsyncTask(HttpAsyncTask.POST, MainActivity.URL_REST + "/feedback", new HttpAsyncTask.Callback() {

							@Override
							public void execute(HttpAsyncTask.Response response) {
								feedbackProgressDialog.dismiss();
								if (response.code == 200 || response.code == 204) {
									Toast.makeText(getContext(), "投诉成功", Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(getContext(), "操作失败", Toast.LENGTH_SHORT).show();
								}
							}
						}).execute("module", "weibo", "moduleId", object.getString("id"), "description", MainActivity.FEEDBACKS[feedbackIndex]);
					}
				});
				builder.setNegativeButton("取消", null);
				AlertDialog dialog = builder.create();
				dialog.show();
			}

		});

		holder.favoritLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Copies the dialog the field holds at click time, so the callback dismisses the
				// same dialog it showed even if a later getView replaces the field.
				final ProgressDialog shownDialog = progressDialog;
				shownDialog.show();
				// The icon that is currently visible picks the request: a filled icon sends DELETE
				// with weiboId in the query, otherwise POST. weiboId is also sent as a parameter
				// in both cases.
				boolean cancelFavorit = holder.favoritOnImage.getVisibility() == View.VISIBLE;
				new HttpAsyncTask(cancelFavorit ? HttpAsyncTask.DELETE : HttpAsyncTask.POST, MainActivity.URL_REST + "/weiboFavorit" + (cancelFavorit ? ("?weiboId=" + object.getLong("id")) : ""), new HttpAsyncTask.Callback() {

					@Override
					public void execute(HttpAsyncTask.Response response) {
						shownDialog.dismiss();
						if (response.code == 200 || response.code == 204) {
							Toast.makeText(getContext(), "操作成功", Toast.LENGTH_SHORT).show();
							// On success the swap reads the icons again rather than using
							// cancelFavorit; failure leaves them unchanged.
							if (holder.favoritOnImage.getVisibility() == View.VISIBLE) {
								holder.favoritOnImage.setVisibility(View.INVISIBLE);
								holder.favoritOffImage.setVisibility(View.VISIBLE);
							} else {
								holder.favoritOnImage.setVisibility(View.VISIBLE);
								holder.favoritOffImage.setVisibility(View.INVISIBLE);
							}
						} else {
							Toast.makeText(getContext(), "操作失败", Toast.LENGTH_SHORT).show();
						}
					}
				}).execute("weiboId", Long.toString(object.getLong("id")));
			}
		});

		holder.contentView.setText(object.getString("description"));

		// Each finger-up on the picture grid opens the detail screen. Returning false leaves the
		// event unconsumed, so the grid still handles it.
		holder.gridView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Intent intent = new Intent(getContext(), WeiboDetailActivity.class);
					intent.putExtra("id", object.getLong("id"));
					getContext().startActivity(intent);
				}
				return false;
			}
		});

		ImageAdapter adapter = new ImageAdapter(super.getContext(), R.layout.list_weibo_pic);
		adapter.set("weibo", object.getLong("id"), object.getInt("pic"), object.getLong("createTime"));
		holder.gridView.setAdapter(adapter);

		// Runs after setAdapter, so the grid is sized with this row's items in place.
		UIUtils.setGridViewHeightBasedOnChildren(holder.gridView, 3);

		// A new listener is set on each bind, so the row opens the post it currently shows.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), WeiboDetailActivity.class);
				intent.putExtra("id", object.getLong("id"));
				getContext().startActivity(intent);
			}
		});

		return convertView;

	}

	/**
	 * Holds the row's child views so that recycled rows skip findViewById.
	 */
	class ViewHolder {
		public TextView classesView;
		public TextView dateView;
		public TextView titleView;
		public ImageView imageView;
		public TextView contentView;
		public TextView commentView;
		public ViewGroup favoritLayout;
		public ImageView favoritOnImage;
		public ImageView favoritOffImage;
		public TextView feedbackText;
		public GridView gridView;
	}
}
