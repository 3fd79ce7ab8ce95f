/*
 * Signs a user in and sets up the local store for that account, using the shared MelridexContext
 * session. loginStart picks the server, asks for an access token if the session is not linked yet,
 * and stores the token on the current device record. It then takes one of two paths. It either
 * reuses the DeviceInfo passed in the bundle, or it fetches account details, checks the device
 * limit and fills in the device record. After that it wipes and rewrites the local tables and
 * configs, saves the account and reports success. Server error codes are turned into user-facing
 * messages.
 */
package com.galnovik.android.melridex.runnables;

import android.os.Bundle;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.http.base.AbstractOperation;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.model.DeviceInfo;
import com.galnovik.android.melridex.util.MLog;
import com.galnovik.android.melridex.util.Utils;
import com.melridex.client.MelridexAPI;
import com.melridex.client.exception.MelridexServerException;

import java.util.Date;

/**
 * 登录接口
 * 
 */
public class LoginRunnable extends AbstractOperation {

	/**
	 * These fields are filled once by setData in the constructor and only read later by
	 * loginStart.
	 */
	private String teamName;
	private String userName;
	private String passWord;
	private String deviceName;
	private String deviceInfo;
	private DeviceInfo device;
	private int flag;

	private boolean isLogined = false;// 用于判断是否无网络登录

	public LoginRunnable(Bundle b, OperationListener listener) {
		super(7, b, listener);
		setData(b);
	}

	private void setData(Bundle b) {
		// The bundle must hold a DeviceInfo under "user". If the key is missing, user is null and
		// the next line throws while the object is still being built.
		DeviceInfo user = (DeviceInfo) b.getSerializable("user");
		teamName = user.getTeamName();// 团队名
		userName = user.getUserName();// 用户名
		passWord = user.getPassWord();// 密码
		deviceName = MelridexContext.mSystemInfo.getDeviceName();// 设备名称
		deviceInfo = MelridexContext.mSystemInfo.getDeviceInfo();// 设备信息
		// The code is kept so it can be written back onto the shared device record after the
		// account fetch.
		flag = user.getCode();
		device = user;
		// This is true only when the passed device already has both a token and a secret. In that
		// case loginStart may skip fetching the account.
		if (device.getToken() != null && device.getSecret() != null)
			isLogined = true;// 判断是否无网络登录
	}

	@Override
	protected void handleOperation() {
		MLog.d(getClass().getSimpleName(), "## start login");
		loginStart();
		MLog.d(getClass().getSimpleName(), "end LoginBuilder ");
	}

	/**
	 * 选择服务器
	 */
	private void choseServer() {
		// The timeout is set again on every login, before the server URL is chosen.
		MelridexContext.mApi.getSession().setTimeOut(30000);
		// With no configured URL, the server address falls back to the app_server string resource.
		if (MelridexContext.mServerInfo.getUrl() == null) {
			MelridexContext.mApi.getSession()
					.setAPISERVER(mService.getString(R.string.app_server));
		} else {
			MelridexContext.mApi.getSession().setAPISERVER(MelridexContext.mServerInfo.getUrl());
		}
	}

