/*
 * A background Android service that records a day's movement as a list of points. A one-minute
 * repeating alarm drives the work: on each tick it switches location updates on or off, counts
 * residence time and flushes new points to the TrackerDB store every fifth tick. Each fix goes
 * through onLocationChanged, which measures the distance from the current base point. Moving past
 * a radius appends a GPS point; staying put eventually promotes the last point to a check point.
 * Check point indices are queued in DownloadTodayList or DownloadSelectList, and a worker thread
 * fills in each one's address and nearest place, then writes them back through UpdateDB. Most
 * state is static and read by the view classes, which get updates through broadcasts and calls on
 * their singletons. onCreate must run first, since it sets instance, opens the database and
 * registers the receiver.
 */
package com.lannozo.android.daytracker;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Xml;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Date;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParser;

/**
 * The service passes itself as the LocationListener to requestLocationUpdates and removeUpdates,
 * so one registration stands for all location delivery.
 */
public class DayTrackerService extends Service implements LocationListener
{
	public final static String PREF_STOP_RECORDING = "Stop_Recording";
	public final static String PREF_SELECT_PROVIDER = "Select_Location_Provider";	
	public final static String PREF_ROAMING = "Roaming";
	public final static String PREF_FIRST_RUN_PROMPT ="First run prompt";
	/**
	 * Format template with three %s slots, filled in order with latitude, longitude and the
	 * language suffix from getLanguage. A stored PREF_PLACE_SEARCH_URL value replaces it in
	 * getNearbyPlace.
	 */
	private final String GOOGLE_MAP_PLACE = "https://maps.googleapis.com/maps/api/place/search/xml?key=YOUR_API_KEY&location=%s,%s&name=*&radius=500&sensor=false%s";
	public final static String PREF_PLACE_SEARCH_URL = "Place_Search_URL";
	public final static String PREF_CHECK_POINT_TIME = "CHECK_POINT_TIME";
	public final static String PREF_CHECK_POINT_DISTANCE = "CHECK_POINT_DISTANCE";		
	public final static String PREF_LOCATION_DISTANCE = "LOCATION_DISTANCE";
	public final static String PREF_CHECK_GOOGLE_MAP = "check_goole_map";
	public final static String SELECT_GPS_PROVIDER = "0";		
	public final static String SELECT_NETWORK_PROVIDER = "1";	
	private final static String PREF = "DayTracker_PREF";
	public final static String DAYTRACKER_LISTVIEW = "DayTracker_ListView";
	public final static String DAYTRACKER_DAYVIEW = "DayTracker_DayView";
	public final static String DAYTRACKER_MONTHVIEW = "DayTracker_MonthView";
	public final static String DAYTRACKER_SERVICE = "DayTracker_Service";
	public final static String DAYTRACKER_MAPVIEW ="DayTracker_MapView";
	/**
	 * Of these service command codes, the receiver acts only on SETTING, DOWNLOAD and ADD_POINT;
	 * any other value logs and does nothing.
	 */
	public final static int DAYTRACKERSERVICE_COMMAND_SETTING = 0;
	public final static int DAYTRACKERSERVICE_COMMAND_DOWNLOAD = 1;
	public final static int DAYTRACKERSERVICE_COMMAND_ADD_POINT = 2;
	public final static int DAYTRACKERSERVICE_COMMAND_UPDATE_POINT = 4;
	public final static int DAYTRACKERSERVICE_COMMAND_EDIT_FAVORITES = 5;	
	public final static int ALL_VIEW_COMMAND_SELECT_TODAY = 5;
	public final static int DAYTRACKERSERVICE_COMMAND_CLOSE = 6;
	/**
	 * Default for getIntExtra, so an intent without a "command" extra matches no handled command.
	 */
	private final int DAYTRACKERSERVICE_COMMAND_ERROR = -1;		
	public final static int MAPVIEW_COMMAND_GPSPOINT = 0;
	public final static int MAPVIEW_COMMAND_CHECKPOINT = 1;
	public final static int MAPVIEW_COMMAND_CHECKPOINT_UPDATE_DATA = 2;
	public final static int MAPVIEW_COMMAND_MAP_MODE_SWITCH = 3;	
	public final static int MAPVIEW_COMMAND_MY_LOCATION = 4;
	public final static int MAPVIEW_COMMAND_LOOK_CHECK_POINT = 6;	
	public final static int MAPVIEW_COMMAND_EVENTPOINT = 7;
	public final static int MAPVIEW_COMMAND_RESIDENCE_TIME = 8;
	public final static int MAPVIEW_COMMAND_DISTANCE = 9;	
	public final static int MAPVIEW_COMMAND_INFO_UPDATE_DATA = 10;
	
	public final int ADD_MARK_POINT = 0;
	public final int GPS_POINT = 1;
	public final int CHECK_POINT = 2;
	public final int EVENT_POINT = 3;
	
	public final static int DAYVIEW_UPDATE_POINT = 0;
	public final static int DAYVIEW_TEXTVIEW = 1;
	public final static int DAYVIEW_UPDATE = 3;	
	public final static String DAYVIEW_DAY = "Day";	
	public final static String DAYVIEW_MONTH = "Month";		
	public final static String DAYVIEW_YEAR = "Year";	
	
	/**
	 * Provider state machine driven by GPS_NetworkInteractive. FIRST_NETWORK seeds the day from
	 * last-known locations, GPS uses the GPS provider when the preference selects it, and NETWORK
	 * is the fallback after missed fixes.
	 */
	private final int PROVIDER_STATE_FIRST_NETWORK =0;	
	private final int PROVIDER_STATE_GPS =1;	
	private final int PROVIDER_STATE_NETWORK =2;		
	
	
	/**
	 * The drawable id doubles as the notification id, so each notify replaces the previous
	 * notification and cancel removes it.
	 */
	private final int m_NotifyID = R.drawable.icon;

	/**
	 * Check point radius in metres; getRestorePrefs may replace the default. The radius actually
	 * used is the larger of this and the fix accuracy.
	 */
	public static int m_nCheckPointDistance = 100; 
	/**
	 * Residence threshold in seconds, compared with m_nCalculateTime, which grows by 60 on each
	 * alarm tick.
	 */
	public static int LOCATION_RESIDENCE_TIME = 120;
	/**
	 * Minimum distance in metres passed to requestLocationUpdates.
	 */
	public static int m_nLocation_min_distance = 0;	
	public static boolean m_bLogFile = true;
	/**
	 * Time in milliseconds of the latest accepted fix; getFirstPoint and IsChangeTrack set it to
	 * the wall-clock time instead.
	 */
	private  static long	m_lCurrentUTC	= 0;
	
	/**
	 * Points of the current day and of the day picked in the views. The indices queued in
	 * DownloadTodayList and DownloadSelectList point into these lists.
	 */
	public static LinkedList<DayClassTable> m_TodayTrackList = new LinkedList<DayClassTable>();
	public static LinkedList<DayClassTable> m_SelectTrackerList = new LinkedList<DayClassTable>();
	
	/**
	 * Queues of list indices whose address still has to be fetched. The worker thread drains
	 * DownloadSelectList first and removes entries from the head.
	 */
	public static ArrayList<Integer> DownloadTodayList = new ArrayList<Integer>();
	public static ArrayList<Integer> DownloadSelectList = new ArrayList<Integer>();
	private static double m_dCurrentLatitude = 0;
	private static double m_dCurrentLongitude	= 0;	
	private static float m_fCurrentAccuracy = 0;
	private static String m_strTextView = "";
	
	/**
	 * Day key in "yyyyMMdd zzz" form. Other code cuts it by position: substring(0,4) gives the
	 * year and substring(0,6) gives year and month.
	 */
	public static String m_strDateID = "";
	public static String m_strSelectYearMonth = "";	
	
	public static int m_nClickYear = 0;
	public static int m_nClickMonth = 0;
	public static int m_nClickDay = 0;
	public static String m_strClickDay = "";
	public static LinkedList<TrackTable> m_ViewData = new LinkedList<TrackTable>();
	public static TrackerDB m_trackerDB = null;
	public static LinkedList<MonthData> m_ListViewData = new LinkedList<MonthData>();	
	public static DayTrackerService instance = null;
	
	private LocationManager mLocationManager;	

	/**
	 * Base point: the position of the last GPS point or check point. Movement and speed are
	 * measured from here.
	 */
	private double m_dBasePointLatitude = 0;
	private double m_dBasePointLongitude = 0;
	/**
	 * Metres travelled today; it is stored with the day's track row by insertDB.
	 */
	private double m_dTotalDistance = 0;
	/**
	 * Count of m_TodayTrackList entries already inserted into the database. insertDB inserts from
	 * this index onward, and UpdateDB only updates today's rows below it.
	 */
	private int m_nSaveDBIndex = 0;
	/**
	 * Index of the point whose residence time is currently growing.
	 */
	private int m_nLastCheckPointIndex = 0;
	/**
	 * Alarm ticks since the last insertDB; it wraps at 5.
	 */
	private  int m_nMinuteCount = 0;
	/**
	 * Seconds spent near the current point. Each alarm tick adds 60, and a move or a new mark
	 * resets it to 0.
	 */
	private long m_nCalculateTime = 0;	
	/**
	 * Time of the base point. Zero means unknown, and SpeedRange then returns 0 without filtering.
	 */
	private long m_lBasePointUTC = 0;
	private long m_lPointUTC = 0;
	/**
	 * Wall-clock time of the last fix or of service creation. More than 600 seconds without a fix
	 * switches on save mode.
	 */
	private long m_lLastPointTime = 0;
	private String m_strProvider = "";	
	private String m_strProviderIndex = "";		
	/**
	 * True while the point at m_nLastCheckPointIndex has not yet been promoted to a check point.
	 * newCheckPoint promotes it once and then clears the flag.
	 */
	private boolean m_bNewCheckPoint = true;
	/**
	 * False after external storage went missing. IsExistDB reloads the day's data when storage
	 * comes back.
	 */
	private boolean m_bDBExist = true;	
	public static boolean m_bRoaming = false;
	/**
	 * Starts true, so the first getRestorePrefs that reads a stored false sees a change and starts
	 * the repeating alarm.
	 */
	private boolean m_bStopRecording = true;		
	private boolean m_bGPSProvider = false;
	/**
	 * In save mode a location request is made only on every third alarm tick instead of every
	 * tick.
	 */
	private boolean m_bSaveMode;
	/**
	 * True while updates are requested and no fix has arrived. The next alarm tick uses it to
	 * decide between requesting and giving up.
	 */
	private boolean m_bLocationListener;	
	private boolean m_bWriteDB = false;
	/**
	 * Set while onLocationChanged runs, so an alarm tick arriving meanwhile leaves the listener
	 * alone.
	 */
	private boolean m_bStopLocationListenerthread = false;		
	private NotificationManager m_NM;
	/**
	 * Alarm ticks counted in save mode; it reaches 3 before a request is made.
	 */
	private int m_nSaveTimerCount;
	/**
	 * Consecutive ticks in the GPS state without a fix; at 2 the service falls back to the network
	 * provider.
	 */
	private int m_nMissCount;	
	private int m_nProviderState;		
	private String m_strCheckValue = "";
	
