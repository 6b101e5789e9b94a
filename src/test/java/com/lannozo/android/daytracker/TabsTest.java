/*
 * Checks the tracker's tab screen: the first-run prompt and its yes and no answers, the warnings
 * that follow, switching tabs with the image buttons, the About and More menus, and loading the ad
 * once a network is there. Tests build the screen with launch(), which leaves the first-run
 * preference unset, or with openTabs() from the base class, which starts the service and sets
 * check_goole_map to 1. Dialogs are found through ShadowDialog. Each click or press idles the main
 * looper, so posted work runs before the assertions.
 */
package com.lannozo.android.daytracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class TabsTest extends TrackerTestBase {

	@Test
	public void firstStartAsksAndYesStartsRecordingWithWarnings() {
		DayTrackerTabs tabs = launch();
		// With no First run prompt value saved, the screen shows the prompt and starts no service
		// until it is answered.
		AlertDialog prompt = latestAlert();
		assertEquals(app.getString(R.string.msg_first_run_prompt), message(prompt));
		assertNull(shadowOf(app).getNextStartedService());

		// Yes stores First run prompt as 1 and starts the service.
		click(prompt, DialogInterface.BUTTON_POSITIVE);

		assertEquals(1, prefs().getInt("First run prompt", 0));
		assertEquals(DayTrackerService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		// With no maps package installed the screen stores 2 in check_goole_map. The next test
		// shows it stores 1 when the package is present.
		assertEquals(2, prefs().getInt("check_goole_map", 0));
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Three dialogs, in order: the prompt, the warning that location is off, and the maps
		// warning.
		assertEquals(3, shown.size());
		AlertDialog gpsOff = (AlertDialog) shown.get(1);
		assertEquals(app.getString(R.string.not_open_gps_network), message(gpsOff));
		assertEquals(app.getString(R.string.dialog_check_google_map), message((AlertDialog) shown.get(2)));

		assertEquals(app.getString(R.string.dialog_skip), gpsOff.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		// The location warning's positive button opens the system location settings, and its
		// negative button is labelled skip.
		click(gpsOff, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf((Activity) tabs).getNextStartedActivity().getAction());

		// The shadow only records the started-service intent, so the service is created directly
		// before the recording title is checked.
		startService();
		assertEquals("DayTracker - recording", tabs.getTitle().toString());
	}

	@Test
	public void firstStartWithMapsAndLocationOnWarnsOfNothing() {
		// Installing a package under this name makes the maps app known, and enabling the network
		// provider keeps the location warning away. Only the prompt is then shown.
		PackageInfo maps = new PackageInfo();
		maps.packageName = "com.google.android.apps.maps";
		maps.versionName = "1.0";
		shadowOf(app.getPackageManager()).installPackage(maps);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

		launch();
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, prefs().getInt("check_goole_map", 0));
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void firstStartNoStopsTheServiceAndCloses() {
		DayTrackerTabs declined = launch();
		// No finishes the screen and asks for the service to stop.
		click(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(declined.isFinishing());
		assertEquals(DayTrackerService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void imageButtonsSwitchTabsAndMonthHidesTheAd() {
		DayTrackerTabs tabs = openTabs();
		// The ad view is fetched once. The month tab hides it and the list tab shows it again.
		View ad = tabs.findViewById(R.id.adView);

		press(tabs, R.id.imageButton_map_view);
		// The current tab's button is disabled, and the button of the tab left behind is enabled
		// again.
		assertEquals(DayTrackerTabs.TRACK_MAPVIEW, tabs.getTabHost().getCurrentTab());
		assertFalse(tabs.findViewById(R.id.imageButton_map_view).isEnabled());
		assertTrue(tabs.findViewById(R.id.imageButton_day_view).isEnabled());
		// Opening the map tab creates the map screen, which the refusal test checks stays null.
		assertNotNull(TrackMapView.getInstance());

		press(tabs, R.id.imageButton_month_view);
		assertEquals(DayTrackerTabs.TRACK_MONTHVIEW, tabs.getTabHost().getCurrentTab());
		assertEquals(View.GONE, ad.getVisibility());

		press(tabs, R.id.imageButton_list_view);
		assertEquals(DayTrackerTabs.TRACK_LISTVIEW, tabs.getTabHost().getCurrentTab());
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertFalse(tabs.findViewById(R.id.imageButton_list_view).isEnabled());
		assertTrue(tabs.findViewById(R.id.imageButton_month_view).isEnabled());

		press(tabs, R.id.imageButton_day_view);
		assertEquals(DayTrackerTabs.TRACK_DAYVIEW, tabs.getTabHost().getCurrentTab());
	}

	@Test
	public void mapTabIsRefusedWithAToastWithoutMaps() {
		startService();
		// Value 2 marks maps as missing, so the map button shows a toast and the day tab stays
		// current with no map screen made.
		prefs().edit().putInt("check_goole_map", 2).commit();
		DayTrackerTabs tabs = launch();

		press(tabs, R.id.imageButton_map_view);
		assertEquals(app.getString(R.string.dialog_check_google_map), ShadowToast.getTextOfLatestToast());
		assertEquals(DayTrackerTabs.TRACK_DAYVIEW, tabs.getTabHost().getCurrentTab());
		assertFalse(tabs.findViewById(R.id.imageButton_day_view).isEnabled());
		assertTrue(tabs.findViewById(R.id.imageButton_map_view).isEnabled());
		assertNull(TrackMapView.getInstance());
	}

	@Test
	public void aboutShowsNameVersionAndText() {
		DayTrackerTabs tabs = openTabs();
		RoboMenu menu = new RoboMenu(tabs);
		tabs.onCreateOptionsMenu(menu);
		// item() matches by title prefix, so a title with more text after the name still matches.
		tabs.onOptionsItemSelected(item(menu, app.getString(R.string.menu_about)));
		idle();

		// The message is the app name and version, a newline, then the about text.
		assertEquals("DayTracker 1.0\n" + app.getString(R.string.dialog_about), message(latestAlert()));
	}

	@Test
	public void todayFromTheMoreMenuBringsEveryTabBackToToday() {
		DayTrackerTabs tabs = openTabs();
		TrackDayView day = TrackDayView.getInstance();
		// After stepping back one day, the day and map headers both start with yesterday's
		// yyyy-MM-dd date.
		day.findViewById(R.id.prevDay).performClick();
		idle();
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		assertTrue(dayText(day).startsWith(date(yesterday)));
		press(tabs, R.id.imageButton_map_view);
		TextView mapText = TrackMapView.getInstance().findViewById(R.id.myText1);
		assertTrue(mapText.getText().toString().startsWith(date(yesterday)));

		// The map text is checked right after the menu pick, and the day view only after its tab
		// is shown again.
		more(app.getString(R.string.button_menu_taday));

		String today = date(Calendar.getInstance());
		assertTrue(mapText.getText().toString().startsWith(today));
		press(tabs, R.id.imageButton_day_view);
		assertTrue(dayText(day).startsWith(today));
		assertTrue(day.IsTodayList());

		press(tabs, R.id.imageButton_month_view);
		TrackMonthView month = TrackMonthView.getInstance();
		month.findViewById(R.id.prevMonth).performClick();
		idle();
		// The month header is compared as a prefix of today's yyyy-MM-dd string. After going back
		// a month it no longer matches.
		assertFalse(today.startsWith(dayText(month)));
		more(app.getString(R.string.button_menu_taday));
		assertTrue(today.startsWith(dayText(month)));
	}

	@Test
	public void adRequestIsLoadedOnceTheNetworkIsThere() {
		// A GPS fix at latitude 25.0478 becomes the last known location, and the active network is
		// removed before the screen opens.
		Location last = fix(25.0478, 121.5171, System.currentTimeMillis(), 20);
		last.setProvider(LocationManager.GPS_PROVIDER);
		shadowOf(locationManager()).simulateLocation(last);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);

		DayTrackerTabs tabs = openTabs();
		AdView ad = tabs.findViewById(R.id.adView);
		// While offline, AdView's private adRequest field, read by reflection, is still null.
		assertNull(ReflectionHelpers.getField(ad, "adRequest"));

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// Restoring the network and sending the connectivity broadcast makes the screen load a
		// request that carries the last GPS fix, matched to within 1e-9 degrees.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		Object request = ReflectionHelpers.getField(ad, "adRequest");
		assertNotNull(request);
		Location location = ReflectionHelpers.getField(request, "location");
		assertEquals(25.0478, location.getLatitude(), 1e-9);
	}

	private DayTrackerTabs launch() {
		// Unlike openTabs, this neither starts the service nor sets check_goole_map, so first-run
		// behaviour shows. The controller is kept so the base teardown destroys it.
		tabsController = Robolectric.buildActivity(DayTrackerTabs.class).setup();
		idle();
		return tabsController.get();
	}

	private LocationManager locationManager() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	private static AlertDialog latestAlert() {
		// Returns null if no dialog has been shown, and the cast fails if the latest dialog is not
		// an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	private static void press(DayTrackerTabs tabs, int button) {
		tabs.findViewById(button).performClick();
		idle();
	}

	private static MenuItem item(Menu menu, String title) {
		// Matches on title prefix and throws an AssertionError naming the title when nothing
		// matches, so a missing item fails the test plainly.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().startsWith(title))
				return menu.getItem(i);
		throw new AssertionError("no menu item " + title);
	}

	private static String dayText(Activity day) {
		// The day and month views both keep their header in a view with id currentMonth.
		return ((TextView) day.findViewById(R.id.currentMonth)).getText().toString();
	}

	private static String date(Calendar calendar) {
		// Uses the default locale and time zone, and the headers are compared against this
		// pattern.
		return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
	}
}