	/**
	 * 获取设备数量
	 */
	private int getDevicesCount(String ops) {
		// If encryptRSA throws, 30 is returned. A licence string that cannot be processed
		// therefore still caps the device count at 30.
		int N = 30;
		try {
			N = Utils.encryptRSA(ops);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return N;
	}

	private void loginStart() {
		try {
			choseServer();
			// A token is requested only when the session is not linked yet. A session that is
			// already linked goes straight to the linked branch.
			if (MelridexContext.mApi.getSession().isLinked() == false) {
				String pas = passWord;
				// When getEnablePas is 1, the password is passed through toDESPassWord before it
				// is sent. Otherwise it is sent as entered.
				if (MelridexContext.mServerInfo.getEnablePas() == 1)
					pas = MelridexContext.mApi.toDESPassWord(passWord, "YOUR_CLIENT_ID");
				// The array alternates names and values, so each value must stay right after its
				// name.
				String[] login = new String[] { "grant_type", "password", "username", userName,
						"password", pas, "client_id", "YOUR_CLIENT_ID", "client_secret",
						"YOUR_CLIENT_SECRET", "device_name", deviceName, "device_type", "4",
						"device_info", deviceInfo };
				MelridexContext.mApi.getSession().getAccessToken(login);
			}
			// The link state is checked again because getAccessToken may return without linking
			// the session.
			if (MelridexContext.mApi.getSession().isLinked() == false) {
				MLog.w(getClass().getSimpleName(), " ## login wrong: ");
				sendNotOlayMsg(0, mService.getString(R.string.error_login_required));
			} else {
				// The token is stored on the current record before branching, so the account-fetch
				// branch keeps it.
				MelridexContext.mDevice.setToken(MelridexContext.mApi.getSession().getAccessTokenPair().key);
				MelridexContext.mDevice.setSecret(MelridexContext.mApi.getSession().getAccessTokenPair().secret);
				if (MelridexContext.mSystemInfo.hasUpdate() == false
						&& (MelridexContext.mSystemInfo.hasOffLine() == true || isLogined == true)) {
					// Replacing mDevice with the bundle's object drops the token that was just
					// stored, so it is set again on the new object.
					MelridexContext.mDevice = device;
					MelridexContext.mDevice.setToken(MelridexContext.mApi.getSession().getAccessTokenPair().key);
					MelridexContext.mDevice.setSecret(MelridexContext.mApi.getSession().getAccessTokenPair().secret);
				} else {
					// 获取账户信息
					MelridexAPI.Account account = MelridexContext.mApi.accountInfo();
					int N = getDevicesCount(account.licenseInfo);
					// 设备数量过多
					if (N > 0 && account.deviceID > N) {
						MLog.w(getClass().getSimpleName(), " ## login wrong: device number lost");
						sendNotOlayMsg(0, mService.getString(R.string.error_devices_num));
						return;
					}
					MelridexContext.mDevice.setNick(account.displayName);
					MelridexContext.mDevice.setUserUuid(account.uid);
					MelridexContext.mDevice.setDeviceUuid(account.did);
					MelridexContext.mDevice.setEmail(account.email);
					MelridexContext.mDevice.setPhone(account.phone);
					MelridexContext.mDevice.setSpaceSize(account.space);
					MelridexContext.mDevice.setCurrentSize(account.usedSpace);
					MelridexContext.mDevice.setObjectPath(account.objectPath);
					MelridexContext.mDevice.setSuccess(true);
					MelridexContext.mDevice.setTeamName(teamName);
					MelridexContext.mDevice.setUserName(userName);
					// The password is cleared before addAccounts saves this record.
					MelridexContext.mDevice.setPassWord(null);
					MelridexContext.mDevice.setCode(flag);
					MelridexContext.mDevice.setSiteID(account.siteID);
					// blockSize is treated as kilobytes and turned into bytes. For example, 512
					// becomes 524288.
					long sps = account.blockSize * 1024L;
					// 保存块大小
					if (sps > 0 && sps < 1024 * 1024 * 4) {
						MelridexContext.mSystemInfo.setBlockSize(sps);
					} else
						MelridexContext.mSystemInfo.setBlockSize(1024 * 1024 * 4);
				}
				// Tables and configs are cleared before the new values are written, so the local
				// store holds only this account afterwards.
				ActionDB.clearAllTables(MelridexContext.cxt);
				ActionDB.reSetCongfigs(MelridexContext.cxt);
				MelridexContext.mSystemInfo.reSet();
				// This is the current time in whole seconds.
				long time = new Date().getTime() / 1000;
				ActionDB.updateConfigs(MelridexContext.cxt, time,
						MelridexContext.mSystemInfo.hasAutoLogin(),
						MelridexContext.mSystemInfo.getBlockSize());
				ActionDB.addAccounts(MelridexContext.cxt, MelridexContext.mDevice);
				// Success is sent with no payload, so listeners must read the result from
				// MelridexContext.mDevice.
				sendSuccessMsg(null, null);

				MLog.d(getClass().getSimpleName(),
						"## nick : " + MelridexContext.mDevice.getNick());
				MLog.d(getClass().getSimpleName(),
						"## userUuid : " + MelridexContext.mDevice.getUserUuid());
				MLog.d(getClass().getSimpleName(),
						"## deviceUuid : " + MelridexContext.mDevice.getDeviceUuid());
				MLog.d(getClass().getSimpleName(),
						"## team : " + MelridexContext.mDevice.getTeamName());
				MLog.d(getClass().getSimpleName(),
						"## user : " + MelridexContext.mDevice.getUserName());
				MLog.d(getClass().getSimpleName(),
						"## deviceName : " + MelridexContext.mSystemInfo.getDeviceName());
				MLog.d(getClass().getSimpleName(),
						"## deviceInfo : " + MelridexContext.mSystemInfo.getDeviceInfo());
				MLog.d(getClass().getSimpleName(),
						"## phone : " + MelridexContext.mDevice.getPhone());
				MLog.d(getClass().getSimpleName(),
						"## email : " + MelridexContext.mDevice.getEmail());
				MLog.d(getClass().getSimpleName(),
						"## spaceSize : " + MelridexContext.mDevice.getSpaceSize());
				MLog.d(getClass().getSimpleName(),
						"## currentSize : " + MelridexContext.mDevice.getCurrentSize());
				MLog.d(getClass().getSimpleName(),
						"## objectPath : " + MelridexContext.mDevice.getObjectPath());
				MLog.d(getClass().getSimpleName(),
						"## siteid : " + MelridexContext.mDevice.getSiteID());
			}

		} catch (InterruptedException e) {
			sendExceptionMsg(e, mService.getString(R.string.stop_thread));
			e.printStackTrace();
			MLog.d(getClass().getSimpleName(), "## LoginBuilder is Force stop");
		} catch (MelridexServerException e) {
			// Only 407, 410, 412 and 423 get their own messages. Every other server code,
			// including 401 and 403, is reported as login required.
			switch (e.error) {
			case 407:
				sendNotOlayMsg(0, mService.getString(R.string.net_error_4));
				break;
			case 410:
				sendNotOlayMsg(0, mService.getString(R.string.error_devices_num));
				break;
			case 412:
				sendNotOlayMsg(0, mService.getString(R.string.error_devices_premission));
				break;
			case 423:
				sendNotOlayMsg(0, mService.getString(R.string.net_error_6));
				break;
			case 401:
			case 403:
			default:
				sendNotOlayMsg(0, mService.getString(R.string.error_login_required));
				break;
			}
			e.printStackTrace();
			MLog.e(getClass().getSimpleName(),
					"## LoginBuilder is wrong error info "
							+ (e.getMessage() == null ? "none error message" : e.getMessage()));
		} catch (Exception e) {
			sendExceptionMsg(e, mService.getString(R.string.net_error));
			e.printStackTrace();
			MLog.e(getClass().getSimpleName(),
					"## LoginBuilder is wrong error info "
							+ (e.getMessage() == null ? "none error message" : e.getMessage()));
		}
	}
}
