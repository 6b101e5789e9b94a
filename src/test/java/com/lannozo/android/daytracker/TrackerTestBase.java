package com.lannozo.android.daytracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the tests share: a phone with external storage mounted and a fresh app state (the app keeps
 * its state in static fields, which outlive one test under Robolectric), plus the running service
 * and the tab screen as the app starts them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackerTestBase {
	/** Names the fields of a stored point. */
	protected static final DayClassTable FIELDS = new DayClassTable();
	protected Application app;
	protected ServiceController<DayTrackerService> serviceController;
	protected ActivityController<DayTrackerTabs> tabsController;

	@Before
	public void setUpPhone() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// No test reaches the outside place-search service: nothing listens on this port.
		prefs().edit().putString(DayTrackerService.PREF_PLACE_SEARCH_URL, "http://127.0.0.1:9/?location=%s,%s%s").commit();
		DayTrackerService.m_TodayTrackList.clear();
		DayTrackerService.m_SelectTrackerList.clear();
		DayTrackerService.DownloadTodayList.clear();
		DayTrackerService.DownloadSelectList.clear();
		DayTrackerService.m_ListViewData.clear();
		DayTrackerService.m_ViewData.clear();
		DayTrackerService.m_trackerDB = null;
		DayTrackerService.instance = null;
		DayTrackerService.m_strDateID = "";
		DayTrackerService.setClickDate(0, 0, 0);
		DayTrackerService.m_nCheckPointDistance = 100;
		DayTrackerService.LOCATION_RESIDENCE_TIME = 120;
		DayTrackerService.m_bRoaming = false;
		for (String field : new String[] { "m_dCurrentLatitude", "m_dCurrentLongitude" })
			ReflectionHelpers.setStaticField(DayTrackerService.class, field, 0.0);
		ReflectionHelpers.setStaticField(DayTrackerService.class, "m_fCurrentAccuracy", 0f);
		ReflectionHelpers.setStaticField(DayTrackerService.class, "m_lCurrentUTC", 0L);
		ReflectionHelpers.setStaticField(DayTrackerService.class, "m_strTextView", "");
		DayTrackerTabs.instance = null;
		DayTrackerTabs.m_bTabsClearInstance = true;
		TrackDayView.instance = null;
		TrackDayView.m_bDayClearInstance = true;
		TrackMapView.instance = null;
		TrackListView.instance = null;
		TrackMonthView.instance = null;
	}

	@After
	public void tearDownApp() throws InterruptedException {
		DayTrackerService service = DayTrackerService.getInstance();
		if (service != null && service.m_downLoad_thread != null)
			service.m_downLoad_thread.join(10000);
		if (tabsController != null)
			tabsController.pause().stop().destroy();
		if (serviceController != null && DayTrackerService.getInstance() != null)
			serviceController.destroy();
	}

	protected SharedPreferences prefs() {
		return app.getSharedPreferences("DayTracker_PREF", Context.MODE_PRIVATE);
	}

	/** Starts the recording service as the app does after the first-run prompt was accepted. */
	protected DayTrackerService startService() {
		prefs().edit().putInt("First run prompt", 1).commit();
		serviceController = Robolectric.buildService(DayTrackerService.class).create();
		idle();
		return serviceController.get();
	}

	/** Opens the tab screen with the service running and the maps app known to be installed. */
	protected DayTrackerTabs openTabs() {
		if (DayTrackerService.getInstance() == null)
			startService();
		prefs().edit().putInt("check_goole_map", 1).commit();
		tabsController = Robolectric.buildActivity(DayTrackerTabs.class).setup();
		idle();
		return tabsController.get();
	}

	/** A fix as the location provider reports it. */
	protected static Location fix(double latitude, double longitude, long time, float accuracy) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(time);
		location.setAccuracy(accuracy);
		return location;
	}

	/** Takes the phone off the network, so no address lookup or ad load starts. */
	protected void goOffline() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** The minute alarm that drives the service. */
	protected void alarm() {
		app.sendBroadcast(new Intent("AlarmClock"));
		idle();
	}

	/** Fires the alarm, so the service asks its provider for a fix, and delivers the fix. */
	protected void deliver(Location location) {
		alarm();
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
		idle();
	}

	/** Picks an item of the More button's menu on the tab screen, as the user does. */
	protected static void more(String title) {
		DayTrackerTabs.getInstance().findViewById(R.id.imageButton_more).performClick();
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i).toString().startsWith(title)) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no More item " + title);
	}

	protected static void idle() {
		ShadowLooper.idleMainLooper();
	}
}
