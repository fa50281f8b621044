/*
 * Drives the campus map activity under Robolectric. Intents come from the launched main menu,
 * either from its map button or from a MapLocation call. openMap builds the activity and polls the
 * main looper until the shared LocationsModel holds the visitor lots, vendors and food services
 * overlays and the loading bar is gone. Tests then tap markers by projecting their GeoPoint to
 * pixels, read the newest alert dialog, drive the options menu, the search provider and simulated
 * GPS fixes, and check which point the map is centred on.
 */
package solmelor.campusmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import solmelor.StartApp;
import solmelor.Wait;
import solmelor.campusmap.LocationsModel.FILTER;
import solmelor.main.R;
import solmelor.tools.MapLocation;

@RunWith(RobolectricTestRunner.class)
public class CampusMapActivityTest {

	/** The intent a screen hands on: the main menu's map button, or a MapLocation call made from it. */
	private static Intent intentFromMenu(MapCall call) throws Exception {
		Activity menu = StartApp.launch();
		// A null call stands for a plain tap on the map button; otherwise the lambda starts the
		// map itself from the menu activity.
		if (call == null) {
			assertTrue(menu.findViewById(R.id.map_btn).performClick());
		} else {
			call.open(menu);
		}
		// The started intent is only recorded, not run, so callers pass it to buildActivity for a
		// new map or to newIntent for an open one.
		return shadowOf(menu).getNextStartedActivity();
	}

	/**
	 * Lets a test hand over a lambda, such as a MapLocation call, that starts the map from the
	 * menu activity.
	 */
	interface MapCall {
		void open(Activity from);
	}

	/** Opens the map and waits until every filter overlay is loaded and the loading bar is gone. */
	private static ActivityController<CampusMapActivity> openMap(Intent intent) {
		ActivityController<CampusMapActivity> c = Robolectric.buildActivity(CampusMapActivity.class, intent).setup();
		LocationsModel model = LocationsModel.getInstance(c.get());
		// Overlays are loaded off the main thread and posted back to it, so the condition is
		// checked only after each idle of the main looper.
		Wait.until(() -> model.getLocationOverlay(FILTER.visitor_lots) != null
				&& model.getLocationOverlay(FILTER.vendors) != null && model.getLocationOverlay(FILTER.food_services) != null
				&& c.get().findViewById(R.id.map_loading_progress_bar).getVisibility() == View.GONE);
		return c;
	}

	private static MapView mapView(Activity map) {
		return (MapView) map.findViewById(R.id.mapview);
	}

	private static CampusItemizedOverlay overlay(Activity map, FILTER filter) {
		return LocationsModel.getInstance(map).getLocationOverlay(filter);
	}

	/** Taps just above the item's point, inside its bottom-centred marker, and returns the dialog it opens. */
	private static AlertDialog tap(Activity map, CampusOverlayItem item) {
		// Converts the item's GeoPoint to screen pixels under the map's current centre and zoom.
		Point p = mapView(map).getProjection().toPixels(item.getPoint(), null);
		long t = SystemClock.uptimeMillis();
		// The markers hang above their point, so the touch goes 5 pixels higher to land inside the
		// marker. Down and up share one time and position, so the pair reads as a single tap.
		mapView(map).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
		mapView(map).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
		// If the tap missed every marker, this returns an older dialog or null rather than one for
		// this item.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String text(AlertDialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** The location of interest: with it shown, the filters are hidden, so it is the map's only item overlay. */
	private static CampusOverlayItem marked(Activity map) {
		for (Overlay o : mapView(map).getOverlays()) {
			if (o instanceof CampusItemizedOverlay) {
				List<CampusOverlayItem> items = ((CampusItemizedOverlay) o).getOverlays();
				// The marked location is the last item of the first CampusItemizedOverlay found.
				// With no such overlay the method returns null, which the building test waits
				// past.
				return items.get(items.size() - 1);
			}
		}
		return null;
	}

	private static boolean centredOn(Activity map, GeoPoint point) {
		Point p = mapView(map).getProjection().toPixels(point, null);
		// Centring is checked to the exact pixel against half the view size, rounded. A width of
		// 480 needs x 240, and a width of 481 needs x 241, because 240.5 rounds up.
		return p.x == Math.round(mapView(map).getWidth() / 2f) && p.y == Math.round(mapView(map).getHeight() / 2f);
	}

	private static void fix(Activity map, double lat, double lng, float accuracy) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		Wait.until(() -> true); // delivers the fix queued on the main looper
	}

