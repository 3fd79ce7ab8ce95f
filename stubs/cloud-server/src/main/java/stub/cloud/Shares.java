// Stand-in for the cloud server's shared folders (part of stubs/cloud-server): an owner shares one of
// his folders with other accounts; kept in dataDir/shares.json. A share whose folder is gone is dropped.
package stub.cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

class Shares {
	static final int MAX_OWN = 5;

	private final CloudServer server;
	private final File store;
	private final List<JSONObject> shares = new ArrayList<>();

	Shares(CloudServer server, File dataDir) throws IOException {
		this.server = server;
		this.store = new File(dataDir, "shares.json");
		if (store.isFile()) {
			JSONArray a = new JSONArray(new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8));
			for (int i = 0; i < a.length(); i++)
				shares.add(a.getJSONObject(i));
		}
	}

	private void save() throws IOException {
		Files.write(store.toPath(), new JSONArray(shares).toString().getBytes(StandardCharsets.UTF_8));
	}

	private void prune() {
		shares.removeIf(s -> {
			CloudServer.Account o = server.account(s.getString("owner"));
			return o == null || !CloudServer.file(o, s.getString("path")).isDirectory();
		});
	}

	private static boolean owns(JSONObject s, String me) {
		return s.getString("owner").equals(me);
	}

	private static int member(JSONObject s, String name) {
		JSONArray u = s.getJSONArray("users");
		for (int i = 0; i < u.length(); i++)
			if (u.getString(i).equalsIgnoreCase(name)) return i;
		return -1;
	}

	/** My own share at path, else one shared with me at that path (the owner's path). */
	private JSONObject find(String me, String path, boolean ownOnly) {
		for (JSONObject s : shares)
			if (owns(s, me) && s.getString("path").equals(path)) return s;
		if (!ownOnly) for (JSONObject s : shares)
			if (member(s, me) >= 0 && s.getString("path").equals(path)) return s;
		return null;
	}

	private static JSONObject row(JSONObject s, int type) {
		return new JSONObject().put("path", s.getString("path")).put("type", type).put("uid", s.getString("owner"))
				.put("count", s.getJSONArray("users").length()).put("time", s.getString("time"));
	}

	/** POST /shares/list: my shares (type 2) and those shared with me (type 3, uid = owner). */
	synchronized Object list(CloudServer.Req r) {
		prune();
		String me = r.account().name();
		JSONArray out = new JSONArray();
		for (JSONObject s : shares) {
			if (owns(s, me)) out.put(row(s, 2));
			else if (member(s, me) >= 0) out.put(row(s, 3));
		}
		return new JSONObject().put("count", out.length()).put("contents", out);
	}

	/** POST /shares/metadata/{root}{path}: the share's users, one {uid: name} each. */
	synchronized Object metadata(CloudServer.Req r) {
		prune();
		String me = r.account().name();
		JSONObject s = find(me, CloudServer.rootAndPath(r.rest)[1], false);
		if (s == null) throw new CloudServer.Fail(404, "not shared");
		JSONObject o = row(s, owns(s, me) ? 2 : 3);
		JSONArray users = new JSONArray();
		JSONArray u = s.getJSONArray("users");
		for (int i = 0; i < u.length(); i++)
			users.put(new JSONObject().put("uid", u.getString(i)));
		return o.put("contents", users);
	}

	/** POST /shares/create/{root}{path}: names[]; d[i].success false for an unknown name or oneself. 508 for a sixth own share. */
	synchronized Object create(CloudServer.Req r) throws IOException {
		prune();
		CloudServer.Account a = r.account();
		String me = a.name(), path = CloudServer.rootAndPath(r.rest)[1];
		if (path.equals("/")) throw new CloudServer.Fail(403, "cannot share the root");
		if (!CloudServer.file(a, path).isDirectory()) throw new CloudServer.Fail(404, "no such folder: " + path);
		JSONObject s = find(me, path, true);
		JSONArray d = new JSONArray();
		List<String> add = new ArrayList<>();
		for (String n : r.all("names[]")) {
			CloudServer.Account u = server.account(n.trim());
			boolean ok = u != null && u != a;
			if (ok) add.add(u.name());
			d.put(new JSONObject().put("key", n).put("path", path).put("success", ok));
		}
		boolean any = !add.isEmpty();
		if (s == null && any) {
			int own = 0;
			for (JSONObject x : shares)
				if (owns(x, me)) own++;
			if (own >= MAX_OWN) throw new CloudServer.Fail(508, "at most " + MAX_OWN + " shared folders");
			s = new JSONObject().put("owner", me).put("path", path).put("users", new JSONArray())
					.put("time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
			shares.add(s);
		}
		for (String u : add)
			if (member(s, u) < 0) s.getJSONArray("users").put(u);
		save();
		return new JSONObject().put("code", 0).put("path", path).put("success", any).put("d", d);
	}

	/** POST /shares/exclude/{root}{path}: names[] taken off my share. */
	synchronized Object exclude(CloudServer.Req r) throws IOException {
		prune();
		String path = CloudServer.rootAndPath(r.rest)[1];
		JSONObject s = find(r.account().name(), path, true);
		if (s == null) throw new CloudServer.Fail(404, "not your share: " + path);
		JSONArray d = new JSONArray();
		for (String n : r.all("names[]")) {
			int i = member(s, n);
			if (i >= 0) s.getJSONArray("users").remove(i);
			d.put(new JSONObject().put("key", n).put("path", path).put("success", i >= 0));
		}
		save();
		return new JSONObject().put("code", 0).put("path", path).put("success", true).put("d", d);
	}

	/** POST /shares/disband/{root}{path}: the owner ends the share; a user it was shared with leaves it. */
	synchronized Object disband(CloudServer.Req r) throws IOException {
		prune();
		String me = r.account().name(), path = CloudServer.rootAndPath(r.rest)[1];
		JSONObject s = find(me, path, false);
		if (s == null) throw new CloudServer.Fail(404, "not shared: " + path);
		if (owns(s, me)) shares.remove(s);
		else s.getJSONArray("users").remove(member(s, me));
		save();
		return new JSONObject().put("code", 0).put("path", path).put("success", true);
	}
}
