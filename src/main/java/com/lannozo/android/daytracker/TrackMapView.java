/*
 * Shows one day's tracked marks on a Google map and keeps them in step with TrackDayView's mark
 * and selection lists and with DayTrackerService's location and distance. Each rebuild empties the
 * MapView overlay list, puts a TrackOverlay for the track line at index 0, and appends one
 * CheckPointOverlay per mark that has a valid location, so highlights find marks by list index. A
 * mark is highlighted by swapping a red pushpin overlay into its slot, and a handler puts the old
 * overlay back after five seconds. Broadcasts with action DayTracker_MapView carry a command extra
 * that drives mode switches, recentering and rebuilds between onCreate and onDestroy.
 */
package com.lannozo.android.daytracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.LinkedList;
import java.util.List;

public class TrackMapView extends MapActivity {
	/**
	 * Set in onCreate and cleared in MapViewClear, so getInstance returns null before onCreate and
	 * after onDestroy.
	 */
	public static TrackMapView instance = null;
	private TextView mTextView = null;
	private MapView mMapView = null;
	private MapController mMapController = null;
	/**
	 * Target for refreshMapView's animateTo; while it is null the map is not moved.
	 */
	private GeoPoint mAnimateToPoint = null;
	private BroadcastReceiver myReceiver = new MyBroadcastReceiverMapView();
	private Drawable m_drawable_red_dot = null;
	private Drawable m_drawable_ylw_pushpin = null;
	private Drawable m_drawable_blue_pushpin = null;
	private Drawable m_drawable_red_pushpin = null;
	/**
	 * Track-line overlay kept at overlay index 0; resetOverlay nulls it so that the next ShowData
	 * creates and inserts a fresh one.
	 */
	private TrackOverlay m_Overlay = null;
    
    /**
     * true makes refreshMapView switch to satellite imagery; set from the MapMode extra of a
     * mode-switch broadcast.
     */
    private boolean m_bMapMode;
    
    public static TrackMapView getInstance() {
    	return instance;
    }
    /**
     * Preferences file holding a one-shot highlight request under the keys command and
     * Check_point_index.
     */
    private final String PREF = "DayTracker_PREF";
    
    /**
     * Runs from onDestroy and releases the map, receiver and drawables; after it, every method
     * that touches mMapView would throw.
     */
    private void MapViewClear() {
    	instance = null;
    	mMapView.setBuiltInZoomControls(false);
	   	 mMapView.getOverlays().clear();
	     mMapView = null;
	     mMapController = null;
	     mAnimateToPoint = null;
    	unregisterReceiver(myReceiver);
    	myReceiver = null;
    	m_drawable_red_dot = null;
    	m_drawable_ylw_pushpin = null;
    	m_drawable_blue_pushpin = null;
    	m_drawable_red_pushpin = null;
    	m_Overlay = null;
	}
    
    /**
     * Overlay-list index of the highlighted slot; mOverlay holds the overlay taken out of it, and
     * updateTimer writes mOverlay back at this index.
     */
    private int m_nClickPointIndex = 0;
    private Overlay mOverlay = null;
    /**
     * Created while the activity is constructed, so updateTimer runs on the activity's thread.
     */
    private Handler handler = new Handler();
    
