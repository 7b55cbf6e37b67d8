/*
 * Stores the user's collection categories and collected companies, exhibitions, products and
 * company details in a local SQLite database opened through DBOpenHelper. Every method gets the
 * writable database from the shared helper, runs its statements and closes the database again.
 * Exceptions are logged and swallowed: getters then return null, checks return false, and writes
 * just do nothing. Collected rows point to a category by category_id; getCollectByCategoryId
 * merges company and exhibition rows through addDataToList, tagging them 0 and 1.
 */
package biz.zalvonia.client.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import biz.zalvonia.client.domain.Collect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 收藏服务
 * 
 */
public class CollectionService
{

	/**
	 * Only shared state; all methods reopen the database from it instead of keeping a connection.
	 */
	private DBOpenHelper helper;
	private static final String TAG = "CollectionService";
	private String tag =TAG;
	/**
	 * Prefix for the error logs, which use tag; the info logs use TAG directly.
	 */
	private String msg="-----------------------";
	public CollectionService(Context context){
		helper = new DBOpenHelper(context);			
	}

	/**
	 * 保存分类
	 * 
	 * @param name
	 *            分类名称
	 */
	public void saveCategory(String name)
	{
		try
		{
			SQLiteDatabase db = helper.getWritableDatabase();
			// Duplicate names are inserted as given unless the table rejects them; isCreated
			// reports whether a name already exists.
			db.execSQL("insert into ls_category (name) values(?)", new String[] { name });
			db.close();
		}
		catch (Exception e)
		{
			Log.e(tag, msg + "saveCategory", e);
		}
	}

	/**
	 * 保存收藏信息
	 * 
	 * @param c
	 *            收藏对象
	 * @param which
	 *            0是公司，1是展览，2是产品
	 */
	public void saveCollect(Collect c, int which)
	{
		try
		{
			SQLiteDatabase db = helper.getWritableDatabase();
			String tableName = "";
			// A which outside 0 to 2 leaves tableName empty, so the statement reads "insert into
			// (name,...)", fails, is logged and nothing is saved.
			switch (which)
			{
				case 0:
					tableName = "ls_company";
					break;
				case 1:
					tableName = "ls_exhibition";
					break;
				case 2:
					tableName = "ls_product";
					break;
			}
			// Only the table name is concatenated, and it comes from the fixed strings above; the
			// values are bound as parameters.
			db.execSQL("insert into " + tableName + " (name,real_id,category_id) values(?,?,?)", new Object[] { c.getName(), c.getRealId(), c.getCategoryId() });
			db.close();
		}
		catch (Exception e)
		{
			Log.e(tag, msg + "saveCollect", e);
		}
	}

