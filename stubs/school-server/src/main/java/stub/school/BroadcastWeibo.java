// Stand-in part of the school's REST server (stubs/school-server): broadcasts and the class/school
// weibo with their comments, favourites and the pictures and voice posted with them (served back
// under /files/<schoolId>/<broadcast|weibo>/<id>/...).
package stub.school;

import static stub.school.SchoolServer.PARENTS;
import static stub.school.SchoolServer.TEACHER;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.school.SchoolServer.Request;
import stub.school.SchoolServer.Status;

class BroadcastWeibo {

	// ---- broadcast ----

	/** Whole-school broadcasts, those whose grade mask holds the class's grade, and the class's own. */
	static JSONArray broadcastList(SchoolServer s, Request r) {
		long classesId = r.longParam("classesId", -1);
		List<JSONObject> classes = s.rows("classes", c -> c.getLong("id") == classesId);
		int grade = classes.isEmpty() ? 0 : classes.get(0).optInt("grade");
		return list(s, r, "broadcast", b -> switch (b.getInt("type")) {
		case 0 -> true;
		case 1 -> grade > 0 && (b.optInt("grade") & 1 << grade - 1) != 0;
		default -> b.optLong("classesId") == classesId;
		}, b -> broadcastView(s, b));
	}

	static JSONObject broadcast(SchoolServer s, Request r) {
		return broadcastView(s, s.find("broadcast", r.login.schoolId(), r.ids.get(0)));
	}

	private static JSONObject broadcastView(SchoolServer s, JSONObject b) {
		JSONObject teacher = s.user(TEACHER, b.getLong("createTeacherId"));
		return new JSONObject(b, new String[] { "id", "type", "grade", "classesId", "title", "description", "comment", "voiceLength",
				"pic", "createTime", "updateTime", "createTeacherId" })
				.put("classesName", s.classesName(b.optLong("classesId"))).put("createTeacherName", teacher.getString("name"));
	}

	static String addBroadcast(SchoolServer s, Request r) throws IOException {
		String title = r.param("title");
		if (r.login.type() != TEACHER) {
			throw new Status(403);
		}
		if (title == null || title.isEmpty()) {
			throw new Status(400);
		}
		long id = s.nextId("broadcast"), now = System.currentTimeMillis();
		int voice = store(s, r, "voice", "broadcast/" + id, i -> "voice.amr");
		s.data.getJSONArray("broadcast").put(new JSONObject().put("id", id).put("schoolId", r.login.schoolId()).put("type", 2)
				.put("grade", 0).put("classesId", r.longParam("classesId", 0)).put("title", title)
				.put("description", r.param("description")).put("comment", "1".equals(r.param("comment")))
				.put("voiceLength", voice == 0 ? 0 : r.longParam("voiceLength", 0))
				.put("pic", store(s, r, "pic", "broadcast/" + id, i -> i + ".png")).put("createTeacherId", r.login.userId())
				.put("createTime", now).put("updateTime", now));
		return "true";
	}

	static String deleteBroadcast(SchoolServer s, Request r) {
		long id = s.find("broadcast", r.login.schoolId(), r.ids.get(0)).getLong("id");
		if (r.login.type() != TEACHER) {
			throw new Status(403);
		}
		remove(s, "broadcast", b -> b.getLong("id") == id);
		remove(s, "broadcastComment", c -> c.getLong("broadcastId") == id);
		return "true";
	}

	static String addBroadcastComment(SchoolServer s, Request r) {
		if (!s.find("broadcast", r.login.schoolId(), r.longParam("broadcastId", -1)).optBoolean("comment")) {
			throw new Status(403);
		}
		return addComment(s, r, "broadcastComment", "broadcastId");
	}

	// ---- weibo ----

	static JSONArray schoolWeibo(SchoolServer s, Request r) {
		return list(s, r, "weibo", w -> w.optLong("classesId") == 0, w -> s.weiboView(w, r.login));
	}

	static JSONObject weibo(SchoolServer s, Request r) {
		return s.weiboView(s.find("weibo", r.login.schoolId(), r.ids.get(0)), r.login);
	}

	/** A weibo without classesId goes to the school feed, where only teachers post. */
	static String addWeibo(SchoolServer s, Request r) throws IOException {
		long classesId = r.longParam("classesId", 0), id = s.nextId("weibo");
		if (r.login.type() != TEACHER && (r.login.type() != PARENTS || classesId == 0)) {
			throw new Status(403);
		}
		JSONObject w = new JSONObject().put("id", id).put("schoolId", r.login.schoolId()).put("createUserType", r.login.type())
				.put("createUserId", r.login.userId()).put("description", r.param("description"))
				.put("pic", store(s, r, "pic", "weibo/" + id, i -> i + ".png")).put("createTime", System.currentTimeMillis());
		s.data.getJSONArray("weibo").put(classesId == 0 ? w : w.put("classesId", classesId));
		return "true";
	}

