/*
 * Plain holder for one track's name, total length and date key.
 */
package com.lannozo.android.daytracker;

public class MonthData {
	
	String	Track_name		= "";
	double  Total_Distance	= 0;//軌跡全長
	String  Date_ID			= "";
}
