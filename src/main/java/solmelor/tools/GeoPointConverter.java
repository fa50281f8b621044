package solmelor.tools;

import android.location.Location;

import com.google.android.maps.GeoPoint;

import org.json.JSONObject;

/**
 * Converts between degrees, micro-degrees, Locations and GeoPoints.
 */
public class GeoPointConverter {
	
	public static GeoPoint geoPointFromLocation(Location location) {
		return new GeoPoint(getMicroDegrees(location.getLatitude()),
				getMicroDegrees(location.getLongitude()));
	}
	
	public static Location locationFromGeoPoint(GeoPoint point) {
		Location location = new Location("");
		location.setLatitude(point.getLatitudeE6() / 1E6);
		location.setLongitude(point.getLongitudeE6() / 1E6);
		return location;
	}
	
	public static int getMicroDegrees(double degrees) {
		return (int) Math.round(degrees * 1E6);
	}
	
	/**
	 * Reads a value in decimal degrees, given as a number or a numeric string. A missing or
	 * non-numeric value reads as NaN, which rounds to 0.
	 */
	public static int getMicroDegreesFromJSON(JSONObject o, String key) {
		return getMicroDegrees(o.optDouble(key));
	}
}
