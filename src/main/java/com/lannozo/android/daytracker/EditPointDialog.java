package com.lannozo.android.daytracker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Activity shown as a dialog that serves three commands taken from the "command" extra: editing a
 * point's nearby-place text, naming a new event, and renaming a favorite. onCreate finds the
 * views, binds the two buttons, then reads the extras to choose the icon, labels and visible rows
 * for that command. OK sends the trimmed text back with RESULT_OK, under a key that depends on the
 * command. Close finishes without setting a result.
 */
public class EditPointDialog extends Activity {
	/**
	 * Set from the extras in getIntentValue; it picks both the layout set-up and the key that OK
	 * writes into the result.
	 */
	private int m_nCommand = 0;
	private Button buttonOK;
	private Button buttonClose;
	private TextView TextViewPoint ;
    private TextView TextViewAddress ;
    private TextView TextViewResidenceTime ;
    private TextView TextViewUTC ;
    private TextView TextViewTitle ;
    private LinearLayout linearLayout_Address ;
    private LinearLayout linearLayout_ResidenceTime ;
    private LinearLayout linearLayout_UTC ;
    private ImageView  imageView;
    private EditText editAttractions;
	/**
	 * Nearby-place text shown when an update starts; OK compares the edited text with it to spot
	 * an unchanged edit.
	 */
	private String m_strAttractions;
	private long m_lFavoritesID = 0 ;
	
	private View.OnClickListener onOk = new  View.OnClickListener(){ 			
		@Override 	
		public void onClick(View v) 
		{ 	    
			String strText = editAttractions.getText().toString().trim();
			
			// Blank or whitespace-only input does nothing, and the dialog stays open.
			if( ! strText.equals("" ) ){
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
								
				if(m_nCommand == DayTrackerService.DAYTRACKERSERVICE_COMMAND_UPDATE_POINT){
					// Unchanged text is sent back as "": an original "Park" with input " Park "
					// trims to "Park" and returns an empty "Attractions".
					if( strText.equals(m_strAttractions)){
						bundle.putString( "Attractions" , "" );
					}else{
						bundle.putString( "Attractions" , strText );
					}	
				}else if(m_nCommand == DayTrackerService.DAYTRACKERSERVICE_COMMAND_ADD_POINT){
					bundle.putString( "Add Event" ,  strText) ;
				}else if(m_nCommand == DayTrackerService.DAYTRACKERSERVICE_COMMAND_EDIT_FAVORITES){
					bundle.putString( "FavoritesName" ,  strText) ;
				}				
						
				 // For a command that matches no branch, the bundle goes back empty but still with
				 // RESULT_OK.
				 intent.putExtras(bundle);
				 EditPointDialog.this.setResult(RESULT_OK, intent);
				 EditPointDialog.this.finish();
			}

		}
    };
    
