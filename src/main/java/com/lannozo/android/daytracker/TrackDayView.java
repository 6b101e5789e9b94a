/*
 * Shows the tracked points of one chosen day in a list, with buttons to step to the previous or
 * next day and a date picker. SelDate turns a date into a date ID, getSelectDateID loads that
 * day's rows from the service database into DayTrackerService's shared selected-day list, and
 * ShowData picks either that list or the service's live today list. ShowData then fills
 * checkPointIndexList with the positions of points whose location is valid, and the adapter draws
 * one row per entry. Previous and next move a cursor through m_ClickDateList, the month's dated
 * entries from the database, and fall back to stepping the calendar by one day when the cursor
 * leaves that list. A receiver for "DayTracker_DayView" broadcasts adds new points, updates the
 * status text or jumps back to today, while the static instance lets other classes reach this
 * activity.
 */
package com.lannozo.android.daytracker;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;

public class TrackDayView extends Activity{
	/**
	 * Name of the SharedPreferences file that carries a command and the tapped row index to the
	 * map view.
	 */
	private final String PREF = "DayTracker_PREF";
	private final int MENU_EDIT_POINT_DIALOG = Menu.FIRST;
	/**
	 * Static handle to the live activity: set in onCreate, and cleared on destroy only while
	 * m_bDayClearInstance is still true.
	 */
	public static TrackDayView instance = null;
	private TextView textView,textViewNodata;
	private Button currentDay;
	private ImageView prevDay,nextDay;
	private BroadcastReceiver myReceiver = new BroadcastReceiverDayView();
	/**
	 * Maps each visible row position to an index in m_DayViewList; only points that pass
	 * Utility.isValidLocation are added, so row 0 may show list entry 3.
	 */
	private ArrayList<Integer> checkPointIndexList = new ArrayList<Integer>();
	/**
	 * Not owned here: ShowData points it at one of DayTrackerService's shared lists, so edits made
	 * through it are seen by the service too.
	 */
	private LinkedList<DayClassTable> m_DayViewList = null;
	private ListView PointListView;
	/**
	 * m_DayViewList index (not the row position) of the row whose context menu was used;
	 * onActivityResult reads it again when the editor returns.
	 */
	private int m_nClickindex;
	public static final String DAYVIEW_ADDRESS="Address";
	public static final String DAYVIEW_ATTRACTIONS="Attractions";
	/**
	 * onCreate sets this false when an older instance still exists, so the older activity's
	 * destroy leaves the new instance in place and only sets the flag back to true.
	 */
	public static boolean m_bDayClearInstance = true;
	/**
	 * Date digits followed by a space and the service's getGMT() text; an equal string to
	 * DayTrackerService.m_strDateID means today.
	 */
	private String  m_strDateID = ""; 
	private int m_nDrawable_Check_point,m_nDrawable_Event_point;
	/**
	 * Shown day with a 1-based month; a year of 0 means no date is set and getSelDate uses today.
	 */
	private int m_nYear,m_nMonth,m_nDay;
	/**
	 * Modes for SelDate; only LEFT changes its behaviour, by moving the cursor to the last listed
	 * date.
	 */
	private final int LEFT = 0,CENTER = 1,RIGHT = 2;
	/**
	 * Cursor into m_ClickDateList; -1 or any value past the end makes getSelectDateList return an
	 * empty string.
	 */
	private int m_nSelectDateIndex=-1;
	/**
	 * True while the shown list is the live today list; point-update broadcasts are only applied
	 * then.
	 */
	private boolean m_bSelectTodayList = true;
	/**
	 * Date IDs returned by the month query, used as the stepping list for the previous and next
	 * buttons.
	 */
	public ArrayList<String> m_ClickDateList = new ArrayList<String>();
	
	
    public static TrackDayView getInstance() {
		return instance;
	}
    
