/*
 * Holds one favorites row in memory, with typed getters and setters plus index access where 0 to 3
 * map to ID, Vicinity, Latitude and Longitude, the same order as FieldName and the table columns.
 * FavoritesDB reads fields 1 to 3 by index when inserting. bChecked is a selection flag that is
 * not stored.
 */
package com.lannozo.android.daytracker;

public class FavoritesTable {
	private long 	m_ID 			= 0;		//編號
	private String 	m_strVicinity 	= "";		//地址
	private String 	m_strLatitude 	= "";		//緯度
	private String 	m_strLongitude 	= "";		//經度
	public boolean  bChecked 		= false;	//是否勾選
	
	private String[] FieldName = {"ID","Vicinity","Latitude","Longitude"};
	/**
	 * Field count, returned by size() and used as the upper bound in getFieldName.
	 */
	private int m_nTotal=4;
	
	//欄位索引
	public final int FAVORITES_DB_ID = 0;		//編號
	public final int FAVORITES_DB_VICINITY = 1;	//地址
	public final int FAVORITES_DB_LATITUDE = 2;	//緯度
	public final int FAVORITES_DB_LONGITUDE= 3;	//經度

	public FavoritesTable(){}

	public String getLongitude()
	{
		return m_strLongitude;
	}

	public String getLatitude()
	{
		return m_strLatitude;
	}	

	public String getVicinity()
	{
		return m_strVicinity;
	}

	public long getID()
	{
		return m_ID;
	}

	public void setID(long ID)
	{
		m_ID = ID;
	}

	public void setVicinity(String strVicinity)
	{
		m_strVicinity = strVicinity;
	}

	public void setLatitude(String strLatitude)
	{
		m_strLatitude = strLatitude;
	}

	public void setLongitude(String strLongitude)
	{
		m_strLongitude = strLongitude;
	}

	public String getFieldName(int index)
	{		
		String strValue = null;
		// Indexes of 4 or more return null; a negative index passes this check and throws.
		if(m_nTotal>index) strValue = FieldName[index];
		return strValue;
	}

	public String setFieldValue(int index,String strValue)
	{		
		
		switch(index)
		{
		case FAVORITES_DB_ID:		//編號	
			// Long.valueOf throws on non-numeric text; "12" sets ID 12.
			m_ID = Long.valueOf(strValue);
			break;
		case FAVORITES_DB_VICINITY:	//地址
			m_strVicinity = strValue;
			break;
		case FAVORITES_DB_LATITUDE:	//緯度
			m_strLatitude = strValue;
			break;
		case FAVORITES_DB_LONGITUDE://經度
			m_strLongitude = strValue;
			break;				
		}
		
		// Indexes outside 0 to 3 change nothing, and the input is returned either way.
		return strValue;
	}

	public String getFieldValue(int index)
	{	
		// Unknown indexes return this empty string.
		String strValue = "";

		switch(index)
		{
		
		case FAVORITES_DB_ID:		//編號
			strValue = String.valueOf(m_ID);
			break;
		case FAVORITES_DB_VICINITY:	//地址
			strValue = m_strVicinity;
			break;
		case FAVORITES_DB_LATITUDE:	//緯度
			strValue = m_strLatitude;
			break;
		case FAVORITES_DB_LONGITUDE://經度
			strValue = m_strLongitude;
			break;			
		}	
		return strValue;
	}

	public int size()
	{
		return m_nTotal;
	}		
}
