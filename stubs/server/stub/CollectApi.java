package stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server's collections: each user's folders (table "collectType": id, userId, name)
 * and the companies saved in them (table "collect": id, collectTypeId, companyId, and the company's
 * fields under the names of COMPANY_FIELDS, as the folder listing sends them).
 */
public class CollectApi {
	/** The company fields of a collect, as Find_Collect_Type_By_UserId sends them ("" when unset). */
	static final String[] COMPANY_FIELDS = { "company_name", "company_detailaddress", "company_detail_mainproduct",
			"company_detail_fax", "company_detail_intro", "company_detail_mob", "company_detail_tel",
			"company_detail_website", "company_division", "company_latitude", "company_longitude", "linkman",
			"company_distance", "approve1", "approve2", "approve3" };

	static void register() {
		StubServer.register("Find_Collect_Type_Count_By_UserId", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				return String.valueOf(Store.where("collectType", "userId", request.get("userId")).size());
			}
		});
		StubServer.register("Find_Collect_Type_By_UserId", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				List<Map<String, Object>> reply = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> type : Store.where("collectType", "userId", request.get("userId"))) {
					List<Map<String, Object>> collects = new ArrayList<Map<String, Object>>();
					for (Map<String, Object> collect : Store.where("collect", "collectTypeId", type.get("id"))) {
						Map<String, Object> company = new LinkedHashMap<String, Object>();
						company.put("company_id", collect.get("companyId"));
						for (String field : COMPANY_FIELDS) {
							company.put(field, collect.get(field));
						}
						collects.add(company);
					}
					Map<String, Object> folder = new LinkedHashMap<String, Object>();
					folder.put("name", type.get("name"));
					folder.put("collects", collects);
					reply.add(folder);
				}
				return reply;
			}
		});
		StubServer.register("User_Collect_Add_CollectType", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				String userId = request.get("userId");
				String name = request.get("collectTpyeName");
				if (Store.findUser(userId) == null || name.trim().isEmpty()) {
					return "Fail";
				}
				for (Map<String, Object> type : Store.where("collectType", "userId", userId)) {
					if (name.equals(type.get("name"))) {
						return "Fail";
					}
				}
				Map<String, Object> type = new LinkedHashMap<String, Object>();
				type.put("userId", userId);
				type.put("name", name);
				return String.valueOf(Store.insert("collectType", type).get("id"));
			}
		});
	}
}
