/*
 * A tab screen that hosts four track views (day, map, list, month) in a TabHost whose own tab
 * strip is hidden, so image buttons switch between them. onCreate reads the stored preferences. It
 * either shows the first-run prompt or starts DayTrackerService and checks GPS, network and Google
 * Maps, then builds the tabs, registers a receiver for the "DayTracker_Tabs" action and starts
 * loading an ad. Other components steer it through that broadcast's "command" extra and through
 * the static instance. It sends its own broadcasts to the views and the service for refreshing
 * today, map mode, my location and adding marks. onDestroy unregisters the receiver, destroys the
 * ad view and writes pending data through the service.
 */
package com.lannozo.android.daytracker;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.Toast;

import com.lannozo.android.daytracker.library.UncaughtExceptionHandler;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * The five image buttons report to onClick through View.OnClickListener, and the ad view reports
 * to the AdListener callbacks, which keep m_nAdState current.
 */
public class DayTrackerTabs extends TabActivity implements View.OnClickListener, AdListener {
	// ==========================================================
	// Menu
	private final int MENU_STOP_SERVICE = Menu.FIRST;
	private final int MENU_START_SERVICE = Menu.FIRST + 1;
	private final int MENU_SETTING = Menu.FIRST + 2;
	private final int MENU_ABOUT = Menu.FIRST + 3;
	private final int MENU_TEST_PANEL = Menu.FIRST + 4;
	private final int MENU_EDIT_FAVORITES = Menu.FIRST + 5;
	private final int MENU_TEST_SETTING = Menu.FIRST + 6;

	// ContextMenu
	private final int BUTTON_MENU_ADD_MARK = 8;
	private final int BUTTON_MENU_ADD_EVENT = 9;
	private final int BUTTON_MENU_TODAY = 10;
	private final int BUTTON_MENU_MY_LOCATION = 11;
	private final int BUTTON_MENU_MAP_MODE_SWITCH = 12;

	/**
	 * Menu.FIRST is 1, so the options ids run from 1 to 7 and 8 to 13 stay clear of them; that
	 * lets this id be added to the options menu and handled in the same switch without clashing.
	 */
	private final int BUTTON_MENU_MEMORY_INFO = 13;

	// Dialog
	private final int SHOW_DIALOG_ABOUT = 0;
	/**
	 * Modes for ShowInfoDialog: ABOUT, PROVIDER_GPS, PROVIDER_NETWORK, CHECK_GOOGLE_MAP and
	 * MYDATABASE get a single OK button, while NOT_OPEN_GPS_NETWORK and FIRST_RUN_PROMPT get two
	 * buttons.
	 */
	private final int SHOW_DIALOG_NOT_OPEN_GPS_NETWORK = 1;
	private final int SHOW_DIALOG_FIRST_RUN_PROMPT = 2;
	public final int SHOW_DIALOG_PROVIDER_GPS_PROMPT = 3;
	public final int SHOW_DIALOG_PROVIDER_NETWORK_PROMPT = 4;
	public final int SHOW_DIALOG_CHECK_GOOGLE_MAP = 5;
	public final int SHOW_DIALOG_MYDATABASE= 6;

	// =======================================================================================
	// Prefs
	private final String ServiceClassName = "com.lannozo.android.daytracker.DayTrackerService";
	/**
	 * Preference file that holds the keys "First run prompt", "Stop_Recording" and
	 * "check_goole_map" read in onCreate, onResume and setGoogleMapStatus.
	 */
	private final String PREF = "DayTracker_PREF";
	// =======================================================================================
	// Broadcast
	public final static String DAYTRACKER_TABS = "DayTracker_Tabs";
	/**
	 * Values of the "command" int extra on a DAYTRACKER_TABS broadcast; a broadcast without the
	 * extra reads as 0 and so acts as JUMP_DAYVIEW.
	 */
	public final static int DAYTRACKERTABS_COMMAND_JUMP_DAYVIEW = 0;
	public final static int DAYTRACKERTABS_COMMAND_UPDATE = 1;
	public final static int DAYTRACKERTABS_COMMAND_JUMP_MAPVIEW = 2;
	public final static int DAYTRACKERTABS_COMMAND_LOAD_ADVERTISING = 3;

	/**
	 * Extra key used in both directions: onEvent sends the time stamp under it and
	 * onActivityResult reads the event text back under it.
	 */
	public final static String DAYTRACKERTABS_ADD_EVENT = "Add Event";

	// =======================================================================================
	public final static int TRACK_DAYVIEW = 0;
	/**
	 * Tab indexes; they must match the order of the addTab calls in onCreate (day, map, list,
	 * month), because setCurrentTab passes them straight to the TabHost.
	 */
	public final static int TRACK_MAPVIEW = 1;
	public final static int TRACK_LISTVIEW = 2;
	public final static int TRACK_MONTHVIEW = 3;

	/**
	 * Request code passed by onEvent and matched in onActivityResult.
	 */
	private final int RESULT_ADD_EVENT = 0;

	// =======================================================================================
	private int m_currentTab = 0;

	/**
	 * When true, the add-mark and add-event items are left out of the context menu; onResume
	 * reloads it from the preferences.
	 */
	private boolean m_bStopRecording;

	/**
	 * Becomes 1 and is persisted once the user accepts the first-run dialog; onCreate and onResume
	 * start the service only when it is 1, and openAlertDialogTwoBtn picks its button labels from
	 * it.
	 */
	private int m_nFirstRunPrompt = 0; // 尚未詢問過
	/**
	 * Holds an AdState value; loadAdvertising refuses to start a request while it is LOADING.
	 */
	private int m_nAdState = 0;

