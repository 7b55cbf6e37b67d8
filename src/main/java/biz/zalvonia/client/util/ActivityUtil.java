/*
 * Static helpers that move user info between a string map and a Bundle, ask the server for counts
 * and relationships through ConnectUtil, and cache server responses in the app's private files.
 * Card pages are cached per page key as a card file plus a timestamp file. getInputStreamCard
 * reads them and refetches through getCardDataByHttp when they are stale, and a background
 * OutPutStreamCard rewrites both files, card first and date second. Category, company and
 * company-detail JSON is cached under file names built from string resources plus an id.
 * startThread runs CacheData, which caches the categories and starts one CacheCompanyData thread
 * per category id to cache companies and their details.
 */
package biz.zalvonia.client.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import biz.zalvonia.client.activity.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Mostly static; only the category and company caching chain uses instance methods, because its
 * inner Runnables call back through ActivityUtil.this.
 */
public class ActivityUtil {

		public static final String TAG = "ActivityUtil";
		
		/**
		 * Keys of the user-info map; each pairs with the BUNDLE_ constant of the same suffix, and
		 * the two conversion methods below translate between them.
		 */
		public static final String USERINFO_ID = "id";
		public static final String USERINFO_USERNAME = "username";
    public static final String USERINFO_PASSWORD = "password";
    public static final String USERINFO_NICKNAME = "nickname";
		public static final String USERINFO_JSESSIONID = "jsessionid";
		public static final String USERINFO_NAME = "name";
		
		/**
		 * Bundle keys for the same six fields, prefixed with userinfo_ so they differ from the map
		 * keys.
		 */
		public static final String BUNDLE_ID = "userinfo_id";
    public static final String BUNDLE_USERNAME = "userinfo_username";
    public static final String BUNDLE_PASSWORD = "userinfo_password";
    public static final String BUNDLE_NICKNAME = "userinfo_nickname";
		public static final String BUNDLE_JSESSIONID = "userinfo_jsessionid";
		public static final String BUNDLE_NAME = "userinfo_name";
		
		/**
		 * 将userInfo转换为bundle
		 * 
		 * @param userInfo
		 * @return
		 */
		public static Bundle userInfoToBundle(Map<String, String> userInfo){
			if(userInfo == null){
				return null;
			}
			try{
				// All six keys are always written, and a missing map value becomes an empty
				// string, so bundleToUserInfo on the result gives the same six entries with no
				// nulls.
				Bundle bundle = new Bundle();
				bundle.putString(ActivityUtil.BUNDLE_ID,   userInfo.get(ActivityUtil.USERINFO_ID) == null  ? "" : userInfo.get(ActivityUtil.USERINFO_ID));
				bundle.putString(ActivityUtil.BUNDLE_USERNAME,   userInfo.get(ActivityUtil.USERINFO_USERNAME) == null  ? "" : userInfo.get(ActivityUtil.USERINFO_USERNAME));
				bundle.putString(ActivityUtil.BUNDLE_PASSWORD,   userInfo.get(ActivityUtil.USERINFO_PASSWORD) == null  ? "" : userInfo.get(ActivityUtil.USERINFO_PASSWORD));
				bundle.putString(ActivityUtil.BUNDLE_NICKNAME,   userInfo.get(ActivityUtil.USERINFO_NICKNAME) == null  ? "" : userInfo.get(ActivityUtil.USERINFO_NICKNAME));
				bundle.putString(ActivityUtil.BUNDLE_JSESSIONID, userInfo.get(ActivityUtil.USERINFO_JSESSIONID) == null ? "" : userInfo.get(ActivityUtil.USERINFO_JSESSIONID));
				bundle.putString(ActivityUtil.BUNDLE_NAME,       userInfo.get(ActivityUtil.USERINFO_NAME) == null ? "" : userInfo.get(ActivityUtil.USERINFO_NAME));
				return bundle;
			}catch(Exception e){
				return null;
			}
		}
		
