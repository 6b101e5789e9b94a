/*
 * Tests TrackDayView and its links to TrackMapView and EditPointDialog inside DayTrackerTabs. The
 * tests cover the listing of today's check points and events, stepping between days and time
 * zones, the date picker, a tapped row's highlighted pin, and editing a row's text. Each test
 * starts from the recording made offline in the @Before method. The tall-screen qualifier lays out
 * enough rows that row() finds them as list children.
 */
package com.lannozo.android.daytracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

@Config(qualifiers = "h1000dp")
public class DayViewTest extends TrackerTestBase {
	private long start;

	@Before
	public void recordWithoutNetwork() {
		goOffline();
		startService();
		// Ten minutes back, so every fix and the event at start + 400 s lie in the past.
		start = System.currentTimeMillis() - 600_000;
		deliver(fix(25.0478, 121.5171, start, 20));
		// Moves 0.0042 degrees of latitude north, about 470 m, two minutes after the first fix.
		deliver(fix(25.0520, 121.5171, start + 120_000, 20));
		// Fixes at minutes 3, 4 and 5 repeat the second place, so from minute 2 to 5 the point's
		// residence time is 00:03:00, as asserted for row 1.
		for (int i = 3; i <= 5; i++)
			deliver(fix(25.0520, 121.5171, start + i * 60_000, 20));
	}

