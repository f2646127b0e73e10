/*
 * Drives the factsheet screens end to end. The list downloads the chosen nation's feed when the
 * network settings allow it, sorts by title or date, and honours a download lockout. The detail
 * screen rewrites relative links, flattens tables, searches within its text and shares the item.
 * Network state is set through the shadow connectivity manager, and feeds are written before each
 * activity starts so its first download finds them. Detail screens are opened by row position, by
 * an explicit item id, or by a title passed as "constraint".
 */
package uk.org.bravefen.advice.factsheets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.ScaleGestureDetector;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import uk.org.bravefen.advice.FactsheetDataSource;
import uk.org.bravefen.advice.FeedTestSupport;
import uk.org.bravefen.advice.R;

public class FactsheetsTest extends FeedTestSupport {

	static final String ENGLAND = "dc6bde94-5218-4168-9c9b-0dd770554c8b";

	/**
	 * Writes three factsheets dated January, March and April in that order. The second has a
	 * lowercase title, a site-relative link and a table, which the sort, link and search tests
	 * rely on.
	 */
	private void writeEnglishFeed() throws Exception {
		writeFeed(ENGLAND,
				"Keeping records", "Mon, 14 Jan 2013 09:00:00 GMT", "<p>Write notes at the time.</p>",
				"consent to treatment", "Tue, 05 Mar 2013 10:00:00 GMT",
				"<p>Consent is given freely. Read <a href=\"/advice/consent\">the Consent guide</a>.</p>"
						+ "<table><tr><td>Kept</td><td>8 years</td></tr></table>",
				"Difficult conversations", "Fri, 12 Apr 2013 08:30:00 GMT", "<p>Plan the talk.</p>");
	}

	private static ListView shownList(FactsheetListActivity activity) {
		return ((FactsheetListFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.factsheet_container)).getListView();
	}

	/**
	 * Waits until the adapter exists and has the expected number of rows, since the download and
	 * list fill finish off the test thread.
	 */
	private static FactsheetListActivity downloadedList(int rows) throws Exception {
		final FactsheetListActivity activity = Robolectric.buildActivity(FactsheetListActivity.class).setup().get();
		waitFor(() -> shownList(activity).getAdapter() != null && shownList(activity).getAdapter().getCount() == rows);
		return activity;
	}

