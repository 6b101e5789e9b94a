/*
 * Lets the user edit check-point time, check-point distance, minimum location distance, the
 * location provider and two on/off options. It loads these from the "DayTracker_PREF" shared
 * preferences, using DayTrackerService values as defaults. OK writes the fields back, passes the
 * provider to a running DayTrackerService instance, broadcasts a settings command and closes the
 * screen. Close leaves without saving anything.
 */
package com.lannozo.android.daytracker;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

public class SetCheckPoint extends Activity
{	
	private EditText TimeEditText;
	private EditText DistanceEditText;	
	private EditText LocationDistanceEditText;
	
	private Button OKButton;
	private Button CloseButton;
	private CheckBox StopRecordingCheckBox;
	private CheckBox RoamingCheckBox;	
	private Spinner ProviderSpinner;
	
	/**
	 * Preferences file name; Setting reads and writes the same provider, stop-recording and
	 * roaming keys in this file.
	 */
	private final String PREF = "DayTracker_PREF";
	private final String PREF_CHECK_POINT_TIME = "CHECK_POINT_TIME";
	private final String PREF_CHECK_POINT_DISTANCE = "CHECK_POINT_DISTANCE";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.set_time_distance);

	    // Order matters: the views must be bound before the other two calls use them, and the
	    // spinner needs its adapter before getRestorePrefs selects a position in it.
	    findView();
	    setListeners();
	    getRestorePrefs();
	}
	
	private void findView()
	{
		TimeEditText = (EditText) findViewById(R.id.editText1);
		DistanceEditText= (EditText) findViewById(R.id.editText2);
		LocationDistanceEditText= (EditText) findViewById(R.id.editText3);
		OKButton = (Button) findViewById(R.id.button1);
		CloseButton = (Button) findViewById(R.id.button2);
		ProviderSpinner = (Spinner) findViewById(R.id.spinner1);
		StopRecordingCheckBox = (CheckBox)findViewById(R.id.checkBox1);
		RoamingCheckBox = (CheckBox)findViewById(R.id.CheckBox_Roaming);			
	}
	
	private void setListeners()
	{
		OKButton.setOnClickListener(onClickOK);
		CloseButton.setOnClickListener(onClickClose);
		
		// Populate the Spinner!
        String[]    str = {"GPS", "Network" };
        ArrayAdapter <String>      adapter = new ArrayAdapter <String>(this,
            android.R.layout.simple_spinner_item, str);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ProviderSpinner.setAdapter(adapter);
	}
	
	private void getRestorePrefs()
	{		
		SharedPreferences settings = getSharedPreferences(PREF, 0);
		// The DayTrackerService values are used only when a key has never been saved.
		int nTime = settings.getInt(PREF_CHECK_POINT_TIME, DayTrackerService.LOCATION_RESIDENCE_TIME); 
		int nDistance = settings.getInt(PREF_CHECK_POINT_DISTANCE, DayTrackerService.m_nCheckPointDistance); 
		int nLocationDistance = settings.getInt("LOCATION_DISTANCE", DayTrackerService.m_nLocation_min_distance);
		// The default "1" selects Network on first run.
		String strSelectProvider = settings.getString("Select_Location_Provider", "1");	
		boolean bStopRecordingChecked = settings.getBoolean("Stop_Recording", false);
		boolean bRoamingChecked = settings.getBoolean("Roaming", false);
		
		TimeEditText.setText(String.valueOf(nTime));
		DistanceEditText.setText(String.valueOf(nDistance));
		LocationDistanceEditText.setText(String.valueOf(nLocationDistance));
		
		// The stored string is a spinner position, e.g. "0" parses to 0 and selects GPS.
		ProviderSpinner.setSelection(Integer.valueOf(strSelectProvider));
		StopRecordingCheckBox.setChecked(bStopRecordingChecked);
		RoamingCheckBox.setChecked(bRoamingChecked);
	}
	
	private void setRestorePrefs()
	{	
		SharedPreferences settings = getSharedPreferences(PREF, 0);
		
		// An empty field is skipped, so clearing the time box keeps the previously saved value
		// instead of writing nothing.
		if(!TimeEditText.getText().toString().equals(""))
		{
			settings.edit().putInt(PREF_CHECK_POINT_TIME, Integer.valueOf(TimeEditText.getText().toString())).commit();
		}
		if(!DistanceEditText.getText().toString().equals(""))
		{
			settings.edit().putInt(PREF_CHECK_POINT_DISTANCE, Integer.valueOf(DistanceEditText.getText().toString())).commit();
		}
		if(!LocationDistanceEditText.getText().toString().equals(""))
		{
			settings.edit().putInt("LOCATION_DISTANCE", Integer.valueOf(LocationDistanceEditText.getText().toString())).commit();
		}
		
		// Each put opens its own editor and commits it synchronously, so each value is on disk
		// before the next line runs.
		settings.edit().putBoolean("Stop_Recording", StopRecordingCheckBox.isChecked()).commit();
		settings.edit().putBoolean("Roaming", RoamingCheckBox.isChecked()).commit();
		settings.edit().putString("Select_Location_Provider", String.valueOf(ProviderSpinner.getSelectedItemPosition())).commit();
		
		// The provider is pushed directly only to a service instance that already exists.
		if(DayTrackerService.getInstance()!=null)
		{			
			DayTrackerService.getInstance().setProvider( String.valueOf(ProviderSpinner.getSelectedItemPosition()));
		}
	}
	
	private void sendBroadcast()
	{		
		// Sends the settings command under the "DayTracker_Service" action.
		Intent intent = new Intent();
		intent.setAction("DayTracker_Service");
		intent.putExtra("command", DayTrackerService.DAYTRACKERSERVICE_COMMAND_SETTING);		
		sendBroadcast(intent);
		
	}
	
	@Override
	public void onDestroy() 
	{				
		super.onDestroy();		
	}
	
	private android.view.View.OnClickListener onClickOK = new android.view.View.OnClickListener()
	{					
		@Override
		public void onClick(View v) 
		{
			// Saving comes first so the values are committed before the broadcast goes out.
			setRestorePrefs();
			sendBroadcast();	
			finish();
		}
	};
	
	private android.view.View.OnClickListener onClickClose = new android.view.View.OnClickListener()
	{					
		@Override
		public void onClick(View v) 
		{						
			// Closes without calling setRestorePrefs, so edits are discarded.
			finish();
		}
	};
}
