package com.lannozo.android.daytracker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Activity shown as a dialog for renaming a track. It shows the current name, the distance
 * formatted by DayTrackerTabs and the date ID formatted by DayTrackerService. OK trims the input
 * and returns it; Close finishes with no result data.
 */
public class EditTrackName extends Activity {
	
	private Button buttonOK;
	private Button buttonClose;
    private TextView textViewDateID ;
    private TextView textViewDistance ;
   
    private EditText editTrackName ;
	private String m_strTrackName;


	/**
	 * Blank input is ignored and the dialog stays open. The result goes back under "TrackName".
	 */
	private View.OnClickListener onOk = new  View.OnClickListener(){ 			
		@Override 	
		public void onClick(View v) 
		{ 	    
			String strText = editTrackName.getText().toString().trim();
			if( ! strText.equals("" ) ){
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
								
					// A name equal to the original after trimming goes back as "": an original
					// "Walk" with input "Walk " returns an empty "TrackName".
					if( strText.equals(m_strTrackName)){
						bundle.putString( "TrackName" , "" );
					}else{
						bundle.putString( "TrackName" , strText );
					}	
									
					 intent.putExtras(bundle);
					 EditTrackName.this.setResult(RESULT_OK, intent);
					 EditTrackName.this.finish();
				}
		}
    };
    
    
	private View.OnClickListener onClose = new  View.OnClickListener(){ 		
        @Override 	
        public void onClick(View v) 
        { 	 		 			   		 
        	// No setResult is called here, so the caller gets the default RESULT_CANCELED.
        	EditTrackName.this.finish();	   		 
	   } 	   
    };       
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_track_name);
		
		// Views are found before the extras fill them, and listeners are bound before the screen
		// can be used.
		findViews();
        setListener();
        
        getIntentValue();
	

	}
	
	 private void getIntentValue()
	 {
	    // Extras are required with "TrackName", "Distance" and "DateID".
	    // DayTrackerTabs.getInstance() must be non-null here.
	    Bundle bund = this.getIntent().getExtras();	
		m_strTrackName = bund.getString("TrackName");
		editTrackName.setText(m_strTrackName);
		textViewDistance.setText(DayTrackerTabs.getInstance().getDistanceTransform(bund.getDouble("Distance")));
		
		
		String strDateID ="" ;
		// With no running service instance, the date row is left empty instead of throwing.
		if( DayTrackerService.getInstance()!= null )
			strDateID =   DayTrackerService.getInstance().DateFormat(bund.getString("DateID"));
		
		textViewDateID.setText(strDateID);		

		bund.clear(); 	
	 }
	
	private void findViews() {
		editTrackName = (EditText)findViewById(R.id.editText_track_name);
		textViewDistance = (TextView)findViewById(R.id.textView_track_distance);
		textViewDateID = (TextView)findViewById(R.id.textView_date_id);
		
        buttonOK = ( Button )findViewById(R.id.button_ok);
        buttonClose = ( Button )findViewById(R.id.button_close);   
      
    }
    
    private void setListener() {
    	buttonOK.setOnClickListener(onOk);	
    	buttonClose.setOnClickListener(onClose);
    }    	

	
	/**
	 * These lifecycle overrides only call through to Activity.
	 */
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	}
	@Override
	protected void onPause() {
	   super.onPause();
	}
	@Override
	protected void onRestart() {
	   super.onRestart();
	}
	@Override
	protected void onResume() {
	   super.onResume();
	}
	@Override
	protected void onStart() {
	   super.onStart();
	}
	@Override
	protected void onStop() {
	   super.onStop();
	}	
}
