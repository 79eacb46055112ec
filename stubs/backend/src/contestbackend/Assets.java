// Stands in for the contest backend: the images, GeoJSON files and web pages whose URLs it hands out.
package contestbackend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** Small generated files: PNG images by name, the POI challenges' GeoJSON, plain web pages. */
final class Assets {

	private Assets() {
	}

	/**
	 * A PNG whose colour follows from the name: a disc on a transparent square, or a filled
	 * rectangle when the name ends in -WxH (e.g. banner-320x50).
	 */
	static byte[] png(String name) throws IOException {
		Matcher m = Pattern.compile("-(\\d+)x(\\d+)$").matcher(name);
		boolean sized = m.find();
		int w = sized ? Integer.parseInt(m.group(1)) : 64, h = sized ? Integer.parseInt(m.group(2)) : 64;
		// mixed, so that names differing in one letter (pin-on, pin-off) get clearly different colours
		int hash = name.hashCode() * 0x9E3779B1;
		int rgb = (hash ^ hash >>> 16) & 0xbfbfbf | 0x202020;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
			for (int y = 0; y < h; y++) {
				z.write(0);
				for (int x = 0; x < w; x++) {
					double dx = x - w / 2.0 + 0.5, dy = y - h / 2.0 + 0.5;
					boolean in = w != h || dx * dx + dy * dy <= w * w / 4.0;
					z.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb, (byte) (in ? 255 : 0)});
				}
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(ihdr);
		d.writeInt(w);
		d.writeInt(h);
		d.write(new byte[] {8, 6, 0, 0, 0});
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeInt(data.length);
		out.write(t);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	/**
	 * GeoJSON of a route: its POIs as Point features (properties id, name, type, value, num) or the route
	 * line through them (properties id, name, distance in km). Coordinates are [lon, lat].
	 */
	static Map<String, Object> geoJson(Contest.Route r, boolean pois) {
		List<Object> features = new ArrayList<>(), line = new ArrayList<>();
		double km = 0;
		for (int k = 0; k < r.pois.size(); k++) {
			Contest.Poi p = r.pois.get(k);
			line.add(new double[] {p.lon, p.lat});
			if (k > 0) km += distance(r.pois.get(k - 1), p);
			features.add(feature(Contest.map("id", p.id(), "name", p.name, "type", p.type, "value", p.value, "num", k + 1),
					Contest.map("type", "Point", "coordinates", new double[] {p.lon, p.lat})));
		}
		if (!pois) {
			features = new ArrayList<>();
			features.add(feature(Contest.map("id", r.id, "name", r.name, "distance", Contest.r2(km)), Contest.map("type", "LineString", "coordinates", line)));
		}
		return Contest.map("type", "FeatureCollection", "features", features);
	}

	private static Map<String, Object> feature(Map<String, Object> properties, Map<String, Object> geometry) {
		return Contest.map("type", "Feature", "properties", properties, "geometry", geometry);
	}

	/** Great-circle distance in km. */
	private static double distance(Contest.Poi a, Contest.Poi b) {
		double dLat = Math.toRadians(b.lat - a.lat), dLon = Math.toRadians(b.lon - a.lon);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	static byte[] page(String path) {
		return html("<p>" + path.replace("<", "&lt;") + "</p>");
	}

	/** The sign-up form (POSTed back to the same path), with an error line above it when error is set. */
	static byte[] registerPage(String error) {
		StringBuilder form = new StringBuilder(error == null ? "" : "<p>" + error + "</p>").append("<form method=\"post\">");
		for (String field : new String[] {"username", "password", "vorname", "nachname", "email", "ort"}) {
			form.append("<p><input name=\"").append(field).append("\" placeholder=\"").append(field).append("\"></p>");
		}
		return html(form.append("<button>Registrieren</button></form>").toString());
	}

	/** After a sign-up: the page hands the new user's name and login cookie to the app's JS bridge. */
	static byte[] registered(String username, String token) {
		return html("<p>Willkommen!</p><script>Android.closeWebViewAfterRegistration(\"" + username + "\", \"" + token + "\");</script>");
	}

	private static byte[] html(String body) {
		return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Fahrradwettbewerb Tirol</title></head>"
				+ "<body><h1>Fahrradwettbewerb Tirol</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
	}
}