    /**
     * Order matters: the drawables are loaded and mMapView and mMapController bound before
     * resetOverlay and ShowData use them, and the receiver is registered last, once the map can
     * handle broadcast commands.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState); 
    	instance = this;
    	
    	if(DayTrackerService.m_bLogFile)
        	LogFile.writeToFile("TrackMap->onCreate() ");
        
        setContentView(R.layout.trackmap); 
        
        m_bMapMode = false;
        
        m_drawable_blue_pushpin = getResources().getDrawable(R.drawable.blue_pushpin);
        m_drawable_red_dot = getResources().getDrawable(R.drawable.red_dot);
        m_drawable_ylw_pushpin = getResources().getDrawable(R.drawable.ylw_pushpin);
        m_drawable_red_pushpin = getResources().getDrawable(R.drawable.red_pushpin);
        mMapView = (MapView) findViewById(R.id.myMapView1); 
        mMapView.setBuiltInZoomControls(true); //地圖上出現+ -
		mMapController = mMapView.getController();
    
        mTextView = (TextView) findViewById(R.id.myText1);
       
        // Later code recenters the map but never sets the zoom again.
        mMapController.setZoom(17);        
		resetOverlay();
        ShowData();
        
        IntentFilter filter = new IntentFilter(); 	  
		filter.addAction("DayTracker_MapView");
		
		registerReceiver(myReceiver, filter);
    } 
    /**
     * Also removes the TrackOverlay, so every caller must follow it with ShowData to draw
     * anything.
     */
    private void resetOverlay() {
    	// A pending restore would put an overlay of the old list back into the new one.
    	StopClickCheckPointTimer();
    	List<Overlay> overlays = mMapView.getOverlays();
        overlays.clear();
        m_Overlay = null;
    }
    
    /**
     * Applies the current animate target and satellite flag; called after either of them changes.
     */
    public void refreshMapView() {
		mMapView.displayZoomControls(true); 
		if(mAnimateToPoint != null){
			final MapController myMC = mMapView.getController( );
			myMC.animateTo(mAnimateToPoint);
		}
		mMapView.setSatellite(m_bMapMode);
    }
    
    /**
     * Returns meters along a great circle on a sphere of radius 6371 km. Example: two points 0.001
     * degree of latitude apart on one meridian give 0.001 × π/180 × 6371 ≈ 0.1112 km, returned as
     * about 111.2.
     */
    public double GetDistance(GeoPoint gp1, GeoPoint gp2) {
     //  Convert degrees to radians
	  double Lat1r = ConvertDegreeToRadians(gp1.getLatitudeE6() / 1000000.0);
	  double Lat2r =  ConvertDegreeToRadians(gp2.getLatitudeE6() / 1000000.0);
	  double Long1r = ConvertDegreeToRadians(gp1.getLongitudeE6() / 1000000.0);
	  double Long2r = ConvertDegreeToRadians(gp2.getLongitudeE6() / 1000000.0);
	  
	  //  Using the
	  //  Spherical Law of Cosines.
	  double R = 6371; // Earth's radius in Kilometers
	  double d = Math.acos(Math.sin(Lat1r)*Math.sin(Lat2r) + Math.cos(Lat1r)*Math.cos(Lat2r)*Math.cos(Long2r-Long1r)) * R;
	  return (1000*d);
    }

	private double ConvertDegreeToRadians(double degrees)
	{
	  return (Math.PI/180)*degrees;
	}
	 
	/**
	 * The pattern ### keeps no fraction digits and no grouping and rounds half to even: 12.7 gives
	 * "13" and 2.5 gives "2".
	 */
	public String format(double num)
	{
		NumberFormat formatter=new DecimalFormat("###");
		return formatter.format(num);
	}
	 @Override
	    protected boolean isRouteDisplayed() {
	        return false;
	    }
    @Override
    public void onDestroy() {
       MapViewClear();
       if(DayTrackerService.m_bLogFile)
       	LogFile.writeToFile("TrackMap->onDestroy() ");
       
       super.onDestroy(); 
    }
    
    /**
     * Scales degrees by 1E6 and truncates toward zero: 25.5 and -121.5 give GeoPoint(25500000,
     * -121500000).
     */
    private GeoPoint getGeoByLocation(double geoLatitude, double geoLongitude) {
        GeoPoint gp = null;
        double geoLat = geoLatitude * 1E6;
        double geoLng = geoLongitude * 1E6;
        try {
                gp = new GeoPoint((int)geoLat, (int)geoLng);
        } catch (Exception e) {
                e.printStackTrace();
        }
        return gp;
    }
    
