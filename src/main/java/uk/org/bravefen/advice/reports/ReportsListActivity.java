package uk.org.bravefen.advice.reports;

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

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import uk.org.bravefen.advice.FactsheetDataSource;
import uk.org.bravefen.advice.Preference;
import uk.org.bravefen.advice.R;
import uk.org.bravefen.advice.Utils;
import uk.org.bravefen.advice.content.FactsheetSet;
import uk.org.bravefen.advice.content.GetAboutUs;
import uk.org.bravefen.advice.content.ParseIt;
import uk.org.bravefen.advice.content.SortOrder;

/**
 * Activity for handling Case Reports.
 */
public class ReportsListActivity extends SherlockFragmentActivity implements
		ReportsListFragment.Callbacks {

	private boolean mTwoPane;
	private LinearLayout sortBar;
	/**
	 * -1 means no order chosen yet. 0 and 1 sort by title (ascending, descending) and 2 and 3 by
	 * date (oldest, newest first), as sortTitles expects.
	 */
	private int sortOrder;
	private FactsheetDataSource datasource;
	private ProgressDialog progDialog; // Checking progress
	public static String reportsLinkToShare, reportsTextToShare;
	private String shareIntro, shareOutro;
	String category; // Current category
	String title; // Title of specialty
	String mTitle;
	String feed;
	int id;
	public static ArrayList<String> FactsheetTitles = null;
	public static ArrayList<CharSequence> FactsheetDescriptions = null;
	String constraint, link, page; // Link and constraint passed from intent
	private FactsheetSet newFS = null;
	private ParseIt mParseIt = null;
	private ReportsListFragment mFragment;
	/**
	 * 2.4192E9 ms is 28 days × 86,400,000 ms. Timestamps are held as float, which near current
	 * epoch milliseconds only resolves to about two minutes; the lockout is far larger than that.
	 */
	private static float UPDATE_LOCKOUT = 2.4192E9F; // four weeks
	private static String TAG = "ReportsListActivity";
	private ProgressBar mProgress;
	private TextView progText;
	private Vibrator myVib;
	private RequestFactsheets request;
	private URL mpsURL;
	private SharedPreferences prefs;
	/**
	 * The link extra is appended to this prefix, so each feed keeps its own last-download time.
	 * onCreate reads this key and onPostExecute writes the same one.
	 */
	public static String TIMESTAMP_KEY_REPORTS = "timestamp_reports_";
	private Utils mUtils;
	/**
	 * If the download is still running after 10 s, RequestTimeout cancels it.
	 */
	private final int TIME_OUT = 10000; // time in milliseconds to cancel
										// connection

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reports_list);

		FragmentManager fragmentManager = getSupportFragmentManager();
		// After a recreation the fragment manager has already restored the list fragment.
		mFragment = (ReportsListFragment) fragmentManager.findFragmentById(R.id.reports_container);
		if (mFragment == null) {
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();

			mFragment = new ReportsListFragment();

			fragmentTransaction.add(R.id.reports_container, mFragment);
			fragmentTransaction.commit();
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		myVib = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);

		mProgress = (ProgressBar) findViewById(R.id.progress_bar);
		progText = (TextView) findViewById(R.id.progress_text);
		Drawable draw = getResources()
				.getDrawable(R.drawable.custom_progressbar);
		mProgress.setProgressDrawable(draw);

		Bundle extras = getIntent().getExtras();
		mTitle = null;
		category = null;
		if (extras != null) {
			mTitle = extras.getString("title");
			constraint = extras.getString("constraint");
			category = extras.getString("category");
			// Needed here so the timestamp lookup uses the same key as the store
			link = extras.getString("link");
		}
		if (category != null)
			setTitle("Case Reports: " + category);

		// Set up listeners for sort
		sortBar = (LinearLayout) findViewById(R.id.sort_bar);
		// Hidden until the sort menu item toggles it in showSort.
		sortBar.setVisibility(View.GONE);
		sortOrder = SortOrder.notSet;
		Button alphaSortBtn = (Button) findViewById(R.id.alpha_sort_button);
		// The first press, or a press after a date sort, gives title ascending (0). Further
		// presses toggle between 0 and 1.
		alphaSortBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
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
				}
				mFragment.sortTitles(sortOrder);
			}
		});
		Button dateSortBtn = (Button) findViewById(R.id.date_sort_button);
		// The first press, or a press after a title sort, gives oldest first (2). Further presses
		// toggle between 2 and 3.
		dateSortBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				switch (sortOrder) {
				case SortOrder.notSet:
					sortOrder = SortOrder.numeric_123;
					break;
				case SortOrder.alpha_ABC:
					sortOrder = SortOrder.numeric_123;
					break;
				case SortOrder.alpha_CBA:
					sortOrder = SortOrder.numeric_123;
					break;
				case SortOrder.numeric_123:
					sortOrder = SortOrder.numeric_321;
					break;
				case SortOrder.numeric_321:
					sortOrder = SortOrder.numeric_123;
				}
				mFragment.sortTitles(sortOrder);
			}
		});

		// The layout decides the mode: only the two-pane layout has the detail container.
		if (findViewById(R.id.reports_detail_container) != null) {
			// If the detail container view is present, then the
			// activity should be in two-pane mode.
			mTwoPane = true;
			setDetailToFirstListItem();
		}
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		float lastDl = prefs.getFloat(TIMESTAMP_KEY_REPORTS + link, 0);
		float timeNow = Calendar.getInstance().getTimeInMillis();
		
		mUtils = new Utils(this);
		// Fetch when there is no stored time (default 0) or when more than four weeks have passed
		// since the last successful download. Otherwise the list shows what is already in the
		// database.
		if (lastDl == 0 || timeNow > lastDl + UPDATE_LOCKOUT) {
			request = new RequestFactsheets();
			// doInBackground builds its own URL from the link extra and reads the mpsURL field,
			// not this parameter.
			request.execute(mpsURL);

			Handler handler = new Handler();
			// Posted only when a request was started, so RequestTimeout always has a non-null
			// request.
			handler.postDelayed(new RequestTimeout(), TIME_OUT);
		}
	}

	private void setDetailToFirstListItem() {
		// In two-pane mode, show the detail view in this activity by
		// adding or replacing the detail fragment using a
		// fragment transaction.
		Bundle arguments = new Bundle();
		// Opens the detail pane on the first entry of the category.
		arguments.putInt(ReportsDetailFragment.ARG_ITEM_ID, 0);
		arguments.putString(ReportsDetailFragment.ARG_CATEGORY, category);
		ReportsDetailFragment fragment = new ReportsDetailFragment();
		fragment.setArguments(arguments);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.reports_detail_container, fragment).commit();
	}

	/**
	 * Callback method from {@link ReportsListFragment.Callbacks} indicating
	 * that the item with the given ID was selected.
	 */
	@Override
	public void onItemSelected(int id) {
		// 50 ms of haptic feedback on each selection.
		myVib.vibrate(50);
		if (mTwoPane) {
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.
			Bundle arguments = new Bundle();
			arguments.putInt(ReportsDetailFragment.ARG_ITEM_ID, id);
			arguments.putString(ReportsDetailFragment.ARG_CATEGORY, category);
			ReportsDetailFragment fragment = new ReportsDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.reports_detail_container, fragment).commit();

		} else {
			// In single-pane mode, simply start the detail activity
			// for the selected item ID.
			Intent detailIntent = new Intent(this, ReportsDetailActivity.class);
			detailIntent.putExtra(ReportsDetailFragment.ARG_ITEM_ID, id);
			detailIntent.putExtra(ReportsDetailFragment.ARG_CATEGORY, category);
			startActivity(detailIntent);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.list_menu, menu);
		// Share is hidden in single-pane mode, where no article is shown beside the list.
		if (!mTwoPane) { // No need for share button if not two pane
			MenuItem item = menu.findItem(R.id.share);
			item.setVisible(false);
		}
		
		// Get the SearchView and set the searchable configuration
		if (Build.VERSION.SDK_INT >= 11) {
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			SearchView searchView = (SearchView) menu
					.findItem(R.id.search).getActionView();
			// Assumes current activity is the searchable activity
			searchView.setSearchableInfo(searchManager
					.getSearchableInfo(getComponentName()));
			searchView.setIconifiedByDefault(false); // Do not iconify the widget;
											// expand it by default
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		myVib.vibrate(50);
		switch (id) {
		case android.R.id.home:
			NavUtils.navigateUpTo(this, new Intent(this,
					TabsPager.class));
			break;
		case R.id.preferences:
			Intent preferenceIntent = new Intent(this,
					Preference.class);
			startActivity(preferenceIntent);
			break;
		case R.id.search:
			if (Build.VERSION.SDK_INT < 11) {
				onSearchRequested();
			}
			break;
		case R.id.share:
			if (reportsTextToShare == null) {
				break; // no report shown yet
			}
			Intent sendIntent = new Intent(); // Share the article
			sendIntent.setAction(Intent.ACTION_SEND);
			shareIntro = "I just read \"";
			shareOutro = " on Northwind Guide, take a look: " + reportsLinkToShare;
			sendIntent.putExtra(Intent.EXTRA_SUBJECT,
					"I found this great article on Northwind Guide...");
			// Html.fromHtml removes the markup so the shared text is plain.
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareIntro
					+ Html.fromHtml(reportsTextToShare).toString() + "\" "
					+ shareOutro);
			sendIntent.setType("text/plain");
			startActivity(sendIntent);
			break;
		case R.id.contact_mps:
			Intent contactIntent = new Intent(this, GetAboutUs.class);
			startActivity(contactIntent);
			break;
		case R.id.sort:
			showSort();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void setTwoPane(Boolean isTwoPane) {
		mTwoPane = isTwoPane;
	}

	private void showSort() {
		if (sortBar.getVisibility() == View.GONE) {
			sortBar.setVisibility(View.VISIBLE);
		} else if (sortBar.getVisibility() == View.VISIBLE) {
			sortBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// request stays null when the lockout skipped the download.
		if (request != null)
			request.cancel(true);
	}

	/**
	 * Runs on the background thread. Stored reports for the category are replaced only when a feed
	 * was parsed. Returns "success", or null when no feed was parsed. Progress
	 * reaches 10, then 20, then 20 plus i/size × 80: with size 4 and i = 3 it shows 80.
	 */
	private String ParseContent(String category, URL url) {

		String status = null;

		mParseIt = new ParseIt(url, null);
		mProgress.setProgress(10);
		newFS = mParseIt.getFactSheetSet(); // Get factsheets
		mProgress.setProgress(20);
		if (newFS != null) {
			// Deleting only after a successful parse means a failed download leaves the old
			// reports in place.
			datasource.deleteAllReports(category);
			int size = newFS.getFactSheet().size();
			for (int i = 0; i < size; i++) {
				datasource.createReport(newFS.getFactSheet().get(i).getTitle()
						.trim(), // We don't want to add
								// leading/trailing whitespace to resource
						newFS.getFactSheet().get(i).getDescription().trim(),
						newFS.getFactSheet().get(i).getPubDate().trim(), newFS
								.getFactSheet().get(i).getLink().trim(),
						category);
				float progress = ((float) i / (float) size) * 80;
				mProgress.setProgress(20 + (int) progress);
			}
			status = "success";
		}

		return status;
	}
	
	/**
	 * A fresh list fragment is added so its onCreate rereads the database written by ParseContent.
	 */
	private void updateViews() {
		// Replace list fragment here.
		FragmentManager fragMan = getSupportFragmentManager();
		FragmentTransaction transaction = fragMan.beginTransaction();
		transaction.remove(mFragment);
		transaction.commit();
		ReportsListFragment newFragment = new ReportsListFragment();
		getSupportFragmentManager().beginTransaction()
				.add(R.id.reports_container, newFragment).commit();
		mFragment = newFragment;
		
		if (mTwoPane) {
			setDetailToFirstListItem();
		}
	}

	/**
	 * Downloads the feed for the intent's link and stores it in the database. datasource is opened
	 * in onPreExecute and closed when the download ends, whatever its outcome.
	 */
	class RequestFactsheets extends AsyncTask<URL, Integer, String> {

		List<String> categories, links;
		Boolean noNetwork;

		@Override
		protected void onPreExecute() {
			datasource = new FactsheetDataSource(ReportsListActivity.this);
			datasource.open();
			mProgress.setVisibility(View.VISIBLE);
			progText.setVisibility(View.VISIBLE);

			// Cleared and then reread from the intent, so a missing extra leaves its field null
			// (id -1).
			title = null;
			id = -1;
			link = null;
			feed = null;

			Bundle extras = getIntent().getExtras();

			if (extras != null) {
				title = extras.getString("title");
				id = extras.getInt("id");
				link = extras.getString("link");
				page = extras.getString("page");
				feed = "http://www.provider.example/adx/Feeds/Rss.aspx?DN="
						+ link + "&l=English";
			}

			try {
				mpsURL = new URL(feed);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

		}

		@Override
		protected String doInBackground(URL... params) {
			String status = null;
			ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
			
			// When mobile downloads are allowed, any connected network is used. Otherwise only
			// Wi-Fi with mobile data off is used.
			Boolean use3G = prefs.getBoolean("3g_update_pref", false);

			if (use3G) {
				if (activeNetwork != null
						&& activeNetwork.getState() == NetworkInfo.State.CONNECTED) { // If
																						// a
																						// network
																						// is
																						// connected
																						// download
																						// and
																						// parse
					feed = "http://www.provider.example/adx/Feeds/Rss.aspx?DN="
							+ link + "&l=English";
					try {
						mpsURL = new URL(feed);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// The title extra is passed as the category, so reports are stored under the
					// title.
					status = ParseContent(title, mpsURL); // Download/parse
															// factsheet file
				}
			} else if (!mUtils.isUsingMobileData() && mUtils.isUsingWiFi()) {
				noNetwork = false;
				feed = "http://www.provider.example/adx/Feeds/Rss.aspx?DN="
						+ link + "&l=English";// ENGLISH ONLY HERE PLEASE
				try {
					mpsURL = new URL(feed);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				status = ParseContent(title, mpsURL); // Download/parse factsheet
														// file
			} else {
				noNetwork = true;
			}

			return status;
		}

		@Override
		protected void onPostExecute(String status) {
			// A null status covers both a failed parse and no usable network. Only success records
			// the timestamp, so a failure is retried on the next launch.
			if (status != null) {
				datasource.close();
				prefs.edit()
				.putFloat(TIMESTAMP_KEY_REPORTS + link, Calendar.getInstance().getTimeInMillis())
				.commit();
				updateViews();
			} else {
				datasource.close();
				// When mobile downloads are off, ask about mobile data if a mobile network is
				// available; otherwise ask about Wi-Fi.
				if (!prefs.getBoolean("3g_update_pref", false)) {
					ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo threegInfo = connectivity
							.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					if ( threegInfo != null && threegInfo.isAvailable()) { // Ask
																			// if
																			// they
																			// want
																			// to
																			// download
																			// data
						mUtils.build3GDialog();
					} else {
						mUtils.buildWifiDialog();
					}
				} else {
					Toast toast = Toast
							.makeText(
									ReportsListActivity.this,
									"Could not reach Northwind servers - please check your network connection and try again",
									Toast.LENGTH_LONG);
					toast.show();
				}
			}
			// The progress views are hidden on both outcomes.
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
	}
	
	/**
	 * A task that has already finished is left alone. After cancel, AsyncTask runs onCancelled
	 * instead of onPostExecute.
	 */
	private class RequestTimeout implements Runnable {

		public void run() {
			if (request.getStatus() == AsyncTask.Status.RUNNING) {
				request.cancel(true);
				Toast.makeText(
						ReportsListActivity.this,
						"Taking too long to reach Northwind servers - please check your network connection and try again",
						Toast.LENGTH_LONG).show();
			}
		}

	}
}
