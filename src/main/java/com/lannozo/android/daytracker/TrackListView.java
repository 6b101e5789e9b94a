/*
 * Shows the stored tracks as a list, with a search box that keeps tracks whose name contains the
 * text or whose addresses match it in the database. A worker thread started by getDBThread() fills
 * SearchListBuffer from DayTrackerService.m_trackerDB. Messages to handler then copy the buffer
 * into m_ListViewData on the UI thread, refresh EfficientAdapter and hide the progress bar.
 * m_bThreadLive keeps a second loader from starting, and m_bStopThread asks a running search to
 * end early. Tapping a row jumps to that day's view, and the context menu renames a track through
 * EditTrackName.
 */
package com.lannozo.android.daytracker;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.LinkedList;

public class TrackListView extends ListActivity {
	
	/**
	 * Registered in onCreate() for the "DayTracker_ListView" action, then unregistered and nulled
	 * in ListViewClear().
	 */
	private BroadcastReceiver myReceiver = new BroadcastReceiverListView();						//廣播物件
	
	private ImageButton ImageButtonSearch;														//搜尋按鈕
	private ImageButton ImageButtonClear;														//清除按鈕
	private EditText edit;																		//搜尋編輯框
	/**
	 * Built in onCreate() after showData() has started the first load; loader messages are handled
	 * on the UI thread only after onCreate() returns, so by then it is set.
	 */
	private EfficientAdapter m_adapter = null;													//EfficientAdapter物件
	/**
	 * Shared by every getView() call; it holds the holder of the row being bound at that moment,
	 * taken from the row view's tag.
	 */
	private ViewHolder holder = null;															//EfficientAdapter_ViewHolder物件
	
	/**
	 * Extra keys for the EditTrackName intent; LISTVIEW_TRACK_NAME is also read back from its
	 * result in onActivityResult().
	 */
	public static final String LISTVIEW_TRACK_NAME = "TrackName";		//ListView 路徑名
	public static final String LISTVIEW_DISTANCE  = "Distance";		//ListView 路徑距離	
	public static final String LISTVIEW_DATE_ID   = "DateID";		//ListView 日期
	
	
    /**
     * Row picked by the context menu, kept so onActivityResult() knows which entry the returned
     * name belongs to.
     */
    private int m_nClickindex;														//ListView 點擊的列數
    
    private int m_nDrawable_track;					            					//路徑的圖
	
    /**
     * Rows the adapter shows; changed on the UI thread by getDBThread(), handler and
     * onActivityResult(), and nulled by ListViewClear(), which handler checks for.
     */
    private LinkedList<MonthData> m_ListViewData = new LinkedList<MonthData>();	//ListView 資料
	/**
	 * Filled by the loader thread and moved into m_ListViewData by the STATE_ADD_LISTVIEWDATA
	 * message, which then empties it.
	 */
	private LinkedList<MonthData> SearchListBuffer = new LinkedList<MonthData>();//搜尋資料暫存
	
	
	/**
	 * Used both as the context menu item id and as the request code for EditTrackName.
	 */
	private final int MENU_EDIT_TRACK_NAME = 1;				// 修改路徑名的MENU
    
	private Thread   m_DBThread = null;							//取得資料的Thread
	
	/**
	 * Message codes for handler: STATE_GET_DB_THREAD ends a load, STATE_ADD_LISTVIEWDATA publishes
	 * the buffer, STATE_ALL_DATA restarts a full load.
	 */
	private final int STATE_GET_DB_THREAD = 0;					//從資料庫取得資料
	private final int STATE_ADD_LISTVIEWDATA = 1;				//將資料加入ListView
	private final int STATE_ALL_DATA = 2;						//ListView資料要全部更新
	
