// Part of the cloud server stand-in (stubs/cloud-server): the SMS backups of each account. Every
// backup is the XML the app uploads, kept as <account>/sms/<signature>.xml, and listed, oldest
// first, in <account>/sms/index.json with its time, message count and the device that sent it.
package stub.cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Sms {

	private static final Pattern SMS_TAG = Pattern.compile("<sms[\\s>/]");

	static File dir(CloudServer.Account a) {
		return new File(a.dir, "sms");
	}

	static JSONArray index(CloudServer.Account a) throws IOException {
		File f = new File(dir(a), "index.json");
		return f.isFile() ? new JSONArray(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : new JSONArray();
	}

	static void saveIndex(CloudServer.Account a, JSONArray list) throws IOException {
		dir(a).mkdirs();
		Files.write(new File(dir(a), "index.json").toPath(), list.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** POST /sms_backup, multipart with the XML in part "file". Answers the new history item. */
	static Object backup(CloudServer.Req r) throws IOException {
		byte[] xml = part(r, "file");
		if (xml == null) throw new CloudServer.Fail(400, "no file part");
		CloudServer.Account a = r.account();
		int count = 0;
		for (Matcher m = SMS_TAG.matcher(new String(xml, StandardCharsets.UTF_8)); m.find();)
			count++;
		String device = r.token.device;
		JSONArray devices = a.json.getJSONArray("devices");
		for (int i = 0; i < devices.length(); i++)
			if (devices.getJSONObject(i).getString("info").equals(r.token.device)) device = devices.getJSONObject(i).getString("name");
		synchronized (a) {
			JSONArray list = index(a);
			long now = System.currentTimeMillis();
			String sig = CloudServer.hex(CloudServer.digest((CloudServer.hex(CloudServer.digest(xml)) + now + list.length()).getBytes(StandardCharsets.UTF_8)));
			JSONObject item = new JSONObject().put("signature", sig).put("count", count).put("devicename", device)
					.put("updatetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now)));
			dir(a).mkdirs();
			Files.write(new File(dir(a), sig + ".xml").toPath(), xml);
			saveIndex(a, list.put(item));
			return new JSONObject(item.toString()).put("bytes", xml.length).put("hash", CloudServer.hex(CloudServer.digest(xml))).put("success", true);
		}
	}

	/** GET /sms_download: the latest backup's XML; an empty body when there is none. */
	static Object download(CloudServer.Req r) throws IOException {
		JSONArray list = index(r.account());
		byte[] xml = list.length() == 0 ? new byte[0]
				: Files.readAllBytes(new File(dir(r.account()), list.getJSONObject(list.length() - 1).getString("signature") + ".xml").toPath());
		r.ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		r.ex.sendResponseHeaders(200, xml.length > 0 ? xml.length : -1);
		try (OutputStream os = r.ex.getResponseBody()) {
			os.write(xml);
		}
		return null;
	}

	/** POST /sms_history: {"contents": [...]}, oldest first. */
	static Object history(CloudServer.Req r) throws IOException {
		return new JSONObject().put("contents", index(r.account()));
	}

	/** POST /sms_history_info: {"updatetime"} of the latest backup, or null when there is none. */
	static Object info(CloudServer.Req r) throws IOException {
		JSONArray list = index(r.account());
		return list.length() == 0 ? JSONObject.NULL
				: new JSONObject().put("updatetime", list.getJSONObject(list.length() - 1).getString("updatetime"));
	}

	/** POST /sms_delete: signature. 404 when no backup has it. */
	static Object delete(CloudServer.Req r) throws IOException {
		CloudServer.Account a = r.account();
		synchronized (a) {
			JSONArray list = index(a), kept = new JSONArray();
			for (int i = 0; i < list.length(); i++)
				if (!list.getJSONObject(i).getString("signature").equals(r.p("signature"))) kept.put(list.getJSONObject(i));
			if (kept.length() == list.length()) throw new CloudServer.Fail(404, "no such backup: " + r.p("signature"));
			new File(dir(a), r.p("signature") + ".xml").delete();
			saveIndex(a, kept);
		}
		return new JSONObject();
	}

	/** Messages in the latest backup. */
	static int count(CloudServer.Account a) throws IOException {
		JSONArray list = index(a);
		return list.length() == 0 ? 0 : list.getJSONObject(list.length() - 1).getInt("count");
	}

	/** The bytes of one part of a multipart/form-data body, or null. */
	static byte[] part(CloudServer.Req r, String name) {
		String type = r.ex.getRequestHeaders().getFirst("Content-Type");
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (b < 0) return null;
		byte[] delim = ("--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim()).getBytes(StandardCharsets.ISO_8859_1);
		byte[] body = r.body;
		for (int at = indexOf(body, delim, 0); at >= 0;) {
			int head = at + delim.length + 2, start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head);
			int next = indexOf(body, delim, head);
			if (start < 0 || next < 0) return null;
			String headers = new String(body, head, start - head, StandardCharsets.UTF_8);
			if (headers.contains("name=\"" + name + "\"")) return Arrays.copyOfRange(body, start + 4, next - 2);
			at = next;
		}
		return null;
	}

	private static int indexOf(byte[] in, byte[] what, int from) {
		outer: for (int i = from; i <= in.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (in[i + j] != what[j]) continue outer;
			return i;
		}
		return -1;
	}
}
