/*
 * Checks four areas of the app against Robolectric. A boot broadcast starts DayTrackerService only
 * once the first-run prompt preference is stored. The DayTrackerLogEnable.txt file on external
 * storage switches on both the log file and a crash handler that passes crashes on. FavoritesDB
 * and TrackerDB insert, list, rename, update and delete favorites, and TrackerDB skips its inserts
 * when storage is removed. Every test starts with goOffline(). The JVM-wide default uncaught
 * exception handler seen when the instance is built is put back after each test.
 */
package com.lannozo.android.daytracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class BootLogFavoritesTest extends TrackerTestBase {
	/**
	 * Read while JUnit builds the test instance, before any test body runs, so it holds the
	 * handler in force before a test or the app replaced it.
	 */
	private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

	@Before
	public void offline() {
		goOffline();
	}

	@After
	public void restoreCrashHandler() {
		// The default handler is static for the whole JVM, so without this a lambda set here, or
		// the app's handler wrapping it, would stay in place for later tests.
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}

	@Test
	public void bootStartsTheServiceOnlyOnceTheFirstRunPromptWasAccepted() {
		// No PREF_FIRST_RUN_PROMPT is stored yet, so this boot must record no started service.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertNull(shadowOf(app).getNextStartedService());

		// Storing 1 is the only change between the two broadcasts, so the start seen after the
		// second one follows from it; commit() writes before the broadcast is sent.
		prefs().edit().putInt(DayTrackerService.PREF_FIRST_RUN_PROMPT, 1).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(DayTrackerService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void theEnableFileTurnsOnTheLogAndTheCrashHandlerWhichPassesTheCrashOn() throws Exception {
		// The file is created before the tabs open, and the log check below expects the service's
		// onCreate() line to be written after this point.
		assertTrue(external("DayTrackerLogEnable.txt").createNewFile());
		List<Throwable> passedOn = new ArrayList<>();
		// Set before the app runs, so the app's handler takes this lambda as the previous handler
		// and must forward the crash to it; collecting the crash also keeps it from going anywhere
		// else.
		Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> passedOn.add(crash));
		openTabs();
		deliver(fix(25.0478, 121.5171, System.currentTimeMillis(), 20));
		assertTrue(log().contains("DayTrackerService->onCreate()"));
		assertTrue(log().contains("onLocationChanged()"));

		RuntimeException crash = new IllegalStateException("stopped short");
		// The exception is thrown on its own thread so it reaches the default handler, and the
		// thread name is what the log line must carry.
		Thread worker = new Thread(() -> {
			throw crash;
		}, "worker");
		worker.start();
		// The handler runs on the worker before it ends, so once join returns, the log write and
		// passedOn.add have happened; ten seconds only bounds a hang.
		worker.join(10_000);

		assertEquals(List.of(crash), passedOn);
		assertTrue(log().contains("UncaughtException in worker"));
		assertTrue(log().contains("IllegalStateException: stopped short"));
	}

	@Test
	public void withoutTheEnableFileNothingIsLoggedAndNoCrashHandlerIsSet() throws Exception {
		Thread.UncaughtExceptionHandler own = (thread, crash) -> {
		};
		Thread.setDefaultUncaughtExceptionHandler(own);
		openTabs();
		deliver(fix(25.0478, 121.5171, System.currentTimeMillis(), 20));

		// The && reads the log only when the file exists, so a missing file passes without an
		// IOException.
		assertFalse(external("DayTracker/DayTrackerLog.txt").exists() && log().contains("onLocationChanged()"));
		assertSame(own, Thread.getDefaultUncaughtExceptionHandler());
	}

	@Test
	public void favoritesDbInsertsListsRenamesAndDeletesFavorites() {
		FavoritesDB db = new FavoritesDB(app);
		// The ID passed is 0; the real IDs are read back from column 0 of the query below rather
		// than assumed.
		db.insert(favorite(0, "Home", "25.0478", "121.5171"));
		db.insert(favorite(0, "Office", "25.0339", "121.5644"));
		assertTrue(external("DayTracker/My_Favorites.db").exists());
		List<String[]> rows = rows(db.queryFavorites());
		assertEquals("Home", rows.get(0)[1]);
		assertEquals("121.5644", rows.get(1)[3]);
		long home = Long.parseLong(rows.get(0)[0]);
		long office = Long.parseLong(rows.get(1)[0]);

		db.update_FavoritesName(home, "Sweet home");
		// The coordinates passed are 0, 0, yet the final row keeps the inserted ones, so only the
		// name is expected to change.
		db.update_Favorites(favorite(office, "Work", "0", "0"));
		db.delFavorites(home);
		db.close();

		// A fresh FavoritesDB reads the file again, so the checks below see what the first
		// instance wrote and not what it held.
		db = new FavoritesDB(app);
		rows = rows(db.queryFavorites());
		assertEquals(1, rows.size());
		assertEquals(List.of(String.valueOf(office), "Work", "25.0339", "121.5644"), List.of(rows.get(0)));
		db.close();
	}

	@Test
	public void trackerDbKeepsFavoritesAndLinksThemToCheckPoints() {
		startService();
		deliver(fix(25.0478, 121.5171, System.currentTimeMillis(), 20));
		for (int minute = 2; minute <= 5; minute++)
			alarm();
		TrackerDB db = DayTrackerService.m_trackerDB;
		db.insert(favorite(0, "Station", "25.0478", "121.5171"));
		db.insert(favorite(0, "Museum", "25.0429", "121.5151"));
		List<String[]> rows = rows(db.myDatabase.rawQuery("SELECT * FROM favorites ORDER BY ID", null));
		assertEquals("Station", rows.get(0)[1]);
		assertEquals("25.0429", rows.get(1)[2]);
		long station = Long.parseLong(rows.get(0)[0]);
		long museum = Long.parseLong(rows.get(1)[0]);

		DayClassTable point = DayTrackerService.m_TodayTrackList.get(0);
		point.setFavoritesID(station);
		// The overload taking a point writes its favorites ID into the day table; after deleting
		// the favorite, the overload taking an ID must set the matching day rows back to 0.
		db.update_FavoritesID(point);
		assertEquals(String.valueOf(station), dayFavorite());

		db.update_FavoritesName(station, "Main Station");
		db.update_Favorites(favorite(museum, "Taiwan Museum", "0", "0"));
		db.delFavorites(station);
		db.update_FavoritesID(station);
		rows = rows(db.myDatabase.rawQuery("SELECT * FROM favorites", null));
		assertEquals(1, rows.size());
		assertEquals(List.of(String.valueOf(museum), "Taiwan Museum", "25.0429", "121.5151"), List.of(rows.get(0)));
		assertEquals("0", dayFavorite());
	}

	@Test
	public void trackerDbWithoutStorageSkipsItsInsertsInsteadOfCrashing() {
		// Storage is reported removed before construction, so myDatabase stays null and each
		// insert must return without throwing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		TrackerDB db = new TrackerDB(app);
		db.insert(favorite(0, "Home", "25.0478", "121.5171"));
		db.insert(new TrackTable());
		db.insert(new DayClassTable());
		assertNull(db.myDatabase);
	}

	private static FavoritesTable favorite(long id, String vicinity, String latitude, String longitude) {
		FavoritesTable favorite = new FavoritesTable();
		favorite.setID(id);
		favorite.setVicinity(vicinity);
		favorite.setLatitude(latitude);
		favorite.setLongitude(longitude);
		return favorite;
	}

	/**
	 * Copies every row's columns as strings in column order (ID, name, latitude, longitude for
	 * favorites) and closes the cursor for the caller.
	 */
	private static List<String[]> rows(Cursor cursor) {
		List<String[]> rows = new ArrayList<>();
		while (cursor.moveToNext()) {
			String[] row = new String[cursor.getColumnCount()];
			for (int i = 0; i < row.length; i++)
				row[i] = cursor.getString(i);
			rows.add(row);
		}
		cursor.close();
		return rows;
	}

	/**
	 * Returns the FavoritesID of the first row the day table gives.
	 */
	private static String dayFavorite() {
		return rows(DayTrackerService.m_trackerDB.myDatabase.rawQuery("SELECT FavoritesID FROM day", null)).get(0)[0];
	}

	private static File external(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	private static String log() throws IOException {
		return new String(Files.readAllBytes(external("DayTracker/DayTrackerLog.txt").toPath()), StandardCharsets.UTF_8);
	}
}
