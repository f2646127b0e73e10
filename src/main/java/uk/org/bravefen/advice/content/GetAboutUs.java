/*
 * Shows the "about" text taken from an RSS feed, using a serialized cache file that counts as
 * fresh for up to 23.5 hours. onCreate chooses between the cached FactsheetSet and a download. A
 * download runs RequestFactsheets off the UI thread, parses the feed through ParseIt and rewrites
 * the cache, and onPostExecute then displays the result. A 30-second RequestTimeout or onPause
 * cancels a running download, and a failed one falls back to the archive, a settings dialog or
 * closing the activity. A pinch gesture scales the text size.
 */
package uk.org.bravefen.advice.content;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

import uk.org.bravefen.advice.DashboardHome;
import uk.org.bravefen.advice.Preference;
import uk.org.bravefen.advice.R;

public class GetAboutUs extends SherlockActivity {


	private static String TAG = "GetAboutUs";

	private ScaleGestureDetector scaleGestureDetector;
	/**
	 * Each pinch step multiplies this value, which is then clamped to 1.0–5.0. It starts at 0, so
	 * the first onScale call is lifted by the clamp to 1.0.
	 */
	private float mScaleFactor;
	private SharedPreferences prefs;
	private  TextView aboutText;
	private URL mpsURL;
	private Vibrator myVib;
	/**
	 * Set by getSaveFile from the cache file, and null when no readable archive was found.
	 */
	private FactsheetSet mContact = null;
	/**
	 * Written by ParseContent on the background thread, then returned by doInBackground as the
	 * task result.
	 */
	private FactsheetSet newContact = null;
	private ParseIt mParseIt = null;
	private RequestFactsheets request;
	private final int TIME_OUT = 30000;
	/**
	 * Set true only when onCreate had already loaded an archive before starting the download.
	 * onPostExecute then shows that archive if the download yields nothing.
	 */
	private  Boolean canUseArchive;
	private ProgressDialog progDialog;
	public static String[] FactsheetTitles = null;
	public static CharSequence[] FactsheetDescriptions = null;



	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		setContentView(R.layout.about_mps);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		aboutText = (TextView) this.findViewById(R.id.about_text);
		myVib = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		scaleGestureDetector = new ScaleGestureDetector(this, new simpleOnScaleGestureListener()); 

		// Get the default shared preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		canUseArchive = false;
		
		try {
			mpsURL = new URL("http://www.feeds.example/adx/Feeds/Rss.aspx?DN=a815c33d-eacc-4de0-b796-e0f2967ca714&l=English");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}


		// Get current time in milliseconds
		float lastDl = prefs.getFloat("timestamp_about", 0);
		// Both values are floats, matching the putFloat call that stores the timestamp after a
		// successful download.
		float timeNow = Calendar.getInstance().getTimeInMillis();

