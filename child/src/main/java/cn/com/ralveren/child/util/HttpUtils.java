/*
 * Sends GET, POST, PUT and DELETE requests through Apache HttpClient, using a new
 * DefaultHttpClient for each call and adding the session id as an rsessionid cookie when one is
 * given. Parameters arrive as a flat varargs list that is read in key/value pairs. POST and PUT
 * build their body through entity, which makes a URL-encoded form, or a multipart body when a file
 * map is given. Failures during execution are printed, and the caller gets null instead of a
 * response.
 */
package cn.com.ralveren.child.util;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class HttpUtils {
	/**
	 *  GET
	 */
	public static HttpResponse get(String url, String sessionid) {
		// the query may hold a password (the login asks /auth?username=...&password=...)
		System.out.println("url="+url.split("\\?")[0]);
		// the session id is a secret, so only its presence is logged
		System.out.println("sessionid="+(sessionid == null ? null : "***"));
		HttpGet httpget = new HttpGet(url);
		if (sessionid != null) {
			httpget.addHeader("Cookie", "rsessionid=" + sessionid);
		}
		HttpClient http = new DefaultHttpClient();
		HttpResponse res = null;
		// Any exception from execute is printed and swallowed, so a null result means the request
		// failed and callers must check for it.
		try {
			res = http.execute(httpget);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 *  POST
	 */
	public static HttpResponse post(String url, String sessionid, Map<String, List<File>> fileMap, String... params) {
		// parameter values may hold passwords, so only their count is logged
		System.out.println("params=" + (params == null ? null : params.length));
		HttpPost httppost = new HttpPost(url);
		if (sessionid != null) {
			httppost.addHeader("Cookie", "rsessionid=" + sessionid);
		}
		HttpClient http = new DefaultHttpClient();
		HttpResponse res = null;
		try {
			// Building the entity happens inside the try, so an odd-length params array, whose
			// last key has no value, ends as a null response rather than an exception.
			HttpEntity entity = entity(fileMap, params);
			httppost.setEntity(entity);
			res = http.execute(httppost);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * PUT
	 */
	public static HttpResponse put(String url, String sessionid, Map<String, List<File>> fileMap, String... params) {
		HttpPut httpput = new HttpPut(url);
		if (sessionid != null) {
			httpput.addHeader("Cookie", "rsessionid=" + sessionid);
		}
		HttpClient http = new DefaultHttpClient();
		HttpResponse res = null;
		try {
			HttpEntity entity = entity(fileMap, params);
			httpput.setEntity(entity);
			res = http.execute(httpput);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * DELETE
	 */
	public static HttpResponse delete(String url, String sessionid, String... params) {
		HttpDelete httpdelete = new HttpDelete(url);
		if (sessionid != null) {
			httpdelete.addHeader("Cookie", "rsessionid=" + sessionid);
		}
		HttpParams httpParams = new BasicHttpParams();
		// Pairs go onto the method's HttpParams. This loop runs outside the try, so an odd count
		// here throws to the caller.
		if (params != null) {
			for (int i = 0; i < params.length; i += 2) {
				httpParams.setParameter(params[i], params[i + 1]);
			}
		}
		HttpClient http = new DefaultHttpClient();
		HttpResponse res = null;
		try {
			httpdelete.setParams(httpParams);
			res = http.execute(httpdelete);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * 创建请求实体
	 */
	private static HttpEntity entity(Map<String, List<File>> fileMap, String... params) {
		HttpEntity entity = null;
		// A null fileMap selects a URL-encoded form body. A non-null fileMap, even an empty one,
		// selects multipart.
		if (fileMap == null) {
			List<NameValuePair> data = new ArrayList<NameValuePair>();
			if (params != null) {
				for (int i = 0; i < params.length; i += 2) {
					BasicNameValuePair pair = new BasicNameValuePair(params[i], params[i + 1]);
					data.add(pair);
				}
			}
			try {
				// UTF-8 is always supported, so the empty catch is never reached. Empty or null
				// params give an empty form body.
				entity = new UrlEncodedFormEntity(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
		} else {
			Charset charset = Charset.forName("utf-8");
			MultipartEntity mr = new MultipartEntity();
			entity = mr;
			try {
				if (params != null) {
					for (int i = 0; i < params.length; i += 2) {
						String key = params[i];
						String value = params[i + 1];
						// Pairs with a null value are left out of the multipart body, while the
						// form branch keeps them in its list.
						if (value != null) {
							StringBody body = new StringBody(value, charset);
							mr.addPart(key, body);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (fileMap != null) {
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				for (Map.Entry<String, List<File>> e : fileMap.entrySet()) {
					String field = e.getKey();
					List<File> list = e.getValue();
					if (list != null) {
						for (File file : list) {
							String type = null;
							try {
								// The MIME type is looked up from the file's extension through its
								// file URI; for example, photo.jpg gives image/jpeg. An unknown
								// extension falls back to application/octet-stream below.
								type = mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()));
							} catch (Exception e2) {
								e2.printStackTrace();
							}
							if (type == null) {
								type = "application/octet-stream";
							}
							try {
								// The part's file name is URL-encoded as UTF-8, so a b.jpg is sent
								// as a+b.jpg. A file that fails here is printed and skipped, and
								// the remaining files are still added.
								FileBody body = new FileBody(file, ContentType.create(type), URLEncoder.encode(file.getName(), "utf-8"));
								mr.addPart(field, body);
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}
					}
				}
			}
		}
		return entity;
	}
}
