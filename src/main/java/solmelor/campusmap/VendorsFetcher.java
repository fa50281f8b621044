/*
 * Supplies the vendor request URL and cache filename to LocationsFetcher, converts each vendor
 * JSON object into a SerializableLocation, and builds an overlay with orange markers from the
 * collected locations.
 */
package solmelor.campusmap;

import android.content.Context;
import android.graphics.drawable.Drawable;

import org.json.JSONObject;

import solmelor.main.R;
import solmelor.tools.GeoPointConverter;
import solmelor.tools.UWaterlooAPI;

public class VendorsFetcher extends LocationsFetcher
{
	private static final String LATLONG_SEPARATOR = ", ";
	private static final String LATLONG = "LatLong";
	private static final String TELEPHONE = "Telephone";
	private static final String LOCATION = "Location";
	private static final String NAME = "Name";
	private static final String VENDORS_FILENAME = "vendors_file";
	private static final int VENDORS_MARKER = R.drawable.gmarker_orange;
	private CampusItemizedOverlay overlay_;

	public VendorsFetcher(Context context,
			LocationsFetcherOnCompleteListener onCompleteListener)
	{
		super(context, onCompleteListener);
	}

	/**
	 * Returns null until setOverlays has run.
	 */
	public CampusItemizedOverlay getOverlay()
	{
		return overlay_;
	}

	@Override
	protected String requestURL()
	{
		return UWaterlooAPI.VENDORS_REQUEST;
	}

	@Override
	protected String filename()
	{
		return VENDORS_FILENAME;
	}

	@Override
	protected SerializableLocation locationFromJSON(JSONObject o)
	{
		SerializableLocation location = null;
		
		// Example: 43.47, -80.54 splits into two parts. A missing LatLong gives an empty string,
		// which splits into one part, so the vendor comes back as null. A part that is not a
		// number makes parseDouble throw.
		String[] latLong = o.optString(LATLONG).split(LATLONG_SEPARATOR);
		if (latLong.length == 2)
		{
			int latitudeE6 = GeoPointConverter.getMicroDegrees(Double.parseDouble(latLong[0]));
			int longitudeE6 = GeoPointConverter.getMicroDegrees(Double.parseDouble(latLong[1]));
			// Missing location or telephone values show up as empty lines rather than as null.
			String info = o.optString(LOCATION) + "\n" + o.optString(TELEPHONE);
			location = new SerializableLocation(latitudeE6, longitudeE6, o.optString(NAME), info);
		}
		
		return location;
	}

	@Override
	protected void setOverlays()
	{
		Drawable marker = context_.getResources().getDrawable(VENDORS_MARKER);
		overlay_ = new CampusItemizedOverlay(marker, context_);
		// The overlay is filled before the superclass step runs.
		for (SerializableLocation o : serializableList_)
			overlay_.addOverlayItem(o.toOverlayItem());
		super.setOverlays();
	}

}
