/*
 * Robolectric tests of the More menu's Add mark and Add event actions, run with the app offline on
 * freshly opened tabs. Each test delivers readings to the service and triggers actions through
 * more(), or through addEvent, which also drives the point editor. It then checks the service's
 * static today list, the point type field ("1" after a mark, "2" after an event), the day view's
 * row count and text, and the toast shown when an action is refused. point, dayRows and dayRowText
 * read the list and the day view directly.
 */
package com.lannozo.android.daytracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MarkAndEventTest extends TrackerTestBase {
	/**
	 * METRE is degrees of latitude per metre, so LAT + 500 * METRE lies 500 m north of LAT.
	 */
	private static final double LAT = 25.0478, LNG = 121.5171;
	private static final double METRE = 1 / 111195.0;
	private final long t0 = System.currentTimeMillis() - 3_600_000;
	private DayTrackerTabs tabs;

	@Before
	public void openOffline() {
		goOffline();
		tabs = openTabs();
	}

	@Test
	public void addMarkTurnsTheGpsPointHereIntoACheckPointOnlyOnce() {
		deliver(fix(LAT, LNG, t0, 20));
		deliver(fix(LAT + 500 * METRE, LNG, t0 + 60_000, 20));
		// After a 500 m move the day view still shows one row: the second point is in the list but
		// not shown as a row.
		assertEquals(1, dayRows());

		// The mark turns the point already at the current spot into type "1". The list stays at
		// two entries, and the day view gains a row.
		more(app.getString(R.string.button_menu_add_mark));
		assertEquals(2, DayTrackerService.m_TodayTrackList.size());
		assertEquals("1", point(1).getFieldValue(FIELDS.DAY_DB_POINT_TYPE));
		assertEquals(2, dayRows());

		// A second mark at the same spot is refused with the error toast, and neither the list nor
		// the rows change.
		more(app.getString(R.string.button_menu_add_mark));
		assertEquals(app.getString(R.string.error_add_mark), ShadowToast.getTextOfLatestToast());
		assertEquals(2, DayTrackerService.m_TodayTrackList.size());
		assertEquals(2, dayRows());
	}

	@Test
	public void addMarkNeedsAFixAndAppendsACheckPointWhereTheLastFixWasNotRecorded() {
		// With no reading yet, the mark is refused with the location error and nothing is
		// appended.
		more(app.getString(R.string.button_menu_add_mark));
		assertEquals(app.getString(R.string.error_location), ShadowToast.getTextOfLatestToast());
		assertEquals(0, DayTrackerService.m_TodayTrackList.size());

		deliver(fix(LAT, LNG, t0, 20));
		// A 60 m move is expected to leave the list at one entry.
		deliver(fix(LAT + 60 * METRE, LNG, t0 + 60_000, 20));
		assertEquals(1, DayTrackerService.m_TodayTrackList.size());

		// The mark appends a check point at the latest, unrecorded position and counts those 60 m,
		// within 1 m, in the total.
		more(app.getString(R.string.button_menu_add_mark));
		assertEquals(2, DayTrackerService.m_TodayTrackList.size());
		assertEquals("1", point(1).getFieldValue(FIELDS.DAY_DB_POINT_TYPE));
		assertEquals(String.valueOf(LAT + 60 * METRE), point(1).getFieldValue(FIELDS.DAY_DB_LATITUDE));
		assertEquals(60, DayTrackerService.getInstance().getTotalDistance(), 1);
		assertEquals(2, dayRows());
	}

	@Test
	public void addMarkWhereTheDayStartedAddsNoDistance() {
		// The day's only reading, 0.002 degrees south of LAT, is already the check point. The mark
		// is refused and the distance stays exactly 0.
		deliver(fix(25.0458, LNG, t0, 20));
		more(app.getString(R.string.button_menu_add_mark));
		assertEquals(app.getString(R.string.error_add_mark), ShadowToast.getTextOfLatestToast());
		assertEquals(0, DayTrackerService.getInstance().getTotalDistance(), 0);
	}

	@Test
	public void addEventAppendsTheEventHereAndRefusesASecondEventOrMarkAtTheSameSpot() {
		deliver(fix(LAT, LNG, t0, 20));

		// The event is appended as entry 1 of type "2", with its text as the nearby place, and row
		// 1 of the day view shows that text.
		addEvent("Lunch");
		assertEquals(2, DayTrackerService.m_TodayTrackList.size());
		assertEquals("2", point(1).getFieldValue(FIELDS.DAY_DB_POINT_TYPE));
		assertEquals("Lunch", point(1).getFieldValue(FIELDS.DAY_DB_NEARBY_PLACE));
		assertEquals(2, dayRows());
		assertEquals("Lunch", dayRowText(1, R.id.textView_nearby_place));

		// At the same spot both a second event and a mark are refused with their own toasts. The
		// list keeps two entries and the first event's text.
		addEvent("Coffee");
		assertEquals(app.getString(R.string.error_add_event), ShadowToast.getTextOfLatestToast());
		more(app.getString(R.string.button_menu_add_mark));
		assertEquals(app.getString(R.string.error_add_mark), ShadowToast.getTextOfLatestToast());
		assertEquals(2, DayTrackerService.m_TodayTrackList.size());
		assertEquals("Lunch", point(1).getFieldValue(FIELDS.DAY_DB_NEARBY_PLACE));
	}

	@Test
	public void addEventAtAGpsPointTurnsThatPointIntoTheEvent() {
		deliver(fix(LAT, LNG, t0, 20));
		deliver(fix(LAT + 500 * METRE, LNG, t0 + 60_000, 20));

		// The event takes over the point left by the 500 m move instead of appending a third
		// entry.
		addEvent("Bus stop");
		assertEquals(2, DayTrackerService.m_TodayTrackList.size());
		assertEquals("2", point(1).getFieldValue(FIELDS.DAY_DB_POINT_TYPE));
		assertEquals("Bus stop", point(1).getFieldValue(FIELDS.DAY_DB_NEARBY_PLACE));
		assertEquals("Bus stop", dayRowText(1, R.id.textView_nearby_place));
	}

	/** Adds an event through the More menu and the point editor it opens. */
	private void addEvent(String text) {
		more(app.getString(R.string.button_menu_add_event));
		// The menu must have started an activity for a result with the add-point command. The
		// editor is built here from that same intent, because Robolectric does not launch started
		// activities.
		Intent request = shadowOf((Activity) tabs).getNextStartedActivityForResult().intent;
		assertEquals(DayTrackerService.DAYTRACKERSERVICE_COMMAND_ADD_POINT, request.getIntExtra("command", 0));
		ActivityController<EditPointDialog> editor = Robolectric.buildActivity(EditPointDialog.class, request).setup();
		((EditText) editor.get().findViewById(R.id.editText1)).setText(text);
		editor.get().findViewById(R.id.button_ok).performClick();
		// The editor's result code and intent are handed back to the tabs as the answer to the
		// original request. The editor is then torn down and the looper drained so that the tabs
		// act on the result.
		shadowOf((Activity) tabs).receiveResult(request, shadowOf(editor.get()).getResultCode(),
				shadowOf(editor.get()).getResultIntent());
		editor.pause().stop().destroy();
		idle();
	}

	private static DayClassTable point(int index) {
		return DayTrackerService.m_TodayTrackList.get(index);
	}

	private static ListView dayList() {
		return TrackDayView.getInstance().findViewById(R.id.listView1);
	}

	private static int dayRows() {
		return dayList().getAdapter().getCount();
	}

	private static String dayRowText(int row, int id) {
		ListView list = dayList();
		// getView without a recycled view builds a fresh row for the position, so its text can be
		// read.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}
}
