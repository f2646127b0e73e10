/*
 * Downloads the country-specific factsheet feed in the background once per start command.
 * onStartCommand picks the feed URL from the country_pref preference and starts RequestFactSheets,
 * whose doInBackground applies the same WiFi/3G rule as GetAboutUs. ParseContent then replaces
 * every row in FactsheetDataSource with the parsed items and serializes the set to a per-country
 * cache file. On a non-null result, onPostExecute records the download time under
 * FactsheetListActivity.TIMESTAMP_KEY_FACTSHEETS. A 10-second RequestTimeout cancels a slow
 * download.
 */
package uk.org.bravefen.advice.content;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

import uk.org.bravefen.advice.FactsheetDataSource;
import uk.org.bravefen.advice.factsheets.FactsheetListActivity;

// Service to download and cache the factsheets in the background


public class GetFactsheetService extends Service {

	private SharedPreferences prefs;
	private String feed;
	private URL mpsURL;
	private ParseIt mParseIt = null;
	private RequestFactSheets request;
	/**
	 * Written on the background thread by ParseContent and returned by doInBackground; it stays
	 * null until a parse has run in this service instance.
	 */
	private FactsheetSet mFactSheetSet = null; 
	/**
	 * Milliseconds before RequestTimeout cancels a download that is still running.
	 */
	private final int TIME_OUT = 10000;
	public static String[] FactsheetTitles = null;
	public static CharSequence[] FactsheetDescriptions = null;

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.i("Acme GetFactsheetService", "Service launched");

		// Get the default shared preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Check the country code to determine the URL of the RSS feed
		feed  = null;
		// Defaults to EN, and any code other than the four listed leaves feed null.
		String countryCode = prefs.getString("country_pref", "EN");

		if (countryCode.equals("EN")) {feed = "http://www.feeds.example/adx/Feeds/Rss.aspx?DN=dc6bde94-5218-4168-9c9b-0dd770554c8b&l=English";}
		else if (countryCode.equals("SC")) {feed = "http://www.feeds.example/adx/Feeds/Rss.aspx?DN=79181981-e5ff-4577-b2ec-9d3c2cffbd27&l=English";}
		else if (countryCode.equals("WL")) {feed = "http://www.feeds.example/adx/Feeds/Rss.aspx?DN=4beb1e5d-5e2e-4288-bec9-f1137cdbe80c&l=English";}
		else if (countryCode.equals("NI")) {feed = "http://www.feeds.example/adx/Feeds/Rss.aspx?DN=7de0e6d8-78aa-441e-a83d-7afa68ac8391&l=English";}

		try {
			mpsURL = new URL(feed);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		getFactSheets(mpsURL);				
		// Stops the service if this is its latest start request, while the download already handed
		// to the AsyncTask keeps running on its own thread.
		stopSelfResult(startId);
		return Service.START_STICKY;

	}

	private void getFactSheets(URL url) {
		request = new RequestFactSheets();
		request.execute(url);
		Handler handler = new Handler();
		// The Handler uses the looper of the main thread, which calls onStartCommand, so
		// RequestTimeout runs there.
		handler.postDelayed(new RequestTimeout(), TIME_OUT);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported, so the service is reached only through startService, as
		// AlarmReceiver does.
		return null;
	}

	private  void ParseContent(URL url)
	{
		mParseIt = new ParseIt(url, null);
		mFactSheetSet = mParseIt.getFactSheetSet();

		// Store a parsed set where the factsheet list reads it, as FactsheetListActivity does
		if (mFactSheetSet != null) {
			FactsheetDataSource datasource = new FactsheetDataSource(this);
			datasource.open();
			// Clearing first makes the table mirror this feed instead of piling up earlier
			// downloads. Each trim() needs a non-null title, description, date and link on every
			// item.
			datasource.deleteAllFactsheets();
			for (Factsheet item : mFactSheetSet.getFactSheet()) {
				datasource.createFactsheet(item.getTitle().trim(), item.getDescription().trim(),
						item.getPubDate().trim(), item.getLink().trim());
			}
			datasource.close();
		}

		// Write object to storage. Filename reflects country code.
		String FILENAME = "mps_factsheets_" + prefs.getString("country_pref", "EN");
		File file = new File(getCacheDir(),FILENAME);

		try (FileOutputStream fos = new FileOutputStream (file);
				ObjectOutputStream oos = new ObjectOutputStream (fos)) {

			oos.writeObject(mFactSheetSet);


		}catch(FileNotFoundException e){
			e.printStackTrace();

		}catch(IOException e2){

			e2.printStackTrace();

		}
	}

	/**
	 * CONNECTING counts as connected, so a link that is still coming up permits the download.
	 */
	public boolean isUsingWiFi() {


		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (wifiInfo != null
				&& (wifiInfo.getState() == NetworkInfo.State.CONNECTED
				|| wifiInfo.getState() == NetworkInfo.State.CONNECTING)) {
			return true;
		}
		return false;
	}

	public boolean isUsingMobileData() {


		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mobileInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		Log.i("GetFactsheetService", "mobileInfo = " + mobileInfo);
		if (mobileInfo != null && (mobileInfo.getState() == NetworkInfo.State.CONNECTED
				|| mobileInfo.getState() == NetworkInfo.State.CONNECTING)) {
			return true;
		}
		return false;
	}




	class RequestFactSheets extends AsyncTask<URL, Integer, FactsheetSet> {

		@Override
		protected FactsheetSet doInBackground(URL... params) {

			ConnectivityManager conMgr =  (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

			//If update over 3g in prefs, and we're connected, update over 3g/4g
			// But if we're on wifi, update that way. 

			Boolean use3G =  prefs.getBoolean("3g_update_pref", false);	

			// With the preference on, any connected active network is used. With it off, WiFi must
			// be up and mobile data must not be.
			if (use3G == true)
			{
				if (activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED)
				{
					ParseContent(params[0]);

				}

			}
			else{
				if (!isUsingMobileData() && isUsingWiFi())
				{
					ParseContent(params[0]);
				}
			}

			return mFactSheetSet;
		}

		@Override
		protected void onPostExecute(FactsheetSet mfs){
			
			
			// A null result leaves the stored timestamp unchanged, so the earlier download time
			// still stands.
			if (mfs != null)
			{
				// Set timestamp in prefs if download went OK
				prefs.edit().putFloat(FactsheetListActivity.TIMESTAMP_KEY_FACTSHEETS, Calendar.getInstance().getTimeInMillis()).commit();
				
				Log.i("Acme GetFactsheetService", "Service succeeded");					
			}
			
			
		}
	}


	/**
	 * Acts only on a task still RUNNING after TIME_OUT. The service has no UI, so cancelling is
	 * silent, and the skipped onPostExecute records no timestamp.
	 */
	private class RequestTimeout implements Runnable {
		@Override
		public void run() {
			if (request.getStatus() == AsyncTask.Status.RUNNING) {
				request.cancel(true);

			}
		}
	}


}
