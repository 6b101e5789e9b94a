/*
 * Opens one SQLite file per year on external storage, keeps it in myDatabase, and creates the
 * track, day and favorites tables on first use. The constructors run createTrackerDB and then
 * initTrackerDB, but only when storage is mounted and the open succeeded. If either step fails,
 * myDatabase stays null, and the methods guarded by CheckSQLite then do nothing or return a null
 * cursor. Records arrive as TrackTable, DayClassTable or FavoritesTable objects, and their
 * index-based string values are converted to column types while binding. Day rows link to a track
 * by Date_ID and to a favorite by FavoritesID, with 0 meaning none.
 */
package com.lannozo.android.daytracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;

import java.util.Calendar;

public class TrackerDB 
{
	/**
	 * Public, and set back to null by close(). Query and update methods test it through
	 * CheckSQLite; insert(DayClassTable) and tableIsExist do not.
	 */
	public SQLiteDatabase myDatabase = null;
	private final String name = "tracker_";
	private String TABLE_NAME = "track";
	private String DAY_TABLE_NAME = "day";
	private String FAVORITES_TABLE_NAME = "favorites";
	
	public TrackerDB(Context context)
	{
		if ( Utility.isSDCardPresent() )
		{
			createTrackerDB(context);
			if( myDatabase != null )
			{
				initTrackerDB();
			}
		}
	}
	
	/**
	 * Opens the file for the given year rather than the current one, letting a caller open another
	 * year's database.
	 */
	public TrackerDB(Context context, int nYear)
	{
		if ( Utility.isSDCardPresent() )
		{
			createTrackerDB(context, nYear);
			if( myDatabase != null )
			{
				initTrackerDB();
			}
		}
	}
	
	/**
	 * The path is the external storage root, then the db_name string resource as a folder, then
	 * tracker_ followed by nYear and .db. The folder is built first because SQLite creates the
	 * file but not missing directories. A call while a database is already open does nothing, and
	 * an open failure is printed and leaves myDatabase null.
	 */
	public void createTrackerDB(Context context, int nYear)
	{
		if( myDatabase == null )
		{
			String mDBPath =  Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getString(R.string.db_name);
			
			boolean bOk = buildFolder( mDBPath );
			if( bOk )
			{
				mDBPath += ( "/" + name + nYear + ".db");
				
				try{
					myDatabase = SQLiteDatabase.openDatabase( mDBPath, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY );
				}catch(Exception e)
				{
					e.printStackTrace();			
				}
			}
		}
	}
		
	/**
	 * Same as the year overload, but the year comes from Calendar at call time.
	 */
	public void createTrackerDB(Context context)
	{
		Calendar calendar = Calendar.getInstance();
		
		if( myDatabase == null )
		{
			String mDBPath =  Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getString(R.string.db_name);
			
			boolean bOk = buildFolder( mDBPath );
			if( bOk )
			{
				mDBPath += ( "/" + name + calendar.get(Calendar.YEAR) + ".db");
				
				try{
					myDatabase = SQLiteDatabase.openDatabase( mDBPath, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY );
				}catch(Exception e)
				{
					e.printStackTrace();			
				}
			}
		}
	}
	
	public boolean buildFolder( String dataPath )
	{
		boolean bBuildSuccess = false;
		Utility utility = new Utility();
		if( utility.buildFolder(dataPath) )
		{
			bBuildSuccess = true;
		}
		return bBuildSuccess;
	}
	
	/**
	 * Each create method checks sqlite_master first, so running this on an existing file leaves
	 * its tables and rows as they are.
	 */
	public void initTrackerDB()
	{
		createTrackTable();
		createDayTable();
		createFavoritesTable();
	}
	
	public void createTrackTable()
	{
		// An exception from the existence check or execSQL is caught and ignored, so the method
		// returns normally either way.
		String DATABASE_CREATE_TABLE =
				"create table " + TABLE_NAME +
				" (Track_Name TEXT ,Track_Description TEXT,Total_Distance DOUBLE,Date_ID TEXT);";
		try{
			
			if( !tableIsExist(TABLE_NAME) )
			{
				myDatabase.execSQL(DATABASE_CREATE_TABLE);
			}
		}catch( Exception e )
		{
			e.getMessage();
		}
	}
	
