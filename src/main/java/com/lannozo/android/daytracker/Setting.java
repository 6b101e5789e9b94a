/*
 * Settings screen for the stop-recording and roaming options and the GPS/Network provider choice.
 * Values load from "DayTracker_PREF" on creation. They are saved and broadcast only in onDestroy,
 * so leaving the screen commits them. Tapping a row toggles its checkbox, and the radio pair is
 * kept exclusive by onClick. The provider loaded at start is kept so that a switch can trigger a
 * prompt dialog in DayTrackerTabs.
 */
package com.lannozo.android.daytracker;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;

public class Setting extends Activity implements android.view.View.OnClickListener
{		
	private CheckBox StopRecordingCheckBox;
	private CheckBox RoamingCheckBox;	
	private LinearLayout LinearLayoutRoaming ;
	private LinearLayout LinearLayoutStopRecording;
	private LinearLayout LinearLayout_gps;
	private LinearLayout LinearLayout_network;
	
	private RadioButton RadioButtonGPS;
	private RadioButton RadioButtonNetwork;
	
	private final String PREF = "DayTracker_PREF";

	/**
	 * Provider as loaded (true means GPS); setRestorePrefs compares it with the current choice to
	 * detect a switch.
	 */
	private boolean CurrentGPSStatus=false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.setting);

	    findView();
	    getRestorePrefs();
	    
	}
	
	private void findView()
	{
		StopRecordingCheckBox = (CheckBox)findViewById(R.id.checkBox1);
		RoamingCheckBox = (CheckBox)findViewById(R.id.CheckBox_Roaming);	
		
		RadioButtonGPS= (RadioButton)findViewById(R.id.radioButton_gps);
		RadioButtonNetwork = (RadioButton)findViewById(R.id.radioButton_network);
		
		LinearLayout_gps = (LinearLayout)findViewById(R.id.linearLayout_gps);
		LinearLayout_network = (LinearLayout)findViewById(R.id.linearLayout_network);
		
		LinearLayoutRoaming = (LinearLayout) findViewById(R.id.LinearLayout_roaming);
		LinearLayoutStopRecording = (LinearLayout) findViewById(R.id.linearLayout_stop_recording);
		
		// Rows and radio buttons all use this activity's onClick, which tells them apart by view
		// identity.
		LinearLayoutRoaming.setOnClickListener(this);
		LinearLayoutStopRecording.setOnClickListener(this);
		
		RadioButtonGPS.setOnClickListener(this);
		RadioButtonNetwork.setOnClickListener(this);
		
		LinearLayout_gps.setOnClickListener(this);
		LinearLayout_network.setOnClickListener(this);
		
	}		
	
	private void getRestorePrefs()
	{		
		SharedPreferences settings = getSharedPreferences(PREF, 0);		
		String strSelectProvider = settings.getString("Select_Location_Provider", "1");
		
		// Only "1" means Network; "0" or any other stored value selects GPS.
		if(strSelectProvider.equals("1"))
		{
			RadioButtonNetwork.setChecked(true);
			CurrentGPSStatus=false;
		}
		else
		{
			RadioButtonGPS.setChecked(true);
			CurrentGPSStatus=true;
		}
		
		boolean bStopRecordingChecked = settings.getBoolean("Stop_Recording", false);
		boolean bRoamingChecked = settings.getBoolean("Roaming", false);

		StopRecordingCheckBox.setChecked(bStopRecordingChecked);
		RoamingCheckBox.setChecked(bRoamingChecked);
	}
	
	private void setRestorePrefs()
	{	
		SharedPreferences settings = getSharedPreferences(PREF, 0);
		
		settings.edit().putBoolean("Stop_Recording", StopRecordingCheckBox.isChecked()).commit();
		settings.edit().putBoolean("Roaming", RoamingCheckBox.isChecked()).commit();
		
		// Network maps to "1" and anything else to "0", the same encoding SetCheckPoint uses for
		// spinner positions.
		String strSelectProvider= RadioButtonNetwork.isChecked()?"1":"0"; 
		if(strSelectProvider.equals("1"))
		{
			// The prompt shows only on a change: loaded as GPS (true) and now Network shows the
			// network prompt; an unchanged choice shows no dialog.
			if(CurrentGPSStatus && DayTrackerTabs.getInstance()!=null)
			{
				DayTrackerTabs.getInstance().ShowInfoDialog(DayTrackerTabs.getInstance().SHOW_DIALOG_PROVIDER_NETWORK_PROMPT);

			}
		}
		else
		{
			if(!CurrentGPSStatus && DayTrackerTabs.getInstance()!=null)
			{
				DayTrackerTabs.getInstance().ShowInfoDialog(DayTrackerTabs.getInstance().SHOW_DIALOG_PROVIDER_GPS_PROMPT);
			}
		}
		
		settings.edit().putString("Select_Location_Provider", strSelectProvider).commit();
		
	}
	
	private void sendBroadcast()
	{		
		Intent intent = new Intent();
		intent.setAction("DayTracker_Service");
		intent.putExtra("command", DayTrackerService.DAYTRACKERSERVICE_COMMAND_SETTING);		
		sendBroadcast(intent);
		
	}
	
	@Override
	public void onDestroy() 
	{		
		// Save runs before the broadcast so anything reading preferences after the command sees
		// the new values.
		setRestorePrefs();
		sendBroadcast();
		
		super.onDestroy();		
	}

	@Override
	public void onClick(View v) 
	{
		
		// The whole row acts as the checkbox's tap target by flipping its current state.
		if(v==LinearLayoutStopRecording)
		{
			boolean bCheck = StopRecordingCheckBox.isChecked();
			
			StopRecordingCheckBox.setChecked(!bCheck);
		}
		else if(v==LinearLayoutRoaming)
		{
			boolean bCheck = RoamingCheckBox.isChecked();
			
			RoamingCheckBox.setChecked(!bCheck);	
		}
		
		else if(v==LinearLayout_gps || v==RadioButtonGPS)
		{
			// Both radio buttons are set explicitly so exactly one stays checked, whichever view
			// was tapped.
			RadioButtonGPS.setChecked(true);
			RadioButtonNetwork.setChecked(false);
		}
		else if(v==LinearLayout_network|| v==RadioButtonNetwork)
		{
			RadioButtonGPS.setChecked(false);
			RadioButtonNetwork.setChecked(true);
		}
	}		
}
