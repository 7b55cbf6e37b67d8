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
		StubServer.register("Find_Collect_Type_Id_By_Name", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				Map<String, Object> type = folder(request.get("userId"), request.get("collectTpyeName"));
				return type == null ? "Fail" : String.valueOf(type.get("id"));
			}
		});
		// The collect keeps a copy of the company's fields, which the login sync sends back.
		StubServer.register("User_Collect_Add_Collect", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				Map<String, Object> type = Store.first("collectType", "id", request.get("collectTpyeId"));
				Map<String, Object> company = Store.first("company", "id", request.get("companyId"));
				if (type == null || company == null) {
					return "Fail";
				}
				Map<String, Object> collect = new LinkedHashMap<String, Object>();
				collect.put("collectTypeId", type.get("id"));
				collect.put("companyId", company.get("id"));
				// The company's field for each of COMPANY_FIELDS: the division is named from its ids,
				// the distance is the phone's to know (""), and no position is "0" as in CompanyDetail.
				String[] from = { "companyName", "detailAddress", "mainProduct", "fax", "intro", "mob", "tel", "website",
						null, "latitude", "longtitude", "linkman", null, "approve1", "approve2", "approve3" };
				for (int i = 0; i < COMPANY_FIELDS.length; i++) {
					collect.put(COMPANY_FIELDS[i], from[i] == null ? "" : company.get(from[i]));
				}
				collect.put("company_division", division(company));
				for (String field : new String[] { "company_latitude", "company_longitude" }) {
					if ("".equals(collect.get(field))) {
						collect.put(field, "0");
					}
				}
				Store.insert("collect", collect);
				return "Success";
			}
		});
		// Removes the user's collects of the company by its name, in every folder.
		StubServer.register("Delete_Collect_By_UserId", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				if (Store.findUser(request.get("userId")) == null) {
					return "Fail";
				}
				for (Map<String, Object> type : Store.where("collectType", "userId", request.get("userId"))) {
					for (Map<String, Object> collect : Store.where("collect", "collectTypeId", type.get("id"))) {
						if (request.get("companyName").equals(collect.get("company_name"))) {
							Store.table("collect").remove(collect);
						}
					}
				}
				return "Success";
			}
		});
		StubServer.register("Delete_Collect_Type_By_UserId", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				Map<String, Object> type = folder(request.get("userId"), request.get("collectTpyeName"));
				if (type == null) {
					return "Fail";
				}
				Store.table("collect").removeAll(Store.where("collect", "collectTypeId", type.get("id")));
				Store.table("collectType").remove(type);
				return "Success";
			}
		});
		StubServer.register("Update_Collect_Type_By_UserId", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				Map<String, Object> type = folder(request.get("userId"), request.get("collectTpyeName"));
				String name = request.get("newCollectTpyeName");
				if (type == null || name.trim().isEmpty() || folder(request.get("userId"), name) != null) {
					return "Fail";
				}
				type.put("name", name);
				return "Success";
			}
		});
	}

	/** The user's folder of that name, or null. */
	private static Map<String, Object> folder(String userId, String name) {
		for (Map<String, Object> type : Store.where("collectType", "userId", userId)) {
			if (name.equals(type.get("name"))) {
				return type;
			}
		}
		return null;
	}

	/** The company's region as "省市区" from its division ids (as CompanyDetail sends it). */
	private static String division(Map<String, Object> company) {
		StringBuilder name = new StringBuilder();
		for (String field : new String[] { "provinceId", "cityId", "areaId" }) {
			Map<String, Object> division = Store.first("division", "id", company.get(field));
			if (division != null) {
				name.append(division.get("name"));
			}
		}
		return name.toString();
	}
}
