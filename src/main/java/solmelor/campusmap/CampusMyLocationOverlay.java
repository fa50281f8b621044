/*
 * Extends the maps library's my-location overlay so the user's own position can act as a
 * directions endpoint. It draws an extra marker at the current fix and, when tapped, shows a
 * dialog with the fix accuracy and "directions to/from" buttons that report to a listener. It also
 * forwards every location update to that listener so a route can follow the user. The current
 * position is represented by a private overlay item whose point is read from the overlay's latest
 * fix, so listeners receive it like any other campus item.
 */
package solmelor.campusmap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import solmelor.main.R;
import solmelor.ui.alertdialog.WatAlertDialogBuilder;

public class CampusMyLocationOverlay extends MyLocationOverlay {

	/**
	 * Endpoint item for the user's position; its getPoint reads getMyLocation, so it never keeps
	 * an old point of its own.
	 */
	private MyLocationsOverlayItem selectedAsEndpointMarker_;
	private DynamicDirectionsListener directionsListener_;
	
	private Context context_;

	public CampusMyLocationOverlay(Context context, MapView mapView, DynamicDirectionsListener directionsListener) {
		super(context, mapView);
		this.context_ = context;
		this.directionsListener_ = directionsListener;
		// The null point handed to the base item is not what getPoint returns, because the
		// subclass overrides getPoint.
		this.selectedAsEndpointMarker_ = new MyLocationsOverlayItem(null,null,null);
	}
	
	public CampusOverlayItem getSelectedAsEndpointMarker() {
		return this.selectedAsEndpointMarker_;
	}
	
	@Override
	public void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix,
			GeoPoint myLocation, long when) {
		super.drawMyLocation(canvas, mapView, lastFix, myLocation, when);
		// Marker for state 0 of the endpoint item; with no marker assigned, nothing is drawn
		// beyond the base location dot.
		Drawable marker = this.selectedAsEndpointMarker_.getMarker(0);
		if (marker != null) {
			// Converts the current GeoPoint to screen pixels; passing null lets the projection
			// allocate the Point.
			Point myLocationPixels = mapView.getProjection().toPixels(myLocation,null);
			// Draws the marker body and then its shadow (the last argument) at the same pixel
			// position.
			this.drawAt(canvas, marker, myLocationPixels.x, myLocationPixels.y, false);
			this.drawAt(canvas, marker, myLocationPixels.x, myLocationPixels.y, true);
		}
	}
	
	/**
	 * Shows a dialog with the location accuracy and directions options when tapped
	 */
	protected boolean dispatchTap() {
		// Without a context no dialog is shown, but the tap is still reported as handled.
		if (context_ != null) {
			AlertDialog.Builder dialog = new WatAlertDialogBuilder(context_, R.layout.map_item_alert_view);
			dialog.setTitle(context_.getString(R.string.map_my_location));
			// The float accuracy is truncated by the int cast, e.g. 12.7 m is shown as 12.
			String accuracy = context_.getText(R.string.map_accurate_to) + " "
					+ (int) this.getLastFix().getAccuracy() + " "
					+ context_.getText(R.string.map_meters);
			dialog.setMessage(accuracy);
			// One listener serves both buttons; it tells them apart by the button id passed to
			// onClick.
			DialogInterface.OnClickListener listener = new DirectionsButtonListener(this.selectedAsEndpointMarker_);
			dialog.setPositiveButton(context_.getText(R.string.map_directions_to), listener)
			.setNegativeButton(context_.getText(R.string.map_directions_from), listener);
			dialog.show();
		}
		return true;
	}
	
	@Override
    public synchronized void onLocationChanged(Location location) {
    	// The base class updates its fix first, so getMyLocation already returns the new point
    	// when the listener runs. Unlike the dialog handler, this call has no null check, so a
    	// listener must be set before updates arrive.
    	super.onLocationChanged(location);
    	this.directionsListener_.onUpdateDirectionsLocation(location);
    }
	
	public void setToggleDirectionsListener(DynamicDirectionsListener toggleDirectionsListener) {
		this.directionsListener_ = toggleDirectionsListener;
	}
	
    /**
     * Maps the positive button to "directions to" and the negative one to "directions from" for
     * the item it was built with. Any other button id is ignored, and nothing happens while the
     * listener is null.
     */
    private class DirectionsButtonListener implements DialogInterface.OnClickListener {
    	private CampusOverlayItem item_;

		public DirectionsButtonListener(CampusOverlayItem item) {
			this.item_ = item;
		}

		public void onClick(DialogInterface dialog, int which) {
			if (directionsListener_ != null) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE : {
					directionsListener_.onDirectionsToClicked(this.item_);
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE : {
					directionsListener_.onDirectionsFromClicked(this.item_);
					break;
				}
				}
			}
		}
    }

    /**
     * Item that reports the overlay's current position as its point and flags itself as a
     * sensitive location.
     */
    private class MyLocationsOverlayItem extends CampusOverlayItem {

    	public MyLocationsOverlayItem(GeoPoint point, String title, String snippet) {
    		super(point, title, snippet);
    	}
    	
    	@Override
    	public GeoPoint getPoint() {
    		// Returns the overlay's latest known position, which may be null before any fix
    		// arrives.
    		return getMyLocation();
    	}
    	
    	@Override
    	public boolean isSensitiveLocation() {
    		return true;
    	}
    }

    /**
     * Adds live location updates to the directions callbacks.
     */
    interface DynamicDirectionsListener extends CampusItemizedOverlay.DirectionsListener{
    	public void onUpdateDirectionsLocation(Location location);
    }

	/**
	 * Asks for directions starting at the user's position unless the given item equals the
	 * location item itself, in which case nothing is requested. The listener receives the location
	 * item, not the argument.
	 */
	public void setAsOrigin(CampusOverlayItem destination) {
		if (!destination.equals(this.selectedAsEndpointMarker_)) {
			this.directionsListener_.onDirectionsFromClicked(this.selectedAsEndpointMarker_);
		}
	}
}
