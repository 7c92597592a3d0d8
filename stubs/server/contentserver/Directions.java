// Local replacement, written for this project, for the Google Directions web service (JSON answers).
package contentserver;

import contentserver.ContentServer.Reply;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Places come from stubs/data/gazetteer.txt ("name|lat,lng|address") or are given as "lat,lng". A route
 * is the straight line between the two places, cut into three steps; transit is a walk to a bus stop,
 * a bus ride and a walk from the stop. Times run at the mode's speed.
 */
final class Directions {
	private static final Pattern LAT_LNG = Pattern.compile("\\s*(-?\\d+(\\.\\d+)?)\\s*,\\s*(-?\\d+(\\.\\d+)?)\\s*");
	private static final List<String> MODES = Arrays.asList("walking", "bicycling", "driving", "transit");
	/** km/h for walking, bicycling, driving and the bus */
	private static final double[] SPEEDS = {5, 15, 40, 20};
	private static final String[] COMPASS = {"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"};
	private static final String BUS_ICON = "http://maps.googleapis.com/content/icons/bus.png";
	private static final String TIME_ZONE = "Europe/London";

	private record Place(String name, String address, double lat, double lng) {
		double[] point() {
			return new double[] {lat, lng};
		}
	}

	private Directions() {
	}

	/** GET /maps/api/directions/json?origin=O&destination=D&mode=M&departure_time=T|arrival_time=T */
	static Reply route(Map<String, String> q) throws IOException {
		int mode = MODES.indexOf(q.getOrDefault("mode", "driving").toLowerCase(Locale.ROOT));
		Place from = place(q.get("origin")), to = place(q.get("destination"));
		if (mode < 0 || q.get("origin") == null || q.get("destination") == null) return status("INVALID_REQUEST");
		if (from == null || to == null) return status("NOT_FOUND");
		double straight = metres(from.point(), to.point());
		if (straight < 1 || straight > 100000) return status("ZERO_RESULTS");
		boolean transit = mode == 3;
		List<double[]> points = new ArrayList<double[]>();
		for (double f : transit ? new double[] {0, 0.15, 0.85, 1} : new double[] {0, 1 / 3.0, 2 / 3.0, 1})
			points.add(new double[] {from.lat + f * (to.lat - from.lat), from.lng + f * (to.lng - from.lng)});
		String heading = compass(from.point(), to.point());
		List<Map<String, Object>> steps = new ArrayList<Map<String, Object>>();
		if (transit) {
			steps.add(step(points.get(0), points.get(1), 0, "Walk to " + stop(from)));
			steps.add(step(points.get(1), points.get(2), 3, "Bus towards " + to.name));
			steps.add(step(points.get(2), points.get(3), 0, "Walk to " + to.name));
		} else {
			steps.add(step(points.get(0), points.get(1), mode, "Head <b>" + heading + "</b> from <b>" + from.name + "</b>"));
			steps.add(step(points.get(1), points.get(2), mode, "Continue <b>" + heading + "</b>"));
			steps.add(step(points.get(2), points.get(3), mode, "Continue to <b>" + to.name + "</b>"));
		}
		int metres = 0, seconds = 0;
		for (Map<String, Object> s : steps) {
			metres += value(s.get("distance"));
			seconds += value(s.get("duration"));
		}
		Map<String, Object> leg = ContentServer.obj("distance", item(metres, distanceText(metres)),
				"duration", item(seconds, durationText(seconds)), "end_address", to.address, "end_location", location(to.point()),
				"start_address", from.address, "start_location", location(from.point()), "steps", steps, "via_waypoint", List.of());
		if (transit) {
			long start = q.containsKey("arrival_time") ? epoch(q.get("arrival_time")) - seconds : epoch(q.get("departure_time"));
			long busFrom = start + value(steps.get(0).get("duration")), busTo = busFrom + value(steps.get(1).get("duration"));
			leg.put("arrival_time", time(start + seconds));
			leg.put("departure_time", time(start));
			steps.get(1).put("transit_details", ContentServer.obj(
					"arrival_stop", ContentServer.obj("location", location(points.get(2)), "name", stop(to)),
					"arrival_time", time(busTo),
					"departure_stop", ContentServer.obj("location", location(points.get(1)), "name", stop(from)),
					"departure_time", time(busFrom),
					"headsign", to.name,
					"headway", 600,
					"line", ContentServer.obj("agencies", List.of(ContentServer.obj("name", "Old Town Buses", "phone", "+44 131 555 0100",
							"url", "http://www.tours.example/buses")), "color", "#8b1e3f", "icon", BUS_ICON, "name", "Old Town Circular",
							"short_name", "35", "text_color", "#ffffff", "url", "http://www.tours.example/buses/35",
							"vehicle", ContentServer.obj("icon", BUS_ICON, "local_icon", BUS_ICON, "name", "Bus", "type", "BUS")),
					"num_stops", Math.max(1, (int) Math.round(metres(points.get(1), points.get(2)) / 400))));
		}
		double[] ne = {Math.max(from.lat, to.lat), Math.max(from.lng, to.lng)}, sw = {Math.min(from.lat, to.lat), Math.min(from.lng, to.lng)};
		Map<String, Object> route = ContentServer.obj("bounds", ContentServer.obj("northeast", location(ne), "southwest", location(sw)),
				"copyrights", "Map data (c) local test data", "legs", List.of(leg), "overview_polyline", ContentServer.obj("points", polyline(points)),
				"summary", transit ? "" : from.name + " - " + to.name,
				"warnings", mode == 0 || mode == 1 ? List.of((mode == 0 ? "Walking" : "Bicycling") + " directions are in beta. Use caution.") : List.of(),
				"waypoint_order", List.of());
		return ContentServer.json(200, ContentServer.obj("routes", List.of(route), "status", "OK"));
	}

