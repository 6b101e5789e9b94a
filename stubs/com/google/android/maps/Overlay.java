// Stand-in for Google's map library (com.google.android.maps), which no registry serves:
// something drawn on a MapView that may answer a tap. By default it draws nothing and
// takes no tap.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	/** Called twice a frame, first with shadow true, then false. */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true to ask for another frame at once; this stand-in never does. */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	/** Returns true when the overlay took the tap, so the overlays below don't get it. */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
