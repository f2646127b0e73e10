/*
 * Shows the case-report categories as two pages, specialities then themes, kept in step with two
 * action-bar tabs. Each list fragment reports a tapped row through its Callbacks. openCategory
 * then looks the position up in that fragment's static categories list and starts
 * ReportsListActivity with the category's title and link. setTwoPane is accepted and ignored.
 */
package uk.org.bravefen.advice.reports;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.List;

import uk.org.bravefen.advice.R;
import uk.org.bravefen.advice.content.CaseReportCategory;

/**
 * The case-report categories: the specialities and themes lists as two action-bar tabs over a
 * ViewPager. A picked category opens its reports.
 */
public class TabsPager extends SherlockFragmentActivity implements
		SpecialitiesListFragment.Callbacks, ThemesListFragment.Callbacks {

	private ViewPager mPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs_pager);

		mPager = (ViewPager) findViewById(R.id.pager);
		// FragmentPagerAdapter asks getItem only for a page it has no fragment for yet, so each
		// page's fragment is made once and then reused.
		mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Any position other than 0 gives themes. This order must match the order in which
				// the tabs are added, since tab and page share one index.
				return position == 0 ? new SpecialitiesListFragment() : new ThemesListFragment();
			}

			@Override
			public int getCount() {
				return 2;
			}
		});

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		ActionBar.TabListener tabListener = new ActionBar.TabListener() {
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				mPager.setCurrentItem(tab.getPosition());
			}

			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		};
		actionBar.addTab(actionBar.newTab().setText(R.string.specialities).setTabListener(tabListener));
		actionBar.addTab(actionBar.newTab().setText(R.string.themes).setTabListener(tabListener));
		// Swiping selects the matching tab, whose listener then sets the pager to the page it
		// already shows. That does not select a page again, so the two listeners do not loop.
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});
	}

	@Override
	public void onSpecialtySelected(int id) {
		openCategory(SpecialitiesListFragment.categories, id);
	}

	@Override
	public void onThemeSelected(int id) {
		openCategory(ThemesListFragment.categories, id);
	}

	/**
	 * ReportsListActivity stores the reports under "title" and its list reads them by "category";
	 * "link" is the feed's DN. The spacer row after the last category opens nothing.
	 */
	private void openCategory(List<CaseReportCategory> categories, int position) {
		// With five categories the spacer is position 5, which returns here without starting
		// anything.
		if (position >= categories.size()) {
			return;
		}
		CaseReportCategory category = categories.get(position);
		Intent intent = new Intent(this, ReportsListActivity.class);
		intent.putExtra("title", category.getTitle());
		intent.putExtra("category", category.getTitle());
		intent.putExtra("link", category.getLink());
		startActivity(intent);
	}

	@Override
	public void setTwoPane(Boolean twoPane) {
	}
}
