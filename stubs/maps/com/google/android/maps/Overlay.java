// Stand-in for com.google.android.maps.Overlay (Google Maps add-on): something drawn over a MapView.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}

	/** Draws the drawable, with its bounds taken relative to (x, y); the plain stand-in draws no shadows. */
	protected static void drawAt(Canvas canvas, Drawable drawable, int x, int y, boolean shadow) {
		if (!shadow) {
			canvas.save();
			canvas.translate(x, y);
			drawable.draw(canvas);
			canvas.restore();
		}
	}
}
