/*
 * Base activity that checks and reads the login state stored on the phone, performs the login call
 * and wraps the server requests that subclasses make. login sends the credentials through
 * getDataStringByPost and parses the reply as JSON. When the returned username matches the one
 * sent, it copies the server's user fields into the caller's map, saves them through
 * SharedPreferencesUtil, hands them to the application object and calls ActivityUtil.bindUser. The
 * three request helpers delegate to ConnectUtil and return null for a null, blank or HTML-page
 * reply, or when an exception is thrown.
 */
package biz.zalvonia.client.common;

import android.app.Activity;

import biz.zalvonia.client.activity.CustomApplication;
import biz.zalvonia.client.util.ActivityUtil;
import biz.zalvonia.client.util.ConnectUtil;
import biz.zalvonia.client.util.SharedPreferencesUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * Activity基类，
 * 封装登录及网络请求等公共方法
 */
public class BaseActivity extends Activity {
    /**
     * No method of this class reads or writes this field.
     */
    public Map<String, String> userInfo;
    /**
     * Always this activity; passed as the context to the utility classes.
     */
    private Activity baseActivity = this;
    
    /**
     * 判断本地保存的登录信息是否已过期
     * 
     * @return boolean
     */
    public boolean isLoginPast() {
        return SharedPreferencesUtil.judgeLoginPast(baseActivity);
    }

    /**
     * 从本地数据库获取用户的登录信息
     * 
     * @return map
     */
    public Map<String, String> getUserInfoBySharedPreferences() {
        return SharedPreferencesUtil.getUserInfo(baseActivity);
    }

    /**
     * 用户登录接口
     * 
     * @return map
     */
    public Map<String, String> login(Map<String, String> user) {
        // Stays null when any exception is thrown below, for example a reply that is not valid
        // JSON or lacks a key read with getString.
        Map<String, String> rs = null;
        try {
            String username;
            String[] params = { "username", "password", "isMobile", "loginJsessionid" };
            String[] paramValues = { user.get("username"), user.get("password"), "true", user.get("jsessionid") };
            // Login goes through POST, so the password travels in the request body, not the URL;
            // "isMobile" is always "true".
            String loginStr = getDataStringByPost("user_center_login", params, paramValues);
            // getDataStringByPost already turns empty, HTML and failed responses into null.
            if (loginStr == null) {
                return null;
            } else {
                JSONObject jsonObject = new JSONObject(loginStr);
                boolean bl = false;
                if (jsonObject != null && jsonObject.length() > 0) {
                    // Every pass compares the same two values, so the outcome is settled on the
                    // first pass; getString throws if the reply has no "username" key, which ends
                    // in the catch and a null result.
                    for (int i = 0; i < jsonObject.length(); i++) {
                        username = user.get("username");
                        String josnUser = jsonObject.getString("username");
                        if (username.equals(josnUser)) {
                            bl = true;
                            break;
                        }
                    }
                }
                // 登录成功
                if (bl) {
                    // getString throws on the first missing key; the fields already put stay in
                    // the caller's map, but nothing is saved and null is returned.
                    user.put("id", jsonObject.getString("id"));
                    user.put("username", jsonObject.getString("username"));
                    user.put("nickname", jsonObject.getString("nickname"));
                    user.put("jsessionid", jsonObject.getString("jsessionid"));
                    user.put("name", jsonObject.getString("name"));
                    // 把服务器返回的用户信息保存在手机端
                    SharedPreferencesUtil.saveUserInfo(user, baseActivity);
                    // The cast requires the application class to be CustomApplication; any other
                    // class throws here and the method returns null.
                    CustomApplication application = (CustomApplication) baseActivity.getApplication();
                    application.setUserMap(user);
                    ActivityUtil.bindUser(baseActivity);
                }
                // The caller's map is returned even when the usernames differ, so a non-null
                // result alone does not show the login succeeded.
                rs = user;
            }
        } catch (Exception e) {

        }
        return rs;
    }

    /**
     * The HTML check trims first and is case-sensitive: "  <!DOCTYPE html>" gives null, while
     * "<!doctype html>" is returned as is.
     */
    public String getDataStringByPost(String interName, String[] params, String[] paramValues) {
        try {
            String resultMess = ConnectUtil.getDataFromServerByPost(interName, params, paramValues);
            if (resultMess != null && !"".equals(resultMess.trim()) && !resultMess.trim().startsWith("<!DOCTYPE")) {
                return resultMess;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same filtering as the overload above, but passes the activity on to ConnectUtil.
     */
    public String getDataStringByPost(String interName, String[] params, String[] paramValues, Activity activity) {
        try {
            String resultMess = ConnectUtil.getDataFromServerByPost(interName, params, paramValues, activity);
            if (resultMess != null && !"".equals(resultMess.trim()) && !resultMess.trim().startsWith("<!DOCTYPE")) {
                return resultMess;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * GET counterpart with the same null rules: null, blank or "<!DOCTYPE" replies and exceptions
     * all give null.
     */
    public String getDataStringByGet(String interName, String[] params, String[] paramValues) {
        try {
            String resultMess = ConnectUtil.getDataFromServerByGet(interName, params, paramValues);
            if (resultMess != null && !"".equals(resultMess.trim()) && !resultMess.trim().startsWith("<!DOCTYPE")) {
                return resultMess;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }
}
