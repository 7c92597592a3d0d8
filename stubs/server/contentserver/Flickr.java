// Local replacement, written for this project, for Flickr's group pool REST call and its photo file server.
package contentserver;

import contentserver.ContentServer.Reply;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * A group is a folder stubs/data/flickr/GROUP_ID/ of JPEG/PNG photos, in name order, with titles from
 * its titles.txt ("file=title" lines; a file without a line is titled by its name). A photo's id and
 * secret are derived from the group and file name, so its URLs stay the same from run to run.
 */
final class Flickr {
	static final String SERVER = "4242";
	private static final Pattern PHOTO = Pattern.compile("/" + SERVER + "/(\\d+)_([0-9a-f]+)(_([stmzb]))?\\.jpg");

	private Flickr() {
	}

	/** GET /services/rest/?method=flickr.groups.pools.getPhotos&group_id=G&per_page=N&page=P */
	static Reply rest(Map<String, String> q) throws IOException {
		String method = q.get("method");
		if (!"flickr.groups.pools.getPhotos".equals(method)) return fail(112, "Method \"" + method + "\" not found");
		String group = q.get("group_id");
		File dir = new File(ContentServer.dataDir, "flickr/" + group);
		if (!ContentServer.plainName(group) || !dir.isDirectory()) return fail(2, "Unknown group");
		int perPage = Math.max(1, Math.min(500, number(q.get("per_page"), 100)));
		int page = Math.max(1, number(q.get("page"), 1));
		List<File> photos = photos(dir);
		StringBuilder sb = new StringBuilder(String.format("<photos page=\"%d\" pages=\"%d\" perpage=\"%d\" total=\"%d\">\n",
				page, (photos.size() + perPage - 1) / perPage, perPage, photos.size()));
		Map<String, String> titles = titles(dir);
		for (int i = (page - 1) * perPage; i < Math.min(photos.size(), page * perPage); i++) {
			String name = photos.get(i).getName();
			String[] ids = ids(group, name);
			String title = titles.getOrDefault(name, name.substring(0, name.lastIndexOf('.')).replace('-', ' '));
			sb.append(String.format("\t<photo id=\"%s\" owner=\"%s\" secret=\"%s\" server=\"%s\" farm=\"1\" title=\"%s\" ispublic=\"1\"/>\n",
					ids[0], "stub-owner@N20", ids[1], SERVER, ContentServer.xml(title)));
		}
		return rsp("ok", sb.append("</photos>").toString());
	}

	/** GET /{server}/{id}_{secret}[_{s|t|m|z|b}].jpg on farm1.staticflickr.com; null when no photo matches. */
	static Reply photo(String path) throws IOException {
		Matcher m = PHOTO.matcher(path);
		if (!m.matches()) return null;
		File[] groups = new File(ContentServer.dataDir, "flickr").listFiles(File::isDirectory);
		if (groups != null) for (File group : groups) {
			for (File f : photos(group)) {
				String[] ids = ids(group.getName(), f.getName());
				if (ids[0].equals(m.group(1)) && ids[1].equals(m.group(2))) return sized(ImageIO.read(f), m.group(4));
			}
		}
		return null;
	}

	/** s = 75 x 75 square crop; t, m, z, b and none (medium) = 100, 240, 640, 1024 and 500 px on the longest side. */
	private static Reply sized(BufferedImage img, String suffix) throws IOException {
		if ("s".equals(suffix)) {
			int side = Math.min(img.getWidth(), img.getHeight());
			img = img.getSubimage((img.getWidth() - side) / 2, (img.getHeight() - side) / 2, side, side);
			return ContentServer.image(ContentServer.scale(img, 75, 75), "photo.jpg");
		}
		int longest = suffix == null ? 500 : suffix.equals("t") ? 100 : suffix.equals("m") ? 240 : suffix.equals("z") ? 640 : 1024;
		return ContentServer.image(ContentServer.fit(img, longest, longest), "photo.jpg");
	}

	private static List<File> photos(File group) {
		List<File> photos = ContentServer.list(group, ".jpg");
		photos.addAll(ContentServer.list(group, ".png"));
		photos.sort((a, b) -> a.getName().compareTo(b.getName()));
		return photos;
	}

	/** file name -> title, from the group's titles.txt. */
	private static Map<String, String> titles(File group) throws IOException {
		Map<String, String> titles = new HashMap<String, String>();
		File f = new File(group, "titles.txt");
		if (f.isFile()) for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			int eq = line.indexOf('=');
			if (eq > 0 && !line.startsWith("#")) titles.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
		return titles;
	}

	/** {id, secret} of a photo: digits and hex digits of the SHA-1 of "group/file". */
	private static String[] ids(String group, String name) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-1").digest((group + "/" + name).getBytes(StandardCharsets.UTF_8));
			String hex = String.format("%040x", new BigInteger(1, d));
			return new String[] {String.valueOf(Long.parseLong(hex.substring(0, 9), 16)), hex.substring(10, 20)};
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int number(String s, int dflt) {
		return s != null && s.matches("\\d{1,6}") ? Integer.parseInt(s) : dflt;
	}

	private static Reply fail(int code, String msg) {
		return rsp("fail", String.format("<err code=\"%d\" msg=\"%s\"/>", code, ContentServer.xml(msg)));
	}

	private static Reply rsp(String stat, String body) {
		return new Reply(200, "text/xml; charset=utf-8",
				"<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"" + stat + "\">\n" + body + "\n</rsp>\n");
	}
}
