package solmelor.campusmap;

import android.graphics.Canvas;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws directions based on the provided path in a given color. Draws the end segments
 * of the path using the given end point color
 */
public class CampusCurrentDirectionsOverlay extends CampusDirectionsOverlay {
	
	int endPointColour_;
	
	public CampusCurrentDirectionsOverlay(int colour, int endPointColour) {
		super(colour);
		endPointColour_ = endPointColour;
	}
	
	/* (non-Javadoc)
	 * @see com.google.android.maps.Overlay#draw(android.graphics.Canvas, com.google.android.maps.MapView, boolean)
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (path_ != null) { 
			if (path_.size() < 3) { // If the path is short, no need to be fancy other than changing the color
				super.drawPathWithColour(canvas, mapView, shadow, path_, endPointColour_);
				
			} else { // In this case, draw the middle in the right color, and the ends in the end color
				List<GeoPoint> corePath = new ArrayList<GeoPoint>(path_);
				corePath.remove(0);
				corePath.remove(corePath.size() - 1);
				super.drawPathWithColour(canvas, mapView, shadow, path_, endPointColour_);
				super.drawPathWithColour(canvas, mapView, shadow, corePath, colour_);
			}
		}
	}

}
