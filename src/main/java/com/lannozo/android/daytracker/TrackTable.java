/*
 * Holds one track record's four columns (name, description, total distance, date ID) and exposes
 * them by integer index, so TrackerDB can bind them to the track table's insert in column order.
 * The index constants, the FieldName array and the switch cases must keep the same order, and
 * size() reports the column count that getFieldName checks against.
 */
package com.lannozo.android.daytracker;

public class TrackTable {
	private String m_strTrackName = "";
	private String m_strTrackDescription = "";
	private double m_dTotalDistance = 0; 
	private String m_strDateID = "";
	
	private String[] FieldName = {"Track_Name","Track_Description","Total_Distance","Date_ID"};
	private int m_nTotal = 4;
	
	public final int TRACK_DB_TRACK_NAME = 0;
	public final int TRACK_DB_TRACK_DESCRIPTION = 1;
	public final int TRACK_DB_TOTAL_DISTANCE = 2;
	public final int TRACK_DB_DATE_ID = 3;
	
	public TrackTable()
	{
		
	}
	
	public void setTrackName(String strTrackName)
	{
		m_strTrackName = strTrackName;
	}
	
	public void setTrackDescription(String strTrackDescription)
	{
		m_strTrackDescription = strTrackDescription;
	}
	
	public void setTotalDistance( double dTotalDistance)
	{
		m_dTotalDistance = dTotalDistance;
	}
	
	public void setDateID(String strDateID)
	{
		m_strDateID = strDateID;
	}
	
    /**
     * Returns null when index is 4 or more; this is the only check made on the index.
     */
    public String getFieldName( int index ) {
    	String strValue = null;
    	
        if( this.m_nTotal > index )
        {
        	strValue = FieldName[index];
        }
        return strValue ;
    }
    
    /**
     * Every value comes back as text. The distance goes through String.valueOf, so 12.5 becomes
     * "12.5", which TrackerDB.insert parses back with Double.valueOf. An unknown index yields "".
     */
    public String getFieldValue( int index )
    {
    	String strValue = "";
    	
        switch( index )
        {
	        case TRACK_DB_TRACK_NAME:
	        	strValue = m_strTrackName;
	        	break;
	        case TRACK_DB_TRACK_DESCRIPTION:
	        	strValue = m_strTrackDescription;
	        	break;
	        case TRACK_DB_TOTAL_DISTANCE:
	        	strValue = String.valueOf(m_dTotalDistance);
	        	break;
	        case TRACK_DB_DATE_ID:
	        	strValue = m_strDateID;
	        	break;
        }
        return strValue;
    }
    
    /**
     * Indexes outside 0..3 change nothing. For the distance column, null or text that
     * Double.valueOf can't parse throws instead of being stored.
     */
    public void setFieldValue( int index, String strData )
    {
        switch( index )
        {
	        case TRACK_DB_TRACK_NAME:
	        	m_strTrackName = strData;
	        	break;
	        case TRACK_DB_TRACK_DESCRIPTION:
	        	m_strTrackDescription = strData;
	        	break;
	        case TRACK_DB_TOTAL_DISTANCE:
	        	m_dTotalDistance = Double.valueOf(strData);
	        	break;
	        case TRACK_DB_DATE_ID:
	        	m_strDateID = strData;
	        	break;
        }
    }
    
    public int size() {
    	return m_nTotal;
    }
}