	/**
	 * 保存公司详细信息
	 * 
	 * @param map
	 *            公司详细信息
	 */
	public void saveCollectDetail(Map<String, String> map)
	{
		try
		{
			Log.i(TAG, "categoryid:" + map.get("categoryid"));
			Log.i(TAG, "COMPANY_NAME:" + map.get("company_name"));
			Log.i(TAG, "COMPANY_ID:" + map.get("company_id"));
			Log.i(TAG, "COMPANY_DETAILADDRESS:" + map.get("company_detailaddress"));
			Log.i(TAG, "COMPANY_DETAIL_MAINPRODUCT:" + map.get("company_detail_mainproduct"));
			Log.i(TAG, "COMPANY_DETAIL_LINKMAN:" + map.get("linkman"));
			Log.i(TAG, "COMPANY_DETAIL_TEL:" + map.get("company_detail_tel"));
			Log.i(TAG, "COMPANY_DETAIL_MOB:" + map.get("company_detail_mob"));
			Log.i(TAG, "COMPANY_DETAIL_FAX:" + map.get("company_detail_fax"));
			Log.i(TAG, "COMPANY_DETAILADDRESS:" + map.get("company_detailaddress"));
			Log.i(TAG, "COMPANY_DETAIL_INTRO:" + map.get("company_detail_intro"));
			Log.i(TAG, "COMPANY_DISTANCE:" + map.get("company_distance"));
			Log.i(TAG, "COMPANY_DIVISION:" + map.get("company_division"));
			Log.i(TAG, "COMPANY_DETAIL_WEBSITE:" + map.get("company_detail_website"));
			SQLiteDatabase db = helper.getWritableDatabase();
			String tableName = "";
			// 公司详细信息表
			tableName = "ls_company_detail";
			// 18 columns and 18 placeholders in matching order; the map keys company_latitude and
			// company_longitude go into the columns latitude and longtitude.
			db.execSQL("insert into " + tableName
					+ " (name,real_id,category_id,mainproduct,linkman,phone,mobile,fax,address,info,distance,division,website,latitude,longtitude,approve1,approve2,approve3) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
					new Object[] { map.get("company_name"), map.get("company_id"), map.get("categoryid"), map.get("company_detail_mainproduct"), map.get("linkman"), map.get("company_detail_tel"),
							map.get("company_detail_mob"), map.get("company_detail_fax"), map.get("company_detailaddress"), map.get("company_detail_intro"), map.get("company_distance"), map.get("company_division"),
							map.get("company_detail_website"), map.get("company_latitude"), map.get("company_longitude"), map.get("approve1"), map.get("approve2"), map.get("approve3") });
			db.close();
		}
		catch (Exception e)
		{
			Log.e(tag, msg + "saveCollectDetail", e);
		}
	}

	/**
	 * 根据公司ID获取已保存的公司详细信息
	 * 
	 * @param realid
	 *            公司ID
	 * @return 公司详细信息map，出错时返回null
	 */
	public Map<String, String> getCollectDetail(String realid)
	{
		try
		{
			Log.i(TAG, "realId:" + realid);
			// An empty map, not null, comes back when no row matches; null means an exception.
			Map<String, String> collectmap = new HashMap<String, String>();
			SQLiteDatabase db = helper.getWritableDatabase();
			String tableName = "";
			// 公司详细信息表
			tableName = "ls_company_detail";
			// approve1 to approve3 are not selected, so the map never has those keys; if several
			// rows share the real_id, only the first is used.
			Cursor cursor = db.rawQuery("select name,real_id,category_id,mainproduct,linkman,phone,mobile,fax,address,info,distance,division,website,latitude,longtitude  from " + tableName + " where real_id = ?", new String[] { realid });
			if (cursor.moveToNext())
			{
				Log.i(TAG, "COMPANY_NAME:" + cursor.getString(0));
				Log.i(TAG, "COMPANY_ID:" + cursor.getString(1));
				Log.i(TAG, "categoryid" + cursor.getString(2));
				Log.i(TAG, "COMPANY_DETAIL_MAINPRODUCT:" + cursor.getString(3));
				Log.i(TAG, "COMPANY_DETAIL_LINKMAN:" + cursor.getString(4));
				Log.i(TAG, "COMPANY_DETAIL_TEL:" + cursor.getString(5));
				Log.i(TAG, "COMPANY_DETAIL_MOB:" + cursor.getString(6));
				Log.i(TAG, "COMPANY_DETAIL_FAX:" + cursor.getString(7));
				Log.i(TAG, "COMPANY_DETAILADDRESS:" + cursor.getString(8));
				Log.i(TAG, "COMPANY_DETAIL_INTRO:" + cursor.getString(9));
				Log.i(TAG, "COMPANY_DISTANCE:" + cursor.getString(10));
				Log.i(TAG, "COMPANY_DIVISION:" + cursor.getString(11));
				Log.i(TAG, "COMPANY_DETAIL_WEBSITE:" + cursor.getString(12));
				collectmap.put("company_name", cursor.getString(0));
				collectmap.put("company_id", cursor.getString(1));
				collectmap.put("categoryid", cursor.getString(2));
				collectmap.put("company_detail_mainproduct", cursor.getString(3));
				collectmap.put("linkman", cursor.getString(4));
				collectmap.put("company_detail_tel", cursor.getString(5));
				collectmap.put("company_detail_mob", cursor.getString(6));
				collectmap.put("company_detail_fax", cursor.getString(7));
				collectmap.put("company_detailaddress", cursor.getString(8));
				collectmap.put("company_detail_intro", cursor.getString(9));
				collectmap.put("company_distance", cursor.getString(10));
				collectmap.put("company_division", cursor.getString(11));
				collectmap.put("company_detail_website", cursor.getString(12));
				collectmap.put("company_latitude", cursor.getString(13));
				collectmap.put("company_longitude", cursor.getString(14));
			}
			cursor.close();
			db.close();
			return collectmap;
		}
		catch (Exception e)
		{
			Log.e(tag, msg + "getCollectDetail", e);
			return null;
		}
	}