	private static Map<String, Object> step(double[] a, double[] b, int mode, String html) {
		int m = (int) Math.round(metres(a, b));
		int s = (int) Math.round(m / (SPEEDS[mode] / 3.6));
		return ContentServer.obj("distance", item(m, distanceText(m)), "duration", item(s, durationText(s)),
				"end_location", location(b), "html_instructions", html, "polyline", ContentServer.obj("points", polyline(List.of(a, b))),
				"start_location", location(a), "travel_mode", MODES.get(mode).toUpperCase(Locale.ROOT));
	}

	private static Place place(String text) throws IOException {
		if (text == null) return null;
		Matcher m = LAT_LNG.matcher(text);
		if (m.matches()) return new Place(text.trim(), text.trim(), Double.parseDouble(m.group(1)), Double.parseDouble(m.group(3)));
		for (String line : Files.readAllLines(new File(ContentServer.dataDir, "gazetteer.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|");
			if (f.length == 3 && f[0].trim().equalsIgnoreCase(text.trim())) {
				String[] ll = f[1].split(",");
				return new Place(f[0].trim(), f[2].trim(), Double.parseDouble(ll[0]), Double.parseDouble(ll[1]));
			}
		}
		return null;
	}

	private static String stop(Place p) {
		return "Stop near " + p.name;
	}

	/** Great-circle distance in metres. */
	private static double metres(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371009 * Math.asin(Math.sqrt(h));
	}

	private static String compass(double[] a, double[] b) {
		double la = Math.toRadians(a[0]), lb = Math.toRadians(b[0]), dLng = Math.toRadians(b[1] - a[1]);
		double bearing = Math.toDegrees(Math.atan2(Math.sin(dLng) * Math.cos(lb), Math.cos(la) * Math.sin(lb) - Math.sin(la) * Math.cos(lb) * Math.cos(dLng)));
		return COMPASS[(int) Math.round((bearing + 360) % 360 / 45) % 8];
	}

	/** Google's encoded polyline (1e5). */
	static String polyline(List<double[]> points) {
		StringBuilder sb = new StringBuilder();
		long lastLat = 0, lastLng = 0;
		for (double[] p : points) {
			long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
			for (long v : new long[] {lat - lastLat, lng - lastLng}) {
				v = v < 0 ? ~(v << 1) : v << 1;
				for (; v >= 0x20; v >>= 5) sb.append((char) ((0x20 | (v & 0x1f)) + 63));
				sb.append((char) (v + 63));
			}
			lastLat = lat;
			lastLng = lng;
		}
		return sb.toString();
	}

	private static String distanceText(int m) {
		return m < 1000 ? m + " m" : String.format(Locale.US, "%.1f km", m / 1000.0);
	}

	private static String durationText(int s) {
		int mins = Math.max(1, Math.round(s / 60f)), h = mins / 60;
		String rest = mins % 60 == 0 ? "" : (mins % 60) + (mins % 60 == 1 ? " min" : " mins");
		return h == 0 ? rest : h + (h == 1 ? " hour" : " hours") + (rest.isEmpty() ? "" : " " + rest);
	}

	private static long epoch(String s) {
		return s != null && s.matches("\\d{1,12}") ? Long.parseLong(s) : System.currentTimeMillis() / 1000;
	}

	private static Map<String, Object> time(long epoch) {
		SimpleDateFormat f = new SimpleDateFormat("h:mma", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone(TIME_ZONE));
		return ContentServer.obj("text", f.format(new Date(epoch * 1000)).toLowerCase(Locale.US), "time_zone", TIME_ZONE, "value", epoch);
	}

	private static Map<String, Object> item(int value, String text) {
		return ContentServer.obj("text", text, "value", value);
	}

	@SuppressWarnings("unchecked")
	private static int value(Object item) {
		return (Integer) ((Map<String, Object>) item).get("value");
	}

	private static Map<String, Object> location(double[] p) {
		return ContentServer.obj("lat", Math.round(p[0] * 1e7) / 1e7, "lng", Math.round(p[1] * 1e7) / 1e7);
	}

	private static Reply status(String status) {
		return ContentServer.json(200, ContentServer.obj("routes", List.of(), "status", status));
	}
}
