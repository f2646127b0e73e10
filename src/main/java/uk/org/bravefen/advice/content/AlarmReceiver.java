/*
 * Starts GetFactsheetService whenever the recurring alarm broadcast arrives, so the download runs
 * in the service; nothing from the received intent is passed along.
 */
package uk.org.bravefen.advice.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
	
	private static final String DEBUG_TAG = "Acme AlarmReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(DEBUG_TAG, "Recurring alarm received; requesting download service.");
		Intent i = new Intent(context, GetFactsheetService.class);
		context.startService(i);	
	}

}
