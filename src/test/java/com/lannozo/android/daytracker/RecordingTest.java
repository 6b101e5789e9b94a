/*
 * Robolectric tests of the tracker service's recording, run offline. Readings delivered to the
 * service become check points (type "1") or GPS points (type "0") in its static today list. The
 * minute alarm times stays and writes the day to the database, and a change of date ID closes one
 * day's track and starts another. Positions move by whole metres through METRE. Tests check the
 * list, the total distance, notifications and rows of the current database through count.
 * restoreZone resets the default time zone after every test, because some tests change it.
 */
package com.lannozo.android.daytracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RecordingTest extends TrackerTestBase {
	private static final double LAT = 25.0478, LNG = 121.5171;
	private static final double METRE = 1 / 111195.0;
	private final long t0 = System.currentTimeMillis() - 3_600_000;
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void offline() {
		goOffline();
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void firstFixBecomesCheckPointAndIsWrittenToTheYearsDatabase() {
		DayTrackerService service = startService();
		long now = System.currentTimeMillis();
		deliver(fix(25.0478, 121.5171, now, 20));

		assertEquals(1, DayTrackerService.m_TodayTrackList.size());
		assertEquals("1", DayTrackerService.m_TodayTrackList.get(0).getFieldValue(FIELDS.DAY_DB_POINT_TYPE));

		// insertDB is called directly. The current year's database file must then exist under
		// DayTracker on external storage.
		service.insertDB();
		File db = new File(Environment.getExternalStorageDirectory(),
				"DayTracker/tracker_" + Calendar.getInstance().get(Calendar.YEAR) + ".db");
		assertTrue(db.exists());
	}

	@Test
	public void theServiceRaisesTheAlarmEveryMinute() {
		startService();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The next scheduled alarm must repeat every 60 000 ms and broadcast the AlarmClock
		// action.
		ShadowAlarmManager.ScheduledAlarm minute = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(60_000, minute.getIntervalMs());
		assertEquals("AlarmClock", shadowOf(minute.operation).getSavedIntent().getAction());
	}

	@Test
	public void withoutAFreshFixTheNewestLastKnownLocationStartsTheDay() {
		startService();
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// A 10 m GPS location and a 50 m network location one minute newer, 0.01 degrees further
		// north, are set as the last known locations.
		Location gps = fix(LAT, LNG, t0, 10);
		gps.setProvider(LocationManager.GPS_PROVIDER);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LAT + 0.01, LNG, t0 + 60_000, 50));
		// The first alarm adds nothing. The second starts the day from the newer network location
		// as a check point.
		alarm();
		assertEquals(0, DayTrackerService.m_TodayTrackList.size());

		alarm();
		assertEquals(1, DayTrackerService.m_TodayTrackList.size());
		assertEquals("1", point(0).getFieldValue(FIELDS.DAY_DB_POINT_TYPE));
		assertEquals(String.valueOf(LAT + 0.01), point(0).getFieldValue(FIELDS.DAY_DB_LATITUDE));
	}

	@Test
	public void aRestartedServiceReloadsTodaysPointsAndDistanceAndGoesOn() {
		startService();
		deliver(fix(LAT, LNG, t0, 20));
		deliver(fix(LAT + 500 * METRE, LNG, t0 + 60_000, 20));
		// Three alarms are expected to write the day. After the service is destroyed, the static
		// list is cleared by hand, so the reload must come from the database.
		for (int minute = 3; minute <= 5; minute++)
			alarm();
		serviceController.destroy();
		DayTrackerService.m_TodayTrackList.clear();

		DayTrackerService service = startService();
		assertEquals(2, DayTrackerService.m_TodayTrackList.size());
		assertEquals("1", point(0).getFieldValue(FIELDS.DAY_DB_POINT_TYPE));
		assertEquals("0", point(1).getFieldValue(FIELDS.DAY_DB_POINT_TYPE));
		assertEquals(500, service.getTotalDistance(), 1);

		// A further 300 m move is added to the reloaded 500 m, for a total of 800 m.
		deliver(fix(LAT + 800 * METRE, LNG, t0 + 10 * 60_000, 20));
		assertEquals(3, DayTrackerService.m_TodayTrackList.size());
		assertEquals(800, service.getTotalDistance(), 1);
	}

	@Test
	public void movesPastTheCheckPointDistanceBecomeGpsPointsAndTooFastOnesAreIgnored() {
		DayTrackerService service = startService();
		deliver(fix(LAT, LNG, t0, 20));
		deliver(fix(LAT + 500 * METRE, LNG, t0 + 60_000, 20));

		assertEquals(2, DayTrackerService.m_TodayTrackList.size());
		assertEquals("0", point(1).getFieldValue(FIELDS.DAY_DB_POINT_TYPE));
		assertEquals(500, service.getTotalDistance(), 1);

		// A reading with 400 m accuracy, then a 10 km jump in one minute, are both expected to add
		// no point and no distance. The service's latitude still follows the latest reading.
		deliver(fix(LAT + 800 * METRE, LNG, t0 + 120_000, 400));
		deliver(fix(LAT + 10_500 * METRE, LNG, t0 + 180_000, 20));

		assertEquals(2, DayTrackerService.m_TodayTrackList.size());
		assertEquals(500, service.getTotalDistance(), 1);
		assertEquals(LAT + 10_500 * METRE, DayTrackerService.getLatitude(), 1e-9);
	}

	@Test
	public void stayingTurnsTheGpsPointIntoACheckPointTimedByTheAlarmAndNotifiesIt() {
		startService();
		deliver(fix(LAT, LNG, t0, 20));
		// The notification text is the time stamp of the newest check point.
		assertEquals(point(0).getFieldValue(FIELDS.DAY_DB_TIME_STAMP), notificationText());

		double lat = LAT + 500 * METRE;
		// The point at the new spot dates from minute 1. Readings at minutes 2 and 3 leave it as
		// type "0".
		for (int minute = 1; minute <= 3; minute++)
			deliver(fix(lat, LNG, t0 + minute * 60_000, 20));
		assertEquals("0", point(1).getFieldValue(FIELDS.DAY_DB_POINT_TYPE));

		// At minute 4 it becomes a check point with 4 - 1 = 3 minutes, or 180 s, of residence, and
		// the notification moves to it.
		deliver(fix(lat, LNG, t0 + 4 * 60_000, 20));
		assertEquals("1", point(1).getFieldValue(FIELDS.DAY_DB_POINT_TYPE));
		assertEquals("180", point(1).getFieldValue(FIELDS.DAY_DB_RESIDENCE_TIME));
		assertEquals(point(1).getFieldValue(FIELDS.DAY_DB_TIME_STAMP), notificationText());

		// Further readings at the same spot only extend the residence, to 240 s at minute 5.
		deliver(fix(lat, LNG, t0 + 5 * 60_000, 20));
		assertEquals(2, DayTrackerService.m_TodayTrackList.size());
		assertEquals("240", point(1).getFieldValue(FIELDS.DAY_DB_RESIDENCE_TIME));
	}

	@Test
	public void theDayIsWrittenToTheDatabaseOnEveryFifthAlarm() {
		startService();
		deliver(fix(LAT, LNG, t0, 20));
		deliver(fix(LAT + 500 * METRE, LNG, t0 + 60_000, 20));
		// After two readings and two alarms nothing is written yet. The third alarm writes both
		// points, and a track whose total is within 1 m of 500.
		alarm();
		alarm();
		String dateId = DayTrackerService.m_strDateID;
		assertEquals(0, count("SELECT * FROM day WHERE Date_ID=?", dateId));

		alarm();
		assertEquals(2, count("SELECT * FROM day WHERE Date_ID=?", dateId));
		assertEquals(1, count("SELECT * FROM track WHERE Date_ID=? AND Total_Distance>499 AND Total_Distance<501", dateId));
	}

	@Test
	public void aNewDateIdOnTheAlarmClosesTheDaysTrackAndStartsANewOne() {
		// Switching the default zone changes the date ID's zone suffix from JST to EST or EDT even
		// on the same calendar day, so the alarm sees a new date ID.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		DayTrackerService service = startService();
		String tokyoDay = dateId("Asia/Tokyo", "JST");
		assertEquals(tokyoDay, DayTrackerService.m_strDateID);
		deliver(fix(LAT, LNG, t0, 20));
		deliver(fix(LAT + 500 * METRE, LNG, t0 + 60_000, 20));

		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		alarm();

		// The New York ID is used as a regex, with E[SD]T matching either zone abbreviation.
		String newYorkDay = dateId("America/New_York", "E[SD]T");
		assertTrue(DayTrackerService.m_strDateID, DayTrackerService.m_strDateID.matches(newYorkDay));
		assertEquals(2, count("SELECT * FROM day WHERE Date_ID=?", tokyoDay));
		assertEquals(1, count("SELECT * FROM track WHERE Date_ID=? AND Total_Distance>499", tokyoDay));
		// The new track is named after its date ID with dashes after the year and the month,
		// keeping the rest, zone suffix included, as it is.
		assertEquals(1, count("SELECT * FROM track WHERE Date_ID=? AND Track_Name=?", DayTrackerService.m_strDateID,
				DayTrackerService.m_strDateID.substring(0, 4) + "-" + DayTrackerService.m_strDateID.substring(4, 6) + "-"
						+ DayTrackerService.m_strDateID.substring(6)));
		// The new day starts with one check point at the last position, and its distance is reset
		// to exactly 0.
		assertEquals(1, DayTrackerService.m_TodayTrackList.size());
		assertEquals("1", point(0).getFieldValue(FIELDS.DAY_DB_POINT_TYPE));
		assertEquals(DayTrackerService.m_strDateID, point(0).getFieldValue(FIELDS.DAY_DB_DATE_ID));
		assertEquals(String.valueOf(LAT + 500 * METRE), point(0).getFieldValue(FIELDS.DAY_DB_LATITUDE));
		assertEquals(0, service.getTotalDistance(), 0);
	}

	@Test
	public void aNewDateIdStartsANewTrackAlsoBeforeAnyFix() {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		startService();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		alarm();

		assertTrue(DayTrackerService.m_strDateID.matches(dateId("America/New_York", "E[SD]T")));
		assertEquals(1, count("SELECT * FROM track WHERE Date_ID=?", DayTrackerService.m_strDateID));
	}

	@Test
	public void theDayViewShowsTheResidenceTimeAndNoNotificationWhileTheTabsAreOpen() {
		DayTrackerTabs tabs = openTabs();
		deliver(fix(LAT, LNG, t0, 20));
		deliver(fix(LAT, LNG, t0 + 60_000, 20));
		deliver(fix(LAT, LNG, t0 + 120_000, 20));

		ListView list = TrackDayView.getInstance().findViewById(R.id.listView1);
		TextView residence = list.getAdapter().getView(0, null, list).findViewById(R.id.textView_residence_time);
		assertEquals("00:02:00", residence.getText().toString());
		// No notification is posted while the tabs are open.
		assertNull(shadowOf(notifications()).getNotification(R.drawable.icon));

		// 90061 s is 25 h 1 min 1 s, so hours beyond a day are not wrapped. Both 999.6 and 1000
		// show as "1000 m", while 12345 shows as "12 km".
		assertEquals("25:01:01", tabs.getDuration(90061));
		assertEquals("1000 m", tabs.getDistanceTransform(999.6));
		assertEquals("1000 m", tabs.getDistanceTransform(1000));
		assertEquals("12 km", tabs.getDistanceTransform(12_345));
	}

	private static DayClassTable point(int index) {
		return DayTrackerService.m_TodayTrackList.get(index);
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private String notificationText() {
		Notification notification = shadowOf(notifications()).getNotification(R.drawable.icon);
		// Reads the text of the notification posted with id R.drawable.icon.
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private static String dateId(String zone, String abbreviation) {
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
		day.setTimeZone(TimeZone.getTimeZone(zone));
		// Formats today's date in the given zone as yyyyMMdd, followed by a space and the
		// abbreviation, which may itself be a regex.
		return day.format(new Date()) + " " + abbreviation;
	}

	private static int count(String sql, String... args) {
		try (Cursor cursor = DayTrackerService.m_trackerDB.myDatabase.rawQuery(sql, args)) {
			return cursor.getCount();
		}
	}
}
