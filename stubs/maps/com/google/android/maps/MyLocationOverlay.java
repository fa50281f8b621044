// Stand-in for com.google.android.maps.MyLocationOverlay (Google Maps add-on): the user's position from LocationManager updates, drawn as a dot.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private static final int DOT_RADIUS = 12;
	private final LocationManager locationManager;
	private final MapView mapView;
	private Location lastFix;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.mapView = mapView;
	}

	/** Listens to the GPS and network providers; false when neither exists. */
	public synchronized boolean enableMyLocation() {
		boolean enabled = false;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (locationManager.getAllProviders().contains(provider)) {
				locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
				enabled = true;
			}
		}
		return enabled;
	}

	public synchronized void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	/** The plain stand-in has no compass: always false. */
	public boolean enableCompass() {
		return false;
	}

	public void disableCompass() {
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		lastFix = location;
		mapView.postInvalidate();
	}

	public synchronized Location getLastFix() {
		return lastFix;
	}

	/** The last fix in microdegrees (rounded), or null before the first fix. */
	public GeoPoint getMyLocation() {
		Location fix = getLastFix();
		return fix == null ? null
				: new GeoPoint((int) Math.round(fix.getLatitude() * 1E6), (int) Math.round(fix.getLongitude() * 1E6));
	}

	/**
	 * Draws only a fixed 12-pixel blue circle and ignores lastFix and when, whereas the library's
	 * version also draws an accuracy circle around the position.
	 */
	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
		Point p = mapView.getProjection().toPixels(myLocation, null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLUE);
		canvas.drawCircle(p.x, p.y, DOT_RADIUS, paint);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Location fix = getLastFix();
		if (fix != null && !shadow) {
			drawMyLocation(canvas, mapView, fix, getMyLocation(), System.currentTimeMillis());
		}
	}

	/** A tap on the position's dot goes to dispatchTap(). */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		GeoPoint myLocation = getMyLocation();
		if (myLocation != null) {
			Point tap = mapView.getProjection().toPixels(p, null);
			Point at = mapView.getProjection().toPixels(myLocation, null);
			int dx = tap.x - at.x, dy = tap.y - at.y;
			if (dx * dx + dy * dy <= DOT_RADIUS * DOT_RADIUS) {
				return dispatchTap();
			}
		}
		return false;
	}

	protected boolean dispatchTap() {
		return false;
	}
}