	/**
	 * 根据分类名称获取分类
	 * 
	 * @param name
	 * @return 分类map，k-v为：id及分类ID值；name及分类名称值
	 */
	public Map<String, Object> getCategoryByName(String name)
	{
		try
		{
			Map<String, Object> ca = new HashMap<String, Object>();
			SQLiteDatabase db = helper.getWritableDatabase();
			Cursor cursor = db.rawQuery("select ls_id,name from ls_category where name = ?", new String[] { name });
			if (cursor.moveToNext())
			{
				// The id is stored as an Integer here, while getCategoryList turns it into a
				// String.
				ca.put("id", cursor.getInt(0));
				ca.put("name", cursor.getString(1));
			}
			cursor.close();
			db.close();
			return ca;
		}
		catch (Exception e)
		{
			Log.e(tag, msg + "getCategoryByName", e);
			return null;
		}
	}

	/**
	 * 删除自定义分类
	 * 
	 * @param name
	 *            分类名称
	 */
	public void delete(String name)
	{
		try
		{
			SQLiteDatabase db = helper.getWritableDatabase();
			// Only the category row goes; ls_company rows with its category_id stay, and
			// deleteCollectByCategoryId removes those.
			db.execSQL("delete from ls_category where name = ?", new String[] { name });
			db.close();
		}
		catch (Exception e)
		{
			Log.e(tag, msg + "delete", e);
		}
	}

	/**
	 * 根据ID修改自定义分类名称
	 * 
	 * @param id
	 *            分类ID
	 * @param name
	 *            分类新名称
	 */
	public void updateById(String id, String name)
	{
		try
		{
			SQLiteDatabase db = helper.getWritableDatabase();
			db.execSQL("update ls_category set name = ? where ls_id = ?", new String[] { name, id });
			db.close();
		}
		catch (Exception e)
		{
			Log.e(tag, msg + "updateById", e);
		}
	}

	/**
	 * 获取分类列表
	 * 
	 * @return 分类list。map里面，k-v为：id及分类ID值；name及分类名称值
	 */
	public List<HashMap<String, String>> getCategoryList()
	{
		try
		{
			SQLiteDatabase db = helper.getWritableDatabase();
			List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
			// 查询用户定义的数据
			Cursor cursor = db.rawQuery("select ls_id,name from ls_category ", null);
			while (cursor.moveToNext())
			{
				HashMap<String, String> map = new HashMap<String, String>();
				// Concatenation turns the int id into a String, e.g. 3 becomes "3".
				map.put("id", cursor.getInt(0) + "");
				map.put("name", cursor.getString(1));
				data.add(map);
			}
			cursor.close();
			db.close();
			return data;
		}
		catch (Exception e)
		{
			Log.e(tag, msg + "getCategoryList", e);
			return null;
		}

	}

