/*
 * Tests TrackListView inside DayTrackerTabs. It covers the order and text of the track rows,
 * search by name, address or nearby place, opening a track's day, renaming through EditTrackName,
 * and how the list acts while it reloads. The list loads on a thread kept in m_DBThread. So each
 * action that reloads is followed by awaitLoader(), which joins that thread and idles the main
 * looper until no newer thread takes its place. Tracks and points go straight into the service's
 * TrackerDB under this year's date IDs.
 */
package com.lannozo.android.daytracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ListViewTest extends TrackerTestBase {
	private DayTrackerTabs tabs;
	private TrackListView list;
	/**
	 * Prefixed to each month-day-zone so the inserted date IDs have the full yyyyMMdd form.
	 */
	private final String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
	/**
	 * The intent of the latest edit, kept so the editor's result can be handed back to the list.
	 */
	private Intent editIntent;

	@Test
	public void listShowsEveryTrackNewestFirstWithNameDistanceAndDate() {
		startService();
		track("0103 GMT+08:00", "Harbour walk", 1234);
		track("0105 GMT+08:00", "Market", 80);
		track("0104 GMT+09:00", "Ferry", 100);
		// The service's own track for today shows its date in place of a name, with 0 m.
		String today = DayTrackerService.getInstance().DateFormat(DayTrackerService.m_strDateID);
		// Sorting the expected rows by date ID in reverse gives newest first wherever today falls
		// among the inserted dates.
		Map<String, String> newestFirst = new TreeMap<>(Comparator.reverseOrder());
		newestFirst.put(DayTrackerService.m_strDateID, today + " | 0 m | " + today);
		newestFirst.put(year + "0105 GMT+08:00", "Market | 80 m | " + year + "-01-05 GMT+08:00");
		newestFirst.put(year + "0104 GMT+09:00", "Ferry | 100 m | " + year + "-01-04 GMT+09:00");
		// 1234 m shows as 1.2 km, while 80 m and 100 m stay in metres.
		newestFirst.put(year + "0103 GMT+08:00", "Harbour walk | 1.2 km | " + year + "-01-03 GMT+08:00");

		openList();

		assertEquals(new ArrayList<>(newestFirst.values()), rows());
	}

	@Test
	public void searchFindsTracksByNameAddressOrNearbyPlaceAndClearShowsThemAllAgain() {
		startService();
		track("0103 GMT+08:00", "Harbour walk", 1234);
		track("0104 GMT+09:00", "Ferry", 100);
		track("0105 GMT+08:00", "Market", 80);
		point("0104 GMT+09:00", "12 Pier Road", "Blue Lagoon Cafe");
		point("0105 GMT+08:00", "3 Hill Street", "");
		openList();

		// "Pier" and "Lagoon" match only Ferry's point, by address and by nearby place; "ar"
		// matches two track names, listed newest first.
		assertEquals(Arrays.asList("Harbour walk"), search("arbour"));
		assertEquals(Arrays.asList("Ferry"), search("Pier"));
		assertEquals(Arrays.asList("Ferry"), search("Lagoon"));
		assertEquals(Arrays.asList("Market", "Harbour walk"), search("ar"));
		assertEquals(Arrays.asList(), search("Nowhere"));

		// Clear empties the search box and reloads every track, the three inserted plus today's.
		list.findViewById(R.id.imageButton_clear).performClick();
		awaitLoader();
		assertEquals("", ((EditText) list.findViewById(R.id.editText_search)).getText().toString());
		assertEquals(4, list.getListView().getAdapter().getCount());
	}

	@Test
	public void tappingATrackOpensItsDayInTheDayView() {
		startService();
		track("0104 GMT+08:00", "Ferry", 100);
		track("0104 GMT+09:00", "Ferry back", 100);
		openList();

		// Both tracks fall on one date, so the day view must open the +09:00 zone of the tapped
		// track.
		int position = names().indexOf("Ferry back");
		ListView view = list.getListView();
		// The row is built from the adapter, since performItemClick needs a view for the position.
		view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
		idle();

		assertEquals(DayTrackerTabs.TRACK_DAYVIEW, tabs.getTabHost().getCurrentTab());
		assertEquals(year + "-01-04 GMT+09:00",
				((TextView) TrackDayView.getInstance().findViewById(R.id.currentMonth)).getText().toString());
	}

	@Test
	public void editFromTheLongPressMenuRenamesTheTrackInTheListAndTheDatabase() {
		startService();
		track("0104 GMT+08:00", "Ferry", 2600);
		openList();
		int position = names().indexOf("Ferry");

		EditTrackName editor = longPressEdit(position);
		EditText name = editor.findViewById(R.id.editText_track_name);
		assertEquals("Ferry", name.getText().toString());
		// 2600 m shows in the editor rounded to 3 km.
		assertEquals("3 km", text(editor.getWindow().getDecorView(), R.id.textView_track_distance));
		assertEquals(year + "-01-04 GMT+08:00", text(editor.getWindow().getDecorView(), R.id.textView_date_id));
		name.setText("Ferry to the island");
		editor.findViewById(R.id.button_ok).performClick();
		returnResult(editor);

		assertEquals("Ferry to the island", names().get(position));
		assertEquals("Ferry to the island", storedName(year + "0104 GMT+08:00"));
	}

	@Test
	public void editingIgnoresABlankNameAnUnchangedNameAndClose() {
		startService();
		track("0104 GMT+08:00", "Ferry", 2600);
		openList();
		int position = names().indexOf("Ferry");

		EditTrackName editor = longPressEdit(position);
		EditText name = editor.findViewById(R.id.editText_track_name);
		name.setText("   ");
		// A blank name must leave the editor open.
		editor.findViewById(R.id.button_ok).performClick();
		assertFalse(editor.isFinishing());
		// A name that differs only by spaces leaves the list and the database holding exactly
		// "Ferry".
		name.setText(" Ferry ");
		editor.findViewById(R.id.button_ok).performClick();
		returnResult(editor);
		assertEquals("Ferry", names().get(position));
		assertEquals("Ferry", storedName(year + "0104 GMT+08:00"));

		editor = longPressEdit(position);
		((EditText) editor.findViewById(R.id.editText_track_name)).setText("Other");
		// Close finishes without saving, so the typed "Other" is dropped.
		editor.findViewById(R.id.button_close).performClick();
		returnResult(editor);
		assertEquals("Ferry", names().get(position));
		assertEquals("Ferry", storedName(year + "0104 GMT+08:00"));
	}

	@Test
	public void whileTheListReloadsItShowsNoRowsAndAResultAfterCloseIsDropped() throws InterruptedException {
		startService();
		track("0103 GMT+08:00", "Harbour walk", 1234);
		openList();
		ListView view = list.getListView();
		((EditText) list.findViewById(R.id.editText_search)).setText("arbour");
		// The loader waits at its query while the phone draws the list.
		synchronized (DayTrackerService.m_trackerDB) {
			list.findViewById(R.id.imageButton_search).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			assertEquals(0, view.getCount());
		}
		awaitLoader();
		assertEquals(Arrays.asList("Harbour walk"), names());

		// Starts another load and waits for it, then destroys the tabs before idling, so the
		// loader's result arrives after close and must be dropped.
		list.findViewById(R.id.imageButton_search).performClick();
		((Thread) ReflectionHelpers.getField(list, "m_DBThread")).join(5000);
		tabsController.pause().stop().destroy();
		tabsController = null;
		idle();
	}

	private EditTrackName longPressEdit(int position) {
		ListView view = list.getListView();
		view.getChildAt(position - view.getFirstVisiblePosition()).performLongClick();
		idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.menu_edit),
				((MenuItem) menu.getListView().getAdapter().getItem(0)).getTitle().toString());
		shadowOf(menu).clickOnItem(0);
		idle();
		// The edit was started by the list activity, so the result goes back to it in
		// returnResult().
		editIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(EditTrackName.class.getName(), editIntent.getComponent().getClassName());
		return Robolectric.buildActivity(EditTrackName.class, editIntent).setup().get();
	}

	private void returnResult(EditTrackName editor) {
		assertTrue(editor.isFinishing());
		shadowOf(list).receiveResult(editIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		idle();
	}

	private static String storedName(String dateId) {
		// The first column of queryTrack's row is the track name.
		Cursor c = DayTrackerService.m_trackerDB.queryTrack(dateId);
		c.moveToFirst();
		String name = c.getString(0);
		c.close();
		return name;
	}

	private List<String> search(String text) {
		((EditText) list.findViewById(R.id.editText_search)).setText(text);
		list.findViewById(R.id.imageButton_search).performClick();
		awaitLoader();
		return names();
	}

	private void track(String monthDayZone, String name, double distance) {
		TrackTable track = new TrackTable();
		track.setTrackName(name);
		track.setTotalDistance(distance);
		track.setDateID(year + monthDayZone);
		DayTrackerService.m_trackerDB.insert(track);
	}

	private void point(String monthDayZone, String address, String nearbyPlace) {
		DayClassTable point = new DayClassTable();
		point.setDateID(year + monthDayZone);
		point.setLatitude("25.0478");
		point.setLongitude("121.5171");
		point.setAddress(address);
		point.setNearbyPlace(nearbyPlace);
		point.setPointType(1);
		DayTrackerService.m_trackerDB.insert(point);
	}

	private void openList() {
		tabs = openTabs();
		tabs.findViewById(R.id.imageButton_list_view).performClick();
		idle();
		list = TrackListView.getInstance();
		awaitLoader();
	}

	/**
	 * Each round joins the current loader for up to 5 s, then idles so its result is shown; a
	 * result that starts another load sets a new thread, which the next round waits for.
	 */
	private void awaitLoader() {
		for (int i = 0; i < 100; i++) {
			Thread loader = ReflectionHelpers.getField(list, "m_DBThread");
			try {
				if (loader != null)
					loader.join(5000);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
			if (ReflectionHelpers.getField(list, "m_DBThread") == loader)
				return;
		}
		// After 100 rounds in which each load started another one, the test fails instead of
		// hanging.
		throw new AssertionError("the list kept reloading");
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		ListView view = list.getListView();
		ListAdapter adapter = view.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A row built with no recycled view exists for every position, including rows off
			// screen.
			View row = adapter.getView(i, null, view);
			rows.add(text(row, R.id.textView_track_name) + " | " + text(row, R.id.textView_track_distance) + " | "
					+ text(row, R.id.textView_date_id));
		}
		return rows;
	}

	private List<String> names() {
		List<String> names = new ArrayList<>();
		for (String row : rows())
			names.add(row.substring(0, row.indexOf(" | ")));
		return names;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
