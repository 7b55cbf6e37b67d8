/*
 * Immutable latitude and longitude pair in degrees, which MyGeoPointUtils.addressToPoint builds
 * from a geocoder result.
 */
package biz.zalvonia.client.domain;

/**
 * 地理坐标点：x为纬度，y为经度（单位：度）
 *  
 */
public class Point {
	private double x;// 纬度
	private double y;// 经度

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
}