    /**
     * Index 0 always gets the red dot with the content for its type. Types other than 1 and 2
     * return null, and a non-numeric point type throws NumberFormatException.
     */
    private CheckPointOverlay addPointOverlay(DayClassTable DayTable, int index) {
    	CheckPointOverlay mymapoverlay = null;
    	if (Integer.valueOf(DayTable.getFieldValue(DayTable.DAY_DB_POINT_TYPE)) == DayTable.CHECK_POINT) {
			if(index == 0) {
				mymapoverlay = firstPointMark(DayTable, getCombinationCheckPointMarkContent(DayTable),
		        		m_drawable_red_dot);
			} else {
				mymapoverlay = AddCheckPointMark(DayTable, m_drawable_ylw_pushpin);
			}
        } else if (Integer.valueOf(DayTable.getFieldValue(DayTable.DAY_DB_POINT_TYPE)) == DayTable.EVENT_POINT) {
        	if(index == 0) {
        		mymapoverlay = firstPointMark(DayTable, getCombinationEventPointMarkContent(DayTable), 
        				m_drawable_red_dot);
        	} else {
        		mymapoverlay = AddEventPointMark(DayTable, m_drawable_blue_pushpin);
        	}
        }
    	return mymapoverlay;
    }
    
    /**
     * Appends one overlay per mark in list order, so mark i lands at index i+1 only when every
     * earlier mark produced an overlay. addOverlays recenters on each appended mark, which leaves
     * the map on the last mark that has a GeoPoint.
     */
    private void ShowData() {
    	LinkedList<DayClassTable> LList = null;
    	
    	// After resetOverlay m_Overlay is null, so the track overlay becomes entry 0.
    	if(m_Overlay == null) {
    		m_Overlay = new TrackOverlay(this);
    		List<Overlay> overlays = mMapView.getOverlays();
            overlays.add(m_Overlay);
    	}
    	
    	if (TrackDayView.getInstance() != null && TrackDayView.getInstance().getMarkPointListSize() > 0) {
    		for(int i = 0 ; i < TrackDayView.getInstance().getMarkPointListSize() ; i++) {
        		DayClassTable DayTable = TrackDayView.getInstance().getMarkPointList(i);
                if(DayTable != null) {
                	// The first mark sets mAnimateToPoint, the target that refreshMapView animates to.
                	if (i == 0) setAnimateToValue(DayTable);
                	CheckPointOverlay mymapoverlay = addPointOverlay(DayTable, i);
                	if (mymapoverlay != null) { 
                		addOverlays(DayTable, mymapoverlay);
                	}
                }
    	    }
    		// Reached only when marks exist; with none, the new TrackOverlay gets no list and
    		// draws nothing.
    		LList = TrackDayView.getInstance().getSelectList();
        	drawCircle(LList);
    	}
    }
    
    /**
     * Cancels a pending restore, so a highlight that is still showing stays until doResume
     * rebuilds the overlays.
     */
    protected void onPause() {
    	super.onPause();
        StopClickCheckPointTimer();
        mMapView.setBuiltInZoomControls(false);
    }
    
    protected void onResume() {
        super.onResume();
        doResume();
	}
    
    /**
     * The stored highlight request is applied last because it indexes into the overlay list that
     * ModifyPointInfo has just rebuilt.
     */
    public void doResume() {
    	m_nClickPointIndex = 0;
    	mOverlay = null;
    	
    	mMapView.setBuiltInZoomControls(true);
    	
    	ModifyPointInfo();
    	ShowDateDistance();
		getPointIndexPrefs();
    }
    
    private void drawCircle(LinkedList<DayClassTable> List) {
    	if(List != null) {
    		m_Overlay.setTrackPointsList(List);
        	mMapView.invalidate(); //map repaint
    	}
    }
    
