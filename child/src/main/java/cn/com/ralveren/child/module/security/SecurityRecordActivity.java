/*
 * Lists a student's raw device records through RefreshableListActivity, which requests url() and
 * fills a lazily created SecurityRecordAdapter. row() gives the base class the value 20.
 */
package cn.com.ralveren.child.module.security;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableListActivity;
import cn.com.ralveren.child.Session;

public class SecurityRecordActivity extends RefreshableListActivity {
	
	private AbstractAdapter adapter;
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_security_record;
	}
	
	@Override
	protected int getTitleId() {
		return R.string.security_record;
	}
	
	@Override
	public AbstractAdapter getAdapter() {
		if (adapter == null) {
			adapter = new SecurityRecordAdapter(this);
		}
		return adapter;
	}
	
	@Override
	protected int getListId() {
		return R.id.list_security_record;
	}
	
	@Override
	protected String url() {
		// Sends "0" when the session has no student id, so the request is still well formed.
		return "/security/record?userId=" + (Session.getInstance().getStudentId() == null ? "0" : Session
			.getInstance().getStudentId());
	}
	
	@Override
	protected long row() {
		return 20;
	}
}
