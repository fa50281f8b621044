// Stand-in for com.google.android.maps.MapView (Google Maps add-on): no tiles, its overlays drawn over a plain background.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private static final int BACKGROUND = 0xFFEDEAE2;
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return new Projection(this);
	}

	/** The plain stand-in shows no zoom controls. */
	public void setBuiltInZoomControls(boolean on) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND);
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false);
		}
	}

	/** A tap goes to the overlays from the top one down, until one takes it. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = getProjection().fromPixels(event.getX(), event.getY());
			List<Overlay> tapped = new ArrayList<Overlay>(overlays);
			for (int i = tapped.size() - 1; i >= 0; i--) {
				if (tapped.get(i).onTap(p, this)) {
					break;
				}
			}
		}
		return true;
	}
}
