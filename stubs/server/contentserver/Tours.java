// Local replacement, written for this project, for the tour content server (layers, zones, POIs, images, map tiles, media files).
package contentserver;

import contentserver.ContentServer.Reply;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Builds the XML answers from stubs/data: projects/ID.xml holds a project, tours/ID/ a tour with its
 * tour.xml entry, zones/ID.xml and pois/ID.xml entries, maps/ZOOM.png map images and the folders
 * images/, audio/, video/, ads/ and web/ of the files it names. The server adds the ids, the counts,
 * the boxes and the maps block; images, tiles and files are served from the same folders.
 */
final class Tours {
	private static final Pattern NUMBERS = Pattern.compile("-?\\d+(\\.\\d+)?");
	private static final List<String> MEDIA = List.of("images", "audio", "video", "ads", "web", "icons");
	private static final Map<File, BufferedImage> MAPS = new ConcurrentHashMap<File, BufferedImage>();

	private Tours() {
	}

	static Reply handle(String path, Map<String, String> q) throws IOException {
		switch (path) {
			case "/api/layers.xml": return layers(q.get("android"));
			case "/api/zones.xml": return entries(q.get("lay"), "zones");
			case "/api/pois.xml": return entries(q.get("lay"), "pois");
			case "/content/images/resize.php": return resize(q.get("size"), q.get("image"));
			case "/content/images/getimage.php": return getImage(q.get("f"), q.get("w"), q.get("h"));
			case "/content/maps/tile.php": return tile(q);
			default:
				String[] parts = path.split("/");
				if (parts.length != 4) return null;
				File f = find(parts[2], parts[3]);
				return f == null ? null : new Reply(200, ContentServer.contentType(f.getName()), Files.readAllBytes(f.toPath()));
		}
	}

	private static Reply layers(String device) throws IOException {
		boolean registered = device != null && (ContentServer.registeredDevices().contains(device)
				|| Files.readAllLines(new File(ContentServer.dataDir, "registered-devices.txt").toPath()).stream()
						.map(String::trim).anyMatch(device::equals));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<layers>\n");
		sb.append("<registered value=\"").append(registered ? 1 : 0).append("\"/>\n");
		for (File project : ContentServer.list(new File(ContentServer.dataDir, "projects"), ".xml")) {
			String id = project.getName().replace(".xml", "");
			long count = dirs().stream().filter(t -> tourXml(t).contains("pid=\"" + id + "\"")).count();
			sb.append(ContentServer.read(project).trim().replaceFirst("<project", "<project id=\"" + id + "\" layers=\"" + count + "\""))
					.append('\n');
		}
		for (File tour : dirs()) sb.append(entry(tour)).append('\n');
		return xml(sb.append("</layers>\n"));
	}

	/** One tour's entry: tour.xml plus id, zone and POI counts, box, map files and zone points. */
	private static String entry(File tour) throws IOException {
		String xml = tourXml(tour).trim();
		String updated = text(xml, "updated");
		List<File> zones = ContentServer.list(new File(tour, "zones"), ".xml");
		StringBuilder maps = new StringBuilder();
		List<File> mapFiles = ContentServer.list(new File(tour, "maps"), ".png");
		for (File m : mapFiles) {
			BufferedImage img = map(m);
			String zoom = m.getName().replace(".png", "");
			maps.append(String.format("\t\t<file name=\"%s\" zoom=\"%s\" width=\"%d\" height=\"%d\" updated=\"%s\"%s/>\n", zoom, zoom,
					img.getWidth(), img.getHeight(), updated, m == mapFiles.get(0) ? " default=\"1\"" : ""));
		}
		StringBuilder coordinates = new StringBuilder();
		for (File z : zones) {
			String zone = ContentServer.read(z);
			String[] point = text(zone, "point").split(" ");
			maps.append(String.format("\t\t<point zone=\"%s\" lat=\"%s\" lng=\"%s\" file=\"%s\" updated=\"%s\">%s</point>\n",
					z.getName().replace(".xml", ""), point[0], point[1], text(zone, "thumb"), updated, text(zone, "title")));
			coordinates.append(' ').append(text(zone, "polygon").isEmpty() ? text(zone, "point") : text(zone, "polygon"));
		}
		return xml.replaceFirst("<entry", "<entry id=\"" + tour.getName() + "\"")
				.replace("</maps>", "\n" + maps + "\t</maps>")
				.replace("</entry>", "\t<zones>" + zones.size() + "</zones>\n\t<pois>" + ContentServer.list(new File(tour, "pois"), ".xml").size()
						+ "</pois>\n" + box(coordinates.toString()) + "</entry>");
	}

