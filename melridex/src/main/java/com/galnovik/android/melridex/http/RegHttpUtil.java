/*
 * Sends a form POST and returns the reply body as a String; the caller gets either the body or an
 * IOException.
 */
package com.galnovik.android.melridex.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Form POST (application/x-www-form-urlencoded, UTF-8) returning the response body.
 */
public class RegHttpUtil {

	/** throws IOException when the server cannot be reached or answers with an HTTP error */
	public static String PostRequest(String url, Map<String, String> params) throws IOException {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			// Null values drop the whole field: {a:"x y", b:null, c:"1"} encodes as a=x+y&c=1.
			if (e.getValue() == null) continue;
			if (form.length() > 0) form.append('&');
			form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		byte[] body = form.toString().getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Ten seconds to connect and thirty per read; a timeout surfaces as an IOException.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			int code = conn.getResponseCode();
			// Error codes become an IOException here, before the body is read.
			if (code >= 400) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1) {
				buf.write(b, 0, n);
			}
			in.close();
			return buf.toString("UTF-8");
		} finally {
			// Runs on every path, including thrown errors, so the connection is released.
			conn.disconnect();
		}
	}
}