	public static double getLatitude()	{	  return m_dCurrentLatitude;	}
	public static double getLongitude()	{	return m_dCurrentLongitude;	}	
	public static float getAccuracy()	{	return m_fCurrentAccuracy;	}	
	public static String getTextView()	{	return m_strTextView;	}		
	public static long getCurrentUTC() {	return m_lCurrentUTC;	}		
	/**
	 * Stores the date the user selected in a view, as three separate parts.
	 */
	public static void setClickDate(int nYear,int nMonth,int nDay)
	{
			m_nClickYear = nYear;	m_nClickMonth = nMonth;	m_nClickDay = nDay;
			if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->m_nClickYear:" + m_nClickYear +
					"m_nClickMonth" + m_nClickMonth + "m_nClickDay" + m_nClickDay);
	}
	
	public static DayTrackerService getInstance(){return DayTrackerService.instance;	}	
	
	public double getTotalDistance()	{	return m_dTotalDistance; }
	
	/**
	 * Returns null, so the service can only be started, never bound.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->onBind()");
		return null;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();	
		if(Utility.isLogEnable() == true)
		{	m_bLogFile = true;	}
		else
		{	m_bLogFile = false;	}
		if(m_bLogFile)		LogFile.writeToFile("--------------------" + m_TodayTrackList.size() + "-----------------------");
		// Must come before OpenTrackerDB, which returns false while instance is null.
		DayTrackerService.instance = this;
		m_nCalculateTime = 0;
		m_lBasePointUTC = 0;
		setSaveMode(false);
		m_nSaveTimerCount = 0;
		setTitleBar();
		getLastPointTime();
		m_nSaveDBIndex = 0;
		m_strSelectYearMonth = "";
		if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->onCreate()");
        m_NM = ( NotificationManager ) getSystemService( Context.NOTIFICATION_SERVICE );		 
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);  
        IntentFilter  filter = new IntentFilter();
        filter.addAction(DAYTRACKER_SERVICE);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction("AlarmClock");
        registerReceiver(myReceiver, filter);
		DownloadTodayList.clear();
		OpenTrackerDB();
		// With storage present, today's track and points are loaded, which also sets m_strDateID.
		// Otherwise only the date key is set, so the substring calls below still work.
		if(IsExistDB() == true)	{ getTrackerDBData();	}
		else	{	setDateID(); }

		if(DayTrackerTabs.getInstance() != null)
		{
			if(OpenMyDatabase() == false)
			{
				DayTrackerTabs.getInstance().ShowInfoDialog(DayTrackerTabs.getInstance().SHOW_DIALOG_MYDATABASE);
				if(m_bLogFile)		LogFile.writeToFile("------------------------Service myDataBase = null------------------------"); 
			}
		}
		// An empty day starts from last-known locations on the first missed tick. A day with
		// points goes straight to live fixes.
		if(m_TodayTrackList.size() == 0)
			setProviderState(PROVIDER_STATE_FIRST_NETWORK);
		else
			setProviderState(PROVIDER_STATE_GPS);
		if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->onCreate() m_BufferList.size:" + m_TodayTrackList.size());
		// Besides loading the thresholds, this starts the repeating alarm when recording is not
		// stopped, because m_bStopRecording starts as true.
		getRestorePrefs();
		// Re-queues check points loaded from the database that still lack an address or a nearby
		// place.
		CheckDownloadAttractions(DownloadTodayList,m_TodayTrackList);	
		if(DownloadTodayList.size() > 0)
			OpenDownloadThread();
		// The year-month prefix of the day key selects which month is listed, and its first four
		// characters select the per-year database file.
		m_strSelectYearMonth = m_strDateID.substring(0,6);
		getSelectMonthData(m_strSelectYearMonth, Integer.valueOf(m_strDateID.substring(0,4)));	
		sendTabs(this,DayTrackerTabs.DAYTRACKERTABS_COMMAND_UPDATE);
	}

	/**
	 * Deletes the file only if it exists; the result of delete is not checked.
	 */
	public void deleteData(String sData_path)
	{
		File dataFile = new File(sData_path);
		if (dataFile.exists())
		{
			dataFile.delete();
		}
	}	

	/**
	 * Returns null for an index at or past the end. A negative index reaches LinkedList.get and
	 * throws IndexOutOfBoundsException.
	 */
	public DayClassTable getTodayTrackList(int index)
	{
			DayClassTable TrackerTable = null;
			if( m_TodayTrackList.size() >  index)
				TrackerTable = m_TodayTrackList.get(index);
			return TrackerTable;
	}

	/**
	 * Ignores indices at or past the end instead of growing the list.
	 */
	public void setTodayTrackList(int index,DayClassTable DayTable)
	{
			if( m_TodayTrackList.size() >  index)
				m_TodayTrackList.set(index, DayTable);
	}
		
	private void getTrackerDBData()
	{
		setDateID();
		if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->時區 " + m_strDateID);
		getTrackDB();		
	}

	/**
	 * Formats the current date in the default time zone with the zone name appended. Because of
	 * the zone name, a time zone change gives a new key, which IsChangeTrack detects.
	 */
	private void setDateID()
	{
        Calendar c = Calendar.getInstance(); 
        DateFormat timestampFormatData = new SimpleDateFormat("yyyyMMdd zzz");
        m_strDateID = timestampFormatData.format(c.getTime());

	}
	
	/**
	 * Opens the shared database once per process under a lock on the service instance. It returns
	 * true when the database is already open, and false when no service exists or no SD card is
	 * present.
	 */
	public static boolean OpenTrackerDB()
	{
		boolean bOk = false;
		if (instance != null)
		{
			synchronized (instance)
			{
				if (m_trackerDB == null)
				{
					if (Utility.isSDCardPresent() == true)
					{
						m_trackerDB = new TrackerDB(instance);
						if (m_trackerDB != null)
						{
							bOk = true;
							if (m_bLogFile)	LogFile.writeToFile("OpenTrackerDB  開啟資料庫開啟成功");
						}
					}
				}
				else
				{
					bOk = true;
				}
			}
		}
		if (m_bLogFile)	LogFile.writeToFile("OpenTrackerDB  開啟資料庫 :" + bOk);
		return bOk;
	}
	
	/**
	 * Loads every day row and every track row into m_TodayTrackList and m_ViewData without
	 * clearing them first. A date id shorter than 12 characters, such as a bare "yyyyMMdd", gets
	 * the current zone name appended so it matches the current key format.
	 */
	public void AgainCreateDB()
	{
		Cursor c = m_trackerDB.queryAll();
		DayClassTable dayTable;
		TrackTable trackTable;
		if (c != null)
		{
			c.moveToFirst();
			int i, k;
			String strDataID;
			for (i = 0; i < c.getCount(); i++)
			{
				dayTable = new DayClassTable();
				for (k = 0; k < c.getColumnCount(); k++)
				{
					if (k == dayTable.DAY_DB_DATE_ID)
					{
						strDataID = String.valueOf(c.getString(k));
						if (strDataID.length() < 12)
						{
							strDataID += " " + getGMT();
						}
						dayTable.setFieldValue(k, strDataID);
					}
					else
					{
						dayTable.setFieldValue(k,String.valueOf(c.getString(k)));
					}
				}
				AddToTodayTrackList(dayTable);
				c.moveToNext();
			}
			c.close();
		}
		c = m_trackerDB.queryTracker();
		if (c != null)
		{
			c.moveToFirst();
			int i, k;
			String strDataID;
			for (i = 0; i < c.getCount(); i++)
			{
				trackTable = new TrackTable();
				for (k = 0; k < c.getColumnCount(); k++)
				{
					if (k == trackTable.TRACK_DB_DATE_ID)
					{
						strDataID = String.valueOf(c.getString(k));
						if (strDataID.length() < 12)
						{
							strDataID += " " + getGMT();
						}
						trackTable.setFieldValue(k, strDataID);
					}
					else
					{
						trackTable.setFieldValue(k,String.valueOf(c.getString(k)));
					}
				}
				m_ViewData.add(trackTable);
				c.moveToNext();
			}
			c.close();
		}	
	}
	
	/**
	 * Rebuilds today's list from the database rows for m_strDateID. The last non-event row becomes
	 * the base point and the point collecting residence, and m_nSaveDBIndex is set to the row
	 * count so those rows are not inserted again.
	 */
	private void getDBData()
	{
		m_TodayTrackList.clear();
		Cursor c = m_trackerDB.query(m_strDateID);
		if(c != null)
		{
			c.moveToFirst();
			DayClassTable dayTable;
			int i,k;
	    	DayClassTable dayTableBasePoint = null;
			int nPointType = 0;
			if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->getDBData()   Point count:" + c.getCount());
			m_nSaveDBIndex = 0;
			for(i=0;i<c.getCount();i++)
			{
				dayTable = new DayClassTable();
				for(k=0;k<c.getColumnCount();k++)
				{
					dayTable.setFieldValue(k, String.valueOf(c.getString(k)));
				}
				AddToTodayTrackList(dayTable);
				nPointType = Integer.valueOf(dayTable.getFieldValue(dayTable.DAY_DB_POINT_TYPE));
				if(nPointType != dayTable.EVENT_POINT)
				{
					dayTableBasePoint = dayTable;
					m_nLastCheckPointIndex = i;
					// Residence time continues from the stored value, so a restarted service keeps
					// counting where it left off.
					m_nCalculateTime = Integer.valueOf(dayTable.getFieldValue(dayTable.DAY_DB_RESIDENCE_TIME));
					if(Integer.valueOf(dayTable.getFieldValue(dayTable.DAY_DB_POINT_TYPE)) == dayTable.CHECK_POINT)
						m_bNewCheckPoint = false;
					else
						m_bNewCheckPoint = true;
				}
				c.moveToNext();
			}
			if(dayTableBasePoint != null)
			{
				// setFirstBasePoint clears the base time, so the first fix after a reload is not
				// speed-filtered against an old timestamp.
				setFirstBasePoint(Double.valueOf(dayTableBasePoint.getFieldValue(dayTableBasePoint.DAY_DB_LATITUDE)),
						Double.valueOf(dayTableBasePoint.getFieldValue(dayTableBasePoint.DAY_DB_LONGITUDE)),
						Long.valueOf(dayTableBasePoint.getFieldValue(dayTableBasePoint.DAY_DB_TIME)));  
				if(Integer.valueOf(dayTableBasePoint.getFieldValue(dayTableBasePoint.DAY_DB_POINT_TYPE)) == dayTableBasePoint.CHECK_POINT)
				{
					m_bNewCheckPoint = false;
				}
				m_nSaveDBIndex = c.getCount();
			}
			c.close(); 
		}
	}

	/**
	 * Only logs; all setup happens in onCreate.
	 */
	@Override
    public void onStart(Intent intent, int startId) 
	{
		super.onStart(intent, startId);
		if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->onStart()");
	}

	/**
	 * Tears down in reverse of onCreate: location updates, the static instance, the receiver, the
	 * worker thread, the alarm and the database. The database reference is nulled so OpenTrackerDB
	 * reopens it next time.
	 */
	@Override
	public synchronized void onDestroy()
	{
		if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->onDestroy()");
		if(mLocationManager != null)
			mLocationManager.removeUpdates(this);
		DownloadTodayList.clear();
		instance = null;
		unregisterReceiver(myReceiver);
		if(m_downLoad_thread != null)
		{
			if(m_downLoad_thread.isAlive())
			{
				m_downLoad_thread.interrupt();
			}
		}
		StopRepeatingListener();
		if(m_trackerDB != null)
		{
			m_trackerDB.close();
			m_trackerDB = null;
		}
		super.onDestroy();
    }	

	public synchronized void onLocationChanged(Location location)
	{
		if(m_bLogFile)		LogFile.writeToFile("--------------------onLocationChanged() on  " +
				location.getProvider()  + "-----------------------");
		  // Records when this fix arrived, so the alarm's 600-second check measures time since the
		  // last fix.
		  getLastPointTime();
		  m_bStopLocationListenerthread = true;
		  // Each request yields one fix: updates stop here and the next alarm tick requests again.
		  removeLocation();
		  // A fix resets the provider state to GPS and zeroes the miss counter.
		  setProviderState(PROVIDER_STATE_GPS);
		  long		lCurrentUTC = 0;
		  double  dCurrentLatitude = 0;
		  double  dCurrentLongitude	= 0;
		  float	  fCurrentAccuracy = 0;
		  float	  fCurrentSpeed = 0;
		  double  dMoveDistance = 0;				
		  double  dSpeedRange = 0;
		  lCurrentUTC = location.getTime();
		  dCurrentLatitude = location.getLatitude();
		  dCurrentLongitude = location.getLongitude();
		  fCurrentAccuracy = location.getAccuracy();
		  fCurrentSpeed = location.getSpeed();
			DecimalFormat distanceFormat = new DecimalFormat("###.#");
			DecimalFormat speedFormat = new DecimalFormat("###.##");		          
		  m_lPointUTC = lCurrentUTC;
		  m_lCurrentUTC = lCurrentUTC;
		  m_dCurrentLatitude = dCurrentLatitude;
		  m_dCurrentLongitude = dCurrentLongitude;	 
		  m_fCurrentAccuracy = fCurrentAccuracy;
		  sendCurrentPoint(m_dCurrentLatitude,m_dCurrentLongitude,m_fCurrentAccuracy);
		  if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->onLocationChanged() (" 
				  			+ m_dCurrentLatitude + "," + m_dCurrentLongitude + ") Accuracy:" + 
				  			m_fCurrentAccuracy +  " utc:" + m_lCurrentUTC);			
		  // The first fix of an empty day becomes a check point at once, and m_bNewCheckPoint is
		  // cleared so it is not promoted again.
		  if(m_TodayTrackList.size() == 0)  
		  { 
			  m_nCalculateTime = 0;
			  m_nLastCheckPointIndex = 0;
			  setBasePoint(m_dCurrentLatitude,m_dCurrentLongitude,m_lCurrentUTC);
			  if(addCheckPointList(m_dCurrentLatitude,m_dCurrentLongitude,m_lCurrentUTC) == true)
			  {
				  sendDayView(DAYVIEW_UPDATE_POINT);
				  m_bNewCheckPoint = false;
				  sendMapView(MAPVIEW_COMMAND_MY_LOCATION, 0);
				  if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->onLocationChanged() (" 
						  + m_dCurrentLatitude + "," + m_dCurrentLongitude + ") utc:" + m_lCurrentUTC + "   CheckPont Point 起始點");
			  }
		  }
		  else
		  {
			  // Identical coordinates skip the distance formula and count as no movement.
			  if(m_dCurrentLatitude == m_dBasePointLatitude && m_dCurrentLongitude == m_dBasePointLongitude)
			  	{	dMoveDistance = 0;	}
			  else
				{		dMoveDistance = getTwoPointMoveDistance(m_dCurrentLatitude,m_dCurrentLongitude,
						m_dBasePointLatitude,m_dBasePointLongitude);	}
			  // Speed in km/h from the distance and the seconds since the base point's time.
			  dSpeedRange = SpeedRange(dMoveDistance);
			  // A fix implying 200 km/h or more is dropped and the base stays unchanged. For
			  // example, 5000 m in 60 s gives 5 × 60 = 300 km/h and is rejected.
			  if(dSpeedRange < 200)
			  {
				  int nMoveCheckPointDistance;
			      // The radius is the larger of the fix accuracy and m_nCheckPointDistance. With
			      // an accuracy of 150 m and a setting of 100, the device must move more than 150
			      // m to count as moving.
			      if(fCurrentAccuracy > m_nCheckPointDistance)		nMoveCheckPointDistance = (int)fCurrentAccuracy;
			      else		nMoveCheckPointDistance = m_nCheckPointDistance;
				  if(dMoveDistance > nMoveCheckPointDistance)
				  {	
					  // A real move ends save mode, adds the distance, moves the base and appends
					  // a GPS point that starts collecting residence from zero.
					  setSaveMode(false);
					  m_nSaveTimerCount = 0;
					  setTotalDistance(dMoveDistance);
					  setBasePoint(m_dCurrentLatitude,m_dCurrentLongitude,m_lCurrentUTC);
					  addGPSPointList();
					  m_bNewCheckPoint = true;
					  m_nLastCheckPointIndex = m_TodayTrackList.size() - 1;
					  m_nCalculateTime = 0;
					  if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->onLocationChanged() (" 
							  			+ m_dCurrentLatitude + "," + m_dCurrentLongitude + ")   utc:" + m_lCurrentUTC + 
							  			" 距離:" + distanceFormat.format(dMoveDistance)  + "m 速度:" + 
							  			speedFormat.format(dSpeedRange) + "  GPS point");						
				  }			  
				  else
				  {				  
					  // Staying put promotes the point once m_nCalculateTime exceeds the
					  // threshold. With the default of 120, that needs a third 60-second
					  // increment. An already-promoted point only gets its residence time
					  // refreshed.
					  if(m_nCalculateTime > LOCATION_RESIDENCE_TIME || m_bNewCheckPoint == false)
					  {
						  newCheckPoint();
					  }
					  if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->onLocationChanged() (" 
							  			+ m_dCurrentLatitude + "," + m_dCurrentLongitude + ")   utc:" 
							  			+ m_lCurrentUTC +  "距離(上一個):" + distanceFormat.format(dMoveDistance) + "m 速度:"
							  			+ speedFormat.format(dSpeedRange) +  "  Remove point");
				  } 
			  }
			  else
			  {	
				  if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->onLocationChanged() (" 
						  			+ m_dCurrentLatitude + "," + m_dCurrentLongitude + ")   utc:" + m_lCurrentUTC + 
						  			" 距離(上一個):" + distanceFormat.format(dMoveDistance)  + "m 速度:" + 
						  			speedFormat.format(dSpeedRange) + " 超過200km/hr"); 
			  }
		  }
		  // Status line: ",S" in save mode, then ",G" or ",N" for the provider of the fix, then a
		  // newline, followed by distance, time, speed and accuracy.
		  String strValue = "";
		  String strsendMessage = "";
		  if(m_bSaveMode)		strValue += " ,S";		  
		  if(location.getProvider().equals(LocationManager.GPS_PROVIDER))
 			strValue += ",G";  
		  else
			strValue += ",N"; 			
		  strValue += "\n";		  
		  strsendMessage = dCurrentLatitude + "," + dCurrentLongitude + strValue;		  
		  SimpleDateFormat dateformat= new SimpleDateFormat("HH:mm:ss");
		  String dataTime = dateformat.format(Long.valueOf(lCurrentUTC));	
		  m_strTextView = strsendMessage + distanceFormat.format(dMoveDistance) + "m," +
		  										dataTime + " 速度:" +  speedFormat.format(dSpeedRange) + "km/h 精確度:" + fCurrentAccuracy;		  
		  sendTextView();
		  if(m_bLogFile)		LogFile.writeToFile("--------------------onLocationChanged() off -----------------------");		
		  // Clears the guard set at the start, so alarm ticks may toggle the listener again.
		  m_bStopLocationListenerthread = false;	
	}
	
	/**
	 * Adds to today's total and pushes the new value to the map view and to the month view when it
	 * exists.
	 */
	private void setTotalDistance(double dMoveDistance)
	{
		  m_dTotalDistance += dMoveDistance;
		  sendMapView(MAPVIEW_COMMAND_DISTANCE, 0);		
		  if(TrackMonthView.getInstance() != null)
		  {
			  TrackMonthView.getInstance().setDistance(m_dTotalDistance);
		  } 	
	}

	/**
	 * Converts metres and seconds to km/h as (m / 1000) × (3600 / s); for example, 500 m in 60 s
	 * gives 30 km/h. Elapsed time is whole seconds, so under one second yields 0. With no base
	 * time it records the current fix time and returns 0.
	 */
	private double SpeedRange(double dMoveDistance)
	{			
		  double  dSpeedRange = 0;	
		  long lBasePointUTC;		
		  if(m_lBasePointUTC != 0)  
		  { 
			  lBasePointUTC = (m_lPointUTC - m_lBasePointUTC) / 1000;
			  if(lBasePointUTC != 0)
				   dSpeedRange = (dMoveDistance / 1000) * (3600.0 / lBasePointUTC);				  
		  }
		  else
		  {
			  m_lBasePointUTC = m_lCurrentUTC;
		  }
		  return dSpeedRange;
	}
	
	/**
	 * Same as setBasePoint, but the base time is cleared so the next SpeedRange call only records
	 * a time and does not filter.
	 */
	private void setFirstBasePoint(double dLatitude,double dLongitude,long utc)
	{
		setBasePoint(dLatitude,dLongitude,utc);	
		m_lBasePointUTC = 0;		
	}
	
	private void setBasePoint(double dLatitude,double dLongitude,long utc)
	{
		m_dBasePointLatitude = dLatitude;
		m_dBasePointLongitude = dLongitude;
		m_lBasePointUTC = utc;		
	}
	
	/**
	 * Appends a GPS point at the current fix and redraws the track line when the map tab is
	 * showing.
	 */
	private void addGPSPointList()
	{
		DayClassTable dayTable = new DayClassTable();
		dayTable.setDateID(m_strDateID);
		dayTable.setLatitude(String.valueOf(m_dCurrentLatitude));
		dayTable.setLongitude(String.valueOf(m_dCurrentLongitude));
		dayTable.setPointType(dayTable.GPS_POINT);
		dayTable.setTime(m_lCurrentUTC);
		AddToTodayTrackList(dayTable);
		if(IsSelectView(DayTrackerTabs.TRACK_MAPVIEW))
		{
			TrackMapView.getInstance().RedrawLine();
		}	
	}
	
	/**
	 * Runs when the device has stayed within the radius. It promotes the current point to a check
	 * point once, and on every call refreshes its residence time in the list and the views.
	 */
	private void newCheckPoint()
	{	
		  // A stay of 600 seconds or more (ten alarm ticks) enables save mode; a shorter stay
		  // leaves it off.
		  if(m_nCalculateTime >= 600)	setSaveMode(true);  
		  else
		  {
			  setSaveMode(false);
			  m_nSaveTimerCount = 0;
		  }
		  if(m_bNewCheckPoint == true )
		  {
			  if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->onLocationChanged()--------------Check Point，"
							  			+ " start getAddress------------------------------ ");			  
				DateFormat timestampFormat = new SimpleDateFormat("HH:mm:ss");
				DayClassTable dayTable = null;
				dayTable = getTodayTrackList(m_nLastCheckPointIndex);
				if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->onLocationChanged()  UTC: " + 
						dayTable.getFieldValue(dayTable.DAY_DB_TIME));
				String strCheckValue = "停留時間:" + m_nCalculateTime;
				m_strCheckValue = "s UTC :" + 
						timestampFormat.format(Long.valueOf(dayTable.getFieldValue(dayTable.DAY_DB_TIME)))+ "\n (" 
					+ dayTable.getFieldValue(dayTable.DAY_DB_LATITUDE) + "," + dayTable.getFieldValue(dayTable.DAY_DB_LONGITUDE) + ")\n";
				if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->onLocationChanged()  strCheckValue: " + 
						strCheckValue + m_strCheckValue);
				dayTable.setResidenceTime((int)m_nCalculateTime);
				dayTable = setTimeStamp(dayTable,Long.valueOf(dayTable.getFieldValue(dayTable.DAY_DB_TIME)));
				dayTable.setPointType(dayTable.CHECK_POINT);
				setTodayTrackList(m_nLastCheckPointIndex, dayTable);
				// Sent while m_bNewCheckPoint is still true, so the day view receives IsUpdate
				// true for the promotion.
				sendDayView(m_nLastCheckPointIndex);
				m_bNewCheckPoint = false;
				// The promoted point is queued for an address lookup and the worker is started if
				// idle.
				DownloadTodayList.add(m_nLastCheckPointIndex);				
				OpenDownloadThread();
				sendMapView(MAPVIEW_COMMAND_CHECKPOINT_UPDATE_DATA, m_nLastCheckPointIndex);	
				onShowNotify();				
		  }
		  String strCheckValue = "停留時間:" + m_nCalculateTime;
		  DayClassTable dayTable = null;
		  dayTable = getTodayTrackList(m_nLastCheckPointIndex);
		  dayTable.setResidenceTime((int)m_nCalculateTime);
		  setTodayTrackList(m_nLastCheckPointIndex, dayTable);
		  if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->onLocationChanged()" + strCheckValue + m_strCheckValue   + " Check Point ");	
			sendDayView(m_nLastCheckPointIndex);
			sendMapView(MAPVIEW_COMMAND_RESIDENCE_TIME,0);			
	}
	
	/**
	 * Asks the platform Geocoder for up to two results and joins the address lines of the first
	 * with no separator. It returns an empty string when nothing is found or the lookup throws.
	 */
	private String getAddress(double dLatitude,double dLongitude)
	{
		if(m_bLogFile)		LogFile.writeToFile("Service -> getAddress start");
		String strValue = "";

		try 
		{
		Geocoder gc = new Geocoder(this, Locale.getDefault());
			List<Address> address = gc.getFromLocation(dLatitude, dLongitude, 2);

			if (address.size() > 0) 
			{
				Address a = address.get(0);					
				for (int i = 0; a.getAddressLine(i) != null; i++)
					strValue += a.getAddressLine(i);
			} 
			else
			{
				if(m_bLogFile)		LogFile.writeToFile("Service -> getAddress size = 0");
			}
		}
		catch (Exception e) 
		{
			if(m_bLogFile)		LogFile.writeToFile("service -> getAddress 錯誤" + e.getMessage());
		}
		return strValue;	
	}
	
	/**
	 * Fills the place-search template with the coordinates and the language suffix, then returns
	 * the nearest place name, or an empty string.
	 */
	private String getNearbyPlace(double dLatitude,double dLongitude)
	{
		String	sUrlSet = "";
		String	strPlaceLanguage;
		strPlaceLanguage = getLanguage();
		String strPlaceUrl = getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(PREF_PLACE_SEARCH_URL, GOOGLE_MAP_PLACE);
		sUrlSet = String.format(strPlaceUrl, String.valueOf(dLatitude),
			String.valueOf(dLongitude), strPlaceLanguage);
		String strNearbyPlace = "";
		strNearbyPlace = getNetworkData(sUrlSet,dLatitude,dLongitude);
		return strNearbyPlace;
	}

	/**
	 * Adds a language parameter only for Chinese locales: "zh-TW" when the country is TW,
	 * otherwise "zh-CN". Other languages get an empty suffix.
	 */
	private String getLanguage()
	{
		String	strPlaceLanguage = "";	
		String strLanguage = getResources().getConfiguration().locale.getLanguage();
		if (strLanguage.equals("zh"))
		{
			String strCountry = "CN";
			String Country = getResources().getConfiguration().locale.getCountry();
			if (Country.equals("TW"))
			{
				strCountry = Country;
			}
			strPlaceLanguage = "&language=" + strLanguage + "-" + strCountry;
		}
		return strPlaceLanguage;		
	}

	/**
	 * GETs the URL with 60-second connect and read timeouts, then parses an HTTP 200 body as XML.
	 * Any other status or any exception gives an empty string. The connection manager is shut down
	 * in finally whichever path ran.
	 */
	private String getNetworkData(String strUrl,double dLatitude,double dLongitude)
	{
		if(m_bLogFile)		LogFile.writeToFile(" ---------------------DayTrackerService-getNetworkData()-計算時間 on " +
				"(Time out)---------------------------");
		String strXmlData = "";		
	    HttpParams httpParameters = new BasicHttpParams();
	    HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
	    HttpConnectionParams.setSoTimeout(httpParameters, 60000);
		HttpClient client = new DefaultHttpClient(httpParameters);
		try
		{
			HttpGet request = new HttpGet(strUrl);
			HttpResponse response = client.execute(request);
			if(m_bLogFile)		LogFile.writeToFile(" ---------------------DayTrackerService-getNetworkData()-計算時間 off" + 
					"----StatusCode:" + response.getStatusLine().getStatusCode()	+ "----------------------");
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) 
			{
				Reader reader = new InputStreamReader(response.getEntity().getContent());
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(reader);			
				strXmlData = getXMLData(parser,dLatitude,dLongitude);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		} 
		finally 
		{	
			client.getConnectionManager().shutdown();	
			if(m_bLogFile)		LogFile.writeToFile(" ---------------------DayTrackerService-getNetworkData()-計算時間 " +
					"end---------------------------");
		}
		return strXmlData;
	}

	
	/**
	 * For each "result" element, it scans forward for the name, vicinity, lat and lng tags in that
	 * order and hands each text to XMLData by position 0 to 3. It then keeps the name of the
	 * result closest to the given point; a nearDistance of 0 means nothing has been kept yet.
	 */
	private String getXMLData(XmlPullParser parser,double dLatitude,double dLongitude)
	{
		if(m_bLogFile)		LogFile.writeToFile("XML -------------------------" + dLatitude + "," +
				dLongitude +"--------------------------------------  Start ");
		double nearDistance = 0;
		double dDistance;		
		String strRecentAttractions = "";
		GeoPoint placePoint;
		GeoPoint currentPoint;		
		try {
			int type = parser.getEventType();
			XMLData xmlData = new XMLData();
			String nodeName;
			String strValue ;
			while (XmlPullParser.END_DOCUMENT != type) 
			{
				nodeName = parser.getName();
				final String[] strArray = new String[] 
		            { "name", "vicinity", "lat","lng"};
				switch (type) 
				{
				  case XmlPullParser.START_TAG:
					if (nodeName.equals("result"))
					{
						for (int i = 0; i < strArray.length; i++) 
						{
							while (!nodeName.equals(strArray[i]))
							{
								parser.next();
								nodeName = parser.getName();
								// getName returns null on text and end-of-document events; using
								// an empty string keeps the equals call from failing.
								if (nodeName == null)		nodeName = "";			
							}	
							strValue = parser.nextText();		
							xmlData.getData(i, strValue);
						}
						// Degrees become integer microdegrees for GeoPoint; for example, 25.5
						// becomes 25500000.
						placePoint = new GeoPoint((int) (Double.valueOf(xmlData.getLat()) * 1E6), (int) (Double.valueOf(xmlData.getLng() ) * 1E6));   
						currentPoint = new GeoPoint((int) (dLatitude * 1E6), (int) (dLongitude * 1E6));  					
						dDistance = GetDistance(currentPoint,placePoint); 					
						if(dDistance < nearDistance || nearDistance == 0)
						{
							nearDistance  = dDistance;
							strRecentAttractions = xmlData.getName();
						}
						xmlData.clear();
					}
					break;
				}	
				type = parser.next();
			}
		}
		catch (Exception e)
		{			
			e.printStackTrace();		
		}
		if(m_bLogFile)		LogFile.writeToFile("XML ------------------------------" + strRecentAttractions + "---------------------------------  END ");
		return strRecentAttractions;
	}

