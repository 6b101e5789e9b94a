package com.lannozo.android.daytracker;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

public class DayTrackerOverlay extends Overlay {
	public DayTrackerOverlay() {
		// Set circle paint style
		mCirclePaint.setColor(Color.BLUE);
		mCirclePaint.setStyle(Paint.Style.STROKE);
		mCirclePaint.setStrokeWidth(3);
		mCirclePaint.setAlpha(127);		
		mCirclePaint.setAntiAlias(true);
	}

	public void setLatitudeAndLongitudeValue(double dLatitude, double dLongitude,float fAccuracy){
		mLatitude = dLatitude;
		mLongitude = dLongitude;		
		mAccuracy = fAccuracy;	
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Draws only in the non-shadow pass, so the circle is painted once per frame.
		if (!shadow) {

			// 0,0 counts as no fix yet, so nothing is drawn until a position is set.
			if(mLatitude != 0 || mLongitude != 0){
				// Get current position on map
				final GeoPoint geoPoint = new GeoPoint((int) (mLatitude * 1E6),
						(int) (mLongitude * 1E6));

				final Point pt = new Point();
				mapView.getProjection().toPixels(geoPoint, pt);

				// Save canvas status
				canvas.save();
				// Restore canvas status
				canvas.restore();
				// Area that positioning accuracy
				// What you need to draw a circle of accuracy on the map
				float r = mapView.getProjection().metersToEquatorPixels(
						mAccuracy);
				canvas.drawCircle(pt.x, pt.y, r, mCirclePaint);
			}			
		}
	}

	// Latitude
	private double mLatitude = 0;
	// Longitude
	private double mLongitude = 0;
	// Positioning accuracy
	private float mAccuracy = 0;
	// Circle Paint
	private Paint mCirclePaint = new Paint();
}
