// Stand-in part of the school's REST server (stubs/school-server): the school's notices with the
// pictures and voice clip posted with them, stored and served back under /files/<schoolId>/notice/<id>/.
package stub.school;

import static stub.school.SchoolServer.TEACHER;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.school.SchoolServer.Login;
import stub.school.SchoolServer.Request;
import stub.school.SchoolServer.Status;

class Notice {

	static JSONArray list(SchoolServer s, Request r) throws IOException {
		List<JSONObject> list = s.rows("notice", n -> n.getLong("schoolId") == r.login.schoolId());
		list.sort((a, b) -> Long.compare(b.getLong("createTime"), a.getLong("createTime")));
		JSONArray result = new JSONArray();
		for (JSONObject n : SchoolServer.page(r, list)) {
			result.put(view(s, n));
		}
		return result;
	}

	static JSONObject detail(SchoolServer s, Request r) throws IOException {
		JSONObject n = s.find("notice", r.login.schoolId(), r.ids.get(0));
		return view(s, n).put("voiceLength", n.getInt("voiceLength"));
	}

	private static JSONObject view(SchoolServer s, JSONObject n) throws IOException {
		JSONObject author = s.user(n.getInt("createUserType"), n.getLong("createUserId"));
		String dir = n.getLong("schoolId") + "/notice/" + n.getLong("id") + "/";
		for (int i = 0; i < n.getInt("pic"); i++) {
			seedFile(s, dir + i + ".png");
		}
		if (n.getInt("voiceLength") > 0) {
			seedFile(s, dir + "voice.amr");
		}
		return new JSONObject(n, new String[] { "id", "schoolId", "createTime", "createUserType", "createUserId", "description", "pic" })
				.put("classesName", n.optString("classesName")).put("createUserName", author.getString("name"))
				.put("createUserUpdateTime", author.optLong("updateTime"));
	}

	/** The seeded notices' files ship as resources (files/...) and are laid into the data folder when first read. */
	private static void seedFile(SchoolServer s, String path) throws IOException {
		File f = new File(s.dataDir, "files/" + path);
		try (InputStream in = SchoolServer.class.getResourceAsStream("files/" + path)) {
			if (in != null && !f.exists()) {
				f.getParentFile().mkdirs();
				Files.copy(in, f.toPath());
			}
		}
	}

	/** Teacher admins post notices; at least a text, a picture or a voice clip. */
	static JSONObject add(SchoolServer s, Request r) throws IOException {
		if (!admin(s, r.login)) {
			throw new Status(403);
		}
		String description = r.param("description");
		List<Multipart.Part> pics = r.files.getOrDefault("pic", List.of()), voice = r.files.getOrDefault("voice", List.of());
		if ((description == null || description.isEmpty()) && pics.isEmpty() && voice.isEmpty()) {
			throw new Status(400);
		}
		long id = s.nextId("notice");
		File dir = new File(s.dataDir, "files/" + r.login.schoolId() + "/notice/" + id);
		dir.mkdirs();
		for (int i = 0; i < pics.size(); i++) {
			Files.write(new File(dir, i + ".png").toPath(), pics.get(i).data);
		}
		if (!voice.isEmpty()) {
			Files.write(new File(dir, "voice.amr").toPath(), voice.get(0).data);
		}
		JSONObject teacher = s.user(TEACHER, r.login.userId());
		List<String> classes = new ArrayList<>();
		JSONArray ids = teacher.optJSONArray("classesIds");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			classes.add(s.classesName(ids.getLong(i)));
		}
		JSONObject n = new JSONObject().put("id", id).put("schoolId", r.login.schoolId()).put("createUserType", TEACHER)
				.put("createUserId", r.login.userId()).put("classesName", String.join(",", classes))
				.put("description", description == null ? "" : description).put("pic", pics.size())
				.put("voiceLength", voice.isEmpty() ? 0 : r.longParam("voiceLength", 0))
				.put("pushToTeacher", "1".equals(r.param("pushToTeacher"))).put("pushToParents", "1".equals(r.param("pushToParents")))
				.put("createTime", System.currentTimeMillis());
		s.data.getJSONArray("notice").put(n);
		return view(s, n);
	}

	/** A teacher admin or the author may delete a notice; its files go with it. */
	static String delete(SchoolServer s, Request r) throws IOException {
		JSONObject n = s.find("notice", r.login.schoolId(), r.ids.get(0));
		if (!admin(s, r.login) && !(r.login.type() == n.getInt("createUserType") && r.login.userId() == n.getLong("createUserId"))) {
			throw new Status(403);
		}
		JSONArray all = s.data.getJSONArray("notice");
		for (int i = all.length() - 1; i >= 0; i--) {
			if (all.getJSONObject(i).getLong("id") == n.getLong("id")) {
				all.remove(i);
			}
		}
		File dir = new File(s.dataDir, "files/" + r.login.schoolId() + "/notice/" + n.getLong("id"));
		for (File f : dir.listFiles() == null ? new File[0] : dir.listFiles()) {
			Files.delete(f.toPath());
		}
		dir.delete();
		return "true";
	}

	private static boolean admin(SchoolServer s, Login login) {
		return login.type() == TEACHER && s.user(TEACHER, login.userId()).optInt("type") == 6;
	}
}
