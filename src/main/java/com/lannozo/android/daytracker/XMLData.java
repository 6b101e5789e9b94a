/*
 * Holds the name, vicinity, latitude and longitude strings of one entry. getData stores a value in
 * the slot chosen by index 0 to 3 and ignores any other index. clear() sets all four back to null
 * so one instance can be reused between entries.
 */
package com.lannozo.android.daytracker;

public class XMLData {
	private final int XML_NAME = 0;
	private final int XML_VICINITY = 1;
	private final int XML_LAT = 2;
	private final int XML_LNG = 3;
	
	private String m_strName = null;
	private String m_strVicinity = null;
	private String m_strLat = null;
	private String m_strLng = null;
	
	public XMLData()
	{
		
	}
	
	public void getData( int index, String strValue )
	{
		switch( index )
		{
		case XML_NAME:
			m_strName = strValue;
			break;
		case XML_VICINITY:
			m_strVicinity = strValue;
			break;
		case XML_LAT:
			m_strLat = strValue;
			break;
		case XML_LNG:
			m_strLng = strValue;
			break;
		}
	}
	
	public String getName()
	{
		return m_strName;
	}
	
	public String getVicinity()
	{
		return m_strVicinity;
	}
	
	public String getLat()
	{
		return m_strLat;
	}
	
	public String getLng()
	{
		return m_strLng;
	}
	
	public void clear()
	{
		m_strName = null;
		m_strVicinity = null;
		m_strLat = null;
		m_strLng = null;
	}
	
}
