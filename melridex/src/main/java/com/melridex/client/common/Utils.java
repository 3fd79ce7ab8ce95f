/*
 * Maps app-data flags to folder names and back through the same four-entry table, and computes a
 * file's MD5 as hex text.
 */
package com.melridex.client.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * App-data folder names and file hashes.
 */
public class Utils {
    // Folders under "/应用数据/" for flags 1 to 4.
    private static final String[] APPDATA_TYPES = { "文档", "备份", "日志", "其他" };

    /** Folder name of an app-data flag 1..4; "" for any other flag. */
    public static String flag2Type(int flag) {
        // Flags are one-based: flag 1 reads index 0 and flag 4 reads index 3; 0, 5 or a negative
        // flag gives "".
        return flag >= 1 && flag <= APPDATA_TYPES.length ? APPDATA_TYPES[flag - 1] : "";
    }

    /** Flag 1..4 of an app-data folder name; 0 if it is none of them. */
    public static int type2Flag(String type) {
        for (int i = 0; i < APPDATA_TYPES.length; i++) {
            if (APPDATA_TYPES[i].equals(type)) {
                return i + 1;
            }
        }
        // Only an exact, case-sensitive match counts; null or an unknown name gives 0, so
        // type2Flag(flag2Type(n)) returns n for n in 1..4.
        return 0;
    }

    /** Lower-case hex MD5 of the file's content. */
    public static String getSignature(String filename) throws IOException {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // A missing MD5 provider is reported as an IOException, so callers handle a single
            // exception type.
            throw new IOException(e);
        }
        InputStream in = new FileInputStream(filename);
        try {
            byte[] buffer = new byte[8192];
            int read;
            // The file is read in 8 KB chunks, so it is never loaded whole; the finally closes the
            // stream even when a read fails.
            while ((read = in.read(buffer)) != -1) {
                md5.update(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : md5.digest()) {
            // Masking with 0xff stops bytes above 127 from printing as negative, and %02x pads, so
            // the result is always 32 characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
