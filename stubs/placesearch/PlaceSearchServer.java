/*
 * Stand-in for the place-search web service that DayTrackerService.getNearbyPlace asks (its
 * GOOGLE_MAP_PLACE URL), which cannot be reached here. It answers a query's location=LAT,LNG and
 * radius=METRES with the places of a data file (one a line: name, vicinity, latitude, longitude,
 * tab-separated) that lie within that radius, nearest first, each as a <result> with <name>,
 * <vicinity> and <geometry><location><lat>/<lng>, the XML shape that getXMLData reads.
 * Start: java stubs/placesearch/PlaceSearchServer.java [port] [data file]; then point the app's
 * "Place_Search_URL" setting in DayTracker_PREF at it (see README).
 */
package placesearch;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaceSearchServer {
	public static final String PLACES = "stubs/placesearch/places.txt";
	private static final double EARTH_RADIUS = 6371000;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
		HttpServer server = start(port, Paths.get(args.length > 1 ? args[1] : PLACES));
		System.out.println("Place search on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	/** Serves the places of the data file on 127.0.0.1:port (0 picks a free port). */
	public static HttpServer start(int port, Path places) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			byte[] body = answer(exchange.getRequestURI().getRawQuery(), places).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	static String answer(String query, Path places) throws IOException {
		Map<String, String> params = new HashMap<>();
		for (String pair : (query == null ? "" : query).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String[] location = params.getOrDefault("location", "").split(",");
		if (location.length != 2)
			return "<PlaceSearchResponse><status>INVALID_REQUEST</status></PlaceSearchResponse>";
		double lat = Double.parseDouble(location[0]);
		double lng = Double.parseDouble(location[1]);
		double radius = Double.parseDouble(params.getOrDefault("radius", "500"));

		List<String[]> found = new ArrayList<>();
		for (String line : Files.readAllLines(places, StandardCharsets.UTF_8)) {
			String[] place = line.split("\t");
			if (place.length == 4 && distance(lat, lng, Double.parseDouble(place[2]), Double.parseDouble(place[3])) <= radius)
				found.add(place);
		}
		found.sort(Comparator.comparingDouble(p -> distance(lat, lng, Double.parseDouble(p[2]), Double.parseDouble(p[3]))));

		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PlaceSearchResponse>\n");
		xml.append("<status>").append(found.isEmpty() ? "ZERO_RESULTS" : "OK").append("</status>\n");
		for (String[] place : found) {
			xml.append("<result><name>").append(escape(place[0])).append("</name><vicinity>").append(escape(place[1]))
					.append("</vicinity><geometry><location><lat>").append(place[2]).append("</lat><lng>")
					.append(place[3]).append("</lng></location></geometry></result>\n");
		}
		return xml.append("</PlaceSearchResponse>\n").toString();
	}

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