		// If there was no download yet or the last one was more than 23.5hrs ago, refresh content
		if (lastDl == 0 || timeNow > (lastDl + 84600000L)) {
			Log.i(TAG, "getFactsheets() because timestamp > 24hrs old");

			//get archive first

			try {

				// The archive is loaded before downloading so that a failed download can fall back
				// to it through canUseArchive.
				getSaveFile();

			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mContact != null) {			

				getContactMPS(mpsURL, true);
			} else {
				getContactMPS(mpsURL, false);
			}
		}
		else // Otherwise use saved file
		{
			Log.i(TAG, "use savedFile");

			getSaveFile();

			if (mContact != null)
			{
				Log.i(TAG, "FSS is OK, updating views");

				// Only the first factsheet's description is shown, and get(0) throws on an empty
				// list. The strong and em tags become b and i before HTML parsing, the same
				// rewrite onPostExecute applies.
				String str = mContact.getFactSheet().get(0).getDescription().toString().replaceAll("<strong>", "<b>");
				String str2 = str.replaceAll("</strong>", "</b>");
				String str3 = str2.replaceAll("<em>", "<i>");
				String str4 = str3.replaceAll("</em>", "</i>");


				Log.i("GetAboutUs mContact != null", str4);

				// The cast relies on fromHtml returning a spannable result, so Linkify can add
				// email and phone spans in place. LinkMovementMethod then makes those spans
				// tappable.
				Spannable text = (Spannable) Html.fromHtml(str4);
				Linkify.addLinks(text, Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);

				aboutText.setText(text);
				aboutText.setMovementMethod(LinkMovementMethod.getInstance());

			}
			else
			{
				Log.i(TAG, "FSS is null, getFactsheets() called");
				// With no archive, canUseArchive is false, so a failed download ends in a dialog
				// or in finish().
				getContactMPS(mpsURL, false);
			}				
		}

	}




	/**
	 * Deserializes 'mps_contact' from the cache directory into mContact. If the file is missing or
	 * unreadable, or its class version is incompatible, the exception is printed and mContact
	 * keeps its previous value.
	 */
	private void getSaveFile()
	{
		String FILENAME = "mps_contact";
		File file = new File(getCacheDir(),FILENAME);

		try (FileInputStream fis = new FileInputStream (file);
				ObjectInputStream ois = new ObjectInputStream (fis)) {

			mContact = (FactsheetSet) ois.readObject();



		}catch(FileNotFoundException e){
			e.printStackTrace();

		}catch(IOException e2){

			e2.printStackTrace();

		}catch(ClassNotFoundException e3){

			e3.printStackTrace();
		}

	}


	/**
	 * A cancelled AsyncTask skips onPostExecute, so the dialog must be dismissed here, and neither
	 * the display nor the timestamp changes.
	 */
	@Override
	public void onPause(){
		super.onPause();
		if(request != null)
		{
			if (request.getStatus() == AsyncTask.Status.RUNNING) {
				request.cancel(true);
				progDialog.dismiss();
			}
		}
	}

	/**
	 * The Handler binds to the calling UI thread's looper, so RequestTimeout runs on that thread
	 * 30 s later. canUseArchive is assigned after execute, yet it is still set before
	 * onPostExecute, which is posted to this same thread.
	 */
	private void getContactMPS(URL url, Boolean isUpdate) {
		request = new RequestFactsheets();
		request.execute(url);
		canUseArchive  = isUpdate;
		Handler handler = new Handler();
		handler.postDelayed(new RequestTimeout(), TIME_OUT);

	}

	/**
	 * Called from doInBackground, so this runs off the UI thread. Whatever the parse returns
	 * overwrites 'mps_contact', the same file that getSaveFile reads.
	 */
	private  void ParseContent(URL url)
	{
		mParseIt = new ParseIt(url, null);
		Log.i("Acme", "GetFactsheets() on the network");
		newContact = mParseIt.getFactSheetSet();


		// Write object to storage
		String FILENAME = "mps_contact";
		File file = new File(getCacheDir(),FILENAME);

		try (FileOutputStream fos = new FileOutputStream (file);
				ObjectOutputStream oos = new ObjectOutputStream (fos)) {

			oos.writeObject(newContact);



		}catch(FileNotFoundException e){
			e.printStackTrace();

		}catch(IOException e2){

			e2.printStackTrace();

		}
	}

	/**
	 * CONNECTING counts as well as CONNECTED, so a link that is still coming up is treated as
	 * usable.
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

	/**
	 * Uses the same state test as isUsingWiFi, applied to the mobile network.
	 */
	public boolean isUsingMobileData() {


		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mobileInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if (mobileInfo != null && (mobileInfo.getState() == NetworkInfo.State.CONNECTED
				|| mobileInfo.getState() == NetworkInfo.State.CONNECTING)) {
			return true;
		}
		return false;
	}




	/**
	 * onPreExecute shows the progress dialog on the UI thread. doInBackground picks the network
	 * and parses off that thread, and onPostExecute renders the result or falls back.
	 */
	class RequestFactsheets extends AsyncTask<URL, Integer, FactsheetSet> {

		@Override
		protected void onPreExecute() {

			progDialog = new ProgressDialog(GetAboutUs.this);
			progDialog.setMessage("Getting contact details...");
			progDialog.setIndeterminate(true);
			progDialog.show();
		}


		@Override
		protected FactsheetSet doInBackground(URL... params) {

			ConnectivityManager conMgr =  (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

			//If update over 3g in prefs, and we're connected, update over 3g/4g
			// But if we're on wifi, update that way. 

			Boolean use3G =  prefs.getBoolean("3g_update_pref", false);	

			// With the preference on, any connected active network will do. With it off, WiFi must
			// be up and mobile data must not be, so a device with both active fetches nothing.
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

			// Unless a parse produced a set, this is null, which sends onPostExecute into its
			// fallback branches.
			return newContact;
		}

		@Override
		protected void onPostExecute(FactsheetSet result){

			progDialog.dismiss();

			if (result != null)
			{
				// Set timestamp in prefs if download went OK
				prefs.edit().putFloat("timestamp_about", Calendar.getInstance().getTimeInMillis()).commit();
				
				// modify description

				String str = result.getFactSheet().get(0).getDescription().toString().replaceAll("<strong>", "<b>");
				String str2 = str.replaceAll("</strong>", "</b>");
				String str3 = str2.replaceAll("<em>", "<i>");
				String str4 = str3.replaceAll("</em>", "</i>");

				Log.i("GetAboutUs result != null", str4);

				Spannable text = (Spannable) Html.fromHtml(str4);
				Linkify.addLinks(text, Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);

				aboutText.setText(text);
				aboutText.setMovementMethod(LinkMovementMethod.getInstance());


			}

			else
			{

				// With the 3G preference off, the loaded archive is not shown. If a mobile network
				// is available, the user is offered the app settings, and otherwise the wireless
				// settings; both dialogs close the activity.
				if (prefs.getBoolean("3g_update_pref", false) == false)
				{
					// Can't reach server, user prefers not to update over 3g/4g

					ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

					NetworkInfo threegInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					if (threegInfo != null && threegInfo.isAvailable())
					{
						//3g is available, ask to enable updates over 3g/4g
						build3GDialog();

					}
					else
					{
						//Can't reach server, and no 3g. 
						buildWifiDialog();
					}

				}

				else
				{

					// True only when onCreate loaded an archive, so mContact is non-null on this
					// path.
					if (canUseArchive) {

						Log.i("GetFactsheets archive", "Can use archive, updating views");
						// Can't reach server, but we used a saved archive for the displayed info

						String str = mContact.getFactSheet().get(0).getDescription().toString().replaceAll("<strong>", "<b>");
						String str2 = str.replaceAll("</strong>", "</b>");
						String str3 = str2.replaceAll("<em>", "<i>");
						String str4 = str3.replaceAll("</em>", "</i>");

						Log.i("GetAboutUs canUseArchive", str4);

						Spannable text = (Spannable) Html.fromHtml(str4);
						Linkify.addLinks(text, Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);

						aboutText.setText(text);
						aboutText.setMovementMethod(LinkMovementMethod.getInstance());


						Toast.makeText(GetAboutUs.this, "Could not reach Acme servers - using archive advice from last update", Toast.LENGTH_LONG).show();

					}
					else
					{
						// No archive or server
						
						// Display toast and finish activity
						Toast.makeText(GetAboutUs.this, "Could not reach Acme servers - please check your network connection and try again", Toast.LENGTH_LONG).show();				

						// With nothing to display, the activity closes.
						finish();
					}
				}



			}

		}
	}

	/**
	 * Runs on the UI thread after TIME_OUT and acts only if the task is still RUNNING, so a
	 * download that finished in time is left alone. Cancelling skips onPostExecute, so this toast
	 * is the only feedback.
	 */
	private class RequestTimeout implements Runnable {
		@Override
		public void run() {
			if (request.getStatus() == AsyncTask.Status.RUNNING) {
				request.cancel(true);
				progDialog.dismiss();
				Toast.makeText(GetAboutUs.this, "Taking too long to reach Acme servers - please check your network connection and try again", Toast.LENGTH_LONG).show();				

			}
		}
	}




	/**
	 * Both buttons close this activity, and OK first opens the system wireless settings screen.
	 */
	private void buildWifiDialog() {
		// Display dialog offering to open the wireless settings

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
				R.style.Theme_Sherlock_Light_Dialog));

		builder.setMessage("Could not find an available wifi network, click OK to try to locate one")
		.setTitle("No wifi connection available");

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				// User clicked OK button

				startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
				finish();
			}
		});

		builder.setNegativeButton("Cancel", 
				new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {

				dialog.dismiss();

				finish();
			}
		});


		AlertDialog mDialog = builder.create();

		mDialog.show();


	}


	/**
	 * OK opens the app's Preference activity and closes this one, while Cancel only closes this
	 * one.
	 */
	private void build3GDialog() {
		// Display dialog offering to enable updates over 3G/4G

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
				R.style.Theme_Sherlock_Light_Dialog));

		builder.setMessage("Could not find an available wifi network, click OK to change your settings and enable update over 3g/4g")
		.setTitle("No network connection available");

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				// User clicked OK button

				startActivity(new Intent(GetAboutUs.this, Preference.class));
				finish();
			}
		});

		builder.setNegativeButton("Cancel", 
				new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {

				dialog.dismiss();

				finish();
			}
		});


		AlertDialog mDialog = builder.create();

		mDialog.show();


	}




	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.contact_menu, menu);
		return true;
	}

	/**
	 * Returns true for the two items handled here, and hands any other item to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){

		boolean retValue = true;

		// action bar "up" button pressed - return to main activity
		if (item.getItemId() == android.R.id.home) {
			// A 50 ms vibration gives touch feedback before navigating up to DashboardHome.
			myVib.vibrate(50);
			NavUtils.navigateUpTo(this, new Intent(this, DashboardHome.class));
		}

		//User pressed the preferences button
		else if (item.getItemId() == R.id.preferences) {
			startActivity(new Intent(this, Preference.class));
		} else {
			retValue = super.onOptionsItemSelected(item);
		}

		return retValue;
	}



	//Zoom stuff

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// super still delivers every event to the child views, but the value returned is the scale
		// detector's. That means the detector sees all touches, not only the ones the children
		// leave unhandled.
		super.dispatchTouchEvent(ev);
		return scaleGestureDetector.onTouchEvent(ev);
	}

	/**
	 * Notice that this is only called if child views do not handle it first.
	 * This means if the display is full of (non-clickable) TextViews, then
	 * all touch events will get this far.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleGestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * The scale listener, used for handling multi-finger scale gestures.
	 * 
	 */
	public class simpleOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			Log.i(TAG , "onScale");
			// getScaleFactor is the span ratio since the previous event, so multiplying builds up
			// the whole pinch. For example, a value of 2.0 followed by a step of 1.1 gives 2.2 and
			// a text size of 30.8.
			mScaleFactor *= detector.getScaleFactor();

			// Don't let the object get too small or too large.
			mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor, 5.0f));
			// With the clamp, sizes range from 14 to 70, in setTextSize's default scaled-pixel
			// unit.
			aboutText.setTextSize(14.0f*mScaleFactor);

			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			Log.i(TAG , "onScaleBegin");

			// Returning true lets the detector go on to deliver onScale calls for this gesture.
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			Log.i(TAG , "onScaleEnd");

		}
	}

}