    /**
     * Both fields must hold numeric strings, or Double.valueOf throws NumberFormatException.
     */
    private void setAnimateToValue(DayClassTable DayTable) {
    	double lat = Double.valueOf(DayTable.getFieldValue(DayTable.DAY_DB_LATITUDE));
    	double lng = Double.valueOf(DayTable.getFieldValue(DayTable.DAY_DB_LONGITUDE));
        mAnimateToPoint = getGeoByLocation(lat, lng);
    }
    
    /**
     * A request runs only when command equals MAPVIEW_COMMAND_LOOK_CHECK_POINT and the index is
     * non-negative; setRestorePrefs then resets both keys, so it runs once. Example:
     * Check_point_index 2 puts a red pushpin into overlay slot 3 and starts the five-second
     * restore.
     */
    private void getPointIndexPrefs() {
    	SharedPreferences settings = getSharedPreferences(PREF, 0);
    	int com = settings.getInt("command", 0);
    	CheckPointOverlay mymapoverlay = null;
    	if(com == DayTrackerService.MAPVIEW_COMMAND_LOOK_CHECK_POINT) {
    		int nCheck_point_index = settings.getInt("Check_point_index", -1);
    		if(nCheck_point_index >= 0 && TrackDayView.getInstance() != null) {
    			setRestorePrefs();
    			DayClassTable dayTable = TrackDayView.getInstance().getMarkPointList(nCheck_point_index);
    			if(dayTable != null) {
    				StartClickCheckPointTimer();
    				int type = Integer.valueOf(dayTable.getFieldValue(dayTable.DAY_DB_POINT_TYPE));
    				if(type == dayTable.CHECK_POINT){
    					mymapoverlay = AddCheckPointMark(dayTable, m_drawable_red_pushpin);
    				}
    				else if (type == dayTable.EVENT_POINT) {
    					mymapoverlay = AddEventPointMark(dayTable, m_drawable_red_pushpin);
    				}
    				setPointOverlays(dayTable, mymapoverlay, nCheck_point_index);
    			}
    		}
    	}
    }
    
    /**
     * Adds one to the mark index because slot 0 holds the TrackOverlay, then recenters, animates
     * and repaints.
     */
    private void setPointOverlays(DayClassTable dayTable, CheckPointOverlay mymapoverlay, int nCheck_point_index) {
    	if(dayTable != null) {
 			setOverlays(dayTable, mymapoverlay, nCheck_point_index + 1); //避免index 0
 			setDisplayPosition(dayTable);
 			RedrawLine();
			}
    }
    
    /**
     * The replaced overlay is saved in mOverlay before set so that updateTimer can restore it; an
     * index beyond the list makes get throw IndexOutOfBoundsException.
     */
    private void setOverlays(DayClassTable dayTable, CheckPointOverlay mymapoverlay, int nIndex) {
    	m_nClickPointIndex = nIndex;
		GeoPoint gp = dayTable.getGeoPoint();
		mOverlay = mMapView.getOverlays().get(m_nClickPointIndex);
		mMapView.getOverlays().set(m_nClickPointIndex, mymapoverlay); //將list原本位置的overlay移除換上新的選中後的overlay
		mMapView.getController().setCenter(gp);
    }
    
    private void setRestorePrefs() {
    	SharedPreferences settings = getSharedPreferences(PREF, 0);
		settings.edit().putInt("command", 0).commit();
		settings.edit().putInt("Check_point_index", -1).commit();
    }
    
    /**
     * showdrawable goes to the CheckPointOverlay constructor, while the ylw_pushpin id goes to
     * setIcon and to the credit-line test in ShowMarkFunction.
     */
    public CheckPointOverlay AddCheckPointMark(DayClassTable dayTable, Drawable showdrawable) {
    	String strDisplay = getCombinationCheckPointMarkContent(dayTable);

		CheckPointOverlay mymapoverlay = ShowMarkFunction(dayTable, showdrawable, 
				strDisplay, R.drawable.ylw_pushpin); //CheckPoint
    	return mymapoverlay;
    }
    
