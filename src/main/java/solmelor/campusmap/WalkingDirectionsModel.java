/*
 * Fetches a walking route between origin_ and destination_, decodes the first route's overview
 * polyline into basePath_, and keeps currentPath_ as that path with the two endpoints added at
 * either end. Both endpoints must be set before requestURL or parseJsonData runs. As positions
 * change, the moved-significantly checks compare a new fix with a stored endpoint. The
 * setCurrentPath methods then trim basePath_ so it begins or ends at the point nearest that
 * endpoint; they do nothing until a route has been parsed, or after clearPath.
 */
package solmelor.campusmap;

import android.location.Location;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import solmelor.datamodels.JSONDataFetcher;
import solmelor.tools.GeoPointConverter;

public class WalkingDirectionsModel extends JSONDataFetcher<Void, Void, Void>
{
	private static final String SECURE_PATTERN = "@SECURE";
	private static final String DIRECTIONS_REQUEST = "http" + SECURE_PATTERN + "://maps.googleapis.com/maps/api/directions/json?origin=" + "@ORIGIN" + "&destination=" + "@DESTINATION" + "&mode=walking" + "&region=ca&sensor=true";
	private static final String ORIGIN_PATTERN = "@ORIGIN";
	private static final String DESTINATION_PATTERN = "@DESTINATION";
	private static final int MICRODEGREES_FACTOR = 1000000;
	private static final String ROUTES = "routes";
	private static final String POLYLINE = "overview_polyline";
	private static final String POINTS = "points";
	private static final String WARNINGS = "warnings";
	private static final String COPYRIGHTS = "copyrights";
	private List<GeoPoint> currentPath_;
	private List<GeoPoint> basePath_;
	private List<String> warnings_;
	private String copyrights_;
	private GeoPoint origin_;
	private GeoPoint destination_;
	private boolean secure_;
	
	public List<GeoPoint> getBasePath()
	{
		return basePath_;
	}
	public List<GeoPoint> getCurrentPath()
	{
		return currentPath_;
	}
	public List<String> getWarnings()
	{
		return warnings_;
	}
	public String getCopyrights()
	{
		return copyrights_;
	}
	public void setOrigin(GeoPoint origin)
	{
		origin_ = origin;
	}
	public void setDestination(GeoPoint destination)
	{
		destination_ = destination;
	}
	public void setSecure(boolean secure)
	{
		secure_ = secure;
	}
	public GeoPoint getOrigin()
	{
		return origin_;
	}
	public GeoPoint getDestination()
	{
		return destination_;
	}

	@Override
	protected String requestURL()
	{
		String origin = requestFormatLatLong(origin_);
		String dest   = requestFormatLatLong(destination_);
		// When secure_ is true, the @SECURE placeholder is filled with s, which turns the scheme
		// into https.
		String secure = secure_ ? "s" : "";
		return DIRECTIONS_REQUEST
			.replace(ORIGIN_PATTERN, origin)
			.replace(DESTINATION_PATTERN, dest)
			.replace(SECURE_PATTERN, secure);
	}

	private String requestFormatLatLong(GeoPoint point)
	{
		// Converts microdegrees to degrees; for example, 43472000 gives about 43.472. The result
		// is formatted as lat,lon.
		double lat = ((float) point.getLatitudeE6() / (float) MICRODEGREES_FACTOR);
		double lon = ((float) point.getLongitudeE6() / (float) MICRODEGREES_FACTOR);
		return lat + "," + lon;
	}

	@Override
	protected void emptyModel()
	{
	}

	@Override
	protected boolean parseJsonData(String jsonString) throws JSONException
	{
		JSONObject json = new JSONObject(jsonString);
		JSONArray routeJsonArray = json.getJSONArray(ROUTES);
	    // An empty routes array makes this throw, so the earlier paths stay as they were.
	    JSONObject route = routeJsonArray.getJSONObject(0);
	    String points = route.getJSONObject(POLYLINE).optString(POINTS);
	    basePath_ = PolylineDecoder.decodePoints(points);
	    // currentPath_ is a copy, so trimming it never alters basePath_. With an empty polyline it
	    // holds just the origin and the destination.
	    currentPath_ = new ArrayList<GeoPoint>(basePath_);
	    currentPath_.add(0, origin_);
	    currentPath_.add(destination_);
	    
	    warnings_ = new ArrayList<String>();
	    JSONArray warnings = route.optJSONArray(WARNINGS);
	    if (warnings != null)
	    {
		    for (int i = 0; i < warnings.length(); i++)
		    	warnings_.add(warnings.optString(i));
	    }
	    copyrights_ = route.optString(COPYRIGHTS);
	    
		return true;
	}

	public void clearPath()
	{
		basePath_ = null;
		currentPath_ = null;
	}

	public boolean hasOriginMovedSignificantly(Location newLocation)
	{
		// Example: a fix 30 m from the stored origin with 20 m accuracy counts as moved.
		float distanceTo = newLocation.distanceTo(GeoPointConverter.locationFromGeoPoint(origin_));
		return distanceTo > newLocation.getAccuracy();
	}
	public boolean hasDestinationMovedSignificantly(Location newLocation)
	{
		float distanceTo = newLocation.distanceTo(GeoPointConverter.locationFromGeoPoint(destination_));
		return distanceTo > newLocation.getAccuracy();
	}
	
	
	public void setCurrentPathFromOrigin()
	{
		if (basePath_ == null)
			return;
		List<GeoPoint> path = new ArrayList<GeoPoint>(basePath_);
		path.add(destination_);
		
		int index = 0;
		// The strict less-than keeps the earliest of points that are equally near.
		float min = getDistanceTo(origin_, path.get(index));
		for (int i = 0; i < path.size(); i++)
		{
			float distance = getDistanceTo(origin_, path.get(i));
			if (distance < min)
			{
				min = distance;
				index = i;
			}
		}
		
		currentPath_ = new ArrayList<GeoPoint>();
		// Example: base [A,B,C] with C nearest the origin gives [origin, C, destination].
		for (int i = index; i < path.size(); i++)
		{
			currentPath_.add(path.get(i));
		}
		currentPath_.add(0, origin_);
	}


	public void setCurrentPathFromDestination()
	{
		if (basePath_ == null)
			return;
		List<GeoPoint> path = new ArrayList<GeoPoint>(basePath_);
		path.add(0, origin_);
		
		// The scan runs from the end, so among points that are equally near the latest is kept;
		// the kept prefix ends there and the destination is appended.
		int index = path.size() - 1;
		float min = getDistanceTo(destination_, path.get(index));
		for (int i = index; i >= 0; i--)
		{
			float distance = getDistanceTo(destination_, path.get(i));
			if (distance < min)
			{
				min = distance;
				index = i;
			}
		}
		
		currentPath_ = new ArrayList<GeoPoint>();
		for (int i = 0; i <= index; i++)
		{
			currentPath_.add(path.get(i));
		}
		currentPath_.add(destination_);
	}
	
	

	private float getDistanceTo(GeoPoint reference, GeoPoint point)
	{
		// Distance in metres, from Location.distanceTo.
		return GeoPointConverter.locationFromGeoPoint(reference).distanceTo(GeoPointConverter.locationFromGeoPoint(point));
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		return null;
	}

}
