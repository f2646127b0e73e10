/*
 * Shows the factsheet list and, when the layout has a detail container, a detail pane beside it;
 * otherwise a selection opens a separate detail activity. On create it refreshes the local
 * factsheet database from a per-country RSS feed if no download time is stored or the lockout has
 * passed. The refresh is an AsyncTask that parses the feed, replaces every stored row, records the
 * time and rebuilds the list fragment. A handler-posted timeout cancels the task if it is still
 * running after ten seconds, and onPause cancels it too; either way onCancelled closes the
 * database and hides the progress views. The action bar drives search, preferences, sharing and a
 * sort bar whose two buttons cycle a sort order kept here and pushed to the list fragment.
 */
package uk.org.bravefen.advice.factsheets;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

import uk.org.bravefen.advice.DashboardHome;
import uk.org.bravefen.advice.FactsheetDataSource;
import uk.org.bravefen.advice.Preference;
import uk.org.bravefen.advice.R;
import uk.org.bravefen.advice.Utils;
import uk.org.bravefen.advice.content.FactsheetSet;
import uk.org.bravefen.advice.content.GetAboutUs;
import uk.org.bravefen.advice.content.ParseIt;
import uk.org.bravefen.advice.content.SortOrder;

/**
 * An activity representing a list of Factsheets. This activity has different
 * presentations for handset and tablet-size devices. On handsets, the activity
 * presents a list of items, which when touched, lead to a
 * {@link FactsheetDetailActivity} representing item details. On tablets, the
 * activity presents the list of items and item details side-by-side using two
 * vertical panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link FactsheetListFragment} and the item details (if present) is a
 * {@link FactsheetDetailFragment}.
 * <p>
 * This activity also implements the required
 * {@link FactsheetListFragment.Callbacks} interface to listen for item
 * selections.
 */
