// Stand-in for Google's map library (com.google.android.maps), which no registry serves:
// a plain view with no map tiles. It fills its area with a flat colour, draws its overlays
// in list order through a simple Web-Mercator Projection around its centre and zoom, and
// hands a tap to the overlays, last (topmost) first, until one takes it.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private static final int MAP_COLOR = Color.rgb(236, 232, 222);
	private static final int SATELLITE_COLOR = Color.rgb(58, 72, 58);

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoomLevel = 1;
	private boolean satellite = false;
	private boolean builtInZoomControls = false;
	private float downX;
	private float downY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return new Projection(center, zoomLevel, getWidth(), getHeight());
	}

	/** Only a flag here: the stand-in draws no zoom buttons. */
	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	/** The stand-in has no zoom buttons to show. */
	public void displayZoomControls(boolean takeFocus) {
	}

	/** Only changes the background colour: there are no tiles. */
	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	void setMapCenter(GeoPoint point) {
		center = point;
		invalidate();
	}

	void setZoomLevel(int level) {
		zoomLevel = Math.max(1, Math.min(21, level));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? SATELLITE_COLOR : MAP_COLOR);
		long when = getDrawingTime();
		// A copy, so an overlay may change the list while it draws.
		List<Overlay> drawn = new ArrayList<Overlay>(overlays);
		for (boolean shadow : new boolean[] { true, false }) {
			for (Overlay overlay : drawn) {
				if (overlay != null)
					overlay.draw(canvas, this, shadow, when);
			}
		}
	}

	/** A press and release without moving past the touch slop is a tap. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			return true;
		case MotionEvent.ACTION_UP:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
				tap((int) event.getX(), (int) event.getY());
				performClick();
			}
			return true;
		default:
			return true;
		}
	}

	private boolean tap(int x, int y) {
		GeoPoint point = getProjection().fromPixels(x, y);
		List<Overlay> tapped = new ArrayList<Overlay>(overlays);
		for (int i = tapped.size() - 1; i >= 0; i--) {
			Overlay overlay = tapped.get(i);
			if (overlay != null && overlay.onTap(point, this))
				return true;
		}
		return false;
	}
}