	/**
	 * A disconnected type is given null network info rather than a disconnected one.
	 */
	private static void setNetwork(int type, boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(type, connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	@Test
	public void downloadsTheNationsFeedOverWifiAndListsItsTitles() throws Exception {
		prefs().edit().putString("country_pref", "SC").commit();
		writeFeed("79181981-e5ff-4577-b2ec-9d3c2cffbd27",
				"Scottish consent law", "Tue, 05 Mar 2013 10:00:00 GMT", "<p>a</p>",
				"Adults with incapacity", "Wed, 06 Mar 2013 10:00:00 GMT", "<p>b</p>");
		setNetwork(ConnectivityManager.TYPE_WIFI, true);
		setNetwork(ConnectivityManager.TYPE_MOBILE, false);

		FactsheetListActivity activity = downloadedList(2);

		// The "SC" preference selects both this feed and the title.
		assertEquals("Advice for Scotland", activity.getTitle().toString());
		assertEquals(Arrays.asList("Scottish consent law", "Adults with incapacity"), titles(shownList(activity).getAdapter()));
		assertTrue(prefs().getFloat(FactsheetListActivity.TIMESTAMP_KEY_FACTSHEETS, 0) > 0);
	}

	@Test
	public void sortBarOrdersByTitleThenByDate() throws Exception {
		allowMobileDownloads();
		writeEnglishFeed();
		FactsheetListActivity activity = downloadedList(3);

		// The first press of the title sort gives ascending order ignoring case, so lowercase
		// "consent to treatment" comes before "Difficult conversations". A second press reverses
		// the order.
		activity.findViewById(R.id.alpha_sort_button).performClick();
		assertEquals(Arrays.asList("consent to treatment", "Difficult conversations", "Keeping records"),
				titles(shownList(activity).getAdapter()));
		activity.findViewById(R.id.alpha_sort_button).performClick();
		assertEquals(Arrays.asList("Keeping records", "Difficult conversations", "consent to treatment"),
				titles(shownList(activity).getAdapter()));
		// The first press of the date sort puts the oldest first (14 Jan, 5 Mar, 12 Apr), and the
		// second press puts the newest first.
		activity.findViewById(R.id.date_sort_button).performClick();
		assertEquals(Arrays.asList("Keeping records", "consent to treatment", "Difficult conversations"),
				titles(shownList(activity).getAdapter()));
		activity.findViewById(R.id.date_sort_button).performClick();
		assertEquals(Arrays.asList("Difficult conversations", "consent to treatment", "Keeping records"),
				titles(shownList(activity).getAdapter()));
	}

	@Test
	public void withoutAnAllowedNetworkItOffersThe3gOrTheWifiDialog() throws Exception {
		// No mobile permission is granted, so the default network leads to the 3g dialog. Once the
		// mobile network reports disconnected, the wifi dialog is offered instead.
		writeEnglishFeed();
		Robolectric.buildActivity(FactsheetListActivity.class).setup();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("No network connection available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// The reset stops the second wait from picking up the first dialog.
		ShadowAlertDialog.reset();
		setNetwork(ConnectivityManager.TYPE_MOBILE, false);
		Robolectric.buildActivity(FactsheetListActivity.class).setup();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("No wifi connection available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void theLockoutSkipsADownload() throws Exception {
		allowMobileDownloads();
		writeEnglishFeed();
		// A timestamp of now falls inside the lockout, so no download should start.
		prefs().edit().putFloat(FactsheetListActivity.TIMESTAMP_KEY_FACTSHEETS, System.currentTimeMillis()).commit();

		FactsheetListActivity activity = Robolectric.buildActivity(FactsheetListActivity.class).setup().get();
		// There is no row count to wait for. The test sleeps and drains the main looper so that
		// any background result would arrive before the list is checked as still empty.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, shownList(activity).getAdapter().getCount());
	}

	@Test
	public void aTappedFactsheetShowsItsTitleBodyAndAbsoluteLinks() throws Exception {
		allowMobileDownloads();
		writeEnglishFeed();
		FactsheetListActivity list = downloadedList(3);
		// Position 1 is "consent to treatment" in the feed's order.
		shadowOf(shownList(list)).performItemClick(1);
		Intent detail = shadowOf(list).getNextStartedActivity();

		FactsheetDetailActivity activity = Robolectric.buildActivity(FactsheetDetailActivity.class, detail).setup().get();

		assertEquals("consent to treatment", ((TextView) activity.findViewById(R.id.factsheet_detail_title)).getText().toString());
		Spanned body = (Spanned) ((TextView) activity.findViewById(R.id.factsheet_detail)).getText();
		assertTrue(body.toString().contains("Consent is given freely."));
		// The table row's two cells are joined by a tab.
		assertTrue(body.toString().contains("Kept\t8 years"));
		// The site-relative href is resolved against the site's base address.
		assertEquals("http://www.acme-helpdesk.example/advice/consent", body.getSpans(0, body.length(), URLSpan.class)[0].getURL());

		shadowOf(activity).clickMenuItem(R.id.share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("consent to treatment"));
		// The share text carries the title and the item's own feed link.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.feeds.example/" + ENGLAND + "/1"));
	}

	@Test
	public void theInArticleSearchMarksEveryMatchOrSaysItFoundNone() throws Exception {
		allowMobileDownloads();
		writeEnglishFeed();
		downloadedList(3);
		// Item id 1 is the second stored factsheet, "consent to treatment", opened without going
		// through the list screen.
		Intent detail = new Intent().putExtra(FactsheetDetailFragment.ARG_ITEM_ID, 1);
		FactsheetDetailActivity activity = Robolectric.buildActivity(FactsheetDetailActivity.class, detail).setup().get();
		TextView body = (TextView) activity.findViewById(R.id.factsheet_detail);

		((TextView) activity.findViewById(R.id.detail_search_text)).setText("consent");
		activity.findViewById(R.id.detail_search_btn).performClick();
		// The search result appears only after posted work runs, so the main looper is advanced
		// 600 ms before the text is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Spanned marked = (Spanned) body.getText();
		// "consent" occurs twice in the body, in "Consent is given freely" and in the link text,
		// which gives two coloured spans. The link span survives the marking.
		assertEquals(2, marked.getSpans(0, marked.length(), ForegroundColorSpan.class).length);
		assertEquals("http://www.acme-helpdesk.example/advice/consent", marked.getSpans(0, marked.length(), URLSpan.class)[0].getURL());

		((TextView) activity.findViewById(R.id.detail_search_text)).setText("zebra");
		activity.findViewById(R.id.detail_search_btn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("Could not find the search term \"zebra\" in this article", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Under a French locale the feed's English month and day names must still parse, and
	 * assertDateSorts expects the undated item first.
	 */
	@Test
	@Config(qualifiers = "fr-rFR")
	public void dateSortsReadEnglishDatesInAnyLocaleAndPutAnUndatedFactsheetFirst() throws Exception {
		allowMobileDownloads();
		writeFeed(ENGLAND, MIXED_DATES);
		final FactsheetListActivity activity = downloadedList(4);
		assertDateSorts(activity, () -> shownList(activity).getAdapter());
	}

	@Test
	public void aSortReordersTheFilteredListShown() throws Exception {
		allowMobileDownloads();
		writeFeed(ENGLAND, "Consent in emergencies", "Mon, 14 Jan 2013 09:00:00 GMT", "<p>a</p>",
				"Keeping records", "Tue, 05 Mar 2013 10:00:00 GMT", "<p>b</p>",
				"Consent and capacity", "Fri, 12 Apr 2013 08:30:00 GMT", "<p>c</p>");
		// The "constraint" extra filters the list to the two titles containing "consent".
		final FactsheetListActivity activity = Robolectric.buildActivity(FactsheetListActivity.class,
				new Intent().putExtra("constraint", "consent")).setup().get();
		waitFor(() -> titles(shownList(activity).getAdapter()).size() == 2);

		activity.findViewById(R.id.alpha_sort_button).performClick();
		// The sort must keep the filter, so it shows the two consent titles alphabetically rather
		// than all three.
		waitFor(() -> titles(shownList(activity).getAdapter()).equals(Arrays.asList("Consent and capacity", "Consent in emergencies")));
	}

	@Test
	public void aDetailGivenOnlyATitleShowsThatFactsheet() {
		FactsheetDataSource data = new FactsheetDataSource(RuntimeEnvironment.getApplication());
		data.open();
		data.createFactsheet("Consent to treatment", "<p>a</p>", "Tue, 05 Mar 2013 10:00:00 GMT", "l1");
		data.createFactsheet("Keeping records", "<p>Notes.</p>", "Mon, 14 Jan 2013 09:00:00 GMT", "l2");
		data.close();
		FactsheetDetailActivity activity = Robolectric.buildActivity(FactsheetDetailActivity.class,
				new Intent().putExtra(FactsheetDetailFragment.ARG_ITEM_ID, 0)).setup().get();
		Bundle arguments = new Bundle();
		arguments.putString("constraint", "Keeping records");
		FactsheetDetailFragment fragment = new FactsheetDetailFragment();
		fragment.setArguments(arguments);
		// The replacing fragment carries only the title in "constraint", with no item id, and must
		// find the row by that title.
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.factsheet_detail_container, fragment).commit();
		activity.getSupportFragmentManager().executePendingTransactions();

		assertEquals("Keeping records", ((TextView) activity.findViewById(R.id.factsheet_detail_title)).getText().toString());
	}

	@Test
	public void aDetailWithNothingStoredCanBePinchedAndSharesNothing() {
		// These static fields outlive a single screen. Stale values are set to check that this
		// screen replaces or ignores them.
		FactsheetDetailFragment.mDetailText = null;
		FactsheetDetailActivity.fsTextToShare = "A factsheet shown earlier";
		// No factsheet is stored, so item id 0 matches nothing.
		FactsheetDetailActivity activity = Robolectric.buildActivity(FactsheetDetailActivity.class,
				new Intent().putExtra(FactsheetDetailFragment.ARG_ITEM_ID, 0)).setup().get();

		// A pinch must point the static text view at this screen's body.
		activity.new simpleOnScaleGestureListener().onScale(new ScaleGestureDetector(activity, null));
		assertSame(activity.findViewById(R.id.factsheet_detail), FactsheetDetailFragment.mDetailText);
		shadowOf(activity).clickMenuItem(R.id.share);
		// With nothing shown, share starts no activity even though an earlier text was left in
		// fsTextToShare.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
