// Part of the school server stand-in (see SchoolServer): timetables, electives, the cook list, star
// students, class files and attendance. Every answer is computed from the data and what clients post.
package stub.school;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.school.SchoolServer.Request;
import stub.school.SchoolServer.Status;

final class ClassLife {

	private final SchoolServer s;

	ClassLife(SchoolServer s) {
		this.s = s;
	}

	Object route(Request r) throws IOException {
		switch (r.route) {
		case "GET /curriculum":
			return list(r, "curriculum", "id", false, c -> new JSONObject().put("id", c.getLong("id"))
					.put("type", c.getString("type")).put("description", c.getString("description")));
		case "GET /curriculum/#":
			return curriculum(r);
		case "GET /elective":
			return electives(r);
		case "GET /elective/#":
			return own("elective", r);
		case "GET /elective/student/choosed":
			return choosed(r);
		case "POST /elective/student":
			return choose(r);
		case "GET /cook":
			return list(r, "cook", "createTime", true, c -> new JSONObject().put("id", c.getLong("id"))
					.put("name", c.getString("name")).put("createTime", c.getLong("createTime")));
		case "GET /cook/#":
			return own("cook", r);
		case "GET /star":
			return list(r, "star", "createTime", true, this::star);
		case "GET /star/#":
			return star(own("star", r));
		case "POST /star":
			return addStar(r);
		case "GET /download":
			return list(r, "download", "createTime", true, this::download);
		case "POST /download":
			return addDownload(r);
		case "DELETE /star/#":
		case "DELETE /download/#":
			return delete(r);
		case "GET /security":
			return security(r);
		case "GET /security/classes":
			return securityClasses(r);
		case "GET /security/record":
			return record(r);
		}
		throw new Status(404);
	}

	// ---- who may see what ----

	private List<Long> classesOf(SchoolServer.Login login) {
		List<Long> ids = new ArrayList<>();
		if (login.type() == SchoolServer.TEACHER) {
			JSONArray a = s.find("teacher", 0, login.userId()).optJSONArray("classesIds");
			for (int i = 0; a != null && i < a.length(); i++) {
				ids.add(a.getLong(i));
			}
		} else if (login.type() == SchoolServer.PARENTS) {
			ids.add(s.find("student", 0, s.find("parents", 0, login.userId()).getLong("studentId")).getLong("classesId"));
		}
		return ids;
	}

	private long classParam(Request r, String name) {
		long id = r.longParam(name, -1);
		if (!classesOf(r.login).contains(id)) {
			throw new Status(403);
		}
		return id;
	}

	private JSONObject student(Request r, String name) {
		JSONObject student = s.find("student", r.login.schoolId(), r.longParam(name, -1));
		boolean own = r.login.type() == SchoolServer.PARENTS
				? s.find("parents", 0, r.login.userId()).getLong("studentId") == student.getLong("id")
				: classesOf(r.login).contains(student.getLong("classesId"));
		if (!own) {
			throw new Status(403);
		}
		return student;
	}

	private JSONObject own(String table, Request r) {
		return s.find(table, r.login.schoolId(), r.ids.get(0));
	}

	private void teacher(Request r) {
		if (r.login.type() != SchoolServer.TEACHER) {
			throw new Status(403);
		}
	}

	/** The school's rows (of the class given as classesId, if the table has classes), newest or lowest first, one page. */
	private JSONArray list(Request r, String table, String order, boolean newest, Function<JSONObject, JSONObject> view) {
		long classesId = r.params.containsKey("classesId") ? classParam(r, "classesId") : -1;
		List<JSONObject> rows = s.rows(table, o -> o.getLong("schoolId") == r.login.schoolId()
				&& (classesId < 0 || o.optLong("classesId") == classesId));
		Comparator<JSONObject> c = Comparator.comparingLong(o -> o.getLong(order));
		rows.sort(newest ? c.reversed() : c);
		JSONArray result = new JSONArray();
		for (JSONObject o : SchoolServer.page(r, rows)) {
			result.put(view.apply(o));
		}
		return result;
	}

