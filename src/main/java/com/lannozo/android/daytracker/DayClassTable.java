/*
 * Holds one row of the day-track table as typed fields, so that callers can also read and write
 * fields by column index as strings. FieldName has 10 entries, indexes 0 to 9, so size() returns
 * 10. DAY_DB_FAVORITES_NAME (10) can be read and written through the switches but has no column
 * name. setFieldValue parses the numeric columns from text, getFieldValue turns them back into
 * text, and getGeoPoint turns the stored decimal-degree strings into a map point.
 */
package com.lannozo.android.daytracker;

import com.google.android.maps.GeoPoint;

/*
 *  Database
 */
public class DayClassTable {
	// Database DATA
	private String m_strDateID = "";     		//Date ID
	private long m_nTime = 0;    				//Time
	private String m_strLatitude = "";    		//Latitude
	private String m_strLongitude = "";    		//Longitude
	private String m_strAddress = "";           //Address
	private String m_strNearbyPlace = "";           //Nearby_Place
	private int m_nResidenceTime = 0;               //Residence_Time	
	private int m_nPointType = 0; //0 :GPS point , 1 :Checkpoint , 2 :Event point 
	private String m_strTimeStamp = "";         //Time_stamp
	private long m_lFavoritesID = 0;            //FavoritesID	
	private String m_strFavoritesName = "";     //FavoritesName
	
	// Table count and Field name for Database UserData 
	private String[] FieldName = {"Date_ID", "DATE_Time", "Latitude", "Longitude","Address","Nearby_Place",
			 "Residence_Time", "Point_Type", "Time_stamp","FavoritesID"};
	/**
	 * Fixed at 10 when the object is built; it is the bound that getFieldName checks.
	 */
	private int m_nTotal = FieldName.length;

	// Table index
	public final int DAY_DB_DATE_ID = 0;         //Date ID
	public final int DAY_DB_TIME = 1;            //Time  
	public final int DAY_DB_LATITUDE = 2;        //Latitude
	public final int DAY_DB_LONGITUDE = 3;       //Longitude
	public final int DAY_DB_ADDRESS = 4;         //Address
	public final int DAY_DB_NEARBY_PLACE = 5;   //Nearby_Place
	public final int DAY_DB_RESIDENCE_TIME = 6;  //Residence_Time
	public final int DAY_DB_POINT_TYPE = 7;      //Point_Type	
	public final int DAY_DB_TIME_STAMP = 8;      //Time_stamp
	public final int DAY_DB_FAVORITES_ID = 9;   //FavoritesID
	public final int DAY_DB_FAVORITES_NAME = 10;  //FavoritesName
	
	/**
	 * Values compared with the stored point type, for example when EditPointDialog picks an icon
	 * and layout.
	 */
	public final int GPS_POINT = 0;
	public final int CHECK_POINT = 1;
	public final int EVENT_POINT = 2;

	public DayClassTable(){
	}
	
	public void setFavoritesName(String strFavoritesName){
		m_strFavoritesName = strFavoritesName;
	}
	
	public void setFavoritesID(long lFavoritesID){
		m_lFavoritesID = lFavoritesID;
	}	
	
	public void setDateID(String strDateID){
		m_strDateID = strDateID;
	}	
	
	public void setTime(long nTime){
		m_nTime = nTime;
	}
	
	public void setLatitude(String strLatitude){
		m_strLatitude = strLatitude;
	}
	
	public void setLongitude(String strLongitude){
		m_strLongitude = strLongitude;
	}
	
	public void setAddress(String strAddress){
		m_strAddress = strAddress;
	}	
	
	public void setNearbyPlace(String strNearbyPlace){
		m_strNearbyPlace = strNearbyPlace;
	}	
	
	public void setResidenceTime(int nResidenceTime){
		m_nResidenceTime = nResidenceTime;
	}	
	
	public void setPointType(int nPointType){
		m_nPointType = nPointType;
	}		
	
	public void setTimeStamp(String strTimeStamp){
		m_strTimeStamp = strTimeStamp;
	}		
	
