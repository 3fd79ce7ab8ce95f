/*
 * Renders one chat conversation as a list, newest stored item shown last because rows read the
 * backing list from its end. Each item has a type (0 text, 1 image, 2 voice) and a "source" flag,
 * which together pick one of six row layouts. The two avatars are loaded once into off-screen
 * ImageViews by notifyDataSetChanged(userType, userId) and copied into every row, so that method
 * must run before rows show the right pictures. Rows more than ten minutes after the one above get
 * a date header. Image rows open ImageActivity, and voice rows play a cached or freshly downloaded
 * .amr file.
 */
package cn.com.ralveren.child.module;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.HomeClickListener;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.module.download.DownloadAsyncTask;
import cn.com.ralveren.child.util.DateUtils;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends AbstractAdapter {

	/**
	 * Off-screen holder for the other party's avatar; getView copies its drawable into rows whose
	 * source flag is false.
	 */
	private ImageView srcImage;
	/**
	 * Off-screen holder for the signed-in user's avatar, copied into rows whose source flag is
	 * true.
	 */
	private ImageView targetImage;

	public MessageAdapter(Context context) {
		super(context);

		srcImage = new ImageView(context);
		targetImage = new ImageView(context);
	}

	/**
	 * Maps type and side to a distinct view type so ListView only recycles a row into one of the
	 * same layout; type 1 with source true gives 2, with source false gives 3.
	 */
	@Override
	public int getItemViewType(int position) {
		// Position 0 reads the last list element, so the list is shown in reverse of its stored
		// order.
		JSONullableObject object = getList().get(getCount() - position - 1);
		int type = object.getInt("type");
		boolean source = object.getBoolean("source");
		return source ? type * 2 : type * 2 + 1;
	}

	@Override
	public int getViewTypeCount() {
		return 6;
	}

	/**
	 * Loads both avatars before redrawing: the signed-in user as teacher or parents, and the other
	 * party by userType (0 teacher, otherwise parents).
	 */
	public void notifyDataSetChanged(int userType, long userId) {
		Helper.getSharedPreferences(super.getContext());
		Helper.displayImage(targetImage, Session.getInstance().isTeacher() ? "teacher" : "parents",
				Session.getInstance().getAuthedId(), 0L);
		Helper.displayImage(srcImage, userType == 0 ? "teacher" : "parents", userId, 0L);
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup viewGroup) {

		// Same reversed index as getItemViewType, so the view type and the content come from the
		// same element.
		final JSONullableObject object = getList().get(getCount() - position - 1);

		final boolean showTimeGroup;

		if (position == 0) {
			showTimeGroup = false;

		} else {
			// This index is the element shown at position - 1, the row directly above.
			final JSONullableObject objectLast = getList().get(getCount() - position);

			// Gap over 600000 ms (ten minutes) starts a new group; for example 660000 ms apart
			// shows the header, 540000 ms does not.
			if (object.getLong("timeSend") - objectLast.getLong("timeSend") > 10 * 60 * 1000) {
				showTimeGroup = true;

			} else {
				showTimeGroup = false;
			}
		}

		final int type = object.getInt("type");
		final boolean source = object.getBoolean("source");

		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();

			// Only the description widget for this type is bound; the other two holder fields stay
			// null, which is safe because recycled views always share the view type.
			switch (type) {
			case 0:
				if (source) {
					convertView = super.getLayoutInflater().inflate(R.layout.list_message_text_right, null);

				} else {
					convertView = super.getLayoutInflater().inflate(R.layout.list_message_text_left, null);
				}

				holder.descriptionText = (TextView) convertView.findViewById(R.id.message_description);

				break;
			case 1:
				if (source) {
					convertView = super.getLayoutInflater().inflate(R.layout.list_message_image_right, null);

				} else {
					convertView = super.getLayoutInflater().inflate(R.layout.list_message_image_left, null);
				}

				holder.descriptionImage = (ImageView) convertView.findViewById(R.id.message_description);

				break;
			case 2:
				if (source) {
					convertView = super.getLayoutInflater().inflate(R.layout.list_message_voice_right, null);

				} else {
					convertView = super.getLayoutInflater().inflate(R.layout.list_message_voice_left, null);
				}

				holder.descriptionButton = (Button) convertView.findViewById(R.id.message_description);

				break;
			}

			holder.image = (ImageView) convertView.findViewById(R.id.message_image);
			holder.nameText = (TextView) convertView.findViewById(R.id.message_name);
			// Name and per-message time are hidden once at inflation, though their texts are still
			// filled in below.
			holder.nameText.setVisibility(View.GONE);
			holder.timeText = (TextView) convertView.findViewById(R.id.message_time);
			holder.timeText.setVisibility(View.GONE);
			holder.timeGroupText = (TextView) convertView.findViewById(R.id.message_time_group);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Visibility is set in both branches because a recycled row may carry the previous item's
		// header state.
		if (showTimeGroup) {
			holder.timeGroupText.setText(DateUtils.format(object.getLong("timeSend"), "MM月dd日 HH:mm"));
			holder.timeGroupText.setVisibility(View.VISIBLE);

		} else {
			holder.timeGroupText.setVisibility(View.GONE);
		}

		holder.nameText.setText(object.getString("userNameFrom"));
		// Tapping the avatar opens the sender's home using the sender's type and id.
		holder.image.setOnClickListener(new HomeClickListener(super.getContext(), object.getInt("userTypeFrom"), false,
				object.getLong("userIdFrom")));

		if (source) {
			holder.image.setImageDrawable(targetImage.getDrawable());

		} else {
			holder.image.setImageDrawable(srcImage.getDrawable());
		}

		switch (type) {
		case 0:
			holder.descriptionText.setText(object.getString("description"));

			break;
		case 1:
			Helper.displayImage(holder.descriptionImage, "message", object.getLong("id"), 0L);
			long createTime = object.getLong("createTime");
			Long schoolId = object.getLong("schoolId");

			final List<String> picList = new ArrayList<String>();
			// Full-size URL is built from schoolId and message id, with createTime as a query
			// value so a changed image gets a different URL.
			picList.add(MainActivity.URL_FILE + "/" + schoolId + "/message/"
					+ object.getLong("id") + ".png?time=" + createTime);

			holder.descriptionImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(getContext(), ImageActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("urlList", (Serializable) picList);
					intent.putExtra("index", 0);
					getContext().startActivity(intent);
				}
			});

			break;
		case 2:
			// Shows the voice length followed by a double quote, for example 12 becomes 12".
			holder.descriptionButton.setText(object.getLong("voiceLength") + "\"");

			holder.descriptionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					URL url = null;

					try {
						// URL is rebuilt on each tap; if it is malformed it stays null and only
						// the download path would use it.
						url = new URL(MainActivity.URL_FILE + "/" + Session.getInstance().getSchoolId() + "/"
								+ "message/" + object.getLong("id") + ".amr");

					} catch (MalformedURLException e) {
						e.printStackTrace();
					}

					File file = new File(Helper.getPath("message", object.getLong("id") + ".amr"));

					// A cached copy from an earlier download is played directly, otherwise the
					// file is downloaded to the same path and played when done.
					if (file.exists()) {
						play(getContext(), file);

					} else {
						new DownloadAsyncTask(file, new DownloadAsyncTask.DownloadListener() {
							@Override
							public void downloaded(File file) {
								play(getContext(), file);
							}
						}).execute(url);
					}
				}
			});

			break;
		}

		holder.timeText.setText(DateUtils.format(object.getLong("timeSend"), "MM月dd日 HH:mm:ss"));

		return convertView;
	}

	/**
	 * Creates a player for the local file and releases it when playback finishes, so each tap gets
	 * its own player.
	 */
	private void play(Context context, File file) {
		MediaPlayer mediaPlayer = MediaPlayer.create(context, Uri.fromFile(file));
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		mediaPlayer.start();
	}

	/**
	 * Caches the row's child views in the view tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
		public TextView nameText;
		public TextView timeGroupText;
		public TextView timeText;
		public boolean from;
		public ImageView image;
		public ImageView descriptionImage;
		public TextView descriptionText;
		public Button descriptionButton;
	}
}
