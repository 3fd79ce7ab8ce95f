// Stand-in part of the school's REST server (stubs/school-server): a small multipart/form-data
// parser for the uploads the school app sends with httpmime's MultipartEntity.
package stub.school;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Multipart {

	public static class Part {
		public final String filename;
		public final String contentType;
		public final byte[] data;

		Part(String filename, String contentType, byte[] data) {
			this.filename = filename;
			this.contentType = contentType;
			this.data = data;
		}
	}

	public final Map<String, List<String>> fields = new LinkedHashMap<>();
	public final Map<String, List<Part>> files = new LinkedHashMap<>();

	private static final byte[] CRLF2 = { '\r', '\n', '\r', '\n' };

	public static Multipart parse(byte[] body, String contentType) {
		Multipart result = new Multipart();
		String boundary = param(contentType, "boundary");
		if (boundary == null) {
			throw new IllegalArgumentException("no boundary");
		}
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		if (pos < 0) {
			return result;
		}
		pos += delimiter.length;
		while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
			int headersStart = pos + 2;
			int headersEnd = indexOf(body, CRLF2, headersStart);
			int end = headersEnd < 0 ? -1 : indexOf(body, next, headersEnd + 4);
			if (end < 0) {
				throw new IllegalArgumentException("truncated multipart body");
			}
			String name = null, filename = null, type = null;
			for (String line : new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8).split("\r\n")) {
				int colon = line.indexOf(':');
				if (colon < 0) {
					continue;
				}
				String key = line.substring(0, colon).trim();
				String value = line.substring(colon + 1).trim();
				if (key.equalsIgnoreCase("Content-Disposition")) {
					name = param(value, "name");
					filename = param(value, "filename");
				} else if (key.equalsIgnoreCase("Content-Type")) {
					type = value;
				}
			}
			byte[] data = new byte[end - headersEnd - 4];
			System.arraycopy(body, headersEnd + 4, data, 0, data.length);
			if (name != null) {
				if (filename != null) {
					result.files.computeIfAbsent(name, k -> new ArrayList<>()).add(new Part(filename, type, data));
				} else {
					String charset = type == null ? null : param(type, "charset");
					result.fields.computeIfAbsent(name, k -> new ArrayList<>())
							.add(new String(data, charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset)));
				}
			}
			pos = end + next.length;
		}
		return result;
	}

	private static String param(String header, String name) {
		Matcher m = Pattern.compile("(?i)(?:^|;)\\s*" + name + "=(\"([^\"]*)\"|[^;\\s]*)").matcher(header);
		if (!m.find()) {
			return null;
		}
		return m.group(2) != null ? m.group(2) : m.group(1);
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
