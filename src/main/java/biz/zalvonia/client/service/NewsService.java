/*
 * Stores and reads news navigator entries in ls_news_navigator through NewsDBHelper. Every method
 * gets the writable database from the helper, runs its SQL and closes it again, so a normal return
 * leaves no connection open. Failures do not reach callers: each method catches any exception and
 * logs it with the method name appended. Only findAllNewsNavigatorBean signals a failure, by
 * returning null.
 */
package biz.zalvonia.client.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import biz.zalvonia.client.domain.NewsNavigatorBean;

import java.util.ArrayList;
import java.util.List;

public class NewsService {

	private NewsDBHelper helper;

	/**
	 * Log tag and message prefix shared by every error log below.
	 */
	private String tag = "NewsService";
	private String msg = "-----------------------";

	public NewsService(Context context) {
		helper = new NewsDBHelper(context);
	}

	public void save(NewsNavigatorBean navigator) {
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			// A null navigatorOrder throws on toString here; the exception is caught below, and
			// nothing is inserted.
			db.execSQL(
					"insert into ls_news_navigator(name, link,navigatorOrder) values(?,?,?)",
					new String[] { navigator.getName(), navigator.getLink(),
							navigator.getNavigatorOrder().toString() });
			db.close();
		} catch (Exception e) {
			Log.e(tag, msg+"save", e);
		}
	}

	/**
	 * Inserts run one by one with no transaction, so when one fails the earlier rows stay and the
	 * later ones are skipped; a null list only opens and closes the database.
	 */
	public void saveList(List<NewsNavigatorBean> list) {
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					NewsNavigatorBean navigator = list.get(i);
					db.execSQL(
							"insert into ls_news_navigator(name, link,navigatorOrder) values(?,?,?)",
							new String[] { navigator.getName(),
									navigator.getLink(),
									navigator.getNavigatorOrder().toString() });
				}
			}
			if (db != null) {
				db.close();
			}
		} catch (Exception e) {
			Log.e(tag, msg+"saveList", e);
		}
	}
	public void updateOfNavigatorOrderById(NewsNavigatorBean navigator){
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			// Only navigatorOrder changes, and the row is matched by id, so the bean needs the
			// non-null id it got when read from this table.
			db.execSQL("update ls_news_navigator  set navigatorOrder=? where id=?", new String[] { navigator.getNavigatorOrder().toString(),navigator.getId().toString() });
			db.close();
		} catch (Exception e) {
			Log.e(tag, msg+"updateOfNavigatorOrderById", e);
		}
	}
	
	public void updateOfNavigatorOrderByIdByList(List<NewsNavigatorBean> list){
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					NewsNavigatorBean navigator = list.get(i);
					db.execSQL("update ls_news_navigator  set navigatorOrder=? where id=?", new String[] { navigator.getNavigatorOrder().toString(),navigator.getId().toString() });
				}
			}
			if (db != null) {
				db.close();
			}
		} catch (Exception e) {
			Log.e(tag, msg+"updateOfNavigatorOrderByIdByList", e);
		}
	}
	public List<NewsNavigatorBean> findAllNewsNavigatorBean() {
		try {
			List<NewsNavigatorBean> list = new ArrayList<NewsNavigatorBean>();
			SQLiteDatabase db = helper.getWritableDatabase();
			// Rows come back in ascending navigatorOrder, and the cursor is read by position, so
			// columns 0 to 3 must stay in this select order.
			String sql = "select id,name,link,navigatorOrder from ls_news_navigator order by navigatorOrder";
			Cursor cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				NewsNavigatorBean newsNavigator = new NewsNavigatorBean();
				newsNavigator.setId(cursor.getLong(0));
				newsNavigator.setName(cursor.getString(1));
				newsNavigator.setLink(cursor.getString(2));
				newsNavigator.setNavigatorOrder(cursor.getInt(3));
				list.add(newsNavigator);
			}
			cursor.close();
			db.close();
			// An empty table gives an empty list, while null means the query or a read failed.
			return list;
		} catch (Exception e) {
			Log.e(tag, msg+"findAllNewsNavigatorBean", e);
			try {
				return null;
			} catch (Exception ex) {
			}
		}
		return null;
	}

	public void releaseConnection() {
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			if (db != null)
				db.close();
		} catch (Exception e) {
			Log.e(tag, msg+"releaseConnection", e);
		}
	}
}
