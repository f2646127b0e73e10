package uk.org.bravefen.advice.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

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
		for (URLSpan span : body.getSpans(0, body.length(), URLSpan.class)) {
			links.add(span.getURL());
		}
		assertTrue(links.toString(), links.contains("http://www.advice-site.example/news/chaperones"));
		assertTrue(links.toString(), links.contains("mailto:press@advice.example"));
	}
}
