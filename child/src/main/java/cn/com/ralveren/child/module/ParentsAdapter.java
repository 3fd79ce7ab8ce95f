/*
 * Renders one row per parent record held by the base adapter's list: an avatar, a display name, a
 * mobile number with a dial action, a message action, and a separate "self" layout that replaces
 * the normal row when the record's id matches the signed-in user's id. Each recycled view has its
 * children looked up once and cached in a ViewHolder stored as the view's tag, while data and
 * click targets are bound again on every getView call. The unread count given to setUnreaded is
 * shared by all rows and picks the message icon. The homeFragment may be null, and then avatar
 * capture and the self layout are switched off.
 */
package cn.com.ralveren.child.module;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.Session;

public class ParentsAdapter extends AbstractAdapter {
	private HomeFragment homeFragment;
	private int unreaded = 0;

	public ParentsAdapter(HomeFragment homeFragment, Context context) {
		super(context);
		this.homeFragment = homeFragment;
	}

	public void setUnreaded(int unreaded) {
		this.unreaded = unreaded;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder holder = null;
		if (view == null) {
			// Inflation, holder lookup and the visibility rules below run only when no recycled
			// view is passed in, so later changes to the school or session flags reach only newly
			// inflated rows.
			view = super.getLayoutInflater().inflate(R.layout.list_parents, null);

			holder = new ViewHolder();
			holder.imageView = (ImageView) view.findViewById(R.id.parents_image);
			holder.nameText = (TextView) view.findViewById(R.id.parents_name);
			holder.mobileText = (TextView) view.findViewById(R.id.parents_mobile);
			holder.callImage = (ImageView) view.findViewById(R.id.parents_call);
			holder.messageImage = (ImageView) view.findViewById(R.id.parents_message);
			holder.parentsLayout = (LinearLayout) view.findViewById(R.id.parents_layout);
			holder.parentsSelfLayout = (LinearLayout) view.findViewById(R.id.parents_self_layout);
			holder.selfMessageImage = (ImageView) view.findViewById(R.id.home_message);
			
			if (MainActivity.school.isMessageAvailable()) {
				holder.selfMessageImage.setVisibility(View.VISIBLE);
			} else {
				holder.selfMessageImage.setVisibility(View.GONE);
			}
			
			// Type 1 is the same value the message intent below sends as userType for these rows.
			boolean mobileVisible = Session.getInstance().isMobileVisible(1);
			holder.mobileText.setVisibility(mobileVisible? View.VISIBLE : View.GONE);
			holder.callImage.setVisibility(mobileVisible ? View.VISIBLE : View.GONE);
			holder.messageImage.setVisibility(Session.getInstance().isMessageAvailable(1) ? View.VISIBLE : View.GONE);
			ImageView broadcastImage = (ImageView) view.findViewById(R.id.home_broadcast);
			broadcastImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (homeFragment != null) {
						homeFragment.getMainActivity().selectItem(R.string.broadcast);
					}
				}
			});
			ImageView weiboImage = (ImageView) view.findViewById(R.id.home_weibo);
			weiboImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (homeFragment != null) {
						homeFragment.getMainActivity().selectItem(R.string.weibo);
					}
				}
			});

			// Storing the holder in the tag is what lets the else branch skip every findViewById
			// call on recycled rows.
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		try {
			// Any exception while binding, such as a bad position or a failing field read, is
			// caught at the end and the view is still returned, possibly half bound.
			final JSONullableObject object = getList().get(position);
			if (homeFragment != null) {
				// A new listener is set on every bind so a recycled view always captures the id of
				// its current record; with a null fragment no listener is set here.
				holder.imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						homeFragment.captureParents(getContext(), object.getLong("id"));
					}
				});
			}
			Helper.displayImage(holder.imageView, "parents", object.getLong("id"), object.getLong("updateTime"));
			holder.nameText.setText(object.getString("displayName"));
			holder.mobileText.setText(object.getString("mobile"));
			// The dialer opens from both the number text and the call icon, and each gets its own
			// CallListener built from the same mobile value.
			holder.mobileText.setOnClickListener(new CallListener(object.getString("mobile")));
			holder.callImage.setOnClickListener(new CallListener(object.getString("mobile")));
			
			// With any unread count above zero, for example 3, the highlighted drawable is used;
			// zero or a negative count gives the plain one.
			if (unreaded > 0) {
				holder.selfMessageImage.setImageResource(R.drawable.home_message_on);
			} else {
				holder.selfMessageImage.setImageResource(R.drawable.home_message);
			}
			holder.messageImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(), MessageActivity.class);
					intent.putExtra("userType", 1);
					intent.putExtra("userId", object.getLong("id"));
					intent.putExtra("userName", object.getString("displayName"));
					getContext().startActivity(intent);
					
				}
			});
			
			boolean isSelf = false;
			// Only the signed-in user's own row shows the self layout; every other row shows the
			// normal parent layout.
			if (Session.getInstance().getAuthedId() == object.getLong("id")) {
				isSelf = true;
				holder.parentsSelfLayout.setVisibility(View.VISIBLE);
				holder.parentsLayout.setVisibility(View.GONE);
			} else {
				holder.parentsSelfLayout.setVisibility(View.GONE);
				holder.parentsLayout.setVisibility(View.VISIBLE);
			}
			
			if (homeFragment == null) {//call in PersonActivity
				holder.parentsSelfLayout.setVisibility(View.GONE);
			}
			
			// Only the own row's avatar is clickable, so the capture listener can fire only for
			// the user's own photo.
			if (isSelf) {
				holder.imageView.setClickable(true);
			} else {
				holder.imageView.setClickable(false);
			}
			
			
			holder.selfMessageImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(), MessageSessionActivity.class);
					getContext().startActivity(intent);
					
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	class ViewHolder {
		ImageView imageView;
		TextView nameText;
		TextView mobileText;
		ImageView callImage;
		ImageView messageImage;
		LinearLayout parentsLayout;
		LinearLayout parentsSelfLayout;
		ImageView selfMessageImage;
	}

	/**
	 * Opens the dialer with the number filled in rather than placing the call: a phone of "123"
	 * becomes the URI "tel:123".
	 */
	class CallListener implements View.OnClickListener {
		private String phone;

		public CallListener(String phone) {
			this.phone = phone;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
			getContext().startActivity(intent);
		}
	}
}
