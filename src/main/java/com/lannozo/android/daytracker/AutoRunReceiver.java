/*
 * Restarts DayTrackerService after the device boots, but only when the integer "First run prompt"
 * in the private DayTracker_PREF preferences equals 1; a missing key reads as 0 and leaves the
 * service stopped.
 */
package com.lannozo.android.daytracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class AutoRunReceiver extends BroadcastReceiver {
	// Preference file Name
	private final String PREF = "DayTracker_PREF";	
	/**
	 * Debug switch: when true, each boot event is also written out through LogFile.
	 */
	private boolean m_bLogFile = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){			
			if(m_bLogFile)
				LogFile.writeToFile("ACTION_BOOT_COMPLETED");
					
			SharedPreferences preferences = context.getSharedPreferences(
				    PREF, Context.MODE_PRIVATE);
			
			int bFirstRun = preferences.getInt("First run prompt", 0);
			
			if(bFirstRun == 1){
				//Start DayTrackerService Service
				Intent myIntent = new Intent( context , DayTrackerService.class);			 	   	
				context.startService(myIntent);
			}			
			
		}		
	}
}
