// Stand-in for com.google.android.maps.Projection (Google Maps add-on): a linear projection around the map's centre.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	/** Pixels per microdegree: the world's 360 degrees span 256 * 2^zoom pixels. */
	private double scale() {
		return 256.0 * (1 << mapView.getController().zoom) / 360e6;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		GeoPoint center = mapView.getController().center;
		out.x = (int) Math.round(mapView.getWidth() / 2.0
				+ (in.getLongitudeE6() - center.getLongitudeE6()) * scale());
		out.y = (int) Math.round(mapView.getHeight() / 2.0
				- (in.getLatitudeE6() - center.getLatitudeE6()) * scale());
		return out;
	}

	GeoPoint fromPixels(float x, float y) {
		GeoPoint center = mapView.getController().center;
		return new GeoPoint(
				(int) Math.round(center.getLatitudeE6() - (y - mapView.getHeight() / 2.0) / scale()),
				(int) Math.round(center.getLongitudeE6() + (x - mapView.getWidth() / 2.0) / scale()));
	}
}
