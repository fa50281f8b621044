/*
 * Parking lot fetcher that converts each JSON entry to a location and then splits the items into
 * visitor and other overlays. Each item is registered with the parking info model, and that model
 * is started before completion is signalled. setOverlays runs both after a cache read and after a
 * network parse, so both paths build fresh overlays.
 */
package solmelor.campusmap;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import org.json.JSONObject;

import solmelor.main.R;
import solmelor.tools.GeoPointConverter;
import solmelor.tools.UWaterlooAPI;

public class LotsFetcher extends LocationsFetcher {
	
	private static int VISITOR_LOTS__MARKER = R.drawable.gmarker_yellow;
	private static int OTHER_LOTS__MARKER = R.drawable.gmarker_red;
		

	private static final String NAME = "Name";

	private static final String TYPE = "Type";

	private static final String LATITUDE = "Latitude";

	private static final String LONGITUDE = "Longitude";

	private static final String LOTS_FILENAME = "lots_file";

	private static final String VISITOR_LOT_QUALIFIER = "Visitor Lot";
	
	private CampusItemizedOverlay visitorLotsOverlay_;
	
	private CampusItemizedOverlay otherLotsOverlay_;

	private ParkingInfoModel parkingInfoModel_;
	
	public LotsFetcher(Context context, LocationsFetcherOnCompleteListener onCompleteListener, ParkingInfoModel parkingInfoModel) {
		super(context, onCompleteListener);
		this.parkingInfoModel_ = parkingInfoModel;
	}
	
	public CampusItemizedOverlay getVisitorLotsOverlay() {
		return this.visitorLotsOverlay_;
	}
	
	public CampusItemizedOverlay getOtherLotsOverlay() {
		return this.otherLotsOverlay_;
	}
	
	@Override
	protected String requestURL() {
		return UWaterlooAPI.LOTS_REQUEST;
	}

	@Override
	protected String filename() {
		return LOTS_FILENAME;
	}

	@Override
	protected SerializableLocation locationFromJSON(JSONObject o) {
		// Coordinates are converted to integer microdegrees for GeoPoint use.
		int latitude = GeoPointConverter.getMicroDegreesFromJSON(o, LATITUDE);
		int longitude = GeoPointConverter.getMicroDegreesFromJSON(o, LONGITUDE);
		// optString yields an empty string for a missing name, giving a title of just the
		// descriptor and a space.
		String title = context_.getString(R.string.map_lot_descriptor) + " " + o.optString(NAME);
		String info = o.optString(TYPE) + " " + context_.getString(R.string.map_lot_descriptor);
		return new SerializableLocation(latitude, longitude, title, info, o.optString(NAME));
	}

	@Override
	protected void setOverlays() {
		Drawable vLotsMarker = context_.getResources().getDrawable(
				VISITOR_LOTS__MARKER);
		Drawable oLotsMarker = context_.getResources().getDrawable(
				OTHER_LOTS__MARKER);
		// New overlays on each call, so a rerun replaces the previous items instead of appending.
		this.visitorLotsOverlay_ = new CampusItemizedOverlay(vLotsMarker, context_);
		this.otherLotsOverlay_ = new CampusItemizedOverlay(oLotsMarker, context_);
		for (SerializableLocation o : this.serializableList_) {
			CampusOverlayItem overlayItem = o.toOverlayItem();
			// Every lot is registered, visitor or not, so its info text can be updated later.
			this.parkingInfoModel_.registerObserver(overlayItem);
			// Exact, case-sensitive match on the snippet; anything else lands in the other-lots
			// overlay.
			if (o.getSnippet().equals(VISITOR_LOT_QUALIFIER)) {
				this.visitorLotsOverlay_.addOverlayItem(overlayItem);
			} else {
				this.otherLotsOverlay_.addOverlayItem(overlayItem);
			}
		}
		// Starts the parking info task only after all items are registered, on the shared thread
		// pool so it runs alongside this fetcher.
		this.parkingInfoModel_.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// Called last so the listener sees both overlays fully built.
		super.setOverlays();
	}
	
}
