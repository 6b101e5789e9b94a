/*
 * Robolectric tests of how check points get an address and a nearby place. A Geocoder shadow
 * answers every lookup with the same single address. A local place-search HTTP server is started
 * for each test, and its URL template is stored in the preferences. Tests deliver readings, toggle
 * the network through the ConnectivityManager shadow and broadcast the change, then wait for the
 * service's download thread with awaitDownloads. Afterwards they check the today list, the day
 * view and rows of the day table through count.
 */
package com.lannozo.android.daytracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import placesearch.PlaceSearchServer;

@Config(shadows = NearbyPlaceTest.GeocoderAnswer.class)
public class NearbyPlaceTest extends TrackerTestBase {
	private static final String ADDRESS = "No. 3, Beiping West Road, Taipei";
	private HttpServer server;

	/** The Geocoder's answer: Robolectric's own shadow keeps it per Geocoder, and the app makes a new one each time. */
	@Implements(Geocoder.class)
	public static class GeocoderAnswer {
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.getDefault());
			address.setAddressLine(0, ADDRESS);
			return Collections.singletonList(address);
		}
	}

	@Before
	public void startPlaceSearch() throws Exception {
		// Port 0 binds any free port, which is read back from getAddress to build the URL. The
		// template keeps three %s placeholders.
		server = PlaceSearchServer.start(0, Paths.get(PlaceSearchServer.PLACES));
		prefs().edit().putString(DayTrackerService.PREF_PLACE_SEARCH_URL, "http://127.0.0.1:"
				+ server.getAddress().getPort() + "/place/search/xml?location=%s,%s&radius=500%s").commit();
	}

	@After
	public void stopPlaceSearch() throws Exception {
		// Downloads are awaited first, so no download thread still depends on the server when it
		// stops.
		awaitDownloads();
		server.stop(0);
	}

	@Test
	public void aCheckPointGetsItsAddressAndTheNearestPlace() throws Exception {
		openTabs();
		deliver(fix(25.0460, 121.5162, System.currentTimeMillis(), 20));
		awaitDownloads();

		DayClassTable point = DayTrackerService.m_TodayTrackList.get(0);
		assertEquals(ADDRESS, point.getFieldValue(FIELDS.DAY_DB_ADDRESS));
		assertEquals("Taipei Main Station", point.getFieldValue(FIELDS.DAY_DB_NEARBY_PLACE));
		ListView list = TrackDayView.getInstance().findViewById(R.id.listView1);
		TextView place = list.getAdapter().getView(0, null, list).findViewById(R.id.textView_nearby_place);
		assertEquals("Taipei Main Station", place.getText().toString());

		// Four alarms, at minutes 2 to 5, follow. Exactly one day row must then carry both the
		// address and the place.
		for (int minute = 2; minute <= 5; minute++)
			alarm();
		assertEquals(1, count("SELECT * FROM day WHERE Address=? AND Nearby_Place=?", ADDRESS, "Taipei Main Station"));
	}

	@Test
	public void aCheckPointSavedOfflineGetsItsAddressAsPlaceInTheDatabaseOnceOnline() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// Clearing the active network puts the device offline. `online` is kept so it can be
		// restored later.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		startService();
		deliver(fix(24.80, 121.00, System.currentTimeMillis(), 20));
		for (int minute = 2; minute <= 5; minute++)
			alarm();
		// The check point written while offline has an empty address.
		assertEquals(1, count("SELECT * FROM day WHERE Point_Type=1 AND Address=''"));

		// Restoring the network and broadcasting CONNECTIVITY_ACTION is expected to start the
		// download. This point must end with ADDRESS as both its address and its nearby place.
		shadowOf(connectivity).setActiveNetworkInfo(online);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		awaitDownloads();

		assertEquals(1, count("SELECT * FROM day WHERE Point_Type=1 AND Address=? AND Nearby_Place=?", ADDRESS, ADDRESS));
	}

	@Test
	public void aQueuedPointOfADayNoLongerShownIsDroppedAndTodaysPointStillGetsItsPlace() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		DayTrackerTabs tabs = openTabs();
		deliver(fix(25.0460, 121.5162, System.currentTimeMillis(), 20));
		// A check point dated yesterday is inserted straight into the database while offline.
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		DayClassTable point = new DayClassTable();
		point.setDateID(new SimpleDateFormat("yyyyMMdd").format(yesterday.getTime()) + " " + DayTrackerService.getInstance().getGMT());
		point.setLatitude("24.80");
		point.setLongitude("121.00");
		point.setPointType(1);
		DayTrackerService.m_trackerDB.insert(point);
		// The day view steps back a day, then the month tab and the More menu's today entry are
		// used.
		TrackDayView.getInstance().findViewById(R.id.prevDay).performClick();
		tabs.findViewById(R.id.imageButton_month_view).performClick();
		idle();
		more(app.getString(R.string.button_menu_taday));

		shadowOf(connectivity).setActiveNetworkInfo(online);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		awaitDownloads();
		// Once back online, the download queue must end empty, while today's point still receives
		// the place.
		assertEquals(0, DayTrackerService.DownloadSelectList.size());
		assertEquals("Taipei Main Station", DayTrackerService.m_TodayTrackList.get(0).getFieldValue(FIELDS.DAY_DB_NEARBY_PLACE));
	}

	/** Waits for the service's download thread, and any it starts again, to finish. */
	private static void awaitDownloads() throws InterruptedException {
		DayTrackerService service = DayTrackerService.getInstance();
		// Runs up to ten rounds. Each drains the looper, joins the current thread for at most 10 s
		// and asserts that it ended. If the service has meanwhile set a new thread, another round
		// waits for that one; otherwise the method returns. A null service or thread ends the wait
		// at once.
		for (int i = 0; i < 10 && service != null; i++) {
			idle();
			Thread thread = service.m_downLoad_thread;
			if (thread == null)
				return;
			thread.join(10_000);
			assertTrue(!thread.isAlive());
			idle();
			if (service.m_downLoad_thread == thread)
				return;
		}
	}

	private static int count(String sql, String... args) {
		// Returns the number of matching rows. try-with-resources closes the cursor.
		try (Cursor cursor = DayTrackerService.m_trackerDB.myDatabase.rawQuery(sql, args)) {
			return cursor.getCount();
		}
	}
}