	/**
	 * Set by stopThread() and ListViewClear(); only the search loop in getSearchData() checks it,
	 * and getSearchData() clears it again before returning.
	 */
	private boolean m_bStopThread = false;   					//是否暫停Thread
	/**
	 * True from the start of getDBThread() until the query ends; showData() starts a loader only
	 * while it is false.
	 */
	private boolean m_bThreadLive = false;						//Thread狀態
	
	private ProgressBar progressBar;                 			//進度圈圈
	
	/**
	 * Set in onCreate() and cleared in ListViewClear(), so getInstance() gives null outside that
	 * span.
	 */
	public static TrackListView instance = null;				//ListView instance
	//--------------------------------------------------------------------------------------------
	public static TrackListView getInstance()
	{
	   return instance;
	}
		
	//--------------------------------------------------------------------------------------------
	private void ListViewClear()
	{
		// Runs from onDestroy(); after it the list is null, so handler ignores any message a
		// still-running loader posts.
		instance=null;
		
		unregisterReceiver(myReceiver);
		myReceiver=null;
		
		holder=null;
		m_ListViewData.clear();
		m_ListViewData=null;
		progressBar=null;
		if(m_DBThread!=null)
		{
		    // The flag is set before the interrupt so a search loop in progress stops at its next
		    // row.
		    m_bStopThread = true;
			if(m_DBThread.isAlive()==true)
			{
	  		    m_DBThread.interrupt();
			}
			
			m_DBThread=null;
		}
		SearchListBuffer.clear();
	}
	
	//--------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// Both flags start cleared so showData() below is sure to start the first load.
		m_bStopThread = false;
		m_bThreadLive = false;
		