	/**
	 * 判断分类表中是否存在该名称
	 * 
	 * @param number
	 *            需要判断的参数
	 * @return true/false
	 */
	public boolean isBlackNum(String number)
	{
		// Runs the same query as isCreated: true when at least one category has this name.
		try
		{
			SQLiteDatabase db = helper.getWritableDatabase();
			StringBuilder sql = new StringBuilder();
			sql.append(" select * from ls_category where name = ? ");
			Cursor cursor = db.rawQuery(sql.toString(), new String[] { number });
			if (cursor.moveToFirst())
			{
				cursor.close();
				if (db != null)
					db.close();
				return true;
			}
			else
			{
				cursor.close();
				if (db != null)
					db.close();
				return false;
			}

		}
		catch (Exception e)
		{
			Log.e(tag, msg + "isBlackNum", e);
			return false;
		}
	}

	/**
	 * 判断一个公司是否被收藏
	 * 
	 * @param name
	 *            公司名称
	 * @return true/false
	 */
	public boolean isCollected(String name)
	{
		try
		{
			SQLiteDatabase db = helper.getWritableDatabase();
			StringBuilder sql = new StringBuilder();
			// Matches on name only, in ls_company only, so exhibitions and products never count as
			// collected here.
			sql.append(" select * from ls_company where name = ? ");
			Cursor cursor = db.rawQuery(sql.toString(), new String[] { name });
			if (cursor.moveToFirst())
			{
				cursor.close();
				if (db != null)
					db.close();
				return true;
			}
			else
			{
				cursor.close();
				if (db != null)
					db.close();
				return false;
			}

		}
		catch (Exception e)
		{
			Log.e(tag, msg + "isCollected", e);
			return false;
		}
	}

	/**
	 * 获取所有收藏公司
	 * 
	 * @return list 所有收藏公司，其中collect只设置了name值（公司名称）
	 */
	public List<Collect> getAllCollect()
	{
		try
		{
			List<Collect> cs = new ArrayList<Collect>();
			SQLiteDatabase db = helper.getWritableDatabase();
			StringBuilder sql = new StringBuilder();
			sql.append(" select * from ls_company");
			Cursor cursor = db.rawQuery(sql.toString(), null);
			while (cursor.moveToNext())
			{
				Collect c = new Collect();
				// Reads column index 1 of select *, so it depends on name being the second column
				// of ls_company.
				c.setName(cursor.getString(1));
				cs.add(c);
			}
			cursor.close();
			if (db != null)
				db.close();
			return cs;

		}
		catch (Exception e)
		{
			Log.e(tag, msg + "getAllCollect", e);
			return null;
		}
	}

	/**
	 * 判断一个分类是否存在
	 * 
	 * @param name
	 *            分类名称
	 * @return true/false
	 */
	public boolean isCreated(String name)
	{
		try
		{
			SQLiteDatabase db = helper.getWritableDatabase();
			StringBuilder sql = new StringBuilder();
			sql.append(" select * from ls_category where name = ? ");
			Cursor cursor = db.rawQuery(sql.toString(), new String[] { name });
			if (cursor.moveToFirst())
			{
				cursor.close();
				if (db != null)
					db.close();
				return true;
			}
			else
			{
				cursor.close();
				if (db != null)
					db.close();
				return false;
			}

		}
		catch (Exception e)
		{
			Log.e(tag, msg + "isCreated", e);
			return false;
		}
	}

	/**
	 * 释放数据库连接
	 */
	public void releaseConnection()
	{
		try
		{
			// getWritableDatabase opens the database if it is closed, so this call may open a
			// connection only to close it.
			SQLiteDatabase db = helper.getWritableDatabase();
			if (db != null)
			{
				db.close();
			}
		}
		catch (Exception e)
		{
			Log.e(tag, msg + "releaseConnection", e);
		}
	}

