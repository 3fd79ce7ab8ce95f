// Stand-in for the Melridex cloud server (stubs/cloud-server): replaces the hosted storage API the
// app and its client library talk to. Accounts come from a seed file, log-in issues access tokens,
// files live on disk under dataDir/<user>/files; every reply is computed from that state.
package stub.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class CloudServer {

	/** An error reply: HTTP status and message (sent as {"error": message}). */
	static class Fail extends RuntimeException {
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** Returns a JSONObject/JSONArray to send with 200, or null when it wrote the reply itself. */
	interface Handler {
		Object handle(Req r) throws IOException;
	}

	static class Account {
		final File dir;
		final JSONObject json;

		Account(File dir, JSONObject json) {
			this.dir = dir;
			this.json = json;
		}

		String name() {
			return json.getString("user_name");
		}

		File files() {
			return new File(dir, "files");
		}
	}

	static class Token {
		final Account account;
		final String secret;
		final String device;

		Token(Account account, String secret, String device) {
			this.account = account;
			this.secret = secret;
			this.device = device;
		}
	}

	/** One request: path below the route, merged query and form parameters, raw body, caller. */
	static class Req {
		final HttpExchange ex;
		final Map<String, List<String>> params = new LinkedHashMap<>();
		String rest;
		byte[] body;
		Token token;

		Req(HttpExchange ex) {
			this.ex = ex;
		}

		String p(String key) {
			List<String> v = params.get(key);
			return v == null ? null : v.get(0);
		}

		long n(String key, long def) {
			String v = p(key);
			return v == null || v.isEmpty() ? def : Long.parseLong(v);
		}

		List<String> all(String key) {
			return params.getOrDefault(key, new ArrayList<>());
		}

		Account account() {
			return token.account;
		}
	}

	private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);
	private static final SecureRandom RANDOM = new SecureRandom();
	static final String APP_DATA = "/应用数据";

	private final HttpServer http;
	private final ExecutorService pool;
	private final File dataDir;
	private final JSONObject config;
	private final Map<String, Account> accounts = new ConcurrentHashMap<>();
	private final Map<String, Token> tokens = new ConcurrentHashMap<>();
	private final Map<String, String> md5Cache = new ConcurrentHashMap<>();
	private final Map<String, Object[]> routes = new LinkedHashMap<>();

	private CloudServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		JSONObject seed;
		try (InputStream in = CloudServer.class.getResourceAsStream("cloud-seed.json")) {
			seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		config = seed.getJSONObject("server");
		dataDir.mkdirs();
		JSONArray seedAccounts = seed.getJSONArray("accounts");
		for (int i = 0; i < seedAccounts.length(); i++) {
			JSONObject a = seedAccounts.getJSONObject(i);
			if (!new File(new File(dataDir, a.getString("user_name")), "account.json").isFile()) createAccount(a);
		}
		for (File d : dataDir.listFiles()) {
			File f = new File(d, "account.json");
			if (!f.isFile()) continue;
			Account a = new Account(d, new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
			accounts.put(a.name().toLowerCase(Locale.ROOT), a);
			JSONObject t = a.json.getJSONObject("tokens");
			for (String key : t.keySet())
				tokens.put(key, new Token(a, t.getJSONObject(key).getString("secret"), t.getJSONObject(key).getString("device")));
		}

		route("/server_info", false, this::serverInfo);
		route("/register", false, this::register);
		route("/oauth2/token", false, this::token);
		route("/oauth2/authorize", false, this::deviceAuthorize);
		route("/account/info", true, this::accountInfo);
		route("/count", true, this::count);
		route("/metadata", true, this::metadata);
		route("/fileops/create_folder", true, this::createFolder);
		route("/fileops/delete", true, this::delete);
		route("/fileops/move", true, this::move);
		route("/files", true, this::files);
		route("/search", true, r -> Finder.search(this, r));
		route("/full_search", true, r -> Finder.fullSearch(this, r));
		route("/filter", true, r -> Finder.filter(this, r));
		route("/contacts/api/count", true, Contacts::count);
		route("/contacts/api/list", true, Contacts::list);
		route("/contacts/api/update", true, Contacts::update);
		route("/contacts/api/delete", true, Contacts::delete);
		route("/contacts/api/upload_photo", true, Contacts::uploadPhoto);
		route("/contacts/api/photo", true, Contacts::photo);
		route("/sms_backup", true, Sms::backup);
		route("/sms_download", true, Sms::download);
		route("/sms_history", true, Sms::history);
		route("/sms_history_info", true, Sms::info);
		route("/sms_delete", true, Sms::delete);
		route("/files_sec", true, r -> Backup.filesSec(this, r));
		route("/thumbnails", true, r -> Backup.thumbnail(this, r));
		Settings settings = new Settings(this, dataDir);
		route("/modify_password", true, settings::modifyPassword);
		route("/feedback", true, settings::feedback);
		route("/CheckVersion", false, settings::checkVersion);
		route("/releases", false, settings::download);
		Shares shares = new Shares(this, dataDir);
		route("/shares/list", true, shares::list);
		route("/shares/metadata", true, shares::metadata);
		route("/shares/create", true, shares::create);
		route("/shares/exclude", true, shares::exclude);
		route("/shares/disband", true, shares::disband);
		Transfers transfers = new Transfers(this);
		route("/files_put", true, transfers::filesPut);
		route("/thumbnailup", true, transfers::thumbnailUp);
		route("/links", true, transfers::links);
		route("/s", false, transfers::openLink);
		route("/sendemail", true, transfers::sendEmail);

		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "cloud-server");
			t.setDaemon(true);
			return t;
		});
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.setExecutor(pool);
		http.createContext("/", this::dispatch);
		http.start();
	}

	public static CloudServer start(int port, File dataDir) throws IOException {
		return new CloudServer(port, dataDir);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		CloudServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				new File(args.length > 1 ? args[1] : "cloud-data"));
		System.out.println("cloud server on " + s.getBaseUrl());
	}

	/** Routes match the path after an optional "/api.php" and version "/1" prefix; the longest key wins. */
	void route(String key, boolean auth, Handler h) {
		routes.put(key, new Object[] { auth, h });
	}

	private void dispatch(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().replaceFirst("^/api\\.php", "").replaceFirst("^/1(?=/|$)", "");
			String key = null;
			for (String k : routes.keySet())
				if ((path.equals(k) || path.startsWith(k + "/")) && (key == null || k.length() > key.length())) key = k;
			if (key == null) throw new Fail(404, "no such endpoint: " + path);
			Req r = new Req(ex);
			r.rest = path.substring(key.length());
			readParams(r);
			if ((Boolean) routes.get(key)[0]) authorize(r);
			Object out = ((Handler) routes.get(key)[1]).handle(r);
			if (out != null) send(ex, 200, out);
		} catch (Fail f) {
			send(ex, f.status, new JSONObject().put("error", f.getMessage()));
		} catch (NumberFormatException e) {
			send(ex, 400, new JSONObject().put("error", "bad number: " + e.getMessage()));
		} catch (Exception e) {
			send(ex, 500, new JSONObject().put("error", String.valueOf(e)));
		} finally {
			ex.close();
		}
	}

	private static void readParams(Req r) throws IOException {
		parseForm(r.ex.getRequestURI().getRawQuery(), r.params);
		r.body = r.ex.getRequestBody().readAllBytes();
		String type = r.ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded"))
			parseForm(new String(r.body, StandardCharsets.UTF_8), r.params);
	}

	private static void parseForm(String s, Map<String, List<String>> into) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
			String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
			into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
		}
	}

	/**
	 * Accepts the token from "Authorization: OAuth ..." (its oauth_signature must end with
	 * "&" + token secret), from an oauth_token parameter, or from an oauth_token header.
	 */
	private void authorize(Req r) {
		String header = r.ex.getRequestHeaders().getFirst("Authorization");
		String tok = null, sig = null;
		if (header != null && header.startsWith("OAuth")) {
			Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(header.substring(5));
			while (m.find()) {
				String v = URLDecoder.decode(m.group(2).trim(), StandardCharsets.UTF_8);
				if (m.group(1).equals("oauth_token")) tok = v;
				if (m.group(1).equals("oauth_signature")) sig = v;
			}
		}
		if (tok == null) tok = r.p("oauth_token");
		if (tok == null) tok = r.ex.getRequestHeaders().getFirst("oauth_token");
		Token t = tok == null ? null : tokens.get(tok);
		if (t == null) throw new Fail(401, "login required");
		if (sig != null && !sig.endsWith("&" + t.secret)) throw new Fail(401, "bad signature");
		r.token = t;
	}

	private static void send(HttpExchange ex, int status, Object json) throws IOException {
		byte[] b = json.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	// ---- accounts and tokens

	private Account createAccount(JSONObject from) throws IOException {
		String name = from.getString("user_name");
		JSONObject j = new JSONObject(from.toString());
		j.put("uid", UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString());
		if (!j.has("space")) j.put("space", config.getLong("defaultsize"));
		if (!j.has("block_size")) j.put("block_size", config.getLong("block_size"));
		if (!j.has("display_name")) j.put("display_name", name);
		if (!j.has("email")) j.put("email", name.contains("@") ? name : "");
		j.put("devices", new JSONArray()).put("tokens", new JSONObject());
		Account a = new Account(new File(dataDir, name), j);
		a.files().mkdirs();
		save(a);
		accounts.put(name.toLowerCase(Locale.ROOT), a);
		return a;
	}

	static void save(Account a) throws IOException {
		synchronized (a) {
			Files.write(new File(a.dir, "account.json").toPath(), a.json.toString(2).getBytes(StandardCharsets.UTF_8));
		}
	}

	Account account(String username) {
		return username == null ? null : accounts.get(username.toLowerCase(Locale.ROOT));
	}

	/** Index of the device (by device_info) in the account's device list, or -1. */
	private static int deviceIndex(Account a, String info) {
		JSONArray d = a.json.getJSONArray("devices");
		for (int i = 0; i < d.length(); i++)
			if (d.getJSONObject(i).getString("info").equals(info)) return i;
		return -1;
	}

	private JSONObject issueToken(Account a, Req r) throws IOException {
		String info = r.p("device_info") == null ? "unknown" : r.p("device_info");
		String token = randomHex(), secret = randomHex();
		synchronized (a) {
			if (deviceIndex(a, info) < 0)
				a.json.getJSONArray("devices").put(new JSONObject().put("info", info)
						.put("name", r.p("device_name") == null ? info : r.p("device_name"))
						.put("type", r.p("device_type") == null ? "" : r.p("device_type")));
			a.json.getJSONObject("tokens").put(token, new JSONObject().put("secret", secret).put("device", info));
		}
		save(a);
		tokens.put(token, new Token(a, secret, info));
		return new JSONObject().put("oauth_token", token).put("oauth_token_secret", secret).put("uid", a.json.getString("uid"));
	}

	private static String randomHex() {
		byte[] b = new byte[16];
		RANDOM.nextBytes(b);
		return hex(b);
	}

	// ---- start and log-in

	private Object serverInfo(Req r) {
		JSONObject o = new JSONObject(config.toString());
		o.remove("block_size");
		o.put("regurl", "http://" + r.ex.getRequestHeaders().getFirst("Host") + "/api.php/1/register");
		return o;
	}

	/** code 0 = registered, 1 = name taken, 2 = bad name/password or confirm differs, 3 = registration off. */
	private Object register(Req r) throws IOException {
		String u = r.p("username"), pw = r.p("password");
		int code;
		if (config.optInt("enableReg") != 1) code = 3;
		else if (u == null || !u.matches("[\\w.@+-]{1,64}") || pw == null || pw.isEmpty() || !pw.equals(r.p("confirm"))) code = 2;
		else synchronized (accounts) {
			if (account(u) != null) code = 1;
			else {
				createAccount(new JSONObject().put("user_name", u).put("password", pw).put("license_info", "")
						.put("siteid", config.optString("siteid", "")).put("phone", ""));
				code = 0;
			}
		}
		return new JSONObject().put("code", code);
	}

	/** Password grant: grant_type=password, username, password, device_name, device_type, device_info. */
	private Object token(Req r) throws IOException {
		if (!"password".equals(r.p("grant_type"))) throw new Fail(400, "unsupported grant_type");
		Account a = account(r.p("username"));
		if (a == null || !a.json.getString("password").equals(r.p("password"))) throw new Fail(401, "wrong user name or password");
		return issueToken(a, r);
	}

	/** Token for a remembered user without password: only for a device that has logged in with the password before. */
	private Object deviceAuthorize(Req r) throws IOException {
		Account a = account(r.p("username"));
		String info = r.p("device_info") == null ? "unknown" : r.p("device_info");
		if (a == null || deviceIndex(a, info) < 0) throw new Fail(401, "device not authorized for this user");
		return issueToken(a, r);
	}

	private Object accountInfo(Req r) throws IOException {
		Account a = r.account();
		JSONObject j = a.json;
		String name = a.name();
		return new JSONObject().put("display_name", j.getString("display_name")).put("uid", j.getString("uid"))
				.put("did", UUID.nameUUIDFromBytes((name + "/" + r.token.device).getBytes(StandardCharsets.UTF_8)).toString())
				.put("user_name", name).put("space", j.getLong("space")).put("used_space", usedSpace(a))
				.put("block_size", j.getLong("block_size")).put("phone", j.optString("phone"))
				.put("email", j.optString("email")).put("object_path", "/" + name)
				.put("device_id", deviceIndex(a, r.token.device) + 1)
				.put("license_info", j.optString("license_info")).put("siteid", j.optString("siteid"));
	}

	static long usedSpace(Account a) throws IOException {
		try (Stream<Path> s = Files.walk(a.files().toPath())) {
			return s.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
		}
	}

	/** keys[] picks the counters (all of them when is_all=true or none given). */
	private Object count(Req r) throws IOException {
		long images = 0, videos = 0, files = 0, extend = 0;
		Path base = r.account().files().toPath();
		try (Stream<Path> s = Files.walk(base)) {
			for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
				String mime = mime(p.getFileName().toString());
				files++;
				if (mime.startsWith("image/")) images++;
				if (mime.startsWith("video/")) videos++;
				if (("/" + base.relativize(p).toString()).startsWith(APP_DATA + "/")) extend++;
			}
		}
		JSONObject all = new JSONObject().put("images", images).put("videoes", videos).put("files", files)
				.put("extend", extend).put("smses", Sms.count(r.account())).put("contacts", Contacts.count(r.account()));
		List<String> keys = r.all("keys[]");
		if ("true".equals(r.p("is_all")) || keys.isEmpty()) return all;
		JSONObject o = new JSONObject();
		for (String k : keys)
			if (all.has(k)) o.put(k, all.get(k));
		return o;
	}

	// ---- file store

	/** "/melridex/a/b" gives {"melridex", "/a/b"}; a bare root gives "/" as the path. */
	static String[] rootAndPath(String rest) {
		String s = rest.startsWith("/") ? rest.substring(1) : rest;
		int i = s.indexOf('/');
		return i < 0 ? new String[] { s, "/" } : new String[] { s.substring(0, i), norm(s.substring(i)) };
	}

	static String norm(String path) {
		String p = path == null ? "/" : path.replaceAll("/+", "/");
		if (!p.startsWith("/")) p = "/" + p;
		return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
	}

	static File file(Account a, String path) {
		Path base = a.files().toPath().toAbsolutePath().normalize();
		Path p = base.resolve(norm(path).substring(1)).normalize();
		// Rejects any path that normalizes to a place outside the account's files folder, so a
		// path with ".." segments that climbs above it answers 400.
		if (!p.startsWith(base)) throw new Fail(400, "bad path");
		return p.toFile();
	}

	static String child(String dir, String name) {
		return dir.equals("/") ? "/" + name : dir + "/" + name;
	}

	JSONObject entry(String root, String path, File f, boolean list, long limit) throws IOException {
		boolean dir = f.isDirectory();
		String mime = dir ? "" : mime(f.getName());
		JSONObject o = new JSONObject().put("path", path).put("root", root).put("is_dir", dir).put("type", dir ? 1 : 0)
				.put("is_deleted", false).put("success", true).put("modified", HTTP_DATE.format(Instant.ofEpochMilli(f.lastModified())))
				.put("revision", f.lastModified()).put("remark", "").put("sort", 0)
				.put("bytes", dir ? 0 : f.length()).put("size", human(dir ? 0 : f.length()))
				.put("icon", dir ? "folder" : mime.startsWith("image/") ? "page_white_picture"
						: mime.startsWith("video/") ? "page_white_film" : "page_white");
		if (!dir) {
			return o.put("mime_type", mime).put("hash", md5(f)).put("thumb_exists", mime.startsWith("image/")).put("thumb_upload", false);
		}
		File[] kids = f.listFiles();
		// Folders sort before files (false before true), then by name. The folder hash is an md5
		// over each child's name and modification time, so it changes when a child is added,
		// removed, renamed or touched.
		Arrays.sort(kids, Comparator.comparing((File k) -> !k.isDirectory()).thenComparing(File::getName));
		StringBuilder sig = new StringBuilder();
		JSONArray contents = new JSONArray();
		for (File k : kids) {
			sig.append(k.getName()).append(k.lastModified()).append('/');
			if (list && contents.length() < limit) contents.put(entry(root, child(path, k.getName()), k, false, 0));
		}
		o.put("hash", hex(digest(sig.toString().getBytes(StandardCharsets.UTF_8))));
		return list ? o.put("contents", contents) : o;
	}

	/** GET /metadata/{root}{path}: file_limit, list. 404 when the path does not exist. */
	private Object metadata(Req r) throws IOException {
		String[] rp = rootAndPath(r.rest);
		File f = file(r.account(), rp[1]);
		if (!f.exists()) throw new Fail(404, "not found: " + rp[1]);
		return entry(rp[0], rp[1], f, !"false".equals(r.p("list")), r.n("file_limit", 10000));
	}

	private static String rootParam(Req r) {
		return r.p("root") == null ? "melridex" : r.p("root");
	}

	/** POST /fileops/create_folder: root, path. 403 when it exists. */
	private Object createFolder(Req r) throws IOException {
		String path = norm(r.p("path"));
		File f = file(r.account(), path);
		if (f.exists()) throw new Fail(403, "already exists: " + path);
		if (!f.mkdirs()) throw new Fail(500, "cannot create " + path);
		return entry(rootParam(r), path, f, false, 0);
	}

	/** POST /fileops/delete: root, path. Returns the entry with is_deleted=true. */
	private Object delete(Req r) throws IOException {
		String path = norm(r.p("path"));
		File f = file(r.account(), path);
		if (path.equals("/")) throw new Fail(403, "cannot delete the root");
		if (!f.exists()) throw new Fail(404, "not found: " + path);
		JSONObject o = entry(rootParam(r), path, f, false, 0).put("is_deleted", true);
		try (Stream<Path> s = Files.walk(f.toPath())) {
			s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		return o;
	}

	/** POST /fileops/move: root, from_path, to_path (rename or move). */
	private Object move(Req r) throws IOException {
		String from = norm(r.p("from_path")), to = norm(r.p("to_path"));
		File src = file(r.account(), from), dst = file(r.account(), to);
		if (from.equals("/") || !src.exists()) throw new Fail(404, "not found: " + from);
		if (dst.exists() || (to + "/").startsWith(from + "/")) throw new Fail(403, "cannot move to " + to);
		dst.getParentFile().mkdirs();
		Files.move(src.toPath(), dst.toPath());
		return entry(rootParam(r), to, dst, false, 0);
	}

	/**
	 * POST /files_put/{root}{path}, raw body (Transfers.filesPut hands such bodies on). Query: hash
	 * (whole-file md5), size, offset, overwrite.
	 * A body that ends short of size answers {"success":0,"offset":n}; the client resends from n.
	 */
	Object filesPut(Req r) throws IOException {
		String[] rp = rootAndPath(r.rest);
		Account a = r.account();
		File target = file(a, rp[1]);
		if (rp[1].equals("/") || target.isDirectory()) throw new Fail(403, "is a folder: " + rp[1]);
		long offset = r.n("offset", 0), size = r.n("size", -1);
		if (size > 0 && usedSpace(a) + size - (target.isFile() ? target.length() : 0) > a.json.getLong("space"))
			throw new Fail(507, "over quota");
		File part = new File(a.dir, "parts/" + hex(digest(rp[1].getBytes(StandardCharsets.UTF_8))));
		part.getParentFile().mkdirs();
		// An offset that differs from the part file's length writes nothing; the reply carries the
		// part length instead. For example, a 4096-byte part sent with offset 8192 answers offset
		// 4096, and the client resends from there.
		if (offset > 0 && part.length() != offset)
			return new JSONObject().put("success", 0).put("offset", part.length());
		try (FileOutputStream out = new FileOutputStream(part, offset > 0)) {
			out.write(r.body);
		}
		if (size >= 0 && part.length() < size)
			return new JSONObject().put("success", 0).put("offset", part.length());
		String hash = r.p("hash");
		if (hash != null && !hash.isEmpty() && !hash.equalsIgnoreCase(md5(part))) {
			part.delete();
			throw new Fail(400, "hash mismatch");
		}
		String path = rp[1];
		if ("false".equals(r.p("overwrite")))
			for (int i = 1; target.exists(); i++) {
				int dot = rp[1].lastIndexOf('.');
				path = dot > rp[1].lastIndexOf('/') ? rp[1].substring(0, dot) + " (" + i + ")" + rp[1].substring(dot) : rp[1] + " (" + i + ")";
				target = file(a, path);
			}
		target.getParentFile().mkdirs();
		Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return entry(rp[0], path, target, false, 0);
	}

	/** GET /files/{root}{path}: the bytes; honours "Range: bytes=a-b" with 206 (b is clamped to the size). */
	private Object files(Req r) throws IOException {
		String[] rp = rootAndPath(r.rest);
		File f = file(r.account(), rp[1]);
		if (!f.isFile()) throw new Fail(404, "not found: " + rp[1]);
		long len = f.length(), start = 0, end = len - 1;
		int status = 200;
		String range = r.ex.getRequestHeaders().getFirst("Range");
		HttpExchange ex = r.ex;
		if (range != null && range.startsWith("bytes=")) {
			String[] se = range.substring(6).split("-", 2);
			start = se[0].isEmpty() ? 0 : Long.parseLong(se[0].trim());
			// An open range such as "bytes=100-" ends at the last byte, and an end past the file
			// is clamped. So bytes=0-999 on a 500-byte file sends bytes 0-499 with status 206.
			end = se.length < 2 || se[1].trim().isEmpty() ? len - 1 : Math.min(Long.parseLong(se[1].trim()), len - 1);
			if (start > end) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
				throw new Fail(416, "bad range " + range);
			}
			status = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
		}
		long count = end - start + 1;
		ex.getResponseHeaders().set("Content-Type", mime(f.getName()));
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.sendResponseHeaders(status, count > 0 ? count : -1);
		try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream os = ex.getResponseBody()) {
			in.seek(start);
			byte[] buf = new byte[65536];
			for (int n; count > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, count))) > 0; count -= n)
				os.write(buf, 0, n);
		}
		return null;
	}

	// ---- helpers

	private static final Map<String, String> MIMES = Map.ofEntries(Map.entry("jpg", "image/jpeg"),
			Map.entry("jpeg", "image/jpeg"), Map.entry("png", "image/png"), Map.entry("gif", "image/gif"),
			Map.entry("bmp", "image/bmp"), Map.entry("webp", "image/webp"), Map.entry("mp4", "video/mp4"),
			Map.entry("3gp", "video/3gpp"), Map.entry("mov", "video/quicktime"), Map.entry("avi", "video/x-msvideo"),
			Map.entry("mkv", "video/x-matroska"), Map.entry("wmv", "video/x-ms-wmv"), Map.entry("flv", "video/x-flv"),
			Map.entry("rmvb", "video/vnd.rn-realvideo"), Map.entry("txt", "text/plain"), Map.entry("pdf", "application/pdf"));

	static String mime(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		String m = MIMES.get(ext);
		if (m == null) m = URLConnection.getFileNameMap().getContentTypeFor(name);
		return m == null ? "application/octet-stream" : m;
	}

	static String human(long b) {
		if (b < 1024) return b + " bytes";
		double v = b;
		int i = -1;
		// Divides by 1024 at most four times, so 1536 gives "1.5 KB" and anything larger than a
		// terabyte stays in TB.
		while (v >= 1024 && i < 3) {
			v /= 1024;
			i++;
		}
		return String.format(Locale.US, "%.1f %sB", v, "KMGT".charAt(i));
	}

	String md5(File f) throws IOException {
		// The key includes the modification time and the length, so a file rewritten with a new
		// time or size is hashed again. Entries for deleted files stay in the map.
		String key = f.getPath() + ":" + f.lastModified() + ":" + f.length();
		String h = md5Cache.get(key);
		if (h == null) {
			try (InputStream in = Files.newInputStream(f.toPath())) {
				MessageDigest md = MessageDigest.getInstance("MD5");
				byte[] buf = new byte[65536];
				for (int n; (n = in.read(buf)) > 0;)
					md.update(buf, 0, n);
				h = hex(md.digest());
			} catch (java.security.NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
			md5Cache.put(key, h);
		}
		return h;
	}

	static byte[] digest(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x));
		return s.toString();
	}
}
