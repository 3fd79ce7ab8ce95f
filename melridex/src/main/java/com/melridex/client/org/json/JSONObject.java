/*
 * Parses JSON text with json-simple and keeps it only when the top level is an object; getInt then
 * reads one entry as an int.
 */
package com.melridex.client.org.json;

import java.util.Map;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * A JSON object read from text.
 */
public class JSONObject {
    private final Map<?, ?> map;

    public JSONObject(String source) throws ParseException {
        Object value = new JSONParser().parse(source);
        if (!(value instanceof Map)) {
            // A top-level array or bare value is rejected with json-simple's ParseException, the
            // same type that malformed text throws.
            throw new ParseException(ParseException.ERROR_UNEXPECTED_TOKEN, value);
        }
        map = (Map<?, ?>) value;
    }

    /** The value under key as an int; a missing or non-numeric value throws. */
    public int getInt(String key) {
        Object value = map.get(key);
        if (value instanceof Number) {
            // A JSON number is cut to an int, so 3.9 gives 3 and a long beyond int range wraps.
            return ((Number) value).intValue();
        }
        if (value == null) {
            throw new IllegalArgumentException("JSONObject[" + key + "] not found.");
        }
        return Integer.parseInt(value.toString());
    }
}
