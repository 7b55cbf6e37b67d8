/*
 * Reads the device's last known position, measures great-circle distances in metres, turns them
 * into display text and geocodes an address. Positions travel as MyGeoPointBean, in degrees times
 * 1E6, and the text method converts its inputs to that form before calling
 * getDistanceBetweenGeoPoint. Constructing an instance also stores a context in a static field
 * that addressToPoint needs, so addressToPoint returns null until the first instance exists.
 */
package biz.zalvonia.client.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.telephony.TelephonyManager;
import android.util.Log;

import biz.zalvonia.client.domain.Point;

import java.util.List;
import java.util.Locale;

/**
 * 地理位置工具类：当前位置、两点距离、地址解析
 *  
 */
public class MyGeoPointUtils {
	private static final String TAG = "MyGeoPointUtils";
	// 地球平均半径（米）
	private static final double EARTH_RADIUS = 6371000;
	// 供静态方法addressToPoint使用的Context
	private static Context geoContext = null;
	private Context context = null;

	public MyGeoPointUtils(Context context) {
		this.context = context;
		Context appContext = context.getApplicationContext();
		// The passed context is used only when it has no application context; keeping the
		// application context in the static field keeps it from holding an activity alive.
		geoContext = appContext != null ? appContext : context;
	}

	/**
	 * 获取当前位置（最后已知位置），获取不到返回null，不抛出异常
	 * @param tm 未使用
	 * @return MyGeoPointBean
	 */
	public MyGeoPointBean getCurrGeo(TelephonyManager tm) {
		return getCurrentGeo();
	}

	/**
	 * 获取当前位置（最后已知位置），获取不到返回null，不抛出异常
	 * @return MyGeoPointBean
	 */
	public MyGeoPointBean getCurrentGeo() {
		try {
			// Any exception while reading the location is logged and becomes a null result.
			Location location = new LocationUtils(context).getLocation();
			if (location != null) {
				// The cast truncates toward zero: a latitude of 35.1234567 becomes 35123456.
				return new MyGeoPointBean((int) (location.getLatitude() * 1E6),
						(int) (location.getLongitude() * 1E6));
			}
		} catch (Exception e) {
			Log.w(TAG, "getCurrentGeo", e);
		}
		return null;
	}

	/**
	 * 计算两点间的球面距离（米），任一点为null时返回-1
	 * @param start
	 * @param end
	 * @return double
	 */
	public double getDistanceBetweenGeoPoint(MyGeoPointBean start, MyGeoPointBean end) {
		if (start == null || end == null) {
			return -1;
		}
		// Haversine formula on a sphere of radius EARTH_RADIUS. One degree of latitude along a
		// meridian comes to about 111195 metres.
		double lat1 = Math.toRadians(start.getLatitudeE6() / 1E6);
		double lat2 = Math.toRadians(end.getLatitudeE6() / 1E6);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians((end.getLongitudeE6() - start.getLongitudeE6()) / 1E6);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// For nearly antipodal points, rounding can push sqrt(a) just past 1, where asin returns
		// NaN, so it is capped at 1.
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	/**
	 * 计算某点与当前位置的距离并转为显示文字：不足1000米为“N米”，否则为“N公里”<br>
	 * 当前位置为null时返回“未知”，不抛出异常
	 * @param latitudeE6 纬度*1E6
	 * @param longitudeE6 经度*1E6
	 * @param currGeo 当前位置
	 * @return String
	 */
	public String parseDistanceBetweenCurrAndPoint(double latitudeE6, double longitudeE6, MyGeoPointBean currGeo) {
		if (currGeo == null) {
			return "未知";
		}
		try {
			// The double arguments are cast to int first, dropping any fraction of a 1E6 unit. The
			// current position is passed as the end point, which does not change the distance.
			double distance = getDistanceBetweenGeoPoint(
					new MyGeoPointBean((int) latitudeE6, (int) longitudeE6), currGeo);
			// NaN must be tested separately: every comparison with NaN is false, so it would fall
			// through and print as 0 kilometres.
			if (distance < 0 || Double.isNaN(distance)) {
				return "未知";
			}
			if (distance < 1000) {
				// Truncated to whole metres: 999.9 shows as 999.
				return (int) distance + "米";
			}
			// The cast binds before the division, so kilometres are whole and rounded down: 1534.7
			// metres becomes 1534 and then 1.
			return (int) distance / 1000 + "公里";
		} catch (Exception e) {
			Log.w(TAG, "parseDistanceBetweenCurrAndPoint", e);
			return "未知";
		}
	}

	/**
	 * 根据地址获取坐标点（x为纬度，y为经度），找不到返回null，不抛出异常
	 * @param address
	 * @return Point
	 */
	public static Point addressToPoint(String address) {
		if (geoContext == null || !StringUtil.hasText(address)) {
			return null;
		}
		try {
			if (!Geocoder.isPresent()) {
				return null;
			}
			// Results are asked for in the China locale, and only the first match is requested.
			Geocoder geocoder = new Geocoder(geoContext, Locale.CHINA);
			List<Address> list = geocoder.getFromLocationName(address, 1);
			if (list != null && list.size() > 0) {
				Address result = list.get(0);
				// A match without both coordinates counts as not found.
				if (result.hasLatitude() && result.hasLongitude()) {
					return new Point(result.getLatitude(), result.getLongitude());
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "addressToPoint", e);
		}
		return null;
	}
}