		// Window features must be requested before setContentView().
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); //在標題處顯示進度圈圈
		
		instance = this;
		m_nDrawable_track = R.drawable.track;
		
		if(DayTrackerService.m_bLogFile)
		{
	  		LogFile.writeToFile("TrackListView->onCreate() ");	
		}
		// The layout must be set before findViews() looks up the search box, buttons and progress
		// bar.
		setContentView(R.layout.track_listview);
		
		findViews();
		// Starts the first background load; the adapter created next reads m_ListViewData, which
		// the loader's messages fill later.
		showData();
		
		//需要載入EfficientAdapter
		m_adapter=new EfficientAdapter(this);	
        setListAdapter(m_adapter);         
        
        android.widget.ListView listView=getListView();
        
        /* MENU*/
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()	//Listener
        {
          @Override
          public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
     	  {
            
            menu.setHeaderIcon(android.R.drawable.ic_menu_more);	//MENU header欄位icon
            menu.setHeaderTitle(getString(R.string.app_name));	//MENU header欄位標題
            // The chosen item is handled in onContextItemSelected(), which reads the row position
            // from the menu info.
            menu.add(0, MENU_EDIT_TRACK_NAME, 0, getString(R.string.menu_edit));	//設定要修改的MENU標題
          }
        });
        //----------------------------------------------------------------------------------------
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("DayTracker_ListView");											//ListView更新的廣播
		// Stays registered until ListViewClear() runs in onDestroy(), so broadcasts also arrive
		// while the activity is paused.
		registerReceiver(myReceiver, filter);
		//----------------------------------------------------------------------------------------
	}
	
	//--------------------------------------------------------------------------------------------
	private void findViews() {	
		edit = (EditText)findViewById(R.id.editText_search);
		
		ImageButtonSearch=(ImageButton)findViewById(R.id.imageButton_search);
		ImageButtonClear=(ImageButton)findViewById(R.id.imageButton_clear);
		
		ImageButtonSearch.setOnClickListener(onSearch);
		ImageButtonClear.setOnClickListener(onClear);
		
		progressBar = (ProgressBar)findViewById(R.id.progressBar1);
		// Hidden at start; onToday(), doResume() and the search button show it, and
		// STATE_GET_DB_THREAD or stopThread() hide it.
		progressBar.setVisibility(View.GONE);
	}

	//--------------------------------------------------------------------------------------------
	/** 取得資料執行緒 **/
	private void getDBThread()
	{
		m_ListViewData.clear();
		// The list view is told at once, so it shows no row that the emptied list lacks.
		if(m_adapter != null)
		{
			m_adapter.notifyDataSetChanged();
		}
		// A stop meant for an earlier loader does not end this one.
		m_bStopThread = false;
		// m_bThreadLive is set before the thread starts and cleared once the query ends, so
		// showData() starts no second loader during that time.
		m_bThreadLive = true;
		// The worker posts exactly one of two messages: STATE_ALL_DATA when getSearchData() asks
		// for a full reload, otherwise STATE_GET_DB_THREAD, which refreshes the list and hides the
		// progress bar.
		m_DBThread = new Thread(new Runnable() {
			
			@Override
			public void run() {					
				if(DayTrackerService.m_bLogFile)
				{
			  		LogFile.writeToFile("TrackListView->Thread on ");	
				}
				boolean bUpdateAllData = getSearchData();	//取得資料
				// Cleared before the message is posted, so the onToday() that STATE_ALL_DATA
				// triggers can start a new loader.
				m_bThreadLive = false;
				if(bUpdateAllData)
				{
					handler.sendEmptyMessage(STATE_ALL_DATA);
				} 
				else
				{
					// Posted after any STATE_ADD_LISTVIEWDATA message from getSearchData();
					// handler runs them in order, so the buffer is shown before the progress bar
					// is hidden.
					handler.sendEmptyMessage(STATE_GET_DB_THREAD);
				}
				if(DayTrackerService.m_bLogFile)
				{
			       LogFile.writeToFile("TrackListView->Thread off ");	
				}
			}
		});
		m_DBThread.start();
	}
	
	//--------------------------------------------------------------------------------------------
	private void showData()
	{
		// A request made while a loader runs is dropped, not queued; the clear button relies on
		// getSearchData() returning true to reload afterwards.
		if(m_bThreadLive == false)
		{
			getDBThread();
			if(DayTrackerService.m_bLogFile)
			{
    			LogFile.writeToFile("onSearch (Button)->isAlive() ");
			}
		}
	}
	
	//--------------------------------------------------------------------------------------------
	/** 從資料庫讀取資料 **/
	private boolean getSearchData()
	{
		// Runs on the loader thread. An empty trimmed search box loads every track through
		// getSelectMonthData(); otherwise each track row is tested and matches go into
		// SearchListBuffer. Returns true only when a search was stopped and the box is now empty.
		boolean bUpdateAllData = false;
		if(DayTrackerService.m_bLogFile)
		{
	       LogFile.writeToFile("ListView -> getSearchData on ");	
		}
		// With no running service nothing is loaded, and the caller still posts
		// STATE_GET_DB_THREAD, which hides the progress bar.
		if(DayTrackerService.getInstance()!=null)
		{
		    if(DayTrackerService.getInstance().IsExistDB()) {   //確定DB存在    	
				if(edit.getText().toString().trim().equals(""))
				{
					getSelectMonthData();   //取全部資料
				}	        	
		    	else //搜尋
		    	{
		    		int i;
		    		String strSearchString = edit.getText().toString().trim();   //取得搜尋字串
		        	// Every track is read and filtered here in Java, not narrowed by the query.
		        	Cursor c = DayTrackerService.m_trackerDB.queryTracker();    //取得全部DB的路徑
		    		
		    		c.moveToFirst();
		    		TrackTable trackTable = new TrackTable();
		    		if(SearchListBuffer!=null)
		    		{
		    			SearchListBuffer.clear();   //清除搜尋暫存
		    		}
		    		
		    		// The stop flag is checked before each row, so a stop ends the loop after the
		    		// current row; rows matched so far stay in SearchListBuffer.
		    		for(i=0;(i<c.getCount())&&(m_bStopThread==false);i++)
		    		{
		    		   boolean bOk = false;
		    		   // The name match is a plain substring match and is case-sensitive.
		    		   if(c.getString(trackTable.TRACK_DB_TRACK_NAME).indexOf(strSearchString)>=0)   //比對路徑名
		    		   {
		    			   bOk = true;
		    		   }
		    		   else //比對路徑地址
		    		   {
		    			   // Asked only when the name does not match: one or more address rows for
		    			   // this track's Date_ID and the search string count as a match.
		    			   Cursor addressCursor = DayTrackerService.m_trackerDB.querySearchAddress(c.getString(trackTable.TRACK_DB_DATE_ID), strSearchString);
		    			   if(addressCursor!=null)
		    			   {
		    				   if(addressCursor.getCount()>0)
		    				   {
		    					   bOk =true;
		    				   }
		    				   // One address cursor is opened and closed per track whose name did
		    				   // not match.
		    				   addressCursor.close();
		    			   }		   
		    		   }
		    		   
		    		   if(bOk)
		    		   {
	    				   MonthData monthData = new MonthData();
	    				   monthData.Date_ID      = c.getString(trackTable.TRACK_DB_DATE_ID);           //取得路徑日期
	    				   monthData.Total_Distance = c.getDouble(trackTable.TRACK_DB_TOTAL_DISTANCE); //取得路徑距離
	    				   monthData.Track_name   = c.getString(trackTable.TRACK_DB_TRACK_NAME);        //取得路徑名
	    				   SearchListBuffer.add(monthData);
		    		   }
		    		   c.moveToNext();
		    		}
		    		
		    		// Nothing is posted for an empty cursor or a stopped search, so the list,
		    		// emptied when the load began, stays empty.
		    		if((c.getCount()>0)&&(m_bStopThread==false))
		    		{
		    			// With rows but no match, the empty buffer is still posted, which empties
		    			// the shown list.
		    			handler.sendEmptyMessage(STATE_ADD_LISTVIEWDATA);   //將資料加入ListView
		    		}
		    		c.close();
		    		if(DayTrackerService.m_bLogFile)
		    		{
      				   LogFile.writeToFile("ListView -> getSearchData off ");
		    		}
		    		// Example: clear is pressed mid-search; stopThread() sets the flag and onClear
		    		// empties the box, but showData() cannot start a loader while this one lives,
		    		// so returning true makes handler run onToday() for a full reload.
		    		if((m_bStopThread)&&(edit.getText().toString().trim().equals("")))  //Thread已暫停,更新ListView
		    		{
		    			bUpdateAllData = true;
		    		}  		
		    	}
		    }else{    //確定DB不存在
				// With the database gone the shared handle is dropped and nothing is added, so the
				// list stays as getDBThread() emptied it.
				DayTrackerService.m_trackerDB = null;
				if(DayTrackerService.m_bLogFile)
				{
	      		    LogFile.writeToFile("ListView -> getSearchData off ");
				}
		    }
		  }
		  // Cleared on every exit, so a stop aimed at this load does not end the next one.
		  m_bStopThread = false;
		  return bUpdateAllData;
	}

	//--------------------------------------------------------------------------------------------
	/** 從資料庫讀取資料,不包含搜尋 **/
	private void getSelectMonthData()
	{
		// Same service and database checks as getSearchData(), but every track is loaded without
		// filtering.
		if(DayTrackerService.getInstance()!=null)
		{
		    if(DayTrackerService.getInstance().IsExistDB(  )) //確定DB存在     	
		    {
		        Cursor c = DayTrackerService.m_trackerDB.queryTracker();     		
		        getDBAddList(c);		
		  }else{      
			DayTrackerService.m_trackerDB = null;
		  }
		}
	}
	
	//--------------------------------------------------------------------------------------------
	/** 新增路徑 **/
	private void getDBAddList(Cursor c)
	{
		if(c != null)
		{
			TrackTable trackTable = new TrackTable();
			// Matches left by a stopped search are dropped, so no track is listed twice.
			SearchListBuffer.clear();
    		c.moveToFirst();
    		// This loop does not check m_bStopThread, so a full load always reads every row.
    		for(int i=0;i<c.getCount();i++)
    		{    		    
    			MonthData  monthData = new MonthData();
	            monthData.Date_ID = c.getString(trackTable.TRACK_DB_DATE_ID);            //取得路徑日期
	            monthData.Total_Distance = c.getDouble(trackTable.TRACK_DB_TOTAL_DISTANCE); //取得路徑距離	   
	            monthData.Track_name = c.getString(trackTable.TRACK_DB_TRACK_NAME);          //取得路徑名
	            SearchListBuffer.add(monthData);	   
	            c.moveToNext();
    		}
    		
    		// An empty table posts nothing, so the list keeps the empty state set by
    		// getDBThread().
    		if(c.getCount()>0 )
    		{
    			handler.sendEmptyMessage(STATE_ADD_LISTVIEWDATA);  //將資料加入ListView
    		}
    		c.close();
		}
	}	
			
	//--------------------------------------------------------------------------------------------
	@Override
	protected void onDestroy() {
		if(DayTrackerService.m_bLogFile)
		{
	  		LogFile.writeToFile("TrackListView->onDestroy() ");	
		}
		// Unregisters the receiver and stops the loader before the activity goes away.
		ListViewClear();	
		super.onDestroy();
	} 
	//--------------------------------------------------------------------------------------------
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);	
		
		// The position indexes m_ListViewData directly, since the adapter's getCount() is its
		// size.
		MonthData monthData=m_ListViewData.get(position);  //取得點擊資料
		String strDateID = monthData.Date_ID;
		// Date_ID is expected to hold a space; the text before it is the date key passed to
		// TrackDayView, and its first eight characters are read as four year, two month and two
		// day digits.
		int index = strDateID.indexOf(" ");
		strDateID = strDateID.substring(0, index);
		if(TrackDayView.getInstance() != null)
		{
			TrackDayView.getInstance().getTodayDateList(strDateID, monthData.Date_ID);  // 取得資料
		}
		
		int nYear = Integer.valueOf(strDateID.substring(0, 4));
		strDateID = strDateID.substring(4, strDateID.length());
		String strDate = strDateID.substring(0, 2);
		int nMonth = Integer.valueOf(strDate);
		// The day is the two characters after the month, the seventh and eighth of the date key.
		int nDay  = Integer.valueOf(strDateID.substring(strDate.length(), strDateID.length()).substring(0, 2));
		DayTrackerService.setClickDate(nYear, nMonth, nDay);
		if(DayTrackerService.getInstance() != null)
		{
			DayTrackerService.getInstance().sendTabs(this, DayTrackerTabs.DAYTRACKERTABS_COMMAND_JUMP_DAYVIEW);
		}
		if(TrackMonthView.getInstance() != null)
		{
			TrackMonthView.getInstance().setRe_Update();
		}
	}

	//--------------------------------------------------------------------------------------------
	/** Menu **/
	@Override
    public boolean onContextItemSelected(MenuItem item) {
      super.onContextItemSelected(item);

      // The menu was built for a list row, so its info carries that row's adapter position.
      AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      
      m_nClickindex=menuInfo.position; //取得位置 建立menu
      
      switch (item.getItemId()) 
      {
      	
       case MENU_EDIT_TRACK_NAME:  //修改路徑名
    	 MonthData  monthData=m_ListViewData.get(m_nClickindex);  //取得點擊資料
    	 
    	 Intent intent = new Intent();
    	  	 
		 intent.setClass(TrackListView.this, EditTrackName.class);

		 intent.putExtra(LISTVIEW_TRACK_NAME, monthData.Track_name);	//傳送的路徑名  
		 intent.putExtra(LISTVIEW_DISTANCE, monthData.Total_Distance);	//傳送的總距離
		 intent.putExtra(LISTVIEW_DATE_ID, monthData.Date_ID);          //傳送的日期
      	  
		 //----------------------------------------------------------
		 startActivityForResult(intent, MENU_EDIT_TRACK_NAME);   //啟動另一個Activity並且等待回傳值
		 //----------------------------------------------------------
         break;

       default:
        break;
      }

      // Returns true for every item, so the selection always counts as handled here.
      return true;
    }
	
	//--------------------------------------------------------------------------------------------
	  @Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data)
	  {
		  super.onActivityResult(requestCode, resultCode, data);
		  
		  if (resultCode == RESULT_OK)         //另一個Activity回傳成功
		  {
			  // getListViewData() returns null if the list shrank below the saved index since the
			  // menu opened, and then nothing is updated.
			  MonthData monthData=getListViewData(m_nClickindex);
		      String strTrackName = data.getExtras().getString(LISTVIEW_TRACK_NAME);  //取得傳送回來的路徑名
		      // An empty returned name leaves the track unchanged in both the list and the
		      // database.
		      if(!strTrackName.equals("") && monthData != null)
		      {
			      monthData.Track_name = strTrackName;
			      setListViewData(m_nClickindex, monthData);     //更新
			      m_adapter.notifyDataSetChanged(); 
			      // The database row is matched by Date_ID, which the rename does not change.
			      updateTrackNameDB(monthData);                  //更新DB
		      }
		  }
	  }

	  //--------------------------------------------------------------------------------------------
	  /**更新路徑名**/
	  private void updateTrackNameDB(MonthData monthData)
	  {
		  // Writes only when the service runs and its database exists; otherwise the new name
		  // lives only in the list until the next load replaces it.
		  if(monthData != null)
		  {
		      if(DayTrackerService.getInstance() != null)
		      {
			       if(DayTrackerService.getInstance().IsExistDB()) {   //DB存在	  
			    	   DayTrackerService.m_trackerDB.update_TrackTable(monthData.Date_ID, monthData.Track_name);
			       }
		      }
		  }
	  }
	  
	  //--------------------------------------------------------------------------------------------
	  private MonthData getListViewData(int index)
	  {
		  MonthData monthData=null;
		  
		  // An index past the end of the list gives null rather than an exception.
		  if(m_ListViewData.size() > index)
		  {
			  monthData=m_ListViewData.get(index);
		  }
		  return monthData;
	  }
	  
	  //--------------------------------------------------------------------------------------------
	  private void setListViewData(int index , MonthData monthData)
	  {
		  // An index past the end of the list is ignored.
		  if(m_ListViewData.size() > index)
		  {  
			  m_ListViewData.set(index, monthData);
		  }
	  }
	  
	  //--------------------------------------------------------------------------------------------
	 class BroadcastReceiverListView extends BroadcastReceiver
	 {
		 @Override
		 public void onReceive(Context context, Intent intent) 
		 {
			 // -1 stands for a missing command extra and matches no command handled below.
			 int command=-1; 
			 String strTitle = "";
			
			 if(intent.getAction().equals("DayTracker_ListView"))
			 {
				 command = intent.getIntExtra("command",-1);	
				 if(DayTrackerService.ALL_VIEW_COMMAND_SELECT_TODAY == command)   //日期更新
				 {
					 // Clears the search box and requests a full reload; the scroll to row 0 runs
					 // right away, before the reloaded rows arrive.
					 onToday();
					 getListView().setSelection(0);
					 if(TrackDayView.getInstance()!=null)
					 {
						TrackDayView.getInstance().SelectToday();  //護更新日改變
					 }
					 strTitle = "update";
				 }
			 } 
			   
			 if(DayTrackerService.m_bLogFile)
			 {
				 LogFile.writeToFile("TrackListView->BroadcastReceiver() getAction:"+intent.getAction().toString() + " 動作:" +strTitle);
			 }
		 }
	 }
	 
	//--------------------------------------------------------------------------------------------
	private void onToday()
	{ 
		// Clears the search and requests a full reload with the progress bar shown; if a loader is
		// still running, showData() starts nothing and that loader's result stands.
		synchronized(this)
		{
			if(DayTrackerService.m_bLogFile)
			{
				LogFile.writeToFile("onToday");
			}
			edit.setText("");
			progressBar.setVisibility(View.VISIBLE);
			showData();
			
			if(DayTrackerService.m_bLogFile)
			{
				LogFile.writeToFile("onToday off");
			}
		}
	}
	 
	//--------------------------------------------------------------------------------------------
	   private View.OnClickListener onSearch = new View.OnClickListener() 
	   {	
			@Override
			public void onClick(View v) 
			{
		       progressBar.setVisibility(View.VISIBLE);
		       InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);  //關閉輸入鍵盤
		       if(imm.isActive())
		       {
		           imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
		       }

		       // The search text is read later by the loader thread, so the text in the box when
		       // getSearchData() runs is what gets searched.
		       showData();
			}
		};
	   
	   //--------------------------------------------------------------------------------------------
	   private View.OnClickListener onClear = new View.OnClickListener() 
	   {	
			@Override
			public void onClick(View v) 
			{
				// Emptying the box before stopThread() means the stopped search sees an empty box
				// and returns true, which starts a full load once it ends.
				edit.setText(""); 
				stopThread();	
				onToday();
			}
	   };
	   
	  //--------------------------------------------------------------------------------------------  
	  private class EfficientAdapter extends BaseAdapter 
	  {
		  /**
		   * One row per entry of m_ListViewData, built from MonthData by getView().
		   */
		  private LayoutInflater mInflater;  
		
		  public EfficientAdapter(Context context) 
		  {
			  mInflater=LayoutInflater.from(context);
		  }
	
		  @Override
		  public int getCount() 
		  {
			  return m_ListViewData.size();
		  }
	
		  @Override
		  public Object getItem(int position) 
		  {
			  // Returns the position itself, not the MonthData; the activity reads m_ListViewData
			  // by position instead.
			  return position;
		  }
	
		  @Override
		  public long getItemId(int position) 
		  {
			  return position;
		  }
	
		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) 
		  {
			  double nDistance=0;
       
			  // A row view is inflated only when there is none to reuse; its child views are found
			  // once and kept in its tag.
			  if (convertView == null) 
			  {
				  convertView=mInflater.inflate(R.layout.track_listview_item, null);      
				  holder=new ViewHolder();
        
				  holder.Name=(TextView)convertView.findViewById(R.id.textView_track_name);   //路徑名
				  holder.Name.setTextColor(Color.WHITE);                                      //路徑名白色
				  holder.Name.setTextSize(18);                                                //路徑名大小
				  
				  holder.Distance=(TextView)convertView.findViewById(R.id.textView_track_distance); //路徑距離
				  holder.Distance.setTextColor(Color.CYAN);                                            //路徑距離 青色
				  
				  holder.DateID=(TextView)convertView.findViewById(R.id.textView_date_id);  //日期
				  holder.DateID.setTextColor(Color.GREEN);                                  //日期 綠色
				  
				  holder.trackImage=(ImageView)convertView.findViewById(R.id.imageView1);
				  convertView.setTag(holder);
			  } else {
				  holder=(ViewHolder)convertView.getTag();
			  }
        
			  // For a position past the list the row view is returned without new data bound.
			  if(m_ListViewData.size()>position)
			  {
				  MonthData monthData=m_ListViewData.get(position);
				  holder.Name.setText(monthData.Track_name);
				  
				  nDistance = monthData.Total_Distance;
				  String strUnit = " m";
				  DecimalFormat distanceFormat = new DecimalFormat("###.#");
				  // Distances over 100 are divided by 1000 and shown in km with at most one
				  // decimal: 2500 becomes "2.5 km", 85 stays "85 m".
				  if(nDistance > 100)
				  {
					  nDistance = nDistance/1000;
					  strUnit = " km";
				  }
				 
				  holder.Distance.setText(distanceFormat.format(nDistance)+strUnit);
				  
				  String strDateID = "";
				  // Without a running service the date text is left empty.
				  if(DayTrackerService.getInstance() != null)
				  {
				      strDateID = DayTrackerService.getInstance().DateFormat(monthData.Date_ID);
				  }
				  holder.DateID.setText(strDateID);
				  holder.trackImage.setBackgroundResource(m_nDrawable_track);
				  // Even rows are dark gray and odd rows black, so row colours alternate.
				  if (position % 2 == 0) 
				  {
					  convertView.setBackgroundColor(Color.DKGRAY);
				  } else {
					  convertView.setBackgroundColor(Color.BLACK);
				  }
			  }

			  return convertView;
		  }
	  }
	  /**
	   * Views of one row, stored in its tag so getView() looks them up once per inflated row.
	   */
	  class ViewHolder 
	  {
		 TextView Name;
		 TextView Distance;
		 TextView DateID;
		 ImageView trackImage;
	  }
	  
	//--------------------------------------------------------------------------------------------
	  @Override
	  protected void onResume() {
		super.onResume();		
		if(DayTrackerService.m_bLogFile)
		{
			LogFile.writeToFile("TrackListView->onResume() ");
		}
	  }
	
	//--------------------------------------------------------------------------------------------
	  public void doResume() {
		if(DayTrackerService.m_bLogFile)
		{
			LogFile.writeToFile("TrackListView->doResume() ");
		}
		progressBar.setVisibility(View.VISIBLE);
		showData();
	  }
	  
	//--------------------------------------------------------------------------------------------
	  @Override
	  protected void onPause() {
	    super.onPause();
		if(DayTrackerService.m_bLogFile)
		{
			LogFile.writeToFile("TrackListView->onPause() ");
		}
	    // A running search stops at its next row when the activity is paused; a full load runs on.
	    stopThread();
	  }
	  
	//--------------------------------------------------------------------------------------------
	  private void stopThread()
	  {
		  // Hides the progress bar even when no loader is running.
		  progressBar.setVisibility(View.GONE);
	      if (m_DBThread != null && m_DBThread.isAlive()) 
	      {
	    	  m_DBThread.interrupt();
	    	  // The interrupt alone does not end the loop; the flag is what getSearchData()
	    	  // checks.
	    	  m_bStopThread = true;
				
			  if(DayTrackerService.m_bLogFile)
			  {
		    	  LogFile.writeToFile("TrackListView->interrupt() ");
			  }
	      }	
	  }
	  //--------------------------------------------------------------------------------------------
	  private Handler handler = new Handler() 
	  {
		@Override
		public void handleMessage(Message msg) 
		{
			// A loader still running at onDestroy() may post after ListViewClear(); that result is
			// dropped.
			if(m_ListViewData == null)
			{
				return;
			}
			if(msg.what == STATE_GET_DB_THREAD)
			{
				m_adapter.notifyDataSetChanged();
				progressBar.setVisibility(View.GONE);
			}
			else if(msg.what == STATE_ADD_LISTVIEWDATA)
			{
				// The buffer replaces the whole shown list, then is emptied for the next load.
				m_ListViewData.clear();
				for(int i=0 ; i<SearchListBuffer.size() ; i++)
				{
					m_ListViewData.add(SearchListBuffer.get(i));
				}
				SearchListBuffer.clear();
				m_adapter.notifyDataSetChanged();
			}
			else if(msg.what == STATE_ALL_DATA)
			{
				if(DayTrackerService.m_bLogFile)
				{
			       LogFile.writeToFile("TrackListView->STATE_ALL_DATA ");
				}
			   // Full reload after a stopped search; onToday() also empties the box and shows the
			   // progress bar.
			   onToday();
			}
		}
	  };
}
