/*
 * Builds a JSON device record (device id, app and OS versions, user uuid, site id, a timestamp
 * nonce), encrypts its text with the API's DES helper and posts it as form data to the
 * deviceRecord endpoint. The DeviceInfo comes from the bundle's "user" entry at construction;
 * every other value is read from the shared MelridexContext system info and string resources. The
 * work happens in the overridden run. The response is only parsed and logged, and failures are
 * only logged, except one server error code.
 */
package com.galnovik.android.melridex.runnables;

import android.os.Bundle;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.http.GPBUtils;
import com.galnovik.android.melridex.http.base.AbstractOperation;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.model.DeviceInfo;
import com.galnovik.android.melridex.util.MLog;
import com.melridex.client.exception.MelridexServerException;

import java.util.Date;

import org.json.JSONObject;

/**
 * 上报设备信息
 * 
 */
public class DevicesRunnable extends AbstractOperation {

    /**
     * Read once in the constructor from the "user" entry. If the bundle lacks it, this stays null
     * and devicesStart fails at getUserUuid, ending in the generic catch.
     */
    private DeviceInfo deivce;
    
    public DevicesRunnable(Bundle bdl, OperationListener ol) {
        super(20, bdl, ol);
        deivce = (DeviceInfo) bdl.getSerializable("user");
    }

    @Override
    public void run() {
        MLog.d(getClass().getSimpleName(), "start DevicesRunnable ");
        devicesStart();
        MLog.d(getClass().getSimpleName(), "end DevicesRunnable ");
    }

    private void devicesStart() {
        try {
            Thread.sleep(10);
            // substring(1) drops the first character of the app_type resource, so "x12" gives
            // "12". An empty resource throws StringIndexOutOfBoundsException, which the generic
            // catch logs.
            String mid = mService.getString(R.string.app_type).substring(1);
            String type = mService.getString(R.string.mobile);
            JSONObject json = new JSONObject();
            json.put("device_id", MelridexContext.mSystemInfo.getMEID());
            json.put("mid", mid);
            json.put("uuid", deivce.getUserUuid());
            json.put("app_version", mService.getString(R.string.version));
            json.put("device_name", MelridexContext.mSystemInfo.getDeviceName());
            json.put("os_type", type);
            json.put("os_version", MelridexContext.mSystemInfo.getSdkVer());
            // The nonce is the current time in milliseconds, so the plaintext differs on every
            // post.
            json.put("nonce", new Date().getTime());
            json.put("phone_type", MelridexContext.mSystemInfo.getPhoneType());
            json.put("model", MelridexContext.mSystemInfo.getDeviceName());
            json.put("siteid", deivce.getSiteID());
            String hash = MelridexContext.mApi.toDESPassWord(json.toString(),
                    "YOUR_DES_KEY");
            MLog.d(getClass().getSimpleName(), "## hash: " + json.toString());
            MLog.d(getClass().getSimpleName(), "## ciphertext: " + hash);
            String postData = ("data=" + hash + "&type=" + type);
            MLog.d(getClass().getSimpleName(), "## url : " + postData);
            // The base URL is the melridex.api system property, or the default when that property
            // is unset.
            GPBUtils httpClient = new GPBUtils(System.getProperty("melridex.api", "http://api.example") + "/active/deviceRecord");
            byte[] response = httpClient.getResult(postData.getBytes());
            // A null response is ignored. Otherwise the body is parsed as JSON only to log it, so
            // a non-JSON body throws JSONException into the generic catch.
            if (response != null) {
                json = new JSONObject(new String(response));
                MLog.d(getClass().getSimpleName(), "## " + json.toString());
                Thread.sleep(10);
            }
        } catch (MelridexServerException e) {
            // Only server error 432 sends a not-okay message, with code 0 and empty text. Every
            // other failure is only logged, so the listener hears nothing.
            if (e.error == 432) {
                sendNotOlayMsg(0, "");
            }
            e.printStackTrace();
            MLog.e(getClass().getSimpleName(), "## DevicesRunnable is false");
        }catch (InterruptedException e1) {
            e1.printStackTrace();
            MLog.d(getClass().getSimpleName(), "## DevicesRunnable is Force stop");
        } catch (Exception e2) {
            e2.printStackTrace();
            MLog.e(getClass().getSimpleName(), "## DevicesRunnable error  " + (e2.getMessage() == null ? "none error message" : e2.getMessage()));
        }
    }

    @Override
    protected void handleOperation() {
        
    }
    
}
