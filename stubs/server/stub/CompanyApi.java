package stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The stand-in server's companies and divisions (provinces, cities, districts). */
public class CompanyApi {
	/** Companies per page of the lists and searches. */
	static final int PAGE_SIZE = 5;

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
		StubServer.register("get_company_category_list", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				List<Map<String, Object>> reply = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> row : Store.where("companyCategory", "parentId", request.get("categoryId"))) {
					Map<String, Object> category = new LinkedHashMap<String, Object>();
					category.put("id", row.get("id"));
					category.put("name", row.get("name"));
					category.put("floorPoster", row.get("floorPoster"));
					reply.add(category);
				}
				return reply;
			}
		});
		// The category list (condition.categoryId) with the region filter, and the filter form's
		// name / main product: an empty or absent condition does not filter.
		StubServer.register("company_list", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> row : Store.table("company")) {
					if (matches(row, "categoryId", request.get("condition.categoryId"), false)
							&& matches(row, "provinceId", request.get("condition.divisionPrId"), false)
							&& matches(row, "cityId", request.get("condition.divisionCId"), false)
							&& matches(row, "areaId", request.get("condition.divisionAId"), false)
							&& matches(row, "companyName", request.get("condition.name"), true)
							&& matches(row, "mainProduct", request.get("mainProduct"), true)) {
						rows.add(row);
					}
				}
				return page(rows, request.getInt("pageNo", 1));
			}
		});
		StubServer.register("company_list_top", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				return page(Store.where("company", "categoryId", request.get("condition.categoryId")), 1);
			}
		});
		// Keyword searches: pageNo is the page wanted (1-based); pageNow is the number of pages
		// the caller already has, and the rows carry the number of the page returned.
		StubServer.register("search_by_company_name", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				return page(search("companyName", request.get("keyWord")), request.getInt("pageNo", 1));
			}
		});
		StubServer.register("search_by_company_name_keyword", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				return page(search("companyName", request.get("keyWord")), request.getInt("pageNow", 0) + 1);
			}
		});
		StubServer.register("search_by_mainproduct_name_keyword", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				int pageNo = request.params.containsKey("pageNo") ? request.getInt("pageNo", 1)
						: request.getInt("pageNow", 0) + 1;
				return page(search("mainProduct", request.get("keyWord")), pageNo);
			}
		});
		StubServer.register("CompanyDetail", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				Map<String, Object> row = Store.first("company", "id", request.get("id"));
				if (row == null) {
					return "";
				}
				Map<String, Object> detail = new LinkedHashMap<String, Object>();
				detail.put("id", row.get("id"));
				detail.put("name", row.get("companyName"));
				for (String field : new String[] { "detailAddress", "mainProduct", "fax", "intro", "mob", "tel", "website" }) {
					detail.put(field, row.get(field));
				}
				detail.put("division", division(row));
				detail.put("la", "".equals(row.get("latitude")) ? "0" : row.get("latitude"));
				detail.put("lo", "".equals(row.get("longtitude")) ? "0" : row.get("longtitude"));
				detail.put("linkman", row.get("linkman"));
				for (String field : new String[] { "approve1", "approve2", "approve3" }) {
					detail.put(field, row.get(field));
				}
				return detail;
			}
		});
		StubServer.register("addRectify", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				Map<String, Object> rectify = new LinkedHashMap<String, Object>();
				rectify.put("message", request.get("message"));
				Store.insert("rectify", rectify);
				return "Success";
			}
		});
	}

	private static boolean matches(Map<String, Object> row, String field, String condition, boolean contains) {
		if (condition.trim().isEmpty() || "null".equals(condition)) {
			return true;
		}
		String value = String.valueOf(row.get(field));
		return contains ? value.contains(condition) : value.equals(condition);
	}

	private static List<Map<String, Object>> search(String field, String keyWord) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : Store.table("company")) {
			if (String.valueOf(row.get(field)).contains(keyWord)) {
				rows.add(row);
			}
		}
		return rows;
	}

	/** One page of company rows as the lists parse them; every row carries pageCount and pageNow. */
	private static List<Map<String, Object>> page(List<Map<String, Object>> rows, int pageNo) {
		List<Map<String, Object>> reply = new ArrayList<Map<String, Object>>();
		String pageCount = String.valueOf(Store.pageCount(rows.size(), PAGE_SIZE));
		for (Map<String, Object> row : Store.page(rows, pageNo, PAGE_SIZE)) {
			Map<String, Object> company = new LinkedHashMap<String, Object>();
			company.put("id", row.get("id"));
			company.put("companyName", row.get("companyName"));
			company.put("mainProduct", row.get("mainProduct"));
			company.put("division", division(row));
			company.put("longtitude", row.get("longtitude"));
			company.put("latitude", row.get("latitude"));
			company.put("detailAddress", row.get("detailAddress"));
			company.put("pageCount", pageCount);
			company.put("pageNow", String.valueOf(pageNo));
			for (String field : new String[] { "approve1", "approve2", "approve3" }) {
				company.put(field, Integer.valueOf(String.valueOf(row.get(field))));
			}
			reply.add(company);
		}
		return reply;
	}

	/** The company's region as "省市区" from its division ids. */
	private static String division(Map<String, Object> row) {
		StringBuilder name = new StringBuilder();
		for (String field : new String[] { "provinceId", "cityId", "areaId" }) {
			Map<String, Object> division = Store.first("division", "id", row.get(field));
			if (division != null) {
				name.append(division.get("name"));
			}
		}
		return name.toString();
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