/**
 * Results collected by the worker and written to the database in one batch by UpdateDB, which then
 * clears the list.
 */
private ArrayList<Downloaded> DownloadedList = new ArrayList<Downloaded>();
public Thread m_downLoad_thread = null;
/**
 * Starts a worker that drains the download queues, DownloadSelectList first. It dequeues an index
 * under the service lock, does the slow geocoding and HTTP lookups outside the lock, then writes
 * the result back under the lock. After each item it checks again which queue to use, so
 * select-list work added meanwhile goes first. When both queues are empty it ends by calling
 * UpdateDB.
 */
private void downLoadThread()
{
	m_downLoad_thread =new Thread(new Runnable()
	{
		public void run()
		{
			boolean bSelectList = false;
			int index = -1;
			ArrayList<Integer> List = null;
			DayClassTable dayTable;
			String strNearbyPlace;
			String strAddress;					
			if(DownloadSelectList.size() > 0)
			{
				List = DownloadSelectList;
				bSelectList = true;				
			}
			else if(DownloadTodayList.size() > 0)
			{
				List = DownloadTodayList;	
			}
			if(List != null)
			{
				if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->BroadcastReceiver() downLoadThread" +
						"   size:" + List.size() + "       on" );
				while(List.size() > 0)
				{
					if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->BroadcastReceiver() downLoadThread-----------" +
							"   size:" + List.size() + "-------");				
					dayTable = null;
					synchronized(DayTrackerService.this)
					{
						if(bSelectList == true )
						{
							if(DownloadSelectList.size() > 0)
							{
								// The index is removed under the same lock the location code uses,
								// so two takers cannot claim the same entry.
								index =  DownloadSelectList.remove(0);	
								if(m_SelectTrackerList.size() > index)
								{
									if(index >= 0)
										dayTable = m_SelectTrackerList.get(index);
								}
							}
						}
						else
						{
							if(DownloadTodayList.size() > 0 == true)
							{
								index =  DownloadTodayList.remove(0);	
								if(m_TodayTrackList.size()  > index)
								{
									if(index >= 0)
										dayTable = getTodayTrackList(index);									
								}
							}
						}
					}
					if(dayTable != null)
					{								
						strAddress = getAddress(Double.valueOf(dayTable.getFieldValue(dayTable.DAY_DB_LATITUDE)),Double.valueOf(dayTable.getFieldValue(dayTable.DAY_DB_LONGITUDE)));							
						strNearbyPlace = getNearbyPlace(Double.valueOf(dayTable.getFieldValue(dayTable.DAY_DB_LATITUDE)),Double.valueOf(dayTable.getFieldValue(dayTable.DAY_DB_LONGITUDE)));
						// When the place search finds nothing, the address stands in as the nearby
						// place.
						if(strNearbyPlace.equals(""))							
							strNearbyPlace = strAddress;
						dayTable.setAddress(strAddress);
						dayTable.setNearbyPlace(strNearbyPlace);
						synchronized(DayTrackerService.this)
						{
							if(bSelectList == true )
							{
								// The result is stored only if the entry at that index still has
								// the same time. If the list was cleared or reloaded meanwhile,
								// for example on a day change, the stale result is not written
								// into another point.
								if(m_SelectTrackerList.size() > index && m_SelectTrackerList.get(index).getFieldValue(dayTable.DAY_DB_TIME).equals(dayTable.getFieldValue(dayTable.DAY_DB_TIME)))
								{
									m_SelectTrackerList.set(index, dayTable);
									sendDayView();
								}
							}
							else
							{
								if(m_TodayTrackList.size() > index && getTodayTrackList(index).getFieldValue(dayTable.DAY_DB_TIME).equals(dayTable.getFieldValue(dayTable.DAY_DB_TIME)))
								{
									setTodayTrackList(index, dayTable);
									sendDayView();
								}	
							}
						}
						// Index, list flag and UTC travel with the result so UpdateDB can find the
						// matching database row.
						Downloaded downloaded = new Downloaded();
						downloaded.setAddress(strAddress);
						downloaded.setIndex(index);
						downloaded.setNearbyPlace(strNearbyPlace);
						downloaded.setSelectList(bSelectList);
						downloaded.setUTC(Long.valueOf(dayTable.getFieldValue(dayTable.DAY_DB_TIME)));
						DownloadedList.add(downloaded);	
					}
					if(DownloadSelectList.size() > 0 == true)
					{
						List = DownloadSelectList;
						bSelectList = true;
					}else
					{
						List = DownloadTodayList;
						bSelectList = false;
					}
				}
				UpdateDB();
			}
			if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->BroadcastReceiver() downLoadThread   " +
					"   off" );			
		}
	});
	m_downLoad_thread.start();	
}

