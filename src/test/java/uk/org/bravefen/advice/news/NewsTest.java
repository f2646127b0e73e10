/*
 * Checks the news screens. News is fetched again on each start, so a rewritten feed shows up on
 * the next screen. A recreated list must not stack a second list, and dates must sort the same
 * under a French locale. The detail screen is reached by tapping a row, by item id or by title,
 * and there it rewrites links, shares the story and searches its text.
 */
package uk.org.bravefen.advice.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import uk.org.bravefen.advice.FactsheetDataSource;
import uk.org.bravefen.advice.FeedTestSupport;
import uk.org.bravefen.advice.R;

public class NewsTest extends FeedTestSupport {

	static final String NEWS = "3d941038-fabc-437c-90b5-c2a1c755787a";

	static ListView shownList(NewsListActivity activity) {
		return ((NewsListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.news_container))
				.getListView();
	}

	@Test
	public void newsIsFetchedOnEveryStartListedAndShownWhenTapped() throws Exception {
		allowMobileDownloads();
		// The first screen shows the one-item feed. The feed is then replaced, and a fresh screen
		// must show the new items, so no lockout may block the second fetch.
		writeFeed(NEWS, "Old story", "Mon, 04 Mar 2013 12:00:00 GMT", "<p>old</p>");
		final NewsListActivity first = Robolectric.buildActivity(NewsListActivity.class).setup().get();
		waitFor(() -> titles(shownList(first).getAdapter()).equals(Arrays.asList("Old story")));
		writeFeed(NEWS,
				"Chaperone guidance updated", "Wed, 06 Mar 2013 12:00:00 GMT",
				"<p>Read it <a href=\"/news/chaperones\">online</a> or write to press@advice.example.</p>",
				"Conference opens", "Thu, 21 Feb 2013 09:00:00 GMT", "<p>Book a place.</p>");
		final NewsListActivity list = Robolectric.buildActivity(NewsListActivity.class).setup().get();
		waitFor(() -> titles(shownList(list).getAdapter()).size() == 2);
		assertEquals(Arrays.asList("Chaperone guidance updated", "Conference opens"), titles(shownList(list).getAdapter()));

		shadowOf(shownList(list)).performItemClick(0);
		Intent detail = shadowOf(list).getNextStartedActivity();
		NewsDetailActivity activity = Robolectric.buildActivity(NewsDetailActivity.class, detail).setup().get();

		assertEquals("Chaperone guidance updated", ((TextView) activity.findViewById(R.id.news_detail_title)).getText().toString());
		Spanned body = (Spanned) ((TextView) activity.findViewById(R.id.news_detail)).getText();
		List<String> links = new ArrayList<String>();
		// The order of link spans is not assumed, so all URLs are collected and checked by
		// membership. The collected list serves as the failure message.
		for (URLSpan span : body.getSpans(0, body.length(), URLSpan.class)) {
			links.add(span.getURL());
		}
		// The relative href becomes absolute, and the plain address in the text becomes a mailto
		// link.
		assertTrue(links.toString(), links.contains("http://www.advice-site.example/news/chaperones"));
		assertTrue(links.toString(), links.contains("mailto:press@advice.example"));
	}

	@Test
	public void aRecreatedListShowsOneList() throws Exception {
		allowMobileDownloads();
		writeFeed(NEWS, "Conference opens", "Thu, 21 Feb 2013 09:00:00 GMT", "<p>b</p>");
		ActivityController<NewsListActivity> controller = Robolectric.buildActivity(NewsListActivity.class).setup();
		waitFor(() -> titles(shownList(controller.get()).getAdapter()).size() == 1);

		// After recreation the container must hold a single child, showing that the restored
		// fragment is not joined by a second new one.
		controller.recreate();
		final NewsListActivity activity = controller.get();
		// Waits for the progress bar to hide, in case the recreated screen fetches again.
		waitFor(() -> activity.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.news_container)).getChildCount());
		assertEquals(Arrays.asList("Conference opens"), titles(shownList(activity).getAdapter()));
	}

	/**
	 * The four MIXED_DATES items must come through, and then sort by their English dates despite
	 * the French locale, with the undated one first.
	 */
	@Test
	@Config(qualifiers = "fr-rFR")
	public void dateSortsReadEnglishDatesInAnyLocaleAndPutAnUndatedStoryFirst() throws Exception {
		allowMobileDownloads();
		writeFeed(NEWS, MIXED_DATES);
		final NewsListActivity activity = Robolectric.buildActivity(NewsListActivity.class).setup().get();
		waitFor(() -> titles(shownList(activity).getAdapter()).size() == 4);
		assertDateSorts(activity, () -> shownList(activity).getAdapter());
	}

	@Test
	public void aDetailGivenOnlyATitleShowsAndSharesThatStory() {
		FactsheetDataSource data = new FactsheetDataSource(RuntimeEnvironment.getApplication());
		data.open();
		data.createNews("Conference opens", "<p>Book a place.</p>", "Thu, 21 Feb 2013 09:00:00 GMT", "l1");
		data.createNews("Chaperone guidance updated", "<p>Read it.</p>", "Wed, 06 Mar 2013 12:00:00 GMT", "l2");
		data.close();
		NewsDetailActivity activity = Robolectric.buildActivity(NewsDetailActivity.class,
				new Intent().putExtra(NewsDetailFragment.ARG_ITEM_ID, 0)).setup().get();
		Bundle arguments = new Bundle();
		arguments.putString("constraint", "Chaperone guidance updated");
		NewsDetailFragment fragment = new NewsDetailFragment();
		fragment.setArguments(arguments);
		// The fragment is given only the title, with no item id, and must look up the story by it.
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.news_detail_container, fragment).commit();
		activity.getSupportFragmentManager().executePendingTransactions();

		assertEquals("Chaperone guidance updated", ((TextView) activity.findViewById(R.id.news_detail_title)).getText().toString());
		shadowOf(activity).clickMenuItem(R.id.share);
		assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("Chaperone guidance updated"));
	}

	/**
	 * Native graphics give the text real layout sizes, so the scroll position after the search can
	 * be checked.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theInArticleSearchMarksTheTextOutsideLinksAndScrollsToIt() {
		FactsheetDataSource data = new FactsheetDataSource(RuntimeEnvironment.getApplication());
		data.open();
		data.createNews("A long story", longArticle(), "Thu, 21 Feb 2013 09:00:00 GMT", "l1");
		data.close();
		NewsDetailActivity activity = Robolectric.buildActivity(NewsDetailActivity.class,
				new Intent().putExtra(NewsDetailFragment.ARG_ITEM_ID, 0)).setup().get();

		// findNeedle is given the search box, button, body and container ids, plus the base
		// address expected in the article's links.
		findNeedle(activity, R.id.news_detail_search_text, R.id.news_detail_search_btn, R.id.news_detail,
				R.id.news_detail_container, "http://www.advice-site.example");
	}
}
