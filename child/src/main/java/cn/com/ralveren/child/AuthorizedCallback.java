/*
 * Base HTTP callback for screens that need a logged-in session: it first clears whichever loading
 * indicator it was built with, then routes on the status code. On 200 or 204 the body goes to the
 * subclass's logined(String). On 401 it tries a silent re-login through Helper.login; if that
 * works it broadcasts the login action and asks the owning screen to refresh, and otherwise it
 * opens LoginActivity. Each constructor sets one owner (fragment or activity) and one indicator
 * (dialog or pull-to-refresh view), and every later branch depends on which owner is non-null.
 */
package cn.com.ralveren.child;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.File;
import java.io.FileWriter;

import org.apache.http.HttpStatus;

public abstract class AuthorizedCallback implements HttpAsyncTask.Callback {

	/**
	 * Exactly one of fragment and activity is non-null, fixed by the constructor used; logined(),
	 * unlogin() and getActivity() all prefer activity and fall back to the fragment.
	 */
	private RefreshableFragment fragment;

	private RefreshableActivity activity;

	/**
	 * Only one of progressDialog and pullToRefreshBase is set; execute clears whichever one is
	 * non-null before it looks at the response.
	 */
	private ProgressDialog progressDialog;

	private PullToRefreshBase<?> pullToRefreshBase;

	public AuthorizedCallback(RefreshableFragment fragment, ProgressDialog progressDialog) {
		this.fragment = fragment;
		this.progressDialog = progressDialog;
	}

	public AuthorizedCallback(RefreshableFragment fragment, PullToRefreshBase<?> pullToRefreshBase) {
		this.fragment = fragment;
		this.pullToRefreshBase = pullToRefreshBase;
	}

	public AuthorizedCallback(RefreshableActivity activity, ProgressDialog progressDialog) {
		this.activity = activity;
		this.progressDialog = progressDialog;
	}

	public AuthorizedCallback(RefreshableActivity activity, PullToRefreshBase<?> pullToRefreshBase) {
		this.activity = activity;
		this.pullToRefreshBase = pullToRefreshBase;
	}

	/**
	 * Receives response.content for 200 and 204 responses.
	 */
	public abstract void logined(String content);

	/**
	 * Used after a successful silent re-login: the owning screen's refresh() runs instead of
	 * replaying the request that got the 401.
	 */
	public void logined() {
		if (activity == null) {
			fragment.refresh();
		} else {
			activity.refresh();
		}
	}

	/**
	 * The Activity that starts LoginActivity with request code 1 is the one that receives its
	 * result.
	 */
	public void unlogin() {
		Intent intent = new Intent(activity == null ? fragment.getActivity() : activity, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getActivity().startActivityForResult(intent, 1);
	}

	/**
	 * Indicators are cleared before the null check, so a null response (no reply at all) still
	 * stops the spinner but triggers no other action.
	 */
	public void execute(HttpAsyncTask.Response response) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (pullToRefreshBase != null) {
			pullToRefreshBase.onRefreshComplete();
		}
		if (response != null) {
			switch (response.code) {

			case HttpStatus.SC_OK:
			case HttpStatus.SC_NO_CONTENT:
				logined(response.content);
				break;
			case HttpStatus.SC_UNAUTHORIZED:
				Helper.login(getActivity(), new LoginCallback() {

					@Override
					public void logined() {
						Intent intent = new Intent();
						// Announces the renewed session to any receiver registered for this action
						// before the screen reloads.
						intent.setAction("com.zxcx.child.action.LOGINED");
						getActivity().sendBroadcast(intent);
						AuthorizedCallback.this.logined();
					}

					@Override
					public void unlogin() {
						AuthorizedCallback.this.unlogin();
					}
				});
				break;
			case HttpStatus.SC_NOT_FOUND:
				Toast.makeText(getActivity(), "接口不存在", Toast.LENGTH_SHORT).show();
				break;
			// Both 500 and any unlisted code overwrite the error log with the body and show a
			// toast; 404 only shows a toast.
			case 500:
				error(response.content);
				Toast.makeText(getActivity(), "数据获取异常", Toast.LENGTH_SHORT).show();
				break;
			default:
				error(response.content);
				Toast.makeText(getActivity(), "服务器异常", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	/**
	 * FileWriter without the append flag replaces the file, so child/error.log on external storage
	 * holds only the latest error body; any write failure is printed and dropped.
	 */
	private void error(String content) {
		try {
			FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory()
					+ "/child/error.log"));
			writer.write(content);
			writer.flush();
			writer.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private Activity getActivity() {
		return activity == null ? fragment.getActivity() : activity;
	}

}