	static String deleteWeibo(SchoolServer s, Request r) {
		JSONObject w = s.find("weibo", r.login.schoolId(), r.ids.get(0));
		long id = w.getLong("id");
		if (r.login.type() != TEACHER && !author(w, r)) {
			throw new Status(403);
		}
		remove(s, "weibo", x -> x.getLong("id") == id);
		remove(s, "weiboComment", c -> c.getLong("weiboId") == id);
		remove(s, "weiboFavorit", f -> f.getLong("weiboId") == id);
		return "true";
	}

	static String favorit(SchoolServer s, Request r, boolean on) {
		long id = s.find("weibo", r.login.schoolId(), r.longParam("weiboId", -1)).getLong("id");
		Predicate<JSONObject> mine = f -> f.getLong("weiboId") == id && f.getInt("userType") == r.login.type()
				&& f.getLong("userId") == r.login.userId();
		remove(s, "weiboFavorit", mine);
		if (on) {
			s.data.getJSONArray("weiboFavorit").put(new JSONObject().put("weiboId", id).put("userType", r.login.type())
					.put("userId", r.login.userId()));
		}
		return "true";
	}

	static String addWeiboComment(SchoolServer s, Request r) {
		s.find("weibo", r.login.schoolId(), r.longParam("weiboId", -1));
		return addComment(s, r, "weiboComment", "weiboId");
	}

	// ---- comments (broadcastComment / weiboComment) ----

	static JSONArray comments(SchoolServer s, Request r, String table, String key) {
		long id = r.longParam(key, -1);
		return list(s, r, table, c -> c.getLong(key) == id, c -> {
			JSONObject user = s.user(c.getInt("createUserType"), c.getLong("createUserId"));
			return new JSONObject(c, new String[] { "id", "createTime", "createUserType", "createUserId", "description" })
					.put("createUserName", user.getString("name")).put("createUserUpdateTime", user.optLong("updateTime"));
		});
	}

	private static String addComment(SchoolServer s, Request r, String table, String key) {
		String description = r.param("description");
		if (r.login.type() != TEACHER && r.login.type() != PARENTS || description == null || description.isEmpty()) {
			throw new Status(400);
		}
		s.data.getJSONArray(table).put(new JSONObject().put("id", s.nextId(table)).put(key, r.longParam(key, -1))
				.put("createUserType", r.login.type()).put("createUserId", r.login.userId()).put("description", description)
				.put("createTime", System.currentTimeMillis()));
		return "true";
	}

	/** A teacher admin (type 6) or the author may delete a comment. */
	static String deleteComment(SchoolServer s, Request r, String table) {
		JSONObject c = s.find(table, 0, r.ids.get(0));
		boolean admin = r.login.type() == TEACHER && s.user(TEACHER, r.login.userId()).optInt("type") == 6;
		if (!admin && !author(c, r)) {
			throw new Status(403);
		}
		remove(s, table, x -> x == c);
		return "true";
	}

	// ---- helpers ----

	private static boolean author(JSONObject row, Request r) {
		return row.getInt("createUserType") == r.login.type() && row.getLong("createUserId") == r.login.userId();
	}

	/** Rows of the session's school (comments have none: they go by their parent row), newest first, one page. */
	private static JSONArray list(SchoolServer s, Request r, String table, Predicate<JSONObject> filter,
			Function<JSONObject, JSONObject> view) {
		List<JSONObject> rows = s.rows(table, o -> (!o.has("schoolId") || o.getLong("schoolId") == r.login.schoolId()) && filter.test(o));
		rows.sort((a, b) -> Long.compare(b.getLong("createTime"), a.getLong("createTime")));
		JSONArray result = new JSONArray();
		for (JSONObject o : SchoolServer.page(r, rows)) {
			result.put(view.apply(o));
		}
		return result;
	}

	private static void remove(SchoolServer s, String table, Predicate<JSONObject> filter) {
		JSONArray array = s.data.getJSONArray(table);
		for (int i = array.length() - 1; i >= 0; i--) {
			if (filter.test(array.getJSONObject(i))) {
				array.remove(i);
			}
		}
	}

	/** Saves the uploaded files of one field under files/<schoolId>/<dir>/; returns how many. */
	private static int store(SchoolServer s, Request r, String field, String dir, IntFunction<String> name) throws IOException {
		List<Multipart.Part> parts = r.files.getOrDefault(field, List.of());
		for (int i = 0; i < parts.size(); i++) {
			File f = new File(s.dataDir, "files/" + r.login.schoolId() + "/" + dir + "/" + name.apply(i));
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), parts.get(i).data);
		}
		return parts.size();
	}
}
