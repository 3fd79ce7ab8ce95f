package cn.com.ralveren.child.module;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.AuthorizedCallback;
import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableListFragment;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.component.CaptureImageActivity;
import cn.com.ralveren.child.module.weibo.WeiboAdapter;
import cn.com.ralveren.child.util.JSONUtils;
import cn.com.ralveren.child.util.UIUtils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主页，用于用户信息相关操作
 * 
 */
public class HomeFragment extends RefreshableListFragment {
	
	public static final int CONSULT_DOC_CAMERA = 1001;
	
	public static final int CONSULT_DOC_PICTURE = 1000;
	
	private static final int PERSON_IMAGE_W = 800;

	private static final int PERSON_IMAGE_H = 800;
	
	/**
	 * Request codes for CaptureImageActivity. onActivityResult picks the upload path from them.
	 */
	private static final int CAPTURE_IMAGE = 1;
	
	private static final int CAPTURE_BACKGROUND = 2;
	
	private static final int CAPTURE_PARENTS = 3;

	private static final String NAME = "home";
	
	private AbstractAdapter adapter;
	
	private ImageView image = null;
	
	private TextView backgroundChangeText = null;
	
	private DisplayImageOptions backgroundImageOptions;
	
	private TextView nameText;
	
	private ImageView messageImage;
	
	private ImageView homeRemindImage;
	
	private ImageView callImage;
	
	private LinearLayout controlLayout;
	
	private LinearLayout parentsLayout;
	
	private View backgroundImage = null;

	private long userId;
	
	private ListView parentsList;
	
	private ParentsAdapter parentsAdapter = null;
	
	private ListView weiboList;
	
	/**
	 * Assumes the fragment is attached to a MainActivity; otherwise the cast fails.
	 */
	public MainActivity getMainActivity() {
		return (MainActivity) super.getActivity();
	}

	private Handler handler;
	
	@Override
	public Handler getHandler() {
		return handler;
	}

