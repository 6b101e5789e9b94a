/*
 * Mutable record for one listed entry: a time value, address, nearby place, a selection flag, a
 * list index and a year, reached only through getters and setters. The constructor sets numbers to
 * 0, text to empty strings and the selection flag to true, so a new entry counts as selected until
 * setSelectList(false) is called.
 */
package com.lannozo.android.daytracker;

public class Downloaded {
	private long m_utc ;
	private String m_strAddress;	
	private String m_strNearbyPlace;	
	private boolean m_bSelectList ;	
	private int m_index ;	
	private int m_nYear ;	
	
	public Downloaded(){
		m_utc = 0 ;
		m_strAddress = "";		
		m_strNearbyPlace = "";	
		m_bSelectList = true ;	
		m_index = 0 ;
		m_nYear = 0 ; 
		
	}
	
	public int getYear(){
		return m_nYear;
	}
	
	public int getIndex(){
		return m_index;
	}
	
	public boolean getSelectList() {
		return m_bSelectList;
	}	
	
	public String getNearbyPlace() {
		return m_strNearbyPlace;
	}	
	
	public String getAddress() {
		return m_strAddress;
	}
	
	public long getUTC() {
		return m_utc;
	}		
	
	public void setIndex( int index ) {
		m_index = index;
	}	
	
	public void setSelectList( boolean bSelectList) {
		m_bSelectList = bSelectList;
	}		
	
	public void setNearbyPlace( String strNearbyPlace) {
		m_strNearbyPlace = strNearbyPlace;
	}	
	
	public void setAddress( String strAddress) {
		m_strAddress = strAddress;
	}	
	
	public void setUTC( long utc) {
		m_utc = utc;
	}	
	
	public void setYear( int nYear) {
		m_nYear = nYear;
	}	

}
