// Part of the cloud server stand-in (stubs/cloud-server): finding files in an account's store by
// name (/search), by text content (/full_search) and by kind (/filter). Answers are arrays of
// entries, computed from the files on disk.
package stub.cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

class Finder {

	/** file-name endings of the kinds /filter takes: type 1 images, 2 documents, 3 videos, 4 music, 5 apps, 6 archives */
	private static final String[][] KINDS = { {}, { "jpg", "jpeg", "png", "gif", "bmp", "webp" },
			{ "doc", "docx", "wps", "xls", "xlsx", "et", "ppt", "pptx", "dps", "txt", "pdf" },
			{ "mp4", "3gp", "avi", "mkv", "mov", "wmv", "flv", "rmvb", "rm", "mpg", "mpeg", "m4v" },
			{ "mp3", "wav", "wma", "aac", "amr", "ogg", "flac", "m4a", "mid" }, { "apk" }, { "zip", "rar", "7z", "gz", "tar" } };

	/** every file and folder below dir (not dir itself), depth first, as {path, file} */
	private static void walk(String path, File dir, List<Object[]> out) {
		File[] kids = dir.listFiles();
		if (kids == null) return;
		for (File k : kids) {
			String p = CloudServer.child(path, k.getName());
			out.add(new Object[] { p, k });
			if (k.isDirectory()) walk(p, k, out);
		}
	}

	private static List<Object[]> below(CloudServer.Req r, String path) {
		File dir = CloudServer.file(r.account(), path);
		if (!dir.isDirectory()) throw new CloudServer.Fail(404, "not found: " + path);
		List<Object[]> all = new ArrayList<>();
		walk(path, dir, all);
		return all;
	}

	private static String query(CloudServer.Req r) {
		String q = r.p("query") == null ? "" : r.p("query").trim().toLowerCase(Locale.ROOT);
		if (q.isEmpty()) throw new CloudServer.Fail(400, "empty query");
		return q;
	}

	/** GET /search/{root}{path}: query, file_limit. Files and folders below path whose name holds the query (any case). */
	static Object search(CloudServer s, CloudServer.Req r) throws IOException {
		String[] rp = CloudServer.rootAndPath(r.rest);
		String q = query(r);
		long limit = r.n("file_limit", 10000);
		JSONArray out = new JSONArray();
		for (Object[] e : below(r, rp[1]))
			if (out.length() < limit && ((File) e[1]).getName().toLowerCase(Locale.ROOT).contains(q))
				out.put(s.entry(rp[0], (String) e[0], (File) e[1], false, 0));
		return out;
	}

	/**
	 * GET /full_search/{root}{path}: query, file_limit, summary_length. Text files below path whose
	 * content holds the query (any case); "summary" is the text around the first match.
	 */
	static Object fullSearch(CloudServer s, CloudServer.Req r) throws IOException {
		String[] rp = CloudServer.rootAndPath(r.rest);
		String q = query(r);
		long limit = r.n("file_limit", 10000);
		int len = (int) r.n("summary_length", 0);
		JSONArray out = new JSONArray();
		for (Object[] e : below(r, rp[1])) {
			File f = (File) e[1];
			if (out.length() >= limit || !f.isFile() || !CloudServer.mime(f.getName()).startsWith("text/")) continue;
			String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			int at = text.toLowerCase(Locale.ROOT).indexOf(q);
			if (at < 0) continue;
			int from = Math.max(0, Math.min(at - len / 3, text.length() - len));
			out.put(s.entry(rp[0], (String) e[0], f, false, 0).put("summary", text.substring(from, Math.min(text.length(), from + len))));
		}
		return out;
	}

	/**
	 * GET /filter: type (1..6 kinds above, 7 files with a remark), offset, limit, order (1 by time,
	 * else by name), mode (1 descending, else ascending). Files of the whole store.
	 */
	static Object filter(CloudServer s, CloudServer.Req r) throws IOException {
		int type = (int) r.n("type", 0);
		if (type < 1 || type > 7) throw new CloudServer.Fail(400, "bad type " + type);
		List<JSONObject> found = new ArrayList<>();
		for (Object[] e : below(r, "/")) {
			File f = (File) e[1];
			if (!f.isFile()) continue;
			JSONObject o = s.entry("melridex", (String) e[0], f, false, 0);
			String ext = f.getName().substring(f.getName().lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
			if (type == 7 ? !o.optString("remark").isEmpty() : List.of(KINDS[type]).contains(ext)) found.add(o.put("modified_ms", f.lastModified()));
		}
		Comparator<JSONObject> by = r.n("order", 0) == 1 ? Comparator.comparingLong(o -> o.getLong("modified_ms"))
				: Comparator.comparing(o -> o.getString("path").toLowerCase(Locale.ROOT));
		found.sort(r.n("mode", 0) == 1 ? by.reversed() : by);
		JSONArray out = new JSONArray();
		long offset = r.n("offset", 0), limit = r.n("limit", 10000);
		for (int i = (int) offset; i < found.size() && out.length() < limit; i++) {
			found.get(i).remove("modified_ms");
			out.put(found.get(i));
		}
		return out;
	}
}
