/*
 * Immutable point whose latitude and longitude are degrees multiplied by 1E6 and stored as ints,
 * the form that MyGeoPointUtils produces and measures.
 */
package biz.zalvonia.client.util;

/**
 * 地理坐标点：纬度、经度均为度数乘以1E6的整数
 *  
 */
public class MyGeoPointBean {
	private int latitudeE6;
	private int longitudeE6;

	public MyGeoPointBean(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}
}