	// ---- timetable ----

	/** The timetable's picture is drawn from its lessons (days across, periods down) when it has none yet. */
	private JSONObject curriculum(Request r) throws IOException {
		JSONObject c = own("curriculum", r);
		if (!classesOf(r.login).contains(c.getLong("classesId"))) {
			throw new Status(403);
		}
		File png = new File(s.dataDir, "files/" + c.getLong("schoolId") + "/curriculum/" + c.getLong("id") + ".png");
		if (!png.isFile()) {
			JSONArray days = c.getJSONArray("lessons");
			int periods = days.getJSONArray(0).length();
			BufferedImage image = new BufferedImage(80 * (days.length() + 1), 40 * (periods + 1), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			for (int d = 0; d < days.length(); d++) {
				for (int p = 0; p < periods; p++) {
					String lesson = days.getJSONArray(d).getString(p);
					g.setColor(Color.getHSBColor((lesson.hashCode() & 0xff) / 255f, 0.25f, 1f));
					g.fillRect(80 * (d + 1) + 1, 40 * (p + 1) + 1, 78, 38);
					g.setColor(Color.BLACK);
					g.drawString(lesson, 80 * (d + 1) + 8, 40 * (p + 1) + 24);
					g.drawString(String.valueOf(p + 1), 8, 40 * (p + 1) + 24);
				}
				g.drawString("周" + "一二三四五六日".charAt(d), 80 * (d + 1) + 8, 24);
			}
			g.dispose();
			png.getParentFile().mkdirs();
			ImageIO.write(image, "png", png);
		}
		return new JSONObject().put("id", c.getLong("id")).put("type", c.getString("type"))
				.put("description", c.getString("description")).put("updateTime", c.getLong("updateTime"));
	}

	// ---- electives ----

	private String global(long schoolId, String name) {
		List<JSONObject> found = s.rows("global", g -> g.getLong("schoolId") == schoolId && g.getString("name").equals(name));
		return found.isEmpty() ? null : found.get(0).getString("value");
	}

	private List<JSONObject> terms(long schoolId, String term) {
		return s.rows("elective", e -> e.getLong("schoolId") == schoolId && e.getString("term").equals(term));
	}

	private List<JSONObject> chosen(long electiveId) {
		return s.rows("electiveStudent", c -> c.getLong("electiveId") == electiveId);
	}

	private JSONArray electives(Request r) {
		long studentId = student(r, "studentId").getLong("id");
		List<JSONObject> list = terms(r.login.schoolId(), global(r.login.schoolId(), "term.default"));
		list.sort(Comparator.comparingLong(e -> e.getLong("id")));
		JSONArray result = new JSONArray();
		for (JSONObject e : SchoolServer.page(r, list)) {
			List<JSONObject> taken = chosen(e.getLong("id"));
			result.put(new JSONObject().put("id", e.getLong("id")).put("name", e.getString("name")).put("date", e.getString("date"))
					.put("choosedCount", String.valueOf(taken.size())).put("num", String.valueOf(e.getInt("num")))
					.put("choosed", taken.stream().anyMatch(c -> c.getLong("studentId") == studentId)));
		}
		return result;
	}

	private JSONArray choosed(Request r) {
		long studentId = student(r, "studentId").getLong("id");
		JSONArray result = new JSONArray();
		List<JSONObject> list = s.rows("electiveStudent", c -> c.getLong("studentId") == studentId);
		list.sort(Comparator.comparingLong(c -> c.getLong("electiveId")));
		for (JSONObject c : SchoolServer.page(r, list)) {
			JSONObject e = s.find("elective", r.login.schoolId(), c.getLong("electiveId"));
			result.put(new JSONObject().put("electiveName", e.getString("name")).put("teacherName", e.getString("teacherName"))
					.put("electiveDate", e.getString("date")).put("score", e.getString("score")));
		}
		return result;
	}

	/** Replaces the student's choices of the term, inside the school's choosing window and while places are left. */
	private String choose(Request r) {
		if (r.login.type() != SchoolServer.PARENTS) {
			throw new Status(403);
		}
		long schoolId = r.login.schoolId(), studentId = student(r, "studentId").getLong("id");
		Date now = new Date(), begin = date(global(schoolId, "elective.begin"), "yyyy-MM-dd"), end = date(global(schoolId, "elective.end"), "yyyy-MM-dd");
		String term = r.param("term");
		if (!now.after(begin) || !now.before(end) || term == null || !term.equals(global(schoolId, "term.default"))) {
			throw new Status(403);
		}
		List<JSONObject> wanted = new ArrayList<>();
		for (String id : r.params.getOrDefault("electiveId", List.of())) {
			JSONObject e = s.find("elective", schoolId, Long.parseLong(id));
			long others = chosen(e.getLong("id")).stream().filter(c -> c.getLong("studentId") != studentId).count();
			if (!e.getString("term").equals(term) || others >= e.getInt("num")) {
				throw new Status(409);
			}
			wanted.add(e);
		}
		JSONArray all = s.data.getJSONArray("electiveStudent");
		for (int i = all.length() - 1; i >= 0; i--) {
			JSONObject c = all.getJSONObject(i);
			if (c.getLong("studentId") == studentId && terms(schoolId, term).stream().anyMatch(e -> e.getLong("id") == c.getLong("electiveId"))) {
				all.remove(i);
			}
		}
		for (JSONObject e : wanted) {
			all.put(new JSONObject().put("electiveId", e.getLong("id")).put("studentId", studentId));
		}
		return "true";
	}

	// ---- star students and class files ----

	private JSONObject star(JSONObject o) {
		return new JSONObject().put("id", o.getLong("id")).put("name", o.getString("name")).put("description", o.optString("description"))
				.put("classesName", s.classesName(o.getLong("classesId"))).put("createTime", o.getLong("createTime"))
				.put("createTeacherId", o.getLong("createTeacherId"))
				.put("createTeacherName", s.find("teacher", 0, o.getLong("createTeacherId")).getString("name"))
				.put("updateTime", o.getLong("updateTime"));
	}

	private String addStar(Request r) throws IOException {
		teacher(r);
		long classesId = classParam(r, "classesId");
		List<Multipart.Part> picture = r.files.get("picture");
		String name = r.param("name");
		if (name == null || name.isBlank() || picture == null || picture.isEmpty()) {
			throw new Status(400);
		}
		long id = s.nextId("star"), now = System.currentTimeMillis();
		File png = new File(s.dataDir, "files/" + r.login.schoolId() + "/star/" + id + ".png");
		png.getParentFile().mkdirs();
		Files.write(png.toPath(), picture.get(0).data);
		s.data.getJSONArray("star").put(new JSONObject().put("id", id).put("schoolId", r.login.schoolId()).put("classesId", classesId)
				.put("name", name).put("description", r.param("description")).put("createTeacherId", r.login.userId())
				.put("createTime", now).put("updateTime", now));
		return "true";
	}

	/** A class file's bytes live under files/<school>/download/<id>/<name>; seeded files bring their text. */
	private File stored(JSONObject o) throws IOException {
		File f = new File(s.dataDir, "files/" + o.getLong("schoolId") + "/download/" + o.getLong("id") + "/" + o.getString("name"));
		if (!f.isFile() && o.has("text")) {
			f.getParentFile().mkdirs();
			Files.writeString(f.toPath(), o.getString("text"));
		}
		return f;
	}

	private JSONObject download(JSONObject o) {
		try {
			return new JSONObject().put("id", o.getLong("id")).put("schoolId", o.getLong("schoolId")).put("name", o.getString("name"))
					.put("teacherName", s.find("teacher", 0, o.getLong("teacherId")).getString("name"))
					.put("contentType", o.getString("contentType")).put("createTime", o.getLong("createTime")).put("size", stored(o).length());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private String addDownload(Request r) throws IOException {
		teacher(r);
		long classesId = classParam(r, "classesId");
		List<Multipart.Part> file = r.files.get("file");
		if (file == null || file.isEmpty()) {
			throw new Status(400);
		}
		Multipart.Part part = file.get(0);
		String name = new File(java.net.URLDecoder.decode(part.filename, StandardCharsets.UTF_8)).getName();
		JSONObject o = new JSONObject().put("id", s.nextId("download")).put("schoolId", r.login.schoolId()).put("classesId", classesId)
				.put("name", name).put("remark", r.param("remark")).put("teacherId", r.login.userId())
				.put("contentType", part.contentType == null ? "application/octet-stream" : part.contentType)
				.put("createTime", System.currentTimeMillis());
		File f = stored(o);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), part.data);
		s.data.getJSONArray("download").put(o);
		return "true";
	}

	/** Teachers of the row's class remove a star or a class file, with its stored files. */
	private String delete(Request r) {
		teacher(r);
		String table = r.route.split("/")[1];
		JSONObject o = own(table, r);
		if (!classesOf(r.login).contains(o.getLong("classesId"))) {
			throw new Status(403);
		}
		JSONArray all = s.data.getJSONArray(table);
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i) == o) {
				all.remove(i);
			}
		}
		File f = new File(s.dataDir, "files/" + o.getLong("schoolId") + "/" + table + "/" + o.getLong("id"));
		for (File g : new File[] { new File(f, o.optString("name", "-")), f, new File(f.getPath() + ".png") }) {
			g.delete();
		}
		return "true";
	}

	// ---- attendance, from the gate log ----

	private static Date date(String value, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(value);
		} catch (ParseException e) {
			throw new IllegalStateException(e);
		}
	}

	private List<JSONObject> gate(long studentId) {
		List<JSONObject> list = s.rows("securityRecord", g -> g.getLong("studentId") == studentId);
		list.sort(Comparator.comparing((JSONObject g) -> g.getString("deviceTime")).reversed());
		return list;
	}

	/** One row a day, newest first: the first arrival and the last leaving, late after security.reach, early before security.leave. */
	private List<JSONObject> days(long schoolId, long studentId) {
		Map<String, JSONObject> days = new TreeMap<>(Comparator.reverseOrder());
		String reachBy = global(schoolId, "security.reach"), leaveFrom = global(schoolId, "security.leave");
		for (JSONObject g : gate(studentId)) {
			String[] when = g.getString("deviceTime").split(" ");
			JSONObject day = days.computeIfAbsent(when[0], d -> new JSONObject().put("date", d).put("reachOver", false).put("leaveOver", false));
			long time = date(g.getString("deviceTime"), "yyyy-MM-dd HH:mm").getTime();
			if (g.getBoolean("reach")) {
				day.put("reachTime", time).put("reachOver", when[1].compareTo(reachBy) > 0);
			} else if (!day.has("leaveTime")) {
				day.put("leaveTime", time).put("leaveOver", when[1].compareTo(leaveFrom) < 0);
			}
		}
		return new ArrayList<>(days.values());
	}

	private JSONArray security(Request r) {
		return new JSONArray(SchoolServer.page(r, days(r.login.schoolId(), student(r, "studentId").getLong("id"))));
	}

	private JSONArray securityClasses(Request r) {
		long classesId = classParam(r, "classesId");
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject student : s.rows("student", o -> o.getLong("classesId") == classesId)) {
			for (JSONObject day : days(r.login.schoolId(), student.getLong("id"))) {
				if (day.getBoolean("reachOver") || day.getBoolean("leaveOver")) {
					rows.add(day.put("studentName", student.getString("name")));
				}
			}
		}
		rows.sort(Comparator.comparing((JSONObject d) -> d.getString("date")).reversed());
		return new JSONArray(SchoolServer.page(r, rows));
	}

	private JSONArray record(Request r) {
		JSONArray result = new JSONArray();
		for (JSONObject g : SchoolServer.page(r, gate(student(r, "userId").getLong("id")))) {
			result.put(new JSONObject().put("deviceTime", date(g.getString("deviceTime"), "yyyy-MM-dd HH:mm").getTime())
					.put("deviceName", g.getString("deviceName")).put("reach", g.getBoolean("reach")));
		}
		return result;
	}
}
