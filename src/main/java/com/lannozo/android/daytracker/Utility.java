/*
 * Collects Android state checks: whether a service is running, whether the network and location
 * providers are on, whether external storage is mounted, plus folder creation, a zero-coordinate
 * test and a log-enable marker file. TrackerDB relies on isSDCardPresent and buildFolder to place
 * its database.
 */
package com.lannozo.android.daytracker;

import android.app.ActivityManager;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.util.List;

public class Utility {
	
	public boolean serviceExists(Context context, String ServiceClassName) {
		final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		
		// Only the first 40 running services the system returns are searched, so a service beyond
		// those is reported as absent.
		List<ActivityManager.RunningServiceInfo> mServiceList = manager.getRunningServices(40);
		
		return DetermineServerStatus(mServiceList, ServiceClassName);
	}
	
	private boolean DetermineServerStatus( List<ActivityManager.RunningServiceInfo> mServiceList, String className )
	{
		boolean found = false;
		
		for(int i = 0; i<mServiceList.size(); i++)
		{
			// Compares fully qualified class names, so the caller must pass the name in the form
			// getClassName reports.
			if( className.equals( mServiceList.get(i).service.getClassName() ) )
			{
				found = true;
				break;	
			}
		}
		
		return found;
	}
	
	//==檢查 internet 是否 connect
	public static boolean checkInternetConnection(Context context) {
		boolean bConnect = false;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isConnected()) {
			// With the roaming flag set, any connected network counts. Without it, a roaming
			// connection counts as disconnected. No active network gives false.
			if ( DayTrackerService.m_bRoaming ) {
				bConnect = true;
			} else if (ni.isRoaming()) {
				bConnect = false;
			} else {
				bConnect = true;
			}
		}
		return bConnect;
	}
	
	//====GPS 是否開啟================
	public boolean IsOpenGPS(Context context) {
		LocationManager lms = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		boolean isGPSEnable = lms.isProviderEnabled(LocationManager.GPS_PROVIDER);
		return isGPSEnable;
	}
	
	//====網路定位是否開啟================
	public boolean IsOpenNetwork(Context context) {
		LocationManager lms = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		boolean isNetEnable = lms.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		return isNetEnable;
	}
	
    //===== SDcard 是否存在===================
	public static boolean isSDCardPresent() {
		// Only MEDIA_MOUNTED counts; a read-only mount gives false.
		return (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED));
	}
	
	//==建立資料夾==================
	public boolean buildFolder( String dataPath )
	{
		// Returns true when the folder already exists, so repeat calls succeed without creating
		// anything.
		boolean bBuildSuccess = true;
		File folder = new File( dataPath + "/" );
		if( !folder.exists() )
		{
			bBuildSuccess = folder.mkdirs();
		}
		return bBuildSuccess;
	}
	
	//====檢查 latitude,Longitude 為0
	public static boolean isValidLocation( DayClassTable dTable )
	{
		boolean bValid = false;
		
		// Compares the stored strings with "0" literally, so a coordinate stored as "0.0" still
		// counts as valid. A location is rejected when either value is exactly "0".
		if( !dTable.getFieldValue(dTable.DAY_DB_LATITUDE).equals("0") &&
				!dTable.getFieldValue(dTable.DAY_DB_LONGITUDE).equals("0") )
		{
			bValid = true;
		}
		
		return bValid;
	}
	
	//==是否有作log=============================
	public static boolean isLogEnable()
	{
		boolean bOk = true;
		
		if( isSDCardPresent() )
		{
			// Logging is on only while a file named DayTrackerLogEnable.txt exists at the external
			// storage root.
			File mFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DayTrackerLogEnable.txt");
			if( !mFile.exists() )
			{
				bOk = false;	
			}
		}
		else
		{
			bOk = false;
		}
		
		return bOk;
	}
}
