/*
 * Loads config.properties from the classpath on the first getString call and answers every later
 * lookup from that one Properties object.
 */
package biz.zalvonia.client.util;

import java.io.InputStream;
import java.util.Properties;

/**
 * 配置工具类，读取config.properties中的服务器地址及各接口路径
 */
public class ConfigUtil {
	private static Properties properties;

	/**
	 * Synchronized so that threads racing on the first call load the file only once; a key missing
	 * from the file yields an empty string rather than null.
	 */
	public static synchronized String getString(String key) {
		if (properties == null) {
			properties = new Properties();
			try {
				InputStream in = ConfigUtil.class.getClassLoader().getResourceAsStream("config.properties");
				properties.load(in);
				in.close();
			} catch (Exception e) {
				throw new IllegalStateException("config.properties", e);
			}
		}
		return properties.getProperty(key, "");
	}
}
