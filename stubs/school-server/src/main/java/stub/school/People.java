// Stand-in part of the school's REST server (stubs/school-server): a class's teachers and students,
// and the messages between users (conversations, sending text/picture/voice, read state).
package stub.school;

import static stub.school.SchoolServer.PARENTS;
import static stub.school.SchoolServer.TEACHER;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.school.SchoolServer.Login;
import stub.school.SchoolServer.Request;
import stub.school.SchoolServer.Status;

final class People {

	private People() {
	}

	static JSONArray teachers(SchoolServer s, Request r) {
		long classesId = r.longParam("classesId", -1);
		JSONArray result = new JSONArray();
		for (JSONObject t : SchoolServer.page(r, s.rows("teacher", t -> t.getLong("schoolId") == r.login.schoolId()
				&& (classesId < 0 || teaches(t, classesId))))) {
			result.put(s.teacherView(t));
		}
		return result;
	}

	private static boolean teaches(JSONObject teacher, long classesId) {
		JSONArray ids = teacher.optJSONArray("classesIds");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			if (ids.getLong(i) == classesId) {
				return true;
			}
		}
		return false;
	}

	static JSONArray students(SchoolServer s, Request r) {
		long classesId = r.longParam("classesId", -1);
		JSONArray result = new JSONArray();
		for (JSONObject st : SchoolServer.page(r, s.rows("student", st -> st.getLong("schoolId") == r.login.schoolId()
				&& (classesId < 0 || st.getLong("classesId") == classesId)))) {
			result.put(s.studentView(st));
		}
		return result;
	}

	private static boolean from(JSONObject m, int type, long id) {
		return m.getInt("fromType") == type && m.getLong("fromId") == id;
	}

	private static boolean to(JSONObject m, int type, long id) {
		return m.getInt("toType") == type && m.getLong("toId") == id;
	}

	/** The messages of one school, newest first. */
	private static List<JSONObject> messages(SchoolServer s, Login me, java.util.function.Predicate<JSONObject> filter) {
		List<JSONObject> list = s.rows("message", m -> m.getLong("schoolId") == me.schoolId() && filter.test(m));
		list.sort((a, b) -> a.getLong("createTime") != b.getLong("createTime") ? Long.compare(b.getLong("createTime"), a.getLong("createTime"))
				: Long.compare(b.getLong("id"), a.getLong("id")));
		return list;
	}

	static JSONArray sessions(SchoolServer s, Request r) {
		Login me = r.login;
		Map<String, JSONObject> byPeer = new LinkedHashMap<>();
		for (JSONObject m : messages(s, me, m -> from(m, me.type(), me.userId()) || to(m, me.type(), me.userId()))) {
			boolean sent = from(m, me.type(), me.userId());
			int type = m.getInt(sent ? "toType" : "fromType");
			long id = m.getLong(sent ? "toId" : "fromId");
			JSONObject session = byPeer.get(type + "/" + id);
			if (session == null) {
				JSONObject peer = s.user(type, id);
				session = new JSONObject().put("user_type", type).put("user_id", id).put("user_name", peer.getString("name"))
						.put("user_update_time", peer.optLong("updateTime")).put("time", m.getLong("createTime")).put("unreaded", 0);
				byPeer.put(type + "/" + id, session);
			}
			if (!sent && !m.optBoolean("readed")) {
				session.put("unreaded", session.getInt("unreaded") + 1);
			}
		}
		return new JSONArray(byPeer.values());
	}

	/** One conversation, newest first; the peer's messages to me count as read from now on. */
	static JSONArray conversation(SchoolServer s, Request r) throws IOException {
		Login me = r.login;
		int type = r.longParam("userType", TEACHER) == TEACHER ? TEACHER : PARENTS;
		long id = r.longParam("userId", -1);
		List<JSONObject> list = messages(s, me, m -> from(m, me.type(), me.userId()) && to(m, type, id)
				|| from(m, type, id) && to(m, me.type(), me.userId()));
		boolean marked = false;
		for (JSONObject m : list) {
			if (to(m, me.type(), me.userId()) && !m.optBoolean("readed")) {
				m.put("readed", true);
				marked = true;
			}
		}
		if (marked) {
			s.save();
		}
		JSONArray result = new JSONArray();
		for (JSONObject m : SchoolServer.page(r, list)) {
			JSONObject author = s.user(m.getInt("fromType"), m.getLong("fromId"));
			result.put(new JSONObject().put("id", m.getLong("id")).put("schoolId", m.getLong("schoolId")).put("type", m.getInt("type"))
					.put("source", from(m, me.type(), me.userId())).put("timeSend", m.getLong("createTime"))
					.put("createTime", m.getLong("createTime")).put("userTypeFrom", m.getInt("fromType"))
					.put("userIdFrom", m.getLong("fromId")).put("userNameFrom", author.getString("name"))
					.put("description", m.optString("description")).put("voiceLength", m.optLong("voiceLength")));
		}
		return result;
	}

	static JSONObject send(SchoolServer s, Request r) throws IOException {
		Login me = r.login;
		if (me.type() != TEACHER && me.type() != PARENTS) {
			throw new Status(403);
		}
		int toType = r.longParam("userType", TEACHER) == TEACHER ? TEACHER : PARENTS;
		JSONObject to = s.find(toType == TEACHER ? "teacher" : "parents", me.schoolId(), r.longParam("userId", -1));
		int type = (int) r.longParam("type", -1);
		String description = r.param("description") == null ? "" : r.param("description");
		String part = type == 1 ? "image" : type == 2 ? "voice" : null;
		List<Multipart.Part> files = part == null ? null : r.files.get(part);
		if (type < 0 || type > 2 || type == 0 && description.isEmpty() || part != null && (files == null || files.isEmpty())) {
			throw new Status(400);
		}
		long id = s.nextId("message");
		if (part != null) {
			File target = new File(s.dataDir, "files/" + me.schoolId() + "/message/" + id + (type == 1 ? ".png" : ".amr"));
			target.getParentFile().mkdirs();
			Files.write(target.toPath(), files.get(0).data);
		}
		JSONObject m = new JSONObject().put("id", id).put("schoolId", me.schoolId()).put("type", type)
				.put("fromType", me.type()).put("fromId", me.userId()).put("toType", toType).put("toId", to.getLong("id"))
				.put("description", description).put("voiceLength", type == 2 ? r.longParam("voiceLength", 0) : 0)
				.put("createTime", System.currentTimeMillis()).put("readed", false);
		s.data.getJSONArray("message").put(m);
		return new JSONObject().put("id", id);
	}
}
