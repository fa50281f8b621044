/*
 * Map item with an optional id and a replaceable info string that the parking info model sets
 * through the observer callback; subclasses may flag their location as sensitive.
 */
package solmelor.campusmap;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class CampusOverlayItem extends OverlayItem implements ParkingInfoModel.OverlayItemObserver {

	/**
	 * Initialised so getAdditionalInfo returns a string, not null, before any update arrives.
	 */
	private String additionalInfo_ = "";
	/**
	 * Stays null for items built with the three-argument constructor.
	 */
	private String id_;

	public CampusOverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}
	
	public CampusOverlayItem(GeoPoint point, String title, String snippet, String id) {
		super(point, title, snippet);
		this.id_ = id;
	}
	
	public String getAdditionalInfo() {
		return this.additionalInfo_;
	}
	
	@Override
	public void updateInfo(String newInfo) {
		this.additionalInfo_ = newInfo;
	}
	
	public String getID() {
		return this.id_;
	}
	
	/**
	 * Default for campus items; the user's own location item overrides this to return true.
	 */
	public boolean isSensitiveLocation() {
		return false;
	}
}
