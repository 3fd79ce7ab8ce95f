// Contacts backup of the cloud server stand-in (/contacts/api/...), written from the client library's
// calls: each account keeps its contacts in <account dir>/contacts.json (deleted ones stay as marked
// records so other devices learn of the deletion) and their photos in <account dir>/contact-photos/.
// Times are seconds; a record is "changed since t" when its updated_at is later than t.
package stub.cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class Contacts {

	private Contacts() {
	}

	private static File book(CloudServer.Account a) {
		return new File(a.dir, "contacts.json");
	}

	private static JSONObject load(CloudServer.Account a) throws IOException {
		File f = book(a);
		if (!f.isFile()) return new JSONObject().put("next_id", 1).put("contacts", new JSONArray());
		return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}

	private static void store(CloudServer.Account a, JSONObject b) throws IOException {
		Files.write(book(a).toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static List<JSONObject> records(JSONObject b) {
		List<JSONObject> out = new ArrayList<>();
		JSONArray all = b.getJSONArray("contacts");
		for (int i = 0; i < all.length(); i++)
			out.add(all.getJSONObject(i));
		return out;
	}

	private static JSONObject find(JSONObject b, long id) {
		for (JSONObject c : records(b))
			if (c.getLong("id") == id) return c;
		return null;
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** The contacts an account keeps (for /count). */
	static long count(CloudServer.Account a) throws IOException {
		synchronized (a) {
			return records(load(a)).stream().filter(c -> !c.optBoolean("is_delete")).count();
		}
	}

	/** POST count: time, show. count = contacts kept (deleted ones too when show=-1), modify = changed since time. */
	static Object count(CloudServer.Req r) throws IOException {
		long time = r.n("time", 0), show = r.n("show", 0), count = 0, modify = 0, photos = 0;
		synchronized (r.account()) {
			for (JSONObject c : records(load(r.account()))) {
				boolean live = !c.optBoolean("is_delete");
				if (live || show == -1) count++;
				if (c.getLong("updated_at") > time) modify++;
				if (live && c.has("photo")) photos++;
			}
		}
		return new JSONObject().put("count", count).put("modify", modify).put("photo_count", photos);
	}

	/** POST list: limit, offset, time, show. Contacts changed since time, oldest change first; show=-1 adds deleted ones. */
	static Object list(CloudServer.Req r) throws IOException {
		long time = r.n("time", 0), show = r.n("show", 0), offset = r.n("offset", 0), limit = r.n("limit", 0);
		List<JSONObject> hits = new ArrayList<>();
		synchronized (r.account()) {
			for (JSONObject c : records(load(r.account())))
				if (c.getLong("updated_at") > time && (show == -1 || !c.optBoolean("is_delete"))) hits.add(c);
		}
		hits.sort((x, y) -> x.getLong("updated_at") != y.getLong("updated_at")
				? Long.compare(x.getLong("updated_at"), y.getLong("updated_at")) : Long.compare(x.getLong("id"), y.getLong("id")));
		JSONArray out = new JSONArray();
		for (int i = (int) offset; i < hits.size() && i < offset + limit; i++) {
			JSONObject c = new JSONObject(hits.get(i).toString());
			if (c.has("urls")) c.put("url", c.remove("urls"));
			out.put(c);
		}
		return new JSONObject().put("contacts", out);
	}

	/**
	 * POST update: contacts = JSON array. id 0 (or one this account does not hold) adds a contact, any other id
	 * replaces that contact's fields; client_uid entries of other devices are kept. Answers each one in order.
	 */
	static Object update(CloudServer.Req r) throws IOException {
		if (r.p("contacts") == null) throw new CloudServer.Fail(400, "contacts missing");
		JSONArray in = new JSONArray(r.p("contacts"));
		JSONArray out = new JSONArray();
		long t = now();
		synchronized (r.account()) {
			JSONObject b = load(r.account());
			for (int i = 0; i < in.length(); i++) {
				JSONObject c = in.getJSONObject(i);
				JSONObject rec = c.optLong("id") > 0 ? find(b, c.getLong("id")) : null;
				if (rec == null) {
					long id = b.getLong("next_id");
					b.put("next_id", id + 1);
					rec = new JSONObject().put("id", id).put("created_at", t).put("client_uid", new JSONObject());
					b.getJSONArray("contacts").put(rec);
				}
				JSONObject uids = rec.getJSONObject("client_uid");
				for (Iterator<String> k = c.keys(); k.hasNext();) {
					String key = k.next();
					if (key.equals("client_uid")) {
						JSONObject u = c.getJSONObject(key);
						for (Iterator<String> d = u.keys(); d.hasNext();) {
							String dev = d.next();
							uids.put(dev, u.getLong(dev));
						}
					} else if (!key.equals("id") && !key.equals("photo") && !key.endsWith("_at")) {
						rec.put(key, c.get(key));
					}
				}
				rec.put("is_delete", c.optBoolean("is_delete")).put("updated_at", t);
				JSONObject o = new JSONObject().put("id", rec.getLong("id")).put("first_name", rec.opt("first_name"))
						.put("last_name", rec.opt("last_name"));
				out.put(rec.has("photo") ? o.put("photo", rec.getJSONObject("photo")) : o);
			}
			store(r.account(), b);
		}
		return new JSONObject().put("contacts", out).put("updated_at", t).put("success", true);
	}

	/** POST delete: ids = "5,9". Marks them deleted and drops their photos. */
	static Object delete(CloudServer.Req r) throws IOException {
		long t = now();
		synchronized (r.account()) {
			JSONObject b = load(r.account());
			for (String id : String.valueOf(r.p("ids")).split(",")) {
				JSONObject rec = id.trim().matches("\\d+") ? find(b, Long.parseLong(id.trim())) : null;
				if (rec == null) continue;
				rec.put("is_delete", true).put("updated_at", t).remove("photo");
				photoFile(r.account(), rec.getLong("id")).delete();
			}
			store(r.account(), b);
		}
		return new JSONObject().put("success", true).put("updated_at", t);
	}

	private static File photoFile(CloudServer.Account a, long id) {
		return new File(a.dir, "contact-photos/" + id);
	}

	/** POST upload_photo?id=n, the photo as the raw body. The photo's hash is the md5 of its bytes. */
	static Object uploadPhoto(CloudServer.Req r) throws IOException {
		long id = r.n("id", 0), t = now();
		if (r.body.length == 0) throw new CloudServer.Fail(400, "no photo");
		synchronized (r.account()) {
			JSONObject b = load(r.account());
			JSONObject rec = find(b, id);
			if (rec == null || rec.optBoolean("is_delete")) throw new CloudServer.Fail(404, "no such contact: " + id);
			File f = photoFile(r.account(), id);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), r.body);
			rec.put("photo", new JSONObject().put("path", "/" + id).put("hash", CloudServer.hex(CloudServer.digest(r.body))))
					.put("updated_at", t);
			store(r.account(), b);
		}
		return new JSONObject().put("success", true).put("updated_at", t);
	}

	/** GET photo?path=...: the bytes of the photo a kept contact has under that path. */
	static Object photo(CloudServer.Req r) throws IOException {
		byte[] data = null;
		synchronized (r.account()) {
			for (JSONObject c : records(load(r.account())))
				if (c.has("photo") && c.getJSONObject("photo").getString("path").equals(r.p("path")))
					data = Files.readAllBytes(photoFile(r.account(), c.getLong("id")).toPath());
		}
		if (data == null) throw new CloudServer.Fail(404, "no photo at " + r.p("path"));
		String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(data));
		r.ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		r.ex.sendResponseHeaders(200, data.length);
		try (OutputStream os = r.ex.getResponseBody()) {
			os.write(data);
		}
		return null;
	}
}
