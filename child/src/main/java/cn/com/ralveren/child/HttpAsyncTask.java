/*
 * Runs one HTTP request through HttpUtils on a background thread, attaching the Session id to
 * every call. It turns the reply into a Response holding the status code and UTF-8 body, then
 * hands it to the Callback on the main thread. Arguments given to execute are passed as request
 * parameters for POST, PUT and DELETE; GET ignores them. setFileMap must be called before execute
 * to send files with POST or PUT.
 */
package cn.com.ralveren.child;

import android.os.AsyncTask;

import cn.com.ralveren.child.util.HttpUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class HttpAsyncTask extends AsyncTask<String, Void, HttpAsyncTask.Response> {

	/**
	 * Method codes; any other value reaches the default branch, so no request is made and the
	 * callback gets null.
	 */
	public static final int GET = 1;

	public static final int POST = 2;

	public static final int PUT = 3;

	public static final int DELETE = 4;

	private int method = GET;
	private String url;
	private Callback callback;

	private Map<String, List<File>> fileMap;

	/**
	 * Returns this so it can be chained between the constructor and execute.
	 */
	public HttpAsyncTask setFileMap(Map<String, List<File>> fileMap) {
		this.fileMap = fileMap;
		return this;
	}

	public HttpAsyncTask(String url, Callback callback) {
		this(GET, url, callback);
	}
	
	public HttpAsyncTask(int method, String url, Callback callback) {
		this.method = method;
		this.callback = callback;
		this.url = url;
	}

	@Override
	protected void onPostExecute(HttpAsyncTask.Response response) {
		if (callback != null) {
			try {
				// An exception thrown by the callback is caught and printed so it does not
				// propagate out of onPostExecute on the main thread.
				callback.execute(response);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onPostExecute(response);
	}

	@Override
	protected HttpAsyncTask.Response doInBackground(String... params) {

		HttpResponse response = null;
		switch (method) {
		case GET:
			response = HttpUtils.get(url, Session.getInstance().getId());
			break;
		case POST:
			response = HttpUtils.post(url, Session.getInstance().getId(), fileMap, params);
			break;
		case PUT:
			response = HttpUtils.put(url, Session.getInstance().getId(), fileMap, params);
			break;
		case DELETE:
			response = HttpUtils.delete(url, Session.getInstance().getId(), params);
			break;
		default:
			break;
		}

		HttpAsyncTask.Response rResponse = null;
		// A null HttpResponse becomes a null Response, which callers must check before reading
		// code.
		if (response != null) {
			int code = response.getStatusLine().getStatusCode();
			System.out.println("response code is " + code);
			String content = null;
			try {
				// If reading the body fails, content stays null but the status code is still
				// reported.
				content = EntityUtils.toString(response.getEntity(), "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			rResponse = new Response(code, content);
		}
		return rResponse;
	}

	public static class Response {

		public int code;
		public String content;

		public Response(int code, String content) {
			this.code = code;
			this.content = content;
		}
	}

	public interface Callback {

		public void execute(HttpAsyncTask.Response response);
	}
}
