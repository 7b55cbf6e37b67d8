/*
 * Shared constants: the card cache file names that ActivityUtil joins to a page key with "_", the
 * top company category id used by cacheCategory, plus package, APK file name, swipe distance,
 * timeout and corner radius values.
 */
package biz.zalvonia.client.util;

public class CommonUtil {

	// 输出到本地的名片博浏览文件名
	public static final String OUTPUT_CARD_NAME = "liaisonCard.data";
	// 输出到本地的名片博浏览文件时间
	public static final String OUTPUT_CARD_DATE_NAME = "liaisonCard_date.data";
	/**
	 * 公司分类顶端id
	 */
	public static final String COMPANY_CATEGORY_ID = "291218";
	/**
	 * 新闻分类词条ID
	 */
	public static final String NEWS_CATEGORY_ID = "1";
	/**
	 * 新APK包文件名称
	 */
	public static final String NEXT_OBJECT_APK_FILE_NAME = "linshang_yl_v1.9.apk";
	/**
	 * 安卓应用包名称
	 */
	public static final String PACKAGE_NAME = "biz.zalvonia.client.activity";
	/**
	 * Touch滑动的最小距离
	 */
	public static final int FLING_MIN_DISTANCE = 80;
	/**
	 * 连接超时设置数
	 */
	public static final int TIME_OUT_NUMBER = 10000;
	/**
	 * 圆角
	 */
	public static final float ROUND_PX = 6f;
}
