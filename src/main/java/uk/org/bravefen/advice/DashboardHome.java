/*
 * Launcher screen: onCreate lays out the dashboard, starts FirstLoadSetup while "firstload" is
 * unset or true, and wires four tiles to their screens. The options menu opens settings, the
 * contact screen and search. From API 11 search is an expanded SearchView, and below that it is
 * the legacy search dialog.
 */
package uk.org.bravefen.advice;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SearchView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import uk.org.bravefen.advice.content.GetAboutUs;
import uk.org.bravefen.advice.factsheets.FactsheetListActivity;
import uk.org.bravefen.advice.news.NewsListActivity;
import uk.org.bravefen.advice.reports.TabsPager;

/**
 * The launcher: four tiles open the factsheets, news, case reports and contact screens. Until
 * FirstLoadSetup has cleared "firstload" it opens that first.
 */
public class DashboardHome extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard_home);

		// Setup opens on top, but onCreate goes on to wire the tiles, so the dashboard is ready
		// once setup finishes.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("firstload", true)) {
			startActivity(new Intent(this, FirstLoadSetup.class));
		}
		openOnClick(R.id.dashboard_factsheets, FactsheetListActivity.class);
		openOnClick(R.id.dashboard_news, NewsListActivity.class);
		openOnClick(R.id.dashboard_reports, TabsPager.class);
		openOnClick(R.id.dashboard_contact, GetAboutUs.class);
	}

	/**
	 * Runs after setContentView. If an id is missing from dashboard_home, findViewById returns
	 * null and this call throws.
	 */
	private void openOnClick(int tileId, final Class<?> screen) {
		findViewById(tileId).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(DashboardHome.this, screen));
			}
		});
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.menu, menu);
		// SearchView action views need API 11, so older devices keep a plain item that
		// onOptionsItemSelected handles.
		if (Build.VERSION.SDK_INT >= 11) {
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			searchView.setIconifiedByDefault(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId();
		if (i == R.id.preferences) {
			startActivity(new Intent(this, Preference.class));
		} else if (i == R.id.contact_mps) {
			startActivity(new Intent(this, GetAboutUs.class));
		} else if (i == R.id.search) {
			// From API 11 the SearchView handles the query itself. Either way the item counts as
			// handled.
			if (Build.VERSION.SDK_INT < 11) {
				onSearchRequested();
			}
		} else {
			// Unknown ids go to the superclass. The handled ones reach return true.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
