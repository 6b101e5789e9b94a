package com.lannozo.android.daytracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;

import java.io.File;
import java.util.Calendar;

public class RecordingTest extends TrackerTestBase {

	@Test
	public void firstFixBecomesCheckPointAndIsWrittenToTheYearsDatabase() {
		DayTrackerService service = startService();
		long now = System.currentTimeMillis();
		deliver(fix(25.0478, 121.5171, now, 20));

		assertEquals(1, DayTrackerService.m_TodayTrackList.size());
		assertEquals("1", DayTrackerService.m_TodayTrackList.get(0).getFieldValue(7));

		service.insertDB();
		File db = new File(Environment.getExternalStorageDirectory(),
				"DayTracker/tracker_" + Calendar.getInstance().get(Calendar.YEAR) + ".db");
		assertTrue(db.exists());
	}
}
