/*
 * Shows the profile of a student or teacher chosen by the intent extras "type" and "id". The
 * screen holds a header with name, avatar, background image and call and message icons, a parents
 * list for students, and a paged weibo feed inside a pull-to-refresh scroll view. The refresh
 * method resets the page counter and loads the first feed page. From inside that request's logined
 * callback it then starts the person-details request and, for students, the parents request.
 * Pulling up calls refreshMore, which asks for the next page, and ok either replaces or appends to
 * the feed adapter's list. The getUrl method joins the path from url() with the page in num and
 * the page size from row().
 */
package cn.com.ralveren.child.module;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.AuthorizedCallback;
import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableActivity;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.module.weibo.WeiboAdapter;
import cn.com.ralveren.child.util.JSONUtils;
import cn.com.ralveren.child.util.UIUtils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

public class PersonActivity extends RefreshableActivity {
	public static final int CONSULT_DOC_PICTURE = 1000;
	public static final int CONSULT_DOC_CAMERA = 1001;
	
	private PullToRefreshBase listView;
	private Handler handler;
	private ImageView image = null;
	private TextView nameText;
	private TextView backgroundChangeText = null;
	private View backgroundImage = null;
	private DisplayImageOptions backgroundImageOptions;	
	private TextView moreText;
	private LinearLayout parentsLayout;
	private ListView parentsList;
	private ListView weiboList;
	/**
	 * Built with a null fragment, so its rows never show the self layout and never wire avatar
	 * capture.
	 */
	private ParentsAdapter parentsAdapter = null;
	private AbstractAdapter adapter;
	
	private ImageView callImage;
	private ImageView messageImage;
	private ImageView broadcastImage;
	private ImageView weiboImage;
	
	private ImageView homeRemindImage;
	private Long parentsId;
	private int type = 0;		// 1: student, otherwise teacher

