// Stand-in part of the school's REST server (stubs/school-server): the school's news of four types.
package stub.school;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.school.SchoolServer.Request;

class News {

	/** One type's news, newest first, one page of it. */
	static JSONArray list(SchoolServer s, Request r) {
		int type = (int) r.longParam("type", 0);
		List<JSONObject> list = s.rows("news", n -> n.getLong("schoolId") == r.login.schoolId() && n.getInt("type") == type);
		list.sort((a, b) -> Long.compare(b.getLong("createTime"), a.getLong("createTime")));
		JSONArray result = new JSONArray();
		for (JSONObject n : SchoolServer.page(r, list)) {
			result.put(new JSONObject(n, new String[] { "id", "title", "descriptionSummary", "updateTime" }));
		}
		return result;
	}

	static JSONObject view(SchoolServer s, Request r) {
		JSONObject n = s.find("news", r.login.schoolId(), r.ids.get(0));
		return new JSONObject(n, new String[] { "id", "type", "title", "description", "createTime", "updateTime" });
	}
}