	@Test
	public void dayViewListsTodaysPointsAndStepsToAnEmptyDay() {
		// At 6 min 40 s, after the last fix, so the event becomes the third row.
		addEvent("Lunch", start + 400_000);
		openTabs();
		TrackDayView day = TrackDayView.getInstance();
		ListView list = day.findViewById(R.id.listView1);

		// Two check points and the event.
		assertEquals(3, list.getCount());
		assertEquals(app.getString(R.string.dayview_item_nearby_place), text(list, 0, R.id.textView1));
		assertEquals(DayTrackerService.m_TodayTrackList.get(0).getFieldValue(FIELDS.DAY_DB_TIME_STAMP), text(list, 0, R.id.textView_utc_time));
		assertEquals("00:03:00", text(list, 1, R.id.textView_residence_time));
		assertEquals(app.getString(R.string.textview_event), text(list, 2, R.id.textView1));
		assertEquals("Lunch", text(list, 2, R.id.textView_nearby_place));
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.linearLayout2).getVisibility());
		String today = date(Calendar.getInstance());
		assertTrue(dateText(day).startsWith(today));

		// Yesterday has no stored data, so the no-data text replaces the list.
		day.findViewById(R.id.prevDay).performClick();
		idle();
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		assertTrue(dateText(day).startsWith(date(yesterday)));
		assertEquals(View.VISIBLE, day.findViewById(R.id.textView_no_data).getVisibility());
		assertEquals(View.GONE, list.getVisibility());

		day.findViewById(R.id.nextDay).performClick();
		idle();
		assertTrue(dateText(day).startsWith(today));
		assertEquals(3, list.getCount());
		assertEquals(View.VISIBLE, list.getVisibility());
	}

	@Test
	public void datePickerOpensAStoredDay() {
		Calendar other = otherDayOfThisMonth();
		// Builds the date ID as yyyyMMdd, a space and the service's GMT label, so the stored day
		// matches the label the view shows for the picked date.
		String dateId = new SimpleDateFormat("yyyyMMdd").format(other.getTime()) + " "
				+ DayTrackerService.getInstance().getGMT();
		TrackTable track = new TrackTable();
		track.setDateID(dateId);
		// 2345 m appears in the map's caption as 2 km.
		track.setTotalDistance(2345);
		DayTrackerService.m_trackerDB.insert(track);
		DayClassTable point = point(dateId, 1, other.getTimeInMillis());
		point.setNearbyPlace("Harbour");
		DayTrackerService.m_trackerDB.insert(point);
		DayTrackerTabs tabs = openTabs();
		TrackDayView day = TrackDayView.getInstance();

		pickDay(day, other);

		assertEquals(date(other) + " " + DayTrackerService.getInstance().getGMT(), dateText(day));
		ListView list = day.findViewById(R.id.listView1);
		assertEquals(1, list.getCount());
		assertEquals("Harbour", text(list, 0, R.id.textView_nearby_place));

		// The map tab must show the picked day and its distance, so the date picked in the day
		// view carries over to the map.
		tabs.findViewById(R.id.imageButton_map_view).performClick();
		idle();
		assertEquals(date(other) + " " + DayTrackerService.getInstance().getGMT() + " "
				+ app.getString(R.string.textview_show_total_distance) + "2 km",
				((TextView) TrackMapView.getInstance().findViewById(R.id.myText1)).getText().toString());
	}

	@Test
	public void nextAndPreviousDayStepThroughEachTimeZoneOfAPickedDay() {
		Calendar other = otherDayOfThisMonth();
		// Two tracks share one date with different zones; the picker opens the +08:00 entry, and
		// next and previous move between zones of that date rather than to another date.
		for (String zone : new String[] { " GMT+08:00", " GMT+09:00" }) {
			TrackTable track = new TrackTable();
			track.setDateID(new SimpleDateFormat("yyyyMMdd").format(other.getTime()) + zone);
			DayTrackerService.m_trackerDB.insert(track);
		}
		openTabs();
		TrackDayView day = TrackDayView.getInstance();
		pickDay(day, other);
		assertEquals(date(other) + " GMT+08:00", dateText(day));

		day.findViewById(R.id.nextDay).performClick();
		idle();
		assertEquals(date(other) + " GMT+09:00", dateText(day));
		day.findViewById(R.id.prevDay).performClick();
		idle();
		assertEquals(date(other) + " GMT+08:00", dateText(day));
	}

	@Test
	public void tappingARowShowsItsPointInRedOnTheMapForFiveSeconds() {
		DayTrackerTabs tabs = openTabs();
		ListView list = TrackDayView.getInstance().findViewById(R.id.listView1);

		// Position 1 is the second check point; its overlay is index 2 on the map.
		list.performItemClick(row(list, 1), 1, 1);
		idle();

		assertEquals(DayTrackerTabs.TRACK_MAPVIEW, tabs.getTabHost().getCurrentTab());
		MapView map = TrackMapView.getInstance().findViewById(R.id.myMapView1);
		// The tapped point turns red_pushpin and goes back to ylw_pushpin once five seconds of
		// looper time pass, while overlay 1 keeps red_dot.
		assertEquals(R.drawable.red_pushpin, pin(map, 2));
		// Moves the main looper's clock on by five seconds, running the delayed reset of the pin.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(R.drawable.ylw_pushpin, pin(map, 2));
		assertEquals(R.drawable.red_dot, pin(map, 1));

		// The map rebuilt within the five seconds keeps its own pins.
		tabs.findViewById(R.id.imageButton_day_view).performClick();
		idle();
		list.performItemClick(row(list, 1), 1, 1);
		idle();
		more(app.getString(R.string.button_menu_my_location));
		// Overlay taken after the rebuild; the reset still pending from the tap must leave this
		// same instance at index 2.
		Overlay rebuilt = map.getOverlays().get(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertSame(rebuilt, map.getOverlays().get(2));
	}

	@Test
	public void editChangesAnEventsTextInTheListAndTheDatabase() {
		addEvent("Lunch", start + 400_000);
		openTabs();
		TrackDayView day = TrackDayView.getInstance();
		ListView list = day.findViewById(R.id.listView1);

		Intent edit = editRow(day, list, 2);
		// The edit intent carries the update-point command, the event's text and point type 2.
		assertEquals(DayTrackerService.DAYTRACKERSERVICE_COMMAND_UPDATE_POINT, edit.getIntExtra("command", 0));
		assertEquals("Lunch", edit.getStringExtra("Nearby_Place"));
		assertEquals(2, edit.getIntExtra("Point_Type", 0));
		answer(day, edit, "Dinner with Ann");

		assertEquals("Dinner with Ann", text(list, 2, R.id.textView_nearby_place));
		// Looks up the stored row by the event's own time, so both the list and the database must
		// hold the new text.
		assertEquals("Dinner with Ann", storedNearbyPlace(start + 400_000));
	}

	@Test
	public void editLeavesCheckPointsAndUnchangedEventsAlone() {
		addEvent("Lunch", start + 400_000);
		openTabs();
		TrackDayView day = TrackDayView.getInstance();
		ListView list = day.findViewById(R.id.listView1);

		Intent edit = editRow(day, list, 1);
		// Point type 1 marks a check point; its residence time travels in the intent.
		assertEquals(1, edit.getIntExtra("Point_Type", 0));
		assertEquals("00:03:00", edit.getStringExtra("Residence_Time"));
		answer(day, edit, "Home");
		// Text entered for a check point is not shown as its nearby place.
		assertEquals("", text(list, 1, R.id.textView_nearby_place));

		// Answering an event with its current text keeps that text.
		answer(day, editRow(day, list, 2), "Lunch");
		assertEquals("Lunch", text(list, 2, R.id.textView_nearby_place));
	}

	private void addEvent(String text, long time) {
		// Uses point type 2 and today's date ID so AddToTodayTrackList places it in today's list.
		DayClassTable event = point(DayTrackerService.m_strDateID, 2, time);
		event.setNearbyPlace(text);
		DayTrackerService.getInstance().AddToTodayTrackList(event);
	}

	private static DayClassTable point(String dateId, int type, long time) {
		DayClassTable point = new DayClassTable();
		point.setDateID(dateId);
		point.setLatitude("25.0521");
		point.setLongitude("121.5172");
		point.setPointType(type);
		point.setTime(time);
		return DayTrackerService.setTimeStamp(point, time);
	}

	/** Day 1 of this month, or day 2 when today is the 1st. */
	private static Calendar otherDayOfThisMonth() {
		// The picked day must differ from today so its stored rows are not mixed with today's
		// recording; on the 1st, day 1 is today, hence day 2.
		Calendar other = Calendar.getInstance();
		other.set(Calendar.DAY_OF_MONTH, other.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
		return other;
	}

	/** Picks the date in the day view's date picker, as the user does. */
	private static void pickDay(TrackDayView day, Calendar date) {
		day.findViewById(R.id.currentMonth).performClick();
		idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate followed by the positive button fires the dialog's date listener as a user's
		// OK would.
		picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Long-presses the row, checks that the menu's first item is Edit and clicks it, then returns
	 * the intent the day view started for a result.
	 */
	private static Intent editRow(TrackDayView day, ListView list, int position) {
		row(list, position).performLongClick();
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(day.getString(R.string.menu_edit), menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		idle();
		ShadowActivity.IntentForResult started = shadowOf(day).getNextStartedActivityForResult();
		assertEquals(EditPointDialog.class.getName(), started.intent.getComponent().getClassName());
		return started.intent;
	}

	private static void answer(TrackDayView day, Intent edit, String text) {
		// The dialog is built from the very intent the day view sent, so it starts with the row's
		// values.
		ActivityController<EditPointDialog> controller = Robolectric.buildActivity(EditPointDialog.class, edit).setup();
		EditPointDialog dialog = controller.get();
		((EditText) dialog.findViewById(R.id.editText1)).setText(text);
		dialog.findViewById(R.id.button_ok).performClick();
		assertTrue(dialog.isFinishing());
		// The dialog was built on its own, so its result code and intent are handed to the day
		// view by hand.
		shadowOf(day).receiveResult(edit, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		// Tears the dialog down so it does not stay resumed beside the tabs.
		controller.pause().stop().destroy();
		idle();
	}

	private String storedNearbyPlace(long time) {
		Cursor c = DayTrackerService.m_trackerDB.myDatabase.rawQuery(
				"SELECT Nearby_Place FROM day WHERE DATE_Time=?", new String[] { String.valueOf(time) });
		try {
			assertTrue(c.moveToFirst());
			return c.getString(0);
		} finally {
			c.close();
		}
	}

	/**
	 * getChildAt counts only laid-out rows, so the position is offset by the first visible one.
	 */
	private static View row(ListView list, int position) {
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String text(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	private static String dateText(Activity day) {
		return ((TextView) day.findViewById(R.id.currentMonth)).getText().toString();
	}

	private static String date(Calendar calendar) {
		return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
	}

	/**
	 * Returns the drawable resource the overlay's marker was created from.
	 */
	private static int pin(MapView map, int index) {
		return shadowOf(((CheckPointOverlay) map.getOverlays().get(index)).marker).getCreatedFromResId();
	}
}
