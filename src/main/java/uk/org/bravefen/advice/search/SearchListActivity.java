/*
 * Lists search results and opens the chosen one either beside the list or on its own screen.
 * onCreate picks the layout: if the detail container exists, the activity is two-pane, tells the
 * list fragment to keep the tapped row activated, and adds a blank detail pane. Taps arrive
 * through onItemSelected, the SearchListFragment.Callbacks method. It passes the list fragment's
 * static constraint and a shifted id either to a new SearchDetailFragment or to
 * SearchDetailActivity. The options menu sets up the platform search widget on API 11 and later,
 * and opens the search dialog on earlier releases.
 */
package uk.org.bravefen.advice.search;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.SearchView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import uk.org.bravefen.advice.DashboardHome;
import uk.org.bravefen.advice.Preference;
import uk.org.bravefen.advice.R;
import uk.org.bravefen.advice.content.Factsheet;
import uk.org.bravefen.advice.content.GetAboutUs;

public class SearchListActivity extends SherlockFragmentActivity implements
		SearchListFragment.Callbacks {

	/**
	 * Static, so it is shared across instances; each onCreate resets it to false before checking
	 * the layout.
	 */
	public static Boolean mTwoPane;
	private static String TAG = "SearchListActivity";
	public static String SOURCE = "source";
	ArrayAdapter<Factsheet> adapter;
	private Vibrator myVib;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_list);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		myVib = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

		// This class only logs the query and category.
		String queryString = getIntent().getStringExtra(SearchManager.QUERY);
		String searchCategory = getIntent().getStringExtra(
				SearchManager.EXTRA_DATA_KEY);
		Log.i(TAG, "SLA query = " + queryString + " / category = "
				+ searchCategory);

		mTwoPane = false;

		if (findViewById(R.id.search_detail_container) != null) {
			Log.i(TAG, "mTwoPane = true");
			mTwoPane = true;
			((SearchListFragment) getSupportFragmentManager().findFragmentById(
					android.R.id.list)).setActivateOnItemClick(true);

			// This initial detail pane has id 0 and neither a constraint nor a title, so it opens
			// with no factsheet. After a recreation the restored pane stays.
			if (savedInstanceState == null) {
				Bundle arguments = new Bundle();
				arguments.putInt(SearchDetailFragment.ARG_ITEM_ID, 0);
				SearchDetailFragment fragment = new SearchDetailFragment();
				fragment.setArguments(arguments);
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.search_detail_container, fragment).commit();
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.menu, menu);

		// SearchView needs API 11. Earlier releases skip this step, and onOptionsItemSelected
		// opens the search dialog instead.
		if (Build.VERSION.SDK_INT >= 11) {
			SearchManager searchManager = (SearchManager) this
					.getSystemService(Context.SEARCH_SERVICE);
			SearchView searchView = (SearchView) menu.findItem(R.id.search)
					.getActionView();
			// Binds the widget to the searchable configuration declared for this activity's
			// component.
			searchView.setSearchableInfo(searchManager
					.getSearchableInfo(getComponentName()));
			searchView.setIconifiedByDefault(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		myVib.vibrate(50);

		// Handle item selection
		int i = item.getItemId();
		if (i == android.R.id.home) {
			NavUtils.navigateUpTo(this, new Intent(this, DashboardHome.class));
		} else if (i == R.id.preferences) {
			startActivity(new Intent(SearchListActivity.this, Preference.class));
		} else if (i == R.id.contact_mps) {
			startActivity(new Intent(SearchListActivity.this, GetAboutUs.class));
		} else if (i == R.id.search) {
			// this is the magnifying lens button
			// if > api-11 then displays the text box inline
			if (Build.VERSION.SDK_INT < 11) {
				onSearchRequested();
			}
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onItemSelected(int id) {
		Log.i(TAG + "onItemSelected", String.valueOf(id));

		if (myVib != null) {
			myVib.vibrate(50);
		}

		if (mTwoPane) {

			Bundle arguments = new Bundle();
			// List ids are shifted down by one, so row id 3 is passed as 2. The detail fragment
			// only logs this id and picks its factsheet from the constraint.
			arguments.putInt(SearchDetailFragment.ARG_ITEM_ID, id - 1);
			// The constraint is read from the list fragment's static field at the moment of the
			// tap.
			arguments.putString("constraint", SearchListFragment.constraint);
			SearchDetailFragment fragment = new SearchDetailFragment();
			fragment.setArguments(arguments);

			// replace drops the previous detail pane, so only one fragment sits in the container.
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.search_detail_container, fragment).commit();

		} else {

			// On a single-pane layout the same two values travel as intent extras, and
			// SearchDetailActivity copies them back into fragment arguments.
			Intent detailIntent = new Intent(this,
					SearchDetailActivity.class);
			detailIntent.putExtra(SearchDetailFragment.ARG_ITEM_ID, id - 1);
			detailIntent.putExtra("constraint", SearchListFragment.constraint);
			startActivity(detailIntent);

		}
	}

	/**
	 * Required by the callback interface. This activity ignores the value and sets mTwoPane itself
	 * in onCreate.
	 */
	@Override
	public void setTwoPane(Boolean state) {
	}

}
