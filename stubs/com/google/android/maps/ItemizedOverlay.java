// Stand-in for Google's map library (com.google.android.maps), which no registry serves:
// an overlay of marked points. The subclass gives size() and createItem(i) and calls
// populate() after each change; every item is drawn with the default marker at its point,
// and a tap on a marker calls onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final ArrayList<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items again from size() and createItem(i). */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	/** Places the marker so its bottom centre is at the point (0, 0). */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || defaultMarker == null)
			return;
		Drawable marker = placedMarker();
		Point pt = new Point();
		for (Item item : items) {
			mapView.getProjection().toPixels(item.getPoint(), pt);
			canvas.save();
			canvas.translate(pt.x, pt.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	/** Finds the topmost item whose marker covers the tapped point and hands it to onTap(index). */
	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		if (defaultMarker == null)
			return false;
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(point, null);
		Rect bounds = placedMarker().getBounds();
		Point pt = new Point();
		for (int i = items.size() - 1; i >= 0; i--) {
			projection.toPixels(items.get(i).getPoint(), pt);
			if (bounds.contains(tap.x - pt.x, tap.y - pt.y))
				return onTap(i);
		}
		return false;
	}

	/** Called with the index of the tapped item; returns true when the tap was handled. */
	protected boolean onTap(int index) {
		return false;
	}

	// A marker not yet placed by the subclass gets its bottom centre on the point.
	private Drawable placedMarker() {
		if (defaultMarker.getBounds().isEmpty())
			boundCenterBottom(defaultMarker);
		return defaultMarker;
	}
}
