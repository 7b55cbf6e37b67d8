package stub;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server's posts ("weibo": userId, content, createDate, image, parentId), comments
 * ("weibo_comment": userId, content, parentId, createDate) and the picture upload. Lists are newest
 * first; the client sends pageNow 0-based and reads back the 1-based page it got and pageCount.
 */
public class WeiboApi {
	static final int PAGE_SIZE = 10;

	static void register() {
		StubServer.register("weibo_find_show_data_no_user", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				return posts(new ArrayList<Map<String, Object>>(Store.table("weibo")), request);
			}
		});
		StubServer.register("weibo_find_show_data", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				List<String> shown = new ArrayList<String>();
				shown.add(request.get("userId"));
				for (Map<String, Object> follow : Store.where("attention", "fromId", request.get("userId"))) {
					shown.add(String.valueOf(follow.get("toId")));
				}
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> post : Store.table("weibo")) {
					if (shown.contains(String.valueOf(post.get("userId")))) {
						rows.add(post);
					}
				}
				return posts(rows, request);
			}
		});
		StubServer.register("Weibo_User", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				return posts(Store.where("weibo", "userId", request.get("userId")), request);
			}
		});
		StubServer.register("weibo_find_weibo_id", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				Map<String, Object> post = Store.first("weibo", "id", request.get("id"));
				if (post == null) {
					return "fail";
				}
				Map<String, Object> counts = new LinkedHashMap<String, Object>();
				counts.put("forwardCount", String.valueOf(Store.where("weibo", "parentId", post.get("id")).size()));
				counts.put("commentCount", String.valueOf(Store.where("weibo_comment", "parentId", post.get("id")).size()));
				return counts;
			}
		});
		StubServer.register("weibo_find_comment_weibo", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				List<Map<String, Object>> rows = Store.where("weibo_comment", "parentId", request.get("parentId"));
				Collections.reverse(rows);
				int pageNow = request.getInt("pageNow", 0) + 1;
				List<Map<String, Object>> reply = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> comment : Store.page(rows, pageNow, PAGE_SIZE)) {
					Map<String, Object> user = Store.findUser(String.valueOf(comment.get("userId")));
					Map<String, Object> item = new LinkedHashMap<String, Object>();
					item.put("id", comment.get("id"));
					item.put("userId", comment.get("userId"));
					item.put("name", user == null ? "" : user.get("name"));
					item.put("message", comment.get("content"));
					item.put("createDate", comment.get("createDate"));
					item.put("pageNow", String.valueOf(pageNow));
					item.put("pageCount", String.valueOf(Store.pageCount(rows.size(), PAGE_SIZE)));
					reply.add(item);
				}
				return reply;
			}
		});
		StubServer.register("weibo_save", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				return save(request, "");
			}
		});
		StubServer.register("weibo_forward", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				if (Store.first("weibo", "id", request.get("parentId")) == null) {
					return "Fail";
				}
				return save(request, request.get("parentId"));
			}
		});
		StubServer.register("weibo_save_comment", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				if (Store.findUser(request.get("userId")) == null || Store.first("weibo", "id", request.get("parentId")) == null
						|| request.get("message").trim().isEmpty()) {
					return "Fail";
				}
				Map<String, Object> comment = new LinkedHashMap<String, Object>();
				comment.put("userId", request.get("userId"));
				comment.put("content", request.get("message"));
				comment.put("parentId", request.get("parentId"));
				comment.put("createDate", now());
				Store.insert("weibo_comment", comment);
				return "Success";
			}
		});
		StubServer.register("/lsmobile/WeiboServlet", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				byte[] file = filePart(request);
				if (file == null) {
					return "Fail";
				}
				String path = "lsmobile/uploadWeibo/" + System.currentTimeMillis() + "_" + Store.files.size() + ".png";
				Store.files.put(path, file);
				return path;
			}
		});
	}

	/** A new post (a forward when parentId is set) by the request's userId. */
	private static String save(StubServer.Request request, String parentId) {
		if (Store.findUser(request.get("userId")) == null || request.get("message").trim().isEmpty()) {
			return "Fail";
		}
		Map<String, Object> post = new LinkedHashMap<String, Object>();
		post.put("userId", request.get("userId"));
		post.put("content", request.get("message"));
		post.put("createDate", now());
		post.put("image", request.get("imagePath"));
		post.put("parentId", parentId);
		Store.insert("weibo", post);
		return "Success";
	}

	/** One page of posts, newest first, as the feeds read them. */
	private static List<Map<String, Object>> posts(List<Map<String, Object>> rows, StubServer.Request request) {
		Collections.reverse(rows);
		int pageNow = request.getInt("pageNow", 0) + 1;
		List<Map<String, Object>> reply = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> post : Store.page(rows, pageNow, PAGE_SIZE)) {
			Map<String, Object> user = Store.findUser(String.valueOf(post.get("userId")));
			String parentId = post.get("parentId") == null ? "" : String.valueOf(post.get("parentId"));
			Map<String, Object> parent = Store.first("weibo", "id", parentId);
			Map<String, Object> parentUser = parent == null ? null : Store.findUser(String.valueOf(parent.get("userId")));
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("id", post.get("id"));
			item.put("userId", post.get("userId"));
			item.put("userHeadPath", user == null ? "" : user.get("userHeadPath"));
			item.put("name", user == null ? "" : user.get("name"));
			item.put("message", post.get("content"));
			item.put("createDate", post.get("createDate"));
			item.put("pageNow", String.valueOf(pageNow));
			item.put("pageCount", String.valueOf(Store.pageCount(rows.size(), PAGE_SIZE)));
			item.put("imagePath", post.get("image"));
			item.put("parentImagePath", parent == null ? "" : parent.get("image"));
			item.put("parentName", parentUser == null ? "" : parentUser.get("name"));
			item.put("parentMessage", parent == null ? "" : parent.get("content"));
			item.put("forwardCount", String.valueOf(Store.where("weibo", "parentId", post.get("id")).size()));
			item.put("commentCount", String.valueOf(Store.where("weibo_comment", "parentId", post.get("id")).size()));
			item.put("parentId", parent == null ? "" : parentId);
			item.put("parentUserId", parent == null ? "" : parent.get("userId"));
			reply.add(item);
		}
		return reply;
	}

	/** The bytes of the multipart part named "file", or null. */
	static byte[] filePart(StubServer.Request request) {
		String type = request.contentType == null ? "" : request.contentType;
		int at = type.indexOf("boundary=");
		if (at < 0 || request.body == null) {
			return null;
		}
		byte[] delimiter = ("--" + type.substring(at + "boundary=".length()).trim()).getBytes(StandardCharsets.ISO_8859_1);
		byte[] body = request.body;
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headersEnd < 0) {
				return null;
			}
			int next = indexOf(body, ("\r\n" + new String(delimiter, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1), headersEnd);
			if (next < 0) {
				return null;
			}
			String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
			if (headers.contains("name=\"file\"")) {
				return Arrays.copyOfRange(body, headersEnd + 4, next);
			}
			start = next + 2;
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