	private View.OnClickListener onClose = new  View.OnClickListener(){ 		
        @Override 	
        public void onClick(View v) 
        { 	 		 	
   		 // No setResult is called here, so the caller gets the Activity default, RESULT_CANCELED,
   		 // with no data.
   		 EditPointDialog.this.finish();
	   } 	   
    };     
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_point_dialog);
		
		// Views must be found before getIntentValue fills them, and listeners bound before any
		// click.
		findViews();
        setListener();
        
        getIntentValue();
		
	}
	
    private void findViews() {
        TextViewTitle = (TextView)findViewById(R.id.textView_title);
    	imageView = (ImageView)findViewById(R.id.imageView1);
    	editAttractions = (EditText)findViewById(R.id.editText1);
    	TextViewPoint = (TextView)findViewById(R.id.textView1);
    	
    	TextViewAddress = (TextView)findViewById(R.id.textView_address);
    	TextViewResidenceTime = (TextView)findViewById(R.id.textView_residence_time);
    	TextViewUTC = (TextView)findViewById(R.id.textView_utc_time); 
    	
        buttonOK = ( Button )findViewById(R.id.button_ok);
        buttonClose = ( Button )findViewById(R.id.button_close);   

        linearLayout_Address = (LinearLayout )findViewById(R.id.linearLayout2);   
        linearLayout_ResidenceTime = (LinearLayout )findViewById(R.id.linearLayout3);   
        linearLayout_UTC = (LinearLayout )findViewById(R.id.linearLayout4);   
    }
    
    private void setListener() {
    	buttonOK.setOnClickListener(onOk);	
    	buttonClose.setOnClickListener(onClose);
    }    
    
    private void getIntentValue(){

    	DayClassTable DayTable = new DayClassTable();
    	Bundle bund = this.getIntent().getExtras();
    	// getExtras must be non-null, or this line throws NullPointerException; a missing
    	// "command" key reads as 0.
    	m_nCommand = bund.getInt("command");
    	
    	if( m_nCommand == DayTrackerService.DAYTRACKERSERVICE_COMMAND_UPDATE_POINT){

    		// Extra keys are DayClassTable column names such as "Point_Type" and "Nearby_Place",
    		// so the sender must put the values under those same names.
    		int type = bund.getInt(DayTable.getFieldName(DayTable.DAY_DB_POINT_TYPE));
    		m_strAttractions = bund.getString(DayTable.getFieldName(DayTable.DAY_DB_NEARBY_PLACE));
    		
    		// Check points keep the address and residence rows; event points hide them and relabel
    		// the point; any other type keeps the layout defaults.
    		if(type == DayTable.CHECK_POINT){ //Check Point;
    			imageView.setBackgroundResource(R.drawable.ylw_pushpin);
    			TextViewAddress.setText(bund.getString(DayTable.getFieldName(DayTable.DAY_DB_ADDRESS)));
    			TextViewResidenceTime.setText(bund.getString(DayTable.getFieldName(DayTable.DAY_DB_RESIDENCE_TIME)));	        		
        	}else if(type == DayTable.EVENT_POINT){//Event Point;	 
        		imageView.setBackgroundResource(R.drawable.blue_pushpin);
        		TextViewPoint.setText( getString(R.string.textview_event));
        		linearLayout_Address.setVisibility(View.GONE); 
    			linearLayout_ResidenceTime.setVisibility(View.GONE);     			
        	}    		
    		
			editAttractions.setText(m_strAttractions);
			
			TextViewUTC.setText(bund.getString(DayTable.getFieldName(DayTable.DAY_DB_TIME_STAMP)));		

			TextViewTitle.setVisibility(View.GONE); 
    	}else if(m_nCommand == DayTrackerService.DAYTRACKERSERVICE_COMMAND_ADD_POINT){ //Add Event
 
			linearLayout_Address.setVisibility(View.GONE); 
			linearLayout_ResidenceTime.setVisibility(View.GONE); 	
			
    		TextViewPoint.setText( getString(R.string.textview_event));
    		// When an event is added, the "Add Event" extra gives the text shown in the time row,
    		// and the edit box starts empty.
    		TextViewUTC.setText(bund.getString( "Add Event" ));	
    		
			TextViewTitle.setVisibility(View.GONE); 
    	}else if(m_nCommand == DayTrackerService.DAYTRACKERSERVICE_COMMAND_EDIT_FAVORITES){ //Edit Favorites name
    		// Favorites renaming hides the icon and all three detail rows, then fills the box with
    		// the current name so it can be edited.
    		imageView.setVisibility(View.GONE); 
			linearLayout_Address.setVisibility(View.GONE); 
			linearLayout_ResidenceTime.setVisibility(View.GONE); 	
			linearLayout_UTC.setVisibility(View.GONE); 	
    		TextViewPoint.setText( getString(R.string.textview_favorites) + " : ");
    		TextViewTitle.setText(getString(R.string.textview_favorites_tirle));
    		editAttractions.setText(bund.getString("FavoritesName"));
    		
    		m_lFavoritesID = bund.getLong("FavoritesID");
    	}    	
    	
    	bund.clear();   	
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
