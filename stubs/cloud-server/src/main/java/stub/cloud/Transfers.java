// Stand-in for the Melridex cloud server's transfer endpoints (stubs/cloud-server): block-wise
// resumable upload, thumbnail upload, share links and e-mail sending. Part of CloudServer.
package stub.cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

class Transfers {

	private final CloudServer server;

	Transfers(CloudServer server) {
		this.server = server;
	}

	/** Parts of a multipart/form-data body: name gives the bytes; a file part also puts its file name under name + ".filename". */
	static Map<String, byte[]> multipart(CloudServer.Req r) {
		String type = r.ex.getRequestHeaders().getFirst("Content-Type");
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (b < 0) throw new CloudServer.Fail(400, "multipart body expected");
		String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
		String body = new String(r.body, StandardCharsets.ISO_8859_1);
		Map<String, byte[]> parts = new HashMap<>();
		for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
			int end = part.indexOf("\r\n\r\n");
			if (end < 0) continue;
			String head = part.substring(0, end);
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(head);
			if (!m.find()) continue;
			String value = part.substring(end + 4, part.length() - 2);
			parts.put(m.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
			if (m.group(3) != null) parts.put(m.group(1) + ".filename", m.group(3).getBytes(StandardCharsets.UTF_8));
		}
		return parts;
	}

	private static String text(Map<String, byte[]> parts, String name) {
		byte[] v = parts.get(name);
		return v == null ? null : new String(v, StandardCharsets.UTF_8);
	}

	/** An uploaded entry; thumb_upload asks for the picture's thumbnail when none is stored for its hash. */
	private JSONObject uploaded(String root, String path, File f, CloudServer.Account a) throws IOException {
		JSONObject o = server.entry(root, path, f, false, 0);
		return o.put("thumb_upload", o.getBoolean("thumb_exists") && !thumb(a, o.getString("hash")).isFile());
	}

	private static File thumb(CloudServer.Account a, String hash) {
		return new File(a.dir, "thumbs/" + hash.toLowerCase(Locale.ROOT) + ".jpg");
	}

