/*
 * Logs a user in against the Melridex API and keeps the result in the shared static state of
 * MelridexContext: mApi, mDevice, mSystemInfo and mServerInfo. The constructors call buildSession,
 * which creates the one shared API session only if none exists yet. isLogin restores a stored
 * account from ActionDB and, when its token and secret are present, puts that pair on the session.
 * authenticate then fetches account info from the server, checks the device limit, fills mDevice
 * and sets the upload block size. It finishes with accountSuccess, which saves the account and
 * sets the user's local path.
 */
package com.galnovik.android.melridex.components;

import android.content.Context;
import android.net.Proxy;
import android.util.Log;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.bean.ServerBean;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.exception.DevicesException;
import com.galnovik.android.melridex.model.DeviceInfo;
import com.galnovik.android.melridex.util.MLog;
import com.galnovik.android.melridex.util.Utils;
import com.melridex.client.MelridexAPI;
import com.melridex.client.exception.MelridexException;
import com.melridex.client.session.AccessTokenPair;
import com.melridex.client.session.AppKeyPair;
import com.melridex.client.session.AuthSession;
import com.melridex.client.session.Session;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Holds the token pair and device record for one login; most of the state it reads and writes
 * lives in MelridexContext.
 */
public class Identity {
	/**
	 * Token pair given at construction; buildSession hands it to the session only when it creates
	 * mApi, while setAPISession also puts it on an existing session.
	 */
	private AccessTokenPair tokenPair;

	private DeviceInfo user;

	private Context cxt;
	public Identity(Context context, AccessTokenPair tokenPair) {
		this.tokenPair = tokenPair;
		this.cxt = context;
		buildSession();
	}

	public Identity(Context context, String token, String secret) {
		this.tokenPair = new AccessTokenPair(token, secret);
		this.cxt = context;
		buildSession();
	}

	
	
	/**
	 * Returns true on success and never returns false; every failure leaves through an exception,
	 * including DevicesException when the server reports more devices than the licence allows.
	 */
	public boolean authenticate(String username)
			throws DevicesException, MelridexException {
		
		// set default value
		String psw = "";
		// These defaults are replaced when a stored account exists, because mDevice is then
		// swapped for the record read from the database.
		MelridexContext.mDevice.setToken(MelridexContext.mApi.getSession().getAccessTokenPair().key);
		MelridexContext.mDevice
			.setSecret(MelridexContext.mApi.getSession().getAccessTokenPair().secret);
		MelridexContext.mDevice.setTeamName(psw);
		MelridexContext.mDevice.setUserName(username);

		// A null result means no account is stored, and mDevice keeps the defaults set above.
		HashMap<String, Object> result = ActionDB.getAccounts(cxt);
		
		if (result != null) {
			user = new DeviceInfo();			
			user.setTeamName(result.get("teamName") != null ? result.get("teamName").toString() : null);
			user.setUserName(result.get("userName") != null ? result.get("userName").toString() : null);
			user.setUserUuid(result.get("userUuid") != null ? result.get("userUuid").toString() : null);
			user.setPassWord(null);
			user.setNick(result.get("nick") != null ? result.get("nick").toString() : null);
			user.setToken(result.get("token") != null ? result.get("token").toString() : null);
			user.setSecret(result.get("secret") != null ? result.get("secret").toString() : null);
			user.setEmail(result.get("email") != null ? result.get("email").toString() : null);
			user.setObjectPath(result.get("objectPath") != null ? result.get("objectPath").toString() : null);
			user.setSiteID(result.get("siteID") != null ? result.get("siteID").toString() : null);
			// Numeric columns are cast directly, so the map must hold Double for the sizes and
			// Integer for isAdmin, or a ClassCastException follows.
			user.setCurrentSize((result.get("currentSize") != null) ? (Double)result.get("currentSize") : null);
			user.setSpaceSize((result.get("spaceSize") != null) ? (Double)result.get("spaceSize") : null);
			user.setIsAdmin((result.get("isAdmin") != null) ? (Integer)result.get("isAdmin") : null);
			user.setCode(6);

			MelridexContext.mDevice = user;

			// Refresh and login flags are raised in every case except when the stored name matches
			// the given one and the stored token differs from this Identity's token.
			if (username.equalsIgnoreCase(user.getUserName()) && !tokenPair.key.equalsIgnoreCase(MelridexContext.mDevice.getToken())) {
			} else {
				MelridexContext.mSystemInfo.setRefresh(true);
				MelridexContext.mSystemInfo.setLogin(true);
			}
			// After the comparison, the stored token, secret and name are overwritten with the
			// live session's pair and the given username.
			user.setToken(MelridexContext.mApi.getSession().getAccessTokenPair().key);
			user.setSecret(MelridexContext.mApi.getSession().getAccessTokenPair().secret);
			user.setUserName(username);
		}
		
		// The server round trip is timed and only logged; the elapsed time does not affect the
		// login.
		long time_h_s = System.currentTimeMillis();
		MelridexAPI.Account account = MelridexContext.mApi.accountInfo();
		long time_h_e = System.currentTimeMillis();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time_h_e - time_h_s);
		Log.d("=======1==========耗时: ", c.get(Calendar.MINUTE)+"分 "+c.get(Calendar.SECOND)+"秒 "+c.get(Calendar.MILLISECOND)+" 毫秒");
		
