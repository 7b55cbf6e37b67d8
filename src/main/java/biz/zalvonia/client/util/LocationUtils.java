/*
 * Finds the last known location and creates the LocationManager only when it is first needed, in a
 * static field shared by all instances. The best provider name is cached statically after the
 * first lookup, so later getLocation calls reuse it even if providers are turned on or off. It is
 * looked up again only while it is null or when getProvider is called directly. Fallback goes from
 * the cached provider to "network" and then to "gps".
 */
package biz.zalvonia.client.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

/**
 * 获取位置信息工具类 
 * 
 *
 */
public class LocationUtils {
	private static Location location = null;
	private static String provider = null;
	private static LocationManager manager = null;
	private Context context = null;
	
	public LocationUtils(Context context) {
		this.context = context;
	}
	
	/**
	 * 获取最后已知位置：
	 * 依次尝试最佳位置提供者、网络和GPS。
	 */
	public Location getLocation() {
		// Uses the context of the instance that first reaches this point; later instances reuse
		// that manager.
		if (manager == null) {
			manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		}
		if (provider == null) {
			provider = getProvider();
		}
		// A cached provider that has no fix leaves location null, and the fixed fallbacks below
		// are then tried.
		location = manager.getLastKnownLocation(provider);
		if (location == null) { 
			location = manager.getLastKnownLocation("network");//通过网络获取位置 
		}
		if (location == null) { 
			location = manager.getLastKnownLocation("gps");//通过GPS获取位置 
		}
		return location;
	}
	
	/**
	 * 获取最佳位置提供者：高精度、低功耗、不收费
	 * @return String 位置提供者名称
	 */
	public String getProvider() {
		if (manager == null) {
			manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		}
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);// 设定地理位置精度 
		criteria.setAltitudeRequired(false);// 是否需要获取海拔信息 
		criteria.setBearingRequired(false);// 是否需要获取方向信息 
		criteria.setCostAllowed(false);// 是否允许收费 
		criteria.setPowerRequirement(Criteria.POWER_LOW);// 设置低功耗
		// Overwrites the shared static provider, so the next getLocation uses this result.
		provider = manager.getBestProvider(criteria, true); // 获取最佳位置提供者
		return provider;
	}
}