    /**
     * The blue_pushpin id makes ShowMarkFunction skip the powered_by_google line, whatever
     * drawable is passed.
     */
    public CheckPointOverlay AddEventPointMark(DayClassTable dayTable, Drawable showdrawable) {
    	String strEvent = getCombinationEventPointMarkContent(dayTable);
    	
    	CheckPointOverlay mymapoverlay = ShowMarkFunction(dayTable, showdrawable, strEvent, R.drawable.blue_pushpin);//Event
    	return mymapoverlay;
    }
    
    /**
     * Used for mark 0 of either type; the red_dot id means an event point also gets the
     * powered_by_google line.
     */
    private CheckPointOverlay firstPointMark(DayClassTable dayTable, String strDisplay, Drawable showdrawable) {
    	CheckPointOverlay mymapoverlay = ShowMarkFunction(dayTable, showdrawable, strDisplay, R.drawable.red_dot); //firstPoint
    	return mymapoverlay;
    }
    
    /**
     * Returns null when Utility.isValidLocation rejects the row, and callers treat null as no
     * overlay. The item's title is the row's time stamp and its snippet is strDisplay.
     */
    private CheckPointOverlay ShowMarkFunction(DayClassTable dayTable, Drawable mydrawable, String strDisplay, int nDrawable) {
    	CheckPointOverlay mymapoverlay = null;
    	if(Utility.isValidLocation(dayTable)){
    		mymapoverlay = new CheckPointOverlay(mydrawable, this);
    		
			mymapoverlay.setIcon(nDrawable);

			GeoPoint gp = dayTable.getGeoPoint();
			if(nDrawable != R.drawable.blue_pushpin)
				strDisplay = strDisplay + "\n" + getString(R.string.powered_by_google);
			
			String strTitle = dayTable.getFieldValue(dayTable.DAY_DB_TIME_STAMP);
        	OverlayItem myoverlayitem = new OverlayItem(gp, strTitle, strDisplay);
        	if(myoverlayitem != null)
        		mymapoverlay.addOverlayItem(myoverlayitem);
    	}
    	return mymapoverlay;
    }
    
    /**
     * Appending after all existing overlays is what ties each list position to mark order.
     */
    private void addOverlays( DayClassTable dayTable, CheckPointOverlay mymapoverlay) {
    	GeoPoint gp = dayTable.getGeoPoint();
    	mMapView.getOverlays().add(mymapoverlay);
		if(gp!=null)
			mMapView.getController().setCenter(gp);
    }
    
    
    /**
     * Builds three labeled lines: nearby place, address, and the residence time formatted by
     * DayTrackerTabs.getDuration.
     */
    private String getCombinationCheckPointMarkContent(DayClassTable dayTable) {
    	
    	String strNearbyPlace = dayTable.getFieldValue(dayTable.DAY_DB_NEARBY_PLACE);
    	
    	String strDisplay = getString(R.string.dayview_item_nearby_place) + strNearbyPlace + "\n" +
    			getString(R.string.dayview_item_address) + dayTable.getFieldValue(dayTable.DAY_DB_ADDRESS) + "\n" +
    			getString(R.string.dayview_item_residence_time);
    			// The residence time must parse as a long, or Long.valueOf throws.
    			// DayTrackerTabs.getInstance() must be non-null here.
    			strDisplay += DayTrackerTabs.getInstance().getDuration(Long.valueOf(dayTable.getFieldValue(dayTable.DAY_DB_RESIDENCE_TIME)));
    	return strDisplay;
    }
    
private String getCombinationEventPointMarkContent(DayClassTable dayTable) {
    	
    	String strDisplay = getString(R.string.textview_event) + dayTable.getFieldValue(dayTable.DAY_DB_NEARBY_PLACE);
    	return strDisplay;
    }
    
    /**
     * If the table has no GeoPoint, the previous mAnimateToPoint is kept, and the map still
     * animates to it.
     */
    public void setDisplayPosition(DayClassTable dayTable) {
		if(dayTable.getGeoPoint() != null) {
			mAnimateToPoint = dayTable.getGeoPoint();
		}
		refreshMapView();
	}
	
