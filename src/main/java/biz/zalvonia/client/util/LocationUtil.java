/*
 * Finds the device's last known location. The constructor stores a LocationManager in a static
 * field, which every instance shares and which the latest construction overwrites. getLocation
 * tries the best enabled provider that matches getCriteria, then "network", then "gps", and
 * returns null when none has a fix. The location and provider found are also kept in static
 * fields.
 */
package biz.zalvonia.client.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Toast;

public class LocationUtil {
	private static Location location = null;
	private static String provider = null;
	private static LocationManager manager = null;
	private Context context = null;
	
	public LocationUtil(Context context) {
		this.context = context;
		manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	}
	
	/**
	 * 获取最后已知位置：
	 * 依次尝试最佳位置提供者、网络和GPS。
	 * @return Location 位置，均不可用时为null
	 */
	public Location getLocation() {
		provider = manager.getBestProvider(getCriteria(), true); // 获取最佳位置提供者
		// getBestProvider with enabledOnly set to true returns null when no enabled provider
		// qualifies, and this check avoids passing that null to getLastKnownLocation.
		location = provider == null ? null : manager.getLastKnownLocation(provider);
		if (location==null) { 
			location = manager.getLastKnownLocation("network");//通过网络获取位置 
		}
		if (location==null) { 
			location = manager.getLastKnownLocation("gps");//通过GPS获取位置 
		}
		Toast.makeText(context, location + "", Toast.LENGTH_LONG);
		return location;
	}
	
	/**
	 * 获取选择位置提供者的条件：高精度、低功耗、不收费
	 * @return Criteria
	 */
	public Criteria getCriteria() {
		// Asks for fine accuracy and low power, with no altitude, no bearing and no cost allowed.
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);// 设定地理位置精度 
		criteria.setAltitudeRequired(false);// 是否需要获取海拔信息 
		criteria.setBearingRequired(false);// 是否需要获取方向信息 
		criteria.setCostAllowed(false);// 是否允许收费 
		criteria.setPowerRequirement(Criteria.POWER_LOW);// 设置低功耗
		return criteria;
	}
}
