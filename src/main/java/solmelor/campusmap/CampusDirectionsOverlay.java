package solmelor.campusmap;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.List;

public class CampusDirectionsOverlay extends Overlay {

	/**
	 * Shared with subclasses in the package; null means no path has been set.
	 */
	List<GeoPoint> path_;
	int colour_;

	public CampusDirectionsOverlay(int colour) {
		colour_ = colour;
	}
	
	public void setPath(List<GeoPoint> path) {
		path_ = path;
	}

	public boolean isPathSet() {
		return (path_ != null);
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		drawPathWithColour(canvas, mapView, shadow, path_, colour_);
	}
	
	/**
	 * Draws the given path onto the canvas in the given colour
	 * 
	 * @param path A list of GeoPoints
	 */
	protected void drawPathWithColour(Canvas canvas, MapView mapView, boolean shadow, List<GeoPoint> path, int colour) {
		// A null or empty list draws nothing.
		if (path != null && path.size() > 0) {
			Projection projection = mapView.getProjection();
			Path directionsPath = new Path();
			Paint pathStyle = new Paint();

			pathStyle.setAntiAlias(true);
			pathStyle.setStrokeWidth(5.0f);
			pathStyle.setColor(colour);
			pathStyle.setStyle(Paint.Style.STROKE);

			// The first point is not checked for null. The loop also visits it again, so the first
			// lineTo is a zero-length segment.
			Point point = projection.toPixels(path.get(0), null);
			directionsPath.moveTo(point.x, point.y);

			for (GeoPoint geoPoint : path) {
				if (geoPoint != null) {
					point = projection.toPixels(geoPoint, null);
					directionsPath.lineTo(point.x, point.y);
				}
			}
			
			canvas.drawPath(directionsPath, pathStyle);
		}
	}
}
