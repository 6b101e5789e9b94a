/*
 * Shows a settings screen built in code: two checkboxes and a list for choosing the location
 * provider, all saved in the preferences file named by PREF. The activity listens for changes,
 * keeps the provider list's summary matched to the chosen value, and records that something
 * changed. When it is destroyed after any change it broadcasts a DayTracker_Service intent
 * carrying the setting command.
 */
package com.lannozo.android.daytracker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

public class PreferenceSetting extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private final String PREF = "DayTracker_PREF";
	private boolean m_bchange  = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before the hierarchy is built, so the preferences read and write
		// DayTracker_PREF instead of the default file.
		getPreferenceManager().setSharedPreferencesName(PREF);
		setPreferenceScreen(createPreferenceHierarchy());
	}
	
	private PreferenceScreen createPreferenceHierarchy() {
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		
		setPreferenceScreen(root);		
		
		PreferenceCategory Pref = new PreferenceCategory (this);
		Pref.setTitle(R.string.setting_title);
		root.addPreference(Pref); 
  
		CheckBoxPreference StopRecordingCheckBox = new CheckBoxPreference (this);
		StopRecordingCheckBox.setKey("Stop_Recording");
		StopRecordingCheckBox.setTitle(R.string.textview_stop_recording);
		Pref.addPreference(StopRecordingCheckBox);
		
		CheckBoxPreference RoamingCheckBox = new CheckBoxPreference (this); 
		RoamingCheckBox.setKey("Roaming");
		RoamingCheckBox.setTitle(R.string.setting_textview_roaming);
		Pref.addPreference(RoamingCheckBox);
		
		ListPreference ProviderList = new ListPreference (this);
		ProviderList.setEntries(R.array.provider);
		ProviderList.setEntryValues(R.array.provider_value);
		ProviderList.setDialogTitle(R.string.setting_textview_provider);
		ProviderList.setKey("Select_Location_Provider");
		ProviderList.setTitle(R.string.setting_textview_provider);
		// Stored values index strProvider below: "0" shows the GPS label and "1", the default, the
		// network label.
		ProviderList.setDefaultValue("1");      
		String [] strProvider = {getString(R.string.provider_gps),getString(R.string.provider_network)}; 
		// The summary is set from the stored value before the screen is shown; e.g. "1" gives
		// strProvider[1], the network label.
		String strPath = getSharedPreferences(PREF,MODE_PRIVATE).getString("Select_Location_Provider", "1");
		ProviderList.setSummary(strProvider[Integer.valueOf(strPath).intValue()]);
		Pref.addPreference(ProviderList);
	
        
		// From here on, each saved change calls onSharedPreferenceChanged.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		
		return root;
	}
	
	private void sendBroadcast(){
		Intent intent= new Intent();
		intent.setAction("DayTracker_Service");
		intent.putExtra("command", DayTrackerService.DAYTRACKERSERVICE_COMMAND_SETTING);
		sendBroadcast(intent);
	}
	@Override
	protected void onDestroy() {
		// At most one broadcast per visit, sent only if some preference changed.
		if(m_bchange) sendBroadcast();
		super.onDestroy();			
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) {

		// Every key sets m_bchange, but only a provider change refreshes a summary.
		if (key.equals("Select_Location_Provider") ) {
			String path = sharedPreferences.getString(key, "");
			
            ListPreference selectPref = (ListPreference) getPreferenceManager().findPreference("Select_Location_Provider");
                                                
			String [] strProvider = {getString(R.string.provider_gps),getString(R.string.provider_network)};
			selectPref.setSummary(strProvider[Integer.valueOf(path).intValue()]);			
		}
		m_bchange = true;
	}
}
