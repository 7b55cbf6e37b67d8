/*
 * Holds the shared key names and integer codes used across the client. Most string constants are
 * key names grouped by prefix: item fields, user fields, exhibition, company, category and
 * council. The int constants are source markers (FROM_*) and request/result codes. Because other
 * code looks values up by these exact strings and numbers, changing a value changes which stored
 * or passed entry is found.
 */
package biz.zalvonia.client.util;

/**
 * 常量类
 */
public class Constants {
	
	// 登录时用户名
	public static final String login_username = "username";
	
	/**
	 * Except for the two "min" variants, these values match the element names of an RSS 2.0 item
	 * (title, category, author, link, description, pubDate, guid), including the camel case of
	 * "pubDate".
	 */
	public static final String TITLE = "title";
	public static final String CATEGORY = "category";
	public static final String AUTHOR = "author";
	public static final String LINK = "link";
	public static final String DESCRIPTION = "description";
	public static final String MIN_TITLE = "mintitle";
	public static final String MIN_DESCRIPTION = "mindescription";
	public static final String PUBDATE = "pubDate";
	public static final String GUID = "guid";
	
	/**
	 * These values are the field names of a user profile: nickname, birth date, gender, job level,
	 * job category and company.
	 */
	public static final String USER_NICKNAME = "nickname";
	public static final String USER_BIRTH = "birth";
	public static final String USER_GENDER = "gender";
	public static final String USER_JOBLEVELID = "jobLevelId";
	public static final String USER_JOBCATEGORYID = "jobCategoryId";
	public static final String USER_COMPANY = "company";
	
	/**
	 * Every exhibition key starts with "exhibition_", so it cannot clash with the plain RSS keys
	 * above, such as "category".
	 */
	public static final String EXHIBITION_ID = "exhibition_id";
	public static final String EXHIBITION_NAME = "exhibition_name";
	public static final String EXHIBITION_LAST_UPDATE = "exhibition_lastUpdate";
	public static final String EXHIBITION_SIGN = "exhibition_sign";
	public static final String EXHIBITION_START = "exhibition_startTime";
	public static final String EXHIBITION_END = "exhibition_endTime";
	public static final String EXHIBITION_CATEGORY_ID = "exhibition_category_id";
	public static final String EXHIBITION_CATEGORY_NAME = "exhibition_category_name";
	
	/**
	 * Company keys start with "company_", including the coordinate and distance keys below.
	 */
	public static final String COMPANY_ID = "company_id";
	public static final String COMPANY_NAME = "company_name";
	public static final String COMPANY_PAGECOUNT = "company_pageCount";
	public static final String COMPANY_DIVISION = "company_division";
	public static final String COMPANY_CATEGORY_ID = "company_category_id";
	public static final String COMPANY_CATEGORY_NAME = "company_category_name";
	public static final String COMPANY_LATITUDE = "company_latitude"; // 纬度
	public static final String COMPANY_LONGITUDE = "company_longitude"; // 经度
	public static final String COMPANY_DISTANCE = "company_distance"; // 距离
	public static final String COMPANY_DETAILADDRESS = "company_detailaddress";
	
	public static final String COMPANY_MAIN_PRODUCT = "company_main_product"; // 主要产品
	
	public static final String KEY_WORD = "key_word"; // 关键字
	public static final String EXHIBITION_COUNT = "exhibition_count"; // 展会
	public static final String EXHIBITION_ISNEW = "exhibition_isnew"; //是否是新展会
	/**
	 * The three approval keys have no "company_" prefix, so they must stay unique across all keys.
	 */
	public static final String COMPANY_APPROVE1 = "approve1";
	public static final String COMPANY_APPROVE2 = "approve2";
	public static final String COMPANY_APPROVE3 = "approve3";
	public static final String SEARCH_WHO = "search_who";
	public static final String FROM = "from";
	/**
	 * The FROM_* values are 1, 2, 4000 and 4001. They must stay different from each other so a
	 * receiver can tell which source sent the data.
	 */
	public static final int FROM_COMMENT_SEEARCH = 1; // 常规搜索
	public static final int FROM_HIGH_SEEARCH = 2; // 高级搜索
	public static final int FROM_MESSAGE_BOX_MUNU = 4000; // 信息箱menu
	public static final int FROM_USER_CENTER_MUNU = 4001; // 用户menu
	/**
	 * Request codes run from 5000 to 5003 and the result code is 6000. Activity request codes must
	 * be non-negative, and duplicates would make onActivityResult unable to tell requests apart.
	 */
	public static final int REQUESTCODE_BUSINESS_COUNCIL = 5000; // 业务商会请求码
	public static final int REQUESTCODE_EXHIBITION = 5001;
	public static final int REQUESTCODE_EXHIBITION_CATEGORY = 5002;
	public static final int REQUESTCODE_COMPANY_ACTIVITY = 5003; // 企业活动
	public static final int RESULTCODE_COMPANY_ACTIVITY = 6000; // 企业活动
	
	public static final String COMPANY_DETAIL_MAINPRODUCT = "company_detail_mainproduct";
	public static final String COMPANY_DETAIL_INTRO = "company_detail_intro";
	public static final String COMPANY_DETAIL_WEBSITE = "company_detail_website";// 网址
	public static final String COMPANY_DETAIL_LINKMAN = "linkman"; // 联系人
	public static final String COMPANY_DETAIL_TEL = "company_detail_tel";
	public static final String COMPANY_DETAIL_MOB = "company_detail_mob"; // 手机
	public static final String COMPANY_DETAIL_FAX = "company_detail_fax";
	
	
	/**
	 * Category keys use the plain "category_" prefix, while exhibition and company categories use
	 * their own prefixed keys above.
	 */
	public static final String CATEGORY_TITLE = "category_title";
	public static final String CATEGORY_ID = "category_id";
	public static final String CATEGORY_LASTNEW_TITLE = "category_lastnew_title";
	
	/**
	 * The council values use the shorter "council_" prefix, not the constant names'
	 * "BUSINESSCOUNCIL".
	 */
	public static final String BUSINESSCOUNCIL_NAME = "council_name";
	public static final String BUSINESSCOUNCIL_INFO = "council_info";
	public static final String BUSINESSCOUNCIL_ID = "council_id";
		
}