	public List<Collect> getCollectByCategoryId(Integer categoryId)
	{
		try
		{
			List<Collect> list = new ArrayList<Collect>();
			SQLiteDatabase db = helper.getWritableDatabase();
			// A null categoryId throws here and the method returns null; both cursors are opened
			// before either is read.
			Cursor companyCursor = db.rawQuery("select ls_id,name,real_id from ls_company where category_id = ?", new String[] { categoryId.toString() });
			Cursor exhibitionCursor = db.rawQuery("select ls_id,name,real_id from ls_exhibition where category_id = ?", new String[] { categoryId.toString() });
			// 公司
			this.addDataToList(list, companyCursor, 0);
			// 展览
			this.addDataToList(list, exhibitionCursor, 1);
			// Companies come first in the list, then exhibitions, each in cursor order.
			Log.i(TAG, "list.size():" + list.size());
			if (exhibitionCursor != null)
			{
				exhibitionCursor.close();
			}
			if (companyCursor != null)
			{
				companyCursor.close();
			}
			db.close();
			return list;

		}
		catch (Exception e)
		{
			Log.e(tag, msg + "getCollectByCategoryId", e);
			return null;
		}
	}

	public void deleteById(String id)
	{
		try
		{
			SQLiteDatabase db = helper.getWritableDatabase();
			// Matches the local ls_id; deleteByCompanyId below matches real_id instead.
			db.execSQL("delete from ls_company where ls_id = ?", new String[] { id });
			db.close();
		}
		catch (Exception e)
		{
			Log.e(tag, msg + "deleteById", e);
		}
	}

	public void deleteByCompanyId(String companyId)
	{
		try
		{
			SQLiteDatabase db = helper.getWritableDatabase();
			db.execSQL("delete from ls_company where real_id = ?", new String[] { companyId });
			db.close();
		}
		catch (Exception e)
		{
			Log.e(tag, msg + "deleteByCompanyId", e);
		}
	}

	public void deleteCollectByCategoryId(String categoryid)
	{
		try
		{
			SQLiteDatabase db = helper.getWritableDatabase();
			db.execSQL("delete from ls_company where category_id = ?", new String[] { categoryid });
			db.close();
		}
		catch (Exception e)
		{
			Log.e(tag, msg + "deleteCollectByCategoryId", e);
		}
	}

	public void deleteAllCollect()
	{
		try
		{
			SQLiteDatabase db = helper.getWritableDatabase();
			// Clears companies and categories only; ls_exhibition, ls_product and
			// ls_company_detail keep their rows.
			db.execSQL("delete from ls_company");
			db.execSQL("delete from ls_category");
			db.close();
		}
		catch (Exception e)
		{
			Log.e(tag, msg + "deleteCollectByCategoryId", e);
		}
	}

	public List<Collect> getCollectListByParentId(Integer categoryId)
	{
		try
		{
			List<Collect> list = new ArrayList<Collect>();
			SQLiteDatabase db = helper.getWritableDatabase();
			// Same company query as getCollectByCategoryId, without the exhibitions.
			Cursor companyCursor = db.rawQuery("select ls_id,name,real_id from ls_company where category_id = ?", new String[] { categoryId.toString() });
			this.addDataToList(list, companyCursor, 0);
			if (companyCursor != null)
			{
				companyCursor.close();
			}
			db.close();
			return list;
		}
		catch (Exception e)
		{
			Log.e(tag, msg + "getCollectListByParentId", e);
			return null;
		}
	}

	/**
	 * 把cursor数据添加到list里面
	 * 
	 * @param list
	 * @param cursor
	 * @param who
	 *            0是公司，1是展览
	 */
	private void addDataToList(List<Collect> list, Cursor cursor, int who)
	{

		try
		{
			// If a row fails, the rows added so far stay in the list and the caller still returns
			// it; who is stored as given, without checks.
			while (cursor.moveToNext())
			{
				Collect collect = new Collect();
				collect.setId(cursor.getInt(0));
				collect.setName(cursor.getString(1));
				collect.setRealId(cursor.getLong(2));
				collect.setWho(who);
				Log.i(TAG, "RealId:" + cursor.getInt(2));
				list.add(collect);

			}
		}
		catch (Exception e)
		{
			Log.e(tag, msg + "addDataToList", e);
		}

	}
}
