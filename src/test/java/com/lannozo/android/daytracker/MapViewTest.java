/*
 * Robolectric tests of the map tab. The setup records a short day through the tracker service,
 * adds one event, opens the tabs on the map and keeps its MapView in `map`. Each test then reads
 * that shared state: the service's static today list, and the map's overlays, projection and
 * private fields. Drawing goes through a Recorder canvas, which keeps red paths and circles so
 * that their pixel positions can be compared with the projection. Taps are sent as touch events
 * and followed by idle(), so the dialog they open can be read.
 */
package com.lannozo.android.daytracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@Config(qualifiers = "h1000dp")
public class MapViewTest extends TrackerTestBase {
	private long start;
	private DayTrackerTabs tabs;
	private MapView map;

	@Before
	public void recordADayAndOpenTheMap() {
		goOffline();
		startService();
		// The day starts ten minutes in the past. Readings up to 360 s later and the event at 400
		// s therefore all fall before now.
		start = System.currentTimeMillis() - 600_000;
		// The first reading is followed 120 s later by one about 0.0012 degrees further north.
		deliver(fix(25.0478, 121.5171, start, 20));
		deliver(fix(25.0490, 121.5171, start + 120_000, 20));
		// Three more readings at the second spot, at minutes 3, 4 and 5, keep it there from 120 s
		// to 300 s. That is the 180 s that tappingAPinShowsItsDetails expects as residence
		// "00:03:00" on list element 1.
		for (int i = 3; i <= 5; i++)
			deliver(fix(25.0490, 121.5171, start + i * 60_000, 20));
		// The last reading moves on again. mapShowsPinsTrackPositionAndDistance expects the
		// accuracy circle at this position, with its 20 m accuracy as the radius.
		deliver(fix(25.0503, 121.5171, start + 360_000, 20));
		// An event of point type 2 named "Lunch" is built by hand.
		DayClassTable event = new DayClassTable();
		event.setDateID(DayTrackerService.m_strDateID);
		event.setLatitude("25.0485");
		event.setLongitude("121.518");
		event.setPointType(2);
		event.setTime(start + 400_000);
		event.setNearbyPlace("Lunch");
		// The event is appended straight to the service's today list with a time stamp at start +
		// 400 s, not through the UI. tappingAPinShowsItsDetails reads it back as element 3.
		DayTrackerService.getInstance().AddToTodayTrackList(DayTrackerService.setTimeStamp(event, start + 400_000));

		tabs = openTabs();
		tabs.findViewById(R.id.imageButton_map_view).performClick();
		idle();
		// The map view is looked up on the map tab's singleton only after idle(), once the tab
		// switch has run.
		map = TrackMapView.getInstance().findViewById(R.id.myMapView1);
	}

	@Test
	public void mapShowsPinsTrackPositionAndDistance() {
		// Four overlays are expected. Pins are read from overlays 1 to 3, and each is cast to
		// CheckPointOverlay.
		assertEquals(4, map.getOverlays().size());
		assertEquals(R.drawable.red_dot, pin(1));
		assertEquals(R.drawable.ylw_pushpin, pin(2));
		assertEquals(R.drawable.blue_pushpin, pin(3));
		// The expected caption rounds the total distance to whole metres (266.4 gives "266"),
		// placing the formatted date, a space and the label before it and " m" after it.
		String distance = String.valueOf(Math.round(DayTrackerService.getInstance().getTotalDistance()));
		assertEquals(DayTrackerService.getInstance().DateFormat(DayTrackerService.m_strDateID) + " "
				+ app.getString(R.string.textview_show_total_distance) + distance + " m",
				((TextView) TrackMapView.getInstance().findViewById(R.id.myText1)).getText().toString());

		// The map is drawn onto a Recorder, which captures the red track and every circle.
		Recorder canvas = new Recorder();
		map.draw(canvas);
		assertEquals(1, canvas.lines.size());
		// approximate(0.5f) flattens the path into (fraction, x, y) triples. Every point in the
		// today list, the event included, must lie within a pixel of one vertex.
		float[] line = canvas.lines.get(0).approximate(0.5f);
		for (DayClassTable point : DayTrackerService.m_TodayTrackList)
			assertTrue(passesThrough(line, pixel(point.getGeoPoint())));
		Point here = pixel(new GeoPoint(25050300, 121517100));
		assertEquals(1, canvas.circles.size());
		float[] circle = canvas.circles.get(0);
		assertEquals(here.x, circle[0], 0.5);
		assertEquals(here.y, circle[1], 0.5);
		// The radius must be the 20 m accuracy converted to pixels by the projection. The colour
		// check forces full alpha, so a translucent blue still matches.
		assertEquals(map.getProjection().metersToEquatorPixels(20), circle[2], 0.01);
		assertEquals(Color.BLUE, canvas.circleColours.get(0) | 0xFF000000);
	}

