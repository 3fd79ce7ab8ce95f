/*
 * Lets the user choose which saved server address the app talks to, and delete saved addresses.
 * The address set is stored in SharedPreferences under "ServerAddress", and the chosen one under
 * "default_ServerAddress". Each time the screen resumes, getAddress rebuilds the list from
 * preferences and records the default's index in pos. selectService then copies the default into
 * MelridexContext.mServerInfo and starts a CheckServersTask on it. A tap makes an item the
 * default, and a long press deletes it after the user confirms.
 */
package com.galnovik.android.melridex.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.adapter.ServerAddrAdapter;
import com.galnovik.android.melridex.bean.ServerBean;
import com.galnovik.android.melridex.common.MelridexConstants;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.components.SharedPreferencesHandler;
import com.galnovik.android.melridex.task.service.CheckServersTask;
import com.galnovik.android.melridex.widget.AlterPopupDialog;
import com.galnovik.android.melridex.widget.HeadBar;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class LoginChooseSeerverActivity extends Activity implements
		OnClickListener, OnItemClickListener, OnItemLongClickListener {
	private ServerAddrAdapter adapter;
	private HeadBar headBar;
	private ListView lv;
	private SharedPreferences prefs;
	/**
	 * Set last read from preferences; deleteAddr copies it into a new LinkedHashSet before
	 * removing, so the instance handed out by preferences is never changed in place.
	 */
	private Set<String> addrs;
	/**
	 * Adapter index of the saved default address, or -1 when no listed address matches it.
	 */
	private int pos = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lw_activity_login_servers);

		headBar = (HeadBar) findViewById(R.id.lw_headbar);
		headBar.getRightItem().setOnClickListener(this);
		initListView();
	}

	private void initListView() {
		if (adapter == null) {
			adapter = new ServerAddrAdapter(this, new ArrayList<ServerBean>());
		}
		lv = (ListView) findViewById(R.id.lw_address_list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reset first because getAddress only writes pos on a match; with no match, -1 reaches
		// setSelectedId and nothing is highlighted.
		pos = -1;
		List<ServerBean> list = getAddress();
		adapter.clear();
		for (int i = 0; i < list.size(); i++) {
			adapter.add(list.get(i));
		}
		adapter.setSelectedId(pos);
		selectService();
	}

	/**
	 * Reads the default with "" as fallback, so after the default is deleted the context URL
	 * becomes empty and the check task gets "". From Honeycomb on, the task runs on the thread
	 * pool executor instead of the default executor.
	 */
	public void selectService() {
		if (prefs == null) {
			prefs = getSharedPreferences(MelridexConstants.prefs_serveraddr,
					MODE_PRIVATE);
		}
		String defAddr = prefs.getString("default_ServerAddress", "");
		MelridexContext.mServerInfo.setUrl(defAddr);
		if (MelridexContext.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new CheckServersTask(this).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, defAddr);
		} else {
			new CheckServersTask(this).execute(defAddr);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == headBar.getRightItem().getId()) {
			// Add service address
			Intent intent = new Intent(this, LoginAddSeerverActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Builds one ServerBean per saved address, in the set's iteration order, and sets pos as a
	 * side effect that onResume relies on.
	 */
	@SuppressWarnings("deprecation")
	private List<ServerBean> getAddress() {
		if (prefs == null) {
			prefs = getSharedPreferences(MelridexConstants.prefs_serveraddr,
					MODE_PRIVATE);
		}

		String defAddr = prefs.getString("default_ServerAddress", "");
		List<ServerBean> list = new ArrayList<ServerBean>();
		Set<String> defValues = new LinkedHashSet<String>();
		// getStringSet exists only from API 11, so older devices read the set through
		// SharedPreferencesHandler.
		if (MelridexContext.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			addrs = SharedPreferencesHandler.getStringSet(prefs,
					"ServerAddress", defValues);
		} else {
			addrs = prefs.getStringSet("ServerAddress", defValues);
		}
		int index = 0;
		for (String addr : addrs) {
			ServerBean bean = new ServerBean(addr);
			// Case-insensitive match. Example: saved [a, B, c] with default "b" marks the second
			// bean with status 1 and sets pos to 1.
			if (defAddr.equalsIgnoreCase(addr)) {
				bean.setStatus(1);
				pos = index;
			}
			list.add(bean);
			index++;
		}
		return list;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		toggleSelected(position);
	}

	/**
	 * Commits the address before calling selectService, because selectService reads the default
	 * back from preferences and would otherwise check the old one.
	 */
	private void toggleSelected(int position) {
		ServerBean bean = adapter.getItem(position);
		String addr = bean.getPc();
		this.saveAddr(addr);
		MelridexContext.mServerInfo.setUrl(addr);
		pos = position;
		adapter.setSelectedId(pos);
		// Redraws rows so the highlight moves to the new position.
		adapter.notifyDataSetChanged();
		selectService();
	}

	private boolean saveAddr(String addr) {
		if (prefs == null) {
			prefs = getSharedPreferences(MelridexConstants.prefs_serveraddr,
					MODE_PRIVATE);
		}
		Editor editor = prefs.edit();
		editor.putString("default_ServerAddress", addr);
		return editor.commit();
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private boolean deleteAddr(String addr) {
		if (prefs == null) {
			prefs = getSharedPreferences(MelridexConstants.prefs_serveraddr,
					MODE_PRIVATE);
		}
		// The copy is what gets written back, so the next getAddress sees the address gone.
		addrs = new LinkedHashSet<String>(addrs);
		addrs.remove(addr);
		adapter.remove(new ServerBean(addr));
		Editor editor = prefs.edit();
		if (MelridexContext.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			editor = SharedPreferencesHandler.putStringSet(editor,
					"ServerAddress", addrs);
		} else {
			// android 3.0
			editor.putStringSet("ServerAddress", addrs);
		}

		// Uses an exact match, and clears the default only when the deleted address was the
		// default.
		String defaultServerAddress = prefs.getString(
				"default_ServerAddress", "");
		if (defaultServerAddress.equals(addr)) {
			editor.remove("default_ServerAddress");
		}

		return editor.commit();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		ServerBean bean = adapter.getItem(position);
		final String address = bean.getPc();
		final AlterPopupDialog popupDialog = new AlterPopupDialog(this, "确认删除", "确认要执行删除操作吗？");
		// Shown before the lookups so the dialog's content views exist when findViewById runs.
		popupDialog.show();
		View submit = popupDialog.findViewById(R.id.lw_btn_ok);
		View cancel = popupDialog.findViewById(R.id.lw_btn_quit);
		// One listener serves both buttons, told apart by view id. Only OK deletes, and both
		// buttons just hide the dialog.
		OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.lw_btn_ok) {
					popupDialog.hide();
					deleteAddr(address);
				} else if (v.getId() == R.id.lw_btn_quit) {
					popupDialog.hide();
				}
			}
		};
		submit.setOnClickListener(listener);
		cancel.setOnClickListener(listener);
		// Returning true consumes the long press.
		return true;
	}

}