	/**
	 * When true, onCreateOptionsMenu also adds the test-panel and memory-info items.
	 */
	public boolean bTest = false;

	/**
	 * Toggled by the map-mode context item and sent to the map view as the "MapMode" extra.
	 */
	private boolean m_bMapMode = false;

	private final int MAP_UNKNOWN = 0;
	private final int MAP_OK = 1;
	private final int MAP_NO = 2;
	/**
	 * One of MAP_UNKNOWN, MAP_OK or MAP_NO, persisted under "check_goole_map"; only MAP_OK lets
	 * the map tab open, and it stays MAP_UNKNOWN until setGoogleMapStatus runs.
	 */
	private int m_nCheckGoogleMap = 0;

	private AdView mAdView;
	private AdRequest mAdRequest;
	/**
	 * While true, the ad view is made visible on each tab switch and hidden only on the month tab.
	 */
	public static boolean bAd = true;
	private ImageButton m_btnDay;
	private ImageButton m_btnList;
	private ImageButton m_btnMap;
	private ImageButton m_btnMonth;
	private ImageButton m_btnMore;

	/**
	 * Button of the tab being shown; it is kept disabled so pressing it again does nothing, and
	 * onClick disables it again after re-enabling all four.
	 */
	private ImageButton SelectButtonView = null;

	private AlertDialog alertDialog = null;
	/**
	 * Set again on every ShowInfoDialog call to choose between the one-button and two-button
	 * dialogs.
	 */
	private boolean m_bOneButton;
	// =======================================================================================
	// // Broadcast Receiver //
	private BroadcastReceiver myReceiver = new broadcastReceiver();

	/**
	 * The two jump commands switch the tab and leave the button states the same as a click would.
	 * UPDATE reloads today's data in the current view. LOAD_ADVERTISING asks for a new ad.
	 * strTitle is used only for the log line.
	 */
	class broadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String strTitle = "";
			if (intent.getAction().equals(DAYTRACKER_TABS)) {
				int nCommand = intent.getIntExtra("command", 0);
				if (nCommand == DAYTRACKERTABS_COMMAND_JUMP_DAYVIEW) {
					strTitle = "DAYTRACKERTABS_COMMAND_JUMP_DAYVIEW";
					setCurrentTab(TRACK_DAYVIEW);
					setButtonEnableTrue();
					m_btnDay.setEnabled(false);
					SelectButtonView = m_btnDay;
				} else if (nCommand == DAYTRACKERTABS_COMMAND_JUMP_MAPVIEW) {
					// The map tab opens only once Google Maps is known to be installed; MAP_UNKNOWN
					// and MAP_NO both just show the toast.
					if (m_nCheckGoogleMap == MAP_OK) {
						strTitle = "DAYTRACKERTABS_COMMAND_JUMP_MAPVIEW";
						setCurrentTab(TRACK_MAPVIEW);
						setButtonEnableTrue();
						m_btnMap.setEnabled(false);
						SelectButtonView = m_btnMap;
					} else {
						Toast.makeText(DayTrackerTabs.this, R.string.dialog_check_google_map, Toast.LENGTH_LONG).show();
					}
				} else if (nCommand == DAYTRACKERTABS_COMMAND_UPDATE) {
					strTitle = "更新今天資料";
					onToday();
				} else if (nCommand == DAYTRACKERTABS_COMMAND_LOAD_ADVERTISING) {
					strTitle = "廣告";
					// Only a load that never started or that failed is retried, so an ad that is
					// already shown or loading is not requested again.
					if (m_nAdState == AdState.NONE || m_nAdState == AdState.ERROR) {
						loadAdvertising();
					}
				}
			}

