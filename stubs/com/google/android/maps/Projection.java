// Stand-in for Google's map library (com.google.android.maps), which no registry serves:
// turns points into the pixels of a MapView and back, with a plain Web-Mercator mapping
// around the view's centre. The whole world is 256 * 2^zoom pixels wide.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private static final double EQUATOR_METERS = 40075016.686;

	private final double centerX;
	private final double centerY;
	private final double worldPixels;
	private final int halfWidth;
	private final int halfHeight;

	Projection(GeoPoint center, int zoomLevel, int width, int height) {
		worldPixels = 256.0 * Math.pow(2, zoomLevel);
		centerX = worldX(center.getLongitudeE6());
		centerY = worldY(center.getLatitudeE6());
		halfWidth = width / 2;
		halfHeight = height / 2;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		out.x = (int) Math.round(worldX(in.getLongitudeE6()) - centerX) + halfWidth;
		out.y = (int) Math.round(worldY(in.getLatitudeE6()) - centerY) + halfHeight;
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double wx = centerX + x - halfWidth;
		double wy = centerY + y - halfHeight;
		double lon = wx / worldPixels * 360.0 - 180.0;
		double n = Math.PI * (1 - 2 * wy / worldPixels);
		double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
		return new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
	}

	public float metersToEquatorPixels(float meters) {
		return (float) (meters * worldPixels / EQUATOR_METERS);
	}

	// Pixels from the world's west edge (180 W).
	private double worldX(int longitudeE6) {
		return (longitudeE6 / 1E6 + 180.0) / 360.0 * worldPixels;
	}

	// Pixels from the world's north edge (about 85 N); latitude is held inside that band.
	private double worldY(int latitudeE6) {
		double lat = Math.max(-85.05, Math.min(85.05, latitudeE6 / 1E6));
		double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldPixels;
	}
}
