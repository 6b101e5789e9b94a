/*
 * Robolectric tests of the month tab. Track rows are written directly into per-year tracker
 * databases. The tabs are then opened, and the month view is driven through its title button (a
 * month picker dialog), the previous and next buttons and taps on the grid. positionOf finds a
 * day's cell by scanning enabled adapter positions for the day number, and distanceOf reads that
 * cell's distance text. expectedGrid rebuilds the grid the view should show for any month, so
 * shownGrid can be compared with it. The grid helpers use the `tabs` and `month` fields, so
 * openMonth must run first.
 */
package com.lannozo.android.daytracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class MonthViewTest extends TrackerTestBase {
	private DayTrackerTabs tabs;
	private TrackMonthView month;

	@Test
	public void monthTabShowsTheCurrentMonthWithEachDaysDistanceSummed() {
		startService();
		Calendar now = Calendar.getInstance();
		// Gives the year and the two-digit month of now, the yyyyMM prefix of date IDs in the
		// current month.
		String yyyyMM = String.format("%tY%<tm", now);
		// The two tracks on day 3 are in different zones and are expected to be summed: 1200 + 800
		// = 2000 m, shown as "2 km". The 300 m on day 1 stays in metres.
		track(yyyyMM + "03 GMT+08:00", 1200);
		track(yyyyMM + "03 GMT+09:00", 800);
		track(yyyyMM + "01 GMT+08:00", 300);

		openMonth();

		assertEquals(String.format("%tY-%<tm", now), title());
		assertEquals("2 km", distanceOf(3));
		assertEquals("300 m", distanceOf(1));
	}

	@Test
	public void todaysCellFollowsTheDistanceTheServiceRecords() {
		DayTrackerService service = startService();
		openMonth();
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		// Before any reading, today's cell shows "0 m".
		assertEquals("0 m", distanceOf(today));

		long now = System.currentTimeMillis();
		deliver(fix(25.0478, 121.5171, now, 20));
		// 0.009 degrees of latitude is about 1000 m. Today's cell must show whatever
		// getDistanceTransform gives for the service's new total.
		deliver(fix(25.0568, 121.5171, now + 60000, 20));

		assertTrue(service.getTotalDistance() > 900);
		assertEquals(tabs.getDistanceTransform(service.getTotalDistance()), distanceOf(today));
	}

	@Test
	public void monthGridHasWeekdayTitlesLeadingDaysTheMonthAndTrailingDaysToSixRows() {
		startService();
		openMonth();
		// The list includes both a non-leap 1900 February and a leap 2000 February. Each month is
		// picked through the dialog, and its grid is compared cell by cell with expectedGrid, with
		// the year-month as the failure message.
		int[][] months = { { 1900, 2 }, { 1900, 3 }, { 2000, 2 }, { 2000, 3 }, { 2024, 8 }, { 2025, 1 },
				{ 2025, 10 }, { 2026, 3 }, { 2026, 11 } };
		for (int[] m : months) {
			pickMonth(m[0], m[1]);
			assertEquals(m[0] + "-" + m[1], expectedGrid(m[0], m[1]), shownGrid());
		}
	}

	@Test
	public void monthPickerHidesTheDayFieldAndShowsThePickedMonthsDistances() {
		startService();
		track("20240215 GMT+08:00", 4600);
		openMonth();

		month.findViewById(R.id.currentMonth).performClick();
		idle();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof CustomerDatePickerDialog);
		assertTrue(dialog.isShowing());
		DatePicker picker = dialog.getDatePicker();
		// The picker's spinners are found through the platform's internal ids: the day field must
		// be hidden, while month and year stay visible.
		assertEquals(View.GONE, field(picker, "day").getVisibility());
		assertEquals(View.VISIBLE, field(picker, "month").getVisibility());
		assertEquals(View.VISIBLE, field(picker, "year").getVisibility());

		// updateDate takes a zero-based month, so 1 is February.
		picker.updateDate(2024, 1, 1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals("2024-02", title());
		// 4600 m rounds to "5 km" on the 15th, while a day of that past month with no track shows
		// an empty string.
		assertEquals("5 km", distanceOf(15));
		assertEquals("", distanceOf(14));

		// Today the 31st: the picker opened on the shorter month keeps it.
		ReflectionHelpers.setField(month, "m_nDay", 31);
		month.findViewById(R.id.currentMonth).performClick();
		idle();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("2024-02", title());
	}

	@Test
	public void previousAndNextMonthButtonsCrossTheYearAndReadThatYearsTracks() {
		startService();
		track("20241231 GMT+08:00", 700);
		track("20250105 GMT+08:00", 2300);
		openMonth();
		pickMonth(2025, 1);

		// Going back from January must reach December of the previous year and read that year's
		// database. Next then returns to January.
		month.findViewById(R.id.prevMonth).performClick();
		idle();
		assertEquals("2024-12", title());
		assertEquals("700 m", distanceOf(31));

		month.findViewById(R.id.nextMonth).performClick();
		idle();
		assertEquals("2025-01", title());
		assertEquals("2 km", distanceOf(5));
	}

	@Test
	public void tappingADayOpensItInTheDayViewAndAsksWhichTimeZoneWhenThereAreSeveral() {
		startService();
		Calendar now = Calendar.getInstance();
		// Uses March, or April when now is March, so the tested month is never the current one.
		int year = now.get(Calendar.YEAR), monthOfYear = now.get(Calendar.MONTH) == Calendar.MARCH ? 4 : 3;
		String yyyyMM = String.format("%d%02d", year, monthOfYear);
		track(yyyyMM + "10 GMT+08:00", 500);
		track(yyyyMM + "12 GMT+08:00", 900);
		track(yyyyMM + "12 GMT+09:00", 400);
		openMonth();
		pickMonth(year, monthOfYear);

		// One track on the 10th opens the day view directly on that date ID.
		tapDay(10);
		assertEquals(DayTrackerTabs.TRACK_DAYVIEW, tabs.getTabHost().getCurrentTab());
		assertEquals(String.format("%d-%02d-10 GMT+08:00", year, monthOfYear), dayViewDate());

		tabs.findViewById(R.id.imageButton_month_view).performClick();
		idle();
		// Two tracks on the 12th produce a list of both date IDs. The month tab stays current
		// until an item is picked, and item 1 opens the GMT+09:00 day.
		tapDay(12);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList(yyyyMM + "12 GMT+08:00", yyyyMM + "12 GMT+09:00"),
				Arrays.stream(shadowOf(choice).getItems()).map(String::valueOf).toList());
		assertEquals(DayTrackerTabs.TRACK_MONTHVIEW, tabs.getTabHost().getCurrentTab());
		shadowOf(choice).clickOnItem(1);
		idle();
		assertEquals(DayTrackerTabs.TRACK_DAYVIEW, tabs.getTabHost().getCurrentTab());
		assertEquals(String.format("%d-%02d-12 GMT+09:00", year, monthOfYear), dayViewDate());
	}

	/**
	 * Inserts a track row, named and keyed by the date ID, into the database of the year given by
	 * the date ID's first four characters.
	 */
	private void track(String dateId, double distance) {
		TrackTable track = new TrackTable();
		track.setTrackName(dateId);
		track.setTotalDistance(distance);
		track.setDateID(dateId);
		TrackerDB db = new TrackerDB(app, Integer.parseInt(dateId.substring(0, 4)));
		db.insert(track);
		db.close();
	}

	private void openMonth() {
		tabs = openTabs();
		tabs.findViewById(R.id.imageButton_month_view).performClick();
		idle();
		month = TrackMonthView.getInstance();
	}

	private void pickMonth(int year, int monthOfYear) {
		month.findViewById(R.id.currentMonth).performClick();
		idle();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.getDatePicker().updateDate(year, monthOfYear - 1, 1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private String title() {
		return ((Button) month.findViewById(R.id.currentMonth)).getText().toString();
	}

	private GridView grid() {
		return (GridView) month.findViewById(R.id.calendar);
	}

	private View cell(int position) {
		return grid().getAdapter().getView(position, null, grid());
	}

	private static String text(View cell, int id) {
		return ((TextView) cell.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the first enabled cell showing the number. Only enabled cells count, so weekday
	 * titles and days of neighbouring months are skipped. Throws AssertionError when no cell
	 * matches.
	 */
	private int positionOf(int day) {
		ListAdapter adapter = grid().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.isEnabled(i) && text(cell(i), R.id.textView_month_day).equals(String.valueOf(day)))
				return i;
		throw new AssertionError("no day " + day);
	}

	private String distanceOf(int day) {
		return text(cell(positionOf(day)), R.id.textView_month_distance);
	}

	private void tapDay(int day) {
		int position = positionOf(day);
		// The cell's view is passed with the position as both position and id.
		grid().performItemClick(cell(position), position, position);
		idle();
	}

	private static String dayViewDate() {
		return ((Button) TrackDayView.getInstance().findViewById(R.id.currentMonth)).getText().toString();
	}

	private static View field(DatePicker picker, String name) {
		return picker.findViewById(Resources.getSystem().getIdentifier(name, "id", "android"));
	}

	/** Disabled cells in parentheses. */
	private List<String> shownGrid() {
		List<String> cells = new ArrayList<>();
		ListAdapter adapter = grid().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			String number = text(cell(i), R.id.textView_month_day);
			cells.add(adapter.isEnabled(i) ? number : "(" + number + ")");
		}
		return cells;
	}

	/**
	 * Builds 49 cells. First come seven disabled weekday titles, then disabled closing days of the
	 * previous month so that day 1 falls under its weekday. The month's own days follow, enabled,
	 * and then disabled days of the next month until 7 x 7 cells. Example: for a month whose 1st
	 * is a Wednesday, DAY_OF_WEEK is 4, so leading is 3; after a 31-day previous month that gives
	 * (29), (30), (31) before 1.
	 */
	private static List<String> expectedGrid(int year, int monthOfYear) {
		List<String> cells = new ArrayList<>();
		for (String day : new String[] { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" })
			cells.add("(" + day + ")");
		Calendar first = new GregorianCalendar(year, monthOfYear - 1, 1);
		int leading = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int days = first.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Stepping back a month gives the previous month's length, and January crosses into
		// December of the year before.
		first.add(Calendar.MONTH, -1);
		int previousDays = first.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int day = previousDays - leading + 1; day <= previousDays; day++)
			cells.add("(" + day + ")");
		for (int day = 1; day <= days; day++)
			cells.add(String.valueOf(day));
		// Counts up from 1 until 49 cells, which always leaves 42 day cells after the titles.
		for (int day = 1; cells.size() < 7 * 7; day++)
			cells.add("(" + day + ")");
		return cells;
	}
}
