package solmelor.tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import solmelor.campusmap.CampusMapActivity;

/**
 * Opens the campus map on a location. CampusMapActivity reads the bundle under
 * Intent.EXTRA_INTENT.
 */
public class MapLocation {
	
	public static void goToCampusBuildingLocation(String building, String title, String info, Activity activity) {
		Bundle bundle = new Bundle();
		bundle.putString("building", building);
		bundle.putString("title", title);
		bundle.putString("info", info);
		openMap(bundle, activity);
	}
	
	public static void goToCoordinateLocation(int latE6, int lngE6, String title, String info, Activity activity) {
		Bundle bundle = new Bundle();
		bundle.putInt("latitude", latE6);
		bundle.putInt("longitude", lngE6);
		bundle.putString("title", title);
		bundle.putString("info", info);
		openMap(bundle, activity);
	}
	
	private static void openMap(Bundle bundle, Activity activity) {
		Intent i = new Intent(activity, CampusMapActivity.class);
		i.putExtra(Intent.EXTRA_INTENT, bundle);
		activity.startActivity(i);
	}
}
