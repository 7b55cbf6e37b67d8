package stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The stand-in server's in-memory store: tables of rows (seeded from stubs/server/seed.txt, whose
 * lines read "table|key=value|key=value"), sessions and uploaded files. Tests read it directly.
 */
public class Store {
	public static final Map<String, List<Map<String, Object>>> tables = new ConcurrentHashMap<String, List<Map<String, Object>>>();
	/** Session id -> user id. */
	public static final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	/** Uploaded files by path relative to the server's url. */
	public static final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

	public static synchronized void reset() {
		tables.clear();
		sessions.clear();
		files.clear();
		byte[] seed = StubServer.dataFile("seed.txt");
		for (String line : new String(seed, StandardCharsets.UTF_8).split("\n")) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] parts = line.split("\\|");
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			for (int i = 1; i < parts.length; i++) {
				int eq = parts[i].indexOf('=');
				row.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
			}
			table(parts[0]).add(row);
		}
	}

	public static List<Map<String, Object>> table(String name) {
		List<Map<String, Object>> rows = tables.get(name);
		if (rows == null) {
			rows = new CopyOnWriteArrayList<Map<String, Object>>();
			tables.put(name, rows);
		}
		return rows;
	}

	/** Rows of a table whose field equals the value (compared as text). */
	public static List<Map<String, Object>> where(String table, String field, Object value) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : table(table)) {
			if (String.valueOf(row.get(field)).equals(String.valueOf(value))) {
				result.add(row);
			}
		}
		return result;
	}

	public static Map<String, Object> first(String table, String field, Object value) {
		List<Map<String, Object>> rows = where(table, field, value);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** Adds a row with the next free numeric id and returns it. */
	public static synchronized Map<String, Object> insert(String table, Map<String, Object> row) {
		int max = 0;
		for (Map<String, Object> r : table(table)) {
			try {
				max = Math.max(max, Integer.parseInt(String.valueOf(r.get("id"))));
			} catch (NumberFormatException ignored) {
			}
		}
		row.put("id", String.valueOf(max + 1));
		table(table).add(row);
		return row;
	}

	public static Map<String, Object> findUser(String id) {
		return first("user", "id", id);
	}

	/** Opens a session for a user and returns its id. */
	public static String openSession(String userId) {
		String sessionId = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sessionId, userId);
		return sessionId;
	}

	/** A file by path: an uploaded one, or one under stubs/server/files/. */
	public static byte[] file(String path) {
		byte[] file = files.get(path);
		if (file == null && path.startsWith("AppDownload/")) {
			return AppApi.apk(path.substring("AppDownload/".length()));
		}
		return file != null ? file : StubServer.dataFile("files/" + path);
	}

	/** One page (1-based) of rows. */
	public static <T> List<T> page(List<T> rows, int pageNow, int pageSize) {
		int from = Math.max(0, (pageNow - 1) * pageSize);
		return new ArrayList<T>(rows.subList(Math.min(from, rows.size()), Math.min(from + pageSize, rows.size())));
	}

	public static int pageCount(int total, int pageSize) {
		return Math.max(1, (total + pageSize - 1) / pageSize);
	}
}
