/*
 * Draws the day's track: a translucent red polyline through the valid locations of a list shared
 * with TrackMapView. When DayTrackerService reports a positive accuracy, it also draws the
 * current-position icon with a blue circle of that radius in meters. Both are drawn only in the
 * non-shadow pass and only once setTrackPointsList has supplied a non-null list.
 */
package com.lannozo.android.daytracker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.LinkedList;

public class TrackOverlay extends Overlay {
	private GeoPoint mGeoPoint1;
	private GeoPoint mGeoPoint2;
	private float m_fAccuracy = 0;
	/**
	 * Stored by reference, so changes to the caller's list show on the next draw.
	 */
	private LinkedList<DayClassTable> trackPointsList = null; 
	private Drawable m_drawable_ic = null;
	private final int arrowWidth;
	private final int arrowHeight;
	
	/**
	 * Bounds are set once at the icon's intrinsic size; drawCircle places the icon by translating
	 * the canvas instead.
	 */
	public TrackOverlay(Context context) {
		m_drawable_ic = context.getResources().getDrawable(R.drawable.ic_maps_indicator_current_position);
		arrowWidth = m_drawable_ic.getIntrinsicWidth();
		arrowHeight = m_drawable_ic.getIntrinsicHeight();
		m_drawable_ic.setBounds(0, 0, arrowWidth, arrowHeight);
	}
	
	public void setTrackPointsList(LinkedList<DayClassTable> dayClassTable) {
		trackPointsList = dayClassTable;
	}
	
	/**
	 * Empties the caller's list itself; like size, it needs a list to have been set first.
	 */
	public void clearTrackPointsList() {
		trackPointsList.clear();
	}
	
	public int size() {
		return trackPointsList.size();
	}
	
	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		if (!shadow) {
			if(trackPointsList != null) {
				if(trackPointsList.size() > 1) {
					drawLine(canvas, mapView);
				}
				// Read on every pass so that drawCircle uses the current accuracy.
				m_fAccuracy = DayTrackerService.getAccuracy();
				if (m_fAccuracy > 0) {
					GeoPoint direction = new GeoPoint((int) (DayTrackerService.getLatitude() * 1E6),
							(int) (DayTrackerService.getLongitude() * 1E6));
					drawCircle(canvas, mapView, direction);
				}
			}
		}
		return super.draw(canvas, mapView, shadow, when);
	}
	
	private void drawCircle(Canvas canvas, MapView mapView, GeoPoint gp) {
		Paint CirclePaint;
		CirclePaint = new Paint();
		
		CirclePaint.setColor(Color.BLUE);
		
		CirclePaint.setStyle(Paint.Style.STROKE);
		CirclePaint.setStrokeWidth(3);
		// Must follow setColor, which resets alpha to opaque; 127 of 255 is about half
		// transparent.
		CirclePaint.setAlpha(127);
		CirclePaint.setAntiAlias(true);
		
		
		Point pt = new Point();
		mapView.getProjection().toPixels(gp, pt);
		
		// Shifting by half the icon size centers it on the point; save and restore keep that shift
		// off the circle.
		canvas.save();
		canvas.translate(pt.x - arrowWidth / 2, pt.y - arrowHeight / 2);
		m_drawable_ic.draw(canvas);
		canvas.restore();
		
		// Pixel radius for m_fAccuracy meters at the equator's scale for the current zoom.
		float radius = mapView.getProjection().metersToEquatorPixels(m_fAccuracy);
		canvas.drawCircle(pt.x, pt.y, radius, CirclePaint);
	}
	
	private void drawLine(Canvas canvas, MapView mapView) {
		Projection projection = mapView.getProjection();
		Paint paint;
		Point point;
		Path path;

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.RED);
		paint.setStrokeWidth(3);
		paint.setStyle(Paint.Style.STROKE);		
		path = new Path();
		
		// The path starts at the first valid entry. Later invalid entries are skipped, so the line
		// joins their valid neighbors.
		int first = 0;
		// Stops at the last index, so get(first) stays in range even when no earlier entry is
		// valid.
		while (first < trackPointsList.size() - 1 && !Utility.isValidLocation(trackPointsList.get(first)))
			first++;
		DayClassTable dtable = trackPointsList.get(first);
		mGeoPoint1 = dtable.getGeoPoint();
		point = new Point();
		projection.toPixels(mGeoPoint1, point);
		path.moveTo(point.x, point.y);
		
		for (int i = first + 1; i < trackPointsList.size(); i++) {
			DayClassTable dtable1 = trackPointsList.get(i);
			
			if(Utility.isValidLocation(dtable1)) {
				mGeoPoint2 = dtable1.getGeoPoint();
				point = new Point();
				projection.toPixels(mGeoPoint2, point);
				path.lineTo(point.x, point.y);
			}
		}

		// The stroke that is drawn is 5 px wide at alpha 120; setAlpha follows setColor, so the
		// red is kept.
		paint.setStrokeWidth(5);
		paint.setAlpha(120);
		try{
			canvas.drawPath(path, paint);
		} catch (Exception e) {
			e.getMessage();
		}
	}

	
}