	public void createDayTable()
	{
		// Day rows are found by Date_ID and DATE_Time. A FavoritesID of 0 marks a row tied to no
		// favorite, as update_FavoritesID(long) shows.
		String DATABASE_CREATE_TABLE = 
				"create table " + DAY_TABLE_NAME + 
				" (Date_ID TEXT,DATE_Time INTEGER,Latitude TEXT,Longitude TEXT,Address TEXT,Nearby_Place TEXT,Residence_Time INTEGER,Point_Type INTEGER,Time_stamp TEXT,FavoritesID INTEGER);";
		try{
			if( !tableIsExist(DAY_TABLE_NAME) )
			{
				myDatabase.execSQL(DATABASE_CREATE_TABLE);
			}
		}catch( Exception e )
		{
			e.getMessage();
		}
	}
	
	public void createFavoritesTable()
	{
		// ID is the only constrained column, so duplicate vicinities or coordinates are accepted.
		String DATABASE_CREATE_TABLE = 
				"create table " + FAVORITES_TABLE_NAME + 
				" (ID INTEGER PRIMARY KEY,Vicinity TEXT,Latitude TEXT,Longitude TEXT);";
		try{
			if( !tableIsExist(FAVORITES_TABLE_NAME) )
			{
				myDatabase.execSQL(DATABASE_CREATE_TABLE);
			}
		}catch( Exception e )
		{
			e.getMessage();
		}
	}
	
	public void insert( FavoritesTable tableClass )
	{
		//create table favorites (ID INTEGER PRIMARY KEY,Vicinity TEXT,Latitude TEXT,Longitude TEXT);
		if( !CheckSQLite() )
			return;
		// ID is left out of the column list. Because it is an INTEGER PRIMARY KEY, SQLite fills it
		// with the next rowid.
		SQLiteStatement myInsertStatement = myDatabase.compileStatement(
				"INSERT INTO " + FAVORITES_TABLE_NAME + "(Vicinity,Latitude,Longitude)VALUES" +
				"(?,?,?)"
		);

		// fields 1..3 (Vicinity, Latitude, Longitude) map to bind positions 1..3
		for( int i = 1; i <= 3; i++ )
		{
			myInsertStatement.bindString( i, tableClass.getFieldValue(i));
		}
		myInsertStatement.execute();
		myInsertStatement.close();
	}
	
	public void insert( TrackTable tableClass )
	{
		//create table track (Track_Name TEXT ,Track_Description TEXT,Total_Distance DOUBLE,Date_ID TEXT);
		if( !CheckSQLite() )
			return;

		// Binding positions are 1-based, so each TrackTable index is shifted by one: name at 1,
		// description at 2, distance at 3, date ID at 4.
		SQLiteStatement myInsertStatement = myDatabase.compileStatement(
				"INSERT INTO " + TABLE_NAME + "(Track_Name,Track_Description,Total_Distance,Date_ID)VALUES" +
				"(?,?,?,?)"
		); 
		
		myInsertStatement.bindString( tableClass.TRACK_DB_TRACK_NAME+1,tableClass.getFieldValue(tableClass.TRACK_DB_TRACK_NAME) );
		myInsertStatement.bindString( tableClass.TRACK_DB_TRACK_DESCRIPTION+1,tableClass.getFieldValue(tableClass.TRACK_DB_TRACK_DESCRIPTION) );
		// The distance leaves TrackTable as text and is parsed back here, so the column receives a
		// real number rather than a string.
		myInsertStatement.bindDouble( tableClass.TRACK_DB_TOTAL_DISTANCE+1, Double.valueOf(tableClass.getFieldValue(tableClass.TRACK_DB_TOTAL_DISTANCE)) );
		myInsertStatement.bindString( tableClass.TRACK_DB_DATE_ID+1,tableClass.getFieldValue(tableClass.TRACK_DB_DATE_ID) );
		
		myInsertStatement.execute();
		myInsertStatement.close();
	}
	
