/*
 * Picks the clipboard class by API level at run time, so the same call works before and after API
 * 11.
 */
package com.galnovik.android.melridex.util;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;

/**
 * Copies text to the system clipboard, with the clipboard API of the running Android version.
 */
public class MyClipboardManager {

    @SuppressWarnings("deprecation")
    public void copyToClipboard(Context cxt, String text) {
        if (Build.VERSION.SDK_INT < 11) {
            // Below API 11 only the older text clipboard exists, and it takes a plain string.
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) cxt
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) cxt
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip carries the text as plain text under the label "link".
            clipboard.setPrimaryClip(ClipData.newPlainText("link", text));
        }
    }
}