	/**
	 * Only invalidates; the overlays repaint on the next draw pass.
	 */
	public void RedrawLine() {
		mMapView.invalidate(); //map repaint
	}
    
    /**
     * onToday rebuilds for today, then the entry from getDayList(nSize), if any, becomes the
     * animate target.
     */
    public void AddPoint(int nSize) {
    	DayClassTable DayTable = null;
    	
    	onToday();		
		if(TrackDayView.getInstance() != null) {
			DayTable = TrackDayView.getInstance().getDayList(nSize);
			
			if(DayTable != null) {
				setDisplayPosition(DayTable);
			}
		}
    }
    
    /**
     * Full rebuild, which also drops any highlight overlay.
     */
    public void ModifyPointInfo() {
    	resetOverlay();
    	ShowData();
    }
    
    private void setDateDistance(String strDate, String strDistance) {
 		mTextView.setText( strDate + " " + getString(R.string.textview_show_total_distance) + strDistance);
 	}
	
	/**
	 * Today's total comes live from the service. Other dates are read from its database only when
	 * a date is selected and IsExistDB is true. A missing TrackDayView or service, or a negative
	 * result, shows 0.
	 */
	public void ShowDateDistance() {
	    	double dDistance = 0;
	    	String strDate = "";
	    	
	    	if (TrackDayView.getInstance()!=null) {
	    		if (DayTrackerService.getInstance()!=null) {
		    		strDate = TrackDayView.getInstance().getSelectDate();
	    			if (TrackDayView.getInstance().IsTodayList()) {
	    				dDistance = DayTrackerService.getInstance().getTotalDistance();
	    			}
	    			else {
	    				if (DayTrackerService.getInstance()!=null && !strDate.equals("") && DayTrackerService.getInstance().IsExistDB()) {
	    					dDistance = DayTrackerService.getInstance().getTrackDB_Distance(strDate);
	    				}
	    			}
	
	    			if(dDistance < 0) 
	    				dDistance = 0;
	    		}
	    	}
	    	UpdateDistance(dDistance);
	}
	
	/**
	 * Shows the date unformatted when the service is absent; DayTrackerTabs.getInstance() must be
	 * non-null.
	 */
	public void UpdateDistance(double dDistance) {
		String strDate = "";
 		String strTotal_KM = "";
 		if (TrackDayView.getInstance()!=null) {
 			strDate = TrackDayView.getInstance().getSelectDate();
 			if (DayTrackerService.getInstance()!=null)
 				strDate = DayTrackerService.getInstance().DateFormat(strDate);
 		}
 		strTotal_KM = DayTrackerTabs.getInstance().getDistanceTransform(dDistance);
 		setDateDistance(strDate, strTotal_KM);
 	}
	
	public void onToday(){
		if (TrackDayView.getInstance()!=null) {
			TrackDayView.getInstance().SelectToday();
		}
    	resetOverlay();
		ShowData();
		ShowDateDistance();
		mMapView.invalidate(); //map repaint
    }
	
	/**
	 * Removing any pending restore first keeps at most one queued.
	 */
	private void StartClickCheckPointTimer() {
		StopClickCheckPointTimer();
		handler.postDelayed(updateTimer, 5000);
	}
	
	private void StopClickCheckPointTimer() {
		handler.removeCallbacks(updateTimer);
	}
	
	/**
	 * Puts back the overlay that setOverlays removed, at the index it recorded.
	 */
	private Runnable updateTimer = new Runnable() {
		public void run() {
			mMapView.getOverlays().set(m_nClickPointIndex, mOverlay); //回復原本overlay
			RedrawLine();
		}
	};	
    
