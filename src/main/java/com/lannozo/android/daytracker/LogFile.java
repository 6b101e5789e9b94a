package com.lannozo.android.daytracker;

import android.os.Environment;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends the app's log lines, each after its time, to DayTrackerLog.txt in the app's folder on
 * external storage. Callers write only while DayTrackerService.m_bLogFile is set.
 */
public class LogFile {
	private static final String FOLDER = "DayTracker";
	private static final String FILE_NAME = "DayTrackerLog.txt";

	public static synchronized void writeToFile(String strMessage) {
		if (!Utility.isSDCardPresent())
			return;
		String strPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + FOLDER;
		if (!new Utility().buildFolder(strPath))
			return;
		String strTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		try {
			FileWriter writer = new FileWriter(strPath + "/" + FILE_NAME, true);
			writer.write(strTime + " " + strMessage + "\n");
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
