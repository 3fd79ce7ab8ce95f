/*
 * Renders each notice as a list row. On first inflation a ViewHolder caches the row's child views
 * in the view tag, and recycled rows reuse it. Each getView call then refills the holder from the
 * JSON object at that position: date, class name, creator name and avatar, text, and a picture
 * grid. Both a tap on the row and a released touch on the picture grid open NoticeDetailActivity
 * with the notice id. The avatar gets a HomeClickListener built from the creator's type and id.
 */
package cn.com.ralveren.child.module.notice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.HomeClickListener;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.module.ImageAdapter;
import cn.com.ralveren.child.util.UIUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NoticeAdapter extends AbstractAdapter {

    public NoticeAdapter(Context context) {
        super(context);
    }

    private ProgressDialog progressDialog;

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final ViewHolder holder;
        // A view is inflated only when no recycled one is offered. Otherwise the holder stored in
        // its tag is reused, so findViewById runs once per row view.
        if (view == null) {
            view = super.getLayoutInflater().inflate(R.layout.list_notice, null);
            holder = new ViewHolder();
            holder.dateView = (TextView) view.findViewById(R.id.notice_date);
            holder.titleView = (TextView) view.findViewById(R.id.notice_title);
            holder.classesView = (TextView) view.findViewById(R.id.notice_classes);
            holder.imageView = (ImageView) view.findViewById(R.id.notice_image);
            holder.contentView = (TextView) view.findViewById(R.id.notice_content);
            holder.gridView = (GridView) view.findViewById(R.id.notice_pic_grid);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        progressDialog = new ProgressDialog(super.getContext());
        progressDialog.setMessage("操作中...");
        // The object is final because the listeners below capture it. Those listeners are set
        // again on every bind, so a recycled row always opens the notice it currently shows.
        final JSONullableObject object = super.getList().get(position);
        // The pattern gives a two-digit month and day with Chinese month and day markers, then a
        // 24-hour time. It uses the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm");
        holder.dateView.setText(sdf.format(new Date(object.getLong("createTime"))));
        holder.classesView.setText(object.getString("classesName"));
        Long schoolId = object.getLong("schoolId");

        // The title view holds the creator's name, not a notice title.
        holder.titleView.setText(object.getString("createUserName"));;

        // A createUserType of 1 picks the "parents" image module; any other value, including a
        // missing one, picks "teacher".
        Helper.displayImage(holder.imageView, object.getInt("createUserType") == 1 ? "parents" : "teacher",
                object.getLong("createUserId"), object.getLong("createUserUpdateTime"));
        holder.imageView.setOnClickListener(new HomeClickListener(super.getContext(), object.getInt("createUserType"), false,
                object.getLong("createUserId")));

        holder.contentView.setText(object.getString("description"));

        ImageAdapter imageAdapter = new ImageAdapter(super.getContext(), R.layout.list_weibo_pic);
        // The adapter gets the module name "notice", the notice id, its "pic" value and its
        // creation time. The grid's contents are therefore rebuilt for each bind.
        imageAdapter.set("notice", object.getLong("id"), object.getInt("pic"), object.getLong("createTime"));
        holder.gridView.setAdapter(imageAdapter);
        // The height is recomputed after the new adapter is attached. This way it reflects this
        // notice's pictures rather than those of the row the view was recycled from.
        UIUtils.setGridViewHeightBasedOnChildren(holder.gridView, 3);

        holder.gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view1, MotionEvent motionEvent) {
                // Only ACTION_UP opens the detail screen, so it fires once per gesture. Returning
                // false leaves the event unconsumed, and the grid's normal touch handling still
                // runs.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    Intent intent = new Intent(NoticeAdapter.this.getContext(), NoticeDetailActivity.class);
                    intent.putExtra("id", object.getLong("id"));
                    NoticeAdapter.this.getContext().startActivity(intent);
                }
                return false;
            }
        });

        // A tap anywhere else on the row sends the same intent with the same "id" extra as the
        // grid does.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NoticeAdapter.this.getContext(), NoticeDetailActivity.class);
                intent.putExtra("id", object.getLong("id"));
                NoticeAdapter.this.getContext().startActivity(intent);
            }
        });
        return view;
    }

    /**
     * Holds the six child views looked up once per inflated row and stored as the view's tag.
     */
    class ViewHolder {
        public TextView dateView;
        public TextView titleView;
        public TextView classesView;
        public ImageView imageView;
        public TextView contentView;
        public GridView gridView;
    }
}