	/**
	 * Rebuilds the overlay of the last CHECK_POINT mark in today's list and puts it in slot i+1
	 * without starting the restore timer, so the replacement stays. Example: with marks of types
	 * CHECK_POINT, EVENT_POINT, EVENT_POINT, the loop stops at i = 0 and slot 1 gets a fresh red
	 * dot.
	 */
	public void UpdateResidenceTime() {
		CheckPointOverlay mymapoverlay = null;
		DayClassTable dayTable = null;
		
		if (TrackDayView.getInstance() != null && TrackDayView.getInstance().getMarkPointListSize() > 0
				&& TrackDayView.getInstance().IsTodayList()) {
			int i;
			for(i = TrackDayView.getInstance().getMarkPointListSize()-1 ; i >= 0 ; i--) {
				dayTable = TrackDayView.getInstance().getMarkPointList(i);
	            if (Integer.valueOf(dayTable.getFieldValue(dayTable.DAY_DB_POINT_TYPE)) == dayTable.CHECK_POINT) {
			        break;
	    	    }
			}
			// Without a type 1 mark there is no residence time to show.
			if (i >= 0) {
	    		mymapoverlay = addPointOverlay(dayTable, i);
	    		setPointOverlays(dayTable, mymapoverlay, i);
			}
		}
		RedrawLine();
	}
	
    public class MyBroadcastReceiverMapView extends BroadcastReceiver
    {
	    /**
	     * Unknown or missing commands, which default to -1, fall to the last branch. That branch
	     * needs the Latitude, Longitude and Address extras, and a missing Address makes toString
	     * throw NullPointerException. strIntent only labels the log line.
	     */
	    public void onReceive(Context context, Intent intent)
	    {
	    	String strIntent = "";
	    	if (intent.getAction().equals("DayTracker_MapView")) {
	    		int Command = intent.getIntExtra("command", -1);
	    		if(Command == DayTrackerService.MAPVIEW_COMMAND_MAP_MODE_SWITCH) {
	    			strIntent = "切換地圖模式";
	    			m_bMapMode = intent.getBooleanExtra("MapMode", false);
	    			refreshMapView();
	    		}
	    		else if (Command == DayTrackerService.MAPVIEW_COMMAND_MY_LOCATION) {
	    			strIntent = "MY_LOCATION";
	    			// setDisplayPosition runs after ShowData, so this point, not the first mark,
	    			// becomes the animate target.
	    			DayClassTable dayTable = new DayClassTable();
	    			dayTable.setLatitude(String.valueOf(DayTrackerService.getLatitude()));
	    			dayTable.setLongitude(String.valueOf(DayTrackerService.getLongitude()));
	    			resetOverlay();
	    			ShowData();
	    			setDisplayPosition(dayTable);
	    		}
	    		else if (Command == DayTrackerService.ALL_VIEW_COMMAND_SELECT_TODAY){
	    			strIntent = "ALL_VIEW_COMMAND_SELECT_TODAY";
	    			onToday();
	    			resetOverlay();
	    			ShowData();
	    		}
	    		else if(Command == DayTrackerService.MAPVIEW_COMMAND_INFO_UPDATE_DATA) {
	    			ModifyPointInfo();
	    		}
	    		else {
	    			double dNowLatitude = intent.getDoubleExtra("Latitude", 0);
	    			double dNowLongitude = intent.getDoubleExtra("Longitude", 0);
		    		String strAddress = intent.getStringExtra("Address").toString();
		    		
		    		DayClassTable dayTable = new DayClassTable();
	    			dayTable.setLatitude(String.valueOf(dNowLatitude));
	    			dayTable.setLongitude(String.valueOf(dNowLongitude));
	    			dayTable.setAddress(strAddress);
	    			// ShowData replaces this mAnimateToPoint with the first mark whenever any marks exist.
	    			setAnimateToValue(dayTable);
	    			resetOverlay();
	    			ShowData();
	    		}
	    	}
	    	
	    	if(DayTrackerService.m_bLogFile)
	        	LogFile.writeToFile("TrackMapView->BroadcastReceiver() getAction:" +intent.getAction().toString()+ " 動作:" + strIntent);
	    }
   }
}
