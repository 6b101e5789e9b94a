/*
 * Drives the tracker's setting screens under Robolectric and checks that each choice reaches the
 * shared preferences file and the running service. Each test starts the service or the tab screen
 * through the base class and opens a screen with open(). It then changes views or preferences as a
 * user would, and close() runs the finish and teardown steps that save the choice. The checks read
 * prefs(), the service's static fields, the location listeners on the shadow LocationManager and
 * the broadcasts sent to the service.
 */
package com.lannozo.android.daytracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

public class SettingTest extends TrackerTestBase {

	@Test
	public void settingScreenIsSavedAndAppliedByTheService() {
		DayTrackerTabs tabs = openTabs();
		// RoboMenu stands in for the options menu, so onCreateOptionsMenu can fill it without a
		// real window.
		RoboMenu menu = new RoboMenu(tabs);
		tabs.onCreateOptionsMenu(menu);
		// The item is found by its title text. If no title matches, nothing is selected,
		// getNextStartedActivity returns null and the test fails on getComponent.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().equals(app.getString(R.string.menu_setting)))
				tabs.onOptionsItemSelected(menu.getItem(i));
		Intent opened = shadowOf((Activity) tabs).getNextStartedActivity();
		assertEquals(Setting.class.getName(), opened.getComponent().getClassName());

		// The Setting screen is built from the very intent the menu started, so anything the tab
		// screen put on it reaches the screen.
		ActivityController<Setting> controller = Robolectric.buildActivity(Setting.class, opened).setup();
		Setting setting = controller.get();
		// With no provider saved yet, the network radio button starts checked and the
		// stop-recording check box starts clear.
		assertTrue(checked(setting, R.id.radioButton_network));
		assertFalse(checked(setting, R.id.checkBox1));
		// Clicking the layout rows, not the buttons inside them, turns stop recording on and moves
		// the choice to GPS, which clears the network button.
		setting.findViewById(R.id.linearLayout_stop_recording).performClick();
		setting.findViewById(R.id.linearLayout_gps).performClick();
		assertFalse(checked(setting, R.id.radioButton_network));
		// Stored values are read only after the screen has finished and been torn down.
		close(controller);

		assertTrue(prefs().getBoolean("Stop_Recording", false));
		assertEquals("0", prefs().getString("Select_Location_Provider", ""));
		// The title reflects the stopped state, and the latest dialog is the GPS prompt.
		assertEquals("DayTracker - stop recording", tabs.getTitle().toString());
		assertEquals(app.getString(R.string.provider_gps_prompt), message());
	}

	@Test
	public void providerCodeZeroIsGpsAndOneIsNetworkOnEveryScreenAndInTheService() {
		// Provider code 0 is seeded before any screen opens, so every screen reads it when it is
		// created.
		prefs().edit().putString("Select_Location_Provider", "0").commit();
		openTabs();
		DayTrackerService service = DayTrackerService.getInstance();
		// The alarm broadcast makes the service register for updates on the saved provider, and
		// listening() looks for the service object itself among the gps listeners.
		alarm();
		assertTrue(listening("gps", service));
		// The same code 0 shows as the spinner's GPS entry and as the GPS summary text of the
		// preference.
		assertEquals("GPS", ((Spinner) open(SetCheckPoint.class).get().findViewById(R.id.spinner1)).getSelectedItem());
		assertEquals(app.getString(R.string.provider_gps),
				open(PreferenceSetting.class).get().findPreference("Select_Location_Provider").getSummary());

		ActivityController<Setting> controller = open(Setting.class);
		assertTrue(checked(controller.get(), R.id.radioButton_gps));
		// Switching to network here must reach the preference and, after the next alarm, the
		// service's listener registrations.
		controller.get().findViewById(R.id.linearLayout_network).performClick();
		close(controller);

		assertEquals("1", prefs().getString("Select_Location_Provider", ""));
		assertEquals(app.getString(R.string.provider_network_prompt), message());
		alarm();
		assertTrue(listening("network", service));
		// The service is no longer among the gps listeners, so the switch also dropped the old
		// registration.
		assertFalse(listening("gps", service));
	}