			if (DayTrackerService.m_bLogFile) {
				LogFile.writeToFile("DayTrackerTabs->" + "BroadcastReceiver() " + "getAction:"
						+ intent.getAction().toString() + " 動作:" + strTitle);
			}
		}
	}

	// =======================================================================================
	// 單一實例
	public static DayTrackerTabs instance = null;
	/**
	 * Keeps the static instance right when a second activity is created before the first is
	 * destroyed. Example: A is created and instance becomes A. B is created while A is still
	 * there, so the flag becomes false and instance becomes B. When A is destroyed, the flag is
	 * reset to true and instance stays B. When B is destroyed, instance is cleared to null.
	 */
	public static boolean m_bTabsClearInstance = true;

	/**
	 * Returns null before the first onCreate and after the last live activity has been cleared.
	 */
	public static DayTrackerTabs getInstance() {
		return instance;
	}

	private TabHost m_tabHost = null;

	/**
	 * Teardown called from onDestroy before super.onDestroy(). Unregistering the receiver here
	 * pairs with registerReceiver in onCreate. onInsertDB writes today's points through the
	 * service before the activity goes, and the tab index is reset to the day view.
	 */
	private void DayTrackerTabsClear() {
		if (m_bTabsClearInstance) {
			instance = null;
		} else {
			m_bTabsClearInstance = true;
		}

		m_strToday = null;
		// Destroying the ad view ends a request still in flight, so no callback reaches this
		// activity after it is gone.
		mAdView.destroy();
		mAdView = null;
		mAdRequest = null;

		// 註銷廣播接收器
		unregisterReceiver(myReceiver);
		m_tabHost = null;

		onInsertDB();

		mMemoryInfo = null;
		alertDialog = null;

		m_currentTab = TRACK_DAYVIEW;
	}

	/**
	 * NONE is the initial value of m_nAdState, LOADING is set just before loadAd, OK comes from
	 * onReceiveAd and ERROR from onFailedToReceiveAd.
	 */
	public interface AdState {
		int NONE = 0;
		int OK = 1;
		int LOADING = 2;
		int ERROR = -1;
	}

	public int getSelectView() {
		return m_currentTab;
	}

	/**
	 * Does nothing when the tab is already shown, so ad visibility changes only on a real switch.
	 * Example with bAd true: going from day (0) to month (3) sets the ad VISIBLE and then GONE,
	 * and going from month to list (2) makes it VISIBLE again. With bAd false the ad view is left
	 * alone.
	 */
	public void setCurrentTab(int nTab) {
		if (m_currentTab != nTab) {
			m_currentTab = nTab;
			m_tabHost.setCurrentTab(nTab);

			if (bAd)
				mAdView.setVisibility(View.VISIBLE);

			if (nTab == TRACK_MONTHVIEW && bAd)
				mAdView.setVisibility(View.GONE);
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/** 開啟 LOG */
		if (Utility.isLogEnable() == true) {
			DayTrackerService.m_bLogFile = true;
		} else {
			DayTrackerService.m_bLogFile = false;
		}

		// The stored values are read before anything else because they decide below whether to
		// prompt, whether to start the service and whether Google Maps must still be checked.
		SharedPreferences settings = getSharedPreferences(PREF, 0);
		m_nFirstRunPrompt = settings.getInt("First run prompt", 0);
		// Check Stop_Recording
		m_bStopRecording = settings.getBoolean("Stop_Recording", false);
		// check_goole_map
		m_nCheckGoogleMap = settings.getInt("check_goole_map", MAP_UNKNOWN);

		if (DayTrackerService.m_bLogFile) {
			Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));

			LogFile.writeToFile("DayTrackerTabs->" + "onCreate()");
		}

		// The app database is opened only when the service instance exists, its tracker database
		// opens and an SD card is present; if that open then fails, the one-button database dialog
		// is shown.
		if (DayTrackerService.getInstance() != null) {
			if (DayTrackerService.OpenTrackerDB()) {
				if (DayTrackerService.m_trackerDB != null) {
					if (Utility.isSDCardPresent()) {
						if (DayTrackerService.getInstance().OpenMyDatabase() == false) {
							ShowInfoDialog(SHOW_DIALOG_MYDATABASE);
							if (DayTrackerService.m_bLogFile) {
								LogFile
										.writeToFile("------------------------Tabs myDataBase = null------------------------");
							}
						}
					}
				}
			}
		}

		// After the first run, the service is started if it is not running and GPS and network are
		// checked; Google Maps is scanned for only once, while the stored status is still
		// MAP_UNKNOWN. On the first run the dialog's Yes button performs these same steps instead.
		if (m_nFirstRunPrompt == 1) {
			IsOpenService();
			IsOpen_GPS_Network();
			if (m_nCheckGoogleMap == MAP_UNKNOWN) {
				setGoogleMapStatus(settings);
			}

		} else if (m_nFirstRunPrompt == 0) {
			ShowInfoDialog(SHOW_DIALOG_FIRST_RUN_PROMPT);
		}

		// ---------------------------------------------------------------
		setContentView(R.layout.main);

		// Another instance still being set means an earlier activity has not been destroyed yet;
		// the flag tells its DayTrackerTabsClear not to null out this newer instance.
		if (instance != null) {
			m_bTabsClearInstance = false;
			if (DayTrackerService.m_bLogFile) {
				LogFile.writeToFile("DayTrackerTabs->" + "onCreate() instance Error");
			}
		}
		instance = this;

		if (DayTrackerService.getInstance() != null) {
			DayTrackerService.getInstance().onShowNotify();
			DayTrackerService.getInstance().setTitleBar();
		}

		// Do the tabs
		TabHost tabHost = getTabHost();
		m_tabHost = tabHost;

		// The built-in tab strip is hidden; the image buttons wired in findView take its place.
		tabHost.getTabWidget().setVisibility(View.GONE);

		// Each tab hosts its own activity, and the add order fixes the TRACK_* indexes.
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("DayView").setContent(
				new Intent(this, TrackDayView.class)));
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator("MapView").setContent(
				new Intent(this, TrackMapView.class)));
		tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator("ListView").setContent(
				new Intent(this, TrackListView.class)));
		tabHost.addTab(tabHost.newTabSpec("tab4").setIndicator("MonthView").setContent(
				new Intent(this, TrackMonthView.class)));

		// Must run after setContentView so the ids resolve, and before setAdListener below because
		// it assigns mAdView.
		findView();

		// =================================================================
		// 設定廣播接收器
		IntentFilter filterMapView = new IntentFilter();
		filterMapView.addAction(DAYTRACKER_TABS);
		// Receives the DAYTRACKER_TABS commands until DayTrackerTabsClear unregisters it.
		registerReceiver(myReceiver, filterMapView);

		// The ad request carries the last known location when a provider has one; otherwise it is
		// sent without a location.
		mAdRequest = new AdRequest();
		Location location = getCurLocation();
		if (location != null) {
			mAdRequest.setLocation(location);
		}
		mAdView.setAdListener(this);
		loadAdvertising();

		if (DayTrackerService.m_bLogFile) {
			// The memory-info helper is created only when logging is on.
			mMemoryInfo = new CMemoryInfo(this);
			mMemoryInfo.findPackage("com.lannozo.android.daytracker");
		}
	}

	private void findView() {
		m_btnDay = (ImageButton) findViewById(R.id.imageButton_day_view);
		m_btnMap = (ImageButton) findViewById(R.id.imageButton_map_view);
		m_btnList = (ImageButton) findViewById(R.id.imageButton_list_view);
		m_btnMonth = (ImageButton) findViewById(R.id.imageButton_month_view);

		m_btnMore = (ImageButton) findViewById(R.id.imageButton_more);

		m_btnDay.setOnClickListener(this);
		m_btnMap.setOnClickListener(this);
		m_btnList.setOnClickListener(this);
		m_btnMonth.setOnClickListener(this);

		// Look up the AdView as a resource.
		mAdView = (AdView) this.findViewById(R.id.adView);
		if (bAd)
			mAdView.setVisibility(View.VISIBLE);

		// The day tab is shown first (m_currentTab starts at TRACK_DAYVIEW), so its button starts
		// disabled.
		m_btnDay.setEnabled(false);
		SelectButtonView = m_btnDay;

		// The menu is rebuilt each time it opens, so its items follow the current tab and
		// m_bStopRecording. Map tab: my location, add mark and add event (while recording), today,
		// map mode. Day tab: add mark and add event (while recording), today. List and month tabs:
		// today only. m_strToday is two spaces followed by the date in yyyy-MM-dd form, appended
		// to the Today label.
		m_btnMore.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				Calendar c = Calendar.getInstance();
				DateFormat timestampFormatData = new SimpleDateFormat("yyyy-MM-dd");
				m_strToday = "  " + timestampFormatData.format(c.getTime());

				menu.setHeaderIcon(android.R.drawable.ic_menu_more);
				menu.setHeaderTitle(getString(R.string.app_name));

				if (m_currentTab == TRACK_MAPVIEW) {
					menu.add(0, BUTTON_MENU_MY_LOCATION, 0, R.string.button_menu_my_location);
				}
				if (m_currentTab == TRACK_MAPVIEW || m_currentTab == TRACK_DAYVIEW) {
					if (m_bStopRecording == false) {
						menu.add(0, BUTTON_MENU_ADD_MARK, 0, R.string.button_menu_add_mark).setIcon(R.drawable.icon);
						menu.add(0, BUTTON_MENU_ADD_EVENT, 0, R.string.button_menu_add_event).setIcon(R.drawable.icon);
					}
				}

				menu.add(0, BUTTON_MENU_TODAY, 0, getString(R.string.button_menu_taday) + m_strToday).setIcon(
						R.drawable.icon);

				if (m_currentTab == TRACK_MAPVIEW) {
					menu.add(0, BUTTON_MENU_MAP_MODE_SWITCH, 0, R.string.button_menu_map_mode_switch).setIcon(
							R.drawable.icon);
				}
			}
		});
		// A plain click on More reaches onClick, which calls performLongClick so the context menu
		// above opens without a long press.
		m_btnMore.setOnClickListener(this);

	}

	/**
	 * The test items appear only when bTest is set; the test panel item also needs the day tab to
	 * be current and a TrackDayView instance to exist at this point.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (bTest) {
			if (m_currentTab == TRACK_DAYVIEW) {
				if (TrackDayView.getInstance() != null) {
					menu.add(0, MENU_TEST_PANEL, 0, "Test_Panel");
				}
			}
			menu.add(0, BUTTON_MENU_MEMORY_INFO, 0, "Memory Info");
		}
		menu.add(0, MENU_SETTING, 0, R.string.menu_setting);
		menu.add(0, MENU_ABOUT, 0, R.string.menu_about);

		return true;
	}

	/**
	 * Always returns true, whatever the item id.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		Intent intent;
		switch (item.getItemId()) {
		// Today's data is written through onInsertDB before the service is stopped.
		case MENU_STOP_SERVICE:
			// 停止記錄
			onInsertDB();

			intent = new Intent(this, DayTrackerService.class);
			stopService(intent);

			break;
		case MENU_START_SERVICE:
			startService(new Intent(this, DayTrackerService.class));
			break;

		case MENU_SETTING:
			intent = new Intent(this, Setting.class);
			startActivity(intent);
			break;

		case MENU_ABOUT:
			ShowInfoDialog(SHOW_DIALOG_ABOUT);
			break;
		case MENU_TEST_PANEL:
			TrackDayView.getInstance().onTestPanel();
			break;

		case MENU_TEST_SETTING:
			intent = new Intent(this, SetCheckPoint.class);
			startActivity(intent);
			break;

		case MENU_EDIT_FAVORITES:
			intent = new Intent(this, Favorites.class);
			startActivity(intent);
			break;

		case BUTTON_MENU_MEMORY_INFO:
			mMemoryInfo.ShowMemoryInfoDialog();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		checkServiceMenuItem(menu);
		return true;
	}

	/**
	 * Shows exactly one of the stop and start items, depending on whether the service is running;
	 * findItem returns null for an item that was never added, and the null checks skip it.
	 */
	public void checkServiceMenuItem(Menu menu) {
		boolean isServiceOn = new Utility().serviceExists(this, ServiceClassName);

		MenuItem menuItem = menu.findItem(MENU_STOP_SERVICE);
		if (menuItem != null) {
			menuItem.setVisible(isServiceOn);
			menuItem.setEnabled(isServiceOn);
		}

		menuItem = menu.findItem(MENU_START_SERVICE);
		if (menuItem != null) {
			menuItem.setVisible(!isServiceOn);
			menuItem.setEnabled(!isServiceOn);
		}
	}

	/**
	 * Returns null when the package lookup throws NameNotFoundException.
	 */
	private String getVersionName() {
		String s = null;
		PackageInfo pinfo;
		try {
			ComponentName comp = new ComponentName(this, DayTrackerTabs.class);
			pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			s = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return s;
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (DayTrackerService.m_bLogFile) {
			LogFile.writeToFile("  DayTrackerTabs->" + "onResume() ");
		}

		// The service is restarted if it has stopped, and Stop_Recording is read again so the
		// context menu follows the stored value each time the activity resumes.
		if (m_nFirstRunPrompt == 1) {
			IsOpenService();
			getRestorePrefs();

		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (DayTrackerService.m_bLogFile) {
			LogFile.writeToFile("DayTrackerTabs->" + "onStop() ");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (DayTrackerService.m_bLogFile) {
			LogFile.writeToFile("DayTrackerTabs->" + "onStart() ");
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (DayTrackerService.m_bLogFile) {
			LogFile.writeToFile("DayTrackerTabs->" + "onRestart() ");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (DayTrackerService.m_bLogFile) {
			LogFile.writeToFile("DayTrackerTabs->" + "onPause() ");
		}
	}

	private void getRestorePrefs() {
		SharedPreferences settings = getSharedPreferences(PREF, 0);
		m_bStopRecording = settings.getBoolean("Stop_Recording", false);
	}

	/**
	 * Shows the two-button dialog when either GPS or network is off; m_nFirstRunPrompt is 1 by
	 * then, so its buttons read Setting and Skip.
	 */
	private void IsOpen_GPS_Network() {
		Utility utility = new Utility();
		if (utility.IsOpenGPS(this) == false || utility.IsOpenNetwork(this) == false) {
			if (DayTrackerService.m_bLogFile) {
				LogFile.writeToFile("  DayTrackerTabs->" + "IsOpenGPS() false");
			}
			ShowInfoDialog(SHOW_DIALOG_NOT_OPEN_GPS_NETWORK);
		}
	}

	/**
	 * Starts DayTrackerService only when serviceExists reports it is not running.
	 */
	private void IsOpenService() {
		Utility utility = new Utility();
		boolean isServiceOn = utility.serviceExists(this, ServiceClassName);
		if (isServiceOn == false) {
			startService(new Intent(this, DayTrackerService.class));
		}
	}

	@Override
	public void onDestroy() {
		if (DayTrackerService.m_bLogFile) {
			LogFile.writeToFile("  DayTrackerTabs->" + "onDestroy() ");
		}

		DayTrackerTabsClear();

		super.onDestroy();
	}

	/**
	 * All four buttons are enabled first, then the selected one is disabled again. Example: on the
	 * day tab, pressing Map while m_nCheckGoogleMap is not MAP_OK shows a toast and leaves
	 * SelectButtonView on the day button, which is disabled again. Pressing More leaves the
	 * selection unchanged in the same way.
	 */
	@Override
	public void onClick(View v) {
		setButtonEnableTrue();
		if (v == m_btnDay) {
			setCurrentTab(TRACK_DAYVIEW);
			SelectButtonView = m_btnDay;
		} else if (v == m_btnMap) {
			if (m_nCheckGoogleMap == MAP_OK) {
				setCurrentTab(TRACK_MAPVIEW);
				SelectButtonView = m_btnMap;
			} else {
				Toast.makeText(DayTrackerTabs.this, R.string.dialog_check_google_map, Toast.LENGTH_LONG).show();
			}
		} else if (v == m_btnList) {
			setCurrentTab(TRACK_LISTVIEW);
			SelectButtonView = m_btnList;
		} else if (v == m_btnMonth) {
			setCurrentTab(TRACK_MONTHVIEW);
			SelectButtonView = m_btnMonth;
		} else if (v == m_btnMore) {
			m_btnMore.performLongClick();
		}
		if (SelectButtonView != null)
			SelectButtonView.setEnabled(false);
	}

	private void setButtonEnableTrue() {
		m_btnDay.setEnabled(true);
		m_btnMap.setEnabled(true);
		m_btnList.setEnabled(true);
		m_btnMonth.setEnabled(true);
	}

	/**
	 * My location, add mark and add event need a position fix first (checkedlocation). The
	 * map-mode item flips m_bMapMode and broadcasts the new value to the map view.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == BUTTON_MENU_MAP_MODE_SWITCH) {
			if (m_bMapMode == true) {
				m_bMapMode = false;
			} else {
				m_bMapMode = true;
			}
			sendMapViewMode();
		} else if (item.getItemId() == BUTTON_MENU_MY_LOCATION) {
			if (checkedlocation()) {
				sendMapViewMyLocation();
			}
		} else if (item.getItemId() == BUTTON_MENU_TODAY) {
			onToday();

		} else if (item.getItemId() == BUTTON_MENU_ADD_MARK) {
			if (checkedlocation()) {
				SendAddMarkToService(DayTrackerService.DAYTRACKERSERVICE_COMMAND_ADD_POINT);
			}

		} else if (item.getItemId() == BUTTON_MENU_ADD_EVENT) {
			if (checkedlocation()) {
				onEvent();
			}
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * A latitude and longitude of exactly 0.0 both count as no fix; the user gets a toast and the
	 * action is skipped.
	 */
	private boolean checkedlocation() {
		boolean bPresence = true;
		if (DayTrackerService.getLatitude() == 0.0 && DayTrackerService.getLongitude() == 0.0) {
			bPresence = false;
			Toast.makeText(this, R.string.error_location, Toast.LENGTH_LONG).show();
		}
		return bPresence;
	}

	private void onEvent() {
		DayClassTable dayTable = new DayClassTable();
		dayTable = DayTrackerService.setTimeStamp(dayTable, DayTrackerService.getCurrentUTC());

		Intent intent = new Intent();
		intent.setClass(DayTrackerTabs.this, EditPointDialog.class);
		intent.putExtra("command", DayTrackerService.DAYTRACKERSERVICE_COMMAND_ADD_POINT);

		// EditPointDialog gets the add command and the time stamp of a table stamped with the current UTC
		// time. It returns the event text under the same key.
		intent.putExtra(DAYTRACKERTABS_ADD_EVENT, dayTable.getFieldValue(dayTable.DAY_DB_TIME_STAMP));
		startActivityForResult(intent, RESULT_ADD_EVENT);
	}

	private String m_strToday;

	/**
	 * nLastPointIndex is the index of today's last point; for example, 5 points give index 4. A
	 * checkingPoint result of 0 adds a new event point and moves the index up by one to it. A
	 * result of 1 turns the last point into an event in place, re-stamped from its own
	 * DAY_DB_TIME. A result of 3 is rejected with a toast. Any other result adds nothing but still
	 * refreshes the views.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RESULT_ADD_EVENT && resultCode == RESULT_OK) {
			Bundle recd = data.getExtras();
			String strEvent = recd.getString(DAYTRACKERTABS_ADD_EVENT);

			int nLastPointIndex = DayTrackerService.m_TodayTrackList.size() - 1;
			boolean bAddEvent = true;
			int nCheckingPoint = DayTrackerService.getInstance().checkingPoint(false, nLastPointIndex,
					DayTrackerService.getLatitude(), DayTrackerService.getLongitude(), true);
			if (nCheckingPoint == 0) {
				AddEventPoint(strEvent);
				nLastPointIndex++;
			} else if (nCheckingPoint == 1) {
				DayClassTable dayTable = DayTrackerService.getInstance().getTodayTrackList(nLastPointIndex);
				dayTable.setPointType(dayTable.EVENT_POINT);
				dayTable = DayTrackerService.setTimeStamp(dayTable, Long.valueOf(dayTable.getFieldValue(dayTable.DAY_DB_TIME)));
				dayTable.setNearbyPlace(strEvent);
				DayTrackerService.getInstance().setTodayTrackList(nLastPointIndex, dayTable);

			} else if (nCheckingPoint == 3) {
				Toast.makeText(DayTrackerTabs.this, R.string.error_add_event, Toast.LENGTH_LONG).show();
				bAddEvent = false;
			}

			if (bAddEvent) {
				// Only the day and map tabs are told about the new event, each through its own
				// path; the list and month views are not notified.
				DayTrackerService.getInstance().OpenDownloadThread();
				if (m_currentTab == TRACK_DAYVIEW) {
					if (TrackDayView.getInstance() != null) {
						TrackDayView.getInstance().AddEvent(nLastPointIndex);
					}
				} else if (m_currentTab == TRACK_MAPVIEW) {
					DayTrackerService.getInstance().sendMapView(DayTrackerService.MAPVIEW_COMMAND_CHECKPOINT_UPDATE_DATA, nLastPointIndex);
				}
			}
		}
	}

	/**
	 * Builds an event point at the service's current position and current UTC time, and adds it to
	 * today's list only while the service instance exists.
	 */
	private void AddEventPoint(String strNearbyPlace) {
		DayClassTable dayTable = new DayClassTable();
		dayTable.setDateID(DayTrackerService.m_strDateID);
		dayTable.setLatitude(String.valueOf(DayTrackerService.getLatitude()));
		dayTable.setLongitude(String.valueOf(DayTrackerService.getLongitude()));
		dayTable.setNearbyPlace(strNearbyPlace);
		dayTable.setPointType(dayTable.EVENT_POINT);

		dayTable.setTime(DayTrackerService.getCurrentUTC());
		dayTable = DayTrackerService.setTimeStamp(dayTable, DayTrackerService.getCurrentUTC());

		if (DayTrackerService.getInstance() != null) {
			DayTrackerService.getInstance().AddToTodayTrackList(dayTable);
		}
	}

	/**
	 * The click date is set to today, with Calendar.MONTH being zero-based hence the +1, and the
	 * current tab's view is asked to select today; an unknown tab index leaves the action empty.
	 */
	private void onToday() {
		// 清除原先按下的日期
		if (TrackDayView.getInstance() != null) {
			TrackDayView.getInstance().ClickDateListClear();
		}

		Calendar calendar = Calendar.getInstance();

		DayTrackerService.setClickDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar
				.get(Calendar.DATE));

		String strAction = "";
		switch (m_currentTab) {
		case TRACK_DAYVIEW:
			strAction = "DayTracker_DayView";
			break;
		case TRACK_MAPVIEW:
			strAction = "DayTracker_MapView";
			break;
		case TRACK_LISTVIEW:
			strAction = "DayTracker_ListView";
			break;
		case TRACK_MONTHVIEW:
			strAction = "DayTracker_MonthView";
			break;
		default:
			break;
		}
		sendRe_update(strAction);
	}

	/**
	 * Sends the command to the service on the "DayTracker_Service" action.
	 */
	private void SendAddMarkToService(int nCommand) {
		Intent intent = new Intent();
		intent.setAction("DayTracker_Service");
		intent.putExtra("command", nCommand);
		sendBroadcast(intent);
	}

	/**
	 * The selected track list is cleared before the view is asked to select today, so its old
	 * selection is dropped.
	 */
	private void sendRe_update(String strAction) {
		DayTrackerService.m_SelectTrackerList.clear();
		Intent intent = new Intent();
		intent.setAction(strAction);
		intent.putExtra("command", DayTrackerService.ALL_VIEW_COMMAND_SELECT_TODAY);
		sendBroadcast(intent);
	}

	private void sendMapViewMode() {
		Intent intent = new Intent();
		intent.setAction("DayTracker_MapView");
		intent.putExtra("command", DayTrackerService.MAPVIEW_COMMAND_MAP_MODE_SWITCH);
		intent.putExtra("MapMode", m_bMapMode);
		sendBroadcast(intent);
	}

	private void sendMapViewMyLocation() {
		Intent intent = new Intent();
		intent.setAction("DayTracker_MapView");
		intent.putExtra("command", DayTrackerService.MAPVIEW_COMMAND_MY_LOCATION);
		sendBroadcast(intent);
	}

	/**
	 * utc is a count of seconds. Example: 3725 gives 5 seconds, 62 minutes (62 % 60 = 2) and 1
	 * hour, which prints "01:02:05"; hours are not wrapped, so 100 or more hours print three or
	 * more digits.
	 */
	public String getDuration(long utc) {
		long nSeconds = utc % 60;
		long nMinutes = (utc / 60);
		long nHours = (utc / 60) / 60;
		return (getTimeString((int) nHours) + ":" + getTimeString((int) (nMinutes % 60)) + ":" + getTimeString((int) nSeconds));
	}

	/**
	 * Pads to at least two digits, so 7 becomes "07".
	 */
	public String getTimeString(int nValue) {
		DecimalFormat format = new DecimalFormat("00");
		return (format.format(nValue));
	}

	/**
	 * The input is in meters. Above 1000 it is shown in whole kilometers with the fraction rounded
	 * away, so 1200 gives "1 km". Exactly 1000 is not above the limit and gives "1000 m".
	 */
	public String getDistanceTransform(double dTotalDistance) {
		DecimalFormat distanceFormat = new DecimalFormat("###");
		String strDistance;
		if (dTotalDistance > 1000.0) {
			strDistance = distanceFormat.format(dTotalDistance / 1000.0) + " km";
		} else {
			strDistance = distanceFormat.format(dTotalDistance) + " m";
		}

		return strDistance;
	}

	/**
	 * Only logs the back key when it goes down; every event is still passed on unchanged.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if (DayTrackerService.m_bLogFile) {
					LogFile.writeToFile("------------------------KEYCODE_BACK--------------------------");
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Writes today's data only when the service instance exists, its database exists and
	 * getWriteDBState() is false.
	 */
	public void onInsertDB() {
		if (DayTrackerService.getInstance() != null) {
			if (DayTrackerService.getInstance().IsExistDB()) {
				if (DayTrackerService.getInstance().getWriteDBState() == false) {
					DayTrackerService.getInstance().insertDB();
				}
			}
		}
	}

	private CMemoryInfo mMemoryInfo = null;

	/**
	 * Picks the message and button count for the mode; an unknown mode leaves an empty message
	 * with two buttons.
	 */
	public void ShowInfoDialog(int mode) {
		synchronized (this) {
			m_bOneButton = false;
			String message = "";
			if (mode == SHOW_DIALOG_ABOUT) {
				m_bOneButton = true;
				message = getString(R.string.app_name) + " " + getVersionName() + "\n"
						+ getString(R.string.dialog_about);
			} else if (mode == SHOW_DIALOG_NOT_OPEN_GPS_NETWORK) {
				message = getString(R.string.not_open_gps_network);
			} else if (mode == SHOW_DIALOG_FIRST_RUN_PROMPT) {
				message = getString(R.string.msg_first_run_prompt);
			} else if (mode == SHOW_DIALOG_PROVIDER_GPS_PROMPT) {
				m_bOneButton = true;
				message = getString(R.string.provider_gps_prompt);
			} else if (mode == SHOW_DIALOG_PROVIDER_NETWORK_PROMPT) {
				m_bOneButton = true;
				message = getString(R.string.provider_network_prompt);
			} else if (mode == SHOW_DIALOG_CHECK_GOOGLE_MAP) {
				m_bOneButton = true;
				message = getString(R.string.dialog_check_google_map);
			} else if (mode == SHOW_DIALOG_MYDATABASE) {
				m_bOneButton = true;
				message = getString(R.string.dialog_mydatabase);
			}

			if (m_bOneButton == true) {
				openAlertDialogOneBtn(this, getString(R.string.app_name), message);
			} else {
				openAlertDialogTwoBtn(this, getString(R.string.app_name), message);
			}
		}
	}

	private void openAlertDialogOneBtn(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title)// 標題
				.setIcon(R.drawable.icon)
				.setMessage(message)
				.setPositiveButton(context.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() { // 按下"OK"按鈕後取得其動作
					public void onClick(DialogInterface dialog, int which) {
						alertDialog = null;

					}
				}).show();
	}

	/**
	 * The dialog cannot be cancelled, so one of the two buttons must be chosen. On the first run
	 * the buttons are Yes and No; afterwards they are Setting and Skip, where Setting opens the
	 * system location settings and Skip only closes the dialog.
	 */
	private void openAlertDialogTwoBtn(final Context context, String title, String message) {
		String strLeftButton;
		String strRightButton;

		if (m_nFirstRunPrompt == 0) {
			strLeftButton = context.getString(R.string.dialog_yes);
			strRightButton = context.getString(R.string.dialog_no);
		} else {
			strLeftButton = context.getString(R.string.dialog_setting);
			strRightButton = context.getString(R.string.dialog_skip);
		}

		new AlertDialog.Builder(context).setTitle(title)// 標題
				.setIcon(R.drawable.icon).setMessage(message).setCancelable(false).setPositiveButton(strLeftButton,
						new DialogInterface.OnClickListener() { // 按下"OK"按鈕後取得其動作
							public void onClick(DialogInterface dialog, int which) {
								alertDialog = null;
								if (m_nFirstRunPrompt == 0) {

									SharedPreferences settings = getSharedPreferences(PREF, 0);
									// The first run is marked done in the preferences before the
									// setup steps, so the next launch skips the prompt.
									settings.edit().putInt("First run prompt", 1).commit(); // 開啟app動作完成

									// --------------------------------------------------------------------------------

									IsOpenService();
									// Set before IsOpen_GPS_Network, so any GPS or network dialog
									// it opens gets the Setting and Skip buttons rather than a
									// second first-run Yes and No.
									m_nFirstRunPrompt = 1;
									IsOpen_GPS_Network();
									setGoogleMapStatus(settings);
								} else {
									startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
								}

							}
						}).setNegativeButton(strRightButton, new DialogInterface.OnClickListener() { // 按下"Cancel"按鈕後取得其動作
					public void onClick(DialogInterface dialog, int which) {

						alertDialog = null;
						if (m_nFirstRunPrompt == 0) {
							// Declining the first-run prompt stops the service and closes the
							// screen.
							Intent intent = new Intent(DayTrackerTabs.this, DayTrackerService.class);
							stopService(intent);
							finish();
						}
					}
				}).show();

	}

	/**
	 * Scans the installed packages for the Google Maps package name, skipping entries whose
	 * versionName is null.
	 */
	protected boolean checkGoogleMap() {
		if (DayTrackerService.m_bLogFile) {
			LogFile.writeToFile("---" + "checkGoogleMap    on---");
		}

		boolean isInstallGoogleMap = false;
		List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			if ((p.versionName == null)) {
				continue;
			}
			String packageName = p.packageName;

			if ("com.google.android.apps.maps".equals(packageName)) {
				isInstallGoogleMap = true;
				break;
			}
		}

		if (DayTrackerService.m_bLogFile) {
			LogFile.writeToFile("---" + "checkGoogleMap    off---");
		}

		return isInstallGoogleMap;
	}

	/**
	 * Stores the scan result so later launches reuse it without scanning again; when Google Maps
	 * is missing, the user also gets a one-button notice.
	 */
	private void setGoogleMapStatus(SharedPreferences settings) {
		if (checkGoogleMap() == true) {
			m_nCheckGoogleMap = MAP_OK;
			settings.edit().putInt("check_goole_map", m_nCheckGoogleMap).commit();

			if (DayTrackerService.m_bLogFile) {
				LogFile.writeToFile("---" + "google map" + "---");
			}
		} else {
			m_nCheckGoogleMap = MAP_NO;
			settings.edit().putInt("check_goole_map", m_nCheckGoogleMap).commit();
			ShowInfoDialog(SHOW_DIALOG_CHECK_GOOGLE_MAP);

			if (DayTrackerService.m_bLogFile) {
				LogFile.writeToFile("---" + "not google map" + "---");
			}
		}
	}

	// ---------------------------------------------------------------------------------------------------------
	// 廣告
	@Override
	public void onDismissScreen(Ad ad) {
	}

	/**
	 * Marks the failure and tries again at once; loadAdvertising starts a new request because
	 * ERROR is not LOADING, but only while an internet connection exists.
	 */
	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
		setAdState(AdState.ERROR);
		if (DayTrackerService.m_bLogFile) {
			LogFile.writeToFile("------------" + "onFailedToReceiveAd()" + "---------");
		}

		loadAdvertising();
	}

	@Override
	public void onLeaveApplication(Ad ad) {
	}

	@Override
	public void onPresentScreen(Ad ad) {
	}

	/**
	 * OK stops the LOAD_ADVERTISING broadcast from requesting another ad.
	 */
	@Override
	public void onReceiveAd(Ad ad) {
		ad.isReady();
		setAdState(AdState.OK);
	}

	/**
	 * Uses the best enabled provider for an empty Criteria and returns its last known fix, or null
	 * when there is no manager, no provider or no fix.
	 */
	public Location getCurLocation() {

		Location location = null;
		LocationManager mgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (mgr != null) {

			// 條件
			Criteria criteria = new Criteria();

			String best = mgr.getBestProvider(criteria, true);
			if (best != null) {
				location = mgr.getLastKnownLocation(best);
			}
		}
		return location;
	}

	public void setAdState(int nState) {
		if (DayTrackerService.m_bLogFile) {
			LogFile.writeToFile("------------" + "setAdState()" + "---------" + String.valueOf(nState));
		}

		m_nAdState = nState;
	}

	/**
	 * Returns true only when a request was actually started. Example: with a connection and state
	 * ERROR, the state becomes LOADING and the method returns true. Without a connection the state
	 * is left unchanged and it returns false.
	 */
	public boolean loadAdvertising() {
		boolean bLoaded = false;
		if (Utility.checkInternetConnection(this) == true) {
			if (m_nAdState != AdState.LOADING) {
				setAdState(AdState.LOADING);
				mAdView.loadAd(mAdRequest);

				bLoaded = true;
			}
		}

		return bLoaded;
	}

}