	public void insert( DayClassTable tableClass )
	{
		// There is no CheckSQLite call here. With myDatabase null, compileStatement throws and the
		// catch returns without inserting.
		if( tableClass == null )
			return;
		
		SQLiteStatement myInsertStatement = null;
		try{
			myInsertStatement = myDatabase.compileStatement(
					"INSERT INTO " + DAY_TABLE_NAME + "(Date_ID,DATE_Time,Latitude,Longitude,Address,Nearby_Place,Residence_Time,Point_Type,Time_stamp,FavoritesID)VALUES" +
					"(?,?,?,?,?,?,?,?,?,?)"
			);
		}catch(Exception e)
		{
			e.getMessage();
			e.getStackTrace();
			return;
		}

		// field index n of DayClassTable is bound at position n+1
		myInsertStatement.bindString( 1,tableClass.getFieldValue(tableClass.DAY_DB_DATE_ID) );
		// Numeric columns are parsed from the record's strings. A non-numeric time, residence
		// time, point type or favorites ID throws NumberFormatException out of this method before
		// execute runs.
		myInsertStatement.bindLong( 2,Long.valueOf(tableClass.getFieldValue(tableClass.DAY_DB_TIME)) );
		myInsertStatement.bindString( 3,tableClass.getFieldValue(tableClass.DAY_DB_LATITUDE) );
		myInsertStatement.bindString( 4,tableClass.getFieldValue(tableClass.DAY_DB_LONGITUDE) );
		myInsertStatement.bindString( 5,tableClass.getFieldValue(tableClass.DAY_DB_ADDRESS) );
		myInsertStatement.bindString( 6,tableClass.getFieldValue(tableClass.DAY_DB_NEARBY_PLACE) );
		myInsertStatement.bindLong( 7,Integer.valueOf(tableClass.getFieldValue(tableClass.DAY_DB_RESIDENCE_TIME)) );
		myInsertStatement.bindLong( 8,Integer.valueOf(tableClass.getFieldValue(tableClass.DAY_DB_POINT_TYPE)) );
		myInsertStatement.bindString( 9,tableClass.getFieldValue(tableClass.DAY_DB_TIME_STAMP) );
		myInsertStatement.bindLong( 10,Long.valueOf(tableClass.getFieldValue(tableClass.DAY_DB_FAVORITES_ID)) );
		
		myInsertStatement.execute();
		myInsertStatement.close();
	}
	
	public void update_Favorites( FavoritesTable tableClass )
	{
		if( CheckSQLite() )
		{
			ContentValues values = new ContentValues();
	        values.put("Vicinity", tableClass.getFieldValue(tableClass.FAVORITES_DB_VICINITY));
			
			// The ID is parsed to a long before it is concatenated into the where clause, so only
			// numeric text reaches the SQL. Only Vicinity changes.
			myDatabase.update(FAVORITES_TABLE_NAME, values, "ID=" + Long.valueOf(tableClass.getFieldValue(tableClass.FAVORITES_DB_ID)), null);
		}
	}
	
	public Cursor query(String DateID)
	{
		// Matches Date_ID exactly against day rows; the caller receives the cursor and closes it.
		return ( CheckSQLite() ? myDatabase.rawQuery("SELECT * FROM " + DAY_TABLE_NAME + " WHERE Date_ID=?", new String[] { DateID }) : null );
	}
	
	public Cursor queryAll( )
	{
		return ( CheckSQLite() ? myDatabase.rawQuery("SELECT * FROM " + DAY_TABLE_NAME ,null) : null );
	}
	