	@Override
	public Handler getHandler() {
		return this.handler;
	}
	@Override
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	@Override
	protected int getTitleId() {
		return R.string.person;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		backgroundImageOptions = Helper.getDisplayImageOptionsInstance(R.drawable.home_background);
		backgroundImage = findViewById(R.id.home_background);
		
		backgroundChangeText = (TextView) findViewById(R.id.home_background_change);
		backgroundChangeText.setVisibility(View.GONE);
		
		callImage = (ImageView) findViewById(R.id.home_call);
		messageImage = (ImageView) findViewById(R.id.home_message);
		broadcastImage = (ImageView) findViewById(R.id.home_broadcast);
		broadcastImage.setVisibility(View.INVISIBLE);
		weiboImage = (ImageView)findViewById(R.id.home_weibo);
		weiboImage.setVisibility(View.INVISIBLE);
		
		image = (ImageView) findViewById(R.id.home_image);
		parentsLayout = (LinearLayout) findViewById(R.id.home_parents_layout);
		parentsList = (ListView) findViewById(R.id.home_parents);
		// The reference is kept so the parents request in refresh can swap in its data later.
		parentsList.setAdapter(parentsAdapter = new ParentsAdapter(null, PersonActivity.this));
		
		nameText = (TextView) findViewById(R.id.home_name);
		homeRemindImage = (ImageView) findViewById(R.id.home_remind);
		homeRemindImage.setVisibility(View.INVISIBLE);
		weiboList = (ListView) findViewById(R.id.home_weibo_list);
		// The weibo adapter is created lazily by getAdapter, and ok later fills that same
		// instance.
		weiboList.setAdapter(getAdapter());
		
		listView = (PullToRefreshScrollView) findViewById(R.id.home_listview);
		// BOTH mode means a pull down reloads from page zero and a pull up fetches the next page.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtils.formatDateTime(refreshView.getContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL));
				refresh();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtils.formatDateTime(refreshView.getContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL));
				refreshMore();
			}
		});
		// The first load happens at once, without waiting for a pull.
		refresh();
	}

	private long personId;
	
	/**
	 * Zero-based page index that refresh resets, refreshMore advances and getUrl reads.
	 */
	protected long num = 0;
	@Override
	public void refresh() {
		num = 0;
		// The extras are read again on every refresh, and a missing type defaults to 0.
		type = this.getIntent().getIntExtra("type", 0);
		personId = this.getIntent().getLongExtra("id", 0);
		// Type 0 shows call and message icons according to session settings and hides parents; any
		// other type hides both icons and shows the parents section.
		if (type == 0) {
			callImage.setVisibility(Session.getInstance().isMobileVisible(type) ? View.VISIBLE : View.GONE);
			messageImage.setVisibility(Session.getInstance().isMessageAvailable(type) ? View.VISIBLE : View.GONE);
			parentsLayout.setVisibility(View.GONE);
		} else {
			callImage.setVisibility(View.GONE);
			messageImage.setVisibility(View.GONE);
			parentsLayout.setVisibility(View.VISIBLE);
		}

		// The details and parents requests are started only from this callback's logined method,
		// so they run after the first feed page has been handled.
		new HttpAsyncTask(getUrl(url()), 
				new AuthorizedCallback(PersonActivity.this, listView) {
					@Override
					public void logined(String content) {
						PersonActivity.this.ok(content, false);
						// Type 1 with personId 7 requests URL_REST followed by "/student/7"; any
						// other type uses the teacher path.
						new HttpAsyncTask(MainActivity.URL_REST + "/" + (type == 1 ? "student/" + personId : "teacher/" + personId), 
								new AuthorizedCallback(PersonActivity.this, listView) {
									@Override
									public void logined(String content) {
										final JSONullableObject object = new JSONullableObject(content);
										nameText.setText(object.getString("name"));

										// The listeners are set again on each refresh and capture
										// the newly loaded object, so name and mobile stay
										// current.
										messageImage.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent intent = new Intent(PersonActivity.this, MessageActivity.class);
												intent.putExtra("userType", type);
												intent.putExtra("userId", personId);
												intent.putExtra("userName", object.getString("name"));
												PersonActivity.this.startActivity(intent);
											}
										});
										callImage.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + object.getString("mobile")));
												startActivity(intent);
											}
										});
										// The updateTime value goes into the image URLs, so a
										// changed timestamp yields a new URL and the picture is
										// loaded again instead of reused.
										long time = object.getLong("updateTime");
										Helper.displayImage(image, type == 1 ? "student" : "teacher", object.getLong("id"), time);
										// School 3, a teacher with id 5 and time 100 give URL_FILE
										// followed by "/3/teacher/5_background.png?time=100".
										ImageLoader.getInstance().loadImage(MainActivity.URL_FILE + "/" + Session.getInstance().getSchoolId() + "/" + (type == 1 ? "student" : "teacher") + "/" + object.getLong("id") + "_background.png?time=" + time, backgroundImageOptions, new SimpleImageLoadingListener(){
											@Override
											public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
												super.onLoadingComplete(imageUri, view, loadedImage);
												// The loaded background is applied below API 16 through
												// setBackgroundDrawable, and from 16 on through setBackground.
												if (Build.VERSION.SDK_INT < 16) {
													backgroundImage.setBackgroundDrawable(new BitmapDrawable(Resources.getSystem(), loadedImage));
												} else {
													backgroundImage.setBackground(new BitmapDrawable(Resources.getSystem(), loadedImage));
												}
											}
										});
									}
								}).execute();
						if (type == 1) {
							// Only the first 10 parents are fetched, and this list has no paging.
							new HttpAsyncTask(MainActivity.URL_REST + "/parents?page=" + 0 + "&rows=" + 10 + "&studentId=" + personId, 
									new HttpAsyncTask.Callback() {
										@Override
										public void execute(HttpAsyncTask.Response response) {
											// A failed or non-200 response leaves whatever parents
											// list was shown before.
											if (response != null && response.code == 200) {
												try {
													List<JSONullableObject> list = JSONUtils.nullableList(response.content);
													parentsAdapter.setList(list);
													parentsAdapter.notifyDataSetChanged();
													// The list height is computed again from its rows
													// after the data changes.
													UIUtils.setListViewHeightBasedOnChildren(parentsList);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										}
									}).execute();
						} else {
							// For non-student types the parents list is cleared, so a teacher
							// profile shows no parents left over from earlier data.
							parentsAdapter.setList(null);
							parentsAdapter.notifyDataSetChanged();
							UIUtils.setListViewHeightBasedOnChildren(parentsList);
						}
					}
				}).execute();
	}
	
	/**
	 * Page size used by getUrl for feed requests.
	 */
	protected long row() {
		return 10;
	}
	
	/**
	 * The page counter goes up before the request is sent, so the next pull asks for the following
	 * page even if this one fails.
	 */
	public void refreshMore() {
		num++;
		new HttpAsyncTask(getUrl(url()), 
				new AuthorizedCallback(PersonActivity.this, listView) {
					@Override
					public void logined(String content) {
						PersonActivity.this.ok(content, true);
					}
				}).execute();
	}

	@Override
	protected void ok(String content, boolean append) {
		// The pull indicator is stopped before the list is parsed, so it ends even if the content
		// cannot be used.
		if (listView != null) {
			listView.onRefreshComplete();
		}
		List<JSONullableObject> list = JSONUtils.nullableList(content);
		List<JSONullableObject> data = getAdapter().getList();
		// An empty adapter or a non-append call replaces the list; an append adds to the existing
		// list in place, so 10 items plus a second page of 10 gives 20.
		if (data == null) {
			getAdapter().setList(list);
		} else {
			if (append) {
				data.addAll(list);
			} else {
				getAdapter().setList(list);
			}
		}
		getAdapter().notifyDataSetChanged();
		// The weibo list's height is computed again so every row is laid out after the change.
		UIUtils.setListViewHeightBasedOnChildren(weiboList);
	}

	public AbstractAdapter getAdapter() {
		if (adapter == null) {
			adapter = new WeiboAdapter(PersonActivity.this);
		}
		return adapter;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_person;
	}
	/**
	 * A path without a question mark gets "?page=", and one that has one gets "&page=":
	 * "/weibo?classesId=4&teacherId=9" on page 0 becomes that path plus "&page=0&rows=10".
	 */
	protected String getUrl(String url) {
		return url.indexOf('?') == -1 ? 
				MainActivity.URL_REST + url + "?page=" + num + "&rows=" + row() :
				MainActivity.URL_REST + url + "&page=" + num + "&rows=" + row();
	}
	 
	
	/**
	 * The class filter comes from the session's class id, and the person filter is studentId for
	 * type 1 and teacherId for any other type.
	 */
	protected String url() {
		return "/weibo?classesId=" + Session.getInstance().getClassesId() + "&" + 
				(type == 1 ? "studentId=" + personId : "teacherId=" + personId);
	}
	
}