		// getDevicesCount falls back to 30 when the licence string cannot be read. Example: with a
		// limit of 30 and account.deviceID 31 the check fails and the login is refused; a limit of
		// 0 or less skips the check.
		int devices = getDevicesCount(account.licenseInfo);
		if (devices > 0 && account.deviceID > devices) {
			MLog.w(getClass().getSimpleName(), " ## login wrong: device number lost");
			throw new DevicesException(getClass().getSimpleName() + "The maximum number of devices exception");
		}
		//获取用户设备数量
		// set the filed value
		MelridexContext.mDevice.setNick(account.displayName);
		MelridexContext.mDevice.setUserUuid(account.uid);
		MelridexContext.mDevice.setDeviceUuid(account.did);
		MelridexContext.mDevice.setEmail(account.email);
		MelridexContext.mDevice.setPhone(account.phone);
		MelridexContext.mDevice.setSpaceSize(account.space);// spacesize
		MelridexContext.mDevice.setCurrentSize(account.usedSpace);// 已用空间
		MelridexContext.mDevice.setObjectPath(account.objectPath);
		MelridexContext.mDevice.setSuccess(true);
		MelridexContext.mDevice.setPassWord(null);
		MelridexContext.mDevice.setCode(6);
		MelridexContext.mDevice.setSiteID(account.siteID);
		// From here user and mDevice are the same object, so later changes to mDevice also show
		// through getUser.
		user = MelridexContext.mDevice;

		
		// account.blockSize is in KB. Example: 512 becomes 524288 bytes and is kept; 4096 or more,
		// and 0 or less, all give the cap of 4194304 bytes.
		long blockSize = account.blockSize*1024L;
		
		if (blockSize <= 0 || blockSize >=(4*1024*1024)) {
			MelridexContext.mSystemInfo.setBlockSize((long) 4*1024*1024);
		}
		else {
			MelridexContext.mSystemInfo.setBlockSize(blockSize);
		}
		accountSuccess();