	@Override
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Starts the 800x800 capture for a parent picture. The upload in onActivityResult uses the
	 * signed-in user's id.
	 */
	public void captureParents(Context context, Long parentsId) {
		Intent intent = new Intent(context, CaptureImageActivity.class);
		intent.putExtra("w", PERSON_IMAGE_W);
		intent.putExtra("h", PERSON_IMAGE_H);
		intent.putExtra("custom", true);
		intent.putExtra("module", NAME);
		startActivityForResult(intent, CAPTURE_PARENTS);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		backgroundImageOptions = Helper.getDisplayImageOptionsInstance(R.drawable.home_background);
		
		backgroundImage = view.findViewById(R.id.home_background);
		backgroundChangeText = (TextView) view.findViewById(R.id.home_background_change);
		backgroundChangeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		controlLayout = (LinearLayout) view.findViewById(R.id.home_control);
		
		callImage = (ImageView) view.findViewById(R.id.home_call);
		callImage.setVisibility(View.GONE);
		messageImage = (ImageView) view.findViewById(R.id.home_message);
		
		ImageView broadcastImage = (ImageView) view.findViewById(R.id.home_broadcast);
		broadcastImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getMainActivity().selectItem(R.string.broadcast);
			}
		});
		
		ImageView weiboImage = (ImageView) view.findViewById(R.id.home_weibo);
		weiboImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getMainActivity().selectItem(R.string.weibo);
			}
		});
		
		image = (ImageView) view.findViewById(R.id.home_image);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), CaptureImageActivity.class);
				intent.putExtra("w", PERSON_IMAGE_W);
				intent.putExtra("h", PERSON_IMAGE_H);
				intent.putExtra("custom", true);
				intent.putExtra("module", NAME);
				intent.putExtra("num", 1);
				startActivityForResult(intent, CAPTURE_IMAGE);
			}
		});
		
		parentsLayout = (LinearLayout) view.findViewById(R.id.home_parents_layout);
		parentsList = (ListView) view.findViewById(R.id.home_parents);
		// Kept in a field because the unread count and the parents list are pushed into it later.
		parentsList.setAdapter(parentsAdapter = new ParentsAdapter(this, view.getContext()));
		
		nameText = (TextView) view.findViewById(R.id.home_name);
		
		homeRemindImage = (ImageView) view.findViewById(R.id.home_remind);
		homeRemindImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(v.getContext(), "暂未开放此功能", Toast.LENGTH_SHORT).show();
			}
		});
		
		weiboList = (ListView) view.findViewById(R.id.home_weibo_list);
		weiboList.setAdapter(getAdapter());
		
		// The weibo ListView sits inside this scroll view. Pulling down reloads, and pulling up
		// calls refreshMore.
		listView = (PullToRefreshScrollView) view.findViewById(R.id.home_listview);
		listView.setMode(PullToRefreshBase.Mode.BOTH);

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtils.formatDateTime(refreshView.getContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
				refresh();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtils.formatDateTime(refreshView.getContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
				refreshMore();
			}
		});
		
		return view;
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 1, not RESULT_OK, marks a finished capture. data must then carry the picture
		// as a File under "file".
		if (resultCode == 1) {
			final File file = (File) data.getSerializableExtra("file");
			Map<String, List<File>> fileMap = new HashMap<String, List<File>>();
			fileMap.put("image", Arrays.asList(new File[] { file }));
			long id = 0;
			String url = null;
			switch (requestCode) {
			case CAPTURE_IMAGE:
				// Parents upload to their student's record, so the id is parsed from the student
				// id string; others use their own authed id. For example, student id "57" gives
				// student/57/image.
				if (Session.getInstance().isParents()) {
					id = Long.parseLong(Session.getInstance().getStudentId());
				} else {
					id = Session.getInstance().getAuthedId();
				}
				if (Session.getInstance().isParents()) {
					url = "student/" + id + "/image";
				} else {
					url = "teacher/" + id + "/image";
				}
				break;
			case CAPTURE_BACKGROUND:
				if (Session.getInstance().isParents()) {
					id = Long.parseLong(Session.getInstance().getStudentId());
				} else {
					id = Session.getInstance().getAuthedId();
				}
				if (Session.getInstance().isParents()) {
					url = "student/" + id + "/background";
				} else {
					url = "teacher/" + id + "/background";
				}
				break;
			case CAPTURE_PARENTS:
				id = Session.getInstance().getAuthedId();
				url = "parents/" + id + "/image";
				break;
			}
			// The picture is sent under the key "image", together with an "id" parameter.
			new HttpAsyncTask(HttpAsyncTask.PUT, new StringBuilder().append(MainActivity.URL_REST).append("/").append(url).toString(), new HttpAsyncTask.Callback() {
				@Override
				public void execute(HttpAsyncTask.Response response) {
					// Both 200 and 204 count as success. Only then is the local file shown, so a
					// failed upload leaves the old picture in place.
					if (response.code == 200 || response.code == 204) {
						if (requestCode == CAPTURE_IMAGE) {
							ImageLoader.getInstance().displayImage(Uri.fromFile(file).toString(), image);
						} else if (requestCode == CAPTURE_BACKGROUND) {
							ImageLoader.getInstance().loadImage(Uri.fromFile(file).toString(), backgroundImageOptions, new SimpleImageLoadingListener() {
								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									super.onLoadingComplete(imageUri, view, loadedImage);
									if (Build.VERSION.SDK_INT < 16) {
										backgroundImage.setBackgroundDrawable(new BitmapDrawable(Resources.getSystem(), loadedImage));
									}
								}

								@Override
								public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
									super.onLoadingFailed(imageUri, view, failReason);
									// If the local file cannot be loaded, the default background
									// is restored.
									backgroundImage.setBackgroundResource(R.drawable.home_background);
								}
							});
						} else if (requestCode == CAPTURE_PARENTS) {
							parentsAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(image.getContext(), "保存头像失败", Toast.LENGTH_SHORT).show();
					}
				}
			})
			.setFileMap(fileMap)
			.execute("id", Long.toString(id));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Anonymous users are sent straight to the school's anonymous page instead of home.
		if (Session.getInstance().isAnonymous()) {
			this.getMainActivity().selectItem(MainActivity.school.getAnonymousFragmentId());
		}
	}
	
	@Override
	public void refresh() {
		// Nothing is loaded for anonymous sessions. Teachers are keyed by their own id and see the
		// control bar; everyone else is keyed by the student id and sees the parents section.
		if (!Session.getInstance().isAnonymous()) {
			if (Session.getInstance().isTeacher()) {
				userId = Session.getInstance().getAuthedId();
				controlLayout.setVisibility(View.VISIBLE);
				parentsLayout.setVisibility(View.GONE);
			} else {
				userId = Long.parseLong(Session.getInstance().getStudentId());
				controlLayout.setVisibility(View.GONE);
				parentsLayout.setVisibility(View.VISIBLE);
			}
			image.setClickable(true);
			if (Session.getInstance().isTeacher()) {
				if (MainActivity.school.isMessageAvailable()) {
					messageImage.setVisibility(View.VISIBLE);
				} else {
					messageImage.setVisibility(View.GONE);
				}
			} else {
				messageImage.setVisibility(View.GONE);
			}
			// The listener is set even when the button is hidden. It is only reachable for
			// teachers at schools with messaging.
			messageImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(v.getContext(), MessageSessionActivity.class);
					v.getContext().startActivity(intent);
				}
			});
			// The profile, unread count and parents list are requested only after the weibo page
			// has loaded and been passed to ok.
			super.refresh(new AuthorizedCallback(this, listView) {
				@Override
				public void logined(String content) {
					// false marks a first-page load, not a load-more.
					HomeFragment.this.ok(content, false);
					new HttpAsyncTask(new StringBuilder().append(MainActivity.URL_REST).append("/").append(Session.getInstance().isTeacher() ? "teacher/" + userId : "student/" + userId).toString(), new AuthorizedCallback(HomeFragment.this, HomeFragment.this.listView) {
						@Override
						public void logined(String content) {
							JSONullableObject object = new JSONullableObject(content);
							nameText.setText(object.getString("name"));
							long updateTime = object.getLong("updateTime");
							Helper.displayImage(image, Session.getInstance().isTeacher() ? "teacher" : "student", object.getLong("id"), updateTime);
							// updateTime goes into the query, so a changed profile gives a new
							// URL. For example, school 5, teacher 42 and time 123 give
							// URL_FILE/5/teacher/42_background.png?time=123.
							ImageLoader.getInstance().loadImage(new StringBuilder().append(MainActivity.URL_FILE).append("/").append(Session.getInstance().getSchoolId()).append("/").append(Session.getInstance().isTeacher() ? "teacher" : "student").append("/").append(object.getLong("id")).append("_background.png?time=").append(updateTime).toString(), backgroundImageOptions, new SimpleImageLoadingListener() {
								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									super.onLoadingComplete(imageUri, view, loadedImage);
									if (Build.VERSION.SDK_INT < 16) {
										backgroundImage.setBackgroundDrawable(new BitmapDrawable(Resources.getSystem(), loadedImage));
									}
								}
							});
						}
					})
					.execute();

					new HttpAsyncTask(new StringBuilder().append(MainActivity.URL_REST).append("/message/unreaded").toString(), new AuthorizedCallback(HomeFragment.this, HomeFragment.this.listView) {
						@Override
						public void logined(String content) {
							// The body must be a plain integer, or parseInt throws. Any count
							// above 0 lights the message icon and is also passed to the parents
							// list.
							int unreaded = Integer.parseInt(content);
							if (unreaded > 0) {
								messageImage.setImageResource(R.drawable.home_message_on);
							} else {
								messageImage.setImageResource(R.drawable.home_message);
							}
							parentsAdapter.setUnreaded(unreaded);
							parentsAdapter.notifyDataSetChanged();
						}
					})
					.execute();
					
					if (Session.getInstance().isParents()) {
						// Only the first 10 parents of the student are fetched. Errors are printed
						// and the list is left as it was.
						new HttpAsyncTask(new StringBuilder().append(MainActivity.URL_REST).append("/parents?page=0&rows=10&studentId=").append(userId).toString(), new HttpAsyncTask.Callback() {
							@Override
							public void execute(HttpAsyncTask.Response response) {
								if (response != null && response.code == 200) {
									try {
										parentsAdapter.setList(JSONUtils.nullableList(response.content));
										parentsAdapter.notifyDataSetChanged();
										UIUtils.setListViewHeightBasedOnChildren(parentsList);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}).execute();
					} else {
						// Non-parents get an empty parents list, and its height is recalculated.
						parentsAdapter.setList(null);
						parentsAdapter.notifyDataSetChanged();
						UIUtils.setListViewHeightBasedOnChildren(parentsList);
					}
				}
			});
		}
	}
	
	@Override
	protected void ok(String response, boolean more) {
		super.ok(response, more);
		// The ListView is nested in a scroll view, so its height is reset after every load to show
		// all rows.
		UIUtils.setListViewHeightBasedOnChildren(weiboList);
	}

	@Override
	protected int getTitleId() {
		return R.string.home;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_home;
	}

	@Override
	public AbstractAdapter getAdapter() {
		if (adapter == null) {
			adapter = new WeiboAdapter(this.getActivity());
		}
		return adapter;
	}

	@Override
	protected int getListId() {
		return 0;
	}

	@Override
	protected String url() {
		// The feed is limited to the signed-in user's class.
		return "/weibo?classesId=" + Session.getInstance().getClassesId();
	}
	
}