	@Test
	public void tappingAPinShowsItsDetails() {
		tap(DayTrackerService.m_TodayTrackList.get(3));
		AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(DayTrackerService.m_TodayTrackList.get(3).getFieldValue(FIELDS.DAY_DB_TIME_STAMP), shadowOf(details).getTitle().toString());
		assertEquals(app.getString(R.string.textview_event) + "Lunch", message(details));

		tap(DayTrackerService.m_TodayTrackList.get(1));
		String checkPoint = message((AlertDialog) ShadowDialog.getLatestDialog());
		assertTrue(checkPoint.contains(app.getString(R.string.dayview_item_residence_time) + "00:03:00"));
		assertTrue(checkPoint.endsWith("\n" + app.getString(R.string.powered_by_google)));
	}

	@Test
	public void moreMenuCentresOnMyLocationAndSwitchesMapMode() {
		more(app.getString(R.string.button_menu_my_location));
		GeoPoint centre = ReflectionHelpers.getField(map, "center");
		assertEquals(25050300, centre.getLatitudeE6());
		assertEquals(121517100, centre.getLongitudeE6());

		more(app.getString(R.string.button_menu_map_mode_switch));
		assertTrue((Boolean) ReflectionHelpers.getField(map, "satellite"));
		more(app.getString(R.string.button_menu_map_mode_switch));
		assertFalse((Boolean) ReflectionHelpers.getField(map, "satellite"));
	}

	private int pin(int index) {
		// The shadow of the overlay's marker drawable reports the resource id it was loaded from.
		return shadowOf(((CheckPointOverlay) map.getOverlays().get(index)).marker).getCreatedFromResId();
	}

	private Point pixel(GeoPoint point) {
		// toPixels is given null for its output Point, so it returns a newly allocated one.
		return map.getProjection().toPixels(point, null);
	}

	/**
	 * Steps through the triples three at a time and compares only x and y (offsets 1 and 2),
	 * allowing one pixel on each axis. An empty array gives false.
	 */
	private static boolean passesThrough(float[] line, Point p) {
		for (int i = 0; i < line.length; i += 3)
			if (Math.abs(line[i + 1] - p.x) <= 1 && Math.abs(line[i + 2] - p.y) <= 1)
				return true;
		return false;
	}

	private void tap(DayClassTable point) {
		Point p = pixel(point.getGeoPoint());
		// Down and up are 50 ms apart at the same spot, 3 pixels above the point's pixel position.
		// idle() afterwards lets the detail dialog appear.
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y - 3, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y - 3, 0));
		idle();
	}

	private static String message(AlertDialog dialog) {
		// Reads the dialog's body from the platform's message TextView.
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** Keeps the lines and circles drawn on it. */
	private static class Recorder extends Canvas {
		/**
		 * Paths are copied with new Path, so they keep the shape they had when drawn.
		 */
		final List<Path> lines = new ArrayList<>();
		final List<float[]> circles = new ArrayList<>();
		final List<Integer> circleColours = new ArrayList<>();

		@Override
		public void drawPath(Path path, Paint paint) {
			// Alpha is forced to full before the comparison, so red at any transparency counts as
			// a track line. Paths in every other colour are dropped.
			if ((paint.getColor() | 0xFF000000) == Color.RED)
				lines.add(new Path(path));
		}

		@Override
		public void drawCircle(float cx, float cy, float radius, Paint paint) {
			// Every circle is kept as centre x, centre y and radius, with its colour stored raw,
			// alpha included.
			circles.add(new float[] { cx, cy, radius });
			circleColours.add(paint.getColor());
		}
	}
}
