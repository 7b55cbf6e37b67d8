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
 * The stand-in server's news: channels (table newsCategory, children of a category by parentId),
 * articles (table news, by categoryId, newest first, images as comma-separated file paths) and a
 * channel's poster (floorPoster).
 */
public class NewsApi {
	static final int PAGE_SIZE = 5;

	static void register() {
		StubServer.register("Find_News_Category_Of_Id", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				List<Map<String, Object>> reply = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> row : Store.where("newsCategory", "parentId", request.get("categoryId"))) {
					Map<String, Object> channel = new LinkedHashMap<String, Object>();
					channel.put("id", row.get("id"));
					channel.put("name", row.get("name"));
					reply.add(channel);
				}
				return reply;
			}
		});
		// pageNow is the page the client already holds (0 at first): the reply is the page after it,
		// and every article carries that page's number and the page count.
		StubServer.register("Find_News_Of_Category_Id", new StubServer.Api() {
			public Object handle(StubServer.Request request) throws Exception {
				List<Map<String, Object>> rows = Store.where("news", "categoryId", request.get("categoryId"));
				Collections.sort(rows, new Comparator<Map<String, Object>>() {
					public int compare(Map<String, Object> a, Map<String, Object> b) {
						return String.valueOf(b.get("pubdate")).compareTo(String.valueOf(a.get("pubdate")));
					}
				});
				int pageNow = request.getInt("pageNow", 0) + 1;
				int pageCount = Store.pageCount(rows.size(), PAGE_SIZE);
				List<Map<String, Object>> reply = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> row : Store.page(rows, pageNow, PAGE_SIZE)) {
					Map<String, Object> news = new LinkedHashMap<String, Object>();
					for (String field : new String[] { "id", "title", "link", "author", "source", "pubdate", "about" }) {
						news.put(field, row.get(field));
					}
					news.put("pubdateDate", howLong(String.valueOf(row.get("pubdate"))));
					List<Map<String, Object>> images = new ArrayList<Map<String, Object>>();
					for (String path : String.valueOf(row.get("images")).split(",")) {
						if (!path.trim().isEmpty() && !"null".equals(path)) {
							Map<String, Object> image = new LinkedHashMap<String, Object>();
							image.put("path", path.trim());
							images.add(image);
						}
					}
					news.put("images", images);
					news.put("pageNow", String.valueOf(pageNow));
					news.put("pageCount", String.valueOf(pageCount));
					reply.add(news);
				}
				return reply;
			}
		});
		StubServer.register("Find_News_Of_Id", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				Map<String, Object> row = Store.first("news", "id", request.get("news.id"));
				if (row == null) {
					return "";
				}
				Map<String, Object> reply = new LinkedHashMap<String, Object>();
				reply.put("content", row.get("content"));
				return reply;
			}
		});
		StubServer.register("Find_Cateory_Of_Id", new StubServer.Api() {
			public Object handle(StubServer.Request request) {
				Map<String, Object> row = Store.first("newsCategory", "id", request.get("categoryId"));
				if (row == null) {
					return "";
				}
				Map<String, Object> reply = new LinkedHashMap<String, Object>();
				reply.put("id", row.get("id"));
				reply.put("name", row.get("name"));
				reply.put("floorPoster", row.get("floorPoster"));
				return reply;
			}
		});
	}

	/** "N分钟前"/"N小时前" within a day of pubdate (yyyy-MM-dd HH:mm), else "MM-dd HH:mm". */
	static String howLong(String pubdate) throws Exception {
		Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(pubdate);
		long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
		if (minutes >= 0 && minutes < 60) {
			return minutes + "分钟前";
		} else if (minutes >= 0 && minutes < 24 * 60) {
			return (minutes / 60) + "小时前";
		}
		return new SimpleDateFormat("MM-dd HH:mm").format(date);
	}
}
