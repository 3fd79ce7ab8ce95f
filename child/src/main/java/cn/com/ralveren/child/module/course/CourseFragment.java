/*
 * Hosts a two-tab header that switches between a curriculum fragment (tab 0) and an elective
 * fragment (tab 1) inside R.id.main_fragment. onCreateView binds the tab views into the shared
 * TopViewItem arrays, then selects tab 0. setTabSelection resets both tabs' styling and hides
 * every child already created. It then styles the chosen tab and either adds a newly created child
 * or shows the existing one, all in one transaction. refresh forwards to whichever children exist,
 * since this fragment loads nothing itself.
 */
package cn.com.ralveren.child.module.course;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableFragment;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.module.curriculum.CurriculumFragment;
import cn.com.ralveren.child.module.elective.ElectiveChooseActivity;
import cn.com.ralveren.child.module.elective.ElectiveFragment;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CourseFragment extends RefreshableFragment implements View.OnClickListener {
	private RelativeLayout headLayout;
	private ImageView curriculumImage;

	/**
	 * Shared singleton holding parallel per-tab arrays; index 0 is the curriculum tab, 1 the
	 * elective tab.
	 */
	private CourseFragment.TopViewItem item;

	/**
	 * Maps tab index to its child fragment, filled lazily the first time each tab is selected.
	 */
	private Map<Integer, RefreshableFragment> fragmentMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_course, container, false);

		// 头布局
		headLayout = (RelativeLayout) view.findViewById(R.id.course_head);
		TextView title = (TextView) view.findViewById(R.id.head_title);
		// A title id of 0 would give empty text; here getTitleId returns R.string.curriculum.
		title.setText(getTitleId() == 0 ? "" : this.getResources().getString(getTitleId()));
		ImageView open = (ImageView) view.findViewById(R.id.open_drawer);
		open.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((MainActivity) v.getContext()).menu.showMenu();
			}
		});
		// initViews must run before setTabSelection, which reads item.texts and item.images for
		// both tabs.
		item = TopViewItem.getInstance();
		this.initViews(view);
		// Created before setTabSelection(0), which reads and fills it.
		fragmentMap = new HashMap<Integer, RefreshableFragment>();
		// 选课不可用或教师登录时隐藏切换栏，只显示标题

		if (!MainActivity.school.isElectiveAvailable() || Session.getInstance().isTeacher()) {
			(view.findViewById(R.id.head_change)).setVisibility(View.GONE);
			// With the switch bar gone, the plain title also opens the drawer menu, like the open
			// icon.
			title.setVisibility(View.VISIBLE);
			title.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((MainActivity) v.getContext()).menu.showMenu();
				}
			});
		}
		// Tab 0 is always created first, so fragmentMap keys stay contiguous from 0, which
		// hideFragments depends on.
		setTabSelection(0);

		return view;

	}

	private void initViews(View v) {
		curriculumImage = (ImageView) v.findViewById(R.id.course_curriculum);
		ImageView electiveImage = (ImageView) v.findViewById(R.id.course_elective);
		
		// The elective header image opens the chooser directly; the curriculum image gets its
		// listener only once a CurriculumFragment is created in setTabSelection.
		electiveImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(v.getContext(), ElectiveChooseActivity.class);
				startActivity(i);
			}
		});

		// Index i links linears_id[i], images_id[i] and texts_id[i]. Each call overwrites the
		// singleton's arrays, so they refer to the most recently inflated view.
		for (int i = 0; i < item.itemNum; i++) {
			item.linears[i] = (LinearLayout) v.findViewById(item.linears_id[i]);
			item.linears[i].setOnClickListener(this);
			item.images[i] = (ImageView) v.findViewById(item.images_id[i]);
			item.texts[i] = (TextView) v.findViewById(item.texts_id[i]);
		}
	}

	@Override
	public void onClick(View v) {

		// Maps the clicked layout's id back to its tab index.
		for (int i = 0; i < item.linears_id.length; i++) {
			if (v.getId() == item.linears_id[i]) {
				setTabSelection(i);
			}
		}
	}

	private void setTabSelection(int index) {

		// Both tabs are reset first, so only the chosen one ends up styled as selected.
		clearSelection();
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// Every existing child is hidden before the chosen one is added or shown, so one child is
		// visible at a time.
		hideFragments(transaction);
		item.texts[index].setTextColor(getResources().getColor(R.color.top_text_selected));
		if (index == 0) {
			item.texts[index].setBackgroundDrawable(getResources().getDrawable(R.drawable.head_text_selected_left));
			item.images[index].setVisibility(View.VISIBLE);
			headLayout.setBackgroundColor(getResources().getColor(R.color.white));

		}
		if (index == 1) {
			item.texts[index].setBackgroundDrawable(getResources().getDrawable(R.drawable.head_text_selected_right));
			headLayout.setBackgroundColor(getResources().getColor(R.color.head_bg));

			// 仅在选课时间内显示选课按钮
			Date now = new Date();
			Session session = Session.getInstance();
			Date electiveBegin = session.getGlobal().getDate("elective.begin");
			Date electiveEnd = session.getGlobal().getDate("elective.end");

			// Both bounds are strict: at exactly elective.begin or elective.end the button stays
			// invisible.
			if (now.after(electiveBegin) && now.before(electiveEnd)) {
				item.images[index].setVisibility(View.VISIBLE);
			} else {
				item.images[index].setVisibility(View.INVISIBLE);
			}

		}

		// Later selections reuse the stored instance via show, so a child keeps its state across
		// tab switches.
		if (fragmentMap.get(index) == null) {
			if (index == 0) {
				CurriculumFragment cf = new CurriculumFragment();
				// The header button opens the type chooser of this particular CurriculumFragment
				// instance.
				curriculumImage.setOnClickListener(cf.changeImageListener);

				fragmentMap.put(index, cf);

			}
			if (index == 1) {
				ElectiveFragment ef = new ElectiveFragment();
				fragmentMap.put(index, ef);
			}
			transaction.add(R.id.main_fragment, fragmentMap.get(index));
		} else {
			transaction.show(fragmentMap.get(index));
		}

		transaction.commit();
	}

	private void clearSelection() {
		item.texts[0].setTextColor(getResources().getColor(R.color.top_text_unselected));
		item.texts[0].setBackgroundDrawable(getResources().getDrawable(R.drawable.head_text_unselected_left));
		item.images[0].setVisibility(View.GONE);
		item.texts[1].setTextColor(getResources().getColor(R.color.top_text_unselected));
		item.texts[1].setBackgroundDrawable(getResources().getDrawable(R.drawable.head_text_unselected_right));
		item.images[1].setVisibility(View.GONE);
	}

	private void hideFragments(FragmentTransaction transaction) {
		// Walks keys 0..size-1. With tabs 0 and 1 created, size is 2 and both are hidden.
		for (int i = 0; i < fragmentMap.size(); i++) {
			if (fragmentMap.get(i) != null) {
				transaction.hide(fragmentMap.get(i));
			}
		}
	}

	static class TopViewItem {
		public int itemNum = 2;
		public ImageView[] images = new ImageView[itemNum];
		public TextView[] texts = new TextView[itemNum];
		public LinearLayout[] linears = new LinearLayout[itemNum];
		public int[] images_id = { R.id.course_curriculum, R.id.course_elective };
		public int[] linears_id = { R.id.mycourse_layout, R.id.elective_layout };
		public int[] texts_id = { R.id.text_mycourse, R.id.text_elective };
		public int[] layouts_id = { R.layout.fragment_curriculum, R.layout.fragment_elective };

		public static TopViewItem instance = null;

		/**
		 * Created on first call and reused by every CourseFragment afterwards.
		 */
		public static TopViewItem getInstance() {
			if (instance == null) {
				instance = new TopViewItem();

			}
			return instance;
		}

	}

	@Override
	protected int getTitleId() {
		return R.string.curriculum;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_course;
	}

	@Override
	protected String getUrl() {
		// A null URL and an empty ok mean this fragment fetches nothing; its children do their own
		// loading.
		return null;
	}

	@Override
	protected void ok(String content, boolean more) {

	}

	@Override
	public void refresh() {
		// Only children that have already been selected at least once get refreshed.
		for (RefreshableFragment fragment : fragmentMap.values()) {
			fragment.refresh();
		}
	}

}
