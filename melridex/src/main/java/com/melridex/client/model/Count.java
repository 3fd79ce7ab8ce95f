/*
 * Reads the per-kind item counts from a parsed JSON map; each key, spelled exactly as its field
 * (videoes included), becomes a long.
 */
package com.melridex.client.model;

import java.util.Map;

/**
 * How many items of each kind the account holds; keys as the field names.
 */
public class Count {
    public long images;
    public long videoes;
    public long smses;
    public long contacts;
    public long extend;
    public long files;

    public Count(Map<String, Object> map) {
        images = number(map, "images");
        videoes = number(map, "videoes");
        smses = number(map, "smses");
        contacts = number(map, "contacts");
        extend = number(map, "extend");
        files = number(map, "files");
    }

    private static long number(Map<String, Object> map, String key) {
        Object val = map.get(key);
        if (val instanceof Number) {
            return ((Number) val).longValue();
        }
        // A missing key gives 0, numeric text such as "7" gives 7, and any other text throws
        // NumberFormatException.
        return val == null ? 0 : Long.parseLong(val.toString());
    }
}
