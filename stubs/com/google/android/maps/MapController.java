// Stand-in for Google's map library (com.google.android.maps), which no registry serves:
// moves and zooms its MapView. There is no animation: animateTo jumps to the point.
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.setMapCenter(point);
	}

	public void animateTo(GeoPoint point) {
		mapView.setMapCenter(point);
	}

	public void setZoom(int zoomLevel) {
		mapView.setZoomLevel(zoomLevel);
	}
}