	public Cursor queryTrack( String DateID )
	{
		return ( CheckSQLite() ? myDatabase.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE Date_ID=?", new String[] { DateID }) : null );
	}
	
	public Cursor queryMonth( String DateID )
	{
		// A "%" is appended, so DateID works as a prefix: passing "ab" returns every track whose
		// Date_ID starts with "ab", in ascending Date_ID order.
		return ( CheckSQLite() ? myDatabase.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE Date_ID like ? ORDER BY Date_ID", new String[] { DateID + "%" }) : null );
	}
	
	public synchronized Cursor queryTracker()
	{
		return ( CheckSQLite() ? myDatabase.rawQuery("SELECT * FROM " + TABLE_NAME + " ORDER BY Date_ID DESC", null) : null );
	}
	
	public Cursor querySearch( String strSearch )
	{
		Cursor c = null;
		
		if( CheckSQLite() )
		{
			try{
				// The term is wrapped in "%" on both sides for a substring match, and any
				// exception leaves the cursor null.
				String strLike = "%" + strSearch + "%";
				// The join yields one row per matching day row, and DISTINCT folds these back so a
				// track appears once even when several of its day rows match. A track with no day
				// rows is never returned.
				c = myDatabase.rawQuery( 
						"SELECT DISTINCT Track_Name,Track_Description,Total_Distance,one.Date_ID"+
						" FROM "+TABLE_NAME +" one " +
						"INNER JOIN "+DAY_TABLE_NAME+" two "+
						"ON one.Date_ID=two.Date_ID "+
						" WHERE Track_Name Like ? "+
								"OR Address Like ? "+
								"OR Nearby_Place Like ? "+
						" ORDER BY one.Date_ID DESC ", new String[] { strLike, strLike, strLike });
			}catch( Exception e )
			{
				e.getMessage();
				e.printStackTrace();
			}
		}
		return c;
	}
	
	public Cursor querySearchAddress( String DataId, String strSearch )
	{
		Cursor c = null;
		
		if( CheckSQLite() )
		{
			try{
				// Returns a cursor holding that Date_ID once when any of the day's rows matches
				// the term in Address or Nearby_Place, and an empty cursor otherwise.
				String strLike = "%" + strSearch + "%";
				c = myDatabase.rawQuery(
						"SELECT DISTINCT Date_ID"+
						" FROM " + DAY_TABLE_NAME + 
						" WHERE (Address Like ? "+
								"OR Nearby_Place Like ?) "+
								"AND Date_ID =?", new String[] { strLike, strLike, String.valueOf(DataId) });
				
			}catch( Exception e )
			{
				e.getMessage();
				e.printStackTrace();
			}
		}
		return c;
	}
	
	/**
	 * Updates every track row with this Date_ID; nothing is added when no row matches.
	 */
	public void update_TrackTable( String strDateID, double dTotalDistance )
	{
		if( CheckSQLite() )
		{
			ContentValues values = new ContentValues();
	        values.put("Total_Distance", dTotalDistance);
			
			myDatabase.update(TABLE_NAME, values, "Date_ID=?", new String[] { strDateID });
		}
	}
	
	public void update_TrackTable( String strDateID, String  strTrackName )
	{
		if( CheckSQLite() )
		{
			ContentValues values = new ContentValues();
	        values.put("Track_Name", strTrackName);
			
			myDatabase.update(TABLE_NAME, values, "Date_ID=?", new String[] { strDateID });
		}
	}
	
	public void update_NearbyPlace( DayClassTable tableClass )
	{
		if( CheckSQLite() )
		{
			ContentValues values = new ContentValues();
	        values.put("Nearby_Place", tableClass.getFieldValue(tableClass.DAY_DB_NEARBY_PLACE));
			
			// Matches on DATE_Time alone, so every row with that time receives the new place,
			// whatever its Date_ID or point type.
			myDatabase.update(DAY_TABLE_NAME, values, "DATE_Time=" + Long.valueOf(tableClass.getFieldValue(tableClass.DAY_DB_TIME)), null);
		}
	}
	
	public void update_DayTable( Downloaded rTable )
	{
		if( CheckSQLite() )
		{
			ContentValues values = new ContentValues();
			values.put("Address", rTable.getAddress() );
	        values.put("Nearby_Place",rTable.getNearbyPlace());
			
			// Only rows with Point_Type 1 whose DATE_Time equals the record's UTC value get the
			// address and nearby place.
			myDatabase.update(DAY_TABLE_NAME, values, "DATE_Time=? and Point_Type=1", new String[] { String.valueOf(rTable.getUTC()) });
		}
	}
	
	public void update_DayTable_Residence_Time( DayClassTable tableClass )
	{
		if( CheckSQLite() )
		{
			// Nothing is written unless the record's point type equals CHECK_POINT. The target is
			// the row with the same Date_ID and DATE_Time whose stored Point_Type is 0 or 1, and
			// its Point_Type is overwritten with the record's.
			if( Integer.valueOf(tableClass.getFieldValue(tableClass.DAY_DB_POINT_TYPE)) == tableClass.CHECK_POINT )
			{
				ContentValues values = new ContentValues();
				values.put("Residence_Time", Integer.valueOf(tableClass.getFieldValue(tableClass.DAY_DB_RESIDENCE_TIME)));
		        values.put("Point_Type", Integer.valueOf(tableClass.getFieldValue(tableClass.DAY_DB_POINT_TYPE)));
		        values.put("Time_stamp", tableClass.getFieldValue(tableClass.DAY_DB_TIME_STAMP));
		        values.put("Address", tableClass.getFieldValue(tableClass.DAY_DB_ADDRESS));
				values.put("Nearby_Place", tableClass.getFieldValue(tableClass.DAY_DB_NEARBY_PLACE));
				
				myDatabase.update(DAY_TABLE_NAME, values, "Date_ID=? and DATE_Time="+ Long.valueOf(tableClass.getFieldValue(tableClass.DAY_DB_TIME)) +" and ( Point_Type=1 OR Point_Type=0 )", new String[] { tableClass.getFieldValue(tableClass.DAY_DB_DATE_ID) });
			}
		}
	}
	
	public void update_FavoritesID( DayClassTable tableClass )
	{
		if( CheckSQLite() )
		{
			// Runs only for CHECK_POINT records. Every day row, on any date, with exactly the same
			// latitude and longitude strings gets the favorite ID, so "25.0" and "25.00" count as
			// different places.
			if( Integer.valueOf(tableClass.getFieldValue(tableClass.DAY_DB_POINT_TYPE)) == tableClass.CHECK_POINT )
			{
				ContentValues values = new ContentValues();
		        values.put("FavoritesID", Long.valueOf(tableClass.getFieldValue(tableClass.DAY_DB_FAVORITES_ID)));
				
				myDatabase.update(DAY_TABLE_NAME, values, "Latitude=? and Longitude=?", new String[] { tableClass.getFieldValue(tableClass.DAY_DB_LATITUDE), tableClass.getFieldValue(tableClass.DAY_DB_LONGITUDE) });
			}
		}
	}
	
	public void update_FavoritesID( long ID )
	{
		if( CheckSQLite() )
		{
			ContentValues values = new ContentValues();
	        // Sets FavoritesID back to 0 on every day row that pointed at ID, detaching those rows
	        // from that favorite.
	        values.put("FavoritesID", 0);
			
			myDatabase.update(DAY_TABLE_NAME, values, "FavoritesID="+ ID, null);
		}
	}
	
	
	public void update_FavoritesName( long ID, String strName )
	{
		if( CheckSQLite() )
		{
			ContentValues values = new ContentValues();
	        values.put("Vicinity", strName);
			
			// Renames the favorite only; day rows keep their FavoritesID.
			myDatabase.update(FAVORITES_TABLE_NAME, values, "ID=" + ID, null);
		}
	}
	
	public void delFavorites( long ID )
	{
		if( CheckSQLite() )
		{
			// Removes only the favorites row. Day rows that still refer to ID keep that value
			// until update_FavoritesID(long) resets them.
			String sql = "delete from " + FAVORITES_TABLE_NAME + " where ID=" + ID;
			myDatabase.execSQL( sql );
		}
	}
	
	public void delDateID( String DateID )
	{
		
		if( CheckSQLite() )
		{
			String sql = "delete from " + DAY_TABLE_NAME + " where Date_ID=?";
			// Deletes only day rows; track rows with this Date_ID remain.
			myDatabase.execSQL( sql, new Object[] { DateID } );
		}
	}
    
	public void close()
	{
		// Setting the field to null makes later CheckSQLite calls return false. Errors from close
		// are ignored.
		try{
			if(myDatabase != null)
				myDatabase.close();
			myDatabase = null;
		}catch(Exception e)
		{}
	}
	
	public boolean CheckSQLite()
	{
		boolean bMyDatabase = true;
		if( myDatabase == null )
		{
			bMyDatabase = false;
			// Writes a log line only when the service's log flag is set.
			if( DayTrackerService.m_bLogFile )
			{
				LogFile.writeToFile("TrackerDB->CheckSQLite()  false");
			}
		}
		return bMyDatabase;
	}
	
	public boolean tableIsExist(String tableName)
	{
		boolean result = false;
	
	    if(tableName == null)
	    {
	        return false;
	    }
	
	    Cursor cursor = null;
	    try
	    {
	        // Counts sqlite_master entries of type table with the trimmed name. A null name or any
	        // exception gives false.
	        String sql = "SELECT count(*) FROM sqlite_master WHERE type='table' and name=?";
	        cursor = myDatabase.rawQuery(sql, new String[] { tableName.trim() });
	     
	        if(cursor.moveToNext())
	        {
	        	int count = cursor.getInt(0);
		        if(count > 0)
		        {
		            cursor.close();
		            result = true;
		        }
	        }
	        
	    }catch (Exception e)
	    {
	    	e.getMessage();
	    } 
	    if( cursor != null )
	    	cursor.close();        
	    return result;
	}

}
