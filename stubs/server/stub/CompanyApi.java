package stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The stand-in server's companies and divisions (provinces, cities, districts). */
public class CompanyApi {
	static void register() {
		StubServer.register("divisionParent", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				return divisions(Store.where("division", "level", "1"));
			}
		});
		StubServer.register("divisionChildren", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				return divisions(Store.where("division", "parentId", request.get("parentId")));
			}
		});
	}

	private static List<Map<String, Object>> divisions(List<Map<String, Object>> rows) {
		List<Map<String, Object>> reply = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : rows) {
			Map<String, Object> division = new LinkedHashMap<String, Object>();
			division.put("id", row.get("id"));
			division.put("name", row.get("name"));
			division.put("level", row.get("level"));
			reply.add(division);
		}
		return reply;
	}
}