	/**
	 * POST /files_put/{root}{path} with a multipart body (file, hash, size = whole length, offset):
	 * one block. Blocks may come in any order and over several sessions; the received ranges are kept
	 * beside the part file. When the whole file is in, its md5 must equal hash and the entry is
	 * returned. Otherwise {"success":1} without path, or {"success":0,"offset":n} when bytes before
	 * this block (from n) are still missing. Other bodies go to the whole-body put.
	 */
	Object filesPut(CloudServer.Req r) throws IOException {
		String type = r.ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.startsWith("multipart/form-data")) {
			JSONObject whole = (JSONObject) server.filesPut(r);
			if (whole.has("path"))
				whole.put("thumb_upload", whole.getBoolean("thumb_exists") && !thumb(r.account(), whole.getString("hash")).isFile());
			return whole;
		}
		String[] rp = CloudServer.rootAndPath(r.rest);
		CloudServer.Account a = r.account();
		File target = CloudServer.file(a, rp[1]);
		if (rp[1].equals("/") || target.isDirectory()) throw new CloudServer.Fail(403, "is a folder: " + rp[1]);
		Map<String, byte[]> parts = multipart(r);
		byte[] data = parts.get("file");
		String hash = text(parts, "hash");
		long size = Long.parseLong(text(parts, "size")), offset = Long.parseLong(text(parts, "offset"));
		if (data == null || hash == null || offset < 0 || offset + data.length > size)
			throw new CloudServer.Fail(400, "bad block");
		String key = CloudServer.hex(CloudServer.digest(rp[1].getBytes(StandardCharsets.UTF_8)));
		File part = new File(a.dir, "parts/" + key), info = new File(a.dir, "parts/" + key + ".blocks");
		part.getParentFile().mkdirs();
		synchronized (a) {
			JSONObject blocks = info.isFile() ? new JSONObject(new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8)) : null;
			if (blocks == null || !hash.equalsIgnoreCase(blocks.getString("hash")) || blocks.getLong("size") != size) {
				if (CloudServer.usedSpace(a) + size - (target.isFile() ? target.length() : 0) > a.json.getLong("space"))
					throw new CloudServer.Fail(507, "over quota");
				part.delete();
				blocks = new JSONObject().put("hash", hash).put("size", size).put("ranges", new JSONArray());
			}
			try (RandomAccessFile out = new RandomAccessFile(part, "rw")) {
				out.seek(offset);
				out.write(data);
			}
			List<long[]> ranges = new ArrayList<>();
			JSONArray old = blocks.getJSONArray("ranges");
			for (int i = 0; i < old.length(); i++)
				ranges.add(new long[] { old.getJSONArray(i).getLong(0), old.getJSONArray(i).getLong(1) });
			ranges.add(new long[] { offset, offset + data.length });
			ranges.sort((x, y) -> Long.compare(x[0], y[0]));
			JSONArray merged = new JSONArray();
			long missing = -1, covered = 0;
			for (long[] g : ranges) {
				if (g[0] > covered && missing < 0) missing = covered;
				covered = Math.max(covered, g[1]);
			}
			long start = -1, stop = -1;
			for (long[] g : ranges) {
				if (start >= 0 && g[0] <= stop) stop = Math.max(stop, g[1]);
				else {
					if (start >= 0) merged.put(new JSONArray().put(start).put(stop));
					start = g[0];
					stop = g[1];
				}
			}
			merged.put(new JSONArray().put(start).put(stop));
			if (missing < 0 && covered >= size) {
				info.delete();
				if (!hash.equalsIgnoreCase(server.md5(part))) {
					part.delete();
					throw new CloudServer.Fail(400, "hash mismatch");
				}
				target.getParentFile().mkdirs();
				Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				return uploaded(rp[0], rp[1], target, a);
			}
			Files.write(info.toPath(), blocks.put("ranges", merged).toString().getBytes(StandardCharsets.UTF_8));
			if (missing >= 0 && missing < offset) return new JSONObject().put("success", 0).put("offset", missing);
			return new JSONObject().put("success", 1).put("offset", covered);
		}
	}

	/** POST /thumbnailup, multipart: file (JPEG), hash of the picture, latitude, longitude. */
	Object thumbnailUp(CloudServer.Req r) throws IOException {
		Map<String, byte[]> parts = multipart(r);
		String hash = text(parts, "hash");
		byte[] jpeg = parts.get("file");
		if (hash == null || !hash.matches("[0-9a-fA-F]{32}") || jpeg == null || jpeg.length == 0)
			throw new CloudServer.Fail(400, "hash and file needed");
		File f = thumb(r.account(), hash);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), jpeg);
		JSONObject place = new JSONObject().put("latitude", String.valueOf(text(parts, "latitude"))).put("longitude",
				String.valueOf(text(parts, "longitude")));
		Files.write(new File(f.getPath() + ".json").toPath(), place.toString().getBytes(StandardCharsets.UTF_8));
		return new JSONObject().put("success", true).put("hash", hash).put("bytes", jpeg.length);
	}

	/** GET /links/{root}{folder}?name[]=...: a link to those items of the folder, valid for 7 days, with an access code. */
	Object links(CloudServer.Req r) throws IOException {
		String[] rp = CloudServer.rootAndPath(r.rest);
		CloudServer.Account a = r.account();
		List<String> names = r.all("name[]");
		if (names.isEmpty()) throw new CloudServer.Fail(400, "name[] needed");
		JSONArray paths = new JSONArray();
		for (String n : names) {
			String p = CloudServer.child(rp[1], n);
			if (n.contains("/") || !CloudServer.file(a, p).exists()) throw new CloudServer.Fail(404, "not found: " + p);
			paths.put(p);
		}
		String key = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
		String code = String.format("%04d", Math.abs(key.hashCode()) % 10000);
		Date expires = new Date(System.currentTimeMillis() + 7L * 24 * 3600 * 1000);
		File f = new File(a.dir, "links.json");
		synchronized (a) {
			JSONObject all = f.isFile() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
			all.put(key, new JSONObject().put("paths", paths).put("password", code).put("expires", expires.getTime()));
			Files.write(f.toPath(), all.toString().getBytes(StandardCharsets.UTF_8));
		}
		return new JSONObject().put("url", "http://" + r.ex.getRequestHeaders().getFirst("Host") + "/s/" + a.name() + "/" + key)
				.put("expires", new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(expires)).put("password", code);
	}

	/** GET /s/{user}/{key}?password=code: what a link opens (a single file's bytes go through /files; here the list of paths). */
	Object openLink(CloudServer.Req r) throws IOException {
		String[] uk = r.rest.replaceFirst("^/", "").split("/");
		CloudServer.Account a = uk.length == 2 ? server.account(uk[0]) : null;
		File f = a == null ? null : new File(a.dir, "links.json");
		JSONObject link = f != null && f.isFile() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).optJSONObject(uk[1]) : null;
		if (link == null || link.getLong("expires") < System.currentTimeMillis()) throw new CloudServer.Fail(404, "no such link");
		if (!link.getString("password").equals(r.p("password"))) throw new CloudServer.Fail(403, "access code needed");
		JSONArray out = new JSONArray(), paths = link.getJSONArray("paths");
		for (int i = 0; i < paths.length(); i++)
			out.put(server.entry("melridex", paths.getString(i), CloudServer.file(a, paths.getString(i)), false, 0));
		return new JSONObject().put("contents", out);
	}

	/** GET /sendemail: email[] (each a valid address), content (URL-encoded HTML). Puts the mail in the account's outbox. */
	Object sendEmail(CloudServer.Req r) throws IOException {
		List<String> to = r.all("email[]");
		String content = r.p("content");
		if (to.isEmpty() || content == null || content.isEmpty()) throw new CloudServer.Fail(400, "email[] and content needed");
		for (String t : to)
			if (!t.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+")) throw new CloudServer.Fail(400, "bad address: " + t);
		CloudServer.Account a = r.account();
		File box = new File(a.dir, "outbox");
		box.mkdirs();
		JSONObject mail = new JSONObject().put("from", a.json.optString("email")).put("to", new JSONArray(to))
				.put("html", URLDecoder.decode(content, StandardCharsets.UTF_8)).put("date", System.currentTimeMillis());
		synchronized (a) {
			File m = new File(box, (box.list().length + 1) + ".json");
			Files.write(m.toPath(), mail.toString(2).getBytes(StandardCharsets.UTF_8));
		}
		return new JSONObject().put("success", true).put("count", to.size());
	}
}
