/*
 * Shows four pages of Details lists in a ViewPager, with a tab header whose children map by index
 * to pages and a single indicator view that is moved into the selected tab. Pages 0, 2 and 3 get
 * twelve generated sample entries each, while page 1 starts empty. Page 1 is filled through
 * ListAppdataOperate when it is selected with a linked session, or after configEnd succeeds with
 * flag 18. Responses with flag 8 are handed back to that operate. Tapping a page-1 entry opens
 * CloudFileDetailActivity, and finish returns to EntryActivity when the screen was not opened from
 * there.
 */
package com.galnovik.android.melridex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.base.BaseAuthenticateActivity;
import com.galnovik.android.melridex.adapter.NewsAdapter;
import com.galnovik.android.melridex.adapter.NewsPagerAdapter;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.interf.EntryAppdataCallback;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.model.DeviceInfo;
import com.galnovik.android.melridex.operate.list.ListAppdataOperate;
import com.melridex.client.common.Utils;
import com.melridex.client.exception.MelridexServerException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CloudAppdataActivity extends BaseAuthenticateActivity implements
		ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener,EntryAppdataCallback {

	private ViewPager pager;
	private NewsPagerAdapter newsPageAdapter;
	private View pageIndicator;
	private ViewGroup tabHeader;
	private List<View> tabHeaderViews;
	/**
	 * Initial page from the intent. It is not updated when the user changes page, so configEnd
	 * always lists the folder for the starting page.
	 */
	private int selectItemIndex = 0;
	/**
	 * Time of the last flag-8 response, set whether or not that response succeeded.
	 */
	private long lastUpdated = 0;
	/**
	 * Created lazily by whichever of onPageSelected or configEnd first needs it.
	 */
	ListAppdataOperate lOperate;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.lw_activity_appdata);
		pageIndicator = findViewById(R.id.pageIndicator);
		pager = (ViewPager) findViewById(R.id.pager);
		tabHeader = (ViewGroup) findViewById(R.id.tabHeader);

		// Defaults to -1 when the extra is absent, which leaves the first page showing; the range
		// check in initViewPager ignores out-of-range values.
		selectItemIndex = getIntent().getIntExtra("isAppdata", -1);

		initTab();

		initViewPager();
	}

	private void initTab() {

		tabHeaderViews = new ArrayList<View>();
		// The indicator's tag holds the index of the tab it sits in; selected compares against it
		// to decide whether to move the indicator.
		pageIndicator.setTag(0);
		for (int i = 0; i < tabHeader.getChildCount(); i++) {
			View v = tabHeader.getChildAt(i);
			// Each tab's tag holds its position, which selected later uses as the page index.
			v.setTag(i);
			v.setOnClickListener(onTabClicked);
			tabHeaderViews.add(tabHeader.getChildAt(i));
		}
		// Selects the first tab. This runs before the pager has an adapter; the page requested by
		// the intent is applied afterwards in initViewPager.
		selected(tabHeaderViews.get(0), false);
	}

	private View.OnClickListener onTabClicked = new View.OnClickListener() {
		public void onClick(View v) {
			selected(v, false);
		}
	};

	private void initViewPager() {
		List<NewsAdapter> datas = new ArrayList<NewsAdapter>();
		// Four pages, matching the upper bound checked against selectItemIndex below.
		for (int i = 0; i < 4; i++) {
			// 测试向应用数据添加一笔数据
			List<Details> details = new ArrayList<Details>();
			if (i != 1) {
				for (int j = 0; j < 12; j++) {
					// For j = 0 this builds the path "/2013年2月档案" with the second argument
					// "2013-2"; each step raises the month number by one.
					Details temp = new Details("/2013年" + (j + 2) + "月档案",
							"2013-" + (j + 2));
					temp.setNameByPath();
					temp.setModifyTime(new Date().getTime());
					details.add(temp);
				}
				datas.add(new NewsAdapter(this, details));
			} else {
				datas.add(new NewsAdapter(this, details));
			}
		}

		newsPageAdapter = new NewsPagerAdapter(this, datas);
		newsPageAdapter.setOnItemClickListener(this);
		// The limit equals the page count, so every page stays built while the pager is shown.
		pager.setOffscreenPageLimit(datas.size());
		pager.setAdapter(newsPageAdapter);

		pager.setOnPageChangeListener(this);

		if (selectItemIndex >= 0 && selectItemIndex < 4) {
			pager.setCurrentItem(selectItemIndex);
		}
	}

	/**
	 * 选中一个标签，必要时切换到对应的page
	 * 
	 * @param v 被选中的标签
	 * @param fromPager 是否由pager切换触发
	 */
	private void selected(View v, Boolean fromPager) {
		v.setSelected(true);

		// Index by position in the header; selected assumes it matches the tag set in initTab.
		int index = tabHeader.indexOfChild(v);
		int pageIndicatorIndex = (Integer) pageIndicator.getTag();
		// Reparents the indicator only when it is not already in this tab, so v must be a
		// ViewGroup.
		if (pageIndicatorIndex != index) {
			ViewGroup parent = (ViewGroup) pageIndicator.getParent();
			parent.removeView(pageIndicator);
			((ViewGroup) v).addView(pageIndicator);
			pageIndicator.setTag(index);
		}

		for (int i = 0; i < tabHeader.getChildCount(); i++) {
			if (index != i) {
				tabHeader.getChildAt(i).setSelected(false);
			}
		}
		// When a page change triggered this call, the pager is already on the right page, so only
		// the tab state is updated.
		if (!fromPager) {
			pager.setCurrentItem((int) (v.getTag()));
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	//设置pager view被选中时调用
	@Override
	public void onPageSelected(int arg0) {
		// 显示相应的标签状态
		View v = tabHeaderViews.get(arg0);
		selected(v, true);

		// Only page 1 loads from the server, and only with a linked session. A new listing request
		// is sent each time that page is selected; the folder is the root plus Utils.flag2Type(2).
		if (arg0 == 1 && MelridexContext.mApi != null
				&& MelridexContext.mApi.getSession().isLinked()) {
			if(lOperate == null){
				lOperate = new ListAppdataOperate(this, this);
			}
			// 加载应用数据目录
			List<Details> details = new ArrayList<Details>();
			String root = "/应用数据/";
			String path = Utils.flag2Type(arg0+1);
			path = root + path;
			Details temp = new Details(path, path);
			details.add(temp);
			lOperate.doListAppdata(details);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
		// Only entries on page 1 open the detail screen; clicks on the other pages are ignored.
		int select = pager.getCurrentItem();
		// 跳转至应用数据详细页面
		if (select == 1) {
			// The entry is taken from the current page's adapter by clicked position and passed on
			// as a one-element list.
			NewsAdapter adapter = newsPageAdapter.getItem(select);
			Details item = adapter.getItem(index);
			List<Details> files = new ArrayList<Details>();
			files.add(item);
			// 跳转至应用数据详细页面Activity，点击条目是指的是文件夹
			Intent it = new Intent(this, CloudFileDetailActivity.class);
			// 选中的应用数据文件
			it.putExtra("files", (ArrayList<Details>) files);
			startActivity(it);
		}
	}

	/**
	 * Callback methods from EntryAppdataCallback; this activity is passed to ListAppdataOperate as
	 * that callback.
	 */
	@Override
	public PagerAdapter getAdapter() {
		return newsPageAdapter;
	}

	@Override
	public void notifyView() {
		newsPageAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onResponse(int flag, Bundle params, boolean success,
			String msg, Object obj, MelridexServerException sse) {
		switch (flag) {
		// Flag 8 is the listing response. lOperate is non-null here because it is created before
		// any listing request this class sends. All flags still reach super.onResponse afterwards.
		case 8:
			lOperate.onResponse(flag, params, success, msg, obj, sse);
			lastUpdated = new Date().getTime();
			break;
		default:
			break;
		}
		super.onResponse(flag, params, success, msg, obj, sse);
	}

	@Override
	protected void configEnd(boolean success, DeviceInfo user,
			MelridexServerException sse) {
		super.configEnd(success, user, sse);
		// Uses the inherited flag. With no intent extra selectItemIndex is -1, so flag2Type
		// receives 0.
		if (success && flag == 18) {
			if(lOperate == null){
				lOperate = new ListAppdataOperate(this, this);
			}
			// 加载应用数据目录
			List<Details> details = new ArrayList<Details>();
			String root = "/应用数据/";
			String path = Utils.flag2Type(selectItemIndex+1);
			path = root + path;
			Details temp = new Details(path, path);
			details.add(temp);
			lOperate.doListAppdata(details);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Setting fromEntry to true before finish() means the EntryActivity redirect in finish is
		// skipped on back. Every key event, not only back, is reported as consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (fromEntry) {
				// 恢复finished标记为原始值
				finished = false;
			} else {
				finished = true;
			}
			// 表记录新的从简蜜云入口调入的状态
			fromEntry = true;
			finish();
		}
		return true;
	}
	
	@Override
	public void finish() {
		// Redirects only when the screen was not opened from the entry and userid is non-empty.
		// Setting fromEntry afterwards keeps a repeated finish from launching EntryActivity twice.
		if (!fromEntry && null != userid && !"".equalsIgnoreCase(userid)) {
			// 转入简蜜云入口画面
			Intent it = new Intent(this, EntryActivity.class);
			// 将编号传递给简蜜云入口
			it.putExtra("userid", userid);
			it.putExtra("userType", MelridexContext.userType);
			startActivity(it);
			fromEntry = true;
		}
		super.finish();
	}

}
