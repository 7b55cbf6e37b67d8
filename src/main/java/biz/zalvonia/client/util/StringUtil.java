/*
 * Null-safe checks and cleanup of strings for display: a test for any non-whitespace character,
 * single-line truncation, and stripping of markup from server fields.
 */
package biz.zalvonia.client.util;

/**
 * 字符串工具类
 *  
 */
public class StringUtil {

	/**
	 * 判断字符串是否有内容：不为null且至少含有一个非空白字符<br>
	 * <i>return boolean</i>
	 * @param str
	 * @return
	 */
	public static boolean hasText(String str) {
		if (str == null) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isWhitespace(str.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 得到单行显示的文字：换行、制表符替换为空格，超过length个字符时截断并加“...”<br>
	 * null返回""
	 * @param str
	 * @param length 保留的最大字符数
	 * @return
	 */
	public static String getOneLineText(String str, int length) {
		if (str == null) {
			return "";
		}
		// Trimming happens before truncation, so the limit counts the trimmed text. With length 3,
		// the text ab, a newline and cd becomes "ab ...". The added dots make the result up to
		// length plus 3 characters long.
		String text = str.replaceAll("[\\r\\n\\t]", " ").trim();
		// A negative length turns truncation off.
		if (length >= 0 && text.length() > length) {
			text = text.substring(0, length) + "...";
		}
		return text;
	}

	/**
	 * 清理服务器返回的字段用于显示，从不返回null：<br>
	 * null及"null"返回""，去掉HTML标签和换行，&amp;nbsp;替换为空格，去掉首尾空白
	 * @param str
	 * @return
	 */
	public static String cleanStr(String str) {
		if (str == null) {
			return "";
		}
		// Tags are removed before the null check, so a field such as <b>null</b> also comes back
		// empty.
		String text = str.replaceAll("<[^>]*>", "")
				.replaceAll("(?i)&nbsp;", " ")
				.replaceAll("[\\r\\n\\t]", " ")
				.trim();
		if ("null".equalsIgnoreCase(text)) {
			return "";
		}
		return text;
	}
}
