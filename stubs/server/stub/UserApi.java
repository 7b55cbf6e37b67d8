package stub;

import java.util.LinkedHashMap;
import java.util.Map;

/** The stand-in server's users: login, sessions and the user's card. */
public class UserApi {
	/** Card fields of a user row, sent as they are stored ("" when unset). */
	static final String[] CARD_FIELDS = { "id", "name", "jobCategory", "userCompanyName", "userCompanyAddress",
			"userMainProduct", "tel", "mobile", "msn", "qq", "userHeadPath", "fax", "weibo", "hangye", "email" };

	static void register() {
		StubServer.register("user_center_login", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				Map<String, Object> user = Store.first("user", "username", request.get("username"));
				if (user == null || !user.get("password").equals(request.get("password"))) {
					return "Fail";
				}
				String sessionId = request.get("loginJsessionid");
				if (!String.valueOf(user.get("id")).equals(Store.sessions.get(sessionId))) {
					sessionId = Store.openSession(String.valueOf(user.get("id")));
				}
				Map<String, Object> reply = new LinkedHashMap<String, Object>();
				reply.put("id", user.get("id"));
				reply.put("username", user.get("username"));
				reply.put("nickname", user.get("nickname"));
				reply.put("jsessionid", sessionId);
				reply.put("name", user.get("name"));
				return reply;
			}
		});
		StubServer.register("find_user_my_card", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				Map<String, Object> user = Store.findUser(request.get("userId"));
				return user == null ? "Fail" : card(user);
			}
		});
	}

	/** A user's card: the card fields and the latest post (message, createDate, isImage). */
	static Map<String, Object> card(Map<String, Object> user) {
		Map<String, Object> card = new LinkedHashMap<String, Object>();
		for (String field : CARD_FIELDS) {
			card.put(field, user.get(field));
		}
		Map<String, Object> latest = null;
		for (Map<String, Object> post : Store.where("weibo", "userId", user.get("id"))) {
			latest = post;
		}
		card.put("message", latest == null ? "" : latest.get("content"));
		card.put("createDate", latest == null ? "" : latest.get("createDate"));
		card.put("isImage", String.valueOf(latest != null && !"".equals(String.valueOf(latest.get("image")))
				&& latest.get("image") != null));
		return card;
	}
}
