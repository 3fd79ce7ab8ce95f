/*
 * Loads the server configuration that later requests depend on, starting from the ServerBean
 * passed in the extras. handleOperation hands that bean to pingServer. pingServer may first turn a
 * value without a dot into a host list through getDnsServer, then tries each candidate until one
 * answers. The answer is parsed into a new MelridexContext.mServerInfo. The network flag in
 * mSystemInfo is updated along the way. getDB, getSpecial and setData(ServerBean) instead pick a
 * stored or built-in server and register it in the same shared MelridexContext state.
 */
package com.galnovik.android.melridex.runnables.info;

import android.content.Context;
import android.os.Bundle;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.bean.ServerBean;
import com.galnovik.android.melridex.common.MelridexConst;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.http.GPBUtils;
import com.galnovik.android.melridex.http.base.AbstractOperation;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.model.ServerInfo;
import com.galnovik.android.melridex.util.MLog;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * api配置读取获取接口,通过此接口获取可用的DNS，系统配置等
 */
public class ServerInfoRunnable extends AbstractOperation {

	/**
	 * Read once when the instance is built, so MelridexContext.cxt must already be set before
	 * construction.
	 */
	Context context = MelridexContext.cxt;
	ServerBean serverBean;
	String id;
	String name;
	String ip;
	String pc;
	int port;
	int status;
	/**
	 * Collects the id field on every setData(ServerBean) call, with no check for duplicates.
	 */
	List<String> idList = new ArrayList<String>();

	/**
	 * Only the "serverBean" entry is read; if it is absent, serverBean stays null and pingServer
	 * returns without doing anything.
	 */
	public void setData(Bundle extras) {
		serverBean = (ServerBean) extras.getSerializable("serverBean");
	}

	public ServerInfoRunnable(Bundle extras, OperationListener mListener) {
		super(72, extras, mListener);
		setData(extras);
	}

	/**
	 * Any exception from pingServer, including the JSONException it raises for network failures,
	 * is reported with the lw_info_error text.
	 */
	@Override
	protected void handleOperation() {

		try {
			MLog.d(this.getClass().getSimpleName(), "## start api info");
			
			pingServer(serverBean);
			MLog.d(this.getClass().getSimpleName(),
					"end api info ");

			// Sent even when pingServer returned early because the bean or its ip was null.
			sendSuccessMsg("success", null);

		} catch (Exception e) {
			sendExceptionMsg(e,
					mService.getString(R.string.lw_info_error));
		} 
	}

	/**
	 * The local id shadows the field. When a stored server exists, the field is filled first,
	 * because setData reads this.id, and its value is copied back as the result. Otherwise the
	 * default from getSpecial is returned.
	 */
	private String getDB() {
		String id = "-1";
		// 取得数据库中的服务器
		HashMap<String, Object> hashMap = ActionDB.getServers(context);
		
		if (hashMap != null) {
			this.id = hashMap.get("id").toString();
			name = hashMap.get("name").toString();
			ip = hashMap.get("ip").toString();
			pc = hashMap.get("pc").toString();
			// port and status must be numeric strings; otherwise Integer.valueOf throws
			// NumberFormatException, which is not caught here.
			port = Integer.valueOf(hashMap.get("port").toString());
			status = Integer.valueOf(hashMap.get("status").toString());
			
			ServerBean sb = new ServerBean(this.id, name, ip,
					pc, port, status);
			
			try {
				setData(sb);
			} catch (MalformedURLException e) {

				e.printStackTrace();
			}
			id = this.id;			
		}
		// 如果数据库中没有服务器则使用默认服务器
		if (hashMap == null) {
			id = getSpecial();
		}
		return id;
	}

	/**
	 * Writes the id, name, ip and pc fields and always returns "0". The built-in bean, with status
	 * 1 and port 0, is registered only when the app_server resource is non-empty.
	 */
	private String getSpecial() {
		id = "0";
		name = "..";
		ip = context.getString(R.string.app_server);
		pc = context.getString(R.string.app_server);
		if (ip.length() == 0) {
			return id;
		} else {
			ServerBean sbf = new ServerBean();
			sbf.setId(id);
			sbf.setName(name);
			sbf.setPc(pc);
			sbf.setStatus(1);
			sbf.setIp(ip);
			sbf.setPort(0);
			try {
				setData(sbf);
			} catch (MalformedURLException e) {
		
				e.printStackTrace();
			}
			return id;
		}
	}

	/**
	 * Points the shared mServerInfo at this bean (name from pc, url from ip) and appends the bean
	 * to the lazily created deviceList. Repeated calls append again.
	 */
	public void setData(ServerBean s) throws MalformedURLException {
		MelridexContext.mServerInfo.setMainName(s.getPc());
		MelridexContext.mServerInfo.setMainBean(s);
		MelridexContext.mServerInfo.setUrl(s.getIp());
		// Uses the id field, so callers must assign it before calling.
		idList.add(id);
		
		if (MelridexContext.deviceList == null){
			MelridexContext.deviceList = new ArrayList<ServerBean>();
		}
		
		MelridexContext.deviceList.add(s);
	}

