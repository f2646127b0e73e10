/*
 * Runs a one-time setup screen that stores the user's nation, whether to auto-update, the update
 * hour and whether updates may use mobile data in the default shared preferences. onCreate builds
 * both spinners, hides the update-time row and resets the two update flags to false. The spinner
 * and checkbox handlers then write each change straight to preferences as it happens. When OK is
 * pressed, onClick clears the firstload flag and, only if auto-update was switched on, turns the
 * stored hour into a daily alarm that broadcasts to AlarmReceiver before the screen closes.
 */
package uk.org.bravefen.advice;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.Calendar;
import java.util.TimeZone;

import uk.org.bravefen.advice.content.AlarmReceiver;

public class FirstLoadSetup extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener{

    /**
     * Both spinners share this activity as listener; onItemSelected tells them apart by view id.
     */
    Spinner nationSpinner;
    Spinner updateSlotSpinner;
    LinearLayout updateSlot;
    /**
     * prefs and prefsEd are set in onCreate and used by the handlers, so no handler may run before
     * onCreate.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEd;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firstload_setup);
		//Automatically resize to the layout parameters
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

	    prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		prefsEd = prefs.edit();
			    
		// Spinner element
		nationSpinner = (Spinner) findViewById(R.id.nation_spinner);
		// Spinner click listener
		nationSpinner.setOnItemSelectedListener(this);
				
		// Spinner Drop down elements
	    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.country_array, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    nationSpinner.setAdapter(adapter);
	    //Set the response to picking an item
	    nationSpinner.setOnItemSelectedListener(this);
			
		updateSlotSpinner = (Spinner) findViewById(R.id.update_slot_spinner);
		updateSlotSpinner.setOnItemSelectedListener(this);
	    ArrayAdapter<CharSequence> slotadapter = ArrayAdapter.createFromResource(this, R.array.timeslot_array, android.R.layout.simple_spinner_item);
	    slotadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    updateSlotSpinner.setAdapter(slotadapter);
	    updateSlotSpinner.setOnItemSelectedListener(this);
	    
	    updateSlot = (LinearLayout) findViewById(R.id.auto_update_layout);
	    // The update-time row starts hidden and only appears once the auto-update box is ticked,
	    // matching the false flag stored just below.
	    updateSlot.setVisibility(LinearLayout.GONE);
		
	    CheckBox autoUpdateBox = (CheckBox) findViewById(R.id.auto_update_checkbox);
	    autoUpdateBox.setChecked(false);
	    // Stored at once so a value left from an earlier run cannot schedule an alarm while the
	    // box shows unticked.
	    prefsEd.putBoolean("auto_update_pref", false).commit();
				
		Button okButton = (Button) findViewById(R.id.firstload_ok_btn);
		//set the current class to listen to the button
		okButton.setOnClickListener(this);
		
		// The mobile-data flag is reset the same way, so setup begins with it off.
		prefsEd.putBoolean("3g_update_pref", false).commit();
    }
    

    public void onClick(View v) {
	    // Read at click time, so these reflect whatever the checkbox and spinner handlers
	    // committed; if the slot spinner never wrote a value, the hour defaults to "4".
	    Boolean autoUpPref = prefs.getBoolean("auto_update_pref", false);
	    String updateTimePref = prefs.getString("update_time_pref", "4");
	    switch (v.getId()) {
		    //If the button was pressed
		    case R.id.firstload_ok_btn:
		    {
		    	// Committed first, so the flag is stored even if scheduling the alarm below
		    	// throws.
		    	prefsEd.putBoolean("firstload", false);
		    	prefsEd.commit();
		    	
		    	if(autoUpPref){
		    		Calendar updateTime = Calendar.getInstance();
				    // The time zone is set before the hour, so the stored hour is read as GMT:
				    // with "14" the first trigger is 14:30 GMT on the current day, whatever the
				    // device's own zone.
				    updateTime.setTimeZone(TimeZone.getTimeZone("GMT"));
				    updateTime.set(Calendar.HOUR_OF_DAY, Integer.valueOf(updateTimePref));
				    updateTime.set(Calendar.MINUTE, 30);
				    
				    setRecurringAlarm(getBaseContext(), updateTime);
		    	}else{
		    		// With auto-update off the hour is put back to its default "4", discarding any
		    		// slot picked on the spinner.
		    		prefsEd.putString("update_time_pref", "4").commit();
		    	}
		    	
		    	finish();
		        break;
		    }	
	    }
	}

    /**
     * Each tick or untick is committed at once; the auto-update box also shows or hides the
     * update-time row.
     */
    public void onCheckboxClicked(View view) {
        boolean checked = ((CheckBox) view).isChecked();

        switch(view.getId()) {
	        case R.id.auto_update_checkbox:
			{
				if (checked){
				    updateSlot.setVisibility(LinearLayout.VISIBLE);
				    prefsEd.putBoolean("auto_update_pref", true).commit();
				}else{
				    updateSlot.setVisibility(LinearLayout.GONE);
				    prefsEd.putBoolean("auto_update_pref", false).commit();
				}
				break;             
	        }
	        case R.id.threeg_update_checkbox:
			{	            
		        // Get the checked state of the checkbox.
		        if (checked){
		        	prefsEd.putBoolean("3g_update_pref", true).commit();
		        }else{
		        	prefsEd.putBoolean("3g_update_pref", false).commit();
				}
	        	break;	
	        }	           
        }


    }
    
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// On selecting a spinner item
		//pos = 0 First spinner item
		//pos = 1 Second spinner item
		//etc.
		switch(parent.getId()) {
		    //If the nation spinner was selected
		    case R.id.nation_spinner:
	        {
				// Maps the position in country_array to a two-letter code, e.g. position 2 stores
				// "WL"; positions above 3 write nothing.
				switch(pos){
					case 0:
						prefsEd.putString("country_pref", "EN").commit();
						break;
					case 1:
						prefsEd.putString("country_pref", "SC").commit();
						break;
					case 2:
						prefsEd.putString("country_pref", "WL").commit();
						break;
					case 3:
						prefsEd.putString("country_pref", "NI").commit();
						break;
				} 
	        	break;
	        }
			//If the update time spinner was selected
	        case R.id.update_slot_spinner:
	        {
				// Maps the position in timeslot_array to an hour of day as text, e.g. position 1
				// stores "8", which onClick later parses with Integer.valueOf.
				switch(pos){
					case 0:
						prefsEd.putString("update_time_pref", "4").commit();
						break;
					case 1:
						prefsEd.putString("update_time_pref", "8").commit();
						break;
					case 2:
						prefsEd.putString("update_time_pref", "14").commit();
						break;
					case 3:
						prefsEd.putString("update_time_pref", "20").commit();
						break;
				}
	            break;
			}
	    }

	}
		
    /*Called if no item is selected*/
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}

	/**
	 * FLAG_CANCEL_CURRENT with request code 0 cancels any earlier pending broadcast for the same
	 * intent, so calling this again replaces the schedule rather than adding a second one.
	 * setInexactRepeating lets the system batch the wake-up, so the daily download fires near, not
	 * exactly at, the chosen time.
	 */
	private void setRecurringAlarm(Context context, Calendar updateTime) {    
	    	// Construct an intent that will execute the AlarmReceiver
	        Intent downloader = new Intent(context, AlarmReceiver.class);
	        // Create a PendingIntent to be triggered when the alarm goes off
	        final PendingIntent recurringDownload = PendingIntent.getBroadcast(context,
	            0, downloader, PendingIntent.FLAG_CANCEL_CURRENT);
	        // Schedule the alarm!
	        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	        //for 24 hour intervals
	        alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(), 
	            AlarmManager.INTERVAL_DAY, recurringDownload);
		    Log.i("MPS alarm", ""+updateTime);
	        
	    }
}
