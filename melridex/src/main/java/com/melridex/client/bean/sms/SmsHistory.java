/*
 * Builds an SmsHistory from a parsed JSON map, copying the text fields and the count, and turns
 * every map in the contents list into a nested SmsHistory the same way; SmsHistoryInfo reuses its
 * string helper.
 */
package com.melridex.client.bean.sms;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The SMS backups kept on the server, {"contents": [{"signature", "updatetime", "count",
 * "devicename"}, ...]}; each item is a SmsHistory.
 */
public class SmsHistory {
    public String signature;
    public String updatetime;
    public long count;
    public String devicename;
    /**
     * Starts empty, so a map without a contents list gives an empty list, never null.
     */
    public List<SmsHistory> contents = new ArrayList<SmsHistory>();

    @SuppressWarnings("unchecked")
    public SmsHistory(Map<String, Object> map) {
        signature = string(map, "signature");
        updatetime = string(map, "updatetime");
        devicename = string(map, "devicename");
        // count takes a JSON number or numeric text: 12 and "12" both give 12. Other text throws
        // NumberFormatException, and a missing count stays 0.
        Object c = map.get("count");
        if (c instanceof Number) {
            count = ((Number) c).longValue();
        } else if (c != null) {
            count = Long.parseLong(c.toString());
        }
        Object list = map.get("contents");
        if (list instanceof List) {
            for (Object item : (List<Object>) list) {
                if (item instanceof Map) {
                    contents.add(new SmsHistory((Map<String, Object>) item));
                }
            }
        }
    }

    static String string(Map<String, Object> map, String key) {
        Object val = map.get(key);
        // A missing key gives null; any other value is turned into text.
        return val == null ? null : val.toString();
    }
}