		/**
		 * 将bundle转换为userInfo
		 * 
		 * @param bundle
		 * @return
		 */
		public static Map<String, String> bundleToUserInfo(Bundle bundle){
			if(bundle == null){
				return null;
			}
			try{
				Map<String, String> userInfo = new HashMap<String, String>();
				// Mirror of userInfoToBundle: absent Bundle keys become empty strings, so the map
				// always holds exactly six entries; e.g. a Bundle with only userinfo_id="7" gives
				// id="7" and five empty strings.
				userInfo.put(ActivityUtil.USERINFO_ID,   bundle.getString(ActivityUtil.BUNDLE_ID)   == null ? "" : bundle.getString(ActivityUtil.BUNDLE_ID));
				userInfo.put(ActivityUtil.USERINFO_USERNAME,   bundle.getString(ActivityUtil.BUNDLE_USERNAME)   == null ? "" : bundle.getString(ActivityUtil.BUNDLE_USERNAME));
				userInfo.put(ActivityUtil.USERINFO_PASSWORD,   bundle.getString(ActivityUtil.BUNDLE_PASSWORD)   == null ? "" : bundle.getString(ActivityUtil.BUNDLE_PASSWORD));
				userInfo.put(ActivityUtil.USERINFO_NICKNAME,   bundle.getString(ActivityUtil.BUNDLE_NICKNAME)   == null ? "" : bundle.getString(ActivityUtil.BUNDLE_NICKNAME));
				userInfo.put(ActivityUtil.USERINFO_JSESSIONID, bundle.getString(ActivityUtil.BUNDLE_JSESSIONID) == null ? "" : bundle.getString(ActivityUtil.BUNDLE_JSESSIONID));
				userInfo.put(ActivityUtil.USERINFO_NAME,       bundle.getString(ActivityUtil.BUNDLE_NAME)       == null ? "" : bundle.getString(ActivityUtil.BUNDLE_NAME));
				return userInfo;
			}catch(Exception e){
				return null;
			}
		}
		
		
    /***
     * 获取关注数量
     * @param fromId 起始id
     * @return weiboCount 关注数量
     */
    public static String getAttentionCount(String fromId){
    	// Stays "0" only when the request throws; otherwise whatever string ConnectUtil returns is
    	// passed back as is, without parsing.
    	String weiboCount = "0";
    	try {
    		weiboCount = ConnectUtil.getDataFromServerByPost(
                "Liaison_Attention_Count",
                new String[]{"fromId"}, 
                new String[]{fromId});
			} catch (Exception e) {
							
			}
			return weiboCount;
    }
    
    /***
     * 获取粉丝数量
     * @param fromId 起始id
     * @return weiboCount 粉丝数量
     */
    public static String getFansCount(String fromId){
    	// Same pattern as getAttentionCount, against the fans-count action with the same fromId
    	// parameter.
    	String weiboCount = "0";
    	try {
    		weiboCount = ConnectUtil.getDataFromServerByPost(
                "Liaison_Fans_Count",
                new String[]{"fromId"}, 
                new String[]{fromId});
    		
			} catch (Exception e) {
							
			}
			return weiboCount;
    }
    
    /***
     * 获取微博数量
     * @param fromId 用户id
     * @return weiboCount 微博数量
     */
    public static String getWeiboCount(String fromId){
    	// Same pattern, but the server parameter is named userId while the argument is still
    	// called fromId.
    	String weiboCount = "0";
    	try {
    		weiboCount = ConnectUtil.getDataFromServerByPost(
                "Weibo_User_Count",
                new String[]{"userId"}, 
                new String[]{fromId});
			} catch (Exception e) {
							
			}
			return weiboCount;
    }
    
   
    
    public static boolean isFans(String fromId, String toId){
      // Only the exact reply "true" counts as a fan; an exception leaves "false", and any other
      // text, e.g. "TRUE" or "1", also yields false.
      String result = "false";
      try {
    		result = ConnectUtil.getDataFromServerByPost(
                      "Liaison_IsFans",
                      new String[]{"fromId", "toId"},
                      new String[]{fromId, toId});
			} catch (Exception e) {
					
			}
      return "true".equals(result) ? true : false;
    } 
    
