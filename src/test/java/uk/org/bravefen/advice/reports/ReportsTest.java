/*
 * Covers the case report screens. A tabbed pager lists specialities and themes, a pick opens a
 * list that downloads that category's feed, and a row opens a detail screen. Each category's feed
 * has its own timestamp key, so one lockout does not block another. The tests also cover a settled
 * scroll resizing rows, a paused download hiding its progress, recreation, locale-independent date
 * sorts, and detail screens with no match.
 */
package uk.org.bravefen.advice.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import uk.org.bravefen.advice.FactsheetDataSource;
import uk.org.bravefen.advice.FeedTestSupport;
import uk.org.bravefen.advice.R;

public class ReportsTest extends FeedTestSupport {

	/**
	 * FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so this finds
	 * the list fragment for a tab.
	 */
	private static ListView tabList(TabsPager pager, int tab) {
		return ((android.support.v4.app.ListFragment) pager.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab)).getListView();
	}

	private static ListView shownList(ReportsListActivity activity) {
		return ((ReportsListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.reports_container))
				.getListView();
	}

	/**
	 * The same name fills both title and category, and the link is the feed id.
	 */
	private static Intent category(String title, String link) {
		return new Intent().putExtra("title", title).putExtra("category", title).putExtra("link", link);
	}

	private void writeAnaestheticsFeed() throws Exception {
		writeFeed("speciality-anaesthetics",
				"Awareness under anaesthesia", "Mon, 11 Mar 2013 10:00:00 GMT", "<p>Recalled the start.</p>",
				"A delayed airway check", "Tue, 29 Jan 2013 10:00:00 GMT", "<p>Trolley not checked.</p>",
				"Consent for a nerve block", "Fri, 15 Feb 2013 10:00:00 GMT", "<p>Risks not explained: see <a href=\"/reports/blocks\">blocks</a>.</p>");
	}

	@Test
	public void theTabsListTheCategoriesWithIconsAndAPickOpensItsReports() {
		TabsPager pager = Robolectric.buildActivity(TabsPager.class).setup().get();
		assertEquals(2, pager.getSupportActionBar().getTabCount());
		ListView specialities = tabList(pager, 0);
		// Tab 0 lists 19 specialities, and tab 1 lists 11 themes.
		assertEquals(19, specialities.getAdapter().getCount());
		View first = specialities.getAdapter().getView(0, null, specialities);
		assertEquals("Anaesthetics", ((TextView) first.findViewById(R.id.category_title)).getText().toString());
		assertNotNull(((ImageView) first.findViewById(R.id.category_icon)).getDrawable());
		assertEquals(11, tabList(pager, 1).getAdapter().getCount());

		shadowOf(specialities).performItemClick(0);
		Intent reports = shadowOf(pager).getNextStartedActivity();
		assertEquals(ReportsListActivity.class.getName(), reports.getComponent().getClassName());
		assertEquals("Anaesthetics", reports.getStringExtra("title"));
		assertEquals("Anaesthetics", reports.getStringExtra("category"));
		assertEquals("speciality-anaesthetics", reports.getStringExtra("link"));

		shadowOf(tabList(pager, 1)).performItemClick(1);
		// The theme at position 1 opens the "theme-consent" feed.
		assertEquals("theme-consent", shadowOf(pager).getNextStartedActivity().getStringExtra("link"));
		// The last speciality, at position 18, starts no activity.
		shadowOf(specialities).performItemClick(18);
		assertNull(shadowOf(pager).getNextStartedActivity());
	}

	@Test
	public void aSettledScrollEnlargesTheTopRowAndKeepsTheOthersShown() {
		TabsPager pager = Robolectric.buildActivity(TabsPager.class).setup().get();
		ListView specialities = tabList(pager, 0);
		SpecialitiesListFragment fragment = (SpecialitiesListFragment) pager.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		// A touch scroll followed by idle triggers the resize. The top row becomes 200 high, and
		// the next row stays 120.
		fragment.onScrollStateChanged(specialities, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		fragment.onScrollStateChanged(specialities, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);

		assertEquals(200, specialities.getChildAt(0).getLayoutParams().height);
		assertEquals(120, specialities.getChildAt(1).getLayoutParams().height);
	}

	@Test
	public void aCategoryDownloadsItsFeedAndASortReordersTheListShown() throws Exception {
		allowMobileDownloads();
		writeAnaestheticsFeed();
		final ReportsListActivity activity = Robolectric
				.buildActivity(ReportsListActivity.class, category("Anaesthetics", "speciality-anaesthetics")).setup().get();
		waitFor(() -> titles(shownList(activity).getAdapter()).size() == 3);
		// The category name from the intent is shown after a fixed prefix.
		assertEquals("Case Reports: Anaesthetics", activity.getTitle().toString());

		activity.findViewById(R.id.alpha_sort_button).performClick();
		// "A delayed airway check" sorts before "Awareness under anaesthesia" because the space
		// after "A" comes before "w".
		assertEquals(Arrays.asList("A delayed airway check", "Awareness under anaesthesia", "Consent for a nerve block"),
				titles(shownList(activity).getAdapter()));
		activity.findViewById(R.id.date_sort_button).performClick();
		// Oldest first: 29 Jan, 15 Feb, 11 Mar.
		assertEquals(Arrays.asList("A delayed airway check", "Consent for a nerve block", "Awareness under anaesthesia"),
				titles(shownList(activity).getAdapter()));

		// After the date sort, position 1 is "Consent for a nerve block", so the tap follows the
		// sorted order rather than the feed's.
		shadowOf(shownList(activity)).performItemClick(1);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		ReportsDetailActivity report = Robolectric.buildActivity(ReportsDetailActivity.class, detail).setup().get();
		assertEquals("Consent for a nerve block", ((TextView) report.findViewById(R.id.reports_detail_title)).getText().toString());
		Spanned body = (Spanned) ((TextView) report.findViewById(R.id.reports_detail)).getText();
		// The tags are removed and only the link text stays, while the relative href is made
		// absolute.
		assertEquals("Risks not explained: see blocks.", body.toString().trim());
		assertEquals("http://www.advice-site.example/reports/blocks", body.getSpans(0, body.length(), URLSpan.class)[0].getURL());
	}

	@Test
	public void eachFeedHasItsOwnFourWeekLockout() throws Exception {
		allowMobileDownloads();
		writeAnaestheticsFeed();
		writeFeed("theme-consent", "A consent dispute", "Tue, 05 Mar 2013 10:00:00 GMT", "<p>x</p>");
		// The anaesthetics key is stamped 27 days ago, one day inside a four-week (28-day)
		// lockout. The 27L keeps the product, 2,332,800,000 ms, in long arithmetic. As an int it
		// would pass 2,147,483,647 and wrap.
		prefs().edit().putFloat(ReportsListActivity.TIMESTAMP_KEY_REPORTS + "speciality-anaesthetics",
				System.currentTimeMillis() - 27L * 24 * 3600 * 1000).commit();

		final ReportsListActivity consent = Robolectric
				.buildActivity(ReportsListActivity.class, category("Consent", "theme-consent")).setup().get();
		// The consent feed has no stamp, so it downloads its one report.
		waitFor(() -> titles(shownList(consent).getAdapter()).size() == 1);
		ReportsListActivity locked = Robolectric
				.buildActivity(ReportsListActivity.class, category("Anaesthetics", "speciality-anaesthetics")).setup().get();
		// There is no row count to wait for, so the test sleeps and drains the looper before
		// checking that the locked list stayed empty.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, shownList(locked).getAdapter().getCount());
		FactsheetDataSource data = new FactsheetDataSource(consent);
		data.open();
		// "%" matches every report. Only the consent report is stored, so the anaesthetics feed
		// was never fetched.
		assertEquals(1, data.getAllReports("%", null, false).size());
		data.close();
	}

	@Test
	public void aRecreatedListShowsOneList() throws Exception {
		allowMobileDownloads();
		writeAnaestheticsFeed();
		ActivityController<ReportsListActivity> controller = Robolectric
				.buildActivity(ReportsListActivity.class, category("Anaesthetics", "speciality-anaesthetics")).setup();
		waitFor(() -> titles(shownList(controller.get()).getAdapter()).size() == 3);

		controller.recreate();
		// After recreation there is one child in the container, and it still holds all three rows.
		assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.reports_container)).getChildCount());
		assertEquals(3, shownList(controller.get()).getAdapter().getCount());
	}

	@Test
	@Config(qualifiers = "fr-rFR")
	public void dateSortsReadEnglishDatesInAnyLocaleAndPutAnUndatedReportFirst() throws Exception {
		allowMobileDownloads();
		writeFeed("speciality-anaesthetics", MIXED_DATES);
		final ReportsListActivity activity = Robolectric
				.buildActivity(ReportsListActivity.class, category("Anaesthetics", "speciality-anaesthetics")).setup().get();
		waitFor(() -> titles(shownList(activity).getAdapter()).size() == 4);
		assertDateSorts(activity, () -> shownList(activity).getAdapter());
	}

	@Test
	public void aDownloadCancelledByAPauseHidesItsProgress() {
		// A no-op executor means the download task never runs, so the list stays in its loading
		// state until the pause.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
		});
		ActivityController<ReportsListActivity> controller = Robolectric
				.buildActivity(ReportsListActivity.class, category("Anaesthetics", "speciality-anaesthetics")).setup();
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.progress_bar).getVisibility());

		// The pause cancels the pending download, and idling the looper lets that cancellation
		// hide both the bar and its text.
		controller.pause();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, controller.get().findViewById(R.id.progress_bar).getVisibility());
		assertEquals(View.GONE, controller.get().findViewById(R.id.progress_text).getVisibility());
	}

	@Test
	public void aDetailMatchingNoReportCanBePinchedAndSharesNothing() {
		// Static fields carry over between screens, so stale values are set to check that this
		// screen overrides them.
		ReportsDetailFragment.mDetailText = null;
		ReportsDetailActivity.reportsTextToShare = "A report shown earlier";
		// No report has this title, so the detail screen matches nothing.
		ReportsDetailActivity report = Robolectric.buildActivity(ReportsDetailActivity.class,
				new Intent().putExtra("constraint", "No such report")).setup().get();

		report.new simpleOnScaleGestureListener().onScale(new ScaleGestureDetector(report, null));
		assertSame(report.findViewById(R.id.reports_detail), ReportsDetailFragment.mDetailText);
		shadowOf(report).clickMenuItem(R.id.share);
		// With no match, share starts nothing despite the earlier share text.
		assertNull(shadowOf(report).getNextStartedActivity());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theInArticleSearchMarksTheTextOutsideLinksAndScrollsToIt() {
		FactsheetDataSource data = new FactsheetDataSource(RuntimeEnvironment.getApplication());
		data.open();
		// The report is stored under a category, and the detail screen is given both item id 0 and
		// that category to find it.
		data.createReport("A long report", longArticle(), "Fri, 15 Feb 2013 10:00:00 GMT", "l1", "Anaesthetics");
		data.close();
		ReportsDetailActivity report = Robolectric.buildActivity(ReportsDetailActivity.class,
				new Intent().putExtra("item_id", 0).putExtra("category", "Anaesthetics")).setup().get();

		findNeedle(report, R.id.reports_detail_search_text, R.id.reports_detail_search_btn, R.id.reports_detail,
				R.id.reports_detail_container, "http://www.advice-site.example");
	}
}
