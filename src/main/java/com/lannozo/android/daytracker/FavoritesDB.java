/*
 * Stores saved places, each a vicinity text plus latitude and longitude, in an SQLite file inside
 * a folder named after the app on external storage. The constructor opens or creates that file and
 * then adds the favorites table if sqlite_master does not list it. Every other method uses the
 * shared myDatabase handle, so the open must have succeeded and close() must not have been called
 * since. Rows are inserted by binding FavoritesTable fields 1 to 3, read back through an
 * unfiltered cursor, renamed or deleted by ID.
 */
package com.lannozo.android.daytracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;

public class FavoritesDB {

	private final String name = "My_Favorites";
	private String TABLE_NAME = "favorites"; 
	public SQLiteDatabase myDatabase=null;

	//建構子
	public FavoritesDB(Context context) {
		//建立資料庫
		createFavoritesDB(context);	
		 
		//建立最愛資料表
		createFavoritesTable();
	}
	
	public void createFavoritesDB(Context context)
	{
		// Skips all work when a handle is already open, so repeated calls reuse it.
		if(myDatabase == null){
		
		String mDBPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+context.getString(R.string.app_name);
		 
		Utility utility = new Utility ();
		
		// The file is opened only when buildFolder reports success; otherwise, or when opening
		// throws, myDatabase stays null.
		if(utility.buildFolder(mDBPath)){
			String mDBName  = mDBPath +"/"+name+ ".db";	
			try {
				myDatabase=SQLiteDatabase.openDatabase(mDBName,null,SQLiteDatabase.CREATE_IF_NECESSARY);
			} catch (Exception e) {e.printStackTrace();} 
		}
		
		}
	}
	//建立最愛資料表
	public void createFavoritesTable() {
		
		// ID INTEGER PRIMARY KEY aliases the rowid, so inserts that leave ID out get the next
		// number from SQLite.
		String DATABASE_CREATE_TABLE = "create table "+ TABLE_NAME +" (" +
											"ID INTEGER PRIMARY KEY," +
											"Vicinity TEXT," +
											"Latitude TEXT," +
											"Longitude TEXT"+");";																												
		
	    try {
	    	// Checking first makes repeated construction harmless; any error is swallowed.
	    	if(tableIsExist(TABLE_NAME) == false){
	    		myDatabase.execSQL(DATABASE_CREATE_TABLE);		    	
	    	}
	    	
			} catch (Exception e) { 
				e.getMessage(); 
			}
	}
	//新增最愛
	public void insert(FavoritesTable tableClass) {
		int i=1;
		SQLiteStatement myInsertStatement   = myDatabase.compileStatement(
				"INSERT INTO "+TABLE_NAME+"(Vicinity,Latitude,Longitude)VALUES(?,?,?)");
		// Placeholders 1 to 3 line up with FavoritesTable indexes VICINITY, LATITUDE and
		// LONGITUDE, so field i binds to placeholder i and ID (index 0) is never bound.
		while (i<=3)
		{	

            myInsertStatement.bindString(i, tableClass.getFieldValue(i));  

            i++;
		} 
		myInsertStatement.execute();
		myInsertStatement.close();
	}
	//查詢
	public Cursor queryFavorites() {	
		    
		// The caller owns the returned cursor and must close it.
		Cursor myCursor  = myDatabase.rawQuery("SELECT * FROM "+TABLE_NAME, null);
		
		return myCursor;
	}
	//編輯
	public void update_Favorites(FavoritesTable tableClass) {	
		ContentValues myCon = new ContentValues();
		
		myCon.put("Vicinity", tableClass.getFieldValue(tableClass.FAVORITES_DB_VICINITY));	
		// Only the Vicinity column is rewritten; the row is picked by the object's ID field parsed
		// back to a long.
		myDatabase.update(TABLE_NAME, myCon, "ID="+Long.valueOf(tableClass.getFieldValue(tableClass.FAVORITES_DB_ID)),null);
	}
	//編輯-只改名稱
	public void update_FavoritesName(long ID, String strName) {	
		ContentValues myCon = new ContentValues();
		myCon.put("Vicinity", strName);
		
		myDatabase.update(TABLE_NAME, myCon, "ID="+ID,null);
	}
	//刪除最愛
	public void delFavorites(long ID) {
		String strSQL = "delete from "+TABLE_NAME +" where ID="+ID;
		myDatabase.execSQL(strSQL);
	}	
	//關閉資料庫
	public void close() {	
		try {
				if (myDatabase != null){ myDatabase.close(); }
				// Clearing the handle lets createFavoritesDB open the file again later.
				myDatabase = null;
			} catch (Exception e) { }
	}
	//確定tableName是否為資料庫的表
	public boolean tableIsExist(String tableName){
        boolean result = false;
        if(tableName == null){
                return false;
        }

        Cursor cursor = null;
        try {
                String sql = "SELECT count(*) FROM sqlite_master WHERE type='table' and name=?";
                cursor = myDatabase.rawQuery(sql, new String[]{tableName.trim()});
                // count(*) always yields one row, so result becomes true only when a table with
                // that name exists.
                if(cursor.moveToNext()){
                        int count = cursor.getInt(0);
                        if(count>0){
                                result = true;
                        }
                }
                
        } catch (Exception e) {
        	e.getMessage();
        }                
        if(cursor != null) cursor.close();
        return result;
	}
}