/**
 * Writes the collected lookup results in one transaction. Today's entries are updated only if
 * their index is below m_nSaveDBIndex, meaning the row already exists. Later entries reach the
 * database with their address when insertDB inserts them. Select-list entries are always updated.
 * The list is cleared and the map told to refresh in finally, even after an exception. With
 * storage missing, the database reference is dropped.
 */
public synchronized void UpdateDB()
{
	if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->UpdateDB() -----------------------------------on");
	Downloaded downloaded;
	if(IsExistDB() == true)
	{
		if(m_trackerDB != null && m_trackerDB.CheckSQLite() == true)
		{
			m_trackerDB.myDatabase.beginTransaction();
			try
			{			
				for(int i=0;i<DownloadedList.size();i++)
				{
					downloaded = DownloadedList.get(i);
					if(downloaded.getIndex() < m_nSaveDBIndex && 
																downloaded.getSelectList() == false)
						m_trackerDB.update_DayTable(downloaded);
					else if(downloaded.getSelectList() == true)
						m_trackerDB.update_DayTable(downloaded);
				}
				m_trackerDB.myDatabase.setTransactionSuccessful();
			}
			catch (Exception e)
			{
				e.getMessage();
			}
			finally
			{
				m_trackerDB.myDatabase.endTransaction();				
				DownloadedList.clear();
				sendMapView(MAPVIEW_COMMAND_INFO_UPDATE_DATA, 0);
			}
		}
	}
	else
		m_trackerDB = null;
	if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->UpdateDB() -----------------------------------off");
}

