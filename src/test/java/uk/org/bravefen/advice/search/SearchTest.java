/*
 * Robolectric tests of the app's search flow. Before each test a factsheet set, one news item and
 * one report are written through FactsheetDataSource; each test then drives a search activity with
 * an ACTION_SEARCH or ACTION_VIEW intent, takes the intent it starts, builds that target activity
 * and checks the titles and text it shows. waitFor, titles, writeFeed, findNeedle, longArticle and
 * allowMobileDownloads are inherited from FeedTestSupport.
 */
package uk.org.bravefen.advice.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import uk.org.bravefen.advice.FactsheetDataSource;
import uk.org.bravefen.advice.FeedTestSupport;
import uk.org.bravefen.advice.NewsSearchableActivity;
import uk.org.bravefen.advice.R;
import uk.org.bravefen.advice.factsheets.FactsheetDetailActivity;
import uk.org.bravefen.advice.news.NewsDetailActivity;
import uk.org.bravefen.advice.news.NewsListActivity;
import uk.org.bravefen.advice.news.NewsListFragment;

public class SearchTest extends FeedTestSupport {

	@Before
	public void storeContent() {
		// Runs before every test, so each test starts from these four rows; the source is opened
		// before any create call and closed once all are written.
		FactsheetDataSource data = new FactsheetDataSource(RuntimeEnvironment.getApplication());
		data.open();
		data.createFactsheet("Consent to treatment", "<p>Consent is given freely.</p>", "Tue, 05 Mar 2013 10:00:00 GMT", "l1");
		data.createFactsheet("Keeping records", "<p>Notes.</p>", "Mon, 14 Jan 2013 09:00:00 GMT", "l2");
		data.createNews("Consent forms updated", "<p>New forms.</p>", "Wed, 06 Mar 2013 12:00:00 GMT", "l3");
		// Unlike the other rows, a report takes a fifth argument, here "Consent".
		data.createReport("A consent dispute", "<p>The patient disputed it.</p>", "Fri, 15 Feb 2013 10:00:00 GMT", "l4", "Consent");
		data.close();
	}

	private static Intent view(String data) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(data));
	}

	@Test
	public void aTypedSearchListsMatchesFromAllContentAndATapShowsOne() throws Exception {
		// The query is lower case and padded with spaces, yet three titles that start with
		// "Consent" or contain "consent" are expected to match.
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, " consent ");
		final SearchListActivity activity = Robolectric.buildActivity(SearchListActivity.class, search).setup().get();
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Results are not checked straight after setup; the test polls until the adapter holds
		// exactly 3 rows.
		waitFor(() -> list.getAdapter().getCount() == 3);
		// The expected order lists the factsheet match, then the news match, then the report
		// match. "Keeping records" has no "consent" in its title or body and is left out.
		assertEquals(Arrays.asList("Consent to treatment", "Consent forms updated", "A consent dispute"), titles(list.getAdapter()));

		// Position 2 is the third row, the report "A consent dispute".
		shadowOf(list).performItemClick(2);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		SearchDetailActivity shown = Robolectric.buildActivity(SearchDetailActivity.class, detail).setup().get();
		assertEquals("A consent dispute", ((TextView) shown.findViewById(R.id.search_detail_title)).getText().toString());
		// trim() drops any whitespace around the text rendered from the stored paragraph.
		assertEquals("The patient disputed it.", ((TextView) shown.findViewById(R.id.search_detail)).getText().toString().trim());
	}

	@Test
	public void aPickedSuggestionOpensTheScreenItNames() {
		// The URI path names the content kind and the percent-encoded title, as a picked
		// suggestion would. The list activity is expected to hand off and finish rather than show
		// a list.
		Activity picked = Robolectric.buildActivity(SearchListActivity.class,
				view("content://uk.org.bravefen.advice/factsheets/Keeping%20records")).setup().get();
		Intent factsheet = shadowOf(picked).getNextStartedActivity();
		assertEquals(FactsheetDetailActivity.class.getName(), factsheet.getComponent().getClassName());
		assertTrue(picked.isFinishing());
		FactsheetDetailActivity shown = Robolectric.buildActivity(FactsheetDetailActivity.class, factsheet).setup().get();
		assertEquals("Keeping records", ((TextView) shown.findViewById(R.id.factsheet_detail_title)).getText().toString());

		// A news suggestion goes through NewsSearchableActivity and must pass its title on as the
		// "constraint" extra.
		picked = Robolectric.buildActivity(NewsSearchableActivity.class,
				view("content://uk.org.bravefen.advice/news/Consent%20forms%20updated")).setup().get();
		Intent news = shadowOf(picked).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), news.getComponent().getClassName());
		assertEquals("Consent forms updated", news.getStringExtra("constraint"));
	}

	@Test
	public void aTypedNewsSearchFiltersTheNewsList() throws Exception {
		allowMobileDownloads();
		// Two feed items are written; only "Conference opens" contains "conference", so the other
		// must be filtered out.
		writeFeed("3d941038-fabc-437c-90b5-c2a1c755787a",
				"Consent forms updated", "Wed, 06 Mar 2013 12:00:00 GMT", "<p>a</p>",
				"Conference opens", "Thu, 21 Feb 2013 09:00:00 GMT", "<p>b</p>");
		// A typed news search does not list results itself; it is expected to start
		// NewsListActivity.
		Activity searched = Robolectric.buildActivity(NewsSearchableActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "conference")).setup().get();
		Intent news = shadowOf(searched).getNextStartedActivity();
		assertEquals(NewsListActivity.class.getName(), news.getComponent().getClassName());

		final NewsListActivity list = Robolectric.buildActivity(NewsListActivity.class, news).setup().get();
		// The filter is applied in the fragment held in news_container, so its adapter is polled
		// until it holds the single matching title.
		waitFor(() -> titles(((NewsListFragment) list.getSupportFragmentManager().findFragmentById(R.id.news_container))
				.getListAdapter()).equals(Arrays.asList("Conference opens")));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aDetailShowsTheResultItIsGivenOrNothingForATitleNotStored() {
		// Title and body come straight from extras here, with no database lookup.
		Intent given = new Intent().putExtra("searchStringTitle", "A long result").putExtra("searchStringDescription", longArticle());
		SearchDetailActivity shown = Robolectric.buildActivity(SearchDetailActivity.class, given).setup().get();
		assertEquals("A long result", ((TextView) shown.findViewById(R.id.search_detail_title)).getText().toString());
		// findNeedle is given the search field, button, text view and container of the detail
		// screen, plus a URL string to look for.
		findNeedle(shown, R.id.search_detail_search_text, R.id.search_detail_search_btn, R.id.search_detail,
				R.id.search_detail_container, "http://www.advisory.example");

		// Only a "constraint" naming no stored title is given, so the title view must stay empty.
		shown = Robolectric.buildActivity(SearchDetailActivity.class, new Intent().putExtra("constraint", "No such title")).setup().get();
		assertEquals("", ((TextView) shown.findViewById(R.id.search_detail_title)).getText().toString());
	}
}
