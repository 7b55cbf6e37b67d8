/*
 * Builds HttpURLConnection objects for GET and form-encoded POST requests and sends them through
 * the system default proxy when one is set. The string-returning helpers open the connection, log
 * the status code, and read the body through IOUtil only when the status is 200. The pathKey
 * overloads first turn a config key into a full URL with getRemotePath, then add parameters:
 * appendParams puts them in the query string and buildParams puts them in the request body. The
 * POST overload that takes a Context also reads the session id stored in the "user" preferences.
 * The last three methods check whether the active network is available, and one of them shows a
 * settings dialog when it is not.
 */
package biz.zalvonia.client.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.util.Log;

import biz.zalvonia.client.activity.MainActivity;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

/**
 * 连接工具类
 *  
 */
public class ConnectUtil {
	/**
	 * Log tag used by every Log.i call in this class.
	 */
	public static final String TAG = "ConnectUtil";
	
	/**
	 * Opens the connection but does not connect it, so callers can still set the method and
	 * headers. When android.net.Proxy reports a default host, the connection goes through an HTTP
	 * proxy at that host and port; when the host is null, it connects directly.
	 */
	public static HttpURLConnection requestHttpURLConnectionByNetOrWap(
			String path) throws Exception {
		URL url = new URL(path);
		HttpURLConnection conn;
		if (Proxy.getDefaultHost() != null) {
			java.net.Proxy p = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(Proxy.getDefaultHost(), Proxy.getDefaultPort()));
			conn = (HttpURLConnection) url.openConnection(p);// 设置代理对象
		} else {
			conn = (HttpURLConnection) url.openConnection();
		}
		return conn;
	}

	/**
	 * 打开一个GET请求的连接
	 * 
	 * @param path
	 *            请求目标URL
	 * @return 封装了服务器响应的HttpURLConnection对象
	 */
	public static HttpURLConnection openGETConnection(String path)
			throws Exception {
		// Only the method and a 5000 ms connect timeout are set; the request is sent when the
		// caller first asks for the response code or the input stream.
		HttpURLConnection conn = requestHttpURLConnectionByNetOrWap(path);
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(5 * 1000);
		return conn;
	}

	/**
	 * 打开一个POST请求的连接
	 * 
	 * @param path
	 *            请求目标的URL
	 * @param param
	 *            请求参数
	 * @return 封装了服务器响应的HttpURLConnection对象
	 */
	public static HttpURLConnection openPOSTConnection(String path, byte[] param)
			throws Exception {
		// Calling getOutputStream connects the connection, so every setRequestProperty call must
		// come before it; a header set after connecting throws IllegalStateException.
		// Content-Length is the byte count of param, so a 9-byte body sends "9". The stream is
		// flushed before return, and the caller then reads the response.
		HttpURLConnection conn = requestHttpURLConnectionByNetOrWap(path);

		conn.setConnectTimeout(5 * 1000);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("Charset", "UTF-8");
		conn.setRequestProperty("Content-Length", String.valueOf(param.length));
		conn.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");

		DataOutputStream outStream = new DataOutputStream(conn
				.getOutputStream());
		outStream.write(param);
		outStream.flush();

		return conn;
	}
	
	/**
	 * 打开一个POST请求的连接
	 * 
	 * @param path
	 *            请求目标的URL
	 * @param param
	 *            请求参数
	 * @param jsessionid
	 *            用户JSESSIONID
	 * @return 封装了服务器响应的HttpURLConnection对象
	 */
	public static HttpURLConnection openPOSTConnection(String path, byte[] param, String jsessionid)
			throws Exception {
		// Same steps as the two-argument overload, plus a Cookie header. For example, jsessionid
		// "abc" is sent as "JSESSIONID=abc", and a null jsessionid is sent as "JSESSIONID=null".
		HttpURLConnection conn = requestHttpURLConnectionByNetOrWap(path);

		conn.setConnectTimeout(5 * 1000);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("Cookie", "JSESSIONID=" + jsessionid);
		conn.setRequestProperty("Charset", "UTF-8");
		conn.setRequestProperty("Content-Length", String.valueOf(param.length));
		conn.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		
		DataOutputStream outStream = new DataOutputStream(conn
				.getOutputStream());
		outStream.write(param);
		outStream.flush();

		return conn;
	}

	/**
	 * 执行GET方式请求<br>
	 * <i>return String</i><br>
	 *
	 * @param path 请求URL
	 * @return 服务器响应数据
	 * @throws Exception
	 */
	public static String getDataFromServerByGet(String path) throws Exception {
		// getResponseCode is called twice, but the second call returns the status already received
		// without a new request. Any status other than 200 returns null, and IOUtil closes the
		// input stream after reading it.
		HttpURLConnection conn = openGETConnection(path);
		Log.i(TAG, "ResponseCode:" + conn.getResponseCode());
		String result = null;
		if (conn.getResponseCode() == 200) {
			result = IOUtil.inputStreamToString(conn.getInputStream(), "UTF-8");
		}
		return result;
	}

	/**
	 * 执行GET方式请求<br>
	 * <i>return String</i><br>
	 *
	 * @param pathKey 请求URL对应上下文的key值
	 * @param params  GET请求的对应参数key值
	 * @param values  GET请求的对应参数值
	 * @return 服务器响应数据
	 * @throws Exception
	 */
	public static String getDataFromServerByGet(String pathKey,
			String[] params, String[] values) throws Exception {
		// The URL is resolved from config first, and the parameters are then added as a query
		// string, so the path must not already contain a query.
		String path = getRemotePath(pathKey);
		path = appendParams(params, values, path);
		return getDataFromServerByGet(path);
	}

	/**
	 * 执行POST方式请求<br>
	 * <i>return String</i><br>
	 *
	 * @param path        请求URL
	 * @param paramString 请求参数
	 * @param jsessionid  用户JSESSIONID
	 * @return 服务器响应数据
	 * @throws Exception
	 */
	public static String getDataFromServerByPost(String path,
			 String paramString, String jsessionid) throws Exception {
		Log.i(TAG, "path:" + path);
		// getBytes() with no charset argument uses the platform default charset, which is UTF-8 on
		// Android and matches the Charset header.
		HttpURLConnection conn = openPOSTConnection(path, paramString
				.getBytes(), jsessionid);
		Log.i(TAG, "ResponseCode:" + conn.getResponseCode());
		String result = null;
		if (conn.getResponseCode() == 200) {
			result = IOUtil.inputStreamToString(conn.getInputStream(), "UTF-8");
		}
		return result;
	}
	
	/**
	 * 执行POST方式请求<br>
	 * <i>return String</i><br>
	 *
	 * @param path        请求URL
	 * @param paramString 请求参数
	 * @return 服务器响应数据
	 * @throws Exception
	 */
	public static String getDataFromServerByPost(String path,
			 String paramString) throws Exception {
		Log.i(TAG, "path:" + path);
		// Sends no Cookie header, so the server sees the request without the stored session.
		HttpURLConnection conn = openPOSTConnection(path, paramString
				.getBytes());
		Log.i(TAG, "ResponseCode:" + conn.getResponseCode());
		String result = null;
		if (conn.getResponseCode() == 200) {
			result = IOUtil.inputStreamToString(conn.getInputStream(), "UTF-8");
		}
		return result;
	}
	
	/**
	 * 执行POST方式请求<br>
	 * <i>return String</i><br>
	 *
	 * @param pathKey 请求URL对应上下文的key值
	 * @param params  POST请求的对应参数key值
	 * @param values  POST请求的对应参数值
	 * @param context 应用程序上下文
	 * @return 服务器响应数据
	 * @throws Exception
	 */
	public static String getDataFromServerByPost(String pathKey,
			String[] params, String[] values, Context context) throws Exception {
		// Reads the session id that SharedPreferencesUtil.saveUserInfo stores under "jsessionid"
		// in the "user" file. If it is missing or only whitespace, the method returns null without
		// any request, which is the same value a non-200 response gives.
		String path = getRemotePath(pathKey);
		String paramString = buildParams(params, values);
		// 读取用户的JSESSIONID
		SharedPreferences sp = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		String jsessionid = sp.getString("jsessionid", null);
		if (jsessionid == null || "".equals(jsessionid.trim()))
			return null;
		return getDataFromServerByPost(path, paramString, jsessionid);
	}

	/**
	 * 执行POST方式请求<br>
	 * <i>return String</i><br>
	 *
	 * @param pathKey 请求URL对应上下文的key值
	 * @param params  POST请求的对应参数key值
	 * @param values  POST请求的对应参数值
	 * @return 服务器响应数据
	 * @throws Exception
	 */
	public static String getDataFromServerByPost(String pathKey,
			String[] params, String[] values) throws Exception {
		// No session is read or sent here, unlike the Context overload.
		String path = getRemotePath(pathKey);
		String paramString = buildParams(params, values);
		return getDataFromServerByPost(path, paramString);
	}

	/**
	 * 获取请求的URL<br>
	 *
	 * @param pathKey 请求URL对应上下文的key值
	 * @return 请求URL
	 */
	public static String getRemotePath(String pathKey) {
		// Joins the config value for "url" and the config value for pathKey with no separator, so
		// any slash must already be in one of them. For example, "H/app" plus "/list" gives
		// "H/app/list".
		StringBuilder requestUrl = new StringBuilder();
		String host = ConfigUtil.getString("url");
		requestUrl.append(host);
		requestUrl.append(ConfigUtil.getString(pathKey));
		return requestUrl.toString();
	}

	/**
	 * 构建请求参数<br> 
	 * 
	 * @param params
	 * @param values
	 * @return
	 */
	public static String buildParams(String[] params, String[] values) {
		// Pairs names and values by index. values must be at least as long as params, or an
		// ArrayIndexOutOfBoundsException is thrown; extra values are ignored, and a null value
		// becomes the text "null". Example: {"a","b"} and {"1","2"} build "&a=1&b=2", and removing
		// the first "&" gives "a=1&b=2". An empty params array gives "".
		String paramString = "";
		if (params == null || values == null)
			return paramString;
		for (int i = 0; i < params.length; i++) {
			paramString += "&";
			paramString += params[i] + "=";
			paramString += values[i];
		}
		paramString = paramString.replaceFirst("&", "");
		return paramString;
	}

	/**
	 * 拼接请求参数<br> 
	 * 
	 * @param params
	 * @param values
	 * @param remotePath
	 * @return
	 */
	public static String appendParams(String[] params, String[] values, String remotePath) {
		// Builds the same "&name=value" sequence onto the URL, then turns the first "&" into "?".
		// Example: "/p" with {"id"} and {"7"} becomes "/p&id=7" and then "/p?id=7". This relies on
		// remotePath containing no "&" of its own. Null arrays return the path unchanged.
		if (params == null || values == null)
			return remotePath;
		for (int i = 0; i < params.length; i++) {
			remotePath += "&";
			remotePath += params[i] + "=";
			remotePath += values[i];
		}
		remotePath = remotePath.replaceFirst("&", "?");
		return remotePath;
	}

	/**
	 * 获得网络状态<br> 
	 * 
	 * @param activity
	 * @return
	 */
	public static boolean getNetWorkState(Activity activity) {
 		// Returns false when there is no active network or when any exception is thrown; the
 		// exception is swallowed.
 		boolean netstate = false;
 		try {
			ConnectivityManager connectivity = (ConnectivityManager)  
			        activity.getSystemService(Context.CONNECTIVITY_SERVICE);  
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null) {
			    netstate = connectivity.getActiveNetworkInfo().isAvailable();
			}
		} catch (Exception e) {}

 		return netstate;
	}

	/**
	 * 网络是否可用<br>
	 * as: 查看网络是否可用，不可用时弹出网络设置对话框<br>
	 * 
	 * @param activity
	 * @return boolean
	 */
	public static boolean netWorkStatus(final Activity activity) {
		// Returns true immediately when the network is available. Otherwise it shows the dialog
		// and returns false at once, because show() does not wait for the user, so the button
		// actions happen later.
		boolean netstate = false;
		ConnectivityManager connectivity = (ConnectivityManager)  
		        activity.getSystemService(Context.CONNECTIVITY_SERVICE);  
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info != null) {
		    netstate = connectivity.getActiveNetworkInfo().isAvailable();
		}

		if (netstate == true) {
		    return netstate;
		}
		AlertDialog.Builder b = new AlertDialog.Builder(activity)
			.setTitle("没有可用的网络").setMessage("是否对网络进行设置？");
			b.setPositiveButton("是",  
			        new DialogInterface.OnClickListener() {  
			            public void onClick(DialogInterface dialog, int whichButton) {
			                // 打开系统无线网络设置界面
			        		Intent mIntent = new Intent("/");
			        		// Starts the system wireless settings screen through an explicit
			        		// component with request code 0, so the result goes to the calling
			        		// activity's onActivityResult.
			        		ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
			        		mIntent.setComponent(comp);
			        		mIntent.setAction("android.intent.action.VIEW");  
			        		activity.startActivityForResult(mIntent, 0);
			            }
			}).setNeutralButton("否", new DialogInterface.OnClickListener() {
                // Cancels the dialog, opens MainActivity, and finishes the current activity so it
                // is removed from the back stack.
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();

                    Intent intent = new Intent(activity, MainActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                }
            }).show();
		return netstate;
	}
	
	/**
	 * Same availability check as netWorkStatus, but it shows no dialog and has no try block, so an
	 * exception from the system service reaches the caller.
	 */
	public static boolean netWorkStatusNoToast(final Activity activity) {
		boolean netstate = false;
		ConnectivityManager connectivity = (ConnectivityManager)  
		        activity.getSystemService(Context.CONNECTIVITY_SERVICE);  
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info != null) {
		    netstate = connectivity.getActiveNetworkInfo().isAvailable();
		}

		return netstate;
	}
}
