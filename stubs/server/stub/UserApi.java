package stub;

import java.util.LinkedHashMap;
import java.util.Map;

/** The stand-in server's users: login, sessions and the user's card. */
public class UserApi {
	/** Card fields of a user row, sent as they are stored ("" when unset). */
	static final String[] CARD_FIELDS = { "id", "name", "jobCategory", "userCompanyName", "userCompanyAddress",
			"userMainProduct", "tel", "mobile", "msn", "qq", "userHeadPath", "fax", "weibo", "hangye", "email" };
	/** The further fields the user centre's profile screens show (find_user_my_card only). */
	static final String[] PROFILE_FIELDS = { "username", "gender", "birth", "jobLevel", "province", "city", "nature" };
	/** The fields the profile screens may change (user_update_info). */
	static final String[] EDITABLE_FIELDS = { "name", "gender", "birth", "jobLevel", "jobCategory", "userCompanyName",
			"userMainProduct", "userCompanyAddress", "province", "city", "hangye", "nature", "tel", "fax", "mobile",
			"email", "qq", "msn" };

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
				if (user == null) {
					return "Fail";
				}
				Map<String, Object> card = card(user);
				for (String field : PROFILE_FIELDS) {
					card.put(field, user.get(field));
				}
				return card;
			}
		});
		StubServer.register("user_add", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				String username = request.get("username");
				if (username.trim().isEmpty() || request.get("password").isEmpty()) {
					return "用户名或密码不能为空";
				}
				if (!request.get("password").equals(request.get("confirmPassword"))) {
					return "两次输入的密码不一致";
				}
				if (Store.first("user", "username", username) != null) {
					return "该用户名已被注册";
				}
				Map<String, Object> user = new LinkedHashMap<String, Object>();
				user.put("username", username);
				user.put("password", request.get("password"));
				user.put("nickname", request.get("name"));
				user.put("name", request.get("name"));
				user.put("gender", request.get("gender"));
				Store.insert("user", user);
				Map<String, Object> reply = new LinkedHashMap<String, Object>();
				for (String field : new String[] { "id", "username", "nickname", "gender" }) {
					reply.put(field, user.get(field));
				}
				reply.put("jsessionid", Store.openSession(String.valueOf(user.get("id"))));
				reply.put("name", user.get("name"));
				return reply;
			}
		});
		StubServer.register("user_center_logout", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				if (request.sessionId == null || Store.sessions.remove(request.sessionId) == null) {
					return "Fail";
				}
				return "Success";
			}
		});
		StubServer.register("user_update_password", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				Map<String, Object> user = request.user();
				if (user == null || !String.valueOf(user.get("password")).equals(request.get("oldPassword"))
						|| request.get("newPassword").isEmpty()) {
					return "";
				}
				user.put("password", request.get("newPassword"));
				return "Success";
			}
		});
		// The profile screens' save: every editable field sent is stored on the session's user.
		StubServer.register("user_update_info", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				Map<String, Object> user = request.user();
				if (user == null) {
					return "";
				}
				for (String field : EDITABLE_FIELDS) {
					if (request.params.containsKey(field)) {
						user.put(field, request.get(field));
					}
				}
				return "Success";
			}
		});
		StubServer.register("user_bind_elderen", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				Map<String, Object> user = request.user();
				if (user == null) {
					return "Fail";
				}
				user.put("bindElderen", request.get("bindElderen"));
				return "Success";
			}
		});
		StubServer.register("submitFeedback", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				Map<String, Object> feedback = new LinkedHashMap<String, Object>();
				feedback.put("content", request.get("content"));
				feedback.put("username", request.get("username"));
				Store.insert("feedback", feedback);
				return "Success";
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
