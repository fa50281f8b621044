/*
 * Shows a campus map with filterable service overlays, a marker for a searched or passed-in
 * location, and a walking route between two chosen items. onCreate restores which filters are
 * visible, opens the shared LocationsModel and reads the starting intent. Every change then goes
 * through updateOverlays, which clears the map and adds the overlays again in a fixed order. Taps
 * on items arrive as onDirectionsToClicked and onDirectionsFromClicked and set origin_ and
 * destination_. A WalkingDirectionsRequest then fills directionsModel_ in the background and draws
 * its paths when it finishes. Location fixes arrive as onUpdateDirectionsLocation; they redraw the
 * current path and request a new route when an endpoint moved significantly.
 */
package solmelor.campusmap;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.util.EnumMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;

import solmelor.campusmap.CampusMyLocationOverlay.DynamicDirectionsListener;
import solmelor.campusmap.LocationsModel.FILTER;
import solmelor.campusmap.LocationsModel.LocationModelUpdateListener;
import solmelor.main.R;
import solmelor.tools.GeoPointConverter;

public class CampusMapActivity extends MapActivity implements
		LocationModelUpdateListener, DynamicDirectionsListener {

	/**
	 * Default map centre, in the integer microdegrees that GeoPoint takes.
	 */
	private static final int UW_LAT_COORD = 43466667;
	private static final int UW_LONG_COORD = -80545411;
	private static final int DEFAULT_MAP_ZOOM = 18;
	/**
	 * Preference keys for the four filter toggles; onCreate reads them with a default of true and
	 * onStop writes them back.
	 */
	private static final String VISITOR_LOTS_OVERLAY_KEY = "visitor_lots_overlay_visible";
	private static final String OTHER_LOTS_OVERLAY_KEY = "other_lots_overlay_visible";
	private static final String VENDORS_OVERLAY_KEY = "vendors_overlay_visible";
	private static final String FOOD_SERVICES_OVERLAY_KEY = "food_services_overlay_visible";
	
	/**
	 * getHTTPSCertificate requests this URL once per onCreate, with no query parameters.
	 */
	private static final String HTTPS_CERTIFICATE_REQUEST = "https://maps.googleapis.com/maps/api/directions/json?";

	// Creates formatted rgb values from a, r, g, b integer values
	private static final int BLUE_COLOUR = Color.argb(100, 113, 105, 252);
	private static final int FADED_BLUE_COLOUR = Color
			.argb(60, 113, 105, 252);
	private static final int GREEN_COLOUR = Color.argb(75, 113, 205, 252);

	private MapView mapView_;
	private MapController mapController_;
	private CampusMyLocationOverlay myLocationOverlay_;
	/**
	 * The base path is drawn faded under the current path. setDirectionsOverlay fills both from
	 * directionsModel_, and clearDirectionsOverlay empties both with null.
	 */
	private CampusDirectionsOverlay basePathOverlay_ = new CampusDirectionsOverlay(
			FADED_BLUE_COLOUR);
	private CampusDirectionsOverlay currentPathOverlay_ = new CampusCurrentDirectionsOverlay(
			BLUE_COLOUR, GREEN_COLOUR);

	/**
	 * Route endpoints taken from tapped overlay items. The click handlers compare them by
	 * reference, so tapping the same item again deselects it.
	 */
	private CampusOverlayItem origin_;
	private CampusOverlayItem destination_;	
	private WalkingDirectionsModel directionsModel_ = new WalkingDirectionsModel();
	private WalkingDirectionsRequest directionsRequest_;

	/**
	 * A missing key reads as hidden through isOverlayVisible. setLocationOfIntrestOverlay clears
	 * this map, which hides every filter.
	 */
	private EnumMap<FILTER, Boolean> visibleServiceOverlays_ = new EnumMap<FILTER, Boolean>(
			FILTER.class);

	private LocationsModel locationModel_;
	private CampusItemizedOverlay locationOfInterestOverlay_ = null;
	/**
	 * Holds a building name from an intent bundle. While it is non-null, each successful model
	 * update retries findBuilding until the building list holds a match.
	 */
	private String buildingOfInterest_ = null;
	private String titleOfInterest_ = null;
	private String infoOfInterest_ = null;
	private GeoPoint locationOfInterest_ = null;

	/**
	 * isFilteredOverlayLoading_ is recomputed by each updateOverlays call.
	 * isDirectionsOverlayLoading_ is set from onPreExecute until onPostExecute or
	 * clearDirectionEndpoints. Either flag shows the progress bar.
	 */
	private boolean isFilteredOverlayLoading_;
	private boolean isDirectionsOverlayLoading_;
	private boolean copyrightsDisplayed_;
	private boolean warningsDisplayed_;
	private boolean onUpdate_;

	/**
	 * get returns null for a filter that was never put or was cleared, so this treats it as hidden
	 * instead of unboxing null.
	 */
	private boolean isOverlayVisible(FILTER key) {
		return visibleServiceOverlays_.get(key) != null
				&& visibleServiceOverlays_.get(key).booleanValue();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The request runs on a background thread, so layout setup below does not wait for it.
		getHTTPSCertificate();

		// get the activity's preferences from its last storage
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		// With no stored preference each filter defaults to visible, so a first run shows all
		// four.
		visibleServiceOverlays_.put(FILTER.visitor_lots,
				preferences.getBoolean(VISITOR_LOTS_OVERLAY_KEY, true));
		visibleServiceOverlays_.put(FILTER.other_lots,
				preferences.getBoolean(OTHER_LOTS_OVERLAY_KEY, true));
		visibleServiceOverlays_.put(FILTER.vendors,
				preferences.getBoolean(VENDORS_OVERLAY_KEY, true));
		visibleServiceOverlays_.put(FILTER.food_services,
				preferences.getBoolean(FOOD_SERVICES_OVERLAY_KEY, true));

		// Set the content and layout
		setContentView(R.layout.map);
		// Typing on the map opens a local search, which comes back through onNewIntent as
		// ACTION_SEARCH.
		setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);

		// Create the mapView
		mapView_ = (MapView) findViewById(R.id.mapview);
		mapView_.setBuiltInZoomControls(true);
		mapController_ = mapView_.getController();

		// Every opening starts at the default zoom, centred on the campus.
		mapController_.setZoom(DEFAULT_MAP_ZOOM);
		mapController_.setCenter(new GeoPoint(UW_LAT_COORD, UW_LONG_COORD));

		// Create the map's overlays
		locationModel_ = LocationsModel.getInstance(this);
		// Registers this activity so that model loads report back to onLocationModelUpdate, which
		// rebuilds the overlays.
		locationModel_.setUpdateListener(this);
		locationModel_.open();

		// Center intent location if applicable
		handleIntent(getIntent());
		// A bundle location is centred here; a search result is centred inside displayLocation.
		if (locationOfInterest_ != null) {
			mapController_.setCenter(locationOfInterest_);
		}

		// Allows user's centering with myLocationOverlay
		myLocationOverlay_ = new CampusMyLocationOverlay(this, mapView_, this);
		// A bundle with a building name only resolves once the building list has loaded; until
		// then onLocationModelUpdate keeps retrying.
		setLocationOfIntrestOverlay();

		// This causes all enabled overlays to be displayed and controls their
		// order
		updateOverlays();
	}

	private void handleIntent(Intent intent) {
		// The data string of a search intent holds the row position of the chosen suggestion, and
		// position 0 is used when it is absent. A non-numeric data string makes parseInt throw
		// NumberFormatException.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String dataString = intent.getDataString();
			int position = 0;
			if (dataString != null) {
				position = Integer.parseInt(dataString);
			}
			String query = intent.getStringExtra(SearchManager.QUERY);
			displayLocation(query, position);
		} else {
			// Bundle.getInt returns 0 for a missing key, so a bundle without coordinates yields
			// the point (0, 0) unless a building name replaces it.
			Bundle bundle = intent.getBundleExtra(Intent.EXTRA_INTENT);
			if (bundle != null) {
				locationOfInterest_ = new GeoPoint(bundle.getInt("latitude"),
						bundle.getInt("longitude"));
				buildingOfInterest_ = bundle.getString("building");
				titleOfInterest_ = bundle.getString("title");
				infoOfInterest_ = bundle.getString("info");
			}
		}
	}

	/**
	 * Appends the query to the provider URI and loads the cursor on the calling thread. It then
	 * reads row position; for example, position 2 is the third suggestion.
	 */
	private void displayLocation(String query, int position) {
		Uri searchUri = Uri.withAppendedPath(
				CampusMapSearchProvider.CONTENT_URI, query);
		CursorLoader cLoader = new CursorLoader(this, searchUri, null, null,
				null, null);
		Cursor c = cLoader.loadInBackground();

		if (c != null && c.moveToPosition(position)) {
			int nameIndex = c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
			int buildingIndex = c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2);
			int latIndex = c.getColumnIndex(CampusLocationsDictionary.GPS_COLUMN_LAT_KEY);
			int longIndex = c.getColumnIndex(CampusLocationsDictionary.GPS_COLUMN_LNG_KEY);
			// Clearing the building makes setLocationOfIntrestOverlay use the row's coordinates
			// instead of a lookup by name.
			buildingOfInterest_ = null;
			locationOfInterest_ = new GeoPoint(c.getInt(latIndex),
					c.getInt(longIndex));
			titleOfInterest_ = c.getString(nameIndex);
			infoOfInterest_ = c.getString(buildingIndex);
		} 
		else {
			Toast.makeText(this,
					R.string.map_location_not_found,
					Toast.LENGTH_SHORT).show();
		}
		if (c != null) {
			c.close();
		}
		// Runs on both branches. After a miss, any earlier location of interest is centred again
		// and the filters are cleared again.
		setLocationOfIntrestOverlay();
	}
	
	/**
	 * Overlays are drawn in list order: the filters at the bottom, then the marker, then both
	 * paths, with the user's location on top.
	 */
	private void updateOverlays() {
		mapView_.getOverlays().clear();

		// Reset here because each addFilteredOverlay call only ORs into the flag.
		isFilteredOverlayLoading_ = false;
		addFilteredOverlay(FILTER.visitor_lots);
		addFilteredOverlay(FILTER.other_lots);
		addFilteredOverlay(FILTER.vendors);
		addFilteredOverlay(FILTER.food_services);
		addCampusItemizedOverlay(locationOfInterestOverlay_);
		addOverlay(basePathOverlay_);
		addOverlay(currentPathOverlay_);
		addOverlay(myLocationOverlay_);

		updateLoadingProgressBar();
	}

	public void addOverlay(Overlay overlay) {
		if (overlay != null) {
			List<Overlay> mapOverlays = mapView_.getOverlays();
			mapOverlays.add(overlay);
			mapView_.invalidate();
		}
	}

	public void addCampusItemizedOverlay(CampusItemizedOverlay overlay) {
		if (overlay != null) {
			// Registering again on every rebuild sends taps on any itemized overlay to this
			// activity's directions handlers.
			overlay.setToggleDirectionsListener(this);
			addOverlay(overlay);
		}
	}

	public void addFilteredOverlay(FILTER filter) {
		CampusItemizedOverlay overlay = locationModel_
				.getLocationOverlay(filter);
		if (isOverlayVisible(filter)) {
			// A filter counts as loading only if it is visible, has no overlay yet, and the model
			// reports it loading. For example, visible vendors with a null overlay and a load
			// pending turn the flag on; a null overlay with no load pending adds nothing and shows
			// no bar.
			isFilteredOverlayLoading_ = isFilteredOverlayLoading_
					|| (overlay == null && locationModel_
							.isOverlayLoading(filter));
			addCampusItemizedOverlay(overlay);
		}
	}

	public void updateLoadingProgressBar() {
		View pb = findViewById(R.id.map_loading_progress_bar);
		if (isFilteredOverlayLoading_ || isDirectionsOverlayLoading_) {
			pb.setVisibility(View.VISIBLE);
		} else {
			pb.setVisibility(View.GONE);
		}
		mapView_.invalidate();
	}

	public void setLocationOfIntrestOverlay() {
		// A building name takes priority over bundle coordinates. If the lookup fails,
		// locationOfInterest_ becomes null and nothing is shown yet.
		if (buildingOfInterest_ != null) {
			locationOfInterest_ = findBuilding(buildingOfInterest_);
		}
		if (locationOfInterest_ != null) {
			// Once found, the building is not looked up again, so later loads leave filters and route alone.
			buildingOfInterest_ = null;
			// Displays the location of interest overlay
			if (locationOfInterestOverlay_ == null) {
				Drawable d = getResources().getDrawable(R.drawable.gmarker_green);
				locationOfInterestOverlay_ = new CampusItemizedOverlay(d, this);
			}
			else {
				// Keeps only the items that are route endpoints or sit at the new point, so
				// earlier markers do not pile up.
				clearUnusedLocationsOfInterest();
			}
			mapController_.setCenter(locationOfInterest_);
			locationOfInterestOverlay_.addOverlayItem(new CampusOverlayItem(
					locationOfInterest_, titleOfInterest_, infoOfInterest_));
			// After the clear, isOverlayVisible is false for every filter, so onStop will store
			// all four as hidden. The route endpoints are dropped as well.
			visibleServiceOverlays_.clear();
			clearDirectionEndpoints();
			updateOverlays();
		}
	}

	private void clearUnusedLocationsOfInterest() {
		if (locationOfInterestOverlay_ != null) {
			List<CampusOverlayItem> locationsOfIntrest = locationOfInterestOverlay_
					.getOverlays();
			Drawable d = getResources().getDrawable(R.drawable.gmarker_green);
			// A fresh overlay is built and kept items are copied into it; the old list is only
			// read, never changed.
			locationOfInterestOverlay_ = new CampusItemizedOverlay(d, this);

			for (CampusOverlayItem o : locationsOfIntrest) {
				if ( o.equals(origin_) || o.equals(destination_) || o.getPoint().equals(locationOfInterest_)) {
					locationOfInterestOverlay_.addOverlayItem(o);
				}
			}
			updateOverlays();
		}
	}

	private GeoPoint findBuilding(String building) {
		GeoPoint buildingLocation = null;
		List<SerializableLocation> buildingsList = locationModel_
				.getBuildingsList();
		if (buildingsList != null) {
			// The loop does not break, so the last building whose title matches wins.
			for (SerializableLocation b : buildingsList) {
				if (building.equals(b.getTitle())) {
					buildingLocation = new GeoPoint(b.getLatitudeE6(),
							b.getLongitudeE6());
				}
			}
		}
		return buildingLocation;
	}

	/** Called with explicit intents that request a search or magnify a location */
	public void onNewIntent(Intent intent) {
		setIntent(intent);
		handleIntent(intent);
		// A search shows its own result; a location bundle is shown and centred here.
		if (!Intent.ACTION_SEARCH.equals(intent.getAction()) && intent.getBundleExtra(Intent.EXTRA_INTENT) != null) {
			setLocationOfIntrestOverlay();
		}
	}

	/**
	 * Called when the user requests a search
	 */
	public boolean onSearchRequested() {
		return super.onSearchRequested();
	}

	/**
	 * The function to call on any configuration change
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Determines whether or not a route is currently displayed, and not just
	 * selected.
	 */
	protected boolean isRouteDisplayed() {
		// A route counts as displayed only once the base path is set, not merely when endpoints
		// are chosen.
		return basePathOverlay_.isPathSet();
	}

	/** Called when the activity is pushed into the background */
	@Override
	protected void onPause() {
		// Location and compass updates stop while paused; onResume turns them on again.
		myLocationOverlay_.disableMyLocation();
		myLocationOverlay_.disableCompass();

		super.onPause();
	}

	/** Called when the activity is stopped; saves the overlay visibility */
	@Override
	protected void onStop() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor preferencesEditor = preferences.edit();
		preferencesEditor.putBoolean(VISITOR_LOTS_OVERLAY_KEY,
				isOverlayVisible(FILTER.visitor_lots));
		preferencesEditor.putBoolean(OTHER_LOTS_OVERLAY_KEY,
				isOverlayVisible(FILTER.other_lots));
		preferencesEditor.putBoolean(VENDORS_OVERLAY_KEY,
				isOverlayVisible(FILTER.vendors));
		preferencesEditor.putBoolean(FOOD_SERVICES_OVERLAY_KEY,
				isOverlayVisible(FILTER.food_services));
		// commit writes synchronously before the activity stops.
		preferencesEditor.commit();

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Cancels any route request still running, so it cannot touch the map after destruction.
		clearDirectionEndpoints();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		myLocationOverlay_.enableMyLocation();
		myLocationOverlay_.enableCompass();

		super.onResume();
	}

	/* from res/menu/*.xml */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.map_filter_menu, menu);
		menu.findItem(R.id.visitor_lots_icontext).setChecked(
				isOverlayVisible(FILTER.visitor_lots));
		menu.findItem(R.id.other_lots_icontext).setChecked(
				isOverlayVisible(FILTER.other_lots));
		menu.findItem(R.id.vendors_icontext).setChecked(
				isOverlayVisible(FILTER.vendors));
		menu.findItem(R.id.food_services_icontext).setChecked(
				isOverlayVisible(FILTER.food_services));
		return true;
	}

	/** Handle selected items from the menu */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu items other than search and the four filters leave FILTER.none, which is toggled
		// like any other key.
		FILTER filter = FILTER.none;
		switch (item.getItemId()) {
		case R.id.map_search:
			// Searching toggles no filter and keeps the route.
			onSearchRequested();
			return true;
		case R.id.visitor_lots_icontext:
			filter = FILTER.visitor_lots;
			break;
		case R.id.other_lots_icontext:
			filter = FILTER.other_lots;
			break;
		case R.id.vendors_icontext:
			filter = FILTER.vendors;
			break;
		case R.id.food_services_icontext:
			filter = FILTER.food_services;
			break;
		}
		// A filter that was never set reads as hidden, so its first toggle shows it.
		visibleServiceOverlays_.put(filter, !isOverlayVisible(filter));
		item.setChecked(!item.isChecked());

		// A load is requested only for a filter that was just shown, has no overlay and is not
		// already loading; otherwise the existing overlay or pending load is reused.
		if (isOverlayVisible(filter)
				&& locationModel_.getLocationOverlay(filter) == null
				&& !locationModel_.isOverlayLoading(filter)) {
			locationModel_.openOverlay(filter);
		}
		clearDirectionEndpoints();
		updateOverlays();
		return true;
	}

	@Override
	public void onLocationModelUpdate(FILTER filter, boolean successful) {
		// Rebuilding first puts a newly loaded overlay on screen before the building lookup is
		// retried.
		updateOverlays();
		if (successful) {
			if (buildingOfInterest_ != null) {
				setLocationOfIntrestOverlay();
			}
		} else {
			String toastString = null;
			// A toast appears only if the failed data is wanted: buildings while a lookup is
			// pending, vendors while shown, lots while either lot filter is shown. A lots failure
			// covers both lot filters.
			switch (filter) {
			case buildings:
				if (buildingOfInterest_ != null) {
					toastString = getString(R.string.map_building_location);
				}
				break;
			case vendors:
				if (isOverlayVisible(FILTER.vendors)) {
					toastString = getString(R.string.map_vendors_locations);
				}
				break;
			case lots:
				if (isOverlayVisible(FILTER.visitor_lots)
						|| isOverlayVisible(FILTER.other_lots)) {
					toastString = getString(R.string.map_lot_locations);
				}
				break;
			}
			if (toastString != null) {
				toastString = getString(R.string.map_unable_to_load_overlay) + " " + toastString;
				Toast.makeText(getApplicationContext(), toastString,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onDirectionsToClicked(CampusOverlayItem item) {
		// The previous destination loses its blue marker before being replaced. With no origin
		// chosen, the item is handed to myLocationOverlay_ through setAsOrigin.
		setMarkerForItem(destination_, null);
		if (item == destination_) {
			destination_ = null;
		} else {
			destination_ = item;
			if (origin_ == null) {
				myLocationOverlay_.setAsOrigin(item);
			}
		}
		updateOverlaysForDirection();
	}

	@Override
	public void onDirectionsFromClicked(CampusOverlayItem item) {
		setMarkerForItem(origin_, null);
		if (item == origin_) {
			origin_ = null;
		} else {
			origin_ = item;
		}
		updateOverlaysForDirection();
	}

	@Override
	public void onUpdateDirectionsLocation(Location newLocation) {
		if ((origin_ != null) && (destination_ != null)) {
			GeoPoint newGeoPoint = GeoPointConverter.geoPointFromLocation(newLocation);
			boolean myLocationIsEndpoint = false, movedSignificantly = false;

			// An endpoint counts as the user's location when its point equals the new fix, and
			// both checks can match. hasOriginMovedSignificantly is asked before setOrigin, so it
			// compares against the origin held until now.
			if (newGeoPoint.equals(origin_.getPoint())) {
				movedSignificantly |= directionsModel_
						.hasOriginMovedSignificantly(newLocation);
				directionsModel_.setOrigin(origin_.getPoint());
				directionsModel_.setCurrentPathFromOrigin();
				myLocationIsEndpoint = true;
			}
			if (newGeoPoint.equals(destination_.getPoint())) {
				movedSignificantly |= directionsModel_.hasDestinationMovedSignificantly(newLocation);
				directionsModel_.setDestination(destination_.getPoint());
				directionsModel_.setCurrentPathFromDestination();
				myLocationIsEndpoint = true;
			}
			// The current path is redrawn on every matching fix. A new request is sent only after
			// a significant move with no request pending, and onUpdate_ lets a failure keep the
			// old route without a toast.
			if (myLocationIsEndpoint) {
				setDirectionsOverlay();
				updateOverlays();
				if (movedSignificantly && !isDirectionsOverlayLoading_) {
					onUpdate_ = true;
					sendNewDirectionsRequest();
				}
			}
		}
	}

	private void clearDirectionEndpoints() {
		setMarkerForItem(origin_, null);
		setMarkerForItem(destination_, null);
		origin_ = null;
		destination_ = null;
		if (directionsRequest_ != null) {
			// A cancelled AsyncTask skips onPostExecute, so the loading flag is reset below
			// instead.
			directionsRequest_.cancel(true);
		}
		clearDirectionsOverlay();
		isDirectionsOverlayLoading_ = false;
		updateLoadingProgressBar();
	}

	private void updateOverlaysForDirection() {
		Drawable marker = getResources().getDrawable(R.drawable.gmarker_blue);
		// The bounds anchor the marker at its bottom centre. A 20 by 30 image gets bounds (-10,
		// -30, 10, 0), so its tip sits on the point.
		marker.setBounds(0 - marker.getIntrinsicWidth() / 2, 0
				- marker.getIntrinsicHeight(),
				marker.getIntrinsicWidth() / 2, 0);
		setMarkerForItem(origin_, marker);
		setMarkerForItem(destination_, marker);
		// Drops location-of-interest items that are no longer endpoints or the current point.
		clearUnusedLocationsOfInterest();
		clearDirectionsOverlay();
		directionsModel_.clearPath();
		// Cleared so that warnings for the new route are shown again.
		warningsDisplayed_ = false;
		sendNewDirectionsRequest();
		updateLoadingProgressBar();
	}

	private void sendNewDirectionsRequest() {
		// Both endpoints are required because onPreExecute dereferences them.
		if ((origin_ != null) && (destination_ != null)) {
			if (directionsRequest_ != null) {
				// Only the newest request may update the map, so an older one still running is
				// cancelled first.
				directionsRequest_.cancel(true);
			}
			directionsRequest_ = new WalkingDirectionsRequest();
			directionsRequest_.execute();
		}
	}

	private void setMarkerForItem(OverlayItem item, Drawable marker) {
		if (item != null) {
			// Passing null removes the item's blue marker.
			item.setMarker(marker);
		}
	}

	private void setDirectionsOverlay() {
		basePathOverlay_.setPath(directionsModel_.getBasePath());
		currentPathOverlay_.setPath(directionsModel_.getCurrentPath());
	}

	private void clearDirectionsOverlay() {
		basePathOverlay_.setPath(null);
		currentPathOverlay_.setPath(null);
	}

	private void showWarningsAndCopyrights() {
		// Warnings appear for every request started by the user. For a location update they appear
		// only if none have been shown for this route yet, so onUpdate_ true with
		// warningsDisplayed_ true shows nothing.
		if (directionsModel_.getWarnings() != null && (!onUpdate_ || !warningsDisplayed_)) {
			for (String warning : directionsModel_.getWarnings()) {
				Toast toast = Toast.makeText(getApplicationContext(), warning,
						Toast.LENGTH_SHORT);
				toast.show();
			}
			warningsDisplayed_ = true;
		}
		if (!copyrightsDisplayed_ && directionsModel_.getCopyrights() != null) {
			Toast.makeText(getApplicationContext(),
					directionsModel_.getCopyrights(),
					Toast.LENGTH_SHORT).show();
			copyrightsDisplayed_ = true;
		}
	}
	
	/** Sends a request to the directions service in the background; the response is ignored */
	public void getHTTPSCertificate() {
		new AsyncTask<Void, Void, Void>() {
		    protected Void doInBackground(Void... voids) {
		    	// A new client is built on each call; failures are only printed.
		    	HttpClient httpclient = new DefaultHttpClient();
		    	try {
		    	    httpclient.execute(new HttpGet(HTTPS_CERTIFICATE_REQUEST));
		    	} 
		    	catch (ClientProtocolException e) {
		    		e.printStackTrace();
		    	} 
		    	catch (IOException e) {
		    		e.printStackTrace();
		    	}
		        return null;
		    }
		}.execute();
	}

	/**
	 * onPreExecute copies the endpoints into directionsModel_ on the UI thread, doInBackground
	 * fetches on a worker thread, and onPostExecute draws the result back on the UI thread.
	 */
	private class WalkingDirectionsRequest extends
			AsyncTask<Void, Integer, Boolean> {
		
		@Override
		protected void onPreExecute() {
			isDirectionsOverlayLoading_ = true;
			// These endpoint fields are read here on the UI thread, which alone sets and clears them.
			directionsModel_.setOrigin(origin_.getPoint());
			directionsModel_.setDestination(destination_.getPoint());
			// The request is marked secure if either endpoint is a sensitive location.
			directionsModel_.setSecure(origin_.isSensitiveLocation() || destination_.isSensitiveLocation());
		}
		
		@Override
		protected Boolean doInBackground(Void... nothing) {
			try {
				return directionsModel_.fireRequestForData();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean successful) {
			// If an update request fails, the previous route stays on the map; if a user request
			// fails, the route is cleared.
			if (successful) {
				setDirectionsOverlay();
			} else if (!onUpdate_) {
				clearDirectionsOverlay();
			}
			isDirectionsOverlayLoading_ = false;
			// Runs after the loading flag is reset, so the progress bar it refreshes goes away.
			updateOverlays();
			if (successful) {
				showWarningsAndCopyrights();
			} else if (!onUpdate_) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.map_directions_not_found),
						Toast.LENGTH_SHORT).show();
			}
			// Reset so the next request counts as a user request unless a location fix sets the
			// flag again.
			onUpdate_ = false;
		}
	}

}