    /**
     * Runs from onDestroy: unregisters the receiver and drops the lists, adapter and holder, so no
     * view or callback of this activity may be used afterwards.
     */
    private void DayViewClear(){
    	
    	// When a newer TrackDayView has already taken the static instance, it is kept and only the
    	// flag is re-armed for the next destroy.
    	if (m_bDayClearInstance){
    		this.instance = null;
    	}
    	else{
    		m_bDayClearInstance = true;
    	}
		unregisterReceiver(myReceiver);
		myReceiver = null;
		checkPointIndexList.clear();
		checkPointIndexList = null;
		m_DayViewList = null;
		ClickDateListClear();
		m_ClickDateList = null;
		holder = null;
		m_adapter = null;
		m_strDateID = null;
		m_nDrawable_Check_point = 0;
		m_nDrawable_Event_point = 0;
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
 		// A zero year marks the date as unset so getSelDate falls back to today's date.
 		setDate(0, 0,0);
 		if (DayTrackerService.m_bLogFile) LogFile.writeToFile("TrackDayView->onCreate() ");
		setContentView(R.layout.day_view);
        if (instance != null){
        	m_bDayClearInstance = false;
			if (DayTrackerService.m_bLogFile) LogFile.writeToFile("TrackDayView->onCreate() instance Error");
        }
        instance = this;
        m_nDrawable_Check_point = R.drawable.ylw_pushpin;
        m_nDrawable_Event_point = R.drawable.blue_pushpin;
        // findView must run before getSelDate, because SelDate writes to currentDay and ShowData
        // uses the list views and adapter built here.
        findView();	
        getSelDate();
        /***********************
         * 註冊用於接收的Droid廣播 
         ***********************/
		IntentFilter filter = new IntentFilter();
		filter.addAction("DayTracker_DayView");
		// The flag form of registerReceiver exists from API 33; RECEIVER_NOT_EXPORTED keeps
		// broadcasts from other apps out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(myReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(myReceiver, filter);
		}
    }
    private void findView(){
    	textView = (TextView)findViewById(R.id.textView1);
    	textView.setVisibility(View.GONE);
    	textViewNodata =(TextView)findViewById(R.id.textView_no_data);
    	textViewNodata.setVisibility(View.GONE);
    	
    	prevDay = (ImageView)findViewById(R.id.prevDay);
    	prevDay.setOnClickListener(onPrevDay);
        
    	nextDay = (ImageView)findViewById(R.id.nextDay);
    	nextDay.setOnClickListener(onNextDay);
        
    	currentDay = (Button)findViewById(R.id.currentMonth);
    	currentDay.setOnClickListener(onCurrentDay);
        
    	PointListView = (ListView)findViewById(R.id.listView1);
        m_adapter = new ListViewAdapter(this); 
        PointListView.setAdapter(m_adapter);
        PointListView.setFastScrollEnabled(true);
        // A long press on a row opens the point editor through onContextItemSelected.
        PointListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menu.setHeaderIcon(android.R.drawable.ic_menu_more);
				menu.setHeaderTitle(getString(R.string.app_name));
				menu.add(0, MENU_EDIT_POINT_DIALOG, 0, getString(R.string.menu_edit));
			}
        });
        // A tap asks the service to switch to the map tab and stores the tapped row position,
        // which is the row, not the m_DayViewList index; taps are ignored while the list is empty
        // or the service is not running.
        PointListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				if(checkPointIndexList.size()>0 && DayTrackerService.getInstance()!=null){
					DayTrackerService.getInstance().sendTabs(TrackDayView.this, DayTrackerTabs.DAYTRACKERTABS_COMMAND_JUMP_MAPVIEW);
					setPointIndexPrefs(position);
				}
			}
        });
    }
    
    /**
     * Stores the look-at-check-point command and the row index; each put is committed on its own,
     * so two synchronous writes happen.
     */
    private void setPointIndexPrefs(int index){
		SharedPreferences settings = getSharedPreferences(PREF, 0);
		settings.edit().putInt("command", DayTrackerService.MAPVIEW_COMMAND_LOOK_CHECK_POINT).commit();
		settings.edit().putInt("Check_point_index", index).commit();
    }
    
	@Override
    public boolean onContextItemSelected(MenuItem item){        
        super.onContextItemSelected(item);        
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();        
        // info.position is the row; checkPointIndexList turns it into the index in the full day
        // list.
        m_nClickindex = checkPointIndexList.get(info.position).intValue();
        
        switch(item.getItemId()){
        case MENU_EDIT_POINT_DIALOG:
        	DayClassTable DayTable = m_DayViewList.get(m_nClickindex);
        	Intent intent = new Intent();
        	intent.setClass(TrackDayView.this, EditPointDialog.class);
        	intent.putExtra("command",DayTrackerService.DAYTRACKERSERVICE_COMMAND_UPDATE_POINT);
        	// A favorites id of 0 sends the stored nearby place; any other id sends the favorites
        	// name under the same nearby-place key.
        	if(Long.valueOf(DayTable.getFieldValue(DayTable.DAY_DB_FAVORITES_ID))==0){
        		intent.putExtra(DayTable.getFieldName(DayTable.DAY_DB_NEARBY_PLACE),DayTable.getFieldValue(DayTable.DAY_DB_NEARBY_PLACE));
        	}
        	else{
        		intent.putExtra(DayTable.getFieldName(DayTable.DAY_DB_NEARBY_PLACE),DayTable.getFieldValue(DayTable.DAY_DB_FAVORITES_NAME));
        	}
        	intent.putExtra(DayTable.getFieldName(DayTable.DAY_DB_ADDRESS), DayTable.getFieldValue(DayTable.DAY_DB_ADDRESS));
        	// The residence time is stored as a long and is sent already formatted as text by
        	// DayTrackerTabs.getDuration.
        	intent.putExtra(DayTable.getFieldName(DayTable.DAY_DB_RESIDENCE_TIME),DayTrackerTabs.getInstance().getDuration(Long.valueOf(DayTable.getFieldValue(DayTable.DAY_DB_RESIDENCE_TIME))) );
        	intent.putExtra(DayTable.getFieldName(DayTable.DAY_DB_TIME_STAMP), DayTable.getFieldValue(DayTable.DAY_DB_TIME_STAMP));
        	intent.putExtra(DayTable.getFieldName(DayTable.DAY_DB_POINT_TYPE), Integer.valueOf(DayTable.getFieldValue(DayTable.DAY_DB_POINT_TYPE)));
        	// Request code 1; onActivityResult does not check it, only the result code.
        	TrackDayView.this.startActivityForResult(intent, 1); 
        	break;
        }
        return true;
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// An empty DAYVIEW_ATTRACTIONS value means nothing to apply; for check points the text is
		// not stored, but the list is still redrawn.
		if (resultCode == RESULT_OK){
			String strAttractions = data.getExtras().getString(DAYVIEW_ATTRACTIONS);
			if (!strAttractions.equals("")){
				DayClassTable DayTable = m_DayViewList.get(m_nClickindex);
				// only event points (type 2) get their nearby place updated
				if( Integer.valueOf(DayTable.getFieldValue(DayTable.DAY_DB_POINT_TYPE))==DayTable.EVENT_POINT){
					DayTable.setNearbyPlace(strAttractions);
					m_DayViewList.set(m_nClickindex, DayTable);
					updateNearbyPlaceDB(DayTable);
				}
				m_adapter.notifyDataSetChanged();
			}
		}
	}
	private void updateNearbyPlaceDB(DayClassTable DayTable){
		// The database is only updated while the service exists and reports a database; if it is
		// not in write state, insertDB is called first.
		if( DayTable!=null && DayTrackerService.getInstance()!=null && DayTrackerService.getInstance().IsExistDB()){
			if (!DayTrackerService.getInstance().getWriteDBState()) DayTrackerService.getInstance().insertDB();
			DayTrackerService.m_trackerDB.update_NearbyPlace(DayTable);
		}
	}
    private void setDate(int Year,int Month,int day){
    	m_nYear = Year;
    	m_nMonth = Month;
    	m_nDay = day;
    }
	/**
	 * If the cursor points at a listed date, that date is reused; otherwise a yyyyMMdd-style
	 * string is built from the parts with getTimeString and the month's date list is reloaded,
	 * which resets the cursor to 0.
	 */
	private void SelDate(int Year,int Month,int day,int mode){
		if (DayTrackerService.getInstance()!=null){
			String strDate = String.valueOf(Year);
			String strDateID;
	        // Empty here means the list is empty or the cursor is outside it, such as -1 after the
	        // previous button stepped past the first entry.
	        if (getSelectDateList().equals("")){
	        	strDate += DayTrackerTabs.getInstance().getTimeString(Month);
	        	strDate += DayTrackerTabs.getInstance().getTimeString(day);
	        	setClickDateList(strDate);	
	        	// In LEFT mode the cursor goes to the month's last listed date, so stepping back
	        	// from the start of a month continues from the end of the previous one.
	        	if (mode==LEFT) setSelectDateListIndex(SelectDateList_Size()-1);
	        	
	    		strDateID = strDate + " " + DayTrackerService.getInstance().getGMT();
	    		// Only for today, with no selected-day rows loaded, is the cursor moved onto
	    		// today's own entry.
	    		if (DayTrackerService.m_SelectTrackerList.size()==0 && strDateID.equals(DayTrackerService.m_strDateID) ) 
	    			getTodayDateList(strDate,strDateID);
	    		// A date that really exists in the month list is preferred over the one built from
	    		// the parts.
	    		if (!getSelectDateList().equals(""))
	    			strDateID = getSelectDateList();
	        	
	        }else{	
	        	strDateID = getSelectDateList();
	        }
			// Order matters: m_strDateID is set before getSelectDateID fills the shared selected
			// list, and ShowData then reads that list.
			currentDay.setText(RegroupDate(strDateID));
			m_strDateID = strDateID;
	     	getSelectDateID(m_strDateID);
	     	ShowData(m_strDateID);
	     	
		}
		
	}
	/**
	 * Reloads the month list, then moves the cursor until an entry equals strToday; with three
	 * entries and no match the loop leaves the cursor at 2, the last entry, and with an empty list
	 * it stays 0.
	 */
	public void getTodayDateList(String strDateID,String strToday){
		setClickDateList(strDateID);	
		for (int i = 0; i< getInstance().SelectDateList_Size();i++){
			getInstance().setSelectDateListIndex(i);
			if (strToday.equals(getInstance().getSelectDateList()))
				break;
		}
	}
    
    private ListViewAdapter m_adapter=null;
    /**
     * Shared field overwritten by every getView call; it only holds the holder of the row bound
     * last.
     */
    private ViewHolder holder=null;
    /**
     * Caches each row's subviews in its tag so getView looks them up once per inflated row.
     */
    class ViewHolder{
    	TextView TextView1;
    	TextView address;
    	TextView nearby_place;
    	TextView residence_time;
    	TextView time_stamp;
    	ImageView trackImage; 
    	LinearLayout linearLayout_Address;
    	LinearLayout linearLayout_ResidenceTime;
    }
    
	private void ReMonthView(){
    // Flags the month view for a refresh after the shown date changes.
    if (TrackMonthView.getInstance()!=null) TrackMonthView.getInstance().setRe_Update();
    }
    private class ListViewAdapter extends BaseAdapter {         
    	
        private LayoutInflater mInflater;
        
        public ListViewAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }
        
		@Override
		public int getCount() {
			// The row count follows the filtered index list, not m_DayViewList, so hidden points
			// take no rows.
			return checkPointIndexList.size();
		}

		@Override
		public Object getItem(int position) {  
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
			
			// Colours and text size are set only when a row is inflated; recycled rows keep them.
			if (convertView == null) {
                convertView = mInflater.inflate(R.layout.day_view_item, null);
                holder = new ViewHolder();
                holder.TextView1 = (TextView)convertView.findViewById(R.id.textView1);	
                holder.nearby_place = (TextView)convertView.findViewById(R.id.textView_nearby_place);
                holder.nearby_place.setTextColor(Color.WHITE);
                holder.nearby_place.setTextSize(18);
                holder.address = (TextView)convertView.findViewById(R.id.textView_address);
                holder.address.setTextColor(Color.CYAN);
                holder.residence_time = (TextView)convertView.findViewById(R.id.textView_residence_time);
                holder.residence_time.setTextColor(Color.GREEN);
                holder.time_stamp = (TextView)convertView.findViewById(R.id.textView_utc_time);
                holder.time_stamp.setTextColor(Color.GRAY);
                holder.trackImage = (ImageView)convertView.findViewById(R.id.imageView1);
                holder.linearLayout_Address = (LinearLayout)convertView.findViewById(R.id.linearLayout2);
                holder.linearLayout_ResidenceTime = (LinearLayout)convertView.findViewById(R.id.linearLayout3);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
			try {
				
				// If either bound fails, nothing is set and a recycled row keeps the content of
				// the point it last showed.
				if ( checkPointIndexList.size()>position && m_DayViewList.size() > checkPointIndexList.get(position)){
					DayClassTable selectData = m_DayViewList.get(checkPointIndexList.get(position));
					int nSelectDrawable = 0;
					if (selectData!=null){			
						// Check points show address and residence time; every other point type
						// hides both rows and is labelled as an event.
						if (Integer.valueOf(selectData.getFieldValue(selectData.DAY_DB_POINT_TYPE))==selectData.CHECK_POINT){
							nSelectDrawable = m_nDrawable_Check_point;		
							holder.TextView1.setText(getString(R.string.dayview_item_nearby_place));
							holder.linearLayout_Address.setVisibility(View.VISIBLE);
							holder.linearLayout_ResidenceTime.setVisibility(View.VISIBLE);
							holder.address.setText(selectData.getFieldValue(selectData.DAY_DB_ADDRESS));
							long residenceTime = Long.valueOf(selectData.getFieldValue(selectData.DAY_DB_RESIDENCE_TIME));
							
							// Without a DayTrackerTabs instance the residence text is left as it
							// was.
							if ((DayTrackerTabs.getInstance() != null) ) {
								holder.residence_time.setText(DayTrackerTabs.getInstance().getDuration(residenceTime));
							}
						}
						else{
							nSelectDrawable = m_nDrawable_Event_point;
							holder.TextView1.setText(getString(R.string.textview_event));
							holder.address.setText(selectData.getFieldValue(selectData.DAY_DB_ADDRESS));
							holder.linearLayout_Address.setVisibility(View.GONE);
							holder.linearLayout_ResidenceTime.setVisibility(View.GONE);
						}					
				    	holder.nearby_place.setText(selectData.getFieldValue(selectData.DAY_DB_NEARBY_PLACE));
				        holder.time_stamp.setText(selectData.getFieldValue(selectData.DAY_DB_TIME_STAMP));

						holder.trackImage.setBackgroundResource(nSelectDrawable);
					}
				}
			} catch (Exception e) {
				if (DayTrackerService.m_bLogFile) LogFile.writeToFile("TrackDayView->getview() "+e.getMessage()+"  Error ");
			}
			
			// Even rows are dark gray and odd rows black, by row position.
			if( position % 2 == 0)
				convertView.setBackgroundColor(Color.DKGRAY);
			else
				convertView.setBackgroundColor(Color.BLACK);
			
			return convertView;
		}
	}
    private void getSelDate(){
  		Calendar calendar = Calendar.getInstance();
  		// When no year is set, today's date is filled in, with Calendar's 0-based month converted
  		// to 1-based.
  		if (m_nYear==0){
  			setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH));
  		}
  		calendar.set(m_nYear,m_nMonth-1, m_nDay);
  		SelDate(m_nYear,m_nMonth,m_nDay,CENTER);
  	}
    /**
     * Moves the cursor one step back; if that leaves the list, the stored date goes back one day
     * and SelDate reloads that month in LEFT mode, so the first day of a month leads to the
     * previous month's last listed date.
     */
    private View.OnClickListener onPrevDay = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    			Calendar calendar = Calendar.getInstance();
    			int nTempDay = getSelectDateListIndex();
	    		setSelectDateListIndex(--nTempDay);
    			String strDate = "";
    			if (getSelectDateList().equals("")){
    				calendar.set(m_nYear, m_nMonth-1, m_nDay);
    				calendar.add(Calendar.DAY_OF_MONTH, -1);
    				// SelDate runs before setDate here, so SelDate gets the new day through its
    				// arguments while m_nYear still holds the old one.
    				SelDate(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH)+1,calendar.get(Calendar.DAY_OF_MONTH),LEFT);
    				setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH));
    			}
    			else{
    				strDate = getSelectDateList();
    				currentDay.setText(RegroupDate(strDate));
    				// With a valid cursor SelDate reuses the listed entry, so the calendar values
    				// passed here (today's date) are not used to choose the day.
    				SelDate(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH)+1,calendar.get(Calendar.DAY_OF_MONTH),CENTER);
    			}
    			DayTrackerService.setClickDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH));        		
    			ReMonthView();
    	}
    };	
    /**
     * Moves the cursor one step forward; past the last entry, the stored date moves on one day and
     * SelDate reloads that month with the cursor at its first listed date.
     */
    private View.OnClickListener onNextDay = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		Calendar calendar = Calendar.getInstance();
    		int nTempDay = getSelectDateListIndex();
    		setSelectDateListIndex(++nTempDay);
    		String strDate = "";
	       	if (getSelectDateList().equals("")){
				calendar.set(m_nYear, m_nMonth-1, m_nDay);
				calendar.add(Calendar.DAY_OF_MONTH, 1);
				setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH));
			}
			else{
				strDate = getSelectDateList();
	    		currentDay.setText(RegroupDate(strDate));
			}
	       	SelDate(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH)+1,calendar.get(Calendar.DAY_OF_MONTH),RIGHT);
	       	DayTrackerService.setClickDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH));
	       	ReMonthView();
    	}
    };	
    private View.OnClickListener onCurrentDay = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		new DatePickerDialog( 
    		TrackDayView.this, mDateSetListener, m_nYear,m_nMonth-1,m_nDay).show(); 
    	}
    };	     
    private DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
        	
    		// The picked date is stored and shared, then the month list is cleared so SelDate
    		// builds the date from these parts instead of reusing the old cursor.
    		setDate(year, monthOfYear+1, dayOfMonth);
    	
         	DayTrackerService.setClickDate(m_nYear, m_nMonth, m_nDay);
         	
         	ClickDateListClear();
         	
        	SelDate(year, monthOfYear+1, dayOfMonth, CENTER);
        	
        	ReMonthView();
        }
    };   
	@Override
	protected void onStop() {
		super.onStop();
		if (DayTrackerService.m_bLogFile) LogFile.writeToFile("TrackDayView->onStop() ");
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (DayTrackerService.m_bLogFile) LogFile.writeToFile("TrackDayView->onResume() ");
		// doResume reapplies the date shared through DayTrackerService.setClickDate, so a date set
		// there by any caller becomes the shown day.
		doResume();
	}
	public void doResume() {
		if (DayTrackerService.m_bLogFile) LogFile.writeToFile("TrackDayView->doResume() ");
		// The shared date is applied only when its year and month are nonzero; otherwise the
		// current date fields are kept.
		if (DayTrackerService.m_nClickYear != 0 && DayTrackerService.m_nClickMonth != 0)
			setDate(DayTrackerService.m_nClickYear, DayTrackerService.m_nClickMonth,DayTrackerService.m_nClickDay);
		getSelDate();
        // An empty shared status text leaves the current text in place.
        if(!DayTrackerService.getTextView().equals("")){
     	   textView.setText(DayTrackerService.getTextView());
        }
        
	}
	@Override
	protected void onStart() {
		super.onStart();
		if (DayTrackerService.m_bLogFile) LogFile.writeToFile("TrackDayView->onStart() ");
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		if (DayTrackerService.m_bLogFile) LogFile.writeToFile("TrackDayView->onRestart() ");
	}
	@Override
	protected void onPause() {
		super.onPause();
		if (DayTrackerService.m_bLogFile) LogFile.writeToFile("TrackDayView->onPause() ");
	}
	@Override
	public void onDestroy(){
		if (DayTrackerService.m_bLogFile) LogFile.writeToFile("TrackDayView->onDestroy() ");
		// DayViewClear runs before super.onDestroy, so the receiver is unregistered while the
		// activity is still valid.
		DayViewClear();
		super.onDestroy();
	}
	
	/**
	 * Dispatches "DayTracker_DayView" broadcasts on their "command" extra; unknown commands only
	 * reach the log line.
	 */
	class BroadcastReceiverDayView extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
		if (DayTrackerService.m_bLogFile) LogFile.writeToFile("TrackDayView->BroadcastReceiver() on");
			int nUpdateIndex;
			boolean bNewCheckPoint;
			int nCommand;
			String strTitle = "";
			if(intent.getAction().equals("DayTracker_DayView")){
				nCommand = intent.getIntExtra("command", 0);
				// Point updates are ignored while a past day is shown; a new point appends its
				// list index and, when it is index 0, ShowData rebuilds the whole list from the
				// today list.
				if(nCommand == DayTrackerService.DAYVIEW_UPDATE_POINT && m_bSelectTodayList){
					nUpdateIndex = intent.getIntExtra("DayViewIndex", 0);
					bNewCheckPoint = intent.getBooleanExtra("IsUpdate", false);
					if (bNewCheckPoint){ 
						strTitle = "Add Point";
						checkPointIndexList.add(nUpdateIndex);
						if (nUpdateIndex == 0) ShowData(DayTrackerService.m_strDateID);
					}
					else
						strTitle = "Update Point";
					m_adapter.notifyDataSetChanged();
					// After any point update the list scrolls to the last row.
					PointListView.setSelectionFromTop(checkPointIndexList.size()-1, 0);
				}else if (nCommand == DayTrackerService.DAYVIEW_TEXTVIEW){
					strTitle = " 傳TextView";
					String strGPSValue = intent.getStringExtra("GPSMessage").toString();
					textView.setText(strGPSValue);
			    	
			    }else if (nCommand == DayTrackerService.ALL_VIEW_COMMAND_SELECT_TODAY){
			    	SelectToday();	
			    }
				else if (nCommand == DayTrackerService.DAYVIEW_UPDATE){
					ShowData(DayTrackerService.m_strDateID);	
				}
			}
			if (DayTrackerService.m_bLogFile) LogFile.writeToFile("TrackDayView->BroadcastReceiver() getAction:"+intent.getAction().toString()+ " 動作:"+strTitle);
			
		}		
	}	
	/**
	 * Asks the service to download point details; ShowData calls it after filling the download
	 * queues.
	 */
	private void sendService(){
    	Intent intent_service = new Intent();
		intent_service.setAction("DayTracker_Service");
		intent_service.putExtra("command", DayTrackerService.DAYTRACKERSERVICE_COMMAND_DOWNLOAD); 
		sendBroadcast(intent_service);
	} 	
	/**
	 * The today list is used only when no selected-day rows are loaded and the ID equals the
	 * service's today ID; then both the today download queue and the selected list are cleared.
	 */
	private void ShowData(String strDateID) {
		
		checkPointIndexList.clear();
		
		long lMaxValue = 0;
		int nSize;
		
		if (DayTrackerService.m_SelectTrackerList.size()==0 && 
				strDateID.equals(DayTrackerService.m_strDateID) ) {
			nSize = DayTrackerService.m_TodayTrackList.size();
			m_bSelectTodayList = true;
			m_DayViewList = DayTrackerService.m_TodayTrackList;
			
			DayTrackerService.DownloadTodayList.clear();
			DayTrackerService.m_SelectTrackerList.clear();
		}
		else{
			nSize = DayTrackerService.m_SelectTrackerList.size();
			m_bSelectTodayList = false;
			m_DayViewList = DayTrackerService.m_SelectTrackerList;	
		}
		DayClassTable newPoint = null; 
		// The selected-day download queue is cleared on every rebuild, including rebuilds of the
		// today list.
		DayTrackerService.DownloadSelectList.clear();
		for (int i = 0 ;i < nSize ; i++){
			
			if (m_bSelectTodayList){
				if (DayTrackerService.getInstance()!=null){
					
					newPoint = DayTrackerService.getInstance().getTodayTrackList(i);
				}
			}
			else{
				newPoint = DayTrackerService.m_SelectTrackerList.get(i);
			}
			
			if (Long.valueOf(newPoint.getFieldValue(newPoint.DAY_DB_FAVORITES_ID))>=lMaxValue)
				lMaxValue = Long.valueOf(newPoint.getFieldValue(newPoint.DAY_DB_FAVORITES_ID));
			// Check points and event points both go through the location filter; other point types
			// never get a row.
			if (Integer.valueOf(newPoint.getFieldValue(newPoint.DAY_DB_POINT_TYPE)) == newPoint.CHECK_POINT){	
				AddCheckPointIndexList(newPoint,i);
				// check points missing their address or nearby place are queued for download
				if (!m_bSelectTodayList){
					if (newPoint.getFieldValue(newPoint.DAY_DB_ADDRESS).equals("") || newPoint.getFieldValue(newPoint.DAY_DB_NEARBY_PLACE).equals(""))
						DayTrackerService.DownloadSelectList.add(i);
				}
				if (m_bSelectTodayList)
					if (newPoint.getFieldValue(newPoint.DAY_DB_ADDRESS).equals("") || newPoint.getFieldValue(newPoint.DAY_DB_NEARBY_PLACE).equals(""))
						DayTrackerService.DownloadTodayList.add(i);
			}
			else if (Integer.valueOf(newPoint.getFieldValue(newPoint.DAY_DB_POINT_TYPE)) == newPoint.EVENT_POINT){
				AddCheckPointIndexList(newPoint,i);
			}
		}
		
		// The no-data text depends on nSize, not on how many rows passed the filter. A day whose
		// points are all filtered out shows an empty list.
		if (nSize == 0){
	    	textViewNodata.setVisibility(View.VISIBLE);
	    	PointListView.setVisibility(View.GONE);
		}
		else{
			textViewNodata.setVisibility(View.GONE);
	    	PointListView.setVisibility(View.VISIBLE);
		}
		// The service is asked to download on every rebuild, even if nothing was queued.
		sendService();
		m_adapter.notifyDataSetChanged();
		// For today the list scrolls to the newest row.
		if (m_bSelectTodayList && nSize > 0){
			PointListView.setSelectionFromTop(checkPointIndexList.size()-1, 0);
		}	
	}
	
	private void AddCheckPointIndexList(DayClassTable newPoint,int index){
		if (Utility.isValidLocation(newPoint))
			checkPointIndexList.add(index);
	}	
        
	/**
	 * Fills the shared selected list with one DayClassTable per row, copying each column by
	 * position; for today's ID no query runs and the list stays empty, which makes ShowData use
	 * the today list.
	 */
	private void getSelectDateID(String strDateID) {
		if (DayTrackerService.getInstance()!=null){
		if (DayTrackerService.getInstance().IsExistDB()){
			DayTrackerService.m_SelectTrackerList.clear();
			if (!strDateID.equals(DayTrackerService.m_strDateID)){	
				Cursor Mycursor = DayTrackerService.m_trackerDB.query(strDateID);
				if (Mycursor != null){
					DayClassTable Point = null;
					Mycursor.moveToFirst();
					for (int i = 0; i < Mycursor.getCount();i++){
						Point = new DayClassTable();
						for (int j = 0; j<Mycursor.getColumnCount();j++)
							Point.setFieldValue(j, String.valueOf(Mycursor.getString(j)));
						DayTrackerService.m_SelectTrackerList.add(Point);
						Mycursor.moveToNext() ; 
					} 
					Mycursor.close();
				}
			}
		}
		else{
			// When the service reports no database, its shared database handle is set to null.
			DayTrackerService.m_trackerDB = null;
		}	
		}
	}
    public DayClassTable getMarkPointList(int position){
		DayClassTable SelectData = null;
		// Row position to point through the index list; returns null when the position is out of
		// range.
		if(checkPointIndexList.size()>position && m_DayViewList.size()>=checkPointIndexList.size())
			SelectData = m_DayViewList.get(checkPointIndexList.get(position));
		return SelectData;
	}
	public int getMarkPointListSize(){
		return checkPointIndexList.size();
	}
	public LinkedList<DayClassTable> getSelectList(){
		return m_DayViewList;
	}
	public boolean IsTodayList(){
		return m_bSelectTodayList;
	}
	/**
	 * Back to today: the date is zeroed and the stepping list cleared, so getSelDate builds
	 * today's date again.
	 */
	public void SelectToday(){
   		setDate(0, 0, 0);
   		ClickDateListClear();
   		getSelDate();
	}
	public DayClassTable getDayList(int position){
		DayClassTable DayTable = null;
		if(m_DayViewList.size()>position)
			DayTable = m_DayViewList.get(position);
		return DayTable;
	}
	public String getSelectDate(){
		return m_strDateID;
	}
	public void onTestPanel(){

	if (textView.getVisibility() == View.VISIBLE){
			textView.setVisibility(View.GONE);
		}
		else{
			textView.setVisibility(View.VISIBLE);
	    	}
	}
	/**
	 * Shows today, then scrolls to the last row of the rebuilt list.
	 */
	public void AddEvent(int index){
		SelectToday();
		PointListView.setSelectionFromTop(checkPointIndexList.size()-1, 0);
	}
	public void setClickDateList(String strDate){
		// The cursor is set to 0 before loading, so afterwards it points at the first listed date,
		// or nowhere if the query found none.
		setSelectDateListIndex(0);
		ClickDateListClear();
		TrackTable trackTable = new TrackTable();
		if (DayTrackerService.getInstance() != null && DayTrackerService.getInstance().IsExistDB()){
			Cursor Mycursor = DayTrackerService.m_trackerDB.queryMonth(strDate);
				if (Mycursor != null){
					Mycursor.moveToFirst();   
					for (int i = 0; i < Mycursor.getCount();i++){
						// Reads the date ID column by TrackTable's column index.
						m_ClickDateList.add(Mycursor.getString(trackTable.TRACK_DB_DATE_ID));
						Mycursor.moveToNext() ; 
					} 
					Mycursor.close();
				}
		}
	}
	public void setSelectDateListIndex(int index){
		m_nSelectDateIndex = index;
	}
	public int getSelectDateListIndex(){
		return m_nSelectDateIndex;
	}
	public String getSelectDateList(){
		String strTempDate = "";
		// Returns an empty string when the cursor is out of range; callers treat that as no listed
		// date.
		if (!IsNull()) strTempDate = m_ClickDateList.get(m_nSelectDateIndex);
		return strTempDate;
	}
	private boolean IsNull(){
		boolean bReturn = true;
		if (m_nSelectDateIndex>=0 && m_nSelectDateIndex < m_ClickDateList.size())
			bReturn = false;	
		return bReturn;
	}
	public void ClickDateListClear(){
		m_ClickDateList.clear();
	}
	public int SelectDateList_Size(){
		return m_ClickDateList.size();
	}
	public ArrayList<String> getClickDateList(){
		return m_ClickDateList;
	}
	/**
	 * Turns a date ID longer than 8 characters into dashed form, e.g. "12345678 A" becomes
	 * "1234-56-78 A"; shorter strings give an empty label.
	 */
	private String RegroupDate(String strDate){
		String strTemp="";
		if (strDate.length()>8){
			strTemp = strDate.substring(0, 4)+"-"+strDate.substring(4, 6)+"-"+strDate.substring(6, strDate.length())   ; 		
		}
		return strTemp;
	}
}
