package stub;

import java.util.LinkedHashMap;
import java.util.Map;

/** The stand-in server's version record and apk download. */
public class AppApi {
	static void register() {
		StubServer.register("lastedVersionByCategory", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				Map<String, Object> version = Store.first("version", "versionName", request.get("versionName"));
				Map<String, Object> reply = new LinkedHashMap<String, Object>();
				reply.put("version", version.get("version"));
				reply.put("name", version.get("name"));
				return reply;
			}
		});
	}

	/** The apk of a release named in the version record, or null. */
	static byte[] apk(String name) {
		if (Store.first("version", "name", name) == null) {
			return null;
		}
		// Filler bytes here; the real server sends the release's actual apk.
		byte[] apk = new byte[200 * 1024];
		for (int i = 0; i < apk.length; i++) {
			apk[i] = (byte) (i * 31 + i / 7);
		}
		return apk;
	}
}