/**
 * Broadcasts the status line only while the day tab is selected and the day view exists.
 */
private void sendTextView()
{
	if(IsSelectView(DayTrackerTabs.TRACK_DAYVIEW))
	if(TrackDayView.getInstance() != null)
	{		
		Intent intent = new Intent();
		intent.setAction(DAYTRACKER_DAYVIEW);
		intent.putExtra("command",DAYVIEW_TEXTVIEW);
		intent.putExtra("GPSMessage", m_strTextView);
	    sendBroadcast(intent);
	    if(m_bLogFile)	LogFile.writeToFile("DayTrackerService->sendTextView");		
	}
}

/**
 * The IsUpdate extra carries m_bNewCheckPoint as it is at the moment of the call, which is how
 * callers signal a promotion.
 */
private void sendDayView(int nIndex)
{
	  if(IsSelectView(DayTrackerTabs.TRACK_DAYVIEW))
	  if(TrackDayView.getInstance() != null)
	  {		
		    Intent intent = new Intent();		    
		    intent.setAction(DAYTRACKER_DAYVIEW);
		    intent.putExtra("command",DAYVIEW_UPDATE_POINT);
		    intent.putExtra("DayViewIndex", nIndex);
			intent.putExtra("IsUpdate", m_bNewCheckPoint);		    
		    sendBroadcast(intent);
			if(m_bLogFile)	LogFile.writeToFile("DayTrackerService->sendDayView");				
	  }		
}

/**
 * Uses a separate "CurrentPoint" action carrying latitude, longitude and accuracy, sent only while
 * the day tab is showing.
 */
