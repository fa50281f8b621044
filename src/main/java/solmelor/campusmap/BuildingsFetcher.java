/*
 * Specialises LocationsFetcher for campus buildings. It names the file and the UWaterlooAPI
 * request to use, and turns each JSON object into a SerializableLocation built from its latitude,
 * longitude, acronym and name.
 */
package solmelor.campusmap;

import android.content.Context;

import org.json.JSONObject;

import solmelor.tools.GeoPointConverter;
import solmelor.tools.UWaterlooAPI;

public class BuildingsFetcher extends LocationsFetcher {
	private static final String BUILDINGS_FILENAME = "buildings_file";
	private static final String ACRONYM = "Acronym";
	private static final String LATITUDE = "Latitude";
	private static final String LONGITUDE = "Longitude";
	private static final String NAME = "Name";
	private CampusItemizedOverlay overlay_;

	public BuildingsFetcher(Context context, LocationsFetcherOnCompleteListener onCompleteListener) {
		super(context, onCompleteListener);
	}

	public CampusItemizedOverlay getOverlay() {
		return overlay_;
	}


	@Override
	protected String filename() {
		return BUILDINGS_FILENAME;
	}


	@Override
	protected String requestURL() {
		return UWaterlooAPI.BUILDINGS_REQUEST;
	}

	@Override
	protected SerializableLocation locationFromJSON(JSONObject o) {
		// GeoPointConverter returns each coordinate as integer micro-degrees, which is the form
		// SerializableLocation takes here.
		int latitude = GeoPointConverter.getMicroDegreesFromJSON(o, LATITUDE);
		int longitude = GeoPointConverter.getMicroDegreesFromJSON(o, LONGITUDE);
		return new SerializableLocation(latitude, longitude, o.optString(ACRONYM), o.optString(NAME));
	}

	@Override
	protected void setOverlays() {
		super.setOverlays();
	}

}
