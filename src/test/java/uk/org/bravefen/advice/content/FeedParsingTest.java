/*
 * Passes RSS strings straight to the parser and checks the set it builds. That set holds the
 * channel's title, link and description, then one factsheet per item in document order. Malformed
 * or null input yields no set at all rather than a partial one.
 */
package uk.org.bravefen.advice.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedParsingTest {

	@Test
	public void channelDetailsAndItemsAreFilledFromAnRssString() {
		String rss = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Factsheets</title>"
				+ "<link>http://www.feeds.example/</link><description>All advice</description>"
				+ "<item><title>Consent</title><link>http://www.feeds.example/1</link><guid>g1</guid>"
				+ "<pubDate>Tue, 05 Mar 2013 10:00:00 GMT</pubDate><description><![CDATA[<p>Ask &amp; record.</p>]]></description></item>"
				+ "<item><title>Records</title><description>Keep notes</description></item></channel></rss>";

		// The first constructor argument is null here, so only the string is parsed.
		FactsheetSet set = new ParseIt(null, rss).getFactSheetSet();

		assertEquals("Factsheets", set.getFactSheetDetails().getTitle());
		assertEquals("http://www.feeds.example/", set.getFactSheetDetails().getLink());
		assertEquals("All advice", set.getFactSheetDetails().getDescription());
		assertEquals(2, set.getFactSheet().size());
		Factsheet first = set.getFactSheet().get(0);
		assertEquals("Consent", first.getTitle());
		assertEquals("http://www.feeds.example/1", first.getLink());
		assertEquals("Tue, 05 Mar 2013 10:00:00 GMT", first.getPubDate());
		// The CDATA body is kept as raw HTML, so the &amp; stays escaped.
		assertEquals("<p>Ask &amp; record.</p>", first.getDescription());
		// The second item has no link, guid or date, yet it still becomes a factsheet with its
		// description.
		assertEquals("Keep notes", set.getLastFactSheet().getDescription());
	}

	@Test
	public void indentationBeforeATagIsNoPartOfItsValue() {
		// Each tag is preceded by a newline and spaces, which must not be prefixed to the title or
		// date read.
		String rss = "<rss version=\"2.0\">\n  <channel>\n    <title>Factsheets</title>\n    <item>\n"
				+ "      <title>Consent</title>\n      <pubDate>Tue, 05 Mar 2013 10:00:00 GMT</pubDate>\n"
				+ "    </item>\n  </channel>\n</rss>\n";

		FactsheetSet set = new ParseIt(null, rss).getFactSheetSet();

		assertEquals("Factsheets", set.getFactSheetDetails().getTitle());
		assertEquals("Consent", set.getLastFactSheet().getTitle());
		assertEquals("Tue, 05 Mar 2013 10:00:00 GMT", set.getLastFactSheet().getPubDate());
	}

	@Test
	public void brokenOrMissingInputGivesNoSet() {
		// Here the channel is opened but never closed, and the second case passes no text at all.
		assertNull(new ParseIt(null, "<rss><channel>").getFactSheetSet());
		assertNull(new ParseIt(null, null).getFactSheetSet());
	}
}
