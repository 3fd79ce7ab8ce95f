/*
 * Reads the single updatetime entry of a parsed JSON map as text through SmsHistory's helper, null
 * when absent.
 */
package com.melridex.client.bean.sms;

import java.util.Map;

/**
 * When the latest SMS backup was made, {"updatetime": "..."}.
 */
public class SmsHistoryInfo {
    public String updatetime;

    public SmsHistoryInfo(Map<String, Object> map) {
        updatetime = SmsHistory.string(map, "updatetime");
    }
}
