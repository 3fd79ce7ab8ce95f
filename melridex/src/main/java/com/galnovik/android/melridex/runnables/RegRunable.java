/*
 * Registers a new account by posting form fields to the configured server's register endpoint and
 * reading the JSON reply. query returns null for any failure, such as a network error or a reply
 * that is not JSON. registerStart reports that null as net_error. A parsed reply is wrapped in a
 * MelridexAPI.Result that carries only its "code" and is sent as success whatever the code is. The
 * listener must therefore check the code to tell an accepted registration from a refused one.
 */
package com.galnovik.android.melridex.runnables;

import android.os.Bundle;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.http.RegHttpUtil;
import com.galnovik.android.melridex.http.base.AbstractOperation;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.util.MLog;
import com.melridex.client.MelridexAPI;
import com.melridex.client.org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 注册接口
 * 
 * 
 */
public class RegRunable extends AbstractOperation {

	private String userName;
	private String passWord;

	public RegRunable(Bundle bundle, OperationListener mListener) {
		super(1, bundle, mListener);
		setData(bundle);
	}

	public void setData(Bundle bundle) {
		// Missing keys leave these fields null, and the nulls are posted as the field values.
		userName = bundle.getString("username");
		passWord = bundle.getString("password");
		MLog.d(getClass().getSimpleName(), "## start register---" + userName);
	}

	@Override
	protected void handleOperation() {
		try {
			MLog.d(getClass().getSimpleName(), "## start register");
			registerStart();
			MLog.d(getClass().getSimpleName(), "end LoginBuilder ");
		} catch (Exception e) {
		}
	}

	/** 提交请求 **/
	private JSONObject query(String username, String pwd) {
		JSONObject jobj = null;
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("username", username);
			params.put("password", pwd);
			// The confirmation field always repeats the password, so the two never differ.
			params.put("confirm", pwd);
			params.put("XDEBUG_SESSION_START", "ECLIPSE_DBGP");
			String key = "YOUR_REGISTER_KEY";
			params.put("KEY", key);
			// The endpoint is appended to the configured URL. A null URL gives a string that
			// starts with "null".
			String url = MelridexContext.mServerInfo.getUrl() + "/api.php/1/register";
			MLog.d(getClass().getSimpleName(), "## start register---" + url);
			String res = RegHttpUtil.PostRequest(url, params);
			// A reply that is not valid JSON throws here, is caught below, and leaves jobj null.
			jobj = new JSONObject(res);
		} catch (Exception e) {
			MLog.d(getClass().getSimpleName(), "## start registeenr---"
					+ (e.getMessage() == null ? "none error message" : e.getMessage()));
		}
		return jobj;
	}

	/**
	 * 开始注册
	 */
	private void registerStart() {
		try {
			MLog.d(getClass().getSimpleName(), "## start register---" + userName);
			JSONObject jobj = query(userName, passWord);
			MLog.d(getClass().getSimpleName(), "## start register---query");
			if (jobj == null) {
				MLog.d(getClass().getSimpleName(), "## start register---query no use");
				sendNotOlayMsg(0, mService.getString(R.string.net_error));
			} else {
				MelridexAPI.Result result = new MelridexAPI.Result();
				// If "code" is missing, this throws and the exception is reported as net_error
				// instead of success.
				result.code = jobj.getInt("code");
				sendSuccessMsg(null, result);
			}
		} catch (Exception e) {
			sendExceptionMsg(e, mService.getString(R.string.net_error));
			e.printStackTrace();
			MLog.e(getClass().getSimpleName(), "## LoginBuilder is wrong error info "
					+ (e.getMessage() == null ? "none error message" : e.getMessage()));
		}
	}
}