private void sendCurrentPoint(double	Latitude,double Longitude,float	Accuracy)
{
	if(IsSelectView(DayTrackerTabs.TRACK_DAYVIEW))
	if(TrackDayView.getInstance() != null)
	{		
		Intent intent = new Intent("CurrentPoint");
		intent.putExtra("Latitude", Latitude);

		intent.putExtra("Longitude", Longitude);

		intent.putExtra("Accuracy", Accuracy);

		sendBroadcast(intent);

		if(m_bLogFile)	LogFile.writeToFile("DayTrackerService->CurrentPoint");				
	}		
}

	public void onProviderDisabled(String provider)
	{
		if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->onProviderDisabled()");
	}

	public void onProviderEnabled(String provider)
	{
		if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->onProviderEnabled()");
	}
	
	private String m_strStatusChanged = "正常";
	/**
	 * Stores a readable status per provider for OUT_OF_SERVICE, TEMPORARILY_UNAVAILABLE and
	 * AVAILABLE, then re-sends the current status line.
	 */
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
			if(status == LocationProvider.OUT_OF_SERVICE)
			{
				m_strStatusChanged = provider + "  不能用";
				if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->onStatusChanged() " + provider + "  不能用");				
			}
			else if(status == LocationProvider.TEMPORARILY_UNAVAILABLE)
			{
				m_strStatusChanged = provider + "  暫時無法使用";
				if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->onStatusChanged() " + provider + "   暫時無法使用，但很快就會可用");								
			}
			else if(status == LocationProvider.AVAILABLE)
			{
				m_strStatusChanged = provider + "  正常運作";
				if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->onStatusChanged() " + provider + "  正常運作");												
			}
		sendTextView();
	}

	/**
	 * Requests updates from the provider chosen by setProviderState, with no minimum time and the
	 * configured minimum distance. The network type is looked up only when logging is on.
	 */
	public void requestLocation()	
	{
		if(m_bLogFile)
		{
			LogFile.writeToFile("--------------------requestLocation() on-----------------------");
			get_network(this);	
		}
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);   		
		if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->requestLocation()");
		// m_bLocationListener is set after the request, so the next alarm tick treats a still-true
		// flag as a missed fix.
		mLocationManager.requestLocationUpdates(m_strProvider, 0,
			m_nLocation_min_distance, this);
		m_bLocationListener = true;			
	}	

	/**
	 * Both points are rounded to microdegrees first, so distances match the ones computed from
	 * GeoPoints elsewhere.
	 */
	public double getTwoPointMoveDistance(double dLatitude,double dLongitude,double BasePointLatitude,
			double BasePointLongitude)
	{	 
			GeoPoint currentPoint;
			GeoPoint basePoint;		
			currentPoint = new GeoPoint((int) (dLatitude * 1E6), (int) (dLongitude * 1E6));   
			basePoint = new GeoPoint((int) (BasePointLatitude * 1E6), (int) (BasePointLongitude * 1E6));  					
			return  GetDistance(basePoint,currentPoint); 
	}

	/**
	 * Mean Earth radius in kilometres.
	 */
	private final int EARTH_RADIUS = 6371;
	/**
	 * Spherical law of cosines: the central angle times the radius in km, then × 1000 gives
	 * metres. Math.min(1, …) clamps rounding above 1, which would make acos return NaN for nearly
	 * identical points. For example, 0.001° of latitude gives about 6371 × 0.001 × π/180 ≈ 0.111
	 * km, or 111 m.
	 */
	public double GetDistance(GeoPoint gp1, GeoPoint gp2)
	{
			double Lat1r = ConvertDegreeToRadians(gp1.getLatitudeE6() / 1E6);
			double Lat2r = ConvertDegreeToRadians(gp2.getLatitudeE6() / 1E6);
			double Long1r = ConvertDegreeToRadians(gp1.getLongitudeE6() / 1E6);
			double Long2r = ConvertDegreeToRadians(gp2.getLongitudeE6() / 1E6);
			double d = Math.acos(Math.min(1, Math.sin(Lat1r) * Math.sin(Lat2r) + Math.cos(Lat1r) * Math.cos(Lat2r)
							* Math.cos(Long2r - Long1r)))
							* EARTH_RADIUS;
			d *= 1000;
			return d;
	}
	  private double ConvertDegreeToRadians(double degrees)
	  {
	    return degrees * (Math.PI / 180);
	  }
	
	  /**
	   * Reloads the thresholds and the provider choice from preferences; network is the default
	   * provider. A changed provider choice removes updates and resets the state to GPS. A change
	   * in the stop flag either cancels the alarm and updates and shows the stopped text, or
	   * clears the listener flag and starts the alarm, so the first tick issues a request.
	   */
	  private void getRestorePrefs()
	  {
		    SharedPreferences settings = getSharedPreferences(PREF, Context.MODE_PRIVATE);

		    LOCATION_RESIDENCE_TIME = settings.getInt(PREF_CHECK_POINT_TIME, LOCATION_RESIDENCE_TIME);  
		    m_nCheckPointDistance = settings.getInt(PREF_CHECK_POINT_DISTANCE, m_nCheckPointDistance); 
		    m_nLocation_min_distance = settings.getInt(PREF_LOCATION_DISTANCE, m_nLocation_min_distance);
		    if(settings.getString(PREF_SELECT_PROVIDER,SELECT_NETWORK_PROVIDER).equals(SELECT_NETWORK_PROVIDER))
		    {
		    		if(m_bGPSProvider == true)
		    		{
		    			setSettingProvider(false);
		    		}
		    }
		    else
		    {
		    		if(m_bGPSProvider == false)
		    		{
		    			setSettingProvider(true);
		    		}		    	
		    }
		    boolean bStopRecording = settings.getBoolean(PREF_STOP_RECORDING, false);
		    m_bRoaming= settings.getBoolean(PREF_ROAMING, false);
		    if(m_bStopRecording != bStopRecording)
		    {
				if(bStopRecording == true)
				{
					StopRepeatingListener();
					if(mLocationManager != null)
						mLocationManager.removeUpdates(this);							
					m_strTextView = getString(R.string.textview_stop_recording);
					sendTextView();	
				}
				else
				{
					m_bLocationListener = false;
					StartRepeatingListener();									
				}
				m_bStopRecording = bStopRecording;		    	
				setTitleBar();
		    }		    
		    if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->LOCATION_RESIDENCE_TIME  " + LOCATION_RESIDENCE_TIME);
		    if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->m_nGPSPointDistance  " + m_nCheckPointDistance);
		    if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->m_nLocation_min_distance  " + m_nLocation_min_distance);
		    if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->m_bStopRecording  " + m_bStopRecording);
	  }
	  
	  /**
	   * Sets the tabs activity's title to the app name plus either the recording text or the
	   * stopped text, when the activity exists.
	   */
	  public void setTitleBar()
	  {
		  String strTitle;
		  if(m_bStopRecording == true)
		  {
			  strTitle = getString(R.string.textview_stop_recording);				  
		  }
		  else
		  {
			  strTitle =  getString(R.string.title_bar_recording);
		  }	  

	        if(DayTrackerTabs.getInstance() != null)
			        DayTrackerTabs.getInstance().setTitle(getString(R.string.app_name) + " - " +
									strTitle);	  	      	
	  }
	  
	  public boolean getWriteDBState()
	  {
		  return  m_bWriteDB;		  
	  }
	  
	  /**
	   * In one transaction, it re-saves the residence time of the two rows just before
	   * m_nSaveDBIndex, since the current stay may still be growing there. It then inserts every
	   * newer point and stores the day's total distance. For example, with a save index of 5 and 8
	   * points, rows 3 and 4 are updated, points 5 to 7 are inserted and the index becomes 8. The
	   * index advances in finally.
	   */
	  public synchronized void insertDB()
	  {
		  if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->insertDB() -----------------------------------on");
		  int nEnd =0;
		  DayClassTable dayTable;
		  if(IsExistDB() == true)
		  {			  
			  if(m_trackerDB.CheckSQLite() == true)
			  {
				  m_trackerDB.myDatabase.beginTransaction();
				  nEnd = m_TodayTrackList.size();
				  try
				  {		
					  // getWriteDBState reports true while the rows are being written.
					  m_bWriteDB = true;
					  for(int i = 2; i > 0;i--)
					  {
						  if(m_nSaveDBIndex - i >= 0)
						  {
						    	dayTable = getTodayTrackList(m_nSaveDBIndex - i);
						    	m_trackerDB.update_DayTable_Residence_Time(dayTable);										  
						  }
					  }
					  for(int i = m_nSaveDBIndex;i < nEnd;i++)
					  {
					    	dayTable = getTodayTrackList(i);
					    	m_trackerDB.insert(dayTable);								  
					  }	
					  m_trackerDB.update_TrackTable(m_strDateID,m_dTotalDistance);				  				  
					  m_trackerDB.myDatabase.setTransactionSuccessful();				  
				  }
				  finally
				  {
					  m_trackerDB.myDatabase.endTransaction();	
					  m_nSaveDBIndex = nEnd;
				  }
			  }
		  }
		  m_bWriteDB = false;
		  if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->insertDB() -----------------------------------off");	
	  }	  
	  
	/**
	 * Seeds the day from the platform's last-known fixes, preferring the newer of GPS and network.
	 * The base time is set to now rather than the fix time. A check point is added only when
	 * today's list is empty.
	 */
	private synchronized void getFirstPoint()
	{
		Location locationGPS = getLocation(LocationManager.GPS_PROVIDER);		
		if(m_bLogFile)
		{
			if(locationGPS != null)
				LogFile.writeToFile("DayTrackerService->getFirstPoint() GPS  (" +
					locationGPS.getLatitude()	+ "," + 
					locationGPS.getLongitude() + ") utc:" + 
					locationGPS.getTime());
		}		

		Location locationNetWork = getLocation(LocationManager.NETWORK_PROVIDER);

		if(m_bLogFile)
		{
			if(locationNetWork != null)
				LogFile.writeToFile("DayTrackerService->getFirstPoint() NetWork  (" +
					locationNetWork.getLatitude()	+ "," + 
					locationNetWork.getLongitude() + ") utc:" + 
					locationNetWork.getTime());
		}		
		Location selectLocation = null;
		if(locationGPS != null && locationNetWork != null)
		{
			if(locationGPS.getTime() > locationNetWork.getTime())
			{
				selectLocation = locationGPS;
				if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->getFirstPoint() locationGPS");			
			}
			else
			{
				selectLocation = locationNetWork;
				if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->getFirstPoint() locationNetWork");						
			}	
		}
		else if(locationGPS != null)
		{
			selectLocation = locationGPS;
		}
		else if(locationNetWork != null)
		{
			selectLocation = locationNetWork;
		}
		
		// selectLocation is non-null here because at least one of the two fixes exists.
		if(locationGPS != null || locationNetWork != null)
		{
			Calendar calendar = Calendar.getInstance(); 
			long utc = calendar.getTimeInMillis();

			setFirstBasePoint(selectLocation.getLatitude(),selectLocation.getLongitude(),utc);
			m_dCurrentLatitude = selectLocation.getLatitude();
			m_dCurrentLongitude = selectLocation.getLongitude();
			m_fCurrentAccuracy = selectLocation.getAccuracy();
			m_lCurrentUTC = utc;
			boolean	bIsOK = false;
			if(m_TodayTrackList.size() == 0)
			{
				bIsOK = addCheckPointList(selectLocation);
				if(bIsOK == true)
				{
					sendMapView(MAPVIEW_COMMAND_CHECKPOINT_UPDATE_DATA, 0);		
					m_fCurrentAccuracy = selectLocation.getAccuracy();
					DateFormat timestampFormatTime = new SimpleDateFormat("HH:mm:ss");
					m_strCheckValue = "s UTC :" + timestampFormatTime.format(Long.valueOf(utc))+ "\n (" 
																							+ selectLocation.getLatitude() + 
																							"," + 
																							selectLocation.getLongitude() + ")\n";	
					sendDayView(DAYVIEW_UPDATE_POINT);
					m_bNewCheckPoint = false;
				}
			}
		}
	}
	
	/**
	 * Clears the queue and refills it with the indices of check points whose address or nearby
	 * place is still empty.
	 */
	private void CheckDownloadAttractions(ArrayList<Integer> DownloadList, LinkedList<DayClassTable>  CheckDownloadList)
	{
		DownloadList.clear();
		int nPointType = 0;
		for(int i=0;i<CheckDownloadList.size();i++)
		{
			DayClassTable dayTable = CheckDownloadList.get(i);
			nPointType = Integer.valueOf(dayTable.getFieldValue(dayTable.DAY_DB_POINT_TYPE));
			if(nPointType == dayTable.CHECK_POINT)
			{
				if(dayTable.getFieldValue(dayTable.DAY_DB_ADDRESS).equals("") ||
					dayTable.getFieldValue(dayTable.DAY_DB_NEARBY_PLACE).equals("") == true)
				{
					DownloadList.add(i);
				}
			}
		}
	}
	
	/**
	 * Needs an internet connection and a non-empty queue. It starts a worker only when none is
	 * alive; a running worker picks up newly queued indices because it re-checks the queues after
	 * each item.
	 */
	public void OpenDownloadThread()
	{
		if(Utility.checkInternetConnection(this) == true)
		{
			if(DownloadSelectList.size() > 0  
					|| DownloadTodayList.size() > 0 == true)
			{
				if(m_downLoad_thread != null)
				{
					if(m_downLoad_thread.isAlive() == false)
					{
						downLoadThread();
					}				
				}
				else
				{
					downLoadThread();
				}	
			}
		}
		else
		{
			if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->BroadcastReceiver() downLoadThread 網路失敗");		
		}		
	}
	
	/**
	 * Reads the day's total distance before its points, so a missing track row is created first.
	 */
	private void getTrackDB()
	{
		getDBTotalDistance();
		getDBData();		
	}
	
	private void getDBTotalDistance()
	{
		double dTotalDistance = 0;
		dTotalDistance = getTrackDB_Distance(m_strDateID);
		// A negative value means today has no track row yet, so one is inserted and the running
		// total is left as it was.
		if(dTotalDistance < 0)
		{
			TrackTable trackTable = new TrackTable();
			TrackinsertDB(trackTable);
		}
		else
		{
			m_dTotalDistance = dTotalDistance;
		}		
	}
	
	/**
	 * Returns the stored total distance for the given day key, or -1 when the database is closed,
	 * the query fails or no row exists.
	 */
	public double getTrackDB_Distance(String strDateID)
	{
		double dTotalDistance = -1;		
		if(m_trackerDB != null)
		{
			Cursor c = m_trackerDB.queryTrack(strDateID);
			if(c != null)
			{
				c.moveToFirst();
				TrackTable trackTable = new TrackTable();
				if(c.getCount() > 0)
				{
					dTotalDistance = c.getDouble(trackTable.TRACK_DB_TOTAL_DISTANCE);	
				}
				c.close();
			}	
		}
		return dTotalDistance;
	}
	
	/**
	 * Inserts a track row for the current day only if none exists, named with the dashed form of
	 * the day key.
	 */
	private void TrackinsertDB(TrackTable trackTable)
	{
		if(getTrackDB_Distance(m_strDateID) == -1) 
		{
			trackTable.setDateID(m_strDateID);
			trackTable.setTrackName(DateFormat(m_strDateID));
			if(m_trackerDB != null)
			{
				if(m_trackerDB.CheckSQLite() == true)
				{
					m_trackerDB.insert(trackTable);
				}
			}
		}		
	}
	
	/**
	 * getLastKnownLocation may return null when the provider has no fix yet.
	 */
	private Location getLocation(String strProvider)
	{
		return mLocationManager.getLastKnownLocation(strProvider);
	}
	
	/**
	 * Adds a check point from a platform Location. It queues index 0, as its one caller uses it
	 * only on an empty list, and shows the notification.
	 */
	private boolean addCheckPointList(Location location)
	{
		DayClassTable dayTable = new DayClassTable();
		dayTable.setDateID(m_strDateID);
		dayTable.setLatitude(String.valueOf(location.getLatitude()));
		dayTable.setLongitude(String.valueOf(location.getLongitude()));
		dayTable.setPointType(dayTable.CHECK_POINT);
		dayTable.setTime(location.getTime());
		dayTable = setTimeStamp(dayTable, location.getTime());		
		boolean bIsAddTodayTrackList = AddToTodayTrackList(dayTable);
		if(bIsAddTodayTrackList == true)
		{
			DownloadTodayList.add(0);
			onShowNotify();
		}
		return 	bIsAddTodayTrackList;	
	}
	
	/**
	 * Adds a check point from raw values and queues the new last index for an address lookup, but
	 * only if the point passed validation.
	 */
	private boolean addCheckPointList(double Latitude,double Longitude,long utc)
	{
		DayClassTable dayTable = new DayClassTable();
		dayTable.setDateID(m_strDateID);
		dayTable.setLatitude(String.valueOf(Latitude));
		dayTable.setLongitude(String.valueOf(Longitude));
		dayTable.setPointType(dayTable.CHECK_POINT);
		dayTable.setTime(utc);
		dayTable = setTimeStamp(dayTable,utc);
		boolean bIsAddTodayTrackList = AddToTodayTrackList(dayTable);			
		if(bIsAddTodayTrackList == true)
		{
			DownloadTodayList.add(m_TodayTrackList.size() - 1);
			onShowNotify();
		}
		return 	bIsAddTodayTrackList;	
	}	
	/**
	 * Sets the human-readable stamp "yyyy-MM-dd HH:mm:ss zzz" in the default time zone. The
	 * java.sql.Date only wraps the milliseconds.
	 */
	public static DayClassTable setTimeStamp(DayClassTable dayTable,long utc)
	{
        DateFormat timestampFormatData = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
		Date date = new Date(utc);
		String strTimeStamp = timestampFormatData.format(Long.valueOf(date.getTime()));
		dayTable.setTimeStamp(strTimeStamp);	
		return dayTable;
	}
	
	/**
	 * Reads the track rows of one month from that year's separate database file into
	 * m_ListViewData. It returns true only if the file exists and the query gives a cursor. The
	 * list is cleared first, so a missing year leaves it empty.
	 */
	public boolean getSelectMonthData(String StrDateID,int nYear)
	{
		boolean bOk = false;
		if(IsExistDB() == true)
		{
			m_ListViewData.clear();
			if(InspectionFile(nYear) == true)
			{
				TrackerDB trackerMonthDB = new TrackerDB(this,nYear);
				m_strSelectYearMonth = StrDateID;
				Cursor c = trackerMonthDB.queryMonth(StrDateID);
				if(c != null)
				{
					bOk = true;
					c.moveToFirst();
					MonthData monthData;
					TrackTable trackTable = new TrackTable();
					for(int i=0;i<c.getCount();i++)
					{
						monthData = new MonthData();
						monthData.Date_ID = c.getString(trackTable.TRACK_DB_DATE_ID);
						monthData.Total_Distance = c.getDouble(trackTable.TRACK_DB_TOTAL_DISTANCE);
						monthData.Track_name = c.getString(trackTable.TRACK_DB_TRACK_NAME);
						m_ListViewData.add(monthData);
						c.moveToNext();
					}
					c.close(); 
				}
			   trackerMonthDB.close();
			}
		}
		else
		{
			m_trackerDB = null;			
		}
		return bOk;
	}	
	
	/**
	 * Asks the day view to refresh its whole list without naming a point; used after lookup
	 * results arrive.
	 */
	private void sendDayView()
	{
	  if(IsSelectView(DayTrackerTabs.TRACK_DAYVIEW))
	  {		
			Intent intent = new Intent();
		    intent.setAction(DAYTRACKER_DAYVIEW);
		    intent.putExtra("command", DAYVIEW_UPDATE);
			sendBroadcast(intent);
			if(m_bLogFile)	LogFile.writeToFile("DayTrackerService->sendDayView");							
	  }		
	}

	/**
	 * Handles a manual mark at the latest fix; nothing happens before the first fix. The distance
	 * from the base is counted and the base moves here. checkingPoint then decides what to do: 0
	 * appends a new check point, 1 promotes the last point at this spot, and 2 means it is already
	 * a check point, so a toast is shown.
	 */
	private synchronized void addMark()
	{
		if(m_dCurrentLatitude != 0 && m_dCurrentLongitude != 0)
		{
			double dMoveDistance = 0;
			dMoveDistance = getTwoPointMoveDistance(m_dCurrentLatitude,m_dCurrentLongitude,
					m_dBasePointLatitude,m_dBasePointLongitude);
			setTotalDistance(dMoveDistance);			
			setBasePoint(m_dCurrentLatitude,m_dCurrentLongitude,m_lCurrentUTC);
			int nLastPointIndex = 0;
			boolean bIsOk = false;
			boolean bAddMark = true;
			if(m_TodayTrackList.size() > 0)
			{
				nLastPointIndex = m_TodayTrackList.size() -1 ;
				int nCheckingPoint = checkingPoint(true,nLastPointIndex, m_dCurrentLatitude, m_dCurrentLongitude,true);
				if(nCheckingPoint == 0)
				{
					bIsOk = addCheckPointList(m_dCurrentLatitude,m_dCurrentLongitude,m_lCurrentUTC);
					nLastPointIndex++;
				}
				else if(nCheckingPoint == 1)
				{
					DayClassTable dayTable;
					dayTable = getTodayTrackList(nLastPointIndex);
					dayTable.setPointType(dayTable.CHECK_POINT);
					dayTable = setTimeStamp(dayTable,Long.valueOf(dayTable.getFieldValue(dayTable.DAY_DB_TIME)));	
					DownloadTodayList.add(nLastPointIndex);
					setTodayTrackList(nLastPointIndex, dayTable);
					bIsOk = true;		
				}
				else if(nCheckingPoint == 2)
				{
					Toast.makeText(this,R.string.error_add_mark,
							Toast.LENGTH_LONG).show();
					bAddMark = false;
				}
			}
			else
			{
				bIsOk = addCheckPointList(m_dCurrentLatitude, m_dCurrentLongitude,m_lCurrentUTC);
			}
			if(bAddMark == true && bIsOk == true)
			{
				setSaveMode(false);
				if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->onLocationChanged() (" + 
						m_dCurrentLatitude + "," + m_dCurrentLongitude + ") utc:" + m_lCurrentUTC + " Add  Check Point ");					
				m_nLastCheckPointIndex = nLastPointIndex;
				DayClassTable dayTable = null;
				dayTable = getTodayTrackList(m_nLastCheckPointIndex);
				m_nCalculateTime = 0;
				// The flag is raised only for the broadcast and cleared right after, so
				// newCheckPoint will not promote this point a second time.
				m_bNewCheckPoint = true;
				sendDayView(nLastPointIndex);
				m_bNewCheckPoint = false;
				sendMapView(MAPVIEW_COMMAND_CHECKPOINT_UPDATE_DATA, nLastPointIndex);
			}	
			// Starts the worker even if the mark was refused, so any earlier queued lookups still
			// run.
			OpenDownloadThread();
		}
	}	

	/**
	 * Compares the point at index with the given coordinates by exact double equality; a different
	 * spot returns 0. With checkingCheckPoint true, an event point on the last index defers to the
	 * previous point with bLastPoint false. On that deferred call an event gives 0, a check point
	 * gives 2 and anything else gives 1. With checkingCheckPoint false, an event gives 3 and a
	 * check point on the last index defers to the previous one.
	 */
	public int checkingPoint(boolean checkingCheckPoint,int index,double dLatitude,double dLongitude,boolean bLastPoint)
	{
			DayClassTable dayTable;
			int bAddMark = 0;
			dayTable = getTodayTrackList(index);
			if(Double.valueOf(dayTable.getFieldValue(dayTable.DAY_DB_LATITUDE)) == dLatitude &&
					Double.valueOf(dayTable.getFieldValue(dayTable.DAY_DB_LONGITUDE)) == dLongitude)
			{

				if(Integer.valueOf(dayTable.getFieldValue(dayTable.DAY_DB_POINT_TYPE)) == dayTable.EVENT_POINT)
				{
					if(checkingCheckPoint == true )
					{
						if(bLastPoint == true)
						{
							if(index - 1 >= 0)
							{
								bAddMark = checkingPoint(checkingCheckPoint,index - 1, dLatitude, dLongitude,false);
							}	
						}
					}
					else
						bAddMark = 3;					
				}
				else
				{
					if(Integer.valueOf(dayTable.getFieldValue(dayTable.DAY_DB_POINT_TYPE)) == dayTable.CHECK_POINT)
					{
							if(checkingCheckPoint == false)
							{
								if(bLastPoint == true)
								{
									if(index - 1 >= 0)
									{
										bAddMark = checkingPoint(checkingCheckPoint,index - 1, dLatitude, dLongitude,false);
									}	
								}		
									
							}
							else				
								bAddMark = 2;											
					}
					else
						bAddMark = 1;					
				}
			}
		return bAddMark;
	}

	/**
	 * True only when the tabs activity exists and reports the given tab as selected.
	 */
	private boolean IsSelectView(int nView)
	{
		boolean bSelectView = false;
		if(DayTrackerTabs.getInstance() != null)
				if(DayTrackerTabs.getInstance().getSelectView() == nView)
						bSelectView = true;			
		return bSelectView;
	}
	/**
	 * Forwards map updates only while the map tab is selected and the day view instance exists.
	 * Check point data adds a point, MY_LOCATION selects today and refreshes point info, residence
	 * and distance commands update those values, and INFO_UPDATE_DATA becomes a broadcast. Other
	 * commands are ignored.
	 */
	public void sendMapView(int command,int index)
	{
		if(IsSelectView(DayTrackerTabs.TRACK_MAPVIEW))
		{	
		    if(TrackDayView.getInstance() != null)
		    {
				if(command == MAPVIEW_COMMAND_CHECKPOINT_UPDATE_DATA)
				{	
		    		TrackMapView.getInstance().AddPoint(index);
				}
				else if(command == MAPVIEW_COMMAND_MY_LOCATION)
				{
					if(TrackDayView.getInstance() != null)
							TrackDayView.getInstance().SelectToday();
		    		TrackMapView.getInstance().ModifyPointInfo();
				}
				else if(command == MAPVIEW_COMMAND_RESIDENCE_TIME)
				{
					TrackMapView.getInstance().UpdateResidenceTime();
				}
				else if(command == MAPVIEW_COMMAND_DISTANCE)
				{
					if(TrackDayView.getInstance() != null)
						if(TrackDayView.getInstance().IsTodayList() == true)
					    TrackMapView.getInstance().UpdateDistance(m_dTotalDistance);									
				}				
				else if(command == MAPVIEW_COMMAND_INFO_UPDATE_DATA)
				{
					sendMapView();
				}
		    }
		}
	}
	
	private void sendMapView()
	{
		
		Intent intent = new Intent();
	    intent.setAction(DAYTRACKER_MAPVIEW);
	    intent.putExtra("command", MAPVIEW_COMMAND_INFO_UPDATE_DATA);
		sendBroadcast(intent);	
	}	
	
	/**
	 * Tracks whether external storage is present. When it returns after being missing, the
	 * database is reopened and the day's data reloaded with counters reset. When it is gone, the
	 * database is closed and dropped.
	 */
	public synchronized boolean IsExistDB()
	{
		if(Utility.isSDCardPresent() == true)
		{
			if(m_bDBExist == false)
			{
				OpenTrackerDB();
	  			m_nCalculateTime = 0;	
	    		m_lBasePointUTC = 0;		
	    		m_nSaveDBIndex = 0;
				getTrackerDBData();	
				if(m_bLogFile)	LogFile.writeToFile("-------------------- DB open -----------------------");				
			}
			m_bDBExist = true;
		}
		else
		{
			m_bDBExist = false;
			if(m_trackerDB != null)
			{
				try
				{
					m_trackerDB.close();
					m_trackerDB = null;			
				}
				catch(Exception e)
				{}
				if(m_bLogFile)	LogFile.writeToFile("-------------------- DB close -----------------------");				
			}
		}
		return m_bDBExist;
	}

	/**
	 * Runs on every alarm tick and on time zone changes, comparing the current day key with the
	 * stored one. On a change with points present, it flushes them under the old key and clears
	 * the lists. It then creates the new day's track row and reloads any stored rows. Finally it
	 * resets counters and seeds the new day with a check point at the last position of the old
	 * day, stamped with the current time.
	 */
	private synchronized void IsChangeTrack()
	{
        Calendar c = Calendar.getInstance(); 
        DateFormat timestampFormatData = new SimpleDateFormat("yyyyMMdd zzz");
        String strCurrentDate = timestampFormatData.format(c.getTime());
	    if(strCurrentDate.equals(m_strDateID) == false)
	    {			    		
	    		if(m_bLogFile)		LogFile.writeToFile("-------------------- 換 Tracker -----------------------");	
	    		m_strDateID = strCurrentDate;
				if(IsSelectView(DayTrackerTabs.TRACK_DAYVIEW))
					TrackDayView.getInstance().SelectToday();	    		
				if(m_TodayTrackList.size() != 0)
				{
					if(m_bLogFile)		LogFile.writeToFile("-------------------- 換 Tracker 取值-----------------------");					
					DayClassTable dayTable = getTodayTrackList(m_TodayTrackList.size() - 1);
					Calendar calendar = Calendar.getInstance(); 
					long lBasePointUTC = calendar.getTimeInMillis();					
					// The old day's own key is restored just for insertDB, so its pending points
					// are saved under the day they belong to.
					m_strDateID = dayTable.getFieldValue(dayTable.DAY_DB_DATE_ID);
					insertDB();
					DownloadTodayList.clear();
					m_TodayTrackList.clear();
			        m_strDateID = strCurrentDate;
					if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->時區 " + m_strDateID);										
					TrackTable trackTable = new TrackTable();
					TrackinsertDB(trackTable);
					m_dCurrentLatitude = Double.valueOf(dayTable.getFieldValue(dayTable.DAY_DB_LATITUDE));
					m_dCurrentLongitude = Double.valueOf(dayTable.getFieldValue(dayTable.DAY_DB_LONGITUDE));
					m_lCurrentUTC = lBasePointUTC;					
					if(IsExistDB() == true)
							getDBData();
					m_nCalculateTime = 0;
					m_nSaveDBIndex = 0;
					m_nLastCheckPointIndex = 0;
					m_dTotalDistance = 0;
					if(IsSelectView(DayTrackerTabs.TRACK_DAYVIEW))
						TrackDayView.getInstance().SelectToday();	    		
			    	sendMapView(MAPVIEW_COMMAND_MY_LOCATION, m_nLastCheckPointIndex);
			    	setBasePoint(m_dCurrentLatitude,m_dCurrentLongitude,m_lCurrentUTC);
					addCheckPointList(m_dCurrentLatitude,m_dCurrentLongitude,m_lCurrentUTC);
					m_nLastCheckPointIndex = m_TodayTrackList.size() -1;
					m_bNewCheckPoint = false;
				}
				else
					TrackinsertDB(new TrackTable());
	    }		    	
	}
	
	/**
	 * Maps "0" to the GPS provider and any other value to the network provider. Updates are
	 * removed only when the choice actually changes.
	 */
	public void setProvider(String strProvider)
	{
		if(m_strProviderIndex.equals(strProvider) == false)
		{
			if(mLocationManager != null)
				mLocationManager.removeUpdates(this);
			if(strProvider.equals(SELECT_GPS_PROVIDER))//GPS
				m_strProvider = LocationManager.GPS_PROVIDER;
			else				
				m_strProvider = LocationManager.NETWORK_PROVIDER;
			m_strProviderIndex = strProvider;
		}
	}
	
	/**
	 * Stops updates and clears the listener flag, so the next tick requests again.
	 */
	private void removeLocation()
	{
			if(m_bLogFile)		LogFile.writeToFile("--------------------LocationChangeTimer->removeLocation() on-----------------------");
			if(mLocationManager != null)
				mLocationManager.removeUpdates(this);	
			m_bLocationListener = false;
			if(m_bLogFile)		LogFile.writeToFile("--------------------LocationChangeTimer->removeLocation() off-----------------------");		
	}	
	
	/**
	 * Inserts dashes after the year and month, turning "yyyyMMdd zzz" into "yyyy-MM-dd zzz".
	 * Strings of six characters or fewer give null.
	 */
	public String DateFormat(String strDate)
	{
		String strValue = null;
		if(strDate.length() > 6)
		{
			strValue = strDate.substring(0,4) + "-" + strDate.substring(4,6) + 
					"-" + strDate.substring(6,strDate.length());			
		}
		return strValue;
	}

	private void setSaveMode(boolean bSaveMode)
	{	
		m_bSaveMode = bSaveMode;
		if(m_bSaveMode == true)
		{
			if(m_bLogFile)		LogFile.writeToFile("--------------------DayTrackerService->setSaveMode() 省電模式-----------------------");			
		}
		else
		{
			if(m_bLogFile)		LogFile.writeToFile("--------------------DayTrackerService->setSaveMode() 一般模式-----------------------");			
		}
	}

	/**
	 * Called on each alarm tick. With no request pending, it requests a fix: on every tick
	 * normally, or every third tick in save mode. With a request still pending, no fix came during
	 * the last minute, so it gives up and advances the provider state machine.
	 */
	private void LocationListener()
	{
        if(m_bStopLocationListenerthread == false)
        {
			if(m_bLocationListener == false)
			{
				if(m_bSaveMode)
				{
					m_nSaveTimerCount++;
					if(m_nSaveTimerCount >= 3)
					{
						m_nSaveTimerCount = 0;
						requestLocation();
						if(m_bLogFile)		LogFile.writeToFile("--------------------LocationChangeThread->requestLocation()-----------------------");
					}					
				}
				else
				{
					requestLocation();
					if(m_bLogFile)		LogFile.writeToFile("--------------------LocationChangeThread->requestLocation()-----------------------");					
				}
			}		
			else
			{
				removeLocation();
				if(m_bLogFile)		LogFile.writeToFile("--------------------LocationChangeThread->removeLocation() -----------------------");
				GPS_NetworkInteractive();
			}
        }
        else
        {
        	if(m_bLogFile)		LogFile.writeToFile("--------------------------------Error LocationChangeThread stop------- -----------------------");
        }
	}
	
	/**
	 * Shows a notification with the time stamp of the current residence point only while the tabs
	 * activity is not running. When the activity exists it cancels the notification instead.
	 */
	public void onShowNotify()
	{
		if(DayTrackerTabs.getInstance() == null)
		{
			if(m_bLogFile)		LogFile.writeToFile("--------------------DayTrackerService->onShowNotify()-----------------------");
			int icon = R.drawable.icon;        // 通知圖示 	    
			long when = System.currentTimeMillis();         // 通知時間
			DayClassTable dayTable;
			if(m_TodayTrackList.size() > m_nLastCheckPointIndex)		
			{
				dayTable = getTodayTrackList(m_nLastCheckPointIndex);			
				String strTimeStamp =
						dayTable.getFieldValue(dayTable.DAY_DB_TIME_STAMP);
				CharSequence tickerText = getString(R.string.app_name);  // 顯示訊息
				Context context = getApplicationContext();                      // 應用程式內容
				CharSequence contentTitle = getString(R.string.notify_message_title);  // 訊息標題
				CharSequence contentText = strTimeStamp;                   // 訊息內容
				Intent notificationIntent = new Intent(this, DayTrackerTabs.class);
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
				final Notification notification = new Notification(icon, tickerText, when);  
				// 四個參數分別為(應用程式內容, 訊息標題, 訊息內容, 點下訊息後要開啟的Intent) 
				notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
				m_NM.notify(m_NotifyID, notification);				
			}
			else
			{
				if(m_bLogFile)		LogFile.writeToFile("--------------------DayTrackerService->onShowNotify()-----------------------ERROR");
			}
		}
		else
		{
			if(m_bLogFile)		LogFile.writeToFile("--------------------DayTrackerService->onShowNotify() cancel-----------------------");			
			m_NM.cancel(m_NotifyID);  //關閉通知
		}
	}	
	
    /**
     * Schedules the "AlarmClock" broadcast 2 seconds from now and then every 60 seconds, waking
     * the device. The stop method builds an identical PendingIntent (same action, request code 0)
     * so it can cancel this one.
     */
    private void StartRepeatingListener()
    {
            Intent intent = new Intent();
            intent.setAction("AlarmClock");
            PendingIntent sender = PendingIntent.getBroadcast(this,0,intent,0);	
            long firstTime = SystemClock.elapsedRealtime()+2000;
            AlarmManager am=(AlarmManager)getSystemService(Context.ALARM_SERVICE);
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime,1 * 60000, sender);
    }
    
    private void StopRepeatingListener()
    {
        Intent intent = new Intent();
        intent.setAction("AlarmClock");
        PendingIntent sender = PendingIntent.getBroadcast(this,0,intent,0);
        AlarmManager am=(AlarmManager)getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);            	
    }
	
    private BroadcastReceiver myReceiver = new MyBroadcastReceiver();   

	/**
	 * Dispatches the broadcasts registered in onCreate: connectivity changes retry downloads,
	 * alarm ticks drive tracking, time zone changes may start a new day, and service commands come
	 * from the UI.
	 */
	@SuppressWarnings("deprecation")
    class MyBroadcastReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String strTitle = "";
			if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
			{
				strTitle	= " CONNECTIVITY_ACTION";
				sendTabs(DayTrackerService.this, DayTrackerTabs.DAYTRACKERTABS_COMMAND_LOAD_ADVERTISING);
				OpenDownloadThread();
			}
			else if(intent.getAction().equals("AlarmClock"))
			{
				strTitle	= "AlarmClock";	
				if(m_bDBExist == false)
					  IsExistDB();
				// The day change is checked before the listener toggles, so a fix handled
				// afterwards is filed under the new day.
				IsChangeTrack();
				LocationListener();
				m_nMinuteCount++;
				// Every fifth tick, about five minutes, flushes new points to the database.
				if(m_nMinuteCount == 5) 
				{
					insertDB();				    								  
					m_nMinuteCount = 0;
				}
				// Residence grows by one tick whether or not a fix arrived.
				m_nCalculateTime += 60;
				// More than 600 seconds since the last fix switches to save mode, reducing
				// requests to every third tick.
				if((getSystemUtc() / 1000) - (m_lLastPointTime / 1000) > 600 )
				{	
					setSaveMode(true);
				}
			}
			else if(intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED))
			{
				strTitle	= "ACTION_TIMEZONE_CHANGED";				
				IsChangeTrack();
			}
			else if(intent.getAction().equals(DAYTRACKER_SERVICE))
			{
				int nCommand = intent.getIntExtra("command", DAYTRACKERSERVICE_COMMAND_ERROR);
				strTitle	= " 錯誤訊息";
				if(nCommand == DAYTRACKERSERVICE_COMMAND_SETTING)
				{
					getRestorePrefs();
					strTitle	= " 取得偏好設定";
				}				
				else if(nCommand == DAYTRACKERSERVICE_COMMAND_DOWNLOAD)
				{
					strTitle	= " Download";					
					OpenDownloadThread();					
				}
				else if(nCommand == DAYTRACKERSERVICE_COMMAND_ADD_POINT)
				{
					strTitle	= " Add Mark";		
					addMark();	
				}
			}
			if(m_bLogFile)		LogFile.writeToFile("DayTrackerService->BroadcastReceiver() getAction:" + intent.getAction().toString() + " 動作:" + strTitle );
		}
    }	
	
	/**
	 * Returns the current time zone name, appended to legacy date ids in AgainCreateDB.
	 */
	public String getGMT()
	{
		DateFormat timestampFormatData = new SimpleDateFormat("zzz");
		Calendar calendar = Calendar.getInstance(); 
		return timestampFormatData.format(calendar.getTime());
	}
	
	/**
	 * True when the per-year file tracker_<year>.db exists in the app's folder on external
	 * storage.
	 */
	public boolean InspectionFile(int nYear)
	{
		boolean bOk;
		File dirFile;		
		String DBPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getString(R.string.db_name);
		DBPath += "/tracker_" + nYear + ".db";
		dirFile = new File(DBPath);
		bOk = dirFile.exists();
		return bOk;
	}

	/**
	 * Stops current updates, stores the GPS preference and re-enters the GPS state, so the next
	 * request uses the new provider.
	 */
	private void setSettingProvider(boolean bGPSProvider)
	{
		removeLocation();
		m_bGPSProvider = bGPSProvider;
		setProviderState(PROVIDER_STATE_GPS);		
	}
	
	/**
	 * Sets the provider for the next request and zeroes the miss counter. Only the GPS state with
	 * GPS enabled in preferences uses the GPS provider; every other case uses the network
	 * provider.
	 */
	private void setProviderState(int mode)
	{
		m_strProvider = LocationManager.NETWORK_PROVIDER;
		m_nMissCount = 0;
		if(mode == PROVIDER_STATE_FIRST_NETWORK)
		{
				m_nProviderState = PROVIDER_STATE_FIRST_NETWORK;				
		}
		else if(mode == PROVIDER_STATE_GPS)
		{
			if(m_bGPSProvider == true)
				m_strProvider = LocationManager.GPS_PROVIDER;
			m_nProviderState = PROVIDER_STATE_GPS;			
		}
		else if(mode == PROVIDER_STATE_NETWORK)
		{
			m_nProviderState = PROVIDER_STATE_NETWORK;						
		}
		if(m_bLogFile)		LogFile.writeToFile("--------------------DayTrackerService->setProviderState  m_strProvider: " + 
															m_strProvider+ "-----------------------");		
	}
	
	/**
	 * Called when a tick finds no fix. FIRST_NETWORK seeds from last-known fixes and moves to GPS.
	 * In GPS, the second consecutive miss switches to network and requests at once. NETWORK
	 * returns to GPS on its next miss. For example, with GPS selected, two silent ticks lead to a
	 * network request.
	 */
	private void GPS_NetworkInteractive()
	{
		switch(m_nProviderState)
		{
			case PROVIDER_STATE_FIRST_NETWORK:
				getFirstPoint();				
				setProviderState(PROVIDER_STATE_GPS);
				break;				
			case PROVIDER_STATE_GPS:
				m_nMissCount++;	
				if(m_bLogFile)		LogFile.writeToFile("--------------------DayTrackerService->GPS_NetworkInteractive  m_nMissCount: " + 
						 											m_nMissCount+ "-----------------------");					
				if(m_nMissCount >= 2)
				{
					setProviderState(PROVIDER_STATE_NETWORK);
					requestLocation();			
				}		
				break;								
			case PROVIDER_STATE_NETWORK:				
				setProviderState(PROVIDER_STATE_GPS);
				break;
				default:				
					break;
		}
	}	

	/**
	 * Only logs whether the active connection is Wi-Fi, mobile or unknown.
	 */
	public void get_network(Context context)
	{
			String network_type = "UNKNOWN";
			ConnectivityManager manager = (ConnectivityManager) 
			context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo active_network = manager.getActiveNetworkInfo();
	
			if (active_network != null && active_network.isConnectedOrConnecting())
			{
					if (active_network.getType() == ConnectivityManager.TYPE_WIFI)
							network_type = "WIFI";
					else if (active_network.getType() == ConnectivityManager.TYPE_MOBILE) 
						network_type = "MOBILE";
			}		
			if(m_bLogFile)		LogFile.writeToFile("------------------------Service->get_network()  " + network_type   + "--------------------------");			
	}
	
	private void getLastPointTime()
	{
		m_lLastPointTime = getSystemUtc();
	}
	
	private long getSystemUtc()
	{
		Calendar calendar = Calendar.getInstance(); 
		return calendar.getTimeInMillis();		
	}
	
	/**
	 * Appends only points that pass Utility.isValidLocation; callers check the result before
	 * queueing or notifying.
	 */
	public synchronized boolean AddToTodayTrackList(DayClassTable dayTable)
	{
		boolean bIsOk = false;
		if(Utility.isValidLocation(dayTable) == true)
		{
			m_TodayTrackList.add(dayTable);
			bIsOk = true;
		}
		return bIsOk;		
	}
	
	/**
	 * Broadcasts a command to the tabs activity only while it exists.
	 */
	public void sendTabs(Context context,int command)
	{
		if(DayTrackerTabs.getInstance() != null)
		{
			Intent intent = new Intent();
		    intent.setAction("DayTracker_Tabs");
		    intent.putExtra("command", command);
		    context.sendBroadcast(intent);
			if(m_bLogFile)	LogFile.writeToFile("DayTrackerService->sendTabs:" + command);							
		}
	}
	
	/**
	 * When the open database fails CheckSQLite, it creates the file for the current key's year and
	 * initialises it. It returns false if the database is still not valid or no database object
	 * exists, and true when it was already valid.
	 */
	public boolean OpenMyDatabase()
	{
		boolean bIsOk = true;
		if (m_trackerDB != null)
		{
			if (m_trackerDB.CheckSQLite() == false)
			{
				m_trackerDB.createTrackerDB(this,Integer.valueOf(m_strDateID.substring(0,4)));
				if(m_trackerDB.CheckSQLite() == true)
					m_trackerDB.initTrackerDB();
				if(m_trackerDB.CheckSQLite() == true)		bIsOk = true;
				else
					bIsOk = false;					
			}
		}
		else
		{
			bIsOk = false;
			if(m_bLogFile)		LogFile.writeToFile("------------------------Service->OpenMyDatabase()  m_trackerDB = null");			
		}		
		return bIsOk;
	}
}
