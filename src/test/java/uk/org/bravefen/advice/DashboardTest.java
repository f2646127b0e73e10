/*
 * Robolectric tests of DashboardHome. A first run starts setup, each tile and two menu items start
 * their screens, and the search view is expanded. Once "firstload" is false, launching starts
 * nothing.
 */
package uk.org.bravefen.advice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import uk.org.bravefen.advice.content.GetAboutUs;
import uk.org.bravefen.advice.factsheets.FactsheetListActivity;
import uk.org.bravefen.advice.news.NewsListActivity;
import uk.org.bravefen.advice.reports.TabsPager;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	/**
	 * Takes the oldest unread started intent off Robolectric's record, so each check sees only the
	 * intent from the step just before it.
	 */
	private static String nextScreen(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void firstRunOpensSetupAndTheTilesAndMenuOpenTheirScreens() {
		DashboardHome home = Robolectric.buildActivity(DashboardHome.class).setup().get();
		// Read before any click, since the setup intent from onCreate is the oldest one recorded.
		assertEquals(FirstLoadSetup.class.getName(), nextScreen(home));

		home.findViewById(R.id.dashboard_factsheets).performClick();
		assertEquals(FactsheetListActivity.class.getName(), nextScreen(home));
		home.findViewById(R.id.dashboard_news).performClick();
		assertEquals(NewsListActivity.class.getName(), nextScreen(home));
		home.findViewById(R.id.dashboard_reports).performClick();
		assertEquals(TabsPager.class.getName(), nextScreen(home));
		home.findViewById(R.id.dashboard_contact).performClick();
		assertEquals(GetAboutUs.class.getName(), nextScreen(home));

		shadowOf(home).clickMenuItem(R.id.preferences);
		assertEquals(Preference.class.getName(), nextScreen(home));
		shadowOf(home).clickMenuItem(R.id.contact_mps);
		assertEquals(GetAboutUs.class.getName(), nextScreen(home));
		// The search view is read from a menu built directly by onCreateOptionsMenu. This needs
		// the test SDK at 11 or above, where the SearchView is set up.
		RoboMenu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		SearchView search = (SearchView) menu.findItem(R.id.search).getActionView();
		assertFalse(search.isIconfiedByDefault());
	}

	@Test
	public void afterSetupTheDashboardOpensNothingByItself() {
		// Stored before the activity is built, so onCreate sees false.
		FeedTestSupport.prefs().edit().putBoolean("firstload", false).commit();
		DashboardHome home = Robolectric.buildActivity(DashboardHome.class).setup().get();
		assertNull(shadowOf(home).getNextStartedActivity());
		assertTrue(home.findViewById(R.id.dashboard_factsheets).isShown());
	}
}