public class FactsheetListActivity extends SherlockFragmentActivity implements
	View.OnClickListener, FactsheetListFragment.Callbacks {

	/**
	 * The list fragment that the sort buttons target; updateViews replaces it, so it must be
	 * reassigned there or sorting would go to a removed fragment.
	 */
	private FactsheetListFragment mFragment;
	/**
	 * Whether or not the activity is in two-pane mode, i.e. running on a tablet
	 * device.
	 */
	public static boolean mTwoPane;
	
	// Request variables
	private URL mpsURL;
	private ParseIt mParseIt;
    private FactsheetSet newFS;
    private ProgressBar mProgress;
    private SharedPreferences prefs;
    /**
     * Preference key for the time of the last successful download, stored as a float in
     * milliseconds.
     */
    public static String TIMESTAMP_KEY_FACTSHEETS = "timestamp_factsheets";
    /**
     * Minimum gap between downloads in milliseconds: 84,600,000 ms is 23.5 hours.
     */
    private static int UPDATE_LOCKOUT = 84600000;
    /**
     * The running download, kept so onPause and RequestTimeout can cancel it; it stays null when
     * no download was started.
     */
    private RequestFactsheets request;
    private Utils mUtils;
    private ProgressDialog progDialog;
    /**
     * Delay in milliseconds before RequestTimeout checks whether the download is still running.
     */
    private final int TIME_OUT = 10000;
    /**
     * Opened in onPreExecute and closed in onPostExecute or onCancelled, so it is only valid while
     * a download is in progress.
     */
    private FactsheetDataSource datasource;
    private TextView progText;
    private Vibrator myVib;
    public static String fsLinkToShare, fsTextToShare;
    private LinearLayout sortBar;
    /**
     * One of the SortOrder constants; starts as notSet and is changed only by the two sort
     * buttons.
     */
    private int sortOrder;

    private static String TAG = "FactsheetListActivity";
    private String shareIntro, shareOutro;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_factsheet_list);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String country = myPrefs.getString("country_pref", "EN");
		// Country codes other than EN, SC, WL and NI leave the default title in place.
		if (country.equals("EN")) {
			this.setTitle("Advice for England");
		} else if (country.equals("SC")) {
			this.setTitle("Advice for Scotland");
		} else if (country.equals("WL")) {
			this.setTitle("Advice for Wales");
		} else if (country.equals("NI")) {
			this.setTitle("Advice for N. Ireland");
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		myVib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		
		// Add the fragment programmatically for nice integration with
		// handset/tablet layout modes
		FragmentManager fragmentManager = getSupportFragmentManager();
		// After a recreation the fragment manager has already restored the list fragment.
		mFragment = (FactsheetListFragment) fragmentManager.findFragmentById(R.id.factsheet_container);
		if (mFragment == null) {
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			mFragment = new FactsheetListFragment();
			fragmentTransaction.add(R.id.factsheet_container, mFragment);
			fragmentTransaction.commit();
		}
		
		// Get progress bar element
		mProgress = (ProgressBar) findViewById(R.id.progress_bar);
		progText = (TextView) findViewById(R.id.progress_text);
		Drawable draw = this.getResources().getDrawable(R.drawable.custom_progressbar);
		mProgress.setProgressDrawable(draw);
		
		sortBar = (LinearLayout) findViewById(R.id.sort_bar);
		sortBar.setVisibility(View.GONE);
		
		// Both button handlers below read this value to choose the next order, so it must be set
		// before either can be clicked.
		sortOrder = SortOrder.notSet;
		
		Button alphaSortBtn = (Button) findViewById(R.id.alpha_sort_button);
		alphaSortBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				myVib.vibrate(50);
				
				// Alphabetic cycle: notSet or either numeric order goes to A–Z, A–Z goes to Z–A
				// and Z–A goes back to A–Z.
				switch (sortOrder) {
				case SortOrder.notSet:
					sortOrder = SortOrder.alpha_ABC;
					break;
					
				case SortOrder.alpha_ABC:
					sortOrder = SortOrder.alpha_CBA;
					break;
					
				case SortOrder.alpha_CBA:
					sortOrder = SortOrder.alpha_ABC;
					break;
					
				case SortOrder.numeric_123:
					sortOrder = SortOrder.alpha_ABC;
					break;
					
				case SortOrder.numeric_321:
					sortOrder = SortOrder.alpha_ABC;
					break;
				}
				
				mFragment.sortTitles(sortOrder);
			}
		});
		
		Button dateSortBtn = (Button) findViewById(R.id.date_sort_button);
		dateSortBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myVib.vibrate(50);

				// Date cycle: notSet or either alphabetic order goes to 1–2–3, and the two numeric
				// orders alternate with each click.
				switch (sortOrder) {
				case SortOrder.notSet: Log.i(TAG, "notset");
					sortOrder = SortOrder.numeric_123;
					break;
					
				case SortOrder.alpha_ABC: Log.i(TAG, "ABC");
					sortOrder = SortOrder.numeric_123;
					break;
					
				case SortOrder.alpha_CBA: Log.i(TAG, "CBA");
					sortOrder = SortOrder.numeric_123;
					break;
					
				case SortOrder.numeric_123: Log.i(TAG, "123");
					sortOrder = SortOrder.numeric_321;
					break;
					
				case SortOrder.numeric_321: Log.i(TAG, "321");
					sortOrder = SortOrder.numeric_123;
					break;
				}
				
				mFragment.sortTitles(sortOrder);
			}
		});
		
		if (findViewById(R.id.factsheet_detail_container) != null) {
			// The detail container view will be present only in the
			// large-screen layouts (res/values-large and
			// res/values-sw600dp). If this view is present, then the
			// activity should be in two-pane mode.
			mTwoPane = true;

			setDetailToFirstListItem();
		}
		
		mUtils = new Utils(this);
		
		// Prepare to make request from MPS RSS feed
		SharedPreferences myPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Missing key yields 0, which forces a download on first run.
		float timeDownloaded = myPref.getFloat(TIMESTAMP_KEY_FACTSHEETS, 0);
		long timeNow = Calendar.getInstance().getTimeInMillis();
			
		// Example: with a stored time of 1,000,000,000 ms, a download starts only once the current
		// time passes 1,084,600,000 ms.
		if (timeDownloaded == 0 || timeNow > (timeDownloaded + UPDATE_LOCKOUT)) {
			request = new RequestFactsheets();
			// The argument is null at this point because mpsURL is built in onPreExecute, which
			// runs first; doInBackground then takes the URL from the field.
			request.execute(mpsURL);
			Handler handler = new Handler();
			handler.postDelayed(new RequestTimeout(), TIME_OUT);
		}
	}
	
	/**
	 * Resets the detail pane to item 0, used on a tablet at start-up and after the list is
	 * rebuilt.
	 */
	private void setDetailToFirstListItem(){
		Bundle arguments = new Bundle();
		arguments.putInt(FactsheetDetailFragment.ARG_ITEM_ID, 0);
		FactsheetDetailFragment fragment = new FactsheetDetailFragment();
		fragment.setArguments(arguments);
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.factsheet_detail_container,
						fragment).commit();
	}
	
	@Override
	public void setTwoPane(Boolean mode) {
		mTwoPane = mode;
	}
	
	@Override
	public void onItemSelected(int pos) {
		Log.i(TAG + "onItemSelected", String.valueOf(pos));
		if (myVib != null) {
			myVib.vibrate(50);
		}
		
		if (mTwoPane) {
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.
			Bundle arguments = new Bundle();
			// List positions are one ahead of item ids, so position 1 opens item 0.
			arguments.putInt(FactsheetDetailFragment.ARG_ITEM_ID, pos - 1);
			FactsheetDetailFragment fragment = new FactsheetDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.factsheet_detail_container,
							fragment).commit();
		} else {
			// In single-pane mode, simply start the detail activity
			// for the selected item ID.
			Intent detailIntent = new Intent(this, FactsheetDetailActivity.class);
			detailIntent.putExtra(FactsheetDetailFragment.ARG_ITEM_ID, pos - 1);
			startActivity(detailIntent);
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		getSupportMenuInflater().inflate(R.menu.list_menu, menu);
		
		// Sharing is offered only in two-pane mode, where the detail pane beside the list supplies
		// what is shared.
		if (!mTwoPane) {
			MenuItem shareButton = menu.findItem(R.id.share);
			shareButton.setVisible(false);
		}
		
		// From API 11 the search item hosts a SearchView tied to this activity's searchable
		// configuration; on older devices the search item calls onSearchRequested instead.
		if (Build.VERSION.SDK_INT >= 11) {
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			MenuItem searchMenuItem = menu.findItem(R.id.search);
			SearchView searchView = (SearchView) searchMenuItem.getActionView();
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

			// Shows the search field expanded rather than collapsed to an icon.
			searchView.setIconifiedByDefault(false);
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		myVib.vibrate(50);
		
		switch (id) {
		case android.R.id.home:
			NavUtils.navigateUpTo(this, new Intent(this, DashboardHome.class));
			 break;
			 
		case R.id.preferences:
			startActivity(new Intent(this, Preference.class));
			 break;
			 
		case R.id.search:
			if (Build.VERSION.SDK_INT < 11) {
				onSearchRequested();
			}
			break;
			
		case R.id.share:
            // Nothing has been set to share yet, so the action does nothing.
            if (fsTextToShare == null) {
                break; // no factsheet shown yet
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            shareIntro = "I just read \"";
            shareOutro = " on MPS Advice, take a look: " + fsLinkToShare;
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "I found this great article on MPS Advice...");
            // The shared text is the intro, the factsheet text with its HTML converted to plain
            // text, a closing quote and the outro with the link.
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareIntro + Html.fromHtml(fsTextToShare).toString() + "\" " + shareOutro);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        	break;
        	
		case R.id.contact_mps:
			startActivity(new Intent(this, GetAboutUs.class));
			break;
			
		case R.id.sort:
			showSort();
			break;
		}

		// Every branch falls through to the superclass result, so no item is reported here as
		// fully handled.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Toggles the sort bar; a bar in any state other than GONE or VISIBLE is left unchanged.
	 */
	private void showSort() {
		if (sortBar.getVisibility() == View.GONE) {
			sortBar.setVisibility(View.VISIBLE);
		} else if (sortBar.getVisibility() == View.VISIBLE) {
			sortBar.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}
	
	@Override
	public void onPause() {
		// Cancelling makes the task run onCancelled, which closes the database and hides the
		// progress views.
		super.onPause();
		
		if (request != null) {
			request.cancel(true);
		}
	}
	
    /**
     * Downloads and stores the factsheet feed; returns "success" on a stored result and null when
     * the network rules block the download or the parse yields nothing.
     */
    private class RequestFactsheets extends AsyncTask<URL, Integer, String> {
    	
		@Override
        protected void onPreExecute() {
			mProgress.setVisibility(View.VISIBLE);
			progText.setVisibility(View.VISIBLE);
        	
            // Open DB
            datasource = new FactsheetDataSource(FactsheetListActivity.this);
            datasource.open();
            
            prefs = PreferenceManager.getDefaultSharedPreferences(FactsheetListActivity.this);
            String country = prefs.getString("country_pref", "EN");
            // The base feed address gets a country-specific document parameter; an unknown country
            // code adds none.
            String factSheetURI = "http://www.feeds.example/adx/Feeds/Rss.aspx?";
            
            if (country.equals("EN")) {
            	factSheetURI += "DN=dc6bde94-5218-4168-9c9b-0dd770554c8b";
            }
            else if (country.equals("SC")) {
            	factSheetURI += "DN=79181981-e5ff-4577-b2ec-9d3c2cffbd27";
            }
            else if (country.equals("WL")) {
            	factSheetURI += "DN=4beb1e5d-5e2e-4288-bec9-f1137cdbe80c";
            }
            else if (country.equals("NI")) {
            	factSheetURI += "DN=7de0e6d8-78aa-441e-a83d-7afa68ac8391";
            }
            
            factSheetURI += "&l=English"; // Only advice in English

            try {
                // On a malformed address mpsURL keeps its previous value, which is null on the
                // first run.
                mpsURL = new URL(factSheetURI);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
		
		@Override
        protected String doInBackground(URL... url) {
        	
    		// Replaces the passed URL with the one built in onPreExecute.
    		url[0] = mpsURL;
    		
    		// Check network status
        	ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	    NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        	// When true, any connected network is acceptable; when false, only Wi-Fi with no
        	// mobile data in use is.
        	Boolean using3G = prefs.getBoolean("3g_update_pref", false);
        	
        	String status = null;
        	
        	if (using3G) {
        		Log.i(TAG, "Use 3G");
        		if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
        			status = ParseContent(mpsURL);
        		}
        	} else {
        		Log.i(TAG, "Use mobile");
        		if (!mUtils.isUsingMobileData()) {
        			if (mUtils.isUsingWiFi()) {
        				status = ParseContent(mpsURL);
        			}
        		}
        	}
        	
        	return status;
        }
		
		@Override
		protected void onPostExecute(String status) {
			// A non-null status means the feed was parsed and stored, so the download time is
			// recorded and the list rebuilt.
			if (status != null) {
				// Success
				// Close DB
				datasource.close();
	         
				// Reload list
				SharedPreferences myPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor prefsPrivateEditor = myPref.edit();
				prefsPrivateEditor.putFloat(TIMESTAMP_KEY_FACTSHEETS, Calendar.getInstance().getTimeInMillis()).commit();

				updateViews();
			} else {
				datasource.close();
				// When mobile downloads are disallowed, the dialog depends on whether a mobile
				// network exists: if one is available the 3G dialog is shown, otherwise the Wi-Fi
				// dialog.
				if (!prefs.getBoolean("3g_update_pref", false)){
					ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo i = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					if (i != null && i.isAvailable()) {
						mUtils.build3GDialog();
					} else {
						mUtils.buildWifiDialog();
					}
				} else {
					Toast.makeText(FactsheetListActivity.this, "Could not reach MPS servers - please check your network connection and try again", Toast.LENGTH_LONG).show();
				}
			}
			
			mProgress.setVisibility(View.GONE);
			progText.setVisibility(View.GONE);
		}
		
		@Override
		protected void onCancelled() {
			// A cancelled download skips onPostExecute, so it releases the database and hides the
			// progress views here.
			datasource.close();
			mProgress.setVisibility(View.GONE);
			progText.setVisibility(View.GONE);
		}
		
		/**
		 * Runs on the background thread; the progress bar goes to 10 before parsing, to 20 after,
		 * then on to 100 across the stored items.
		 */
		private String ParseContent(URL url) {
			String status = null;
			
			mParseIt = new ParseIt(url, null);
			mProgress.setProgress(10);
			newFS = mParseIt.getFactSheetSet();
			mProgress.setProgress(20);
	         
			// A null set leaves the database untouched and the status null; an empty set still
			// clears every row and reports success.
			if (newFS != null) {
				datasource.deleteAllFactsheets();
				int size = newFS.getFactSheet().size();
		
				for (int i = 0; i < size; i ++) {
					datasource.createFactsheet(newFS.getFactSheet().get(i).getTitle().trim(), newFS.getFactSheet().get(i).getDescription().trim(), 
							newFS.getFactSheet().get(i).getPubDate().trim(), newFS.getFactSheet().get(i).getLink().trim());
					// The loop fills the remaining 80 points: with 4 items, i = 2 gives 2/4 × 80 =
					// 40, so the bar shows 60.
					float prog = ((((float) i)/size)) * 80;
					mProgress.setProgress(((int) prog) + 20 );
				}
				
				status = "success";
			}
			
			return status;
		}
		
		/**
		 * Swaps in a fresh list fragment so it reloads from the updated database.
		 */
		private void updateViews() {
	        FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction currentFTrans = fm.beginTransaction();
			currentFTrans.remove(mFragment);
			currentFTrans.commit();
			
			FactsheetListFragment newFrag = new FactsheetListFragment();
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.factsheet_container,
							newFrag).commit();
	
	        // Points the sort buttons at the new fragment.
	        mFragment = newFrag;
	        
	        if (mTwoPane) {
	        	setDetailToFirstListItem();
	        }
	        
		}
    }
	
	private class RequestTimeout implements Runnable {

		@Override
		public void run() {
			// Fires TIME_OUT (10 s) after the request starts. It cancels the request only if it is
			// still running, and a cancelled AsyncTask runs onCancelled instead of onPostExecute.
			if (request.getStatus() == AsyncTask.Status.RUNNING) {
				request.cancel(true);
				Toast.makeText(FactsheetListActivity.this, "Taking too long to reach MPS servers, could not update factsheets - please check your network connection and try again", Toast.LENGTH_LONG).show();
			}
		}
		
	}
}
