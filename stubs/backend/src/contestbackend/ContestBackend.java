// Stands in for the contest backend: the HTTPS server on 127.0.0.1:443 and the helpers tests use to start, reset and read it.
package contestbackend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The stand-in contest backend. It serves every host name of stubs/backend/hosts on 127.0.0.1:443 with a
 * self-signed certificate (made by keytool into target/ when missing), its state fresh from
 * stubs/backend/seed.json. Paths are relative to the working directory, or to -Dcontestbackend.dir.
 * <p>
 * Robolectric loads a copy of this class per sandbox, so the static helpers talk to the running server
 * over HTTPS (control paths under /__stub/) instead of touching its state directly.
 */
public final class ContestBackend {

	private static final String PASSWORD = "contestbackend";
	private static final Gson GSON = new Gson();
	private static final Object LOCK = new Object();

	// set only in the copy that runs the server
	private static HttpsServer server;
	private static Contest contest;
	private static Map<String, Integer> versionCodes;
	private static final List<String> reports = new ArrayList<>();
	private static final List<String> logLines = new ArrayList<>();
	private static final List<String> requests = new ArrayList<>();
	private static final List<String> failing = new ArrayList<>();
	private static final List<String> emptyOnce = new ArrayList<>();

	private ContestBackend() {
	}

	/** The address the hosts file gives the API host (127.0.0.1 unless the build was told otherwise). */
	private static String address() {
		try {
			return InetAddress.getByName("cycling-contest.example").getHostAddress();
		} catch (Exception e) {
			return "127.0.0.1";
		}
	}

