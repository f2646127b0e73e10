package uk.org.bravefen.advice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import feedserver.FeedServer;

/**
 * Runs the feed stand-in on feeds that each test writes, and waits for the app's downloads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FeedTestSupport {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private FeedServer server;

	@Before
	public void startFeedServer() throws Exception {
		server = new FeedServer(0, folder.getRoot());
		server.useAsProxy();
	}

	@After
	public void stopFeedServer() {
		server.stop();
	}

	protected static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Lets the download screens use the active (mobile) network. */
	protected static void allowMobileDownloads() {
		prefs().edit().putBoolean("3g_update_pref", true).commit();
	}

	/** Each item is title, pubDate and HTML description. */
	protected void writeFeed(String dn, String... items) throws Exception {
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss version=\"2.0\"><channel>\n"
				+ "<title>Feed " + dn + "</title><link>http://www.feeds.example/</link><description>d</description>\n");
		for (int i = 0; i < items.length; i += 3) {
			rss.append("<item><title>").append(items[i]).append("</title><link>http://www.feeds.example/")
					.append(dn).append("/").append(i / 3).append("</link><guid>g").append(i / 3)
					.append("</guid><pubDate>").append(items[i + 1]).append("</pubDate><description><![CDATA[")
					.append(items[i + 2]).append("]]></description></item>\n");
		}
		rss.append("</channel></rss>\n");
		Files.write(new File(folder.getRoot(), dn + ".xml").toPath(), rss.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Runs the main looper until the condition holds, while background tasks run. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Feed items in feed order, one of them with a date that does not parse. */
	protected static final String[] MIXED_DATES = {
			"Keeping records", "Mon, 14 Jan 2013 09:00:00 GMT", "<p>a</p>",
			"Undated note", "Published in spring 2013", "<p>b</p>",
			"Difficult conversations", "Fri, 12 Apr 2013 08:30:00 GMT", "<p>c</p>",
			"A consent dispute", "Tue, 05 Mar 2013 10:00:00 GMT", "<p>d</p>" };

	/** Presses the date sort twice over MIXED_DATES: oldest first, the undated first, then newest first. */
	protected static void assertDateSorts(Activity activity, Callable<ListAdapter> shown) throws Exception {
		List<String> oldest = Arrays.asList("Undated note", "Keeping records", "A consent dispute", "Difficult conversations");
		activity.findViewById(R.id.date_sort_button).performClick();
		assertEquals(oldest, titles(shown.call()));
		List<String> newest = new ArrayList<String>(oldest);
		Collections.reverse(newest);
		activity.findViewById(R.id.date_sort_button).performClick();
		assertEquals(newest, titles(shown.call()));
	}

	/** Eighty linked paragraphs; only the fortieth has "needle", in its text and in its link. */
	protected static String longArticle() {
		StringBuilder html = new StringBuilder();
		for (int i = 0; i < 80; i++) {
			html.append("<p><a href=\"/pages/").append(i == 40 ? "needle" : "page-" + i).append("\">Paragraph ")
					.append(i).append(i == 40 ? " needle" : "").append("</a></p>");
		}
		return html.toString();
	}

	/**
	 * Searches a longArticle shown on a detail screen for "needle": one mark, its link kept whole,
	 * and its line scrolled into view. Needs native graphics, which lay text out for real.
	 */
	protected static void findNeedle(Activity activity, int edit, int button, int body, int scroll, String site) {
		((TextView) activity.findViewById(edit)).setText("needle");
		activity.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		ScrollView sv = (ScrollView) activity.findViewById(scroll);
		sv.computeScroll();
		TextView shown = (TextView) activity.findViewById(body);
		Spanned marked = (Spanned) shown.getText();
		assertEquals(1, marked.getSpans(0, marked.length(), ForegroundColorSpan.class).length);
		int at = marked.toString().indexOf("needle");
		assertEquals(site + "/pages/needle", marked.getSpans(at, at, URLSpan.class)[0].getURL());
		int top = shown.getTop() + shown.getLayout().getLineTop(shown.getLayout().getLineForOffset(at));
		assertTrue(sv.getScrollY() + " / " + top, sv.getScrollY() <= top && top < sv.getScrollY() + sv.getHeight());
	}

	protected static List<String> titles(ListAdapter adapter) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			titles.add(adapter.getItem(i).toString());
		}
		return titles;
	}
}
