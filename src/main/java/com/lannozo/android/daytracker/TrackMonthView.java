/*
 * Shows one month as a 7-column grid of day cells, each with the summed distance of that day's
 * records, and lets the user change the month or open a day. onResume fills the weekday names.
 * While the reload flag is set, doResume picks the month (today's, or the one last clicked as held
 * by DayTrackerService), has the service load that month's records into its shared m_ListViewData,
 * and CalendarDay rebuilds m_CalendarList, which AppsAdapter renders. The arrows, the date-picker
 * dialog and a "DayTracker_MonthView" broadcast each change m_nYear/m_nMonth and run the same
 * load-then-rebuild sequence. Clicking a day stores the date in the service and hands it to
 * TrackDayView before switching to the day view.
 */
package com.lannozo.android.daytracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Locale;

public class TrackMonthView extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Static reference other classes use to reach the live activity. It is set in onCreate and set
	 * back to null in MonthViewClear, so it is null before creation and after destruction.
	 */
	public static TrackMonthView instance = null;	

	public static  TrackMonthView getInstance() {
		return instance;
	}
	
	private AppsAdapter myAdapter = null;
	/**
	 * One entry per grid cell in row order: 7 weekday headers, then the previous month's last
	 * days, the shown month's days and the next month's first days. CalendarDay appends to it
	 * after each caller clears it.
	 */
	private LinkedList<CalendarSet> m_CalendarList= new LinkedList<CalendarSet>();
	private Calendar m_calendar;
	private Button currentMonth;
	/**
	 * m_nYear and m_nMonth are the shown month, with the month as 1..12 rather than Calendar's
	 * 0-based value. m_nDay is today's day of month and is set only by getThisMonth.
	 */
	private int m_nYear,m_nMonth,m_nDay;
	private int m_nClickYear=0,m_nClickMonth=0,m_nClickDay=0;
	private String m_strClickDay="";
	/**
	 * Column of the next cell, 1..7, where 1 is the Sunday column; setCalendarValue colours column
	 * 1 red.
	 */
	private int m_nCount;
	private GridView gridView;
	private ImageView prevMonth,nextMonth;	
	private ViewGroup.LayoutParams params;    	
	private BroadcastReceiver myReceiver = new BroadcastReceiverMonthView();  
	private LinearLayout m_MainView=null;
	public final int IMG_PADDING=20;
	private int mGridViewWidth = 50, mGridViewHeight = 50; 
	/**
	 * While true, the next onResume reloads the month. doResume clears it only when the load
	 * succeeds, and setRe_Update sets it again.
	 */
	private  boolean m_bReUpdate=true;
	/**
	 * Index in m_CalendarList of today's cell, used by setDistance. It is only meaningful when the
	 * grid was last built for the current month.
	 */
	private int m_nTodayIndex=0;
	/**
	 * Weekday names, indexed 0 = Sunday to 6 = Saturday, filled in onResume and copied into the
	 * header cells.
	 */
	private String[] mDayStrs;


    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	instance = this;
    	setContentView(R.layout.calendarsample);
    	if(DayTrackerService.m_bLogFile) LogFile.writeToFile("TrackMonthView->onCreate() ");
    	findView();
    	m_bReUpdate=true;
    	 // 註冊廣播事件
		IntentFilter filter = new IntentFilter();  
		// Broadcasts with this action drive BroadcastReceiverMonthView; MonthViewClear unregisters
		// the receiver from onDestroy.
		filter.addAction("DayTracker_MonthView");  		       		
		registerReceiver(myReceiver,filter);
		// Only allocated here; the names are filled in onResume, which runs after onCreate and
		// before any grid is built.
		mDayStrs = new String[/* days of the week */7];

    }

	private View.OnClickListener onPrevMonth = new View.OnClickListener(){
		public void onClick(View v)	{
			// Stepping back from January gives 0, which wraps to December of the previous year.
			// InspectionFile is called with the new year only on this year change.
			m_nMonth--;
			if(m_nMonth<1)
			{
				m_nYear--;
				m_nMonth=12;
				if(DayTrackerService.getInstance()!=null)
					DayTrackerService.getInstance().InspectionFile(m_nYear);
			}
			CalendarUpdates();
		}    };

	private View.OnClickListener onNextMonth = new View.OnClickListener(){
		public void onClick(View v)	{
			// Stepping forward from December gives 13, which wraps to January of the next year.
			m_nMonth++;
			if(m_nMonth>12)
			{
				m_nYear++;				
				m_nMonth=1;
			}
			CalendarUpdates();
		}    };

	private View.OnClickListener onCurrentMonth = new View.OnClickListener(){

		public void onClick(View v)	{
			Calendar c = Calendar.getInstance();
			// DatePickerDialog takes a 0-based month while m_nMonth is 1..12. Day 1 exists in every
			// month; today's day (m_nDay) would roll a shorter month over into the next one.
			CustomerDatePickerDialog mDialog= new CustomerDatePickerDialog(TrackMonthView.this,mDateSetListener, m_nYear, m_nMonth-1, 1);   			
   			mDialog.show();
   			// The picker is looked up in the dialog's window after show(); if none is found, all
   			// three fields stay visible.
   			DatePicker dp = mDialog.findDatePicker((ViewGroup) mDialog.getWindow().getDecorView());
   			if (dp != null)
   			{
   				// The three fields sit in a LinearLayout inside the DatePicker's own. The day field,
   				// which a month picker does not need, has the smallest view id.
   				ViewGroup fields = (ViewGroup) ((ViewGroup) dp.getChildAt(0)).getChildAt(0);
   				// Example: with field ids 5, 3 and 8, nMin ends as 3 and the loop hides only the
   				// second child.
   				int nMin=Math.min(fields.getChildAt(0).getId(), fields.getChildAt(1).getId());
   				nMin =Math.min(nMin, fields.getChildAt(2).getId());
   				for(int i=0;i<3;i++)
   				{
   					if(nMin==fields.getChildAt(i).getId())
   						fields.getChildAt(i).setVisibility(View.GONE);
   				}
   				// Logs the picker's first child, the three field ids and today's date, only when
   				// file logging is on; c is used only here.
   				if(DayTrackerService.m_bLogFile) LogFile.writeToFile("---------------------"+dp.getChildAt(0).toString()+"--------------------------");
   				if(DayTrackerService.m_bLogFile) LogFile.writeToFile("---------------------"+fields.getChildAt(0).getId()+"--------------------------");
   				if(DayTrackerService.m_bLogFile) LogFile.writeToFile("---------------------"+fields.getChildAt(1).getId()+"--------------------------");
   				if(DayTrackerService.m_bLogFile) LogFile.writeToFile("---------------------"+fields.getChildAt(2).getId()+"--------------------------");
   				if(DayTrackerService.m_bLogFile) LogFile.writeToFile("---------------------"+c.get(Calendar.DATE)+"--------------------------");
   			}
		}    };
		/**
		 * Releases what the activity holds and unregisters the receiver. After this runs, the
		 * adapter, list and calendar are null, so no other method of the class may run.
		 */
		private void MonthViewClear() 
		{
			instance = null;	
			myAdapter.clear();
			myAdapter=null;
			m_CalendarList.clear();
			m_CalendarList=null;
			m_calendar.clear();
			m_calendar=null;
			m_strClickDay=null;
			unregisterReceiver(myReceiver);
			myReceiver=null;
			m_MainView=null;
			Arrays.fill(mDayStrs, null);
			params=null;
		}
    	/**
    	 * Wires the header controls to their listeners and creates the adapter, but leaves
    	 * attaching the adapter to Re_setLayout.
    	 */
    	private void findView() 
    	{
    		prevMonth = (ImageView) findViewById(R.id.prevMonth);
    		prevMonth.setOnClickListener(onPrevMonth);

    		nextMonth = (ImageView) findViewById(R.id.nextMonth);
    		nextMonth.setOnClickListener(onNextMonth);

    		currentMonth = (Button) findViewById(R.id.currentMonth);
    		currentMonth.setOnClickListener(onCurrentMonth);

    		gridView=(GridView) findViewById(R.id.calendar);   		
    		myAdapter = new AppsAdapter(this);      

    		Re_setLayout();
    		gridView.setOnItemClickListener(this); 
    	}
    	/**
    	 * View sizes are known only after a layout pass, so the adapter is attached and the cell
    	 * size computed in a global layout listener. Attaching the adapter there means getView
    	 * never runs while params is still null.
    	 */
    	private void Re_setLayout()
    	{
            m_MainView= (LinearLayout) findViewById(R.id.linearLayout2);
            ViewTreeObserver vto = m_MainView.getViewTreeObserver(); 
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
                @Override 
                public void onGlobalLayout() { 
                	// The listener removes itself first so it runs once; otherwise every later
                	// layout would reset the adapter and recompute params.
                	m_MainView.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
           		 	gridView.setAdapter(myAdapter);
           		 	setLayout();
                } 
            }); 
    	}
    	/**
    	 * Cell width is the grid area's width split into 7 columns. Cell height is the area below
    	 * linearLayout1 split into size / 7 rows, minus 5 pixels. Example: a 700x800 area, a
    	 * 100-pixel linearLayout1 and 49 cells give 7 rows, width 100 and height 700 / 7 - 5 = 95.
    	 * The list must already hold at least 7 cells so the row count is not 0.
    	 */
    	private void setLayout()
    	{
    		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);  
            Display display = manager.getDefaultDisplay();  
            /* 取得螢幕寬、高的anchor */
            display.getWidth();
            display.getHeight();
            int nShowCount=7;
            
			AbsoluteLayout absoluteLayout=(AbsoluteLayout) findViewById(R.id.widget0);
			LinearLayout linearLayout1= (LinearLayout) findViewById(R.id.linearLayout1);
          
            int nHeight=absoluteLayout.getHeight()-linearLayout1.getHeight();
            int nWidth=absoluteLayout.getWidth();
            int nShowheightCount=(m_CalendarList.size()/7);
            int gridViewWidth = nWidth / nShowCount ;
            int gridViewHeight = (nHeight / nShowheightCount)-5;

			mGridViewWidth=gridViewWidth ;
			mGridViewHeight=gridViewHeight;
            params = new AbsListView.LayoutParams(mGridViewWidth, mGridViewHeight);
    	}
    	/**
    	 * Replaces m_calendar with a fresh calendar set to now. It then reads the year, the month
    	 * (converted to 1..12) and the day, so it both selects today's month and refreshes m_nDay.
    	 */
    	private void getThisMonth()
    	{
    		m_calendar = Calendar.getInstance(Locale.getDefault());
    		m_nYear=m_calendar.get(Calendar.YEAR);
    		m_nMonth=m_calendar.get(Calendar.MONTH)+1;
    		m_nDay=m_calendar.get(Calendar.DATE);
    	}
    	/**
    	 * Adapter over the outer m_CalendarList; its count and cells come straight from that list,
    	 * so notifyDataSetChanged must follow every rebuild.
    	 */
    	public class AppsAdapter extends BaseAdapter
    	{
    		private LayoutInflater mInflater;
    		private ViewHolder holder = null;  
    			
    		public AppsAdapter(Context c)
    		{
    			mInflater = LayoutInflater.from(c);
    		}    		 		
    		public void clear()
    		{
    			mInflater=null;    			
    			holder=null;
    			params1=null;
    		}
    		 ViewGroup.LayoutParams params1 = new AbsListView.LayoutParams(mGridViewWidth, mGridViewHeight);
    		/**
    		 * Returning the cell's IsShow disables headers and other months' days, so only days of
    		 * the shown month can be clicked and reach onItemClick.
    		 */
    		@Override
    		public boolean isEnabled(int position) {
    			CalendarSet calendarSet = m_CalendarList.get(position);
    			return calendarSet.IsShow;
    		}
    		public final Object getItem(int position)
    		{
    			return position;
    		}
    				
    		public final long getItemId(int position)
    		{
    			return position;
    		}
    				 			
    		public final int getCount()
    		{
    			return m_CalendarList.size();
    		}
    		/**
    		 * Reuses convertView through the ViewHolder kept in its tag and inflates calendarday
    		 * only when no recycled view is given.
    		 */
    		public View getView(int position,View convertView,ViewGroup parent)
    		{
    			if(convertView == null)
    			{
    				convertView = mInflater.inflate(R.layout.calendarday,null);
    				holder = new ViewHolder();             				
    				holder.per_day = (TextView)convertView.findViewById(R.id.textView_month_day);
    				holder.per_distance = (TextView)convertView.findViewById(R.id.textView_month_distance);
    				convertView.setTag(holder);
    			}
    			else
    			{
    				holder = (ViewHolder)convertView.getTag();
    			}
    			
    			CalendarSet calendarSet = m_CalendarList.get(position);
    			
    			// Reset to visible on every call because a recycled view may come from a header
    			// cell, where the distance line was hidden.
    			holder.per_distance.setVisibility(View.VISIBLE);
    			// Positions 0..6 are the weekday header row, with centred text and no distance
    			// line; day cells put the number at the top.
    			if(m_CalendarList.size()>position&&position<7){
    				holder.per_day.setGravity(Gravity.CENTER);    				
    				holder.per_distance.setVisibility(View.GONE);
    				}
    			else
    				holder.per_day.setGravity(Gravity.TOP);   
    			
    			holder.per_day.setText(calendarSet.number);
    			holder.per_day.setTextColor(calendarSet.color);
    			holder.per_day.setEnabled(calendarSet.IsShow);
    			
    			holder.per_distance.setText(calendarSet.distance);
    			holder.per_distance.setTextColor(calendarSet.color);
    			holder.per_distance.setEnabled(calendarSet.IsShow);
    			
    			convertView.setBackgroundResource(R.drawable.calender_bg_blue);
    			// Every cell gets the shared params from setLayout, so all cells are the same
    			// size.
    			convertView.setLayoutParams(params);
    			return convertView;
    		}
    	}
    	class ViewHolder
    	{
    		TextView per_day;
    		TextView per_distance;
    	}
    	
    	/**
    	 * Content of one cell. number holds a day number or a weekday name, IsShow marks days of
    	 * the shown month, and distance stays empty unless records exist for that day.
    	 */
    	class CalendarSet
    	{
    		String number=null;
    		int color=0;
    		boolean IsShow=true;
    		String distance="";
    	}
    	class BroadcastReceiverMonthView extends BroadcastReceiver{
    		public void onReceive(Context context, Intent intent) {     	    	
    			String strTitle="";
    			if (intent.getAction().equals("DayTracker_MonthView")){
    				// Only ALL_VIEW_COMMAND_SELECT_TODAY is acted on; a missing extra gives -1 and
    				// falls to default.
    				int nAction = intent.getIntExtra("command", -1);    				
    				switch(nAction){  
    				case DayTrackerService.ALL_VIEW_COMMAND_SELECT_TODAY:
    					// Resets m_nYear, m_nMonth and m_nDay to today, so the rebuild shows the
    					// current month with today highlighted.
    					getThisMonth();
    					
    					m_CalendarList.clear();    					
    					currentMonth.setText(
    							new StringBuilder()
    							.append(m_nYear).append("-")
    							.append(DayTrackerTabs.getInstance().getTimeString(m_nMonth)).toString());    					
    					String strMonth = DayTrackerTabs.getInstance().getTimeString(m_nMonth);
 			            // The month's records must be loaded into the service before CalendarDay,
 			            // which reads them through getMonthData.
 			            if(DayTrackerService.getInstance()!=null)
 			            	DayTrackerService.getInstance().getSelectMonthData(String.valueOf(m_nYear)+strMonth,m_nYear);  
 			            
    					CalendarDay(m_nYear,m_nMonth);
    					myAdapter.notifyDataSetChanged();
    					strTitle="update";
    					break;
    				default:
    					break;    
    				}    	    		    	       
    			}
    	    	if(DayTrackerService.m_bLogFile)LogFile.writeToFile("TrackMonthView->"+ "BroadcastReceiver() " + "getAction:" + intent.getAction().toString() + " 動作:" + strTitle);
    	    }
    	}                  
    	 /**
    	  * Appends the header row and the month's cells to m_CalendarList; callers clear the list
    	  * first. nWeek is the weekday of the 1st (1 = Sunday through 7 = Saturday), and nWeek - 1
    	  * days of the previous month fill the first row before it.
    	  */
    	 private void CalendarDay(int Year,int Month)
    	 {	    	 
    		 	m_calendar.clear();
    		 	
		        // Calendar months are 0-based, hence Month - 1; clear() first drops the time
		        // fields so only the date is set.
		        m_calendar.set(Year, Month-1, 1);
    			int nWeek=m_calendar.get(Calendar.DAY_OF_WEEK);
    			setCalendarValue(1,7,false,true);
    			int nDay=7;
    			// The seven header cells advance m_nCount through a full cycle and leave it
    			// unchanged; resetting it here puts the first day cell in the Sunday column.
    			m_nCount=1;
    			
    	        // True for months 1, 3, 5, 7, 8, 10 and 12, the 31-day months. nEnd below is the
    	        // previous month's length: February's for March, 31 for January and August, 30
    	        // otherwise.
    	        if((Month>7&&Month%2==0)||(Month<=7&&Month%2==1))
    	        {
    	            int nEnd;
    	            if(Month==3)
    	            {
    	            	if ( IsLeapYear(Year))
    	            		nEnd = 29;//閏年為2/29天
    	            	else
    	            		nEnd = 28;//平年為2/28天
    	            }
    	            else if(Month!=8&&Month!=1)
    	            	nEnd = 30;
    	            else
    	            	nEnd = 31;
    	            // nStart = nEnd - (nWeek - 2) yields nWeek - 1 cells. Example: a 1st on a
    	            // Wednesday (nWeek 4) after a 30-day month gives 28, 29, 30. A 1st on a Sunday
    	            // makes nStart exceed nEnd, so no cell is added.
    	            int nStart=nEnd-(nWeek-2);
    	            setCalendarValue(nStart,nEnd,false,false);
    	            nDay+=(nEnd-nStart+1);
    	            
    	            nStart=1;
    	            nEnd=31;
    	            setCalendarValue(nStart,nEnd,true,false);    
    	            // nDay counts the cells added so far, headers included.
    	            nDay+=nEnd;
    	            
    	            nStart=1;
    	            // Computes the next-month days that complete the last week; a remainder of 0
    	            // would give 7, which is cut to 0. Example: 1st on a Wednesday with 31 days
    	            // gives nDay = 7 + 3 + 31 = 41 and nEnd = 7 - 34 % 7 = 1.
    	            nEnd=7-(nWeek-1+nEnd)%7;
    	            if(nEnd==7)nEnd=0;
    	            
    	            // With 42 or fewer cells, one more week is added. In the example above nEnd
    	            // becomes 8, giving 49 cells: the header row and six week rows.
    	            if(nDay<=42)nEnd+=7;
    	            setCalendarValue(nStart,nEnd,false,false);
       	        }
    	        else
    	        {
    	            // This branch covers months 2, 4, 6, 9 and 11, each preceded by a 31-day
    	            // month, so the previous month's tail always ends at 31.
    	            int nEnd=31;
    	            int nStart=nEnd-(nWeek-2);
    	            setCalendarValue(nStart,nEnd,false,false);
    	            nDay+=(nEnd-nStart+1);
    	            
    	            int nDayCount=0;
    	            // nDayCount is the shown month's length: 28 or 29 for February, 30 for the
    	            // others.
    	            if(Month==2)
    	            {
    	            	if ( IsLeapYear(Year))
    	            		nDayCount = 29;//閏年為2/29天
    	            	else
    	            		nDayCount = 28;//平年為2/28天					
    	            }
    	            else
    	            	nDayCount = 30;//為30天

    	            nStart=1;
    	            nEnd=nDayCount;
    	            setCalendarValue(nStart,nEnd,true,false);
    	            nDay+=nEnd;
    	            
    	            nStart=1;
    	            nEnd=7-(nWeek-1+nEnd)%7;
    	            if(nEnd==7)nEnd=0;
    	            
    	            if(nDay<=42)nEnd+=7;
    	            setCalendarValue(nStart,nEnd,false,false);    	        	
    	        }
    	 }
    	
    	 /**
    	  * Appends one cell per value from start to end. Hidden cells get no distance. Shown cells
    	  * consume records from DayTrackerService.m_ListViewData in order from index 0; a record
    	  * is matched only when the loop reaches its day, so the records are expected in ascending
    	  * day order.
    	  */
    	 private void setCalendarValue(int start, int end,boolean IsShow,boolean IsTitle)
    	 {
    		 int k=0;        		
    		 Calendar calendar = Calendar.getInstance();   	        	
    		 // k is the index of the next record; each call starts again from the first record.
    		 MonthData monthData = getMonthData(k++);
    	        
    		 for(int i = start; i<= end; i++)
    	        {	        	
    			 CalendarSet calendarSet = new CalendarSet();        	
    		 	   	
    			 // For header cells, i from 1 to 7 maps to mDayStrs[0..6].
    			 if(IsTitle)calendarSet.number = mDayStrs[i-1];
    			 else calendarSet.number = String.valueOf(i);
    		 	            
    			 if(IsShow == false)
    			 { 
    				 calendarSet.IsShow = false; 

    				 if(IsTitle)calendarSet.color = Color.BLACK;
    				 else calendarSet.color = Color.GRAY;
    				 	            	
    			 }
    			 else
    			 {    				 
 		        	boolean bSameDay=true;
 		        	double dTotalDistance=0;
 		        	   if(monthData!=null)
 		        	   {
	 		        		String strDateID=monthData.Date_ID;
	 		        		double dDistance;
	 		        		// Characters 6 and 7 of Date_ID are read as the day of month, as in
	 		        		// yyyyMMdd.
	 		        		if(Integer.valueOf(strDateID.substring(6,8))==i)
	 		        		{
	 		        			// sum the distances of all consecutive records of this day
	 		        			while(bSameDay)
	 		        			{
	 		        				// Several records can share a day. Each is added and the next
	 		        				// fetched until a record of another day appears or the list
	 		        				// ends, where getMonthData returns null and the loop stops.
	 		        				// Example: records of 2.0 and 1.5 for the 3rd give 3.5 in cell
	 		        				// 3.
	 		        				if(Integer.valueOf(strDateID.substring(6,8))==i&&monthData!=null)
	 		        				{
	 		        					dDistance=monthData.Total_Distance;
	 		        					dTotalDistance+=dDistance;
	 		        					monthData = getMonthData(k++); 
	 		        					if (monthData!=null)strDateID = monthData.Date_ID;
	 		        				}
	 		        				else
	 		        					bSameDay=false;
	 		        			}
		        				calendarSet.distance=DayTrackerTabs.getInstance().getDistanceTransform(dTotalDistance);
	 		        		}
 		        	   }
	                	calendarSet.IsShow = true;        		        	  
	                	
	                	// Today is highlighted only when the shown year and month are the current
	                	// ones; m_nDay must hold today's day, as set by getThisMonth.
	                	if(calendar.get(Calendar.YEAR) == m_nYear
	                		&& calendar.get(Calendar.MONTH)+1 == m_nMonth 
	                		&& m_nDay == i )
						{      
	                		calendarSet.color = Color.BLUE; 
	                		// The list size before the add is the index this cell will get.
	                		m_nTodayIndex= m_CalendarList.size();
						}
	                	else if(m_nCount == 1) //Sunday day
						{       
	                		calendarSet.color = Color.RED;
						}
						else			//Weekdays
						{
							calendarSet.color = Color.BLACK;
						}				   					    										       
    				 
    			 }

    			 m_CalendarList.add(calendarSet);
    			 m_nCount++;
    			 if(m_nCount>7)m_nCount=1;
    		 }
    	 } 
    	 /**
    	  * Returns record k of the service's shared list, or null when k is outside it, so callers
    	  * stop at null past the end.
    	  */
    	 private MonthData getMonthData(int k) 
    	 {
    		 MonthData monthData = null;
	         if (k >= 0 &&  DayTrackerService.m_ListViewData.size() > k)	           	     	        							    	       	    
	       	    	monthData = DayTrackerService.m_ListViewData.get(k);
			return monthData;
		}


    	 /**
    	  * Gregorian rule: divisible by 4 but not by 100, or divisible by 400. Example: 2024 and
    	  * 2000 are leap years, 1900 is not.
    	  */
    	 private boolean IsLeapYear(int nYear)
    	 {
    		 boolean bFlag = false;
    		 if( nYear%4 == 0 && nYear%100 != 0 )
    			 bFlag = true;
    		 else if( nYear%100 == 0 && nYear%400 == 0 )
    			 bFlag = true;
    		 return bFlag;
    	 }

		/**
		 * Runs when a row of the multi-entry dialog is chosen. It selects entry which in
		 * TrackDayView and asks the service to switch tabs to the day view.
		 */
		DialogInterface.OnClickListener onselect = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) {
				TrackDayView.getInstance().setSelectDateListIndex(which);
	        	if(DayTrackerService.getInstance()!=null) DayTrackerService.getInstance().sendTabs(TrackMonthView.this,DayTrackerTabs.DAYTRACKERTABS_COMMAND_JUMP_DAYVIEW);
	        	if(DayTrackerService.m_bLogFile) LogFile.writeToFile("onClick JUMP_DAYVIEW");
			}
		};
		/**
		 * Hands the clicked date to TrackDayView. With more than one resulting entry the user
		 * picks one from a dialog; otherwise it jumps to the day view at once. Nothing happens
		 * when TrackDayView has no instance.
		 */
		private void showGMTListDialog(String strDate) {
			if (TrackDayView.getInstance() != null){
				TrackDayView.getInstance().setClickDateList(strDate);
		        if(TrackDayView.getInstance().SelectDateList_Size()>1)
				{				
					String[] mDayStr = new String[TrackDayView.getInstance().SelectDateList_Size()];
					// Each entry's text is read by selecting its index first, so this loop leaves
					// the last entry selected; onselect selects the chosen one again before
					// jumping.
					for(int i =0;i< TrackDayView.getInstance().SelectDateList_Size();i++){
						TrackDayView.getInstance().setSelectDateListIndex(i);
						mDayStr[i] = TrackDayView.getInstance().getSelectDateList();
					}    
					AlertDialog dialog = new AlertDialog.Builder(this)
		    		.setIcon(android.R.drawable.ic_menu_more)
		    		.setTitle(getString(R.string.app_name)) 
		    		.setItems(mDayStr, onselect)   		       
		    		.create();
					dialog.show();
				}
				else
				{
		        	if(DayTrackerService.getInstance()!=null) DayTrackerService.getInstance().sendTabs(TrackMonthView.this,DayTrackerTabs.DAYTRACKERTABS_COMMAND_JUMP_DAYVIEW);
		        	if(DayTrackerService.m_bLogFile) LogFile.writeToFile("showGMTListDialog JUMP_DAYVIEW");
				}
			}
		}

		// Resume時的初始動作 
        @Override
        public void onResume() 
        {
        	super.onResume();
        	if(DayTrackerService.m_bLogFile)LogFile.writeToFile("TrackMonthView->"+ "onResume() ");    
            // Refilled on every resume, before any rebuild, from Calendar.SUNDAY (1) through
            // Calendar.SATURDAY (7) into indexes 0..6.
            for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) 
            {
                final int index = i - 1;      
                mDayStrs[index] = DateUtils.getDayOfWeekString(i, DateUtils.LENGTH_MEDIUM);
            }   
           // Skipped once a load has succeeded, so returning to the activity keeps the shown month
           // until setRe_Update is called.
           if(m_bReUpdate)doResume();
	        
        }
    	
    	/**
    	 * Clears and rebuilds the grid for the month chosen by getDBData. The rebuild and refresh
    	 * run even if the load failed; in that case the flag stays set and the next resume tries
    	 * again.
    	 */
    	public void doResume()
    	{
	        m_CalendarList.clear(); 
	        
	        if(getDBData())
	        	m_bReUpdate=false;
	        	
	        setButtonText();
	        
	        myAdapter.notifyDataSetChanged();	        
    	}
    	
    	// onDestroy時的結束動作 
        @Override
        protected void onDestroy() 
        {    
        	if(DayTrackerService.m_bLogFile)LogFile.writeToFile("TrackMonthView->"+ "onDestroy() ");                  
            	// Undoes the registration made in onCreate and drops the static instance before
            	// the activity is destroyed.
            	MonthViewClear();	            	
                super.onDestroy();
        }	
			
    	/**
    	 * Redraws for the current m_nYear/m_nMonth. It sets the year-month title and loads that
    	 * month's records into the service, then rebuilds the list and refreshes the grid. The
    	 * load must come before CalendarDay because the cells read those records.
    	 */
    	private void CalendarUpdates() 
    	{
          currentMonth.setText(
                  new StringBuilder()
                          .append(m_nYear).append("-")
                          .append(DayTrackerTabs.getInstance().getTimeString(m_nMonth)).toString());
  			
	      m_CalendarList.clear(); 
	      
          String strMonth = DayTrackerTabs.getInstance().getTimeString(m_nMonth);
          strMonth = String.valueOf(m_nYear)+strMonth;
          if(DayTrackerService.getInstance()!=null)
        	  DayTrackerService.getInstance().getSelectMonthData(strMonth,m_nYear);
        
		  CalendarDay(m_nYear,m_nMonth);
	      myAdapter.notifyDataSetChanged();	      
      } 
    	/**
    	 * Picks today's month unless the service holds a clicked year and month (both non-zero);
    	 * then that month is used and the click fields are copied in. Returns the load result, or
    	 * false when the service has no instance.
    	 */
    	private boolean getDBData()
    	{
    		boolean bOk=false;
    		
    		getThisMonth();
            if(DayTrackerService.m_nClickYear!=0&&DayTrackerService.m_nClickMonth!=0)
            {
            	
            	m_nYear=DayTrackerService.m_nClickYear;
            	m_nMonth=DayTrackerService.m_nClickMonth;
            	
            	m_nClickYear=DayTrackerService.m_nClickYear;
            	m_nClickMonth=DayTrackerService.m_nClickMonth;
            	m_nClickDay=DayTrackerService.m_nClickDay;
            	m_strClickDay=DayTrackerService.m_strClickDay;

            }
            
            String strMonth = DayTrackerTabs.getInstance().getTimeString(m_nMonth);
            strMonth = String.valueOf(m_nYear)+strMonth;
            
            if(DayTrackerService.getInstance()!=null)
	            bOk=DayTrackerService.getInstance().getSelectMonthData(strMonth,m_nYear);   
    		
	        return bOk;
    	}
    	/**
    	 * Builds the cells and then sets the "year-month" title; the list must have been cleared
    	 * before.
    	 */
    	private void setButtonText() 
    	{
		    CalendarDay(m_nYear,m_nMonth);
	
		    currentMonth.setText(
		              new StringBuilder()
		                      .append(m_nYear).append("-")
		                      .append(DayTrackerTabs.getInstance().getTimeString(m_nMonth)).toString());
  		}     	
  		/**
  		 * Sets the reload flag so the next onResume reloads and rebuilds the month.
  		 */
  		public void setRe_Update()
  		{  			
  			m_bReUpdate=true;  			
  		}
  		/**
  		 * Adds one item per entry of TrackDayView's select list, each with id 1, reading each text
  		 * by selecting its index in turn; TrackDayView must have an instance here.
  		 */
  		@Override  
  		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {  
  		  menu.setHeaderIcon(android.R.drawable.ic_menu_more)  
  		  .setHeaderTitle(getString(R.string.app_name));
  		  for(int i =0;i< TrackDayView.getInstance().SelectDateList_Size();i++){
  			  TrackDayView.getInstance().setSelectDateListIndex(i);
  		      menu.add(0,1,0,TrackDayView.getInstance().getSelectDateList());
  			}
  		} 

  		/**
  		 * Updates today's cell with a live total, only when the first loaded record's Date_ID
  		 * contains the current yyyyMM. It sums today's records (Date_ID containing yyyyMMdd),
  		 * using dDistance instead of the stored total for the record whose Date_ID equals
  		 * DayTrackerService.m_strDateID. Example: stored 1.0 and 2.0, with the second current and
  		 * dDistance 2.5, give 3.5.
  		 */
  		public void setDistance(double dDistance) 
  		{
  			MonthData monthData = getMonthData(0);
  			if(monthData!=null)
  			{
  				Calendar calendar = Calendar.getInstance();
  				DateFormat timestampFormatData=new SimpleDateFormat("yyyyMM"); 
  				DateFormat timestampFormatData1=new SimpleDateFormat("yyyyMMdd");
  		   		String strCurrentDate=timestampFormatData.format(calendar.getTime());    	            	        		
  	    		if(monthData.Date_ID.indexOf(strCurrentDate)>=0)
  	    		{
	    			double dTotalDistance=0;
		    		for(int i=0;i<DayTrackerService.m_ListViewData.size();i++)
		    		{
		    			monthData = getMonthData(i);
		    			String strDateID=monthData.Date_ID;
			    		if(strDateID.indexOf(timestampFormatData1.format(calendar.getTime()))>=0)
			    		{	    		
		    				if(!DayTrackerService.m_strDateID.equals(strDateID) )
		    					dTotalDistance+=monthData.Total_Distance;
		    				else
		    					dTotalDistance+=dDistance;
			    		}
		    		}
	    			if(DayTrackerService.m_ListViewData.size()>0)
	    			{
	    				// m_nTodayIndex was recorded when today's cell was built; the cell is
	    				// changed in place and the adapter refreshed.
	    				CalendarSet calendarSet1 = m_CalendarList.get(
	    						m_nTodayIndex);
	    				calendarSet1.distance=DayTrackerTabs.getInstance().getDistanceTransform(dTotalDistance);
	    				m_CalendarList.set(m_nTodayIndex,calendarSet1);
	    				myAdapter.notifyDataSetChanged();    					
	    			}
  	    		}
  			}
  		}
			/**
			 * DatePicker months are 0-based, so monthOfYear + 1 gives the 1..12 value kept in
			 * m_nMonth; the chosen day is not used.
			 */
			private DatePickerDialog.OnDateSetListener mDateSetListener =new DatePickerDialog.OnDateSetListener()
			{
			    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
			    {
			        m_nYear=year;
			        m_nMonth=monthOfYear+1;
			        CalendarUpdates();
			    }
			    
			};
			/**
			 * Header and other-month cells are disabled by isEnabled, so the clicked cell's number
			 * is a day of the shown month and parses as an integer.
			 */
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
				CalendarSet calendarSet = m_CalendarList.get(position);
				m_nClickYear=m_nYear;
	        	m_nClickMonth=m_nMonth;	 	   
	        	m_nClickDay=Integer.valueOf(calendarSet.number);
	        	
	        	DayTrackerService.setClickDate(m_nClickYear,m_nClickMonth,m_nClickDay);
	        	
	        	// Copies m_strClickDay, which only getDBData sets (from the service itself), back
	        	// to the service.
	        	DayTrackerService.m_strClickDay=m_strClickDay;	        	
	        	
	      		  if(DayTrackerTabs.getInstance()!=null)
	      		  {
	  				// The key is the year followed by getTimeString of the month and of the day;
	  				// it is built only when DayTrackerTabs has an instance.
	  				String strDate=
	  			    		String.valueOf(m_nClickYear)+
	  			    		DayTrackerTabs.getInstance().getTimeString(m_nClickMonth)+
	  			    		DayTrackerTabs.getInstance().getTimeString(m_nClickDay);
	  				showGMTListDialog(strDate);
	      		  }															        
			 }

	  }
