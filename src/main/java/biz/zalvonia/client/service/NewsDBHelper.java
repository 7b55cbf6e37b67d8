/*
 * Keeps the news navigator list in its own SQLite file, linshang_news.db, apart from the main
 * database; a version increase drops and recreates ls_news_navigator and loses its rows.
 */
package biz.zalvonia.client.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NewsDBHelper extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "linshang_news.db";

	public NewsDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// navigatorOrder is the sort key used when the list is read back.
		db.execSQL("create table ls_news_navigator(id integer primary key autoincrement, name varchar(255), link varchar(255), navigatorOrder integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS ls_news_navigator");
		onCreate(db);
	}
}
