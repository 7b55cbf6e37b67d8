/*
 * Stores and reads the logged-in user's six fields in the private "user" preferences file.
 * ConnectUtil reads the session id from the same file under the same "jsessionid" key.
 * judgeLoginPast counts a user as logged in when a non-empty username is stored. isFirstInstall
 * keeps its flag in a separate "FirstInstall" file.
 */
package biz.zalvonia.client.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 系统SP操作类
 *  
 */
public class SharedPreferencesUtil {

    private static final String Tag = "SharedPreferencesUtil";

	/**
	 * 获取用户SP信息
	 * 
	 * @param activity
	 * @return
	 */
	public static Map<String, String> getUserInfo(Activity activity) {
		// The map always has the same six keys; an entry that was never stored maps to null.
		Map<String, String> map = new HashMap<String, String>();
		SharedPreferences sp = activity.getSharedPreferences("user",
				Context.MODE_PRIVATE);
		Log.i(Tag, "getUserInfo() ---- username:" + sp.getString("username", null));
		map.put("id", sp.getString("id", null));
		map.put("username", sp.getString("username", null));
		map.put("password", sp.getString("password", null));
		map.put("nickname", sp.getString("nickname", null));
		map.put("jsessionid", sp.getString("jsessionid", null));
		map.put("name", sp.getString("name", null));
		return map;
	}

	/**
	 * 保存用户SP信息
	 * 
	 * @param userMap 用户信息
	 * @param activity
	 */
	public static void saveUserInfo(Map<String, String> userMap,
			Activity activity) {
        Log.i(Tag, "saveUserInfo() ---- username:" + userMap.get("username"));
		SharedPreferences sp = activity.getSharedPreferences("user",
				Context.MODE_PRIVATE);
        // Putting a null value removes that key from SharedPreferences, so a field missing from
        // userMap clears the stored value. commit writes to storage synchronously before
        // returning.
        SharedPreferences.Editor editor = sp.edit();
		editor.putString("id", userMap.get("id"));
		editor.putString("username", userMap.get("username"));
		editor.putString("password", userMap.get("password"));
		editor.putString("nickname", userMap.get("nickname"));
		editor.putString("jsessionid", userMap.get("jsessionid"));
		editor.putString("name", userMap.get("name"));
		editor.commit();
	}

	/**
	 * 判断用户是否登录过（已保存用户名）
	 * 
	 * @param activity
	 * @return boolean
	 */
	public static boolean judgeLoginPast(Activity activity) {
		SharedPreferences sp = activity.getSharedPreferences("user",
				Context.MODE_PRIVATE);
		// getString returns null when no username is stored, and StringUtil.hasText decides
		// whether the result counts as present.
		return StringUtil.hasText(sp.getString("username", null));
	}
	
	/**
	 * 是否是首次安装<br> 
	 * 
	 * @param activity
	 * @return
	 */
	public static boolean isFirstInstall(Activity activity) {
        // The first call writes "first_install" and returns true; every later call finds the key
        // and returns false until the app's data is cleared.
        boolean isFirstIntall = false;
        SharedPreferences sp = activity.getSharedPreferences("FirstInstall",
                Context.MODE_PRIVATE);
        String firstInstall = sp.getString("first_install", null);
        if (firstInstall == null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("first_install", "true");
            editor.commit();
            isFirstIntall = true;
        }
		return isFirstIntall;
	}
}
