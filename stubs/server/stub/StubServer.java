package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's HTTP server (not the real one): a small in-memory server that does the
 * work of every interface the app calls. It routes by the app's own config.properties (path ->
 * key), reads raw UTF-8 "k=v&k=v" forms and queries (the app does not URL-encode) and answers
 * bare bodies. Seed data comes from stubs/server/seed.txt; uploaded and seeded files are served
 * by their path.
 */
public class StubServer {
	/** One interface of the server: answers a request with the reply body. */
	public interface Api {
		Object handle(Request request) throws Exception;
	}

	/** A request: its key, parameters (query and form), session and raw body. */
	public static class Request {
		public String key;
		public Map<String, String> params = new HashMap<String, String>();
		public String sessionId;
		public byte[] body;
		public String contentType;

		public String get(String name) {
			String value = params.get(name);
			return value == null ? "" : value;
		}

		public int getInt(String name, int def) {
			try {
				return Integer.parseInt(get(name).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		/** The logged-in user of this request's session, or null. */
		public Map<String, Object> user() {
			String userId = sessionId == null ? null : Store.sessions.get(sessionId);
			return userId == null ? null : Store.findUser(userId);
		}
	}

	private static final Map<String, Api> apis = new ConcurrentHashMap<String, Api>();
	private static final Map<String, String> pathToKey = new HashMap<String, String>();
	private static Properties config;
	private static HttpServer server;

	public static void register(String key, Api api) {
		apis.put(key, api);
	}

	/** The interface registered for a key (tests wrap it to see the requests). */
	public static Api api(String key) {
		return apis.get(key);
	}

	/** Value of a key in the app's config.properties. */
	public static synchronized String config(String key) {
		if (config == null) {
			config = new Properties();
			try (InputStream in = new java.io.FileInputStream("src/main/resources/config.properties")) {
				config.load(in);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return config.getProperty(key);
	}

	/** Starts the server on the configured port (once), with the seed data loaded. */
	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		config("url");
		for (String key : config.stringPropertyNames()) {
			if (!"url".equals(key)) {
				pathToKey.put("/" + config.getProperty(key), key);
			}
		}
		Store.reset();
		AppApi.register();
		NewsApi.register();
		CompanyApi.register();
		CollectApi.register();
		UserApi.register();
		WeiboApi.register();
		CardApi.register();
		URI uri = new URI(config("url"));
		server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 50);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) {
				serve(exchange);
			}
		});
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
	}

	private static void serve(HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getRawPath();
			Request request = new Request();
			request.body = readAll(exchange.getRequestBody());
			request.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			parseParams(exchange.getRequestURI().getRawQuery(), request.params);
			if (request.contentType == null || !request.contentType.startsWith("multipart/")) {
				parseParams(new String(request.body, StandardCharsets.UTF_8), request.params);
			}
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			if (cookie != null) {
				for (String part : cookie.split(";")) {
					part = part.trim();
					if (part.startsWith("JSESSIONID=")) {
						request.sessionId = part.substring("JSESSIONID=".length());
					}
				}
			}
			String key = pathToKey.get(path);
			Api api = key == null ? apis.get(path) : apis.get(key);
			if (api != null) {
				request.key = key;
				Object reply = api.handle(request);
				send(exchange, 200, reply instanceof byte[] ? (byte[]) reply
						: (reply instanceof String ? (String) reply : Json.write(reply)).getBytes(StandardCharsets.UTF_8),
						"text/plain;charset=UTF-8");
				return;
			}
			byte[] file = Store.file(path.substring(1));
			if (file != null) {
				sendFile(exchange, file);
			} else {
				send(exchange, 404, new byte[0], "text/plain");
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
			} catch (Exception ignored) {
			}
		}
	}

	/** Sends a file, honouring a "Range: bytes=a-b" request. */
	private static void sendFile(HttpExchange exchange, byte[] file) throws Exception {
		String range = exchange.getRequestHeaders().getFirst("Range");
		String type = exchange.getRequestURI().getPath().endsWith(".apk")
				? "application/vnd.android.package-archive" : "image/png";
		// Only the "bytes=a-b" and "bytes=a-" forms are read here. HTTP also defines the suffix
		// form "bytes=-n" (the last n bytes) and lists of several ranges, and this method does not
		// take those forms.
		if (range != null && range.startsWith("bytes=")) {
			String[] bounds = range.substring(6).split("-", -1);
			int start = Integer.parseInt(bounds[0]);
			int end = bounds[1].isEmpty() ? file.length - 1 : Math.min(Integer.parseInt(bounds[1]), file.length - 1);
			byte[] part = java.util.Arrays.copyOfRange(file, start, end + 1);
			exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + file.length);
			send(exchange, 206, part, type);
		} else {
			send(exchange, 200, file, type);
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body, String type) throws Exception {
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	static void parseParams(String raw, Map<String, String> params) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** Reads a file under stubs/server/, or null. */
	static byte[] dataFile(String name) {
		try {
			File file = new File("stubs/server/" + name);
			return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		} catch (Exception e) {
			return null;
		}
	}
}
