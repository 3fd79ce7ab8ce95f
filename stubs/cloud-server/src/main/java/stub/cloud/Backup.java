// Part of the cloud server stand-in (stubs/cloud-server): what photo and video backup uses. The
// hash-only upload (/files_sec) copies content the account already holds, /thumbnails scales its
// pictures down.
package stub.cloud;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Serves the backup endpoints from the account's files on disk. filesSec hashes every regular file
 * under the account through CloudServer.md5 until one matches the given hash, then copies it to
 * the target after a quota check. thumbnail reads the picture with ImageIO, shrinks it to fit the
 * chosen box without enlarging it, and writes JPEG or PNG straight to the exchange, returning null
 * so dispatch sends nothing more.
 */
class Backup {

	/** thumbnail sizes: the longer side of small, medium, large, large@2x; l, ml and xl fit a box */
	private static final Map<String, int[]> SIZES = Map.of("small", new int[] { 32, 32 }, "medium", new int[] { 64, 64 },
			"large", new int[] { 128, 128 }, "large@2x", new int[] { 256, 256 }, "l", new int[] { 640, 480 },
			"ml", new int[] { 960, 640 }, "xl", new int[] { 1024, 768 });

	static List<File> allFiles(CloudServer.Account a) throws IOException {
		List<File> out = new ArrayList<>();
		try (Stream<Path> s = Files.walk(a.files().toPath())) {
			s.filter(Files::isRegularFile).forEach(p -> out.add(p.toFile()));
		}
		return out;
	}

	/**
	 * POST /files_sec/{root}{path}?hash=: when the account holds a file with that md5, the path gets a
	 * copy of it and the answer is its entry; otherwise 404 and the client sends the bytes.
	 */
	static Object filesSec(CloudServer s, CloudServer.Req r) throws IOException {
		String[] rp = CloudServer.rootAndPath(r.rest);
		CloudServer.Account a = r.account();
		File target = CloudServer.file(a, rp[1]);
		String hash = r.p("hash");
		if (rp[1].equals("/") || target.isDirectory()) throw new CloudServer.Fail(403, "is a folder: " + rp[1]);
		if (hash == null || hash.isEmpty()) throw new CloudServer.Fail(400, "no hash");
		File same = null;
		for (File f : allFiles(a))
			if (s.md5(f).equalsIgnoreCase(hash)) {
				same = f;
				break;
			}
		if (same == null) throw new CloudServer.Fail(404, "no content with hash " + hash);
		if (!same.equals(target)) {
			if (CloudServer.usedSpace(a) + same.length() - (target.isFile() ? target.length() : 0) > a.json.getLong("space"))
				throw new CloudServer.Fail(507, "over quota");
			target.getParentFile().mkdirs();
			Files.copy(same.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return s.entry(rp[0], rp[1], target, false, 0);
	}

	/** GET /thumbnails/{root}{path}: size (a name above or WxH_bestfit), format JPEG or PNG. */
	static Object thumbnail(CloudServer s, CloudServer.Req r) throws IOException {
		File f = CloudServer.file(r.account(), CloudServer.rootAndPath(r.rest)[1]);
		BufferedImage img = f.isFile() ? ImageIO.read(f) : null;
		if (img == null) throw new CloudServer.Fail(404, "no thumbnail for " + CloudServer.rootAndPath(r.rest)[1]);
		String size = r.p("size") == null ? "large" : r.p("size");
		int[] box = SIZES.get(size);
		if (box == null && size.matches("\\d+x\\d+_bestfit"))
			box = new int[] { Integer.parseInt(size.split("[x_]")[0]), Integer.parseInt(size.split("[x_]")[1]) };
		if (box == null) throw new CloudServer.Fail(400, "bad size " + size);
		double scale = Math.min(1, Math.min((double) box[0] / img.getWidth(), (double) box[1] / img.getHeight()));
		int w = Math.max(1, (int) Math.round(img.getWidth() * scale)), h = Math.max(1, (int) Math.round(img.getHeight() * scale));
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, w, h, null);
		g.dispose();
		boolean png = "PNG".equalsIgnoreCase(r.p("format"));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(out, png ? "png" : "jpeg", bytes);
		r.ex.getResponseHeaders().set("Content-Type", png ? "image/png" : "image/jpeg");
		r.ex.sendResponseHeaders(200, bytes.size());
		try (OutputStream os = r.ex.getResponseBody()) {
			bytes.writeTo(os);
		}
		return null;
	}
}
