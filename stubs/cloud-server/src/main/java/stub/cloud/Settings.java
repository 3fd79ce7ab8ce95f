// Stand-in for the cloud server's settings endpoints (part of stubs/cloud-server): password change,
// feedback (kept in dataDir/<user>/feedback.json) and app releases. A release is a package held at
// dataDir/releases/<app_type>/<version>.apk, with its notes in <version>.txt; the newest is offered.
package stub.cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Base64;

class Settings {
	private final CloudServer server;
	private final File releases;

	Settings(CloudServer server, File dataDir) {
		this.server = server;
		this.releases = new File(dataDir, "releases");
	}

	/** POST /modify_password: old_password, new_password. code 0 = changed, 1 = wrong old password, 2 = not 5-20 characters. */
	Object modifyPassword(CloudServer.Req r) throws IOException {
		CloudServer.Account a = r.account();
		String pw = r.p("new_password");
		int code;
		synchronized (a) {
			if (!a.json.getString("password").equals(r.p("old_password"))) code = 1;
			else if (pw == null || pw.length() < 5 || pw.length() > 20) code = 2;
			else {
				a.json.put("password", pw);
				code = 0;
			}
		}
		if (code == 0) CloudServer.save(a);
		return new JSONObject().put("code", code).put("success", code == 0);
	}

	/** POST /feedback: description. Appended to the user's feedback list. */
	Object feedback(CloudServer.Req r) throws IOException {
		String d = r.p("description");
		if (d == null || d.trim().isEmpty()) throw new CloudServer.Fail(400, "empty description");
		File f = new File(r.account().dir, "feedback.json");
		JSONArray list;
		synchronized (this) {
			list = f.isFile() ? new JSONArray(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : new JSONArray();
			list.put(new JSONObject().put("description", d).put("device", r.token.device).put("time", Instant.now().toString()));
			Files.write(f.toPath(), list.toString(2).getBytes(StandardCharsets.UTF_8));
		}
		return new JSONObject().put("success", true).put("count", list.length());
	}

	/** GET /CheckVersion: app_type, version. The newest release held for app_type; 404 when there is none. */
	Object checkVersion(CloudServer.Req r) throws IOException {
		String type = r.p("app_type");
		File[] apks = type == null || type.contains("/") || type.startsWith(".") ? null
				: new File(releases, type).listFiles((d, n) -> n.endsWith(".apk"));
		File newest = null;
		for (File f : apks == null ? new File[0] : apks)
			if (newest == null || compare(version(f), version(newest)) > 0) newest = f;
		if (newest == null) throw new CloudServer.Fail(404, "no release for " + type);
		String v = version(newest);
		File notes = new File(newest.getParentFile(), v + ".txt");
		String info = notes.isFile() ? new String(Files.readAllBytes(notes.toPath()), StandardCharsets.UTF_8) : "";
		String b64 = Base64.getEncoder().encodeToString(info.getBytes(StandardCharsets.UTF_8));
		String url = "http://" + r.ex.getRequestHeaders().getFirst("Host") + "/releases/" + type + "/" + newest.getName();
		return new JSONObject().put("offers", new JSONObject().put("current", v)
				.put("upgrade_info", new JSONObject().put("cn", b64).put("en", b64))
				.put("packages", new JSONObject().put("full", new JSONObject().put("url", url).put("hash", server.md5(newest)))));
	}

	/** GET /releases/<app_type>/<version>.apk: the package bytes. */
	Object download(CloudServer.Req r) throws IOException {
		File f = new File(releases, r.rest).getCanonicalFile();
		if (!f.getPath().startsWith(releases.getCanonicalPath() + File.separator) || !f.isFile())
			throw new CloudServer.Fail(404, "not found: " + r.rest);
		r.ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		r.ex.sendResponseHeaders(200, f.length());
		try (OutputStream os = r.ex.getResponseBody()) {
			Files.copy(f.toPath(), os);
		}
		return null;
	}

	private static String version(File apk) {
		return apk.getName().substring(0, apk.getName().length() - 4);
	}

	/** "1.10" > "1.9"; missing parts count as 0 */
	private static int compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
			if (p != q) return Long.compare(p, q);
		}
		return 0;
	}

	private static long num(String s) {
		String d = s.replaceAll("\\D", "");
		return d.isEmpty() ? 0 : Long.parseLong(d);
	}
}
