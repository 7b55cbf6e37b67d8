package stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server's cards, follows and letters. Follows are rows of table "attention"
 * (fromId follows toId); letters are rows of table "letter" (id, fromId, toId, letter, createDate,
 * readState "0"/"1", fromDeleted/toDeleted "true" once that side deleted it).
 */
public class CardApi {
	static final int CARD_PAGE_SIZE = 5;
	static final int LETTER_PAGE_SIZE = 5;

	static void register() {
		// pageNow = pages already shown (0 first); the reply's pageNow is the page it holds.
		StubServer.register("find_user_recommend_card", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				List<Map<String, Object>> users = byId(Store.table("user"));
				int page = request.getInt("pageNow", 0) + 1;
				int pageCount = Store.pageCount(users.size(), CARD_PAGE_SIZE);
				List<Map<String, Object>> reply = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> user : Store.page(users, page, CARD_PAGE_SIZE)) {
					Map<String, Object> card = UserApi.card(user);
					String id = String.valueOf(user.get("id"));
					card.put("attentionCount", String.valueOf(Store.where("attention", "fromId", id).size()));
					card.put("fansCount", String.valueOf(Store.where("attention", "toId", id).size()));
					card.put("weiboCount", String.valueOf(Store.where("weibo", "userId", id).size()));
					card.put("pageNow", page);
					card.put("pageCount", pageCount);
					reply.add(card);
				}
				return reply;
			}
		});
		StubServer.register("Liaison_Find_UserRelate_Attention", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				return related(request.get("fromId"), Store.where("attention", "fromId", request.get("toId")), "toId");
			}
		});
		StubServer.register("Liaison_Find_UserRelate_Fans", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				return related(request.get("fromId"), Store.where("attention", "toId", request.get("toId")), "fromId");
			}
		});
		StubServer.register("Liaison_Attention_Add", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				String fromId = request.get("fromId"), toId = request.get("toId");
				if (Store.findUser(fromId) == null || Store.findUser(toId) == null || fromId.equals(toId)
						|| follows(fromId, toId) != null) {
					return "Fail";
				}
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("fromId", fromId);
				row.put("toId", toId);
				Store.table("attention").add(row);
				return "Success";
			}
		});
		StubServer.register("Liaison_Attention_Delete", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				Map<String, Object> row = follows(request.get("fromId"), request.get("toId"));
				if (row == null) {
					return "Fail";
				}
				Store.table("attention").remove(row);
				return "Success";
			}
		});
		StubServer.register("Liaison_Attention_Count", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				return String.valueOf(Store.where("attention", "fromId", request.get("fromId")).size());
			}
		});
		StubServer.register("Liaison_Fans_Count", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				return String.valueOf(Store.where("attention", "toId", request.get("fromId")).size());
			}
		});
		StubServer.register("Weibo_User_Count", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				return String.valueOf(Store.where("weibo", "userId", request.get("userId")).size());
			}
		});
		StubServer.register("Liaison_IsFans", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				return String.valueOf(follows(request.get("fromId"), request.get("toId")) != null);
			}
		});
		// One row per partner, latest conversation first.
		StubServer.register("Letter_Find_List_Letter", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				String userId = request.get("userId");
				Map<String, Map<String, Object>> latest = new LinkedHashMap<String, Map<String, Object>>();
				Map<String, Integer> unread = new LinkedHashMap<String, Integer>();
				List<Map<String, Object>> letters = visibleLetters(userId, null);
				Collections.reverse(letters);
				for (Map<String, Object> letter : letters) {
					boolean sent = userId.equals(letter.get("fromId"));
					String partner = String.valueOf(sent ? letter.get("toId") : letter.get("fromId"));
					if (!latest.containsKey(partner)) {
						latest.put(partner, letter);
						unread.put(partner, 0);
					}
					if (!sent && "0".equals(letter.get("readState"))) {
						unread.put(partner, unread.get(partner) + 1);
					}
				}
				List<Map<String, Object>> reply = new ArrayList<Map<String, Object>>();
				for (Map.Entry<String, Map<String, Object>> entry : latest.entrySet()) {
					Map<String, Object> letter = entry.getValue();
					Map<String, Object> partner = Store.findUser(entry.getKey());
					Map<String, Object> row = new LinkedHashMap<String, Object>();
					row.put("fromId", letter.get("fromId"));
					row.put("toId", letter.get("toId"));
					row.put("userId", userId);
					row.put("name", partner == null ? "" : partner.get("name"));
					row.put("date", letter.get("createDate"));
					row.put("letter", letter.get("letter"));
					row.put("userHeadPath", partner == null ? "" : partner.get("userHeadPath"));
					row.put("readStateCount", String.valueOf(unread.get(entry.getKey())));
					reply.add(row);
				}
				return reply;
			}
		});
		// Newest first; pageNow = pages already shown; the user's own letters are named "我".
		// The partner's letters sent back are marked read.
		StubServer.register("Letter_Find_From_To_Letter", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				String userId = request.get("userId");
				String partner = userId.equals(request.get("fromId")) ? request.get("toId") : request.get("fromId");
				List<Map<String, Object>> letters = visibleLetters(userId, partner);
				Collections.reverse(letters);
				int page = request.getInt("pageNow", 0) + 1;
				int pageCount = Store.pageCount(letters.size(), LETTER_PAGE_SIZE);
				List<Map<String, Object>> reply = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> letter : Store.page(letters, page, LETTER_PAGE_SIZE)) {
					Map<String, Object> sender = Store.findUser(String.valueOf(letter.get("fromId")));
					boolean own = userId.equals(letter.get("fromId"));
					if (!own) {
						letter.put("readState", "1");
					}
					Map<String, Object> row = new LinkedHashMap<String, Object>();
					row.put("id", letter.get("id"));
					row.put("fromUserId", letter.get("fromId"));
					row.put("toUserId", letter.get("toId"));
					row.put("userId", userId);
					row.put("name", own ? "我" : sender == null ? "" : sender.get("name"));
					row.put("letter", letter.get("letter"));
					row.put("createDate", letter.get("createDate"));
					row.put("userHeadPath", sender == null ? "" : sender.get("userHeadPath"));
					row.put("pageNow", page);
					row.put("pageCount", pageCount);
					reply.add(row);
				}
				return reply;
			}
		});
		StubServer.register("Letter_Send_Letter", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				String fromId = request.get("fromId"), toId = request.get("toId");
				if (Store.findUser(fromId) == null || Store.findUser(toId) == null || fromId.equals(toId)
						|| request.get("letter").trim().isEmpty()) {
					return "Fail";
				}
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("fromId", fromId);
				row.put("toId", toId);
				row.put("letter", request.get("letter"));
				row.put("createDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				row.put("readState", "0");
				Store.insert("letter", row);
				return "Success";
			}
		});
		StubServer.register("Delete_Letter_Id", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				Map<String, Object> letter = Store.first("letter", "id", request.get("letterId"));
				if (letter == null || !delete(letter, request.get("userId"))) {
					return "Fail";
				}
				return "Success";
			}
		});
		StubServer.register("Delete_From_To_Letter_List", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				String userId = request.get("userId");
				String partner = userId.equals(request.get("fromId")) ? request.get("toId") : request.get("fromId");
				for (Map<String, Object> letter : visibleLetters(userId, partner)) {
					delete(letter, userId);
				}
				return "Success";
			}
		});
	}

	/** Rows of users sorted by numeric id. */
	private static List<Map<String, Object>> byId(List<Map<String, Object>> rows) {
		List<Map<String, Object>> sorted = new ArrayList<Map<String, Object>>(rows);
		Collections.sort(sorted, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return Integer.valueOf(String.valueOf(a.get("id"))).compareTo(Integer.valueOf(String.valueOf(b.get("id"))));
			}
		});
		return sorted;
	}

	private static Map<String, Object> follows(String fromId, String toId) {
		for (Map<String, Object> row : Store.where("attention", "fromId", fromId)) {
			if (toId.equals(String.valueOf(row.get("toId")))) {
				return row;
			}
		}
		return null;
	}

	/** The users named by field of the follow rows, as the follow lists send them to viewer. */
	private static List<Map<String, Object>> related(String viewer, List<Map<String, Object>> follows, String field) {
		List<Map<String, Object>> reply = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> follow : follows) {
			Map<String, Object> user = Store.findUser(String.valueOf(follow.get(field)));
			if (user == null) {
				continue;
			}
			Map<String, Object> card = UserApi.card(user);
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("id", String.valueOf(user.get("id")));
			row.put("nowId", viewer);
			row.put("name", user.get("name"));
			row.put("userHeadPath", user.get("userHeadPath"));
			row.put("isFans", String.valueOf(follows(viewer, String.valueOf(user.get("id"))) != null));
			row.put("message", card.get("message"));
			reply.add(row);
		}
		return reply;
	}

	/** Letters userId has not deleted (with partner only, unless partner is null), oldest first. */
	private static List<Map<String, Object>> visibleLetters(String userId, String partner) {
		List<Map<String, Object>> letters = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> letter : byId(Store.table("letter"))) {
			boolean sent = userId.equals(letter.get("fromId")) && !"true".equals(letter.get("fromDeleted"));
			boolean received = userId.equals(letter.get("toId")) && !"true".equals(letter.get("toDeleted"));
			Object other = sent ? letter.get("toId") : letter.get("fromId");
			if ((sent || received) && (partner == null || partner.equals(other))) {
				letters.add(letter);
			}
		}
		return letters;
	}

	/** Deletes a letter for one of its two users. */
	private static boolean delete(Map<String, Object> letter, String userId) {
		if (userId.equals(letter.get("fromId"))) {
			letter.put("fromDeleted", "true");
		} else if (userId.equals(letter.get("toId"))) {
			letter.put("toDeleted", "true");
		} else {
			return false;
		}
		return true;
	}
}
