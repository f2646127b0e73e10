/*
 * Shows one search result on its own screen. onCreate builds a SearchDetailFragment from the
 * launching intent's extras and adds it to the container only on a fresh start, so a restored
 * activity keeps the fragment that the system recreates. Every menu selection gives a short buzz
 * first. The menu then sends up-navigation to the dashboard, opens the preference or about
 * screens, or toggles the fragment's in-article search box through that fragment's static method.
 */
package uk.org.bravefen.advice.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NavUtils;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import uk.org.bravefen.advice.DashboardHome;
import uk.org.bravefen.advice.Preference;
import uk.org.bravefen.advice.R;
import uk.org.bravefen.advice.content.GetAboutUs;

/**
 * Phone-layout host for one SearchDetailFragment. It copies the launching intent's extras into the
 * fragment's arguments under the same keys, leaving out those it was not given.
 */
public class SearchDetailActivity extends SherlockFragmentActivity {
	
	private static String TAG = "SearchDetailActivity";
	/**
	 * Set in onCreate. onOptionsItemSelected vibrates with it before handling any item, so it must
	 * exist before the menu is used.
	 */
	private Vibrator myVib;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_detail);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		myVib = (Vibrator) this.getSystemService( Context.VIBRATOR_SERVICE );

		// A null bundle marks a first start. After a recreation the fragment manager restores the
		// earlier fragment, and adding one here as well would put a second fragment in the
		// container.
		if (savedInstanceState == null) {

			Log.i(TAG, "id = " + getIntent().getIntExtra(SearchDetailFragment.ARG_ITEM_ID, -1));
			Log.i(TAG, "constraint = " + getIntent().getStringExtra("constraint"));
			Log.i(TAG, "title = " + getIntent().getStringExtra("searchStringTitle"));
			Log.i(TAG, "desc = " + getIntent().getStringExtra("searchStringDescription"));
			
			Bundle arguments = new Bundle();
			// Only given extras go on, as a key alone makes the fragment use it.
			if (getIntent().getStringExtra("searchStringTitle") != null) {
				arguments.putString("searchStringTitle",
						getIntent().getStringExtra("searchStringTitle"));
				// The description is copied only when a title was given.
				arguments.putString("searchStringDescription",
						getIntent().getStringExtra("searchStringDescription"));
			}
			// The id is always passed, and is -1 when the intent lacks it; the fragment only logs
			// this value.
			arguments.putInt(SearchDetailFragment.ARG_ITEM_ID, getIntent()
					.getIntExtra(SearchDetailFragment.ARG_ITEM_ID, -1));
			if (getIntent().getStringExtra("constraint") != null) {
				arguments.putString("constraint",
						getIntent().getStringExtra("constraint"));
			}
			SearchDetailFragment fragment = new SearchDetailFragment();
			fragment.setArguments(arguments);
			// commit schedules the transaction, so the fragment is attached after onCreate
			// returns.
			getSupportFragmentManager().beginTransaction()
					.add(R.id.search_detail_container, fragment).commit();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.detail_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// true means the item was handled; only the fallback branch can change it.
		boolean result = true;
		myVib.vibrate(50);

		// Handle item selection
		int i = item.getItemId();
		if (i == android.R.id.home) {
			NavUtils.navigateUpTo(this, new Intent(this, DashboardHome.class));
		} else if (i == R.id.preferences) {
			startActivity(new Intent(SearchDetailActivity.this, Preference.class));
		} else if (i == R.id.contact_mps) {
			startActivity(new Intent(SearchDetailActivity.this, GetAboutUs.class));
		} else if (i == R.id.search) {
			// shows or hides the in-article search box
			SearchDetailFragment.toggleVisibility();
		} else {
			// Any other item goes to the superclass, and its return value becomes the result.
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
}
