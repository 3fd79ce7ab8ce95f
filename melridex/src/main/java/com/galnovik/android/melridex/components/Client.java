/*
 * Requests a fresh access token pair for a user by device: authorize posts the user and device
 * fields to the server's authorize path and keeps the returned pair, which getTokenPair then
 * reads. Call authorize first, since the pair starts null.
 */
package com.galnovik.android.melridex.components;

import com.galnovik.android.melridex.http.RegHttpUtil;
import com.galnovik.android.melridex.util.MLog;
import com.melridex.client.session.AccessTokenPair;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Device login for a remembered user: the server gives a new token pair, without the password, to
 * a device (device_info) that has logged in with the password before.
 */
public class Client {
	private static final String AUTHORIZE_PATH = "/api.php/1/oauth2/authorize";

	private String url;
	private String deviceName;
	private String deviceInfo;
	private String deviceType;
	private AccessTokenPair tokenPair;

	public Client(String url, String deviceName, String deviceInfo, String deviceType) {
		this.url = url;
		this.deviceName = deviceName;
		this.deviceInfo = deviceInfo;
		this.deviceType = deviceType;
	}

	/**
	 * POSTs username, device_name, device_info and device_type; the reply holds oauth_token and
	 * oauth_token_secret. On any failure the token pair stays null.
	 */
	public void authorize(String username) {
		// Cleared first so a failed call never leaves an earlier pair behind.
		tokenPair = null;
		try {
			Map<String, String> params = new LinkedHashMap<String, String>();
			params.put("username", username);
			params.put("device_name", deviceName);
			params.put("device_info", deviceInfo);
			params.put("device_type", deviceType);
			// The url is the server base with the path appended, and fields whose value is null
			// are left out by PostRequest. A reply that is not JSON or lacks either key throws
			// JSONException, which is caught below.
			JSONObject json = new JSONObject(RegHttpUtil.PostRequest(url + AUTHORIZE_PATH, params));
			tokenPair = new AccessTokenPair(json.getString("oauth_token"),
					json.getString("oauth_token_secret"));
		} catch (Exception e) {
			MLog.e(getClass().getSimpleName(), "## authorize error: "
					+ (e.getMessage() == null ? "none error message" : e.getMessage()));
		}
	}

	public AccessTokenPair getTokenPair() {
		return tokenPair;
	}
}