	/** Starts the server unless one already answers on port 443 (e.g. started from another sandbox). */
	public static synchronized void start() {
		if (server != null || ping()) return;
		try {
			HttpsServer s = HttpsServer.create(new InetSocketAddress(address(), 443), 0);
			s.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
			s.createContext("/", ContestBackend::handle);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "contest-backend");
				t.setDaemon(true);
				return t;
			}));
			load();
			s.start();
			server = s;
		} catch (BindException e) {
			if (!ping()) throw new IllegalStateException("port 443 is taken by something other than the stand-in backend", e);
		} catch (Exception e) {
			throw new IllegalStateException("cannot start the stand-in backend", e);
		}
	}

	/** Back to the fresh seed: sessions, rides, friendships, … as in seed.json; crash reports and request log emptied. */
	public static void reset() {
		control("POST", "reset", "");
	}

	/** The crash report bodies (JSON) received on reports.example since the last reset. */
	public static List<String> getCrashReports() {
		return Arrays.asList(GSON.fromJson(control("GET", "reports", null), String[].class));
	}

	/** The log lines (JSON bodies) Utilities.sendLogMsgToServer posted to reports.example since the last reset. */
	public static List<String> getLogLines() {
		return Arrays.asList(GSON.fromJson(control("GET", "logs", null), String[].class));
	}

	/** The API calls received since the last reset, each as "&lt;name&gt; &lt;JSON body&gt;", e.g. "record {...}". */
	public static List<String> getRequests() {
		return Arrays.asList(GSON.fromJson(control("GET", "requests", null), String[].class));
	}

	/** Sets the latest version code getLatestVersion.php reports for a variant ("T" = Tirol) until the next reset. */
	public static void setLatestVersionCode(String variant, int code) {
		control("POST", "versionCodes", "{\"" + variant + "\":" + code + "}");
	}

	/** Starts over from the seed with these top-level entries replaced (e.g. {"weatherTool": {...}}) until the next reset. */
	public static void changeSeed(String json) {
		control("POST", "seed", json);
	}

	/** Requests whose path starts with one of these are answered with HTTP 500 until the next reset. */
	public static void failPaths(String... pathPrefixes) {
		control("POST", "fail", GSON.toJson(pathPrefixes));
	}

	/** The next request whose path starts with the prefix is answered with HTTP 200 and an empty body. */
	public static void answerEmptyOnce(String pathPrefix) {
		control("POST", "empty", pathPrefix);
	}

	/** Runs the stand-in on its own until the process is stopped. */
	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("contest backend stand-in listening on https://127.0.0.1:443");
		Thread.currentThread().join();
	}

	private static File file(String path) {
		return new File(System.getProperty("contestbackend.dir", "."), path);
	}

	private static void load() throws Exception {
		load(new JsonObject());
		reports.clear();
		logLines.clear();
		requests.clear();
		failing.clear();
		emptyOnce.clear();
	}

	private static void load(JsonObject changes) throws Exception {
		JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(file("stubs/backend/seed.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		changes.entrySet().forEach(e -> seed.add(e.getKey(), e.getValue()));
		contest = new Contest(seed.toString());
		versionCodes = contest.s.versionCodes;
	}

	private static void handle(HttpExchange ex) {
		String path = ex.getRequestURI().getPath(), type = "application/json; charset=utf-8";
		int status = 200;
		byte[] out;
		try {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			synchronized (LOCK) {
				if (!path.startsWith("/__stub/") && failing.stream().anyMatch(path::startsWith)) {
					status = 500;
					out = new byte[0];
				} else if (!path.startsWith("/__stub/") && emptyOnce.removeIf(path::startsWith)) {
					out = new byte[0];
				} else if (path.startsWith("/dashboard/api/")) {
					String name = path.substring("/dashboard/api/".length());
					requests.add(name + " " + body);
					String[] cookie = {token(ex.getRequestHeaders().get("Cookie"))};
					Object answer;
					try {
						answer = contest.call(name, json(body), cookie);
					} catch (RuntimeException e) {
						e.printStackTrace();
						answer = Contest.fail(null, "Stand-in backend error: " + e);
					}
					if (cookie[0] != null) ex.getResponseHeaders().add("Set-Cookie", "fw_login=" + cookie[0] + "; Path=/");
					out = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
				} else if (path.equals("/Projects/Fahrradwettbewerb/getLatestVersion.php")) {
					out = GSON.toJson(Contest.map("latestVersionCodes", versionCodes)).getBytes(StandardCharsets.UTF_8);
				} else if (path.equals("/Projects/Fahrradwettbewerb/acraReceiver.php")) {
					reports.add(body);
					out = "OK".getBytes(StandardCharsets.UTF_8);
					type = "text/plain";
				} else if (path.equals("/Projects/Fahrradwettbewerb/logReceiver.php")) {
					logLines.add(body);
					out = "OK".getBytes(StandardCharsets.UTF_8);
					type = "text/plain";
				} else if (path.matches("/img/[\\w.-]+\\.png")) {
					out = Assets.png(path.substring(5, path.length() - 4));
					type = "image/png";
				} else if (path.matches("/poi/\\d+/\\d+/(route|pois)\\.json")) {
					String[] p = path.split("/");
					Contest.Route route = contest.s.poiChallenges.stream().filter(c -> c.id == Integer.parseInt(p[2])).flatMap(c -> c.routes.stream())
							.filter(r -> r.id == Integer.parseInt(p[3])).findFirst().orElse(null);
					status = route == null ? 404 : 200;
					out = route == null ? new byte[0] : GSON.toJson(Assets.geoJson(route, p[4].startsWith("pois"))).getBytes(StandardCharsets.UTF_8);
					type = "application/geo+json";
				} else if (path.equals("/dashboard/app/register") && ex.getRequestMethod().equals("POST")) {
					Map<String, String> form = form(body);
					String token = contest.register(form);
					out = token == null ? Assets.registerPage("Dieser Benutzername ist leer oder schon vergeben.") : Assets.registered(form.get("username").trim(), token);
					type = "text/html; charset=utf-8";
				} else if (path.equals("/dashboard/app/register")) {
					out = Assets.registerPage(null);
					type = "text/html; charset=utf-8";
				} else if (path.startsWith("/web/") || path.startsWith("/dashboard/")) {
					out = Assets.page(path);
					type = "text/html; charset=utf-8";
				} else if (path.equals("/__stub/ping")) {
					out = "contestbackend".getBytes(StandardCharsets.UTF_8);
				} else if (path.equals("/__stub/reset")) {
					load();
					out = "{}".getBytes(StandardCharsets.UTF_8);
				} else if (path.equals("/__stub/reports") || path.equals("/__stub/requests") || path.equals("/__stub/logs")) {
					out = GSON.toJson(path.endsWith("reports") ? reports : path.endsWith("logs") ? logLines : requests).getBytes(StandardCharsets.UTF_8);
				} else if (path.equals("/__stub/seed")) {
					load(json(body));
					out = "{}".getBytes(StandardCharsets.UTF_8);
				} else if (path.equals("/__stub/empty")) {
					emptyOnce.add(body);
					out = "{}".getBytes(StandardCharsets.UTF_8);
				} else if (path.equals("/__stub/fail")) {
					failing.addAll(Arrays.asList(GSON.fromJson(body, String[].class)));
					out = "{}".getBytes(StandardCharsets.UTF_8);
				} else if (path.equals("/__stub/versionCodes")) {
					for (Map.Entry<String, JsonElement> e : json(body).entrySet()) versionCodes.put(e.getKey(), e.getValue().getAsInt());
					out = "{}".getBytes(StandardCharsets.UTF_8);
				} else {
					status = 404;
					out = new byte[0];
				}
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	/** The request body as a JSON object whatever the Content-Type; empty when it is none. */
	private static JsonObject json(String body) {
		try {
			JsonElement e = JsonParser.parseString(body);
			return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
		} catch (RuntimeException e) {
			return new JsonObject();
		}
	}

	/** A form-encoded body as name → value. */
	private static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		return form;
	}

	/** The fw_login value of the Cookie headers; null when missing, empty or "null". */
	private static String token(List<String> headers) {
		for (String h : headers == null ? new ArrayList<String>() : headers) {
			for (String part : h.split("[;,]")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("fw_login")) {
					String v = kv[1].replace("\"", "").trim();
					return v.isEmpty() || v.equals("null") ? null : v;
				}
			}
		}
		return null;
	}

	/** The server's SSL context; the key store is made by keytool when missing or older than the hosts file. */
	private static SSLContext serverContext() throws Exception {
		File ks = file("target/contest-backend.p12"), hosts = file("stubs/backend/hosts");
		if (!ks.exists() || ks.lastModified() < hosts.lastModified()) {
			ks.delete();
			ks.getParentFile().mkdirs();
			StringBuilder san = new StringBuilder("dns:localhost,ip:127.0.0.1");
			for (String line : Files.readAllLines(hosts.toPath())) {
				String[] f = line.trim().split("\\s+");
				for (int k = 1; k < f.length && !f[0].startsWith("#"); k++) san.append(",dns:").append(f[k]);
			}
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "contestbackend",
					"-keyalg", "RSA", "-keysize", "2048", "-validity", "36500", "-dname", "CN=cycling-contest.example", "-ext", "SAN=" + san,
					"-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
			if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
		}
		KeyStore store = KeyStore.getInstance("PKCS12", "SUN");
		try (InputStream in = new FileInputStream(ks)) {
			store.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(store, PASSWORD.toCharArray());
		SSLContext c = SSLContext.getInstance("TLS", "SunJSSE");
		c.init(kmf.getKeyManagers(), null, null);
		return c;
	}

	private static boolean ping() {
		try {
			return "contestbackend".equals(control("GET", "ping", null));
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** A control request to the running server (whichever copy of this class started it), trusting its certificate. */
	private static String control(String method, String path, String body) {
		try {
			SSLContext c = SSLContext.getInstance("TLS", "SunJSSE");
			c.init(null, new TrustManager[] {new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}
				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			}}, null);
			HttpsURLConnection con = (HttpsURLConnection) new URL("https://" + address() + "/__stub/" + path).openConnection();
			con.setSSLSocketFactory(c.getSocketFactory());
			con.setHostnameVerifier((host, session) -> true);
			con.setConnectTimeout(3000);
			con.setReadTimeout(30000);
			con.setRequestMethod(method);
			if (body != null) {
				con.setDoOutput(true);
				try (OutputStream os = con.getOutputStream()) {
					os.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			try (InputStream in = con.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			throw new IllegalStateException("stand-in backend control call '" + path + "' failed", e);
		}
	}
}