	/**
	 * 测试服务器地址信息，并获取服务器配置，
	 * 包含registurl ，passwordurl等。
	 * @param sbf
	 * @throws JSONException
	 * @throws MalformedURLException 
	 */
	private void pingServer(ServerBean sbf) throws JSONException, MalformedURLException {
		// A null bean or null ip leaves all shared state untouched.
		if (sbf == null) {
			return;
		}
		String ips = sbf.getIp();
		String manual_url = null;
		if (ips == null) {
			return;
		}
		// A value with no "." is sent to getDnsServer, which may return one or more hosts joined
		// by ";".
		if (ips.indexOf(".") < 0) {
			// 不含"."时视为门牌号，先解析出真实服务器地址
			ips = getDnsServer(ips);
		}
		// Overwritten with each candidate inside the loop. It keeps the resource value only if the
		// split yields no entries, as with ";".
		manual_url = context.getString(R.string.app_server);
		String[] iplist = ips.split(";");
		// Candidates are tried in order. For example, "inner;outer" tries inner first and reaches
		// outer only if inner's ping returns null.
		for (String ip : iplist) {
			MelridexContext.mSystemInfo.setNet(true);
			manual_url = ip;
			String info = null;
			try {
				GPBUtils gpb = new GPBUtils(ip + MelridexConst.LOCAL_SERVER);
				byte[] bg = gpb.getResultForPing();
				// A null reply moves on to the next candidate without changing the network flag.
				if (bg == null) {
					continue;
				} else {
					info = new String(bg);
				}
			} catch (Exception e) {
				// A thrown error marks the network as down and abandons the remaining candidates.
				MelridexContext.mSystemInfo.setNet(false);
				throw new JSONException("get info error");
			}
			JSONObject jo = new JSONObject(info);
			MLog.d(this.getClass().getSimpleName(), info);
			/**
			 * 初始化这里面的bean
			 */
			MelridexContext.mServerInfo = new ServerInfo();
			// The new ServerInfo replaces the old one, so keys missing from this reply keep the
			// new object's defaults, not values from an earlier load.
			MelridexContext.mServerInfo.setMainBean(sbf);
			MelridexContext.mServerInfo.setMainName(sbf.getPc());
			if (jo.has("regurl")) {
				MelridexContext.mServerInfo.setRegistUrl(jo.getString("regurl"));
			}
			if (jo.has("status")) {
				MelridexContext.mServerInfo.setStatus(jo.getString("status"));
			}
			if (jo.has("defaultsize")) {
				MelridexContext.mServerInfo.setSize(jo.getLong("defaultsize"));
			}
			if (jo.has("enableReg")) {
				MelridexContext.mServerInfo.setEnableReg(jo.getInt("enableReg"));
			}
			// Only the key's presence is checked; its value is never read.
			if (jo.has("passwordProtected")) {
				MelridexContext.mServerInfo.setEnablePas(0);
			}
			if (jo.has("enableContacts")) {
				MelridexContext.mServerInfo.setEnableContacts(jo
						.getInt("enableContacts"));
			}
			if (jo.has("enableFullSearch")) {
				MelridexContext.mServerInfo.setEnableFullSearch(jo
						.getInt("enableFullSearch"));
			}
			if (jo.has("enableSms")) {
				MelridexContext.mServerInfo.setEnableSms(jo.getInt("enableSms"));
			}
			if (jo.has("forgetPwUrl")) {
				MelridexContext.mServerInfo.setPasswordUrl(jo
						.getString("forgetPwUrl"));
			}
			if (jo.has("dataMode")) {
				JSONObject jo2 = jo.getJSONObject("dataMode");
				if (jo2.has("source")) {
					MelridexContext.mServerInfo.setDataServer(jo2
							.getString("source"));
				}
				if (jo2.has("isBreakpoint")) {
					// Only the value 1 gives true; any other integer gives false.
					MelridexContext.mServerInfo.setIsBreakPoint(jo2
							.getInt("isBreakpoint") == 1 ? true : false);
				}
				if (jo2.has("hash")) {
					// Only "md5" sets the hash mode to 1; any other value leaves the default.
					if ("md5".equals(jo2.getString("hash"))) {
						MelridexContext.mServerInfo.setHashData(1);
					}
				}
				if (jo2.has("hashWhole")) {
					MelridexContext.mServerInfo.setHashWhole(jo2
							.getInt("hashWhole") == 1 ? true : false);
				}

			}
			MLog.d("service response", ip);
			MelridexContext.mServerInfo.setUrl(ip);
			MelridexContext.mSystemInfo.setNet(true);
			// Stops at the first candidate whose reply parsed.
			break;
		}
		// If no candidate answered, the url becomes the last candidate tried.
		if (MelridexContext.mServerInfo.getUrl() == null) {
			MelridexContext.mServerInfo.setUrl(manual_url);
		}
	}

	/**
	 * 通过门牌号得到真实服务器地址（内网地址;外网地址）
	 * 
	 * @param url
	 * @return
	 * @throws JSONException
	 */
	private String getDnsServer(String url) throws JSONException {

		// Returns the input unchanged when the reply is null or lacks "msg". Every request or read
		// failure becomes a JSONException.
		String info = null;
		try {
			// Drops the first seven characters of the value; a shorter value throws, which ends up
			// as the JSONException below.
			GPBUtils gpb = new GPBUtils(System.getProperty("melridex.dns", "http://dns.example") + "/nic/info/doorplate/"
					+ url.substring(7));
			byte[] bg = gpb.getResultForPing();
			
			if (bg != null) {
				info = new String(bg);
			}
		} catch (Exception e) {
			throw new JSONException("get info error");
		}
		JSONObject jo;
		if (info != null) {
			jo = new JSONObject(info);
			MLog.d(this.getClass().getSimpleName(), info);
			if (jo.has("msg")) {
				jo = jo.getJSONObject("msg");
				// Removes ":0" from each address. For example, host "inner:0" and internet
				// "outer:0" give "inner;outer". An internet entry without a host is appended to
				// the original value.
				if (jo.has("host"))
					url = jo.getString("host").replace(":0", "");
				if (jo.has("internet")) {
					url += ";" + jo.getString("internet").replace(":0", "");
				}
			}
		}
		return url;
	}

}
