// Stand-in for the school's REST server that the school app (child) talks to: it replaces the real
// server behind MainActivity.URL. Answers are computed from school-seed.json and what clients post.
package stub.school;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolServer {

	public static final int TEACHER = 0, PARENTS = 1, ANONYMOUS = -1;

	static class Status extends RuntimeException {
		final int code;

		Status(int code) {
			super(null, null, false, false);
			this.code = code;
		}
	}

	record Login(int type, long schoolId, long userId) {
	}

	static class Request {
		String method, route;
		List<Long> ids = new ArrayList<>();
		Map<String, List<String>> params = new HashMap<>();
		Map<String, List<Multipart.Part>> files = new HashMap<>();
		Login login;

		String param(String name) {
			List<String> values = params.get(name);
			return values == null || values.isEmpty() ? null : values.get(0);
		}

		long longParam(String name, long otherwise) {
			try {
				return Long.parseLong(param(name));
			} catch (RuntimeException e) {
				return otherwise;
			}
		}
	}

	private final HttpServer server;
	final File dataDir;
	final JSONObject data;
	private final Map<String, Login> sessions = new ConcurrentHashMap<>();

	private SchoolServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		File working = new File(dataDir, "data.json");
		if (working.isFile()) {
			data = new JSONObject(Files.readString(working.toPath()));
		} else {
			try (InputStream in = SchoolServer.class.getResourceAsStream("school-seed.json")) {
				data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			dataDir.mkdirs();
			save();
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/child", this::handle);
	}

	public static SchoolServer start(int port, File dataDir) {
		try {
			SchoolServer s = new SchoolServer(port, dataDir);
			s.server.start();
			return s;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void forgetSessions() {
		sessions.clear();
	}

	public static void main(String[] args) {
		SchoolServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, new File(args.length > 1 ? args[1] : "school-data"));
		System.out.println("school server: http://127.0.0.1:" + s.getPort() + "/child");
	}

	synchronized void save() throws IOException {
		Files.writeString(new File(dataDir, "data.json").toPath(), data.toString(1));
	}

	// ---- dispatch ----

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		Object body;
		try {
			String path = ex.getRequestURI().getRawPath().substring("/child".length());
			if (path.startsWith("/rest/")) {
				body = rest(ex, path.substring("/rest".length()));
			} else if (path.startsWith("/files/") && ex.getRequestMethod().equals("GET")) {
				body = storedFile(URLDecoder.decode(path.substring("/files/".length()), StandardCharsets.UTF_8));
			} else if (path.startsWith("/school/") && ex.getRequestMethod().equals("GET")) {
				body = schoolFile(ex, URLDecoder.decode(path.substring("/school/".length()), StandardCharsets.UTF_8));
			} else {
				throw new Status(404);
			}
		} catch (Status s) {
			code = s.code;
			body = "";
		} catch (Exception e) {
			code = 500;
			body = String.valueOf(e);
		}
		byte[] bytes;
		String type = "text/plain;charset=UTF-8";
		if (body instanceof File f) {
			bytes = Files.readAllBytes(f.toPath());
			type = contentType(f.getName());
		} else if (body instanceof byte[] b) {
			bytes = b;
		} else {
			if (body instanceof JSONObject || body instanceof JSONArray) {
				type = "application/json;charset=UTF-8";
			}
			bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		}
		if (!ex.getResponseHeaders().containsKey("Content-Type")) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private synchronized Object rest(HttpExchange ex, String path) throws IOException {
		Request r = new Request();
		r.method = ex.getRequestMethod();
		StringBuilder route = new StringBuilder(r.method).append(' ');
		for (String seg : path.substring(1).split("/")) {
			route.append('/');
			if (seg.matches("\\d+")) {
				r.ids.add(Long.parseLong(seg));
				route.append('#');
			} else {
				route.append(seg);
			}
		}
		r.route = route.toString();
		parseForm(ex.getRequestURI().getRawQuery(), r.params);
		byte[] body = ex.getRequestBody().readAllBytes();
		String contentType = ex.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
			Multipart m = Multipart.parse(body, contentType);
			m.fields.forEach((k, v) -> r.params.computeIfAbsent(k, x -> new ArrayList<>()).addAll(v));
			r.files.putAll(m.files);
		} else if (body.length > 0) {
			parseForm(new String(body, StandardCharsets.UTF_8), r.params);
		}
		String sid = cookie(ex, "rsessionid");
		r.login = sid == null ? null : sessions.get(sid);

		switch (r.route) {
		case "GET /auth":
			return identities(r);
		case "POST /auth/teacher":
			return login(r, TEACHER);
		case "POST /auth/parents":
			return login(r, PARENTS);
		case "POST /auth/anonymous":
			return anonymous(r);
		case "DELETE /auth":
			if (sid != null) {
				sessions.remove(sid);
			}
			return "true";
		case "GET /halt/get":
			return halt(r);
		}
		if (r.login == null) {
			throw new Status(401);
		}
		Object result = authorized(r);
		if (!r.method.equals("GET")) {
			save();
		}
		return result;
	}

	private Object authorized(Request r) throws IOException {
		switch (r.route) {
		case "GET /weibo":
			return weiboList(r);
		case "GET /teacher/#":
			return teacherView(find("teacher", r.login.schoolId, r.ids.get(0)));
		case "GET /student/#":
			return studentView(find("student", r.login.schoolId, r.ids.get(0)));
		case "GET /parents":
			return parentsList(r);
		case "GET /parents/#":
			return parentsView(find("parents", r.login.schoolId, r.ids.get(0)));
		case "GET /message/unreaded":
			return unreaded(r.login);
		case "GET /news":
			return News.list(this, r);
		case "GET /news/#":
			return News.view(this, r);
		case "GET /notice":
			return Notice.list(this, r);
		case "GET /notice/#":
			return Notice.detail(this, r);
		case "POST /notice":
			return Notice.add(this, r);
		case "DELETE /notice/#":
			return Notice.delete(this, r);
		case "POST /feedback":
			return feedback(r);
		case "PUT /teacher/#/username":
		case "PUT /parents/#/username":
			return changeUsername(r);
		case "PUT /teacher/#/password":
		case "PUT /parents/#/password":
			return changePassword(r);
		case "GET /teacher":
			return People.teachers(this, r);
		case "GET /student":
			return People.students(this, r);
		case "GET /message/session":
			return People.sessions(this, r);
		case "GET /message":
			return People.conversation(this, r);
		case "POST /message":
			return People.send(this, r);
		case "PUT /teacher/#/image":
		case "PUT /student/#/image":
		case "PUT /parents/#/image":
		case "PUT /teacher/#/background":
		case "PUT /student/#/background":
			return upload(r);
		case "GET /broadcast":
			return BroadcastWeibo.broadcastList(this, r);
		case "GET /broadcast/#":
			return BroadcastWeibo.broadcast(this, r);
		case "POST /broadcast":
			return BroadcastWeibo.addBroadcast(this, r);
		case "DELETE /broadcast/#":
			return BroadcastWeibo.deleteBroadcast(this, r);
		case "GET /broadcastComment":
			return BroadcastWeibo.comments(this, r, "broadcastComment", "broadcastId");
		case "POST /broadcastComment":
			return BroadcastWeibo.addBroadcastComment(this, r);
		case "DELETE /broadcastComment/#":
			return BroadcastWeibo.deleteComment(this, r, "broadcastComment");
		case "GET /weibo/school":
			return BroadcastWeibo.schoolWeibo(this, r);
		case "GET /weibo/#":
			return BroadcastWeibo.weibo(this, r);
		case "POST /weibo":
			return BroadcastWeibo.addWeibo(this, r);
		case "DELETE /weibo/#":
			return BroadcastWeibo.deleteWeibo(this, r);
		case "POST /weiboFavorit":
			return BroadcastWeibo.favorit(this, r, true);
		case "DELETE /weiboFavorit":
			return BroadcastWeibo.favorit(this, r, false);
		case "GET /weiboComment":
			return BroadcastWeibo.comments(this, r, "weiboComment", "weiboId");
		case "POST /weiboComment":
			return BroadcastWeibo.addWeiboComment(this, r);
		case "DELETE /weiboComment/#":
			return BroadcastWeibo.deleteComment(this, r, "weiboComment");
		case "GET /curriculum":
		case "GET /curriculum/#":
		case "GET /elective":
		case "GET /elective/#":
		case "GET /elective/student/choosed":
		case "POST /elective/student":
		case "GET /cook":
		case "GET /cook/#":
		case "GET /star":
		case "GET /star/#":
		case "POST /star":
		case "DELETE /star/#":
		case "GET /download":
		case "POST /download":
		case "DELETE /download/#":
		case "GET /security":
		case "GET /security/classes":
		case "GET /security/record":
			return new ClassLife(this).route(r);
		}
		if (r.route.startsWith("GET /global/#/") && r.ids.size() == 1) {
			return global(r.ids.get(0), r.route.substring("GET /global/#/".length()));
		}
		throw new Status(404);
	}

	// ---- auth ----

	private static boolean same(String stored, String given) {
		// Helper.login re-sends the URL-encoded values it stored, so an encoded form also counts.
		return given != null && (stored.equals(given) || stored.equals(URLDecoder.decode(given, StandardCharsets.UTF_8)));
	}

	private JSONArray identities(Request r) {
		String username = r.param("username"), password = r.param("password");
		JSONArray result = new JSONArray();
		for (String table : new String[] { "teacher", "parents" }) {
			for (JSONObject u : rows(table, u -> u.getString("mobile").equals(username) && u.getString("password").equals(password))) {
				JSONObject school = find("school", 0, u.getLong("schoolId"));
				result.put(new JSONObject().put("schoolId", String.valueOf(school.getLong("id")))
						.put("schoolName", school.getString("name")).put("type", table.equals("teacher") ? TEACHER : PARENTS)
						.put("name", u.getString("name")));
			}
		}
		return result;
	}

	private JSONObject login(Request r, int type) {
		long schoolId = r.longParam("schoolId", -1);
		List<JSONObject> users = rows(type == TEACHER ? "teacher" : "parents", u -> u.getLong("schoolId") == schoolId
				&& same(u.getString("mobile"), r.param("username")) && same(u.getString("password"), r.param("password")));
		if (users.isEmpty()) {
			return new JSONObject();
		}
		JSONObject user = users.get(0);
		JSONObject result = session(new Login(type, schoolId, user.getLong("id")));
		JSONArray classes = new JSONArray(), students = new JSONArray();
		if (type == TEACHER) {
			result.put("teacher", teacherView(user));
			JSONArray ids = user.optJSONArray("classesIds");
			for (int i = 0; ids != null && i < ids.length(); i++) {
				JSONObject c = find("classes", schoolId, ids.getLong(i));
				classes.put(new JSONObject().put("id", String.valueOf(c.getLong("id"))).put("name", c.getString("name")));
			}
		} else {
			result.put("parents", parentsView(user));
			JSONArray ids = user.has("studentIds") ? user.getJSONArray("studentIds") : new JSONArray().put(user.getLong("studentId"));
			for (int i = 0; i < ids.length(); i++) {
				JSONObject s = find("student", schoolId, ids.getLong(i));
				students.put(new JSONObject().put("id", String.valueOf(s.getLong("id"))).put("name", s.getString("name"))
						.put("classesId", String.valueOf(s.getLong("classesId"))).put("classesName", classesName(s.getLong("classesId"))));
			}
		}
		return result.put("classes", classes).put("student", students);
	}

	private JSONObject anonymous(Request r) {
		List<JSONObject> schools = rows("school", s -> s.getString("code").equals(r.param("schoolId")));
		return schools.isEmpty() ? new JSONObject() : session(new Login(ANONYMOUS, schools.get(0).getLong("id"), 0));
	}

	private JSONObject session(Login login) {
		String id = UUID.randomUUID().toString().replace("-", "");
		sessions.put(id, login);
		JSONObject school = find("school", 0, login.schoolId);
		JSONObject global = new JSONObject();
		for (JSONObject g : rows("global", g -> g.getLong("schoolId") == 0)) {
			global.put(g.getString("name"), g.getString("value"));
		}
		for (JSONObject g : rows("global", g -> g.getLong("schoolId") == login.schoolId)) {
			global.put(g.getString("name"), g.getString("value"));
		}
		return new JSONObject().put("rsessionid", id).put("global", global).put("school", new JSONObject()
				.put("id", school.getLong("id")).put("code", school.getString("code")).put("name", school.getString("name")));
	}

	// ---- handlers ----

	private JSONObject halt(Request r) {
		JSONObject latest = null;
		for (JSONObject h : rows("halt", h -> h.optLong("schoolId") == 0 || r.login == null || h.optLong("schoolId") == r.login.schoolId)) {
			if (latest == null || h.getLong("id") > latest.getLong("id")) {
				latest = h;
			}
		}
		if (latest == null) {
			throw new Status(404);
		}
		return new JSONObject().put("id", latest.getLong("id")).put("description", latest.getString("description"));
	}

	private JSONObject global(long schoolId, String name) {
		List<JSONObject> found = rows("global", g -> g.getLong("schoolId") == schoolId && g.getString("name").equals(name));
		if (found.isEmpty()) {
			throw new Status(404);
		}
		return new JSONObject(found.get(0).toString());
	}

	private JSONArray weiboList(Request r) {
		long classesId = r.longParam("classesId", -1), studentId = r.longParam("studentId", -1), teacherId = r.longParam("teacherId", -1);
		List<JSONObject> list = rows("weibo", w -> w.getLong("schoolId") == r.login.schoolId
				&& (classesId < 0 || w.optLong("classesId") == classesId)
				&& (teacherId < 0 || w.getInt("createUserType") == TEACHER && w.getLong("createUserId") == teacherId)
				&& (studentId < 0 || w.getInt("createUserType") == PARENTS
						&& user(PARENTS, w.getLong("createUserId")).optLong("studentId") == studentId));
		list.sort((a, b) -> Long.compare(b.getLong("createTime"), a.getLong("createTime")));
		JSONArray result = new JSONArray();
		for (JSONObject w : page(r, list)) {
			result.put(weiboView(w, r.login));
		}
		return result;
	}

	JSONObject weiboView(JSONObject w, Login login) {
		long id = w.getLong("id");
		JSONObject author = user(w.getInt("createUserType"), w.getLong("createUserId"));
		return new JSONObject().put("id", id).put("schoolId", w.getLong("schoolId")).put("createTime", w.getLong("createTime"))
				.put("description", w.optString("description")).put("pic", w.optInt("pic"))
				.put("classesId", w.optLong("classesId")).put("classesName", classesName(w.optLong("classesId")))
				.put("commentCount", (long) rows("weiboComment", c -> c.getLong("weiboId") == id).size())
				.put("createUserType", w.getInt("createUserType")).put("createUserId", w.getLong("createUserId"))
				.put("createUserName", author.optString("name")).put("createUserUpdateTime", author.optLong("updateTime"))
				.put("favorit", !rows("weiboFavorit", f -> f.getLong("weiboId") == id && f.getInt("userType") == login.type
						&& f.getLong("userId") == login.userId).isEmpty());
	}

	private JSONArray parentsList(Request r) {
		long studentId = r.longParam("studentId", -1);
		JSONArray result = new JSONArray();
		for (JSONObject p : page(r, rows("parents", p -> p.getLong("schoolId") == r.login.schoolId
				&& (studentId < 0 || p.getLong("studentId") == studentId)))) {
			result.put(parentsView(p));
		}
		return result;
	}

	private int unreaded(Login login) {
		return rows("message", m -> m.getInt("toType") == login.type && m.getLong("toId") == login.userId
				&& !m.optBoolean("readed")).size();
	}

	private String feedback(Request r) {
		data.getJSONArray("feedback").put(new JSONObject().put("id", nextId("feedback")).put("schoolId", r.login.schoolId)
				.put("userType", r.login.type).put("userId", r.login.userId).put("module", r.param("module"))
				.put("moduleId", r.param("moduleId")).put("description", r.param("description"))
				.put("createTime", System.currentTimeMillis()));
		return "true";
	}

	private JSONObject self(Request r) {
		int type = r.route.startsWith("PUT /teacher/") ? TEACHER : PARENTS;
		if (r.login.type != type || r.login.userId != r.ids.get(0)) {
			throw new Status(403);
		}
		return user(type, r.login.userId);
	}

	private String changeUsername(Request r) {
		JSONObject me = self(r);
		String mobile = r.param("username");
		String table = r.login.type == TEACHER ? "teacher" : "parents";
		if (mobile == null || !mobile.matches("1\\d{10}")
				|| !rows(table, u -> u.getString("mobile").equals(mobile) && u.getLong("id") != me.getLong("id")).isEmpty()) {
			return "false";
		}
		me.put("mobile", mobile);
		return "true";
	}

	private String changePassword(Request r) {
		JSONObject me = self(r);
		String newPassword = r.param("password_new");
		if (!me.getString("password").equals(r.param("password_old")) || newPassword == null || newPassword.isEmpty()) {
			return "false";
		}
		me.put("password", newPassword);
		return "true";
	}

	private String upload(Request r) throws IOException {
		String[] segs = r.route.split("[ /]+");
		String model = segs[1];
		JSONObject row = find(model, r.login.schoolId, r.ids.get(0));
		List<Multipart.Part> parts = r.files.get("image");
		if (parts == null || parts.isEmpty()) {
			throw new Status(400);
		}
		File target = new File(dataDir, "files/" + r.login.schoolId + "/" + model + "/" + row.getLong("id")
				+ (segs[3].equals("background") ? "_background" : "") + ".png");
		target.getParentFile().mkdirs();
		Files.write(target.toPath(), parts.get(0).data);
		row.put("updateTime", System.currentTimeMillis());
		return "true";
	}

	// ---- files ----

	private File storedFile(String path) {
		File root = new File(dataDir, "files").getAbsoluteFile();
		File f = new File(root, path).toPath().normalize().toFile();
		if (!f.toPath().startsWith(root.toPath()) || !f.isFile()) {
			throw new Status(404);
		}
		return f;
	}

	private Object schoolFile(HttpExchange ex, String path) throws IOException {
		String[] segs = path.split("/");
		if (segs.length != 2 || segs[1].startsWith(".")) {
			throw new Status(404);
		}
		List<JSONObject> schools = rows("school", s -> s.getString("code").equals(segs[0]));
		if (schools.isEmpty()) {
			throw new Status(404);
		}
		File stored = new File(dataDir, "school/" + segs[0] + "/" + segs[1]);
		if (stored.isFile()) {
			return stored;
		}
		if (segs[1].equals("install_qrcode.png")) {
			BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, 240, 240);
			g.setColor(Color.BLACK);
			g.fillRect(40, 40, 160, 160);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			ex.getResponseHeaders().set("Content-Type", "image/png");
			return out.toByteArray();
		}
		try (InputStream in = SchoolServer.class.getResourceAsStream("static/" + segs[1])) {
			if (in == null) {
				throw new Status(404);
			}
			ex.getResponseHeaders().set("Content-Type", "text/html;charset=UTF-8");
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{name}", schools.get(0).getString("name"))
					.replace("{code}", segs[0]);
		}
	}

	private static String contentType(String name) {
		String type = java.net.URLConnection.guessContentTypeFromName(name);
		if (name.endsWith(".amr")) {
			type = "audio/amr";
		}
		return type == null ? "application/octet-stream" : type;
	}

	// ---- data ----

	List<JSONObject> rows(String table, Predicate<JSONObject> filter) {
		List<JSONObject> result = new ArrayList<>();
		JSONArray array = data.optJSONArray(table);
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject row = array.getJSONObject(i);
			if (filter.test(row)) {
				result.add(row);
			}
		}
		return result;
	}

	/** A row by id, limited to one school unless schoolId is 0; 404 when absent. */
	JSONObject find(String table, long schoolId, long id) {
		List<JSONObject> found = rows(table, o -> o.getLong("id") == id && (schoolId == 0 || o.optLong("schoolId") == schoolId));
		if (found.isEmpty()) {
			throw new Status(404);
		}
		return found.get(0);
	}

	JSONObject user(int type, long id) {
		return find(type == TEACHER ? "teacher" : "parents", 0, id);
	}

	long nextId(String table) {
		long max = 0;
		for (JSONObject row : rows(table, o -> true)) {
			max = Math.max(max, row.optLong("id"));
		}
		return max + 1;
	}

	String classesName(long classesId) {
		List<JSONObject> found = rows("classes", c -> c.getLong("id") == classesId);
		return found.isEmpty() ? null : found.get(0).getString("name");
	}

	static List<JSONObject> page(Request r, List<JSONObject> list) {
		int rows = (int) r.longParam("rows", 10), page = (int) r.longParam("page", 0);
		int from = Math.min(list.size(), Math.max(0, page * rows));
		return list.subList(from, Math.min(list.size(), from + Math.max(rows, 0)));
	}

	JSONObject teacherView(JSONObject t) {
		return new JSONObject().put("id", t.getLong("id")).put("schoolId", t.getLong("schoolId")).put("name", t.getString("name"))
				.put("mobile", t.getString("mobile")).put("type", t.optInt("type")).put("courseName", t.optString("courseName"))
				.put("updateTime", t.optLong("updateTime"));
	}

	JSONObject studentView(JSONObject s) {
		List<JSONObject> parents = rows("parents", p -> p.getLong("studentId") == s.getLong("id"));
		return new JSONObject().put("id", s.getLong("id")).put("schoolId", s.getLong("schoolId")).put("name", s.getString("name"))
				.put("classesId", s.getLong("classesId")).put("classesName", classesName(s.getLong("classesId")))
				.put("mobile", parents.isEmpty() ? null : parents.get(0).getString("mobile"))
				.put("updateTime", s.optLong("updateTime"));
	}

	private JSONObject parentsView(JSONObject p) {
		return new JSONObject().put("id", p.getLong("id")).put("schoolId", p.getLong("schoolId")).put("name", p.getString("name"))
				.put("displayName", p.getString("name")).put("mobile", p.getString("mobile"))
				.put("studentId", p.getLong("studentId")).put("updateTime", p.optLong("updateTime"));
	}

	// ---- HTTP helpers ----

	private static void parseForm(String form, Map<String, List<String>> into) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			into.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
		}
	}

	private static String cookie(HttpExchange ex, String name) {
		List<String> headers = ex.getRequestHeaders().get("Cookie");
		for (String header : headers == null ? List.<String>of() : headers) {
			for (String c : header.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(name)) {
					return kv[1];
				}
			}
		}
		return null;
	}
}
