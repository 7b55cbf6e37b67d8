/*
 * Creates and versions the local SQLite file linshangD.db through Android's SQLiteOpenHelper. The
 * framework calls onCreate when the file does not exist yet, and onUpgrade when the stored version
 * is lower than DATABASE_VERSION. The schema holds a download log, keyed by path and thread, plus
 * seven ls_ tables, each with its own autoincrement ls_id next to any real_id column.
 */
package biz.zalvonia.client.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number makes the next open run onUpgrade, which discards every row in all eight
	 * tables.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "linshangD.db";

	public DBOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only filedownlog uses IF NOT EXISTS; the other CREATE TABLE statements fail if their
		// table is already present, so onCreate must run on an empty schema, as both the framework
		// and onUpgrade provide.
		db.execSQL("CREATE TABLE IF NOT EXISTS filedownlog (id integer primary key autoincrement, downpath varchar(100), threadid INTEGER, downlength INTEGER)");
		db.execSQL("create table ls_category(ls_id integer primary key autoincrement, name varchar(255))");
		db.execSQL("create table ls_user_friend_category(ls_id integer primary key autoincrement, real_id integer,  name varchar(255))");
		db.execSQL("create table ls_user_friend(ls_id integer primary key autoincrement, name varchar(255), real_id integer, category_id integer, path varchar(100), remark varchar(255), site varchar(100))");
		db.execSQL("create table ls_company(ls_id integer primary key autoincrement, name varchar(255), real_id integer, category_id integer)");
		db.execSQL("create table ls_company_detail(ls_id integer primary key autoincrement, name varchar(255), real_id integer, category_id integer,mainproduct varchar(255), linkman varchar(255), phone varchar(100),  mobile varchar(100), fax varchar(100), address varchar(100), info varchar(255), distance varchar(20), division varchar(50), website varchar(100), latitude varchar(50), longtitude varchar(50),approve1 varchar(50),approve2 varchar(50),approve3 varchar(50))");
		db.execSQL("create table ls_exhibition(ls_id integer primary key autoincrement, name varchar(255), real_id integer, category_id integer)");
		db.execSQL("create table ls_product(ls_id integer primary key autoincrement, name varchar(255), real_id integer, category_id integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every table is dropped before onCreate runs, so an upgrade keeps no data whatever
		// oldVersion was.
		db.execSQL("DROP TABLE IF EXISTS filedownlog");
		db.execSQL("DROP TABLE IF EXISTS ls_category");
		db.execSQL("DROP TABLE IF EXISTS ls_user_friend_category");
		db.execSQL("DROP TABLE IF EXISTS ls_user_friend");
		db.execSQL("DROP TABLE IF EXISTS ls_company");
		db.execSQL("DROP TABLE IF EXISTS ls_company_detail");
		db.execSQL("DROP TABLE IF EXISTS ls_exhibition");
		db.execSQL("DROP TABLE IF EXISTS ls_product");
		onCreate(db);
	}
}
