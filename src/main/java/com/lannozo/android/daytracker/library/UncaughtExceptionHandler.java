package com.lannozo.android.daytracker.library;

import android.content.Context;
import android.util.Log;

import com.lannozo.android.daytracker.LogFile;

/**
 * Installed while logging is on: writes a crash's stack trace through LogFile, then hands the
 * exception to the handler that was installed before it.
 */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final Context m_context;
	private final Thread.UncaughtExceptionHandler m_previousHandler;

	public UncaughtExceptionHandler(Context context) {
		m_context = context;
		m_previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		LogFile.writeToFile("UncaughtException in " + thread.getName() + " (" + m_context.getPackageName() + ")\n"
				+ Log.getStackTraceString(ex));
		if (m_previousHandler != null)
			m_previousHandler.uncaughtException(thread, ex);
	}
}
