// School server stand-in: publishing a new Android build, as the school's administrator does on the real
// server. The app reads the version from GET /global/0/android.version and downloads /school/<code>/child.<version>.apk.
package stub.school;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class Release {

	private Release() {
	}

	public static void publish(SchoolServer server, String schoolCode, int versionCode, byte[] apk) throws IOException {
		synchronized (server) {
			File target = new File(server.dataDir, "school/" + schoolCode + "/child." + versionCode + ".apk");
			target.getParentFile().mkdirs();
			Files.write(target.toPath(), apk);
			server.rows("global", g -> g.getLong("schoolId") == 0 && g.getString("name").equals("android.version")).get(0)
					.put("value", String.valueOf(versionCode));
			server.save();
		}
	}
}
