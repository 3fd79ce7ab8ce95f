package com.galnovik.android.melridex.http;

import com.galnovik.android.melridex.common.MelridexConst;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.util.MLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

public class GPBUtils {
	private String url;
	HttpURLConnection conn;

	public GPBUtils(String url) {
		MLog.d(getClass().getSimpleName(), "## start GPBUtils 1");
		this.url = url;
		MLog.d(getClass().getSimpleName(), "## GPBUtils input url : " + url);
	}

	/**
	 * Returns true with an already-open conn untouched, so a later call cannot change the method
	 * or timeouts chosen by the first. It returns false only when url is null or opening fails.
	 */
	private boolean setConn(boolean isPost) {
		boolean result = true;
		try {
			if (url == null) {
				return false;
			}
			if (!url.startsWith("https://") && !url.startsWith("http://"))
				url = "http://" + url;
			if (conn != null) {
				return result;
			}
			// 网络状态4、5时通过默认代理连接
			if (MelridexContext.mSystemInfo.getNetStatus() == 4
					|| MelridexContext.mSystemInfo.getNetStatus() == 5) {
				Proxy proxy = new Proxy(
						java.net.Proxy.Type.HTTP,
						new InetSocketAddress(android.net.Proxy
								.getDefaultHost(), android.net.Proxy
								.getDefaultPort()));
				conn = (HttpURLConnection) new URL(url).openConnection(proxy);
			} else
				conn = (HttpURLConnection) new URL(url).openConnection();

			// The oauth headers are sent only when the shared device holds values for them.
			if (MelridexContext.mDevice.getToken() != null) {
				conn.setRequestProperty("oauth_token",
						MelridexContext.mDevice.getToken());
			}

			if (MelridexContext.mDevice.getSecret() != null) {
				conn.setRequestProperty("oauth_secret",
						MelridexContext.mDevice.getSecret());
			}
			conn.setUseCaches(false);
			conn.setRequestProperty("User-Agent", MelridexConst.USER_AGENT);
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Accept-Charset", "UTF-8");
			conn.setDoOutput(isPost);
			conn.setDoInput(true);
			// Connecting times out after 8 s for both methods; reads time out after 10 s on POST
			// and 30 s on GET.
			conn.setConnectTimeout(8000);
			if (isPost) {
				conn.setReadTimeout(10000);
				conn.setRequestMethod("POST");
			} else {
				conn.setRequestMethod("GET");
				conn.setReadTimeout(30000);
			}
		} catch (MalformedURLException e) {
			result = false;
			e.printStackTrace();
		} catch (IOException e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Goes through setConn(true), so on a held conn it just shortens the read timeout to 1 s and
	 * asks for the status; without one it opens a fresh POST connection. Any IOException yields 0
	 * rather than a status code.
	 */
	public int getResponseCode() {
		int reVal = 0;
		if (setConn(true)) {
			try {
				conn.setReadTimeout(1000);
				reVal = conn.getResponseCode();
			} catch (IOException e) {
				// 失败时返回0
			}
		}
		return reVal;
	}

	/**
	 * Reads the body of the connection currently held and leaves it open; returns null when none
	 * is held or reading fails.
	 */
	public byte[] getResponseByte() {
		byte[] reVal = null;
		if (conn != null) {
			try {
				reVal = inputStreamToByte(conn.getInputStream());
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return reVal;
	}

	/**
	 * HttpURLConnection reports -1 when the server sends no length; 0 here means no connection is
	 * held.
	 */
	public int getConnLength() {
		if (conn != null)
			return conn.getContentLength();
		else
			return 0;
	}

	public void close() {
		try {
			// If conn is already null, the resulting exception is caught and logged, so calling
			// close after a one-shot request does not throw.
			conn.disconnect();
			conn = null;
		} catch (Exception e) {
			MLog.e(getClass().getSimpleName(),
					"## close conn error "
							+ (e.getMessage() == null ? "none error message"
									: e.getMessage()));
			e.printStackTrace();
		}
	}

	public byte[] getResultForPing() throws Exception {
		byte[] bytes = null;
		MLog.d(getClass().getSimpleName(), url);
		if (setConn(false)) {
			try {
				// Replaces the 30 s GET read timeout with 10 s; read failures are only printed, so
				// a null result means no body was obtained.
				conn.setReadTimeout(10000);
				bytes = inputStreamToByte(conn.getInputStream());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				conn.disconnect();
				conn = null;
			}
			MLog.d(getClass().getSimpleName(), "## end GPBUtils for url : "
					+ url);
		}
		return bytes;
	}

	public InputStream getInputResult() throws Exception {
		MLog.d(getClass().getSimpleName(), url);
		InputStream inputStream =null;
		if (setConn(false)) { // 得到输入流
			// The connection stays open, so the caller can read the stream and then query its
			// length or status, or close it.
			inputStream = conn.getInputStream();
		}
		return inputStream;
	}

	public DataOutputStream getOutputResult() throws Exception {
		MLog.d(getClass().getSimpleName(), url);
		DataOutputStream dos = null;
		if (setConn(true)) {
			// The multipart getResult writes this same literal as its part separators, so the two
			// must stay identical.
			String BOUNDARY = "***PIUQWERLJLZXCV***"; // 定义数据分隔线
			conn.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + BOUNDARY);
			dos = new DataOutputStream(conn.getOutputStream());
		}
		return dos;
	}

	public byte[] getResult() throws Exception {
		byte[] bytes = null;
		MLog.d(getClass().getSimpleName(), url);
		if (setConn(false)) { // 得到输出流
			// Enables output on the GET-configured connection and opens its output stream without
			// writing anything, then reads the response.
			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream();
			try {
				bytes = inputStreamToByte(conn.getInputStream());
			} finally {
				os.close();
				conn.disconnect();
				conn = null;
			}
			MLog.d(getClass().getSimpleName(), "## end GPBUtils ");
		}
		return bytes;
	}

	public byte[] getResult(byte[] input) throws Exception {
		byte[] bytes = null;
		MLog.d(getClass().getSimpleName(), url);
		if (setConn(true)) { // 得到输出流
			OutputStream os = conn.getOutputStream();
			try {
				// A null input sends an empty body.
				if (input != null)
					os.write(input);
				bytes = inputStreamToByte(conn.getInputStream());
			} finally {
				os.close();
				conn.disconnect();
				conn = null;
			}
			MLog.d(getClass().getSimpleName(), "## end GPBUtils ");
		}
		return bytes;
	}

	/**
	 * Writes each parameter as a form-data part, then bt as a file part named attachment whose
	 * filename is the current Unix time in seconds. Returns false on an IOException while sending
	 * the file or reading the reply, and true once the reply has been read; earlier failures
	 * propagate as exceptions.
	 */
	public boolean getResult(Hashtable<String, String> parameter, byte[] bt)
			throws Exception {
		MLog.d(getClass().getSimpleName(), url);
		byte[] bytes = new byte[8192];
		DataOutputStream dos = getOutputResult();

		Iterator<String> iter = parameter.keySet().iterator();
		// An opening boundary precedes the first part, and each part ends with another boundary
		// that opens the next part, so the file part follows the last parameter directly.
		dos.writeBytes("--" + "***PIUQWERLJLZXCV***" + "\r\n");
		String key;
		String value;
		while (iter.hasNext()) {
			key = iter.next();
			value = parameter.get(key);
			dos.writeBytes("Content-Disposition: form-data; name=\"" + key
					+ "\"");
			dos.writeBytes("\r\n\r\n");
			dos.write(value.getBytes());
			dos.writeBytes("\r\n");
			dos.writeBytes("--" + "***PIUQWERLJLZXCV***" + "\r\n");
		}

		long time = new Date().getTime() / 1000;
		dos.writeBytes("Content-Disposition: form-data; name=\"attachment\";filename=\""
				+ time + ".jpg\"\r\n");
		dos.writeBytes("Content-Type: text/plain\r\n");
		dos.writeBytes("\r\n");
		ByteArrayInputStream isBm = new ByteArrayInputStream(bt);
		int length = -1; // 上传文件
		int size = bt.length; // 获取文件大小
		try {
			// Copies bt in chunks of up to 8192 bytes, flushing and pausing 50 ms after each
			// chunk; read returns -1 once bt is exhausted.
			while ((length = isBm.read(bytes)) >= 0) {
				if (length == 8192 && size < 0)
					length += size;
				dos.write(bytes, 0, length);
				dos.flush();
				Thread.sleep(50);
			}

			dos.writeBytes("\r\n");
			// The trailing "--" after the boundary marks the end of the multipart body.
			dos.writeBytes("--" + "***PIUQWERLJLZXCV***" + "--" + "\r\n");
			dos.flush();

			// 读取响应内容
			inputStreamToByte(conn.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			dos.close();
			conn.disconnect();
			conn = null;
		}
		MLog.d(getClass().getSimpleName(), "## end GPBUtils ");
		return true;
	}

	/**
	 * Buffers the whole stream in 8 KB reads, sleeping 1 ms after each read, and returns every
	 * byte read; the input stream itself is not closed here.
	 */
	private byte[] inputStreamToByte(InputStream inputStream)
			throws IOException, InterruptedException {
		ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		int ch;
		byte[] buffer = new byte[8 * 1024];
		while ((ch = inputStream.read(buffer)) != -1) {
			bytestream.write(buffer, 0, ch);
			Thread.sleep(1);
		}
		byte returnbyte[] = bytestream.toByteArray();
		bytestream.close();

		return returnbyte;
	}
}
