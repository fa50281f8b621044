/*
 * Builds the food services map layer from a fixed table of outlets. Each outlet becomes an item
 * with the outlet name as title and its building as snippet. Coordinates are GeoPoint
 * microdegrees, e.g. 43472761 is 43.472761 degrees.
 */
package solmelor.campusmap;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;

public class FoodServicesOverlayProvider {

	/**
	 * Static items shared by every overlay this class builds, so each new overlay holds the same
	 * instances.
	 */
	private static final CampusOverlayItem[] FOOD_SERVICES = {
		new CampusOverlayItem(new GeoPoint(43472761, -80542164), "Bon App\u00e9tit", "Davis Centre"),
		new CampusOverlayItem(new GeoPoint(43471601, -80545455), "Brubakers", "Student Life Centre"),
		new CampusOverlayItem(new GeoPoint(43469159, -80540583), "Festival Fare", "South Campus Hall"),
		new CampusOverlayItem(new GeoPoint(43467928, -80541656), "LA Cafe", "Hagey Hall"),
		new CampusOverlayItem(new GeoPoint(43471600, -80549960), "Mudie's", "Village 1"),
		new CampusOverlayItem(new GeoPoint(43470155, -80554123), "REVelation", "Ron Eydt Village")
	};

	public static CampusItemizedOverlay newFoodServicesOverlay(Drawable defaultMarker, Context context) {
		CampusItemizedOverlay foodServicesOverlay =
			new CampusItemizedOverlay(defaultMarker, context);
		// Items are added in table order.
		for(CampusOverlayItem c :FOOD_SERVICES) {
			foodServicesOverlay.addOverlayItem(c);
		}
		return foodServicesOverlay;
	}
	
}