	@Test
	public void setCheckPointSavesOnOkAndDiscardsOnClose() {
		DayTrackerService service = startService();
		ActivityController<SetCheckPoint> controller = open(SetCheckPoint.class);
		SetCheckPoint screen = controller.get();
		// These are the defaults reset in setUpPhone: residence time 120 and distance 100. The
		// spinner shows Network because a fresh test has no saved provider.
		assertEquals("120", text(screen, R.id.editText1));
		assertEquals("100", text(screen, R.id.editText2));
		assertEquals("Network", ((Spinner) screen.findViewById(R.id.spinner1)).getSelectedItem());

		((EditText) screen.findViewById(R.id.editText1)).setText("300");
		((EditText) screen.findViewById(R.id.editText2)).setText("250");
		((Spinner) screen.findViewById(R.id.spinner1)).setSelection(0);
		// button1 acts as OK: 300, 250 and spinner position 0 go to CHECK_POINT_TIME, provider
		// code "0" and the service's static fields.
		screen.findViewById(R.id.button1).performClick();
		idle();

		assertTrue(screen.isFinishing());
		assertEquals(300, prefs().getInt("CHECK_POINT_TIME", 0));
		assertEquals("0", prefs().getString("Select_Location_Provider", ""));
		assertEquals(300, DayTrackerService.LOCATION_RESIDENCE_TIME);
		assertEquals(250, DayTrackerService.m_nCheckPointDistance);
		alarm();
		assertTrue(listening("gps", service));

		SetCheckPoint again = open(SetCheckPoint.class).get();
		((EditText) again.findViewById(R.id.editText1)).setText("999");
		// button2 closes without saving, so the 999 typed above leaves CHECK_POINT_TIME at 300.
		again.findViewById(R.id.button2).performClick();
		assertTrue(again.isFinishing());
		assertEquals(300, prefs().getInt("CHECK_POINT_TIME", 0));
	}

	@Test
	public void preferenceSettingSavesToTheAppsPrefsAndTellsTheServiceOnlyOfChanges() {
		DayTrackerService service = startService();
		// Opening and closing with no change sends no command-0 broadcast to the service.
		close(open(PreferenceSetting.class));
		assertEquals(0, serviceBroadcasts());

		ActivityController<PreferenceSetting> controller = open(PreferenceSetting.class);
		ListPreference provider = (ListPreference) controller.get().findPreference("Select_Location_Provider");
		assertEquals(app.getString(R.string.provider_network), provider.getSummary());
		// The summary changes to the GPS text as soon as setValue runs, before the screen closes.
		provider.setValue("0");
		((CheckBoxPreference) controller.get().findPreference("Roaming")).setChecked(true);
		assertEquals(app.getString(R.string.provider_gps), provider.getSummary());
		close(controller);

		assertEquals("0", prefs().getString("Select_Location_Provider", ""));
		assertTrue(prefs().getBoolean("Roaming", false));
		// Two changed preferences yield one broadcast, and it carries the roaming flag to the
		// service's static field.
		assertEquals(1, serviceBroadcasts());
		assertTrue(DayTrackerService.m_bRoaming);
		alarm();
		assertTrue(listening("gps", service));
	}

	/**
	 * Fails early if the screen is not declared in the manifest, then runs the whole start-up
	 * sequence through setup().
	 */
	private <T extends Activity> ActivityController<T> open(Class<T> screen) {
		Intent intent = new Intent(app, screen);
		assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/**
	 * finish() comes first, so isFinishing() is already true while pause, stop and destroy run.
	 * idle() then runs any work those steps posted.
	 */
	private static void close(ActivityController<? extends Activity> controller) {
		controller.get().finish();
		controller.pause().stop().destroy();
		idle();
	}

	private boolean listening(String provider, DayTrackerService service) {
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// True only when this service object is registered as a listener for the given provider
		// name.
		return shadowOf(manager).getLocationUpdateListeners(provider).contains(service);
	}

	private int serviceBroadcasts() {
		int count = 0;
		// Counts broadcasts with action DayTracker_Service and extra command 0. An intent without
		// the extra reads as -1 and is not counted.
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if ("DayTracker_Service".equals(intent.getAction()) && intent.getIntExtra("command", -1) == 0)
				count++;
		return count;
	}

	private static boolean checked(Activity screen, int id) {
		return ((CompoundButton) screen.findViewById(id)).isChecked();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String message() {
		// The latest shown dialog must be an AlertDialog, or the cast fails.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}
}