	@Test
	public void mapShowsOverlaysAndKeepsFiltersAcrossOpenings() throws Exception {
		ActivityController<CampusMapActivity> c = openMap(intentFromMenu(null));
		CampusMapActivity map = c.get();
		// All four filters start shown on a first opening.
		for (FILTER f : new FILTER[] { FILTER.visitor_lots, FILTER.other_lots, FILTER.vendors, FILTER.food_services }) {
			assertTrue(mapView(map).getOverlays().contains(overlay(map, f)));
		}
		// Index 1 of the vendors overlay is the item the title and info below belong to. The info
		// is checked only by prefix, as more lines may follow.
		AlertDialog d = tap(map, overlay(map, FILTER.vendors).getOverlays().get(1));
		assertEquals("Mudie's", text(d, R.id.alert_title_textview));
		assertTrue(text(d, R.id.alert_info_textview).startsWith("Village 1, dining hall\n519-888-4567"));

		// The menu is filled by the activity's own onCreateOptionsMenu, so each check mark
		// reflects the filter state the map holds.
		Menu menu = new RoboMenu(map);
		map.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.vendors_icontext).isChecked());
		// Selecting a checked filter unchecks it and takes its overlay off the map.
		map.onOptionsItemSelected(menu.findItem(R.id.vendors_icontext));
		assertFalse(mapView(map).getOverlays().contains(overlay(map, FILTER.vendors)));
		// The first map is fully destroyed, so whatever the second opening shows about vendors
		// must come from state kept outside that activity.
		c.pause().stop().destroy();

		CampusMapActivity again = openMap(intentFromMenu(null)).get();
		assertFalse(mapView(again).getOverlays().contains(overlay(again, FILTER.vendors)));
		assertTrue(mapView(again).getOverlays().contains(overlay(again, FILTER.food_services)));
		menu = new RoboMenu(again);
		again.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.vendors_icontext).isChecked());
		assertTrue(menu.findItem(R.id.other_lots_icontext).isChecked());
		// the second opening starts on the campus too, at the default zoom 18: a degree spans 256 * 2^18 / 360 pixels
		assertTrue(centredOn(again, new GeoPoint(43466667, -80545411)));
		// This point lies one degree east of the centre: -79545411 minus -80545411 is 1,000,000
		// microdegrees.
		Point east = mapView(again).getProjection().toPixels(new GeoPoint(43466667, -79545411), null);
		// At zoom 18, 256 * 262144 / 360 gives about 186413.5 pixels per degree, allowed to differ
		// by one pixel.
		assertEquals(256.0 * (1 << 18) / 360, east.x - mapView(again).getWidth() / 2.0, 1);
	}

	@Test
	public void searchCentresOnTheChosenSuggestionAndSaysWhenNothingMatches() throws Exception {
		ActivityController<CampusMapActivity> c = openMap(intentFromMenu(null));
		// Opening the search menu item is only checked to succeed; the dialog's typing is replayed
		// by the query below.
		assertTrue(shadowOf(c.get()).clickMenuItem(R.id.map_search));
		// What the search dialog does as "dav" is typed: ask the provider for suggestions.
		Uri suggest = Uri.withAppendedPath(CampusMapSearchProvider.CONTENT_URI, SearchManager.SUGGEST_URI_PATH_QUERY + "/dav");
		Cursor[] rows = new Cursor[1];
		// The provider may not have its locations yet, so the query is repeated until it yields a
		// first row. The array lets the lambda hand the last cursor back to the test.
		Wait.until(() -> (rows[0] = c.get().getContentResolver().query(suggest, null, null, null, null)).moveToFirst());
		assertEquals("Davis Centre", rows[0].getString(rows[0].getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		// This is what the search dialog sends when a suggestion is chosen: the row's intent data
		// as the URI and its query text as QUERY.
		c.newIntent(new Intent(Intent.ACTION_SEARCH)
				.setData(Uri.parse(rows[0].getString(rows[0].getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA))))
				.putExtra(SearchManager.QUERY, rows[0].getString(rows[0].getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY))));
		// GeoPoints are in microdegrees, so this is 43.472830, -80.542100.
		GeoPoint dc = new GeoPoint(43472830, -80542100);
		assertEquals(dc, marked(c.get()).getPoint());
		assertEquals("Davis Centre", marked(c.get()).getTitle());
		assertTrue(centredOn(c.get(), dc));
		rows[0].close();

		// A query with no match only raises the not-found toast and leaves the earlier marked
		// location in place.
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Starbucks"));
		assertEquals(c.get().getString(R.string.map_location_not_found), ShadowToast.getTextOfLatestToast());
		assertEquals(dc, marked(c.get()).getPoint());
	}

	@Test
	public void mapLocationOpensTheMapOnABuildingOrCoordinates() throws Exception {
		// The map is opened for a building code, with the second argument as title, rather than
		// for coordinates.
		CampusMapActivity map = Robolectric.buildActivity(CampusMapActivity.class,
				intentFromMenu(from -> MapLocation.goToCampusBuildingLocation("DC", "Bon Appetit", "Davis Centre", from))).setup().get();
		GeoPoint dc = new GeoPoint(43472761, -80542164);
		// Here the marked point appears only later, so the test polls for it; in the coordinates
		// case below it is read at once after setup.
		Wait.until(() -> marked(map) != null && dc.equals(marked(map).getPoint()));
		assertEquals("Bon Appetit", marked(map).getTitle());
		assertTrue(centredOn(map, dc));

		CampusMapActivity map2 = Robolectric.buildActivity(CampusMapActivity.class,
				intentFromMenu(from -> MapLocation.goToCoordinateLocation(43469668, -80542094, "Browsers", "Dana Porter", from))).setup().get();
		assertEquals(new GeoPoint(43469668, -80542094), marked(map2).getPoint());
		// The fourth argument of goToCoordinateLocation becomes the item's snippet.
		assertEquals("Dana Porter", marked(map2).getSnippet());
		assertTrue(centredOn(map2, marked(map2).getPoint()));
	}

	@Test
	public void aLocationHandedToTheOpenMapIsShownAndCentred() throws Exception {
		ActivityController<CampusMapActivity> c = openMap(intentFromMenu(null));
		// The location intent goes to the map that is already open, through newIntent, instead of
		// building a second map.
		c.newIntent(intentFromMenu(from -> MapLocation.goToCoordinateLocation(43469668, -80542094, "Browsers", "Dana Porter", from)));
		GeoPoint dp = new GeoPoint(43469668, -80542094);
		assertEquals(dp, marked(c.get()).getPoint());
		assertTrue(centredOn(c.get(), dp));
	}

	@Test
	public void parkingCountsShowInTheLotDialog() throws Exception {
		CampusMapActivity map = openMap(intentFromMenu(null)).get();
		// The first visitor lot is the one whose dialog is tapped below.
		CampusOverlayItem lot = overlay(map, FILTER.visitor_lots).getOverlays().get(0);
		// Parking counts arrive after the overlays, and the item's additional info starts with
		// this prefix once they have.
		Wait.until(() -> lot.getAdditionalInfo().startsWith("Count as of "));
		AlertDialog d = tap(map, lot);
		assertEquals("Lot M", text(d, R.id.alert_title_textview));
		String[] info = text(d, R.id.alert_info_textview).split("\n");
		assertEquals("Visitor Lot", info[0]);
		int occupied = Integer.parseInt(info[2].replace(" occupied", ""));
		// The vacant count is 140 minus the occupied count, so 35 occupied must read "105 vacant".
		assertEquals(140 - occupied + " vacant", info[3]);
	}

	@Test
	public void walkingDirectionsFromTheFixFollowItsMoves() throws Exception {
		CampusMapActivity map = openMap(intentFromMenu(null)).get();
		CampusOverlayItem lot = overlay(map, FILTER.other_lots).getOverlays().get(0);
		// The parking poller runs for good once it has counts; directions must still load beside it.
		Wait.until(() -> lot.getAdditionalInfo().startsWith("Count as of "));
		// Sends a GPS fix at 43.4700, -80.5440 with 20 m accuracy before directions are asked for.
		fix(map, 43.4700, -80.5440, 20);
		// The lot dialog's positive button asks for walking directions from the latest fix to the
		// lot.
		tap(map, lot).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Wait.until(() -> map.isRouteDisplayed());
		List<Overlay> overlays = mapView(map).getOverlays();
		// The base path sits third from the end of the overlay list and the current path second
		// from the end.
		CampusDirectionsOverlay base = (CampusDirectionsOverlay) overlays.get(overlays.size() - 3);
		List<GeoPoint> current = ((CampusDirectionsOverlay) overlays.get(overlays.size() - 2)).path_;
		// The base path starts at the fix, which is 43.4700, -80.5440 in microdegrees.
		assertEquals(new GeoPoint(43470000, -80544000), base.path_.get(0));
		assertEquals(lot.getPoint(), current.get(current.size() - 1));
		// The latest toast must be the map data notice, and at least two toasts must have been
		// shown by now.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Map data"));
		assertTrue(ShadowToast.shownToastCount() >= 2);

		// Moving the fix 0.0018 degrees north must reload the base path so that it starts at the
		// new point. The null check keeps polling while path_ is unset.
		fix(map, 43.4718, -80.5440, 20);
		GeoPoint moved = new GeoPoint(43471800, -80544000);
		Wait.until(() -> base.path_ != null && moved.equals(base.path_.get(0)));
	}

	@Test
	public void directionsThatCannotBeFoundAreReported() throws Exception {
		// A latitude of 95000000 microdegrees is 95 degrees, beyond the 90 degree limit, so no
		// route can exist to this point.
		CampusMapActivity map = Robolectric.buildActivity(CampusMapActivity.class,
				intentFromMenu(from -> MapLocation.goToCoordinateLocation(95000000, -80542094, "Nowhere", "", from))).setup().get();
		// The negative button closes the dialog without asking for directions; the marker is then
		// tapped again for the positive one.
		tap(map, marked(map)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		tap(map, marked(map)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String notFound = map.getString(R.string.map_directions_not_found);
		// The lookup runs in the background, so the test waits for the not-found toast and then
		// checks that no route is shown.
		Wait.until(() -> notFound.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(map.isRouteDisplayed());
	}
}
