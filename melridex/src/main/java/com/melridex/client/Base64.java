/*
 * Wraps android.util.Base64: encode gives one unbroken line, decode uses the default flags and
 * turns null into an empty array.
 */
package com.melridex.client;

/**
 * Base64 text of binary data, without line breaks.
 */
public class Base64 {

    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return text == null ? new byte[0] : android.util.Base64.decode(text, android.util.Base64.DEFAULT);
    }
}