	/**
	 * Gives null for any index of 10 or more, including DAY_DB_FAVORITES_NAME; a negative index
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public String getFieldName(int index){
		String strValue = null; 
		
		if(m_nTotal  > index )
			strValue = FieldName[index];
				
		return strValue; 
	}
	
	/**
	 * Stores the text in the field chosen by index and returns the same text unchanged; an index
	 * with no case stores nothing.
	 */
	public String setFieldValue(int index , String strValue){
		
		switch( index )
		{
			case DAY_DB_DATE_ID	:
				m_strDateID = strValue;
				break;
			case DAY_DB_TIME :
				// Time, residence time, point type and favorites id are parsed, so text such as ""
				// or "12:30" throws NumberFormatException and the field keeps its old value.
				m_nTime =  Long.valueOf(strValue);
				break;	
			case DAY_DB_LATITUDE :
				m_strLatitude =  strValue;
				break;
			case DAY_DB_LONGITUDE :
				m_strLongitude =  strValue;
				break;	
			case DAY_DB_ADDRESS :
				m_strAddress =  strValue;
				break;
			case DAY_DB_NEARBY_PLACE :
				m_strNearbyPlace = strValue;
				break;
			case DAY_DB_RESIDENCE_TIME :
				m_nResidenceTime = Integer.valueOf(strValue);
				break;	
			case DAY_DB_POINT_TYPE :
				m_nPointType = Integer.valueOf(strValue);
				break;	
			case DAY_DB_TIME_STAMP :
				m_strTimeStamp = strValue;
				break;	
			case DAY_DB_FAVORITES_ID :
				m_lFavoritesID = Long.valueOf(strValue);
				break;
			case DAY_DB_FAVORITES_NAME :
				m_strFavoritesName = strValue;
				break;

		}
		
		return strValue; 
	}	
	
	/**
	 * Gives "" for an index with no case; numeric fields come back as decimal text, e.g. point
	 * type 2 gives "2".
	 */
	public String getFieldValue(int index){
		String strValue = "";
		
		switch(index){
			case DAY_DB_DATE_ID	:
				strValue = m_strDateID;
				break;
			case DAY_DB_TIME :
				strValue = String.valueOf(m_nTime);
				break;
			case DAY_DB_LATITUDE :
				strValue = m_strLatitude;
				break;	
			case DAY_DB_LONGITUDE :
				strValue = m_strLongitude;
				break;
			case DAY_DB_ADDRESS :
				strValue = m_strAddress;
				break;
			case DAY_DB_NEARBY_PLACE :
				strValue = m_strNearbyPlace;
				break;
			case DAY_DB_RESIDENCE_TIME :
				strValue = String.valueOf(m_nResidenceTime);
				break;
			case DAY_DB_POINT_TYPE :
				strValue = String.valueOf(m_nPointType);
				break;	
			case DAY_DB_TIME_STAMP :
				strValue = m_strTimeStamp;
				break;	
			case DAY_DB_FAVORITES_ID :
				strValue = String.valueOf(m_lFavoritesID);
				break;
			case DAY_DB_FAVORITES_NAME :
				strValue = m_strFavoritesName;
				break;	
			default:
				break;			
		}
		
		return strValue;
	}	
	
	public int size(){
		return m_nTotal;
	}
	
	public GeoPoint getGeoPoint(){
		// A position of exactly 0,0 is treated as no position and returns null. The default ""
		// coordinates make Double.valueOf throw, so both coordinates must be set before this call.
		if((Double.valueOf(m_strLatitude) == 0) && 
		   (Double.valueOf(m_strLongitude) == 0)){
			return null;
		}

		// Degrees are scaled to microdegrees and cut toward zero: 12.5 becomes 12500000, and
		// -0.0000019 becomes -1.
		return new GeoPoint( (int)( Double.valueOf(m_strLatitude) * 1E6) , (int)(Double.valueOf(m_strLongitude) * 1E6));
	}
}