	/** zones.xml or pois.xml of a tour: each entry file with the id (first) and layer attributes added. */
	private static Reply entries(String tourId, String kind) throws IOException {
		File tour = tour(tourId);
		if (tour == null) return null;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + kind + ">\n");
		for (File f : ContentServer.list(new File(tour, kind), ".xml")) {
			String entry = ContentServer.read(f).trim()
					.replaceFirst("<entry", "<entry id=\"" + f.getName().replace(".xml", "") + "\" layer=\"" + tourId + "\"");
			String polygon = text(entry, "polygon");
			sb.append(polygon.isEmpty() ? entry : entry.replace("</entry>", box(polygon) + "</entry>")).append('\n');
		}
		return xml(sb.append("</" + kind + ">\n"));
	}

	/** "max lat max lng min lat min lng" of a list of lat lng pairs, as a box element. */
	private static String box(String latLngs) {
		double maxLat = -90, maxLng = -180, minLat = 90, minLng = 180;
		Matcher m = NUMBERS.matcher(latLngs);
		while (m.find()) {
			double lat = Double.parseDouble(m.group());
			if (!m.find()) break;
			double lng = Double.parseDouble(m.group());
			maxLat = Math.max(maxLat, lat);
			minLat = Math.min(minLat, lat);
			maxLng = Math.max(maxLng, lng);
			minLng = Math.min(minLng, lng);
		}
		return maxLat < minLat ? "" : String.format("\t<box>%.6f %.6f %.6f %.6f</box>\n", maxLat, maxLng, minLat, minLng);
	}

	private static Reply resize(String size, String name) throws IOException {
		int[] box = "small".equals(size) ? new int[] {160, 120} : "iphone_zone_thumb".equals(size) ? new int[] {100, 100} : null;
		File f = find("images", name);
		if (box == null || f == null) return null;
		return ContentServer.image(ContentServer.fit(ImageIO.read(f), box[0], box[1]), name);
	}

	/** The image fitted in a w x h box turned to the image's own orientation (the app swaps w and h). */
	private static Reply getImage(String name, String w, String h) throws IOException {
		File f = find("images", name);
		if (f == null || w == null || h == null) return null;
		int a = Integer.parseInt(w), b = Integer.parseInt(h);
		BufferedImage img = ImageIO.read(f);
		boolean landscape = img.getWidth() >= img.getHeight();
		return ContentServer.image(ContentServer.fit(img, landscape ? Math.max(a, b) : Math.min(a, b),
				landscape ? Math.min(a, b) : Math.max(a, b)), name);
	}

	/** The w x h piece at column x, row y of the tour's map image for zoom z (smaller at the right and bottom edges). */
	private static Reply tile(Map<String, String> q) throws IOException {
		File tour = tour(q.get("l"));
		String zoom = q.get("z");
		if (tour == null || zoom == null || !zoom.matches("\\d+")) return null;
		File f = new File(tour, "maps/" + zoom + ".png");
		if (!f.isFile()) return null;
		BufferedImage map = map(f);
		int x = Integer.parseInt(q.get("x")), y = Integer.parseInt(q.get("y"));
		int w = Integer.parseInt(q.get("w")), h = Integer.parseInt(q.get("h"));
		if (x < 0 || y < 0 || w <= 0 || h <= 0 || x * w >= map.getWidth() || y * h >= map.getHeight()) return null;
		return ContentServer.image(map.getSubimage(x * w, y * h, Math.min(w, map.getWidth() - x * w),
				Math.min(h, map.getHeight() - y * h)), "tile.png");
	}

	private static BufferedImage map(File f) throws IOException {
		BufferedImage img = MAPS.get(f);
		if (img == null) {
			img = ImageIO.read(f);
			MAPS.put(f, img);
		}
		return img;
	}

	/** A file of that kind (images, audio, video, ads, web, icons) from any tour or from the data folder itself. */
	private static File find(String kind, String name) {
		if (!MEDIA.contains(kind) || !ContentServer.plainName(name)) return null;
		for (File tour : dirs()) {
			File f = new File(tour, kind + "/" + name);
			if (f.isFile()) return f;
		}
		File f = new File(ContentServer.dataDir, kind + "/" + name);
		return f.isFile() ? f : null;
	}

	private static List<File> dirs() {
		List<File> tours = ContentServer.list(new File(ContentServer.dataDir, "tours"), null);
		tours.removeIf(t -> !new File(t, "tour.xml").isFile());
		return tours;
	}

	private static File tour(String id) {
		File tour = new File(ContentServer.dataDir, "tours/" + id);
		return ContentServer.plainName(id) && new File(tour, "tour.xml").isFile() ? tour : null;
	}

	private static String tourXml(File tour) {
		try {
			return ContentServer.read(new File(tour, "tour.xml"));
		} catch (IOException e) {
			return "";
		}
	}

	/** The text of the first element with that name, or "". */
	private static String text(String xml, String tag) {
		Matcher m = Pattern.compile("<" + tag + "(\\s[^>]*)?>([^<]*)</" + tag + ">").matcher(xml);
		return m.find() ? m.group(2).trim() : "";
	}

	private static Reply xml(StringBuilder sb) {
		return new Reply(200, "text/xml; charset=utf-8", sb.toString());
	}
}
