package solmelor.campusmap;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class PolylineDecoder
{
	/**
	 * Decodes an encoded polyline string from the directions API.
	 * 
	 * @param encoded_points The encoded string from the API
	 * @return A list of GeoPoints.
	 */
	public static List<GeoPoint> decodePoints(String encoded_points)
	{
		int index = 0;
		int lat = 0, lng = 0;
		List<GeoPoint> out = new ArrayList<GeoPoint>();

		int shift;
		int result;
		try {
			while (index < encoded_points.length()) {

				// Decode latitude
				shift = 0;
				result = 0;
				while (true) {
					// Each character, offset by 63, carries 5 value bits plus a 0x20 flag that
					// means more characters follow.
					int b = encoded_points.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
					if (b < 0x20) break;
				}
				// The low bit marks a negative value, so result 3 gives ~1 = -2. Values are deltas
				// added to the previous point.
				lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

				// Decode longitude
				shift = 0;
				result = 0;
				while (true) {
					int b = encoded_points.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
					if (b < 0x20) break;
				}
				lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

				// Polyline values are in 1E5 degrees; GeoPoint expects 1E6
				out.add(new GeoPoint(lat * 10, lng * 10));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out;
	}
}