		return true;
	}
	
	/**
	 * Does nothing when mApi already exists, so the token pair, proxy and server address chosen
	 * here apply only to the first Identity built; a later pair reaches the session only through
	 * setAPISession.
	 */
	private void buildSession() {
		if (MelridexContext.mApi == null) {
			final AppKeyPair appKeys = new AppKeyPair("YOUR_APP_KEY",
					"YOUR_APP_SECRET");
			AuthSession session;
			if (tokenPair == null) {
				session = new AuthSession(appKeys,
						Session.AccessType.APP_FOLDER);
			} else {
				session = new AuthSession(appKeys,
						Session.AccessType.APP_FOLDER, tokenPair);
			}

			//检查代理 设置代理
			if (MelridexContext.mSystemInfo.getNetStatus() > 2) {
				String host;
				int defaultPort;
				if(MelridexContext.SDK_INT>=11) {//高版本代理方式
					host = System.getProperty("http.proxyHost");
					defaultPort = Integer.valueOf(System.getProperty("http.proxyPort", "-1"));

			    } else {//低版本代理方式
			    	host = Proxy.getDefaultHost();
				 	defaultPort = Proxy.getDefaultPort();
			    }
				Session.ProxyInfo proxy = new Session.ProxyInfo(host, defaultPort);
				session.setProxyInfo(proxy);
			}
			// The API server is then the cluster URL from mServerInfo when one is set, otherwise
			// the address in the app_server string resource.
			MelridexContext.mApi = new MelridexAPI<>(session);
			
			// 集群判断
			if (MelridexContext.mServerInfo.getUrl() == null) {
				//从配置文件读取api 服务器地址
				 MelridexContext.mApi.getSession().setAPISERVER(cxt.getString(R.string.app_server));
			} else {
				 MelridexContext.mApi.getSession().setAPISERVER(MelridexContext.mServerInfo.getUrl());
			}
		}
	}
	
	//登录成功后动作
	private void accountSuccess() {
		// Runs after account info is fetched: it records the main server, drops the cached device
		// list, sets the per-user storage path, then saves configs and the account.
		ServerBean mServerBean = MelridexContext.mServerInfo.getMainBean();
		if (mServerBean != null) {
			ActionDB.updateServers(cxt, mServerBean.getId(),
					mServerBean.getName(),
					mServerBean.getIp(), mServerBean.getPc(),
					mServerBean.getPort(), mServerBean.getStatus());
			// The cached device list is emptied and dropped, so nothing from a previous login
			// stays in it.
			if (MelridexContext.deviceList != null) {
				MelridexContext.deviceList.clear();
				MelridexContext.deviceList = null;
			}
		} 
		//路径赋值
		Utils.setUserPath(MelridexContext.mSystemInfo.getSdPath()+Utils.getMd5(MelridexContext.mServerInfo.getUrl())+File.separator+MelridexContext.mDevice.getUserName());
		//deviceinfo数据库中插入数据
		if (!MelridexContext.mSystemInfo.hasOffLine()) {
			// Online, the login time is stored in seconds with the auto-login flag and block size,
			// and the account is saved; offline, only the auto-login and offline flags are
			// written.
			long time = new Date().getTime();
			ActionDB.updateConfigs(cxt, time/1000,
					MelridexContext.mSystemInfo.hasAutoLogin(), MelridexContext.mSystemInfo.getBlockSize());
			ActionDB.addAccounts(cxt, MelridexContext.mDevice);
			MelridexContext.mSystemInfo.setNet(true);
		} else {
			ActionDB.updateConfigs(cxt,
					MelridexContext.mSystemInfo.hasAutoLogin(),
					MelridexContext.mSystemInfo.hasOffLine());
		}

		// 设备列表
		if (MelridexContext.logout
				|| MelridexContext.mSystemInfo.getNetStatus() == 1) {
			upDevices();
		}
		if (MelridexContext.mSystemInfo.hasLogin() == false) {// 这里是防止状态处在登录的情况下， 设备列表出错发生覆盖关系
			// A successful save here also clears all detail data and raises the refresh and login
			// flags.
			if (ActionDB.addAccounts(cxt, MelridexContext.mDevice)) {
				ActionDB.reSetDetails(cxt);// 清除所有详细数据
				MelridexContext.mSystemInfo.setRefresh(true);
				MelridexContext.mSystemInfo.setLogin(true);
			}
		}
	}

	private void upDevices() {
	}

	private int getDevicesCount(String info) {
		int devices = 30;
		try {
			// Returns 30 if Utils.encryptRSA throws, otherwise the count it yields.
			devices = Utils.encryptRSA(info);
		} catch (Exception e) {
			 
		}

		return devices;
	}

	public AccessTokenPair getTokenPair() {
		return tokenPair;
	}

	public void setTokenPair(AccessTokenPair tokenPair) {
		this.tokenPair = tokenPair;
	}

	public DeviceInfo getUser() {
		return user;
	}

	public void setUser(DeviceInfo user) {
		this.user = user;
	}
	
	/**
	 * Makes sure mApi exists, puts this Identity's token pair on the shared session, and turns on
	 * cluster mode only when Utils.hasNoNet reports a network.
	 */
	public void setAPISession() {
		buildSession();
		MelridexContext.mApi.getSession().setAccessTokenPair(tokenPair);
		
		// 是否使用cluster
		if (!Utils.hasNoNet(MelridexContext.cxt)) {
			MelridexContext.mApi.setClusters(true);
		}
	}
	
	/**
	 * Always returns an Identity; it carries a token pair and user only when the stored account
	 * matches username and has both token and secret.
	 */
	public static Identity isLogin(String username) {
		HashMap<String, Object> result = ActionDB.getAccounts(MelridexContext.cxt);// 从数据库中获取用户信息
		AccessTokenPair tokenPair = null;
		Identity identity = new Identity(MelridexContext.cxt, tokenPair);

		// With no stored account or an empty username, the bare Identity is returned and nothing
		// is cleared.
		if (result == null || username == null || "".equalsIgnoreCase(username)) {
			return identity;
		} 

		String token = result.get("token") != null ? result.get("token")
				.toString() : null;
		String secret = result.get("secret") != null ? result.get("secret")
				.toString() : null;
		String userName = result.get("userName") != null ? result.get(
				"userName").toString() : null;
		// Names are compared ignoring case. A stored name of null fails this test and passes the
		// one in the else branch, so it also leads to clearing local data.
		if (!"".equalsIgnoreCase(userName) && username.equalsIgnoreCase(userName)) {
			DeviceInfo user = new DeviceInfo();

			user.setTeamName(result.get("teamName") != null ? result.get(
					"teamName").toString() : null);
			user.setUserName(result.get("userName") != null ? result.get(
					"userName").toString() : null);
			user.setUserUuid(result.get("userUuid") != null ? result.get(
					"userUuid").toString() : null);
			user.setPassWord(null);
			user.setNick(result.get("nick") != null ? result.get("nick")
					.toString() : null);
			user.setToken(result.get("token") != null ? result.get("token")
					.toString() : null);
			user.setSecret(result.get("secret") != null ? result.get("secret")
					.toString() : null);
			user.setEmail(result.get("email") != null ? result.get("email")
					.toString() : null);
			user.setPhone(result.get("phone") != null ? result.get("phone")
					.toString() : null);
			user.setObjectPath(result.get("objectPath") != null ? result.get(
					"objectPath").toString() : null);
			user.setSiteID(result.get("siteID") != null ? result.get("siteID")
					.toString() : null);
			user.setCurrentSize((result.get("currentSize") != null) ? (Double) result
					.get("currentSize") : null);
			user.setSpaceSize((result.get("spaceSize") != null) ? (Double) result
					.get("spaceSize") : null);
			user.setIsAdmin((result.get("isAdmin") != null) ? (Integer) result
					.get("isAdmin") : null);
			user.setCode(6);

			// A matching account without a saved token or secret cannot restore a session, so all
			// tables and configs are reset.
			if (token == null || secret == null) {
				//清空本地数据
				MLog.i(Identity.class.getName(), "切换账户，清空本地数据");
				ActionDB.clearAllTables(MelridexContext.cxt);
				ActionDB.reSetCongfigs(MelridexContext.cxt);
			} else {
				// With both values present, the login flag is set, the offline flag cleared, and
				// the pair placed on the shared mApi.
				MelridexContext.mSystemInfo.setLogin(true);
				MelridexContext.mSystemInfo.setOffLine(false);
				tokenPair = new AccessTokenPair(token, secret);
				identity.setTokenPair(tokenPair);
				identity.setAPISession();
				identity.setUser(user);
				
				MelridexContext.mDevice = user;
				// The local folder is the SD path, then the MD5 of the server URL, then the user
				// name, so each server and user get their own directory.
				Utils.setUserPath(MelridexContext.mSystemInfo.getSdPath()+Utils.getMd5(MelridexContext.mServerInfo.getUrl())+File.separator+MelridexContext.mDevice.getUserName());
			}
		} else {
			// A different stored name means another account is coming in, so the previous
			// account's local data is wiped.
			if (!"".equalsIgnoreCase(userName) && !username.equalsIgnoreCase(userName)) {
				MLog.i(Identity.class.getName(), "切换账户，清空本地数据");
				ActionDB.clearAllTables(MelridexContext.cxt);
				ActionDB.reSetCongfigs(MelridexContext.cxt);
			}
		}

		return identity;
	}
}
