/*
 * Holds one recorded reading: a position with its accuracy, a user description, a capture time and
 * the Wi-Fi access points seen then. It also gives the text forms used for display, equality and
 * upload. The constructor sorts the given access point vector in place, so the caller's vector is
 * reordered as well.
 */
package solmelor.wifilocation;

import android.net.wifi.ScanResult;

import java.util.List;
import java.util.Vector;

public class WifiLocation {
	private double lng = 0, lat = 0, accuracy = 0;
	private Vector<ScanResult> accessPoints = null;
	private String description = "";
	private long time;
	
	public WifiLocation(double latitude, double longitude, double accuracy, Vector<ScanResult> accessPoints, String description, long time) {
		this.lng = longitude;
		this.lat = latitude;
		this.accuracy = accuracy;
		this.description = description;
		this.time = time;
		
		
		// The vector is kept by reference, not copied; a null list fails at the size call below.
		this.accessPoints = accessPoints;
		//sort in order of signal strength
		for(int i = 0; i < this.accessPoints.size(); i++) {
			// Each pass swaps the weakest remaining level into slot i, so levels end up ascending:
			// -50, -70, -60 becomes -70, -60, -50.
			for(int j = i; j < this.accessPoints.size(); j++) {
				if(this.accessPoints.elementAt(j).level < this.accessPoints.elementAt(i).level) {
					//swap
					ScanResult temp = this.accessPoints.elementAt(i);
					this.accessPoints.set(i, this.accessPoints.elementAt(j));
					this.accessPoints.set(j, temp);
				}
			}
		}
	}

	// One-line toString
	public String toString() {
		return description + " " + accessPointsToString(accessPoints);
	}
	
	// Verbose toString
	public String toStringVerbose() {
		return description + "," + lat + "," + lng + "," + accuracy + "," + accessPointsToString(accessPoints) + "," + time;
	}

	public double getLng() {
		return lng;
	}

	public double getLat() {
		return lat;
	}

	public double getAccuracy() {
		return accuracy;
	}

	public List<ScanResult> getAccessPoints() {
		return accessPoints;
	}

	public String getDescription() {
		return description;
	}

	public long getTime() {
		return time;
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof WifiLocation)
			return equals((WifiLocation)o);
		return super.equals(o);
	}

	/**
	 * Two locations are equal only when every field, the millisecond time included, prints the
	 * same verbose text.
	 */
	public boolean equals(WifiLocation loc) {
		return this.toStringVerbose().equals(loc.toStringVerbose());
	}
	
	public static String accessPointsToString(List<ScanResult> accessPoints) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\n");
		for(ScanResult sr : accessPoints) {
			sb.append(sr.BSSID + "=" + sr.level + ",\n");
		}
		// Drop the trailing separator, if any entries were written
		int lastSeparator = sb.lastIndexOf(",\n");
		// With no access points nothing was written and the result is "{\n\n}". One entry at level
		// -50 gives "{\n" + BSSID + "=-50\n}".
		if(lastSeparator >= 0) {
			sb.delete(lastSeparator, sb.length());
		}
		sb.append("\n}");
		return sb.toString();
	}
}