    /**
     * 按页返回文件流时间
     * @param activity对应filestream的页面
     * @param pageNow 分页 载入列表
     * @return
     */
    public static String openCardDateFile(Activity activity,String pageNow){
    	// Reads the timestamp that outputStreamDate stored under pageNow + "_" +
    	// OUTPUT_CARD_DATE_NAME; a missing file or read error is logged and gives null, which
    	// getInputStreamCard treats as stale.
    	String date = null;
    	try {
				date = IOUtil.inputStreamToString(activity.openFileInput(pageNow+"_"+CommonUtil.OUTPUT_CARD_DATE_NAME), "utf-8");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
			return date;
    }
    /**
     * 按页返回文件流
     * @param activity对应filestream的页面
     * @param pageNow 分页 载入列表
     * @return
     */
    public static String openCardFile(Activity activity,String pageNow){
    	// Reads the cached card body for this page from pageNow + "_" + OUTPUT_CARD_NAME; returns
    	// null when the file is absent or unreadable.
    	String card = null;
    	try {
    		
				card = IOUtil.inputStreamToString(
							activity.openFileInput(pageNow+"_"+CommonUtil.OUTPUT_CARD_NAME), "utf-8");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
			return card;
    	
    }
    /**
     * 按页输出文件流时间
     * @param activity对应filestream的页面
     * @param pageNow 分页 载入列表
     */
    public static void outputStreamDate(Activity activity, String pageNow){
    	try {
			  // Replaces the page's date file with the current local time in yyyyMMddHHmmss, the
			  // pattern getInputStreamCard parses back; the text is digits only, so the default
			  // charset of getBytes does not change it.
			  OutputStream oStream = activity.openFileOutput(pageNow+"_"+CommonUtil.OUTPUT_CARD_DATE_NAME, Context.MODE_PRIVATE);
		    SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
			  String retStrFormatNowDate = sdf.format(new Date());
			  oStream.write(retStrFormatNowDate.getBytes());
			  oStream.flush();
			  oStream.close();
		  } catch (Exception e) {
			e.printStackTrace();
		  }
    }
    

    /**
     * 按页输出文件流
     * @param iStream
     * @param activity对应filestream的页面
     * @param pageNow 分页 载入列表
     */
    public static void outputStreamCard(Activity activity, InputStream iStream, String pageNow){
		  try {
			  // Copies the stream into the page's card file in 1024-byte chunks, writing only len
			  // bytes of each read so a short last chunk adds no leftover bytes from the buffer.
			  OutputStream oStream = activity.openFileOutput(pageNow+"_"+CommonUtil.OUTPUT_CARD_NAME, Context.MODE_PRIVATE);
			  byte[] b = new byte[1024];
			  int len;
			  while((len = iStream.read(b)) != -1){
				  oStream.write(b, 0, len);
			  }
			  
			  oStream.flush();
			  oStream.close();
			  iStream.close();
		  } catch (Exception e) {
			e.printStackTrace();
		  }
    }
    
    
    /**
     * Background writer started by getCardDataByHttp; it wraps bytes already read from the
     * connection in a ByteArrayInputStream, so the worker thread never reads from the network.
     */
    public static class OutPutStreamCard implements Runnable{

			private InputStream iStream;
			private Activity activity;
			private String pageNow;
			
			public OutPutStreamCard(Activity activity, byte[] b, String pageNow){
				this.activity = activity;
				this.iStream = new ByteArrayInputStream(b);
				this.pageNow = pageNow;
			}
			
			@Override
			public void run() {
				// The card is written before the date, so the timestamp is refreshed only after
				// the card write has finished or failed.
				outputStreamCard(this.activity, this.iStream, this.pageNow);
				outputStreamDate(this.activity, this.pageNow);
			}
    	
    }
    
    /**
     * 将inputStream转换为byte[]
     * @param iStream
     * @return
     * @throws IOException
     */
    public static byte[] inputStreamToByte(InputStream iStream) throws IOException{
    	
  	  // Reads one byte at a time until -1 and collects them; the input stream is closed before
  	  // returning, so callers cannot read from it again.
  	  ByteArrayOutputStream bOutputStream = new ByteArrayOutputStream();  
  	  while(true) {  
  		  int ch = iStream.read(); 
  		  if(ch == -1){	  
  			  break;
  		  }
  		  bOutputStream.write(ch);  
  	  }
  	  byte b[] = bOutputStream.toByteArray();  
  	  bOutputStream.flush();
		  bOutputStream.close();
		  iStream.close();
  	  return b;  
    }
    /**
     * 将byte从指定编码转换为String
     * @param b
     * @param coding
     * @return
     * @throws UnsupportedEncodingException
     */
    public static String byteToString(byte[] b, String coding) throws UnsupportedEncodingException{
    	// Decodes with the named charset, then replaces every carriage return and line feed with a
    	// space, so a CRLF pair becomes two spaces; an unknown charset name throws
    	// UnsupportedEncodingException.
    	String str = new String(b, coding);
      return str.replaceAll("\\r", " ").replaceAll("\\n", " ");
    }
    /**
     * 缓存网络数据到本地
     * @param path
     * @param paramStr
     * @param pageNow
     * @return
     */
    public static String getCardDataByHttp(Activity activity, String path, String paramStr, String pageNow){
    	// Returns null unless the POST gets HTTP 200 with a non-empty body; any exception while
    	// connecting or reading is swallowed and also gives null.
    	String card = null;
    	try {
				Log.i(TAG+":缓存浏览名片信息", "path:"+path);
    		HttpURLConnection conn = ConnectUtil.openPOSTConnection(path, paramStr.getBytes());
				// HttpURLConnection keeps the status after the first getResponseCode call, so the
				// check below does not send the request again.
				Log.i(TAG, "conn.getResponseCode():"+conn.getResponseCode());
    		if(conn.getResponseCode() == 200){
    			InputStream iStream = conn.getInputStream();
    		  byte[] b = ActivityUtil.inputStreamToByte(iStream);
    		   
    		  if(b != null && b.length > 0){
    		  	// Caching runs on a new thread while the decoded text is returned at once, so a
    		  	// caller may read the files before this write has finished.
    		  	OutPutStreamCard osc = new OutPutStreamCard(activity, b, pageNow);
            new Thread(osc).start();  				
            
            card = ActivityUtil.byteToString(b, "utf-8");
    		  }
    		}
    	}catch (Exception e) {}
			return card;
    }
    
    /**
     * 获取名片信息主方法
     * @param activity对应filestream的页面
     * @param prePath
     * @param params
     * @param paramValues
     * @param pageNow 分页 载入列表
     * @return
     */
    public static String getInputStreamCard(Activity activity, String prePath, String[] params, String[] paramValues, String pageNow){
    	// prePath is resolved by ConnectUtil into the full URL; the same path and body are reused
    	// for each refetch below.
    	String path = ConnectUtil.getRemotePath(prePath);
    	// Every "?" is removed from the buildParams output so it can be sent as the POST body.
    	String paramStr = ConnectUtil.buildParams(params, paramValues).replace("?", "");
			Log.i("ActivityUtil:getInputStreamCard", "path:"+path);				
			Log.i("ActivityUtil:getInputStreamCard", "paramStr:"+paramStr);
    	// Serve the cached card unless it is empty or at least an hour old. A missing or blank
    	// date file also forces a network fetch; if that fetch fails, the cached card is kept.
    	String card = ActivityUtil.openCardFile(activity, pageNow);
    	if(card != null && !"".equals(card.trim())){
    		String cached = card;
				Log.i(TAG+":读取缓存浏览名片信息", "path:"+path);
				try {
	    		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
    			String oldStr = ActivityUtil.openCardDateFile(activity, pageNow);
	    		if(oldStr != null && !"".equals(oldStr.trim())){
		    		// A date file that does not parse throws ParseException into the catch, which
		    		// leaves card as the cached text with no refetch.
		    		Date oldDate = df.parse(oldStr); 
		    		Date nowDate = new Date();
		    		// Example: 1 day 3 hours old gives timeDisDay 1 and a refetch; 59 minutes
		    		// gives day 0, hour 0 and keeps the cache; 70 minutes gives hour 1 and a
		    		// refetch. A future timestamp gives values of zero or less and keeps the
		    		// cache.
		    		long timeDis = nowDate.getTime() - oldDate.getTime();
		    		long timeDisDay = timeDis/(24*60*60*1000);
		    		Log.e("0000000000000000",String.valueOf(timeDisDay));
		    		long timeDisHour = (timeDis/(60*60*1000)-timeDisDay*24);
		    		if(timeDisDay > 0){
			  			card = ActivityUtil.getCardDataByHttp(activity, path, paramStr, pageNow);
			  		}else if(timeDisHour >= 1){
							card = ActivityUtil.getCardDataByHttp(activity, path, paramStr, pageNow);
						}
	    		}else{
	    			card = ActivityUtil.getCardDataByHttp(activity, path, paramStr, pageNow);
	    		}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(card == null){
					card = cached;
				}
  		}else{
  			// With no usable cache, the result is whatever the network returns, which may be null.
  			card = ActivityUtil.getCardDataByHttp(activity, path, paramStr, pageNow);
  		}
			return card;
    }
    
    
    /**
     * 从本地判断用户是否登陆
     * 
     * @param userInfo
     * @param activity
     * @return
     */
    @SuppressWarnings("unused")
    public static boolean judgeLoginFromLocal(Map<String, String> userInfo, Activity activity){
			boolean isLogin = false;
			
			// The passed map is replaced by the one loaded from SharedPreferencesUtil, so the
			// result depends only on the stored data.
			userInfo = SharedPreferencesUtil.getUserInfo(activity);
			String id = userInfo.get(ActivityUtil.USERINFO_ID);
			if(id != null && !"".equals(id)){
				isLogin = true;
			}
			return isLogin;
    }
    
    /**
     * 从本地判断用户是否登陆
     * 
     * @param activity
     * @return
     */
    public static boolean judgeLoginFromLocal(Activity activity){
			boolean isLogin = false;
			// Logged in means the stored id is non-null and non-empty; an id of only spaces still
			// counts.
			Map<String, String> userInfo = SharedPreferencesUtil.getUserInfo(activity);
			String id = userInfo.get(ActivityUtil.USERINFO_ID);
			if(id != null && !"".equals(id)){
				isLogin = true;
			}
			return isLogin;
    }
    
    /**
     * 从服务器端判断用户是否是登陆状态
     * 
     * @param activity
     */
    public static boolean judgeLoginFromServer(Activity activity){
    	boolean isLogin = false;
			String path = ConnectUtil.getRemotePath("user_judgeLogin");
			path = ConnectUtil.appendParams(null, null, path);
			Log.i(TAG, "path:"+path);
			try {
				// The session id is read straight from the "user" preferences file under key
				// "jsessionid", null if absent, and sent with an empty body.
				String jsessionId = activity.getSharedPreferences("user", Context.MODE_PRIVATE).getString("jsessionid", null);
				String result = ConnectUtil.getDataFromServerByPost(path, "", jsessionId);
				Log.i(TAG, "result:"+result);
				// Only an exact "true" reply counts; null, other text or an exception leave false.
				if(result != null){
					isLogin = "true".equals(result) ? true : false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
    	return isLogin;
    }
    
    /**
	  * 将分类数据保存在本地
	  * @param content
	  */
	  public static void writeCategoryFileData(Activity context, String content){
		  // The file name comes from a string resource, so the category cache is one file shared
		  // by this writer and readCategoryFileData.
		  String fileName = context.getString(R.string.category_data_file_name);
	  	writeFileData(context, fileName, content, Context.MODE_PRIVATE);
	  }
	  
	  /**
	   * 从本地读取分类数据
	   * @return
	   */
	  public static String readCategoryFileData(Activity context){
		  String fileName = context.getString(R.string.category_data_file_name);
	  	return readFileData(context, fileName);
	  }
	  
	  /**
	   * 
	   * @param context
	   * @param content
	   * @param categoryId
	   */
	  public static void writeCompanyFileData(Activity context, String content, String categoryId){
		  // One company-list file per category, named resource name + "_" + categoryId, the same
		  // name readCompanyFileData builds.
		  String fileName = context.getString(R.string.company_data_file_name)+"_"+categoryId;
	  	writeFileData(context, fileName, content, Context.MODE_PRIVATE);
	  }
	  
	  /**
	   * 
	   * @param context
	   * @param categoryId
	   * @return
	   */
	  public static String readCompanyFileData(Activity context, String categoryId){
		  String fileName = context.getString(R.string.company_data_file_name)+"_"+categoryId;	  
	  	return readFileData(context, fileName);
	  }
	  
	  /**
	   * 
	   * @param content
	   * @param companyId
	   */
	  public static void writeCompanyDetailFileData(Activity context, String content, String companyId){
      	// One detail file per company, named the same way with companyId.
      	String fileName = context.getString(R.string.company_detail_data_file_name)+"_"+companyId;
      	writeFileData(context, fileName, content, Context.MODE_PRIVATE);
      }
      
      /**
       * 
       * @param companyId
       * @return
       */
      public static String readCompanyDetailFileData(Activity context, String companyId){
      	String fileName = context.getString(R.string.company_detail_data_file_name)+"_"+companyId;
      	return readFileData(context, fileName);
      }
	  
	  /**
	   * 往内部存储写数据：若指定名字的文件不存在，openFileOutput(String name,int mode)
	   * 会自动创建该文件。写入失败时删除该文件。
	   * */
	  public static void writeFileData(Activity context, String fileName, String content, int mode) {
		  try {
				// openFileOutput creates the file if it is missing; every caller in this class
				// passes MODE_PRIVATE, which replaces any existing content.
				FileOutputStream foStream = context.openFileOutput(fileName, mode);
			  byte[] b = content.getBytes("UTF-8");
			  foStream.write(b);
			  foStream.flush();
			  foStream.close();
		  } catch (Exception e) {
			  // On any failure the possibly partial file is deleted, so readers find no file and
			  // get an empty string instead of cut-off JSON.
			  File file = context.getFileStreamPath(fileName);
			  if(file != null){
			  	file.delete();
			  }
			  e.printStackTrace();
		  }
	  }
	  
	  /**
	   * 从文件中取数据
	   * @param context
	   * @param fileName 文件名
	   * @return 文件内容
	   */
	  public static String readFileData(Activity context, String fileName) {
	  	// Returns "" rather than null when the file is missing or unreadable; the cacheCompany and
	  	// cacheCompanyDetail checks rely on that empty string to trigger a fetch.
	  	String content = "";
	  	try {
				FileInputStream fiStream = context.openFileInput(fileName);
				byte[] b = new byte[fiStream.available()];
		  	fiStream.read(b);
		  	fiStream.close();
		  	content = new String(b, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
	  	return content;
	  }
	  
		/**
		 * 调用缓存
		 * @param activity
		 */
		public void startThread(Activity activity){
			// Runs the whole caching chain off the calling thread: CacheData fetches the
			// categories, then starts one thread per category.
			CacheData cd = new CacheData(activity);
			new Thread(cd).start();
		}
		
		/**
		 * 缓存分类数据及数据列表
		 * @param activity
		 * @return
		 * @throws Exception
		 */
		public String cacheCategory(Activity activity) throws Exception{
			// Always goes to the network; the reply is cached only if it is non-empty and holds no
			// HTML doctype, but it is returned either way, and text that is not JSON then makes
			// CacheData stop in its catch.
			String result = ConnectUtil.getDataFromServerByPost(
					"get_company_category_list", 
					new String[]{"categoryId"}, 
					new String[]{CommonUtil.COMPANY_CATEGORY_ID});
			if(result != null && !"".equals(result)){
				if(result.indexOf("<!DOCTYPE html")<0){// not 404 error page
					ActivityUtil.writeCategoryFileData(activity, result);
				}
			}
			return result;
		}
		
		/**
		 * 缓存公司数据及数据列表
		 * @return
		 */
		public String cacheCompany(Activity activity, String categoryId) throws Exception{
			String result = "";
			// init
			result = ActivityUtil.readCompanyFileData(activity, categoryId);
			// Fetches only when nothing is cached or the cache starts with an HTML doctype after
			// four spaces; otherwise the cached text is returned with no network call and is not
			// refreshed here.
			if(result.equals("") || result.startsWith("    <!DOCTYPE html")){// 本地无缓存或者404错误的page，联网获取数据
				result = ConnectUtil.getDataFromServerByPost(
						"company_list_top", 
						new String[]{"condition.categoryId"},
						new String[]{categoryId});
				if(result != null && !"".equals(result)){
					if(result.indexOf("<!DOCTYPE html")<0){// 非404错误的page数据，缓存进本地
						ActivityUtil.writeCompanyFileData(activity, result, categoryId);
					}
				}
			}
			return result;
		}
		
		/**
		 * 缓存公司数据
		 */
		public void cacheCompanyDetail(Activity activity, String companyId) throws Exception{
			String result = "";
			// init
			result = ActivityUtil.readCompanyDetailFileData(activity, companyId);
			// Same cache-or-fetch rule as cacheCompany, keyed by companyId; the result is only
			// written, not returned.
			if(result.equals("") || result.startsWith("    <!DOCTYPE html")){// 本地无缓存或者404错误的page，联网获取数据
				result = ConnectUtil.getDataFromServerByPost(
						"CompanyDetail", 
						new String[]{"id"},
						new String[]{companyId});
				if(result != null && !"".equals(result)){
					if(result.indexOf("<!DOCTYPE html")<0){// 非404错误的page数据，缓存进本地
						ActivityUtil.writeCompanyDetailFileData(activity, result, companyId);
					}
				}
			}
		}
		
		/**
		 * Worker for one category: caches its company list, then caches each company's detail in
		 * turn on this same thread.
		 */
		private class CacheCompanyData implements Runnable{
			
			private String categoryId;
			private Activity activity;
			
			public CacheCompanyData(Activity activity, String categoryId){
				this.activity = activity;
				this.categoryId = categoryId;
			}
			
			@Override
			public void run(){
				try {
					String compnay = ActivityUtil.this.cacheCompany(this.activity, categoryId);
					// A reply that is not JSON throws here and skips all details for this
					// category; a row without an id throws and skips the remaining rows.
					JSONArray jac = new JSONArray(compnay);
					for(int j=0; j<jac.length(); j++){
						String companyId = jac.getJSONObject(j).getString("id");// 获取id
						ActivityUtil.this.cacheCompanyDetail(this.activity, companyId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * 网络上获取id list，继续循环获取对应具体数据
		 */
		private class CacheData implements Runnable{
			
			private Activity activity;
			
			public CacheData(Activity activity){
				this.activity = activity;
			}
			
			@Override
			public void run(){
				try {		
					// Category ids come from the JSON array that cacheCategory returns; each id
					// gets its own thread, so company lists of different categories are fetched at
					// the same time.
					String result = ActivityUtil.this.cacheCategory(this.activity);
					JSONArray ja = new JSONArray(result);
					for(int i=0; i<ja.length(); i++){
						String categoryId = ja.getJSONObject(i).getString("id");// 获取id
						new Thread(new CacheCompanyData(this.activity, categoryId)).start();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}
		
		/**
		 * Turns a yyyy-MM-dd HH:mm:ss string into display text: times between the bounds parsed
		 * from today's start and end strings become minutes or hours ago, others become month and
		 * day.
		 */
		public static String convertDateStr(String dateStr) {  
		    SimpleDateFormat sdf1 = new SimpleDateFormat("MM月dd日");  
		    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy年MM月dd日");  
		    SimpleDateFormat sdf4 = new SimpleDateFormat("yyyy年MM月dd日 hh:mm:ss");
		    SimpleDateFormat sdf5 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    Date date;  
		    try {  
		      // Input that does not parse is logged and returned unchanged.
		      date = sdf5.parse(dateStr);
		      Date now = new Date();  
		      String startTime = sdf2.format(now) + " 00:00:00";  
		      String endTime = sdf2.format(now) + " 24:00:00";  
		      if (date.getTime() > sdf4.parse(startTime).getTime()  
		        && date.getTime() < sdf4.parse(endTime).getTime()) {  
		        now = new Date();  
		        Long l = now.getTime() - date.getTime();  
		        Long l1 = now.getTime() - date.getTime();  
		        // Example: 45 minutes ago gives 2700000 / 60000 = 45 and "45分钟前"; 150 minutes ago
		        // gives 9000000 / 3600000 = 2 by integer division and "2小时前".
		        if(now.getTime() - date.getTime() < 60*60*1000) {
		                dateStr = l1 / (60 * 1000) + "分钟前";  
		        } else {
		              dateStr = l / (60 * 60 * 1000) + "小时前";
		        }
		      }  
		      else {  
		        dateStr = sdf1.format(date);  
		      }  
		    } catch (ParseException e) {  
		      e.printStackTrace();  
		    }  
		  
		    return dateStr;  
		  }  
		
		
		/**
		 * 绑定androidpn与用户 user_bind_elderen
		 * 
		 * @param activity
		 */
		public static void bindUser(final Activity activity) {
			// Runs on a new thread after a 100 ms pause; reads the username from the XMPP
			// preferences, posts it with isMobile=true plus the activity, and ignores both the
			// reply and any exception.
			new Thread(new Runnable() {
				@Override
				public void run() {
					SystemClock.sleep(100);
					try {
						String username = org.elderen.demoapp.SharedPreferencesUtil
								.getElderenXMPP(activity).get("username");
						ConnectUtil.getDataFromServerByPost(
								"user_bind_elderen", new String[] {
										"isMobile", "bindElderen" },
								new String[] { "true", username }, activity);
					} catch (Exception e) {

					}
				}
			}).start();
		}
		
}
